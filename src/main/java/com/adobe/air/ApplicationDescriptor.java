/*
 * Reads a descriptor into memory once, keeps its bytes, and picks a validator from the root
 * element's namespace. Parsing happens in the constructor, so every getter answers from that
 * validator. validate then checks the descriptor against a target's ValidationParams: the
 * namespace range, the profiles and the extensions, and optionally the content and icon files.
 * Getters for newer elements return null when the validator belongs to an older namespace. The
 * static helpers for comparing namespaces and reading bytes are package-visible.
 */
package com.adobe.air;

import com.adobe.air.validator.ApplicationDescriptorValidator153;
import com.adobe.air.validator.ApplicationDescriptorValidator20;
import com.adobe.air.validator.ApplicationDescriptorValidator25;
import com.adobe.air.validator.ApplicationDescriptorValidator26;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An application descriptor (application.xml). The namespace of its root element chooses the
 * validator that reads it; the getters return what that validator kept.
 */
public class ApplicationDescriptor {

	/**
	 * The descriptor version follows this prefix, as in ".../2.6".
	 */
	private static final String NAMESPACE_PREFIX = "http://ns.adobe.com/air/application/";

	/**
	 * What a target accepts: a range of namespaces, the profiles it serves (none: any), whether
	 * its content is desktop content, and whether native extensions may be listed.
	 */
	public static class ValidationParams {

		/**
		 * @param minNamespace the oldest namespace accepted
		 * @param maxNamespace the newest namespace accepted, or null for no limit
		 * @param profiles one of these must be in the descriptor's supportedProfiles, unless empty
		 * @param desktop handed to the root-content and icon checks
		 * @param extensionsAllowed whether the descriptor may list native extensions
		 */
		public ValidationParams(String minNamespace, String maxNamespace, String[] profiles,
				boolean desktop, boolean extensionsAllowed) {
			_minNamespace = minNamespace;
			_maxNamespace = maxNamespace;
			_profiles = profiles;
			_desktop = desktop;
			_extensionsAllowed = extensionsAllowed;
		}

		/**
		 * Read directly by ApplicationDescriptor.validate; the class offers no getters.
		 */
		private final String _minNamespace;
		private final String _maxNamespace;
		private final String[] _profiles;
		private final boolean _desktop;
		private final boolean _extensionsAllowed;
	}

	public ApplicationDescriptor(File file) throws DescriptorValidationException {
		this(file, true);
	}

