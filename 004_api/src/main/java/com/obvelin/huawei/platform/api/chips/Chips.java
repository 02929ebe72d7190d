/*
 * JAXB root object that holds the list of Chip entries and looks up the tool IDs of one chip by
 * its name.
 */
package com.obvelin.huawei.platform.api.chips;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Chips")
public class Chips {

	private ArrayList<Chip> chips = new ArrayList<Chip>();

	public ArrayList<Chip> getChips() {
		return chips;
	}

	/**
	 * Binds each repeated Chip element to one entry of the list.
	 */
	@XmlElement(name = "Chip")
	public void setChips(ArrayList<Chip> chips) {
		this.chips = chips;
	}

	/**
	 * Returns the tool IDs of the first chip whose name equals chipName, in tool-list order. If no
	 * chip matches, the list is empty.
	 */
	public ArrayList<String> getSuitableToolIDs(String chipName) {
		ArrayList<String> toolList = new ArrayList<String>();
		if (chips.size() > 0) {

			for (int i = 0; i < chips.size(); i++) {
				Chip aChip = chips.get(i);
				// find the current chip
				if (aChip.getName().equals(chipName)) {
					ArrayList<Tool> tools = aChip.getToolList();
					if (tools.size() > 0) {
						for (int j = 0; j < tools.size(); j++) {
							Tool aTool = tools.get(j);
							toolList.add(aTool.getId());
						}
					}
					// Stops at the first match, so later chips with the same name are ignored.
					break;
				}
			}
		}

		return toolList;
	}

}
