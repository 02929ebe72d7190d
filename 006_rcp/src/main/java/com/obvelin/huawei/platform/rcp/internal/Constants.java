/*
 * Shared string constants: a preference key, an "@" separator and a perspective ID.
 */
package com.obvelin.huawei.platform.rcp.internal;

public class Constants {

	public static final String Last_Perspectives_Order = "last.perspectives.order";

	public static final String PERSPECTIVE_SEP = "@";

	  public static final String ID = "com.obvelin.huawei.platform.ui.Perspective";
}
