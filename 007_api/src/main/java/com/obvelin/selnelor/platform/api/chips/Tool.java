package com.obvelin.selnelor.platform.api.chips;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One tool of a chip: the tool's build id, its name and the parameter handed to it. The plug-ins
 * that make up the tool are found at run time, not read from the chip list.
 */
public class Tool
{
	private String id;
	private String name;
	private String param;
	private List<String> containingPlugin;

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

	public String getParam()
	{
		return param;
	}

	@XmlAttribute(name = "param")
	public void setParam(String param)
	{
		this.param = param;
	}

	public List<String> getContainingPlugin()
	{
		return containingPlugin;
	}

	@XmlTransient
	public void setContainingPlugin(List<String> containingPlugin)
	{
		this.containingPlugin = containingPlugin;
	}
}
