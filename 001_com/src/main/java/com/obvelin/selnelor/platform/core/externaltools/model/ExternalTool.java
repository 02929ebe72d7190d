/*
 * Plain data holder for one external tool entry. The loader fills it with names, descriptions,
 * icon and executable paths, document references and a chip name.
 */
package com.obvelin.selnelor.platform.core.externaltools.model;

/**
 * 解析外部配置文件的数据结构
 */
public class ExternalTool 
{
	/**
	 * Every field starts as an empty string, so getters on a fresh object return empty strings
	 * rather than null.
	 */
	private String nameCNAttr = "";//$NON-NLS-1$
	private String nameENAttr = "";//$NON-NLS-1$
	private String descEN = "";//$NON-NLS-1$
	private String descCN = "";//$NON-NLS-1$
	private String iconPath = "";//$NON-NLS-1$
	private String exePath = "";//$NON-NLS-1$ 
	private String docEN = "";//$NON-NLS-1$
	private String docCN = "";//$NON-NLS-1$
	private String chipName ="";//$NON-NLS-1$
	/**
	 * Accessors store and return values exactly as given, with no checks or trimming; a null that
	 * is set is returned as null.
	 */
	public String getNameCNAttr() 
	{
		return nameCNAttr;
	}
	public void setNameCNAttr(String nameCNAttr) 
	{
		this.nameCNAttr = nameCNAttr;
	}
	public String getNameENAttr() {
		return nameENAttr;
	}
	public void setNameENAttr(String nameENAttr) {
		this.nameENAttr = nameENAttr;
	}
	public String getDescEN() 
	{
		return descEN;
	}
	public void setDescEN(String descEN) 
	{
		this.descEN = descEN;
	}
	public String getDescCN() 
	{
		return descCN;
	}
	public void setDescCN(String descCN) 
	{
		this.descCN = descCN;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	public String getExePath() {
		return exePath;
	}
	public void setExePath(String exePath) {
		this.exePath = exePath;
	}
	public String getChipName() {
		return chipName;
	}
	public void setChipName(String chipName) {
		this.chipName = chipName;
	}
	public String getDocEN() {
		return docEN;
	}
	public void setDocEN(String docEN) {
		this.docEN = docEN;
	}
	public String getDocCN() {
		return docCN;
	}
	public void setDocCN(String docCN) {
		this.docCN = docCN;
	}
}
