package com.adobe.air.ipa;

import com.adobe.air.PlatformExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.IosExtensionDescriptorValidator31;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the "platform.xml" file which describes an extension
 * for iOS platform.
 */
public class IosExtensionDescriptor extends PlatformExtensionDescriptor
{

	private final static String NAMESPACE_3_1 =
		"http://ns.adobe.com/air/extension/3.1";

	/**
	 * Maps namespace URI to validator class name; the map is unmodifiable, and get returns null
	 * for any namespace other than 3.1.
	 */
	private static final Map<String, String> NAMESPACE_CLASSNAMES;

	static
	{
		Map<String, String> tempMap = new HashMap<String, String>();
		tempMap.put(
			NAMESPACE_3_1,
			"com.adobe.air.validator.IosExtensionDescriptorValidator31");
		NAMESPACE_CLASSNAMES = Collections.unmodifiableMap(tempMap);
	}

	public IosExtensionDescriptor(File descriptorFile)
		throws DescriptorValidationException
	{
		// The single-argument file constructor always validates.
		super(descriptorFile, true);
	}

	public IosExtensionDescriptor(File descriptorFile, boolean validate)
		throws DescriptorValidationException
	{
		super(descriptorFile, validate);
	}

	public IosExtensionDescriptor(InputStream in, boolean validate, String name)
		throws DescriptorValidationException
	{
		super(in, validate, name);
	}

	public ArrayList<String> linkerOptions()
	{
		// The three accessors cast the base class's _validator to
		// IosExtensionDescriptorValidator31, the only class registered in NAMESPACE_CLASSNAMES.
		// IPAPackager reads linker options through here for descriptors built with validation on.
		return ((IosExtensionDescriptorValidator31) _validator).linkerOptions();
	}

	public String copyright()
	{
		return ((IosExtensionDescriptorValidator31) _validator).copyright();
	}

	public String sdkVersion()
	{
		return ((IosExtensionDescriptorValidator31) _validator).sdkVersion();
	}

	protected String getValidatorClassNameFromNamespaceUri(String namespaceUri)
	{
		return NAMESPACE_CLASSNAMES.get(namespaceUri);
	}
}
