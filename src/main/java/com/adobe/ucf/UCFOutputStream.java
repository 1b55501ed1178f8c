/*
 * Writes zip entries one at a time and feeds the signed ones to a CodeSigner. Every public add
 * method builds a FileRecord and funnels into the protected addFile. That method rejects duplicate
 * zip names, reads the whole entry, passes it to processBytes, writes it and, if asked, records
 * its digest. The calls run open, addMimeTypeFile first, the other entries, finalizeSig after the
 * last signed entry, then close. Subclasses may change getZipPath, processBytes, getCodeSigner and
 * getSignaturesPath.
 */
package com.adobe.ucf;

import com.adobe.air.InvalidInputException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Writes a UCF package: a zip file whose entries keep their Unix modes, with an optional
 * signature document written by a {@link CodeSigner}.
 */
public class UCFOutputStream {

    /**
     * Unix mode values in octal: 0100000 marks a regular file, 040000 a folder and 0120000 a
     * symlink, and the low digits are the rwx bits. So 0100644 is a regular file with rw-r--r--.
     */
    public static final long DEFAULT_FILE_PERMISSONS = 0100644;
    public static final long EXECUTABLE_FILE_PERMISSIONS = 0100755;
    public static final long FOLDER_FILE_PERMISSIONS = 040755;
    public static final long SYMLINK_FILE_PERMISSIONS = 0120755;

    /**
     * Describes one entry to write. A symlink entry (SYMLINK_FILE_PERMISSIONS) has the link's
     * target as its content.
     */
    public static class FileRecord {

        public FileRecord(Date lastModified) {
            this.lastModified = lastModified;
        }

        /**
         * Copies every field; the Date is shared, not cloned.
         */
        public FileRecord(FileRecord copy) {
            lastModified = copy.lastModified;
            path = copy.path;
            permissions = copy.permissions;
            absolute = copy.absolute;
        }

        /** The path in the package, '/' separated */
        public String path;
        /** The Unix mode, file type bits included */
        public long permissions = DEFAULT_FILE_PERMISSONS;
        /** True when the path is used as is, with no prefix a subclass may add in getZipPath */
        public boolean absolute = false;
        public Date lastModified;
    }

    /**
     * Creates a stream; call {@link #open(File)} before adding entries.
     */
    public UCFOutputStream() {
        // getCodeSigner is overridable and runs here, before a subclass's own fields are
        // initialized, so an override must not rely on them.
        codeSigner = getCodeSigner();
    }

    /**
     * Returns the signer for this kind of package. Called from the constructor.
     */
    protected CodeSigner getCodeSigner() {
        return new CodeSigner();
    }

    /**
     * Starts writing the package to the given file.
     * @param output The file to write
     * @throws IOException If the file cannot be created
     */
    public void open(File output) throws IOException {
        // An outputDir already set by Packager.setOutput is kept.
        if (outputDir == null)
            outputDir = output.getAbsoluteFile().getParentFile();
        m_zip = new ZipArchiveOutputStream(output);
    }

    /**
     * Adds a file with the permissions it has on disk.
     */
    public void addFile(File f, String relativePath, boolean addToSignature) throws IOException {
        addFile(f, relativePath, addToSignature, determineFilePermissions(f));
    }

    /**
     * Adds a file with the given permissions.
     */
    public void addFile(File f, String relativePath, boolean addToSignature, long permissions) throws IOException {
        // Files from disk are always compressed, and their modification time is kept.
        FileRecord record = new FileRecord(new Date(f.lastModified()));
        record.path = relativePath;
        record.permissions = permissions;
        InputStream in = new FileInputStream(f);
        try {
            addFile(record, in, addToSignature, true);
        } finally {
            in.close();
        }
    }

