/*
 * Builds test inputs on disk and runs the adt jar in a child JVM, returning its exit code and
 * combined output. Inputs include keystores made with the JDK keytool, minimal SWF bytes, blank
 * PNGs, descriptor XML and zips. Tests first call the builders to fill a temporary folder, then
 * call adt with that folder as working directory, so relative names in the arguments resolve
 * there. The jar and Android SDK paths are resolved once, at class load, against the build's
 * working directory.
 */
package com.adobe.air;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Inputs made for the tests, and a way to run the built command line on them.
 */
public final class Fixtures {

    /**
     * Made absolute at class load, so the path stays valid when a child process runs in another
     * directory.
     */
    public static final File JAR = new File("stubs/sdk/lib/adt.jar").getAbsoluteFile();
    public static final File ANDROID_SDK = new File("stubs/android-sdk").getAbsoluteFile();
    /**
     * descriptor appends the version to this string to form the root element's namespace, for
     * example the NS value followed by 2.6.
     */
    public static final String NS = "http://ns.adobe.com/air/application/";
    /**
     * One password shared by keystore and signing, so the generated store and the command-line
     * options always agree.
     */
    public static final String PASS = "secret";

    /** What a run of the command line printed and returned. */
    public record Result(int code, String out) {
    }

    /**
     * Runs {@code java -jar adt.jar args} in the given folder, with extra environment variables.
     */
    public static Result adt(File dir, Map<String, String> env, String... args) throws Exception {
        // Runs the java launcher of the current JVM, not whichever one is first on PATH.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", JAR.getPath()));
        command.addAll(Arrays.asList(args));
        // Stderr is merged into stdout, so Result.out holds everything printed, and only one pipe
        // has to be drained.
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // Removed from the inherited environment so options aimed at this JVM do not reach the
        // child. env is applied afterwards, so a caller can still set the variable on purpose, as
        // the AOT tests do.
        pb.environment().remove("JAVA_TOOL_OPTIONS");
        pb.environment().putAll(env);
        Process p = pb.start();
        // The output is read to its end before waitFor; waiting first could block forever once the
        // child fills the pipe buffer.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(p.waitFor(), out);
    }

    public static Result adt(File dir, String... args) throws Exception {
        return adt(dir, Map.of(), args);
    }

    /**
     * Makes a PKCS#12 keystore holding one RSA key; its certificate has the code-signing usage
     * only when asked.
     */
    public static File keystore(File dir, boolean codeSigning) throws Exception {
        // The file name depends on the flag, so both kinds of keystore can sit in one folder. A
        // second call with the same flag targets the same file and alias, and keytool then fails,
        // which raises IOException here.
        File store = new File(dir, codeSigning ? "signing.p12" : "plain.p12");
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "pkcs12", "-storepass", PASS, "-alias", "key",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=Test", "-validity", "30"));
        // Without this extension, the certificate carries no extended key usage at all.
        if (codeSigning)
            command.addAll(Arrays.asList("-ext", "EKU=codeSigning"));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read only so that keytool cannot stall on a full pipe.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException("keytool failed");
        return store;
    }

    /** The signing options of the command line for a keystore. */
    public static String[] signing(File store, String tsa) {
        return new String[] { "-storetype", "pkcs12", "-keystore", store.getPath(), "-storepass", PASS, "-tsa", tsa };
    }

    /**
     * An uncompressed SWF of the given version holding one DoABC2 tag for each ABC.
     */
    public static byte[] swf(int version, byte[]... abcs) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] { 0, 0, 24, 1, 0 }); // empty frame rectangle, frame rate, frame count
        for (byte[] abc : abcs) {
            // Each DoABC2 body is 4 flag bytes (zero here), a NUL-terminated name, then the ABC
            // bytes. The length given to tagHeader counts all three: 4 + 6 + 1 = 11 for a one-byte
            // ABC.
            byte[] name = "frame\0".getBytes(StandardCharsets.US_ASCII);
            body.write(tagHeader(82, 4 + name.length + abc.length));
            body.write(new byte[4]);
            body.write(name);
            body.write(abc);
        }
        // Two zero bytes form the End tag: code 0 with length 0.
        body.write(new byte[] { 0, 0 });
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        // FWS marks an uncompressed SWF, and the version byte follows it.
        swf.write(new byte[] { 'F', 'W', 'S', (byte) version });
        // The stored length covers the whole file: the 8 header bytes (signature, version and this
        // field) plus the body.
        swf.write(littleEndian(8 + body.size()));
        body.writeTo(swf);
        return swf.toByteArray();
    }

    /**
     * Always writes the long record form: the low 6 bits of the 16-bit little-endian field are all
     * set (0x3f), so the real length follows as 32 bits. For code 82, (82 << 6) | 0x3f = 0x14BF,
     * which is stored as 0xBF then 0x14.
     */
    private static byte[] tagHeader(int code, int length) {
        byte[] header = new byte[6];
        header[0] = (byte) ((code << 6) | 0x3f);
        header[1] = (byte) (code >> 2);
        System.arraycopy(littleEndian(length), 0, header, 2, 4);
        return header;
    }

    /**
     * Writes the low byte first; a negative n comes out in two's complement.
     */
    private static byte[] littleEndian(int n) {
        return new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) };
    }

    /** Writes a square PNG of the given size. */
    public static File png(File f, int size) throws IOException {
        // f must have a parent folder, because getParentFile returns null for a bare name and
        // mkdirs would then throw. A new ARGB buffer is all zeros, so the image is fully
        // transparent.
        f.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", f);
        return f;
    }

    /** Writes a text file, making its folders. */
    public static File write(File f, String text) throws IOException {
        // Same rule as png: f needs a parent folder. An existing file is replaced.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * An application descriptor for com.example.Hello in the given namespace version; the extra
     * text stands in the root element.
     */
    public static String descriptor(String version, String extra) {
        // The extra text is inserted unchanged just before the closing tag. Callers can also edit
        // the returned string, as the 104 case does when it removes the filename line.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<application xmlns=\"" + NS + version + "\">\n"
                + "<id>com.example.Hello</id>\n<filename>Hello</filename>\n<name>Hello</name>\n"
                + "<versionNumber>1.2.3</versionNumber>\n" + extra + "\n</application>\n";
    }

    /** Writes a zip whose entries are the given name, text pairs, in order. */
    public static File zip(File f, String... namesAndTexts) throws IOException {
        // Same rule as png: f needs a parent folder, which is created if missing.
        f.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            // Arguments alternate between name and text; with an odd count, the last name has no
            // text, and reading index i + 1 throws.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /** The entry names of a zip, in the order of its central directory. */
    public static List<String> names(File zip) throws IOException {
        List<String> names = new ArrayList<String>();
        try (ZipFile z = new ZipFile(zip)) {
            // Entries come in central-directory order, so tests can compare order as well as
            // content.
            for (ZipEntry e : Collections.list(z.entries()))
                names.add(e.getName());
        }
        return names;
    }

    private Fixtures() {
    }
}
