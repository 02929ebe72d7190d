/*
 * Checked exception for a missing XML attribute; its message is built by getException, which is
 * static because it runs inside the super call. Example: file a.xml, parent chip, name id gives a
 * line naming a.xml, then one naming attribute id under element chip.
 */
package org.obvelin.exceptions;

public class AttributeNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public AttributeNotFoundException(String filePath, String parent,
			String elementName) {
		super(getException(filePath, parent, elementName));
	}

	private static final String getException(String filePath, String parent,
			String elementName) {
		StringBuilder sb = new StringBuilder();
		sb.append("Invalid XML File:\t('").append(filePath).append("')").append("\n");
		sb.append("Can not find the Attribute '").append(elementName).append("' under the Element '").append(parent).append("'.");
		return sb.toString();
	}

}
