/*
 * Node of the element tree. Each node names an element, bounds how often it may occur inside its
 * parent, and maps its allowed children and attributes by name. Validators build the tree in
 * createElementInfoTree, and later namespaces edit it with removeChild and addChild.
 * DescriptorValidator reads it through getChild, getChildren and getAttribute while parsing.
 */
package com.adobe.air.validator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the element tree a {@link DescriptorValidator} checks a descriptor against: the
 * element's name, how often it may occur in its parent, its children and its attributes.
 */
public class ElementInfo {

	/**
	 * True when the element may hold text beside child elements (for example a name with
	 * localized &lt;text&gt; children).
	 */
	public boolean contentTypeMixed;

	/**
	 * @param name the local name of the element
	 * @param min the fewest occurrences allowed in the parent
	 * @param max the most occurrences allowed in the parent, -1 for no limit
	 */
	public ElementInfo(String name, int min, int max) {
		_name = name;
		_min = min;
		_max = max;
	}

	public String getName() {
		return _name;
	}

	public int getMin() {
		return _min;
	}

	public int getMax() {
		return _max;
	}

	/**
	 * Adds a child, replacing any child of the same name.
	 */
	public void addChild(ElementInfo child) {
		// Keyed by name, so adding a child that exists replaces its node but keeps its place in
		// declaration order.
		_children.put(child.getName(), child);
	}

	/**
	 * @return the child of that name, or null when the element has none
	 */
	public ElementInfo getChild(String name) {
		return _children.get(name);
	}

	/**
	 * Removes a child that a later namespace no longer allows.
	 */
	public void removeChild(String name) {
		// Does nothing when there is no such child.
		_children.remove(name);
	}

	public Collection<ElementInfo> getChildren() {
		// A live view in declaration order, which endElement walks to report missing required
		// children in that order.
		return _children.values();
	}

	public void addAttribute(AttributeInfo attribute) {
		_attributes.put(attribute.getName(), attribute);
	}

	/**
	 * @return the attribute of that qualified name, or null when it is not declared
	 */
	public AttributeInfo getAttribute(String name) {
		// startElement looks attributes up by the parser's qualified name, so the key must include
		// any prefix.
		return _attributes.get(name);
	}

	public Collection<AttributeInfo> getAttributes() {
		return _attributes.values();
	}

	private final String _name;
	private final int _min;
	private final int _max;
	private final Map<String, ElementInfo> _children = new LinkedHashMap<String, ElementInfo>();
	private final Map<String, AttributeInfo> _attributes = new LinkedHashMap<String, AttributeInfo>();
}