    /**
     * Writes one entry: the one place where entries are written. Every entry's bytes go to
     * {@link #processBytes}, and to the code signer when addToSignature is set.
     * @throws InvalidInputException If an entry of the same name was already written
     */
    protected void addFile(FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException {
        String name = getZipPath(record);
        // Names are checked after getZipPath, and a name is reserved before any write, so it stays
        // taken even if the write then fails.
        if (!m_names.add(name))
            throw new InvalidInputException("Duplicate entry in package: " + name);

        // The whole entry is held in memory so it can be sized, checksummed, written and digested
        // from one array.
        byte[] bytes = data.readAllBytes();
        int n = bytes.length;
        // The hook sees every entry, signed or not, before it is written.
        processBytes(record.path, bytes, n);

        ZipArchiveEntry entry = new ZipArchiveEntry(name);
        entry.setUnixMode((int) record.permissions);
        // A null date stamps the entry with the current time.
        entry.setTime(record.lastModified != null ? record.lastModified.getTime() : System.currentTimeMillis());
        entry.setSize(n);
        // A stored entry needs its CRC and sizes set before putArchiveEntry; for a deflated one
        // the zip library works them out.
        if (compress) {
            entry.setMethod(ZipEntry.DEFLATED);
        } else {
            CRC32 crc = new CRC32();
            crc.update(bytes, 0, n);
            entry.setMethod(ZipEntry.STORED);
            entry.setCompressedSize(n);
            entry.setCrc(crc.getValue());
        }
        m_zip.putArchiveEntry(entry);
        m_zip.write(bytes, 0, n);
        m_zip.closeArchiveEntry();

        // The signer gets record.path, not the zip name, so Manifest URIs differ from zip names
        // whenever getZipPath adds a prefix.
        if (addToSignature)
            codeSigner.addFile(record.path, bytes, n);
    }

    /**
     * Adds an entry holding the given bytes, with default permissions.
     */
    public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException {
        FileRecord record = new FileRecord(date);
        record.path = path;
        addFile(record, new ByteArrayInputStream(data), addToSignature, compress);
    }

    /**
     * Adds the mimetype entry, stored uncompressed. It must be the first entry added.
     */
    public void addMimeTypeFile(String mimetype, boolean addToSignature) throws IOException {
        // Stored and added first, the mimetype text lies at a fixed place at the start of the
        // file, where readers can find it without inflating.
        addData(mimetype.getBytes(StandardCharsets.US_ASCII), "mimetype", new Date(), addToSignature, false);
    }

    /**
     * Returns the path of the signature document.
     */
    protected String getSignaturesPath() {
        return "META-INF/signatures.xml";
    }

    /**
     * Returns the name in the zip of the given record.
     */
    protected String getZipPath(FileRecord record) {
        return record.path;
    }

    /**
     * Called with the bytes of every entry written, before it is written. Does nothing here.
     * @param path The record path (not the zip path)
     */
    protected void processBytes(String path, byte[] bytes, int numBytes) {
    }

    /**
     * Returns the Unix mode to store for a file: executable or not, as on disk.
     */
    protected long determineFilePermissions(File f) {
        // Only the executable bit is carried over; group and other read access are always given.
        return f.canExecute() ? EXECUTABLE_FILE_PERMISSIONS : DEFAULT_FILE_PERMISSONS;
    }

    /**
     * Writes the signature document over the signed entries added so far.
     */
    public void finalizeSig() throws IOException, GeneralSecurityException {
        // The signature document is added unsigned and covers only entries added before this call.
        addData(codeSigner.createSignatureDocument(), getSignaturesPath(), new Date(), false, true);
    }

    /**
     * Finishes the zip and closes the file.
     */
    public void close() throws IOException {
        if (m_zip != null) {
            // m_zip is cleared before closing so a second close or a later abort does nothing,
            // even if this close throws. Closing writes the zip's central directory.
            ZipArchiveOutputStream zip = m_zip;
            m_zip = null;
            zip.close();
        }
    }

    /**
     * Releases the file after a failure; the partial package is left for the caller to delete.
     */
    void abort() {
        // After close this does nothing.
        if (m_zip != null) {
            try {
                m_zip.close();
            } catch (IOException e) {
                // The package is being thrown away
            }
            m_zip = null;
        }
    }

    /** The folder of the package being written */
    protected File outputDir;
    /** The signer given the signed entries */
    protected CodeSigner codeSigner;

    private ZipArchiveOutputStream m_zip;
    /**
     * Zip names written so far. It is never cleared, so the duplicate check spans everything
     * written through this stream.
     */
    private final Set<String> m_names = new HashSet<String>();
}
