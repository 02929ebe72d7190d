/*
 * Checked exception for an element that lacks a required attribute. A static helper builds the
 * message before the super call, from the attribute name and the dom4j unique path of the element
 * that was searched.
 */
package com.obvelin.huawei.ddrtraining.exception;

import org.dom4j.Element;

public class AttributeNotFoundException extends Exception {

	private static final long serialVersionUID = 7149163503437975799L;
	
	public AttributeNotFoundException(Element parent,String attributeName){
		super(getException(parent,attributeName));
	}

	private static final String getException(Element parent,
			String attributeName) {
		StringBuilder sb = new StringBuilder();
		sb.append("Can not find the Attribute '").append(attributeName).append("' under the Element '")
		.append(parent.getUniquePath()).append("'.");
		return sb.toString();
	}
}
