/*
 * Reads a platform descriptor into bytes, takes its root namespace, and asks the subclass which
 * validator class serves that namespace. It creates that validator by reflection and runs it on
 * the bytes, and the validator then holds the values read. Both constructors share load; the File
 * form only opens and closes the file and turns read failures into message 300.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.DescriptorValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the "platform.xml" file that describes one platform of a native extension. The
 * namespace of its root element picks the validator, which also holds the values read.
 */
public abstract class PlatformExtensionDescriptor {

    /**
     * Reads a platform descriptor from a file.
     * @param descriptorFile the file to read
     * @param validate false to keep the values of a descriptor whose elements are refused; one
     *        that cannot be parsed is refused all the same
     * @throws DescriptorValidationException if the file cannot be read or parsed, its namespace
     *         is unknown, or (when validating) it is invalid
     */
    public PlatformExtensionDescriptor(File descriptorFile, boolean validate) throws DescriptorValidationException {
        try {
            InputStream in = new FileInputStream(descriptorFile);
            try {
                load(in, validate, descriptorFile.getPath());
            } finally {
                in.close();
            }
        } catch (DescriptorValidationException e) {
            // Rethrown unchanged so that only other I/O errors become message 300.
            throw e;
        } catch (IOException e) {
            throw new DescriptorValidationException(new Message(300, "ERROR", descriptorFile.getPath(), -1, -1,
                    new String[] { descriptorFile.getPath() }));
        }
    }

    /**
     * Reads a platform descriptor from a stream.
     * @param in the descriptor's contents
     * @param validate as for the File form
     * @param name the name used in messages
     */
    public PlatformExtensionDescriptor(InputStream in, boolean validate, String name) throws DescriptorValidationException {
        load(in, validate, name);
    }

    private void load(InputStream in, boolean validate, String name) throws DescriptorValidationException {
        byte[] bytes = ApplicationDescriptor.readBytes(in, name);
        String namespace = ApplicationDescriptor.getRootNamespace(bytes, name);
        String className = getValidatorClassNameFromNamespaceUri(namespace);
        // A namespace that the subclass does not map gives null and fails with message 101.
        if (className == null)
            throw new DescriptorValidationException(ExtensionDescriptor.unsupportedNamespace(namespace, name));
        try {
            // The class needs a no-argument constructor; a reflective failure becomes an unchecked
            // IllegalStateException rather than a descriptor error.
            _validator = (DescriptorValidator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create validator " + className, e);
        }
        try {
            _validator.validate(new ByteArrayInputStream(bytes), name);
        } catch (DescriptorValidationException e) {
            // Validation errors are dropped when validate is false, keeping what the validator
            // read, except code 100 for a descriptor that cannot be parsed, which always fails.
            if (validate || e.hasCode(100))
                throw e;
        }
    }

    /**
     * Returns the name of the validator class for a namespace, or null when it is not supported.
     */
    protected abstract String getValidatorClassNameFromNamespaceUri(String namespaceUri);

    protected DescriptorValidator _validator;
}
