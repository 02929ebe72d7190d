/*
 * Checked exception for an attribute with a bad value. The message names the attribute and the
 * element path. The caller's rightFormat text is appended straight after the closing period, with
 * no separator.
 */
package com.obvelin.huawei.ddrtraining.exception;

import org.dom4j.Element;

public class InvalidValueException extends Exception {

	private static final long serialVersionUID = -6611694058029711784L;

	public InvalidValueException(Element parent,String AttributeName,String rightFormat){
		super(getException(parent,AttributeName,rightFormat));		
	}

	private static final String getException(Element parent,String AttributeName,String rightFormat) {
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid value of Attribute '").append(AttributeName).append("' under the Element '")
		.append(parent.getUniquePath()).append("'.").append(rightFormat);
		return sb.toString();
	}	
}