	/**
	 * @param validate false to keep the values of a descriptor whose elements are refused; a
	 *        descriptor that cannot be parsed is refused all the same
	 */
	public ApplicationDescriptor(File file, boolean validate) throws DescriptorValidationException {
		// The name is set first so that even a read failure names the file.
		_fileName = file.getPath();
		try {
			InputStream in = new FileInputStream(file);
			try {
				_bytes = readBytes(in, _fileName);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Any failure to open or read, such as a missing file, becomes message 300 with the
			// path.
			throw new DescriptorValidationException(error(300, _fileName));
		}
		parse(validate);
	}

	/**
	 * Reads the descriptor from a stream, which is left open.
	 */
	public ApplicationDescriptor(InputStream in) throws DescriptorValidationException {
		// A stream has no path, so messages name a fixed "application.xml".
		_fileName = "application.xml";
		_bytes = readBytes(in, _fileName);
		parse(true);
	}

	private void parse(boolean validate) throws DescriptorValidationException {
		_namespace = getRootNamespace(_bytes, _fileName);
		// The namespace must match exactly; a namespace such as ".../2.7", or one with a trailing
		// slash, falls through to message 101.
		if (_namespace.equals(NAMESPACE_PREFIX + "1.5.3"))
			_validator = new ApplicationDescriptorValidator153();
		else if (_namespace.equals(NAMESPACE_PREFIX + "2.0"))
			_validator = new ApplicationDescriptorValidator20();
		else if (_namespace.equals(NAMESPACE_PREFIX + "2.5"))
			_validator = new ApplicationDescriptorValidator25();
		else if (_namespace.equals(NAMESPACE_PREFIX + "2.6"))
			_validator = new ApplicationDescriptorValidator26();
		else
			throw new DescriptorValidationException(error(101, _namespace));

		try {
			// A fresh stream over the kept bytes is used, so _bytes stays available for getBytes
			// and the hash.
			_validator.validate(new ByteArrayInputStream(_bytes), _fileName);
		} catch (DescriptorValidationException e) {
			// Code 100 is thrown even when validate is false, since a descriptor that cannot be
			// parsed yields nothing to keep; other errors are dropped in that case.
			if (validate || e.hasCode(100))
				throw e;
		}
	}

	public void validate(ValidationParams params) throws DescriptorValidationException {
		validate(params, null);
	}

	/**
	 * Checks the descriptor against a target, and with sources (package path -> file) its
	 * initial content and icon files.
	 */
	public void validate(ValidationParams params, Map<String, File> sources) throws DescriptorValidationException {
		// Target errors are collected and thrown together, not one at a time.
		List<Message> errors = new ArrayList<Message>();
		// Example: a 2.0 descriptor with minimum ".../2.5" compares negative and adds 108. A null
		// maximum skips the upper check.
		if (namespaceCompare(params._minNamespace) < 0 ||
				(params._maxNamespace != null && namespaceCompare(params._maxNamespace) > 0))
			errors.add(error(108, _namespace));

		// Before supportedProfiles existed, applications were desktop applications.
		Set<String> profiles = (_validator instanceof ApplicationDescriptorValidator20)
				? ((ApplicationDescriptorValidator20) _validator).supportedProfiles()
				: new HashSet<String>(Arrays.asList("desktop", "extendedDesktop"));
		// An empty profile list skips this check. Otherwise at least one profile must be shared: a
		// descriptor with {mobileDevice} against {"desktop", "extendedDesktop"} adds 109 with
		// "desktop extendedDesktop".
		if (params._profiles.length > 0 && Collections.disjoint(profiles, Arrays.asList(params._profiles)))
			errors.add(error(109, String.join(" ", params._profiles)));

		// getRequiredExtensions returns null rather than an empty set, so this one test covers
		// both "no extensions" and "older namespace".
		if (!params._extensionsAllowed && getRequiredExtensions() != null)
			errors.add(error(110, String.join(" ", getRequiredExtensions())));

		// Throwing here means the file checks run only for a descriptor the target accepts.
		if (!errors.isEmpty())
			throw new DescriptorValidationException(errors);

		if (sources != null) {
			_validator.validateRootContentFile(sources, params._desktop);
			_validator.validateImageFiles(sources, params._desktop);
		}
		// Called with or without sources.
		_validator.checkErrors();
	}

	/**
	 * Checks an icon of the descriptor read from a stream, which is left open.
	 */
	public void validateIcon(InputStream in, String path, boolean desktop) throws DescriptorValidationException {
		_validator.validateImage(in, path, desktop);
		_validator.checkErrors();
	}

	/**
	 * Checks the initial content read from a stream; the stream is closed.
	 */
	public void validateInitialContent(InputStream in, boolean desktop) throws DescriptorValidationException {
		_validator.validateRootContentFile(in, desktop);
		_validator.checkErrors();
	}

	/**
	 * Compares the version part of this descriptor's namespace with another's, numerically:
	 * ".../2.6" comes before ".../3.1", and ".../2.0" equals ".../2".
	 *
	 * @return a negative number, zero or a positive number as this namespace is older, the same
	 *         or newer
	 */
	public int namespaceCompare(String otherNamespace) {
		return compareNamespaces(_namespace, otherNamespace);
	}

	/**
	 * Compares the version parts of two namespaces; extension descriptors compare theirs too.
	 */
	static int compareNamespaces(String namespace, String otherNamespace) {
		// Missing parts count as 0. Example: ".../2.6" against ".../3.1" gives [2,6] and [3,1],
		// and 2 < 3 returns a negative number. ".../2.0" against ".../2" pads to [2,0] and returns
		// 0. A part that is not a number throws NumberFormatException.
		String[] mine = versionOf(namespace);
		String[] other = versionOf(otherNamespace);
		for (int i = 0; i < Math.max(mine.length, other.length); i++) {
			int a = (i < mine.length) ? Integer.parseInt(mine[i]) : 0;
			int b = (i < other.length) ? Integer.parseInt(other[i]) : 0;
			if (a != b)
				return Integer.compare(a, b);
		}
		return 0;
	}

	private static String[] versionOf(String namespace) {
		// Takes the text after the last '/' and splits it on dots: ".../application/2.5" gives
		// ["2","5"].
		return namespace.substring(namespace.lastIndexOf('/') + 1).split("\\.");
	}

	/**
	 * Reads a whole descriptor; a failure is reported as message 300 for the file. Extension
	 * descriptors are read with it too.
	 */
	static byte[] readBytes(InputStream in, String fileName) throws DescriptorValidationException {
		try {
			// Reads to the end of the stream but does not close it; callers own the stream.
			return in.readAllBytes();
		} catch (IOException e) {
			// Line and column are -1 because a read failure has no position in the file.
			throw new DescriptorValidationException(new Message(300, "ERROR", fileName, -1, -1, new String[] { fileName }));
		}
	}

	/**
	 * Returns the namespace of a document's root element ("" for none); a document that cannot
	 * be parsed is reported as message 100, at its line.
	 */
	static String getRootNamespace(byte[] bytes, String fileName) throws DescriptorValidationException {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// With DTD support off, a DOCTYPE does not bring in external entities during this
			// read.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(bytes));
			// nextTag skips the prolog, comments and whitespace to the root start tag; text before
			// the root raises XMLStreamException and so message 100.
			reader.nextTag();
			String namespace = reader.getNamespaceURI();
			reader.close();
			// A root without a namespace gives "", which parse then rejects with message 101.
			return (namespace == null) ? "" : namespace;
		} catch (XMLStreamException e) {
			throw new DescriptorValidationException(new Message(100, "ERROR", fileName,
					e.getLocation() != null ? e.getLocation().getLineNumber() : -1, -1, null));
		}
	}

