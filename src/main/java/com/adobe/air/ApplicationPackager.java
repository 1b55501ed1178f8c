/*
 * Builds an application package through createPackage, which opens the output stream and then
 * takes one of two paths. On the first path it reads and validates the application descriptor,
 * matches the native extensions it requires against the offered .ane files, and writes the
 * descriptor, the added files and each extension's files. On the second path it copies an
 * intermediate file, writing again the extensions it bundles with only one platform's files. It
 * then signs when m_sign is set, closes the stream and commits the output. The setters only store
 * values that createPackage reads later, and its finally block closes every opened ANEFile and
 * deletes every temporary file, whether or not packaging succeeded.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Superclass of the packagers that build an application package, either from an application
 * descriptor and its files or from an intermediate (.airi) file, with the native extensions the
 * descriptor requires.
 */
public abstract class ApplicationPackager extends ADTPackager {

    /**
     * Handed to addAIRFile along with the intermediate zip; the mimetype written first to the new
     * package comes from getMimetype instead.
     */
    private static final String INTERMEDIATE_MIMETYPE = "application/vnd.adobe.air-application-intermediate-package+zip";
    /**
     * Every path for an extension's files is built from this prefix plus the id and a slash, in
     * extractExtensions, addExtensions and the exclusion test alike, so the three agree; e.g.
     * "META-INF/AIR/extensions/com.x/lib.so" belongs to id "com.x".
     */
    private static final String EXTENSIONS_PATH = "META-INF/AIR/extensions/";

    /**
     * @param subtype the folder name used under META-INF
     * @param platform the platform whose extension files are packaged, or "ALL"
     * @param allowAppBundledExtensions whether extensions may be bundled in the package
     * @param allowDeviceBundledExtensions whether extensions may be left to the device
     */
    protected ApplicationPackager(String subtype, String platform, boolean allowAppBundledExtensions,
            boolean allowDeviceBundledExtensions) {
        super(subtype);
        // Compared with "ALL" in addIntermediateFile; any other value names the single platform
        // whose files getFilesForPlatform picks.
        m_platform = platform;
        m_allowAppBundledExtensions = allowAppBundledExtensions;
        m_allowDeviceBundledExtensions = allowDeviceBundledExtensions;
    }

    public void setApplicationDescriptor(File appDescriptor) {
        // Only stored; the file is read when createPackage calls validateApplicationDescriptor, so
        // it may be set any time before that.
        m_applicationDescriptorFile = appDescriptor;
    }

    public ApplicationDescriptor getApplicationDescriptor() {
        // Null until createPackage has read a descriptor or copied an intermediate file.
        return m_applicationDescriptor;
    }

    /**
     * The listener is wrapped so that an error it is told of stops createPackage.
     */
    public void setListener(final Listener listener) {
        // The wrapper is the only place that sets m_errorReported, which createPackage checks
        // right after validation.
        m_listener = new Listener() {
            public void message(Message message) {
                // Severity is compared without case, so "error" and "ERROR" both count, while
                // warnings pass through without stopping anything.
                if (message.getSeverity().equalsIgnoreCase("ERROR"))
                    m_errorReported = true;
                listener.message(message);
            }

            public void progress(int done, int total) {
                listener.progress(done, total);
            }
        };
    }

    public void setIntermediateFile(File airiFile) {
        // When set, createPackage copies this file and reads neither the descriptor file nor the
        // added files.
        m_airiFile = airiFile;
    }

    public void setAllowAppBundledExtensions(boolean allow) {
        // Read only in processExtensions, so a change takes effect on the next createPackage.
        m_allowAppBundledExtensions = allow;
    }

    public void setAllowDeviceBundledExtensions(boolean allow) {
        m_allowDeviceBundledExtensions = allow;
    }

    /**
     * Offers the .ane files of a folder to the packager; those the descriptor requires are used.
     * @param dir the folder
     */
    public void addExtensionDirectory(File dir) {
        // Folders are listed only when processExtensions runs, so a path that is not a folder
        // fails then, not here.
        m_extensionDirectories.add(dir);
    }

