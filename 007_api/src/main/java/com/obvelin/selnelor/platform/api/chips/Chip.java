package com.obvelin.selnelor.platform.api.chips;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One chip of the chip list: id, name, production line and the tools suited to it.
 */
public class Chip
{
	private String id;
	private String name;
	private String productionLine;
	private ArrayList<Tool> toolList = new ArrayList<Tool>();

	public String getId()
	{
		return id;
	}

	@XmlAttribute(name = "id")
	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	@XmlAttribute(name = "name")
	public void setName(String name)
	{
		this.name = name;
	}

	public String getProductionLine()
	{
		return productionLine;
	}

	@XmlAttribute(name = "productionLine")
	public void setProductionLine(String productionLine)
	{
		this.productionLine = productionLine;
	}

	public ArrayList<Tool> getToolList()
	{
		return toolList;
	}

	@XmlElement(name = "Tool")
	public void setToolList(ArrayList<Tool> toolList)
	{
		this.toolList = toolList;
	}
}
