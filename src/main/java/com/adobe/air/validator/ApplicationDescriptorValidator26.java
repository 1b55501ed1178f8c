package com.adobe.air.validator;

import java.util.HashSet;
import java.util.Set;

/**
 * Application descriptor validator for the AIR 2.6 namespace
 */

public class ApplicationDescriptorValidator26 extends ApplicationDescriptorValidator25
{

	public ApplicationDescriptorValidator26()
	{
		// The sets below are filled only after all superclass constructors have run.
		super();

		_validSoftKeyboardBehaviors.add("pan");
		_validSoftKeyboardBehaviors.add("none");
		_validDisplayModes.add("high");
		_validDisplayModes.add("standard");
	}

	protected String getNamespace(){return "http://ns.adobe.com/air/application/2.6";}

	/**
	 * SWF version bytes above 11 report 305 in validateRootContentFile.
	 */
	public int getMaximumSWFVersion() {
		return 11;
	}
	/**
	 * AIR 2.6 element tree
	 */
	protected ElementInfo createElementInfoTree() {
		ElementInfo root = super.createElementInfoTree();

		ElementInfo temp = root.getChild("initialWindow");
		temp.addChild(new ElementInfo("softKeyboardBehavior", 0, 1));

		// Relies on the parent tree already having an iPhone element.
		temp = root.getChild("iPhone");
		/* iPhone injected info */
		temp.addChild(new ElementInfo("requestedDisplayResolution", 0, 1));

		/* new icon size used on ios */
		temp = root.getChild("icon");
		temp.addChild(new ElementInfo("image114x114", 0, 1));

		return root;
	}

	/**
	 * Validate the contents of an element
	 * @param parentPath the full path to the element
	 * @param contents the contents to validate
	 */
	protected boolean validateElement(final String parentPath, final String contents) {
		// call inherited validateElement
		boolean valid=super.validateElement(parentPath, contents);

		if (parentPath.equals("application.initialWindow.softKeyboardBehavior")) {
			// Exact, case-sensitive match. The value is stored even when invalid.
			valid = _validSoftKeyboardBehaviors.contains(contents);
			_softKeyboardBehavior = contents;
		}

		// Only "high" or "standard" are accepted; "standard" is also the default when the element
		// is absent.
		if (parentPath.equals("application.iPhone.requestedDisplayResolution")) {
			valid = _validDisplayModes.contains(contents);
			_iosDisplayMode = contents;
		}

		if (parentPath.equals("application.icon.image114x114")) {
			int size = getIntFromIconSize(parentPath);
			String imagePath = validateImageUri(contents, size, size);
			valid = (imagePath != null);
			// An entry is stored even when the URI is invalid, with a null path.
			_appIcons.put(getIntFromIconSize(parentPath), imagePath);
		}

		return valid;
	}

	/**
	 * Valid soft keyboard behaviors
	 */
	private Set<String> _validSoftKeyboardBehaviors = new HashSet<String>();

	/**
	 * SoftKeyboardBehavior of the application
	 */

	private String _softKeyboardBehavior;
	public String softKeyboardBehavior()
	{
		return _softKeyboardBehavior;
	}

	public String iosDisplayMode()
	{
		return _iosDisplayMode;
	}

	private Set<String> _validDisplayModes = new HashSet<String>();

	/**
	 * Display Mode of the application on iOS
	 */

	private String _iosDisplayMode="standard";
}
