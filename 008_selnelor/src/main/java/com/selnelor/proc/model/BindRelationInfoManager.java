package com.selnelor.proc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One pipeline of the bind relations, its stages in order (two or three), numbered by id.
 */
public class BindRelationInfoManager {
	private int id;
	private List<BindRelationInfo> bindRelationInfo = new ArrayList<BindRelationInfo>(3);

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public List<BindRelationInfo> getBindRelationInfo() {
		return bindRelationInfo;
	}

	/**
	 * Appends the next stage.
	 */
	public void setBindRelationInfo(BindRelationInfo info) {
		this.bindRelationInfo.add(info);
	}
}
