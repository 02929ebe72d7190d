/*
 * Shared string constants: the initial perspective id, a perspective-order key and a separator.
 */
package com.obvelin.selnelor.platform.rcp.internal;

public class UiConstants {
	public final static String PERSPECTIVE_ID = "com.obvelin.selnelor.platform.ui.Perspective";

	public final static String PERSPECTIVE_ORDER_KEY = "last.perspectives.order";

	public final static String SEPARATOR = "@";

}
