/*
 * Extends the inherited descriptor validator to the AIR 2.0 application namespace. The constructor
 * fills the allowed-value sets, and createElementInfoTree adds new elements and icon sizes to the
 * parent's tree. validateElement first runs the parent's check, then handles the new element
 * paths: it replaces the parent's result with its own and records the parsed values. The getters
 * return those values after parsing, or defaults when an element never appears.
 */
package com.adobe.air.validator;

import java.util.HashSet;
import java.util.Set;

/**
 * Application descriptor validator for the AIR 2.0 namespace
 */
public class ApplicationDescriptorValidator20 extends ApplicationDescriptorValidator153
{
	/**
	 * Field initializers have already created these sets, so the constructor only fills them.
	 * _supportedProfiles starts as the same set object as _validProfiles, so these four names are
	 * also what supportedProfiles() returns when the descriptor lists none.
	 */
	public ApplicationDescriptorValidator20()
	{
		_validProfiles.add("desktop");
		_validProfiles.add("extendedDesktop");
		_validProfiles.add("mobileDevice");
		_validProfiles.add("extendedMobileDevice");

		_validAspectRatios.add("portrait");
		_validAspectRatios.add("landscape");

		_validRenderModes.add("auto");
		_validRenderModes.add("cpu");
		_validRenderModes.add("gpu");
		_validRenderModes.add("direct");
	}

	/* AIR 2.0 element tree*/
	protected ElementInfo createElementInfoTree() {
		// Starts from the parent's tree so its elements stay allowed; the getChild calls below
		// expect initialWindow, fileTypes.fileType.icon and icon to exist there already.
		ElementInfo root = super.createElementInfoTree();

		root.addChild(new ElementInfo("supportedProfiles", 0, 1));
		ElementInfo temp = root.getChild("supportedProfiles");
		// Mixed content lets supportedProfiles hold text directly as well as the text child
		// elements declared below, each of which may carry an xml:lang attribute.
		temp.contentTypeMixed = true;
		temp.addChild(new ElementInfo("text", 0, -1));
		temp = temp.getChild("text");
		temp.addAttribute(new AttributeInfo("xml:lang", true));

		temp = root.getChild("initialWindow");
		temp.addChild(new ElementInfo("aspectRatio", 0 , 1));
		temp.addChild(new ElementInfo("autoOrients", 0 , 1));
		temp.addChild(new ElementInfo("fullScreen", 0 , 1));
		temp.addChild(new ElementInfo("renderMode", 0 , 1));

		/* icons can now be specified for file types */
		temp = root.getChild("fileTypes").getChild("fileType").getChild("icon");
		temp.addChild(new ElementInfo("image29x29", 0, 1));
		temp.addChild(new ElementInfo("image512x512", 0, 1));

		/* new icon sizes */
		temp = root.getChild("icon");
		temp.addChild(new ElementInfo("image29x29", 0, 1));
		temp.addChild(new ElementInfo("image57x57", 0, 1));
		temp.addChild(new ElementInfo("image72x72", 0, 1));
		temp.addChild(new ElementInfo("image512x512", 0, 1));

		root.addChild(new ElementInfo("iPhone", 0, 1));
		temp = root.getChild("iPhone");

		/* iPhone injected info */
		temp.addChild(new ElementInfo("InfoAdditions", 0, 1));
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

		// For every path handled here, the parent's result is overwritten, so only the check in
		// that branch decides validity.
		if (parentPath.equals("application.initialWindow.fullScreen")) {
			valid=validateBooleanType(contents);
			_fullScreen = evaluateBooleanType(contents);
		}

		// The value is stored even when rejected: an aspectRatio of "square" sets valid to false,
		// but aspectRatio() still returns "square".
		if (parentPath.equals("application.initialWindow.aspectRatio")) {
			valid = _validAspectRatios.contains(contents);
			_aspectRatio = contents;
		}

		if (parentPath.equals("application.initialWindow.autoOrients")) {
			valid=validateBooleanType(contents);
			_autoOrients = evaluateBooleanType(contents);
		}

		if(parentPath.equals("application.initialWindow.renderMode")) {
			valid = _validRenderModes.contains(contents);
			_renderMode = contents;
		}

		if(parentPath.equals("application.supportedProfiles")) {
			_supportedProfiles = new HashSet<String>();

			String []profiles = contents.split("\\s+");
			valid = profiles.length > 0;

			// Example: "desktop mobileDevice" yields two accepted names. A repeated or unknown
			// name sets valid to false and stops the loop, leaving _supportedProfiles with only
			// the names accepted before it.
			for(int i = 0; i < profiles.length; i++) {
				if(_supportedProfiles.contains(profiles[i]) || !_validProfiles.contains(profiles[i])) {
					valid = false;
					break;
				}

				_supportedProfiles.add(profiles[i]);
			}

		}

		if (parentPath.equals("application.icon.image29x29") ||
				parentPath.equals("application.icon.image57x57") ||
				parentPath.equals("application.icon.image72x72") ||
				parentPath.equals("application.icon.image512x512")) {
			// validateImageUri records the size in the shared icon map later read by
			// validateImageFiles. It returns null for a bad URI or for a size clash with an
			// earlier entry for the same path, and that null is still stored in _appIcons under
			// the size.
			int size = getIntFromIconSize(parentPath);
			String imagePath = validateImageUri(contents, size, size);
			valid = (imagePath != null);
			_appIcons.put(getIntFromIconSize(parentPath), imagePath);
		}

		if (parentPath.equals("application.fileTypes.fileType.icon.image29x29") ||
				parentPath.equals("application.fileTypes.fileType.icon.image512x512")) {

			// File-type icons get the same URI check and size recording but are not added to
			// _appIcons.
			int size = getIntFromIconSize(parentPath);
			String imagePath = validateImageUri(contents, size, size);
			valid = (imagePath != null);
		}

		if (parentPath.equals("application.iPhone.InfoAdditions")) {
			// Injected InfoAdditions XML tag contents from descriptor,
			// wrapped in a plist and validated here
			final String wrappedInfoAdditions =
				"<plist><dict>"+contents+"</dict></plist>";

			// The wrapper makes dict the first child of the root, which is where
			// validatePListString looks for key elements to reject duplicates and banned keys
			// before the schema check. infoAdditions() returns the unwrapped text.
			valid = validatePListString(wrappedInfoAdditions);
			_infoAdditions = contents;
		}

		return valid;
	}