    /**
     * Returns the parameters the application descriptor is validated with.
     */
    protected abstract ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor);

    /**
     * @return the files added to the package, by their normalized path in the package
     */
    protected Map<String, File> getSources() {
        // A LinkedHashMap keeps getFileMap's order, which is the order the files are written in;
        // two keys that normalize to the same path collapse into one entry, at the first one's
        // place but with the later file.
        Map<String, File> sources = new LinkedHashMap<String, File>();
        for (Map.Entry<String, File> e : getFileMap().entrySet())
            sources.put(Utils.performPlatformUnicodePathNormalization(e.getKey()), e.getValue());
        return sources;
    }

    /**
     * @return the extensions to bundle, as matched by processExtensions
     */
    protected List<ANEFile> getExtensions() {
        // The live list, cleared and refilled by each processExtensions call.
        return m_extensions;
    }

    /**
     * Registers a file or folder to delete when createPackage ends.
     */
    protected void addFileForCleanup(File f) {
        // Deleted with Utils.deleteAll in createPackage's finally block, after which the list is
        // emptied.
        m_cleanupFiles.add(f);
    }

    protected String getMimetype() {
        return "application/vnd.adobe.air-application-installer-package+zip";
    }

    /**
     * Adds the application descriptor to the package.
     */
    protected void addSpecialFiles() throws IOException {
        // Needs m_applicationDescriptor, so createPackage calls it only after
        // validateApplicationDescriptor.
        getADTStream().addApplicationDescriptor(m_applicationDescriptor, m_sign);
    }

    /**
     * Reads the application descriptor and, when validation is on, validates it against the
     * files added.
     */
    protected void validateApplicationDescriptor() throws DescriptorValidationException {
        // The descriptor is rebuilt on every call, and m_validate both goes to the constructor and
        // decides whether the full check against getSources runs.
        m_applicationDescriptor = new ApplicationDescriptor(m_applicationDescriptorFile, m_validate);
        if (m_validate)
            m_applicationDescriptor.validate(getValidationParams(m_applicationDescriptor), getSources());
    }

    /**
     * Matches the extensions the descriptor requires with the .ane files offered. A match is
     * bundled, which must be allowed; an extension with no match is left to the device, which
     * must be allowed too.
     */
    protected void processExtensions() throws IOException, DescriptorValidationException, InvalidInputException {
        // Cleared first so that nothing from an earlier run is bundled; with no required
        // extensions the list stays empty and no folder is listed.
        m_extensions.clear();
        Set<String> required = m_applicationDescriptor.getRequiredExtensions();
        if (required == null)
            return;

        // Files read back from an intermediate file come first, then each folder's .ane files in
        // sorted order, so with putIfAbsent the earliest file for an id wins; e.g. a.ane and b.ane
        // in one folder, both with id "x", leave a.ane.
        List<File> files = new ArrayList<File>(m_extensionFiles);
        for (File dir : m_extensionDirectories) {
            // listFiles gives null when the path is not a folder or cannot be read.
            File[] children = dir.listFiles();
            if (children == null)
                throw new InvalidInputException(dir.getPath() + " is not a directory.");
            Arrays.sort(children);
            for (File f : children)
                if (f.isFile() && f.getName().endsWith(".ane"))
                    files.add(f);
        }
        Map<String, ANEFile> available = new HashMap<String, ANEFile>();
        for (File f : files) {
            ANEFile ane = new ANEFile(f);
            // Every ANEFile is recorded, whether used or not, so that createPackage's finally
            // block closes it.
            m_openExtensions.add(ane);
            available.putIfAbsent(ane.id(), ane);
        }

        // Each required id must pass the flag for its case: found but bundling refused, or not
        // found while the device may not supply it, both fail; with both flags false, any required
        // extension fails.
        for (String id : required) {
            ANEFile ane = available.get(id);
            if (ane == null && !m_allowDeviceBundledExtensions)
                throw new InvalidInputException("No native extension file (.ane) provides the extension " + id
                        + " that the application descriptor requires.");
            if (ane != null && !m_allowAppBundledExtensions)
                throw new InvalidInputException("The extension " + id + " cannot be bundled in this package.");
            if (ane != null)
                m_extensions.add(ane);
        }
    }

    /**
     * Stores the files of each extension for this packager's platform (every platform for "ALL")
     * under META-INF/AIR/extensions/&lt;id&gt;/.
     */
    protected void addExtensions() throws IOException, DescriptorValidationException, InvalidInputException {
        for (ANEFile ane : getExtensions()) {
            ANEFile.ZipEntryIterator iter = ane.getFilesForPlatform(m_platform);
            // Each entry keeps its path inside the .ane below the id's folder; e.g. "lib/x.so" of
            // "com.x" becomes "META-INF/AIR/extensions/com.x/lib/x.so", read from the ZipFile the
            // iterator gives.
            for (ZipEntry entry : iter)
                getADTStream().addFileFromZipEntry(entry, iter.getZipFile(), EXTENSIONS_PATH + ane.id() + "/" + entry.getName());
        }
    }

    /**
     * Creates the package from the descriptor and files, or from the intermediate file when one
     * is set, then signs it when signing is on.
     */
    public void createPackage() throws IOException, GeneralSecurityException {
        try {
            openStream();
            ADTOutputStream stream = getADTStream();
            stream.setPackager(this);
            // The wrapping listener from setListener is passed on, so messages the stream reports
            // also go through it.
            stream.setListener(m_listener);

            if (m_airiFile != null) {
                addIntermediateFile(stream);
            } else {
                validateApplicationDescriptor();
                // A listener may have taken the descriptor's error; no package is made then.
                if (m_applicationDescriptor == null || m_errorReported)
                    throw new ADTException(m_applicationDescriptorFile.getPath() + " is not a valid application descriptor.", 12);
                // Order matters here: processExtensions needs the descriptor read above, and
                // addExtensions needs the list that processExtensions fills.
                processExtensions();
                addSpecialFiles();
                for (Map.Entry<String, File> e : getSources().entrySet())
                    stream.addFile(e.getValue(), e.getKey(), true);
                addExtensions();
            }

            // The signature is finished only after every entry is written, and commitOutput runs
            // only when nothing above has thrown.
            if (m_sign)
                stream.finalizeSig();
            stream.close();
            commitOutput();
        } finally {
            // This cleanup runs on success and on failure alike; folders given to
            // addExtensionDirectory are kept for a later run.
            for (ANEFile ane : m_openExtensions)
                ane.close();
            m_openExtensions.clear();
            for (File f : m_cleanupFiles)
                Utils.deleteAll(f);
            m_cleanupFiles.clear();
            m_extensionFiles.clear();
            cleanup();
        }
    }

    /**
     * Copies an intermediate file into the stream. For a single platform, the extensions it
     * bundles are read back, matched as for a descriptor, left out of the copy and added again
     * by addExtensions; the copy drops other platforms' files.
     */
    private void addIntermediateFile(ADTOutputStream stream) throws IOException {
        // The new package's mimetype is written before any copied entry.
        stream.addMimeTypeFile(getMimetype(), m_sign);
        ZipFile zip;
        try {
            zip = new ZipFile(m_airiFile);
        } catch (ZipException e) {
            // Only a ZipException becomes this message naming the file; other I/O errors pass
            // through unchanged.
            throw new InvalidInputException(m_airiFile.getPath() + " is not a valid intermediate (.airi) file.");
        }
        try {
            Set<String> exclusions = new HashSet<String>();
            ZipEntry descriptor = zip.getEntry("META-INF/AIR/application.xml");
            // With "ALL", or with no descriptor in the file, nothing is excluded and the bundled
            // extensions are copied as they stand.
            if (!m_platform.equals("ALL") && descriptor != null) {
                m_applicationDescriptor = new ApplicationDescriptor(zip.getInputStream(descriptor));
                // Must run before processExtensions, which offers the .ane files it extracts ahead
                // of any folder's.
                extractExtensions(zip);
                processExtensions();
                // Every entry under a matched extension's folder is left out of the copy, because
                // addExtensions writes that extension again with only this platform's files;
                // unmatched entries stay.
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                    String name = e.nextElement().getName();
                    for (ANEFile ane : getExtensions())
                        if (name.startsWith(EXTENSIONS_PATH + ane.id() + "/"))
                            exclusions.add(name);
                }
            }
            stream.addAIRFile(zip, INTERMEDIATE_MIMETYPE, m_platform, exclusions);
            // Replaces the descriptor read above with the one the stream took from the copy.
            m_applicationDescriptor = stream.getApplicationDescriptor();
            addExtensions();
        } finally {
            zip.close();
        }
    }

    /**
     * Writes each extension bundled in an intermediate file back to a temporary .ane file, which
     * processExtensions then offers.
     */
    private void extractExtensions(ZipFile zip) throws IOException {
        // Group 1 is the id, which has no slash, and group 2 is the path inside it; e.g.
        // "META-INF/AIR/extensions/com.x/lib/a.so" gives "com.x" and "lib/a.so", while the folder
        // entry "META-INF/AIR/extensions/com.x/" does not match.
        Pattern bundled = Pattern.compile(Pattern.quote(EXTENSIONS_PATH) + "([^/]+)/(.+)");
        // Ids keep the order in which they first appear in the zip, so the .ane files are written
        // and later offered in that order.
        Map<String, List<ZipEntry>> extensions = new LinkedHashMap<String, List<ZipEntry>>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
            ZipEntry entry = e.nextElement();
            Matcher m = bundled.matcher(entry.getName());
            if (m.matches() && !entry.isDirectory()) {
                if (!extensions.containsKey(m.group(1)))
                    extensions.put(m.group(1), new ArrayList<ZipEntry>());
                extensions.get(m.group(1)).add(entry);
            }
        }
        // With no bundled extension, no temporary folder is made.
        if (extensions.isEmpty())
            return;

        File dir = Utils.createTempDirectory();
        // Registered for cleanup at once, so the folder is deleted even if writing an .ane below
        // fails.
        addFileForCleanup(dir);
        for (Map.Entry<String, List<ZipEntry>> ext : extensions.entrySet()) {
            File ane = new File(dir, ext.getKey() + ".ane");
            // Length of "META-INF/AIR/extensions/<id>/", which is cut from each name so the entry
            // sits at the root of the .ane; e.g. id "com.x" gives 24 + 5 + 1 = 30.
            int prefix = EXTENSIONS_PATH.length() + ext.getKey().length() + 1;
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ane));
            try {
                for (ZipEntry entry : ext.getValue()) {
                    ZipEntry copy = new ZipEntry(entry.getName().substring(prefix));
                    // Only the name and time are carried over; ZipOutputStream sets the copy's
                    // sizes and compression anew.
                    copy.setTime(entry.getTime());
                    out.putNextEntry(copy);
                    InputStream in = zip.getInputStream(entry);
                    try {
                        in.transferTo(out);
                    } finally {
                        in.close();
                    }
                    out.closeEntry();
                }
            } finally {
                out.close();
            }
            // Offered to processExtensions ahead of the folders, and cleared in createPackage's
            // finally block.
            m_extensionFiles.add(ane);
        }
    }

    protected File m_airiFile;
    protected File m_applicationDescriptorFile;
    protected ApplicationDescriptor m_applicationDescriptor;
    protected Listener m_listener;
    protected boolean m_debug = false;

    /**
     * Set by the wrapping listener on an ERROR message and read right after validation.
     */
    private boolean m_errorReported = false;
    private String m_platform;
    private boolean m_allowAppBundledExtensions;
    private boolean m_allowDeviceBundledExtensions;
    private List<File> m_extensionDirectories = new ArrayList<File>();
    // .ane files read back from an intermediate file
    private List<File> m_extensionFiles = new ArrayList<File>();
    /**
     * Every ANEFile that processExtensions opened, closed together at the end of createPackage.
     */
    private List<ANEFile> m_openExtensions = new ArrayList<ANEFile>();
    private List<ANEFile> m_extensions = new ArrayList<ANEFile>();
    private List<File> m_cleanupFiles = new ArrayList<File>();
}