	/**
	 * Every error built here names this file, has no position, and carries one parameter.
	 */
	private Message error(int code, String param) {
		return new Message(code, "ERROR", _fileName, -1, -1, new String[] { param });
	}

	public String id() {
		return _validator.id();
	}

	public String filename() {
		return _validator.filename();
	}

	public String name() {
		return _validator.name();
	}

	/**
	 * @return language -> localized name (empty when the name is not localized)
	 */
	public Map<String, String> localizedNames() {
		return _validator.localizedNames();
	}

	/**
	 * @return versionNumber, or version before the 2.5 namespace
	 */
	public String versionNumber() {
		return _validator.versionNumber();
	}

	public String initialContent() {
		return _validator.initialContent();
	}

	public String initialWindowTitle() {
		return _validator.initialWindowTitle();
	}

	/**
	 * @return the package paths of all icons, file-type icons included
	 */
	public Set<String> icons() {
		return _validator.getIcons();
	}

	/**
	 * @return the package path of the application icon of that edge in pixels, or null
	 */
	public String getIcon(int size) {
		return _validator.appIcon(size);
	}

	/**
	 * Boxed, so null can mean a 1.5.3 descriptor that has no such element, distinct from false.
	 */
	public Boolean fullscreen() {
		return (_validator instanceof ApplicationDescriptorValidator20)
				? ((ApplicationDescriptorValidator20) _validator).fullScreen() : null;
	}

	public String aspectRatio() {
		return (_validator instanceof ApplicationDescriptorValidator20)
				? ((ApplicationDescriptorValidator20) _validator).aspectRatio() : null;
	}

	public Boolean autoOrients() {
		return (_validator instanceof ApplicationDescriptorValidator20)
				? ((ApplicationDescriptorValidator20) _validator).autoOrients() : null;
	}

	public String renderMode() {
		return (_validator instanceof ApplicationDescriptorValidator20)
				? ((ApplicationDescriptorValidator20) _validator).renderMode() : null;
	}

	public String softKeyboardBehavior() {
		// Only the 2.6 validator knows this element; any other namespace gives null.
		return (_validator instanceof ApplicationDescriptorValidator26)
				? ((ApplicationDescriptorValidator26) _validator).softKeyboardBehavior() : null;
	}

	/**
	 * @return the requested display resolution on iOS ("high" or "standard")
	 */
	public String iosDisplayTagVal() {
		return (_validator instanceof ApplicationDescriptorValidator26)
				? ((ApplicationDescriptorValidator26) _validator).iosDisplayMode() : null;
	}

	public String iosInfoAdditions() {
		return (_validator instanceof ApplicationDescriptorValidator20)
				? ((ApplicationDescriptorValidator20) _validator).infoAdditions() : null;
	}

	public String iosEntitlements() {
		// Null unless the validator is a 2.5 one.
		return (_validator instanceof ApplicationDescriptorValidator25)
				? ((ApplicationDescriptorValidator25) _validator).entitlements() : null;
	}

	/**
	 * @return the IDs of the native extensions listed, or null when there are none
	 */
	public Set<String> getRequiredExtensions() {
		// An empty set is also turned into null, so callers need to test only for null.
		if (_validator instanceof ApplicationDescriptorValidator25 &&
				!((ApplicationDescriptorValidator25) _validator).extensions().isEmpty())
			return ((ApplicationDescriptorValidator25) _validator).extensions();
		return null;
	}

	public String getNamespaceURI() {
		return _namespace;
	}

	/**
	 * @return the highest SWF version the namespace allows for the initial content
	 */
	public int maxSWFVersion() {
		return _validator.getMaximumSWFVersion();
	}

	/**
	 * @return the descriptor's bytes as read
	 */
	public byte[] getBytes() {
		return _bytes;
	}

	private final String _fileName;
	private byte[] _bytes;
	private String _namespace;
	/**
	 * Declared with the 1.5.3 type, which every validator chosen in parse fits; getters reach
	 * newer elements through instanceof and casts.
	 */
	private ApplicationDescriptorValidator153 _validator;
}
