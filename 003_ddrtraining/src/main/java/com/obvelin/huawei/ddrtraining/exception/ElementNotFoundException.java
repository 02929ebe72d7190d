/*
 * Checked exception for a missing child element. The message names the child that was sought and
 * the unique path of the parent that was searched, not a path for the missing child.
 */
package com.obvelin.huawei.ddrtraining.exception;

import org.dom4j.Element;

public class ElementNotFoundException extends Exception {

	private static final long serialVersionUID = -3975787387508341969L;
	
	public ElementNotFoundException(Element element,String elementName){
		super(getException(element,elementName));
	}
	
	private static final String getException(Element element,
			String elementName) {
		StringBuilder sb = new StringBuilder();
		sb.append("Can not find the Element '").append(elementName).append("' in this path: '")
		.append(element.getUniquePath()).append("'.");
		return sb.toString();
	}
	
}
