package com.selnelor.proc.model;

import java.util.ArrayList;

/**
 * The bind table of the rule file: the caption that starts the bind rows in the reply of
 * "cat /proc/umap/sys", and the module order.
 */
public class DebugBindTable {
	private String caption;
	private ArrayList<String> order;

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public ArrayList<String> getOrder() {
		return order;
	}

	public void setOrder(ArrayList<String> order) {
		this.order = order;
	}
}
