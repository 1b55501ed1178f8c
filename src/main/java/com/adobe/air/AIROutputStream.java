/*
 * Adds the entries of an AIR package on top of ADTOutputStream. A descriptor has to be added
 * first, through addApplicationDescriptor or addDescriptorFromZipEntry, because the hash,
 * initial-content and icon methods get it back through getApplicationDescriptor. Entries copied
 * from an intermediate zip are checked against that descriptor before they are written.
 */
package com.adobe.air;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipEntry;

/**
 * The output stream of an .air or .airi package: the descriptor at
 * META-INF/AIR/application.xml, its hash, and entries copied from an intermediate file after they
 * are validated.
 */
public class AIROutputStream extends ADTOutputStream {

    private static final String DESCRIPTOR_PATH = "META-INF/AIR/application.xml";

    /**
     * Also writes the descriptor's bytes at META-INF/AIR/application.xml.
     */
    @Override
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException {
        // The superclass call comes first, so the descriptor is registered before its bytes are
        // written as an entry.
        super.addApplicationDescriptor(descriptor, sign);
        // The descriptor's bytes are written as they were read, stamped with the current time.
        addData(descriptor.getBytes(), DESCRIPTOR_PATH, new Date(), sign, true);
    }

    /**
     * Adds the SHA-256 digest of the application descriptor's bytes at the given path.
     */
    public void addHashFile(String path) throws IOException {
        try {
            // The digest covers the exact bytes as read, so any byte change in the descriptor,
            // whitespace included, changes this 32-byte value.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(getApplicationDescriptor().getBytes());
            // The hash entry is always added with sign set to true, unlike the other entries here,
            // where the caller decides.
            addData(hash, path, new Date(), true, true);
        } catch (NoSuchAlgorithmException e) {
            // The checked algorithm error is wrapped so that callers see only IOException.
            throw new IOException(e);
        }
    }

    /**
     * Adds an empty entry that marks the package as a debug one.
     */
    public void addDebugFile(String path, boolean sign) throws IOException {
        // A zero-length entry: only its path carries meaning.
        addData(new byte[0], path, new Date(), sign, true);
    }

    /**
     * Validates the descriptor read from an intermediate file, with the parameters set on this
     * stream or else the packager's, and adds it.
     */
    public void addDescriptorFromZipEntry(ZipEntry contents, InputStream is) throws IOException {
        ApplicationDescriptor descriptor = new ApplicationDescriptor(is);
        // Parameters set on this stream take priority; otherwise the packager derives them from
        // the descriptor just read.
        descriptor.validate((m_validationParams != null) ? m_validationParams : m_packager.getValidationParams(descriptor));
        // A descriptor read from an intermediate file is always added with sign set to true.
        addApplicationDescriptor(descriptor, true);
    }

    /**
     * The stream must support reset(): it is read once to validate and again to copy.
     */
    public void addInitialContentFromZipEntry(ZipEntry contents, InputStream is, long permissions) throws IOException {
        getApplicationDescriptor().validateInitialContent(is, true);
        // reset rewinds the stream to its mark; without it the copy would start where validation
        // stopped reading.
        is.reset();
        addFileFromZipEntry(contents, is, permissions);
    }

    /**
     * The stream must support reset(): it is read once to validate and again to copy.
     */
    public void addIconFromZipEntry(ZipEntry contents, InputStream is, long permissions) throws IOException {
        // The entry name serves as the icon's path in any error it reports.
        getApplicationDescriptor().validateIcon(is, contents.getName(), true);
        is.reset();
        addFileFromZipEntry(contents, is, permissions);
    }
}
