/*
 * Static helpers for copying and deleting files, starting processes, finding the jar and its lib
 * folder, and composing Unicode paths on Mac. Most methods hand straight off to
 * java.nio.file.Files. execSafely runs each argument through quote, so an argument with spaces
 * reaches a Windows command line as one word. The jar lookup comes from the class's own code
 * source, so getSDKLibDir depends on where this class was loaded from.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * File, process and path helpers shared by the packagers.
 */
public class Utils {

    public static void copyTo(File from, File to) throws IOException {
        // REPLACE_EXISTING overwrites a file already at the target instead of failing.
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static Process execSafely(File dir, List<String> argv) throws IOException {
        // Quotes every argument by default.
        return execSafely(dir, argv, true);
    }

    /**
     * Starts a process in the given folder (null: the current one).
     * @param quoteArgs whether each argument still needs {@link #quote(String)}
     */
    public static Process execSafely(File dir, List<String> argv, boolean quoteArgs) throws IOException {
        List<String> command = new ArrayList<String>();
        // quote leaves an argument alone when it already starts with a double quote, so quoting
        // twice adds no second pair.
        for (String arg : argv)
            command.add(quoteArgs ? quote(arg) : arg);
        return new ProcessBuilder(command).directory(dir).start();
    }

    /**
     * @return the jar this class was loaded from
     */
    public static File getJarFile() throws IOException {
        try {
            // The code source location is a URL; going through toURI decodes escapes such as %20,
            // so a jar path with spaces still gives a real File.
            return new File(Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            // Only the message is kept; the URISyntaxException is not attached as the cause.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @return the SDK's lib folder, the folder that holds the jar
     */
    public static File getSDKLibDir() throws IOException {
        // getAbsoluteFile comes first so that a relative location still has a parent folder.
        return getJarFile().getAbsoluteFile().getParentFile();
    }

    public static void deleteAll(File f) {
        // listFiles gives null for a plain file or an unreadable folder, and such a file is then
        // deleted directly.
        File[] children = f.listFiles();
        // A symbolic link to a folder is not followed: only the link is deleted, and the target's
        // contents stay.
        if (children != null && !Files.isSymbolicLink(f.toPath())) {
            for (File child : children)
                deleteAll(child);
        }
        // A failed delete is ignored, because delete's false result is not checked.
        f.delete();
    }

    /**
     * Only a Windows command line needs an argument with spaces wrapped in quotes; elsewhere each
     * argument reaches the process as it is.
     */
    public static String quote(String s) {
        // For example, on Windows C:\My Files becomes "C:\My Files", while "C:\My Files" with its
        // quotes and C:\Files pass through unchanged.
        if (System.getProperty("os.name").contains("Windows") && s.indexOf(' ') >= 0 && !s.startsWith("\""))
            return "\"" + s + "\"";
        return s;
    }

    public static File createTempDirectory() throws IOException {
        return Files.createTempDirectory("adt").toFile();
    }

    public static void writeOut(InputStream in, File out) throws IOException {
        Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Mac file systems hand back decomposed names; composing them there lets a path read from a
     * descriptor match the same path read from the disk.
     */
    public static String performPlatformUnicodePathNormalization(String path) {
        if (path != null && System.getProperty("os.name").contains("Mac"))
            return Normalizer.normalize(path, Normalizer.Form.NFC);
        return path;
    }
}
