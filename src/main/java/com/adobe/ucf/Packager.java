/*
 * Gathers the files to package and the signing options, and gives subclasses the steps to write
 * them through a UCFOutputStream. Files added by addFileOrDir or addFileWithPath land in m_files
 * keyed by package path; missing ones are only noted, and openStream reports them. A subclass's
 * createPackage is expected to call setStream, then openStream, write its entries, close the
 * stream, call commitOutput, and run cleanup in a finally block. setOutput must precede
 * initTempFile and openStream, since both use the output's folder.
 */
package com.adobe.ucf;

import com.adobe.air.InvalidInputException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Superclass of the packagers: holds the files to package, the output, and the signing key,
 * and drives a {@link UCFOutputStream}. The package is written to a temp file beside the output
 * and moved over the output only once it is complete.
 */
public abstract class Packager {

    protected void setStream(UCFOutputStream stream) {
        m_stream = stream;
    }

    protected UCFOutputStream getStream() {
        return m_stream;
    }

    /**
     * Adds a file, or every file under a directory. The path in the package is
     * <code>pathPrefix</code> followed by the file's path relative to <code>root</code>, with '/'
     * separators. For example, file <code>dir/img/a.png</code> with root <code>dir</code> and
     * prefix <code>assets/</code> gives <code>assets/img/a.png</code>.
     *
     * @param file The file or directory to add
     * @param root The folder paths are relative to; null for the current folder
     * @param pathPrefix Prepended to each path, or null
     * @param treatNotFoundAsError If set, a missing file fails {@link #openStream()}; else it is skipped
     */
    public void addFileOrDir(File file, File root, String pathPrefix, boolean treatNotFoundAsError) {
        // A missing file is noted rather than thrown, so all adds can finish and openStream
        // reports the first one.
        if (!file.exists()) {
            if (treatNotFoundAsError)
                m_missingFiles.add(file);
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // Sorting makes the order of entries from a folder the same on every run. Children
            // keep the same root, so nested files keep their subfolder in the path.
            Arrays.sort(children);
            for (File child : children)
                addFileOrDir(child, root, pathPrefix, treatNotFoundAsError);
            return;
        }
        // With no root, the empty path resolves to the current working folder.
        File base = (root != null) ? root : new File("");
        // Both paths are made absolute and normalized so that . and .. segments do not skew the
        // result. A file outside root gives a path starting with ..
        String relative = base.getAbsoluteFile().toPath().normalize()
                .relativize(file.getAbsoluteFile().toPath().normalize()).toString();
        // On Windows the backslash separators become '/'.
        addFileWithPath(file, (pathPrefix == null ? "" : pathPrefix) + relative.replace(File.separatorChar, '/'),
                treatNotFoundAsError);
    }

    /**
     * Adds a file at the given path in the package. A path that ends in '/' is a folder: the
     * file's name is appended to it.
     */
    public void addFileWithPath(File file, String path, boolean treatNotFoundAsError) {
        if (!file.exists()) {
            if (treatNotFoundAsError)
                m_missingFiles.add(file);
            return;
        }
        // For example, file a.png at path assets/ is stored as assets/a.png.
        if (path.endsWith("/"))
            path += file.getName();
        // Adding the same path again replaces the file but keeps the path's first position in the
        // order.
        m_files.put(path, file);
    }

    /**
     * Returns the files to package: package path to file, in the order added.
     */
    protected Map<String, File> getFileMap() {
        // The live map is returned, so changes made by the caller change the package.
        return m_files;
    }

    /**
     * Sets the package file to create. Its folder must exist.
     * @throws FileNotFoundException If the output's folder does not exist
     */
    public void setOutput(File output) throws FileNotFoundException, IOException {
        // The check uses the absolute parent, so a bare file name is checked against the current
        // folder.
        File dir = output.getAbsoluteFile().getParentFile();
        if (!dir.isDirectory())
            throw new FileNotFoundException(dir.getPath() + " (No such directory)");
        m_output = output;
        // A stream set later gets the same folder in UCFOutputStream.open, because the temp file
        // lies beside the output.
        if (m_stream != null)
            m_stream.outputDir = dir;
    }

