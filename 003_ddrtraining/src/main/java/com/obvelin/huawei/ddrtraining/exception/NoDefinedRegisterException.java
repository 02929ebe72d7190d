/*
 * Checked exception for a register name that has no matching definition. The message gives the
 * name and the element path, then puts "Reason:" on a new line, followed by the caller's
 * explanation.
 */
package com.obvelin.huawei.ddrtraining.exception;

import org.dom4j.Element;

public class NoDefinedRegisterException extends Exception {

	private static final long serialVersionUID = 3485025118847669575L;
	
	public NoDefinedRegisterException(Element parent,String AttributeValue,String rightFormat){
		super(getException(parent,AttributeValue,rightFormat));		
	}

	private static final String getException(Element parent,String AttributeValue,String rightFormat) {
		StringBuilder sb = new StringBuilder();
		sb.append("Undefined register ").append(AttributeValue).append("' under the Element '")
		.append(parent.getUniquePath()).append("'.\nReason:").append(rightFormat);
		return sb.toString();
	}
}
