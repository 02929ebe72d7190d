/*
 * Holds a list of DebugBindRelationItem rows; the setter keeps the caller's list itself, so later
 * changes to that list show here.
 */
package com.selnelor.proc.model;

import java.util.ArrayList;

public class DebugBindRelation {
	
	private ArrayList<DebugBindRelationItem> bindRelations;

	public ArrayList<DebugBindRelationItem> getBindRelations() {
		return bindRelations;
	}

	public void setBindRelations(ArrayList<DebugBindRelationItem> bindRelations) {
		this.bindRelations = bindRelations;
	}

}
