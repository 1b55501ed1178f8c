/*
 * Reads an extension descriptor once into bytes, checks its root namespace, and validates those
 * same bytes with an ExtensionDescriptorValidator. The id and the per-platform values are all read
 * back from that validator.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.ExtensionDescriptorValidator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents the "META-INF/ANE/extension.xml" file that describes a native extension.
 */
public class ExtensionDescriptor {

    /**
     * Parses and validates an extension descriptor in the 3.0 or 3.1 namespace.
     * @param in the descriptor's contents
     * @param fileName the name used in messages
     * @throws DescriptorValidationException if the descriptor is invalid
     */
    public ExtensionDescriptor(InputStream in, String fileName) throws DescriptorValidationException {
        // Read into bytes so that the stream, which can be read only once, serves both the
        // namespace lookup and the validation.
        byte[] bytes = ApplicationDescriptor.readBytes(in, fileName);
        _namespace = ApplicationDescriptor.getRootNamespace(bytes, fileName);
        // Only the 3.0 and 3.1 namespaces pass; any other fails with message 101 before validation
        // runs.
        if (!_namespace.equals(ExtensionDescriptorValidator.NAMESPACE_3_0)
                && !_namespace.equals(ExtensionDescriptorValidator.NAMESPACE_3_1))
            throw new DescriptorValidationException(unsupportedNamespace(_namespace, fileName));
        _validator = new ExtensionDescriptorValidator(_namespace);
        _validator.validate(new ByteArrayInputStream(bytes), fileName);
    }

    public String id() {
        return _validator.id();
    }

    /**
     * @return the native library named for the platform, or null
     */
    public String nativeLibrary(String platform) {
        // Each per-platform getter gives the validator's value of the named element for that
        // platform.
        return _validator.getPlatformValue(platform, "nativeLibrary");
    }

    public String initializer(String platform) {
        return _validator.getPlatformValue(platform, "initializer");
    }

    public String finalizer(String platform) {
        return _validator.getPlatformValue(platform, "finalizer");
    }

    /**
     * Compares the version at the end of this descriptor's namespace with another's. For example,
     * ".../extension/3.0" compared with ".../extension/3.1" gives a negative number.
     * @param otherNamespace the namespace to compare with
     * @return negative, zero or positive as this namespace is older, the same or newer
     */
    public int namespaceCompare(String otherNamespace) {
        return ApplicationDescriptor.compareNamespaces(_namespace, otherNamespace);
    }

    /**
     * @return message 101 for a namespace that has no validator
     */
    static Message unsupportedNamespace(String namespace, String fileName) {
        // The -1 line and column mark an unknown place, which Message.toString leaves out;
        // PlatformExtensionDescriptor reports its unknown namespaces through this as well.
        return new Message(101, "ERROR", fileName, -1, -1, new String[] { namespace });
    }

    private String _namespace;
    private ExtensionDescriptorValidator _validator;
}