    /**
     * Makes {@link #openStream()} write to a temp file beside the output (with the given
     * extension) that {@link #commitOutput()} moves over the output.
     */
    protected void initTempFile(String ext) throws IOException {
        // setOutput must come first, since openStream creates the temp file in the output's
        // folder.
        if (m_output == null)
            throw new IllegalStateException("output not set");
        m_tempExt = ext;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        m_privateKey = privateKey;
    }

    public void setCertificateChain(Certificate[] certificateChain) throws CertificateException {
        m_certificateChain = certificateChain;
    }

    /**
     * Sets the RFC 3161 timestamp service to use when signing, or null for no timestamp.
     */
    public void setTimestampURL(String timestampURL) {
        m_timestampURL = timestampURL;
    }

    /**
     * Sets a package to read from. Packagers that take one override this; here it is ignored.
     */
    public void setAIRFile(File airFile) {
    }

    /**
     * Sets the descriptor of the package. Packagers that take one override this; here it is
     * ignored.
     */
    public void setDescriptor(File descriptor) {
    }

    /**
     * Opens the stream on the temp file (or the output when no temp file is used) and, when a
     * key is set, hands the key, chain and timestamp URL to the stream's code signer.
     * @throws InvalidInputException If a file added with treatNotFoundAsError does not exist
     */
    protected void openStream() throws IOException {
        // This runs before any file is created, so a refused package leaves no output behind.
        if (!m_missingFiles.isEmpty())
            throw new InvalidInputException("File not found: " + m_missingFiles.get(0).getPath());
        // Without a private key the signer is left untouched, so the chain and timestamp URL
        // matter only when signing. setStream must have been called first.
        if (m_privateKey != null) {
            CodeSigner signer = m_stream.codeSigner;
            signer.setPrivateKey(m_privateKey);
            signer.setCertificateChain(m_certificateChain);
            signer.setTimestampURL(m_timestampURL);
        }
        File target = m_output;
        if (m_tempExt != null) {
            File dir = m_output.getAbsoluteFile().getParentFile();
            // createTempFile picks a unique name, tmp plus digits plus the extension, in the
            // output's folder, so commitOutput is a move within one folder.
            m_tempFile = File.createTempFile("tmp", "." + m_tempExt, dir);
            // Only the unique name is kept: the zip creates the file with the usual permissions
            m_tempFile.delete();
            target = m_tempFile;
        }
        m_stream.open(target);
    }

    /**
     * Moves the complete package over the output. Call after the stream is closed.
     */
    protected void commitOutput() throws IOException {
        if (m_tempFile != null) {
            // Replaces any existing output. Clearing m_tempFile afterwards keeps cleanup from
            // deleting the committed package.
            Files.move(m_tempFile.toPath(), m_output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            m_tempFile = null;
        }
    }

    /**
     * Releases the stream and deletes the temp file if the package was not committed. Call in
     * a finally block.
     */
    protected void cleanup() {
        // Closing first means the temp file is no longer held open when it is deleted.
        if (m_stream != null)
            m_stream.abort();
        if (m_tempFile != null) {
            m_tempFile.delete();
            m_tempFile = null;
        }
    }

    /**
     * Creates the package from the current options.
     */
    public abstract void createPackage() throws IOException, GeneralSecurityException;

    private UCFOutputStream m_stream;
    private final Map<String, File> m_files = new LinkedHashMap<String, File>();
    private final List<File> m_missingFiles = new ArrayList<File>();
    private File m_output;
    private String m_tempExt;
    private File m_tempFile;
    private PrivateKey m_privateKey;
    private Certificate[] m_certificateChain;
    private String m_timestampURL;
}
