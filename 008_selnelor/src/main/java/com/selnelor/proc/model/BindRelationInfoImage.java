/*
 * A tree node that wraps one BindRelationInfo and keeps an ordered list of child nodes, and it
 * compares nodes by their content.
 */
package com.selnelor.proc.model;

import java.util.ArrayList;
import java.util.List;

public class BindRelationInfoImage {
	
	private BindRelationInfo info;
	
	private List<BindRelationInfoImage> children = new ArrayList<BindRelationInfoImage>(200);
	
	
	public List<BindRelationInfoImage> getChildren() {
		return children;
	}

	/**
	 * Appends one child to the end of the list and does not replace the existing list.
	 */
	public void setChildren(BindRelationInfoImage child) {
		this.children.add(child);
	}


	public BindRelationInfo getInfo() {
		return info;
	}

	public void setInfo(BindRelationInfo info) {
		this.info = info;
	}


	 /**
	  * Every node returns the same hash, so nodes that are equal by content always share a bucket.
	  */
	 public int hashCode() {
		return 29;
	 }


	 /**
	  * Two nodes match when the chn, dev and model of their infos are equal and their children
	  * match pairwise in order, checked recursively; info must be set on both nodes.
	  */
	 public boolean equals(Object obj) {
		 if(!( obj instanceof BindRelationInfoImage)){
			 return false;
		 }else{
			BindRelationInfoImage infoImage = (BindRelationInfoImage) obj;
			if(info.getChn().equals(infoImage.info.getChn()) && 
			info.getDev().equals(infoImage.info.getDev()) &&
			info.getModel().equals(infoImage.info.getModel())){
				
				List<BindRelationInfoImage> infoImageChildRen = infoImage.getChildren();
				if(infoImageChildRen == null || children == null){
					return true;
				}else if(infoImageChildRen.size() != children.size()){
					return false;
				}else{
					for(int i =0; i< children.size();i++){
						if(!children.get(i).equals(infoImageChildRen.get(i))){
							return false;
						}
					}
					return true;
				}
			}else
				return false;
		 }
	 }
	
}
