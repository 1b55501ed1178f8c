/*
 * Base SAX handler for descriptor checks. validate resets state, parses the stream with this
 * object as handler and turns parser failures into messages. startElement builds each element's
 * dotted path, matches it against the subclass's ElementInfo tree and checks namespace, occurrence
 * limits and attributes. characters gathers text, and endElement checks required children and
 * hands the trimmed text to validateElement. Subclasses supply the tree, namespace and value
 * checks; messages collect in one list and leave only through checkErrors, which validate calls
 * last.
 */
package com.adobe.air.validator;

import com.adobe.air.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks a descriptor against the element tree of its namespace while a SAX parser reads it.
 * Elements are named by dotted paths from the root, such as "application.initialWindow.content".
 * Every problem becomes a numbered {@link Message} with the file and line; validate
 * throws them all at once.
 */
public abstract class DescriptorValidator extends DefaultHandler {

	/**
	 * The eight bytes every PNG file starts with
	 */
	protected static final byte[] PNG_SIGNATURE =
		{ (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

	/**
	 * Reads a descriptor and checks it. The text of each element is trimmed and handed to
	 * validateElement when the element ends; declared attributes go to validateAttribute as
	 * path + "." + name; finalizeValidation runs at the end of the document.
	 *
	 * @param in the descriptor
	 * @param fileName the name the messages give for the descriptor
	 * @throws DescriptorValidationException with every message, if there is any
	 */
	public void validate(InputStream in, String fileName) throws DescriptorValidationException {
		// Resetting the message list and element stack lets one instance validate several
		// descriptors in turn.
		_fileName = fileName;
		_messages.clear();
		_elements.clear();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			/* Do not resolve external entities */
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(in, this);
		} catch (SAXParseException e) {
			// A parse error carries its own line and column, so the message uses them directly
			// instead of the locator.
			_messages.add(new Message(100, "ERROR", _fileName, e.getLineNumber(), e.getColumnNumber(),
					new String[] { e.getMessage() }));
		} catch (SAXException e) {
			dispatchError(100, new String[] { e.getMessage() });
		} catch (ParserConfigurationException e) {
			dispatchError(100, new String[] { e.getMessage() });
		} catch (IOException e) {
			// A read failure is reported as 300 with only the file name.
			dispatchError(300, new String[] { _fileName });
		}
		// Clearing the locator makes errors dispatched after parsing carry line and column -1.
		_locator = null;
		checkErrors();
	}

	/**
	 * Throws the messages gathered so far, for example by checks that run after parsing, and
	 * forgets them.
	 *
	 * @throws DescriptorValidationException with every message, if there is any
	 */
	public void checkErrors() throws DescriptorValidationException {
		if (!_messages.isEmpty()) {
			// The list is copied and cleared before throwing, so the next check starts empty and
			// the exception owns its messages.
			List<Message> messages = new ArrayList<Message>(_messages);
			_messages.clear();
			throw new DescriptorValidationException(messages);
		}
	}

	/**
	 * @return the element tree, built once by createElementInfoTree
	 */
	protected ElementInfo getRootElementInfo() {
		// Built lazily and cached, so a subclass override that calls super still builds the tree
		// once per instance.
		if (_rootElementInfo == null)
			_rootElementInfo = createElementInfoTree();
		return _rootElementInfo;
	}

	protected abstract ElementInfo createElementInfoTree();

	/**
	 * @param path the dotted path of the element
	 * @param contents its trimmed text
	 * @return false to report the element's value as invalid (105)
	 */
	protected abstract boolean validateElement(String path, String contents);

	/**
	 * @param path the dotted path of the element, a dot and the attribute's qualified name
	 * @param contents the attribute's value
	 * @return false to report the attribute's value as invalid (105)
	 */
	protected abstract boolean validateAttribute(String path, String contents) throws SAXException;

	protected abstract void finalizeValidation() throws SAXException;

	protected abstract String getNamespace();

	/**
	 * Adds an error at the parser's current place (no line once parsing is over).
	 */
	protected void dispatchError(int code, String[] params) {
		// Without a locator, before or after parsing, line and column are -1.
		int line = (_locator != null) ? _locator.getLineNumber() : -1;
		int column = (_locator != null) ? _locator.getColumnNumber() : -1;
		_messages.add(new Message(code, "ERROR", _fileName, line, column, params));
	}

	/**
	 * @param uri a path inside the package, such as "icons/a b.png"
	 * @return the path resolved against the package root (its path starts with "/"), or null
	 *         when it is empty, has a scheme or an authority, or leaves the package
	 */
	protected URI validateUri(String uri) {
		try {
			// The multi-argument constructor quotes characters illegal in a URI, so a path like
			// icons/a b.png is accepted.
			URI relative = new URI(null, null, uri, null);
			if (uri.isEmpty() || relative.getScheme() != null || relative.getAuthority() != null)
				return null;
			// Resolving against app:/ and normalizing removes . and inner .. segments; a .. that
			// climbs above the root stays as a leading /.. segment.
			URI resolved = PACKAGE_ROOT.resolve(relative).normalize();
			String path = resolved.getPath();
			// Rejects the bare root (as from "."), paths escaping the package such as ../x.png,
			// which become /../x.png, and directory paths ending in a slash; appending a slash
			// also catches exactly /...
			if (path.length() < 2 || (path + "/").startsWith("/../") || path.endsWith("/"))
				return null;
			return resolved;
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * @return true if the value is "true" or "false"
	 */
	protected boolean validateBooleanType(String value) {
		return "true".equals(value) || "false".equals(value);
	}

	protected boolean evaluateBooleanType(String value) {
		return "true".equals(value);
	}

	/**
	 * @param path the path of an icon element, such as "application.icon.image57x57"
	 * @return the icon's edge in pixels, 57 in the example
	 */
	protected int getIntFromIconSize(String path) {
		String image = path.substring(path.lastIndexOf('.') + 1);
		// For image128x128 the digits between "image" and the x give 128.
		return Integer.parseInt(image.substring("image".length(), image.indexOf('x')));
	}

	/**
	 * @return the big-endian 32-bit integer at offset
	 */
	protected static int bytesToInt(byte[] bytes, int offset) {
		// Each byte is masked with 0xff so negative bytes do not sign-extend; bytes 00 00 01 02
		// give 258.
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		_locator = locator;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		Element parent = _elements.peek();
		Element element = new Element();
		// The root's path is its local name; a content element inside initialWindow gets
		// application.initialWindow.content.
		element.path = (parent == null) ? localName : parent.path + "." + localName;

		if (parent == null) {
			// A root in the wrong namespace is reported as 101 but is still checked against the
			// tree if its name matches.
			if (!getNamespace().equals(uri))
				dispatchError(101, new String[] { uri });
			if (getRootElementInfo().getName().equals(localName))
				element.info = getRootElementInfo();
			else
				dispatchError(102, new String[] { element.path });
		} else if (parent.info != null) {
			// The children of an unknown element are skipped without further messages.
			parent.hasChildren = true;
			ElementInfo info = parent.info.getChild(localName);
			// A child in another namespace is refused even when the tree has a child of that name.
			if (info == null || !getNamespace().equals(uri)) {
				dispatchError(102, new String[] { element.path });
			} else {
				// Only recognized children are counted, which feeds both this check and the
				// minimum check in endElement. A second id under application gives 103 since its
				// maximum is 1, and a maximum of -1 never triggers.
				Integer seen = parent.counts.get(localName);
				int count = (seen == null) ? 1 : seen + 1;
				parent.counts.put(localName, count);
				if (info.getMax() >= 0 && count > info.getMax())
					dispatchError(103, new String[] { element.path });
				element.info = info;
			}
		}

		// Attributes of unknown elements are not checked at all.
		if (element.info != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				// Attribute paths use the qualified name, so xml:lang on application.name.text
				// becomes application.name.text.xml:lang.
				String attributePath = element.path + "." + attributes.getQName(i);
				if (element.info.getAttribute(attributes.getQName(i)) == null)
					dispatchError(106, new String[] { attributePath });
				else if (!validateAttribute(attributePath, attributes.getValue(i)))
					dispatchError(105, new String[] { attributePath });
			}
			for (AttributeInfo attribute : element.info.getAttributes()) {
				// A missing required attribute gives 107 even though validateAttribute never sees
				// it.
				if (attribute.isRequired() && attributes.getIndex(attribute.getName()) < 0)
					dispatchError(107, new String[] { element.path + "." + attribute.getName() });
			}
		}
		// Unknown elements are pushed too, so every endElement pops the element its own start tag
		// pushed.
		_elements.push(element);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		Element element = _elements.peek();
		// SAX may split text over several calls, so it is appended; text of unknown elements is
		// dropped.
		if (element != null && element.info != null)
			element.text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		Element element = _elements.pop();
		// Unknown elements were reported at their start and get no further checks.
		if (element.info == null)
			return;

		// Child minimums are checked in tree order; an application without id gives 104 for
		// application.id.
		for (ElementInfo child : element.info.getChildren()) {
			Integer count = element.counts.get(child.getName());
			if ((count == null ? 0 : count) < child.getMin())
				dispatchError(104, new String[] { element.path + "." + child.getName() });
		}

		String text = element.text.toString().trim();
		// Stray text in an element with children is 105 and skips validateElement. Otherwise
		// validateElement runs for every known element, containers included, usually with empty
		// text, and children reach it before their parent.
		if (element.hasChildren && !element.info.contentTypeMixed && !text.isEmpty())
			dispatchError(105, new String[] { element.path });
		else if (!validateElement(element.path, text))
			dispatchError(105, new String[] { element.path });
	}

	@Override
	public void endDocument() throws SAXException {
		// An exception from finalizeValidation ends the parse and validate reports it as 100.
		finalizeValidation();
	}

	/**
	 * An element being read: its tree node (null when unknown), path, text and child counts
	 */
	private static class Element {
		/**
		 * Null for elements outside the tree or namespace; such elements gather no text.
		 */
		ElementInfo info;
		String path;
		/**
		 * Set when a known child starts, so text mixed with children can be caught.
		 */
		boolean hasChildren;
		StringBuilder text = new StringBuilder();
		/**
		 * Occurrences of each recognized child name, for the 103 and 104 checks.
		 */
		Map<String, Integer> counts = new HashMap<String, Integer>();
	}

	/**
	 * The package root that validateUri resolves paths against
	 */
	private static final URI PACKAGE_ROOT = URI.create("app:/");

	private ElementInfo _rootElementInfo;
	private Locator _locator;
	private String _fileName;
	private final List<Message> _messages = new ArrayList<Message>();
	/**
	 * Stack of open elements; its top is the parent of the next start tag.
	 */
	private final Deque<Element> _elements = new ArrayDeque<Element>();
}
