/*
 * Holds the name and required flag of one attribute in the element tree; startElement reports 106
 * for undeclared attributes and 107 for missing required ones.
 */
package com.adobe.air.validator;

/**
 * An attribute a descriptor element may carry, by its qualified name (for example "xml:lang")
 */
public class AttributeInfo {

	public AttributeInfo(String name, boolean required) {
		_name = name;
		_required = required;
	}

	public String getName() {
		return _name;
	}

	/**
	 * @return true if the element must carry this attribute
	 */
	public boolean isRequired() {
		return _required;
	}

	private final String _name;
	private final boolean _required;
}
