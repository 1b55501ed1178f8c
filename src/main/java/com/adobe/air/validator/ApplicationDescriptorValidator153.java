/*
 * Describes the AIR 1.5.3 descriptor as an element tree for DescriptorValidator to walk, and
 * checks each element's trimmed text when its end tag arrives, saving accepted values in fields
 * that the public getters return. End tags arrive child-first. So localized name texts are filed
 * under the language validateAttribute saw at each text's start before the application.name check
 * runs, and that check can then accept a name made only of localized texts. Application icons are
 * recorded by edge size for appIcon, while file-type icons are only checked.
 */
package com.adobe.air.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Application descriptor validator for the AIR 1.5.3 namespace, the base of the later ones. It
 * keeps the values the descriptor's getters return.
 */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator {

	/* Letters, digits, dots and hyphens */
	private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9.\\-]+");

	/* No path separators or characters file systems refuse, and no trailing dot or space */
	private static final Pattern FILENAME_PATTERN = Pattern.compile("[^/\\\\:*?\"<>|]*[^/\\\\:*?\"<>|. ]");

	/* The icon sizes of this namespace, for the application and for each file type */
	private static final int[] ICON_SIZES = { 16, 32, 48, 128 };
	/**
	 * Matches the path of an application icon or of a file-type icon of one of the four sizes,
	 * such as application.fileTypes.fileType.icon.image48x48; the optional group lets one pattern
	 * cover both places.
	 */
	private static final String ICON_PATHS = "application\\.(fileTypes\\.fileType\\.)?icon\\.image(16x16|32x32|48x48|128x128)";

	/**
	 * Optional children of initialWindow, each allowed at most once; content is added separately
	 * because it is required.
	 */
	private static final String[] WINDOW_ELEMENTS = { "title", "systemChrome", "transparent", "visible",
		"minimizable", "maximizable", "resizable", "width", "height", "x", "y", "minSize", "maxSize" };

	/**
	 * Paths whose text must be exactly true or false.
	 */
	private static final Set<String> BOOLEAN_PATHS = new HashSet<String>(Arrays.asList(
		"application.initialWindow.transparent", "application.initialWindow.visible",
		"application.initialWindow.minimizable", "application.initialWindow.maximizable",
		"application.initialWindow.resizable", "application.customUpdateUI",
		"application.allowBrowserInvocation"));

	/**
	 * Window position and size paths, whose text must be a decimal integer, possibly negative,
	 * such as -20.
	 */
	private static final Set<String> INTEGER_PATHS = new HashSet<String>(Arrays.asList(
		"application.initialWindow.width", "application.initialWindow.height",
		"application.initialWindow.x", "application.initialWindow.y"));

	/* AIR 1.5.3 element tree */
	protected ElementInfo createElementInfoTree() {
		// The root element and its id, version and filename must each occur exactly once.
		ElementInfo root = new ElementInfo("application", 1, 1);
		root.addAttribute(new AttributeInfo("minimumPatchLevel", false));
		root.addChild(new ElementInfo("id", 1, 1));
		root.addChild(new ElementInfo("version", 1, 1));
		root.addChild(new ElementInfo("filename", 1, 1));
		root.addChild(createLocalizedElementInfo("name"));
		root.addChild(createLocalizedElementInfo("description"));
		root.addChild(new ElementInfo("copyright", 0, 1));

		// initialWindow is required and must hold exactly one content element.
		ElementInfo window = new ElementInfo("initialWindow", 1, 1);
		window.addChild(new ElementInfo("content", 1, 1));
		for (String name : WINDOW_ELEMENTS)
			window.addChild(new ElementInfo(name, 0, 1));
		root.addChild(window);

		// The same icon node shape serves the application and every file type, which is why
		// ICON_PATHS covers both.
		root.addChild(createIconElementInfo());

		// A maximum of -1 allows any number of fileType entries, each needing a name and an
		// extension.
		ElementInfo fileType = new ElementInfo("fileType", 0, -1);
		fileType.addChild(new ElementInfo("name", 1, 1));
		fileType.addChild(new ElementInfo("extension", 1, 1));
		fileType.addChild(new ElementInfo("description", 0, 1));
		fileType.addChild(new ElementInfo("contentType", 0, 1));
		fileType.addChild(createIconElementInfo());
		ElementInfo fileTypes = new ElementInfo("fileTypes", 0, 1);
		fileTypes.addChild(fileType);
		root.addChild(fileTypes);

		root.addChild(new ElementInfo("customUpdateUI", 0, 1));
		root.addChild(new ElementInfo("allowBrowserInvocation", 0, 1));
		root.addChild(new ElementInfo("installFolder", 0, 1));
		root.addChild(new ElementInfo("programMenuFolder", 0, 1));
		return root;
	}

	/**
	 * An element holding either text or &lt;text xml:lang="..."&gt; children
	 */
	private ElementInfo createLocalizedElementInfo(String name) {
		ElementInfo element = new ElementInfo(name, 0, 1);
		// Mixed content lets the element hold plain text and also have text children without
		// endElement reporting 105; each text must carry xml:lang, else 107.
		element.contentTypeMixed = true;
		ElementInfo text = new ElementInfo("text", 0, -1);
		text.addAttribute(new AttributeInfo("xml:lang", true));
		element.addChild(text);
		return element;
	}

	private ElementInfo createIconElementInfo() {
		ElementInfo icon = new ElementInfo("icon", 0, 1);
		// Produces image16x16 through image128x128, the names that ICON_PATHS and
		// getIntFromIconSize expect.
		for (int size : ICON_SIZES)
			icon.addChild(new ElementInfo("image" + size + "x" + size, 0, 1));
		return icon;
	}

	/**
	 * Validate the contents of an element
	 * @param parentPath the full path to the element
	 * @param contents the contents to validate
	 */
	protected boolean validateElement(final String parentPath, final String contents) {
		if (parentPath.equals("application.id")) {
			// The id is stored even when invalid; an empty id fails because the pattern needs at
			// least one character.
			_id = contents;
			return ID_PATTERN.matcher(contents).matches();
		}

		if (parentPath.equals("application.version")) {
			_version = contents;
			return !contents.isEmpty();
		}

		if (parentPath.equals("application.filename")) {
			_filename = contents;
			// For example "My App" passes while "App." or "a/b" fail; an empty name fails because
			// the last character class needs one character.
			return FILENAME_PATTERN.matcher(contents).matches();
		}

		// A name is either plain text or localized texts; the texts end before their parent.
		if (parentPath.equals("application.name")) {
			// endElement trims the text, so whitespace-only text arrives empty and leaves _name
			// unset.
			if (!contents.isEmpty())
				_name = contents;
			// A name with no plain text is still valid if at least one localized text ended before
			// it.
			return !contents.isEmpty() || !_localizedNames.isEmpty();
		}

		if (parentPath.equals("application.name.text")) {
			// _lang holds the xml:lang value validateAttribute stored at this text's start; a
			// repeated language replaces the earlier name but keeps its first position in the
			// LinkedHashMap.
			_localizedNames.put(_lang, contents);
			return !contents.isEmpty();
		}

		if (parentPath.equals("application.initialWindow.content")) {
			_initialContent = validateRootContentURI(contents);
			return _initialContent != null;
		}

		// The title is kept and falls through; no later check matches its path, so it ends at
		// return true.
		if (parentPath.equals("application.initialWindow.title"))
			_initialWindowTitle = contents;

		if (parentPath.equals("application.initialWindow.systemChrome"))
			return contents.equals("standard") || contents.equals("none");

		if (BOOLEAN_PATHS.contains(parentPath))
			return validateBooleanType(contents);

		if (INTEGER_PATHS.contains(parentPath))
			return contents.matches("-?\\d+");

		if (parentPath.equals("application.initialWindow.minSize") ||
				parentPath.equals("application.initialWindow.maxSize"))
			return contents.matches("\\d+\\s+\\d+");

		if (parentPath.matches(ICON_PATHS)) {
			// For application.icon.image48x48 this yields 48, and the image is checked for 48 by
			// 48 pixels.
			int size = getIntFromIconSize(parentPath);
			String imagePath = validateImageUri(contents, size, size);
			// Only application icons are kept by size; file-type icons are size-checked alone.
			if (parentPath.startsWith("application.icon."))
				_appIcons.put(size, imagePath);
			return imagePath != null;
		}

		// Paths with no rule here are accepted, including container elements that end with empty
		// text.
		return true;
	}

	/**
	 * Remembers the language of a localized text until its element ends.
	 */
	protected boolean validateAttribute(String parentPath, String contents) {
		// Matches the xml:lang of any text child, description texts included, so _lang holds the
		// language of whichever text started last.
		if (parentPath.endsWith(".text.xml:lang")) {
			_lang = contents;
			return !contents.isEmpty();
		}
		return true;
	}

	protected void finalizeValidation() {
	}

	protected String getNamespace() {
		return "http://ns.adobe.com/air/application/1.5.3";
	}

	/**
	 * SWF version bytes above 10 report 305 in validateRootContentFile.
	 */
	public int getMaximumSWFVersion() {
		return 10;
	}

	public String getLSMinimumSystemVersion() {
		return "10.5";
	}

	public String id() {
		return _id;
	}

	/**
	 * @return the application's version (the version element in this namespace)
	 */
	public String versionNumber() {
		return _version;
	}

	public String filename() {
		return _filename;
	}

	/**
	 * @return the plain-text name, else the first localized one, else null
	 */
	public String name() {
		// The first localized name is the one whose text ended first, since _localizedNames keeps
		// insertion order.
		if (_name == null && !_localizedNames.isEmpty())
			return _localizedNames.values().iterator().next();
		return _name;
	}

	/**
	 * @return language -> name, in descriptor order
	 */
	public Map<String, String> localizedNames() {
		// The stored map itself is returned, so changes by the caller alter what later calls see.
		return _localizedNames;
	}

	/**
	 * @return the package path of the initial content, such as "main.swf"
	 */
	public String initialContent() {
		return _initialContent;
	}

	public String initialWindowTitle() {
		return _initialWindowTitle;
	}

	/**
	 * @return the package path of the application icon of that edge in pixels, or null
	 */
	public String appIcon(int size) {
		// Gives null for sizes the descriptor did not declare, and also for a declared icon whose
		// image failed validation, since that null was stored.
		return _appIcons.get(size);
	}

	/**
	 * Application icon edge in pixels -> package path
	 */
	protected Map<Integer, String> _appIcons = new HashMap<Integer, String>();

	private String _id;
	private String _version;
	private String _filename;
	private String _name;
	private String _lang;
	private Map<String, String> _localizedNames = new LinkedHashMap<String, String>();
	private String _initialContent;
	private String _initialWindowTitle;
}
