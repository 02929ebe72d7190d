/*
 * Reports a missing XML element as an InvalidChipXMLFileException, so handlers catching that type
 * also catch this one. The two constructors pick between two static message builders: with a
 * parent, the second line names both the element and its parent; without one, only the element.
 * Both builders first write the file path, then a newline.
 */
package org.obvelin.exceptions;

public class ElementNotFoundException extends InvalidChipXMLFileException {

	private static final long serialVersionUID = 1L;

	public ElementNotFoundException(String filePath, String parent,
			String elementName) {
		super(getException(filePath, parent, elementName));
	}

	public ElementNotFoundException(String filePath, String elementName) {
		super(getException(filePath, elementName));
	}

	private static final String getException(String filePath, String parent,
			String elementName) {
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')")
				.append("\n");
		sb.append("Can not find the Eelement '").append(elementName)
				.append("' under the Element '").append(parent).append("'.");
		return sb.toString();
	}

	private static final String getException(String filePath, String element) {
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')")
				.append("\n");
		sb.append("Can not find the Eelement '").append(element).append("'.");
		return sb.toString();
	}
}
