package com.adobe.air.validator;

/**
 * Base of the validators for the "platform.xml" file of one platform of a native extension. A
 * subclass is picked by the namespace of the file's root element.
 */
public abstract class PlatformExtensionDescriptorValidator extends DescriptorValidator {
}
