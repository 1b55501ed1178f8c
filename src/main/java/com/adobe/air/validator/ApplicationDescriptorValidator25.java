/*
 * Extends ApplicationDescriptorValidator20 for the 2.5 descriptor. The tree replaces version with
 * versionNumber and adds versionLabel, android manifest additions, iPhone entitlements and a list
 * of native extension IDs. validateElement lets the parent classes judge every element first, then
 * replaces that result for the paths new in 2.5 and records their values for the getters.
 */
package com.adobe.air.validator;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Application descriptor validator for the AIR 2.5 namespace
 */
public class ApplicationDescriptorValidator25 extends ApplicationDescriptorValidator20
{
	/**
	 * Up to three numbers of up to three digits, such as "1.0.12"
	 */
	private static final Pattern VERSION_NUMBER_PATTERN = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){0,2}");

	protected String getNamespace(){return "http://ns.adobe.com/air/application/2.5";}

	/**
	 * SWF version bytes above 11 report 305 in validateRootContentFile.
	 */
	public int getMaximumSWFVersion() {
		return 11;
	}

	/**
	 * AIR 2.5 element tree: versionNumber replaces version
	 */
	protected ElementInfo createElementInfoTree() {
		// Starts from the tree built by super and edits it in place.
		ElementInfo root = super.createElementInfoTree();

		root.removeChild("version");
		root.addChild(new ElementInfo("versionNumber", 1, 1));
		root.addChild(new ElementInfo("versionLabel", 0, 1));

		root.addChild(new ElementInfo("android", 0, 1));
		root.getChild("android").addChild(new ElementInfo("manifestAdditions", 0, 1));

		// Relies on the tree from super already having an iPhone child, since getChild would
		// otherwise return null.
		root.getChild("iPhone").addChild(new ElementInfo("Entitlements", 0, 1));

		root.addChild(new ElementInfo("extensions", 0, 1));
		root.getChild("extensions").addChild(new ElementInfo("extensionID", 0, -1));
		return root;
	}

	/**
	 * Validate the contents of an element
	 * @param parentPath the full path to the element
	 * @param contents the contents to validate
	 */
	protected boolean validateElement(final String parentPath, final String contents) {
		// The parent result stands for every path not handled below; for the new paths the
		// assignments replace it.
		boolean valid = super.validateElement(parentPath, contents);

		if (parentPath.equals("application.versionNumber")) {
			valid = VERSION_NUMBER_PATTERN.matcher(contents).matches();
			_versionNumber = contents;
		}

		if (parentPath.equals("application.android.manifestAdditions"))
			valid = validateManifestAdditions(contents);

		if (parentPath.equals("application.iPhone.Entitlements")) {
			// Checked like InfoAdditions: wrapped in a plist, no reserved or repeated keys
			valid = validatePListString("<plist><dict>" + contents + "</dict></plist>");
			_entitlements = contents;
		}

		if (parentPath.equals("application.extensions.extensionID")) {
			valid = !contents.isEmpty();
			// The LinkedHashSet keeps each ID at its first position and stores a repeated ID once.
			_extensions.add(contents);
		}

		return valid;
	}

	/**
	 * Returns the versionNumber text in place of the version value the parent getter returns.
	 */
	public String versionNumber() {
		return _versionNumber;
	}

	/*iPhone getter*/
	public String entitlements() {
		return _entitlements;
	}

	/**
	 * @return the IDs of the native extensions the application uses, in descriptor order
	 */
	public Set<String> extensions() {
		return _extensions;
	}

	private String _versionNumber;
	private String _entitlements;
	private Set<String> _extensions = new LinkedHashSet<String>();
}
