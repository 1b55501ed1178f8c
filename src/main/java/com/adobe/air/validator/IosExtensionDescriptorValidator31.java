package com.adobe.air.validator;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Ios extension descriptor validator for the AIR 3.1 namespace
 */
public class IosExtensionDescriptorValidator31 extends PlatformExtensionDescriptorValidator {

	/**
	 * We use the following pattern to identify valid version numbers of the form
	 * {major}.{minor}.{micro} where only the major digit is required.
	 */
	private static final Pattern versionPattern = Pattern.compile("\\d+(\\.\\d+(\\.\\d+)?)?");

	private final ElementInfo ROOT_ELEMENT_INFO;

	public IosExtensionDescriptorValidator31() {
		// The tree is built once per instance and returned by getRootElementInfo, so every call
		// sees the same tree.
		ROOT_ELEMENT_INFO = createElementInfoTree();
	}

	protected ElementInfo createElementInfoTree() {
	   ElementInfo root = new ElementInfo("platform",1,1);
	   root.addChild(new ElementInfo("description",0,1));
	   root.addChild(new ElementInfo("copyright", 0, 1));
	   root.addChild(new ElementInfo("linkerOptions", 0, 1));
	   root.addChild(new ElementInfo("sdkVersion", 0, 1));
	   ElementInfo temp = root.getChild("linkerOptions");
	   temp.addChild(new ElementInfo("option",0, -1));
	   return root;
	}

	@Override
	protected ElementInfo getRootElementInfo() {
		return ROOT_ELEMENT_INFO;
	}

	@Override
	protected boolean validateElement(final String parentPath, final String contents) {
		// Options are appended in document order, duplicates included. ArrayList.add returns true,
		// so this path always reports valid.
		if (parentPath.equals("platform.linkerOptions.option"))
			return _linkerOptions.add(contents);
		if (parentPath.equals("platform.copyright"))
			_copyright = contents;
		if (parentPath.equals("platform.sdkVersion")) {
			if (versionPattern.matcher(contents).matches()) {
			   _sdkVersion = contents;
			} else {
			   dispatchError(105, new String[] { parentPath });
			}
		}
		return true;
	}

	@Override
	protected boolean validateAttribute(String parentPath, String contents) throws SAXException {
		// The tree declares no attributes, and every attribute path gets false here.
		return false;
	}

	private String _copyright;

	public String copyright() {
		return _copyright;
	}

	private String _sdkVersion;

	public String sdkVersion() {
		return _sdkVersion;
	}

	@Override
	protected void finalizeValidation() throws SAXException {}

	@Override
	protected String getNamespace() {
		return "http://ns.adobe.com/air/extension/3.1";
	}

	private ArrayList<String> _linkerOptions = new ArrayList<String>();

	/**
	 * Returns the stored list itself, so a caller's changes alter the validator's options.
	 */
	public ArrayList<String> linkerOptions() {
		return _linkerOptions;
	}
}
