package com.obvelin.selnelor.platform.api.chips;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Chips")
public class Chips
{
	private ArrayList<Chip> chips = new ArrayList<Chip>();

	public ArrayList<Chip> getChips()
	{
		return chips;
	}

	@XmlElement(name = "Chip")
	public void setChips(ArrayList<Chip> chips)
	{
		this.chips = chips;
	}

	/**
	 * Returns the tools have to be installed for the given chip's name
	 * 
	 * @param chipName
	 *            the chip's name to search
	 * @return the list of the found tools
	 */
	public ArrayList<String> getSuitableToolIDs(String chipName)
	{
		ArrayList<String> toolIDs = new ArrayList<String>();
		if (chips.size() > 0)
		{
			for (int i = 0; i < chips.size(); i++)
			{
				Chip eachChip = chips.get(i);
				// Throws NullPointerException if a chip has no name; a null chipName matches
				// nothing.
				if (eachChip.getName().equals(chipName))
				{
					ArrayList<Tool> tools = eachChip.getToolList();
					if (tools.size() > 0)
					{
						for (int j = 0; j < tools.size(); j++)
						{
							Tool eachTool = tools.get(j);
							toolIDs.add(eachTool.getId());
						}
					}

					// Only the first chip with a matching name is used; later duplicates are
					// ignored.
					break;
				}
			}
		}
		// Empty when no chip matches or the matching chip has no tools.
		return toolIDs;

	}
}
