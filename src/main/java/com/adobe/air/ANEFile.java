/*
 * Opens an extension package once and keeps its zip and parsed descriptor for the object's whole
 * life, so close() must be called when done. The path helpers build entry names under
 * META-INF/ANE/ plus the platform. The descriptor supplies each platform's library, initializer
 * and finalizer. getFilesForPlatform filters the zip's entries for one platform and returns them
 * together with the still-open zip, so callers can read each entry.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A native extension package (.ane): a zip holding its descriptor at META-INF/ANE/extension.xml
 * and the files of each platform under META-INF/ANE/&lt;platform&gt;/.
 */
public class ANEFile {

    /**
     * The entries of an extension that belong to one platform, with the zip they come from.
     */
    public class ZipEntryIterator implements Iterable<ZipEntry> {

        /**
         * Private, so lists are created only by getFilesForPlatform.
         */
        private ZipEntryIterator(List<ZipEntry> entries) {
            _entries = entries;
        }

        public Iterator<ZipEntry> iterator() {
            return _entries.iterator();
        }

        /**
         * Returns the enclosing ANEFile's zip, so the entries have to be read before that ANEFile
         * is closed.
         */
        public ZipFile getZipFile() {
            return _zip;
        }

        private List<ZipEntry> _entries;
    }

    private static final String ANE_PATH = "META-INF/ANE/";
    private static final String EXTENSION_XML = ANE_PATH + "extension.xml";

    /**
     * Opens an extension package and reads its descriptor. The zip stays open until close().
     * @param ane the .ane file
     * @throws InvalidInputException if the file is not a zip or has no descriptor
     * @throws IOException if the descriptor is invalid or cannot be read
     */
    public ANEFile(File ane) throws IOException {
        _file = ane;
        // Only a ZipException becomes InvalidInputException; other I/O failures, such as a missing
        // file, pass through unchanged.
        try {
            _zip = new ZipFile(ane);
        } catch (ZipException e) {
            throw new InvalidInputException(ane.getPath() + " is not a valid native extension file.");
        }
        ZipEntry entry = _zip.getEntry(EXTENSION_XML);
        // The zip is closed before each failure exits the constructor, because a caller never
        // receives an object to close.
        if (entry == null) {
            _zip.close();
            throw new InvalidInputException(ane.getPath() + " is not a valid native extension file: "
                    + EXTENSION_XML + " is missing.");
        }
        try {
            // Errors name the file as, for example, "x.ane!/META-INF/ANE/extension.xml".
            _descriptor = new ExtensionDescriptor(_zip.getInputStream(entry), ane.getPath() + "!/" + EXTENSION_XML);
        } catch (IOException e) {
            _zip.close();
            throw e;
        }
    }

    public String id() {
        return _descriptor.id();
    }

    public ExtensionDescriptor getDescriptor() {
        return _descriptor;
    }

    public File getFile() {
        return _file;
    }

    /**
     * @return the folder of a platform's files, "META-INF/ANE/" + platform
     */
    public String getPlatformPath(String platform) {
        // Has no trailing slash: platform "X" gives "META-INF/ANE/X".
        return ANE_PATH + platform;
    }

    /**
     * @return the path of the platform's native library, or null when it names none
     */
    public String getNativeLibraryPath(String platform) {
        String library = _descriptor.nativeLibrary(platform);
        // Example: platform "X" with library "lib.a" gives "META-INF/ANE/X/lib.a".
        return (library == null) ? null : getPlatformPath(platform) + "/" + library;
    }

    public String getExtensionSwfPath(String platform) {
        // The name is fixed as library.swf; the descriptor is not consulted.
        return getPlatformPath(platform) + "/library.swf";
    }

    public String getInitializer(String platform) {
        return _descriptor.initializer(platform);
    }

    public String getFinalizer(String platform) {
        return _descriptor.finalizer(platform);
    }

    /**
     * Returns the file entries that belong to a platform: every entry except the mimetype and the
     * files under another platform's folder. "ALL" keeps every platform.
     * @param platform the platform name, or "ALL"
     */
    public ZipEntryIterator getFilesForPlatform(String platform) throws IOException {
        // Entries keep the zip's own order.
        List<ZipEntry> entries = new ArrayList<ZipEntry>();
        for (Enumeration<? extends ZipEntry> e = _zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            String name = entry.getName();
            if (entry.isDirectory() || name.equals("mimetype"))
                continue;
            // The slash search starts after "META-INF/ANE/", which has 13 characters. For
            // "META-INF/ANE/A/x.so", slash is 14 and the folder is "A", so the entry is dropped
            // for platform "B" and kept for "A". META-INF/ANE/extension.xml has no further slash,
            // so it is kept, as is every entry outside META-INF/ANE/.
            int slash = name.indexOf('/', ANE_PATH.length());
            if (!platform.equals("ALL") && name.startsWith(ANE_PATH) && slash >= 0
                    && !name.substring(ANE_PATH.length(), slash).equals(platform))
                continue;
            entries.add(entry);
        }
        return new ZipEntryIterator(entries);
    }

    /**
     * Closes the package's zip.
     */
    public void close() throws IOException {
        _zip.close();
    }

    private File _file;
    private ZipFile _zip;
    private ExtensionDescriptor _descriptor;
}