        protected String getNamespace(){return "http://ns.adobe.com/air/application/2.0";}

	protected Set<String> getValidProfiles() {
		return _validProfiles;
	}

	private Set<String> _validAspectRatios = new HashSet<String>();
	private Set<String> _validProfiles = new HashSet<String>();
	private Set<String> _validRenderModes = new HashSet<String>();

	// iPhone parameters:
	private String _infoAdditions;

	/*iPhone getter*/
	public String infoAdditions()
	{
		return _infoAdditions;
	}

	/**
	 * Requires that the initial window will occupy the full screen
	 */
	private boolean _fullScreen;

	/*iPhone getter*/
	public boolean fullScreen()
	{
		return _fullScreen;
	}

	/**
	 * Aspect ratio of the initial window
	 */
	private String _aspectRatio;

	/*iPhone getter*/
	public String aspectRatio()
	{
		return _aspectRatio;
	}

	/**
	 * renderMode() returns "auto" until a renderMode element is read, while _autoOrients stays
	 * null rather than false when its element is absent.
	 */
	private String _renderMode = "auto";
	private Boolean _autoOrients;

	/*iPhone getter*/
	public String renderMode()
	{
		return _renderMode;
	}

	/**
	 * Requires the initial window will autoOrient
	 */
	public Boolean autoOrients()
	{
		return _autoOrients;
	}


	/**
	 * The list of supported profiles
	 */
	private Set<String> _supportedProfiles=_validProfiles;

	public Set<String> supportedProfiles()
	{
		return _supportedProfiles;
	}

}
