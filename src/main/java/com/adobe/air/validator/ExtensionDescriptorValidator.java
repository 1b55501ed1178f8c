/*
 * Validates a native extension descriptor and keeps its id plus the applicationDeployment values
 * of each platform. The namespace given at construction is the one getNamespace reports, so one
 * tree serves both versions. The per-platform values rely on SAX order. The platform's name
 * attribute is seen at its start tag, and its deployment children end before the platform itself.
 * When the platform ends, the collected map is filed under that name.
 */
package com.adobe.air.validator;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Validator for the "META-INF/ANE/extension.xml" descriptor of a native extension. One class
 * serves the 3.0 and 3.1 namespaces, which share their element tree.
 */
public class ExtensionDescriptorValidator extends DescriptorValidator {

	public static final String NAMESPACE_3_0 = "http://ns.adobe.com/air/extension/3.0";
	public static final String NAMESPACE_3_1 = "http://ns.adobe.com/air/extension/3.1";

	/**
	 * Version numbers of the form {major}.{minor}.{micro}, where only the major digit is required.
	 */
	private static final Pattern versionPattern = Pattern.compile("\\d+(\\.\\d+(\\.\\d+)?)?");

	private static final String PLATFORM = "extension.platforms.platform";
	/**
	 * Prefix of the deployment children's paths; the trailing dot keeps the applicationDeployment
	 * element itself from matching.
	 */
	private static final String DEPLOYMENT = PLATFORM + ".applicationDeployment.";

	/**
	 * @param namespace the namespace the descriptor must use
	 */
	public ExtensionDescriptorValidator(String namespace) {
		_namespace = namespace;
	}

	protected ElementInfo createElementInfoTree() {
		ElementInfo root = new ElementInfo("extension", 1, 1);
		root.addChild(new ElementInfo("id", 1, 1));
		root.addChild(new ElementInfo("versionNumber", 1, 1));
		root.addChild(new ElementInfo("name", 0, 1));
		root.addChild(new ElementInfo("description", 0, 1));
		root.addChild(new ElementInfo("copyright", 0, 1));
		root.addChild(new ElementInfo("platforms", 1, 1));

		// At least one platform with no upper limit, each needing a name attribute.
		ElementInfo platform = new ElementInfo("platform", 1, -1);
		platform.addAttribute(new AttributeInfo("name", true));
		root.getChild("platforms").addChild(platform);

		ElementInfo deployment = new ElementInfo("applicationDeployment", 0, 1);
		deployment.addChild(new ElementInfo("nativeLibrary", 0, 1));
		deployment.addChild(new ElementInfo("initializer", 0, 1));
		deployment.addChild(new ElementInfo("finalizer", 0, 1));
		platform.addChild(deployment);
		platform.addChild(new ElementInfo("deviceDeployment", 0, 1));
		return root;
	}

	/**
	 * The values of a platform are gathered while its children end, and stored under the
	 * platform's name (read from its attribute at its start) when the platform element ends. An
	 * invalid versionNumber is reported as 105.
	 */
	protected boolean validateElement(String path, String contents) {
		if (path.equals("extension.id"))
			_id = contents;
		else if (path.equals("extension.versionNumber"))
			return versionPattern.matcher(contents).matches();
		else if (path.startsWith(DEPLOYMENT))
			_platformValues.put(path.substring(DEPLOYMENT.length()), contents);
		else if (path.equals(PLATFORM)) {
			// The finished map is filed under the platform's name and a fresh one started; a
			// platform name seen twice replaces the earlier map.
			_platforms.put(_platformName, _platformValues);
			_platformValues = new HashMap<String, String>();
		}
		return true;
	}

	protected boolean validateAttribute(String path, String contents) throws SAXException {
		if (path.equals(PLATFORM + ".name"))
			_platformName = contents;
		return true;
	}

	protected void finalizeValidation() throws SAXException {}

	protected String getNamespace() {
		return _namespace;
	}

	public String id() {
		return _id;
	}

	/**
	 * Returns one value of a platform's applicationDeployment ("nativeLibrary", "initializer" or
	 * "finalizer"), or null when the platform or the value is not given.
	 */
	public String getPlatformValue(String platform, String name) {
		// Null when no platform of that name was filed.
		Map<String, String> values = _platforms.get(platform);
		return (values == null) ? null : values.get(name);
	}

	private String _namespace;
	private String _id;
	private String _platformName;
	private Map<String, String> _platformValues = new HashMap<String, String>();
	/**
	 * Platform name to its values, keyed by deployment child name.
	 */
	private Map<String, Map<String, String>> _platforms = new HashMap<String, Map<String, String>>();
}
