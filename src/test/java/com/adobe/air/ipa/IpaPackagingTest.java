/*
 * Runs adt through Fixtures.adt to package iOS apps with interpreter targets, then inspects the
 * output. command builds the arguments up to the output name, and app writes Hello.swf, the icons
 * and app.xml into a folder and returns the descriptor and file arguments that are appended after
 * it. The tests check Info.plist, the icons, Unix modes and the Mach-O code signature of a debug
 * .ipa. They also compare packages built from an .airi and from the descriptor, and check that
 * refused cases fail with a message and leave no output.
 */
package com.adobe.air.ipa;

import static org.junit.jupiter.api.Assertions.*;

import com.adobe.air.Fixtures;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** iOS packaging with the interpreter and from an .airi, through the command line. */
class IpaPackagingTest {

    private static final String ID = "com.example.Hello";
    /**
     * Prefix of every app entry; bytes and text prepend it to the names they are given.
     */
    private static final String APP = "Payload/Hello.app/";
    /**
     * checkSignature expects this prefix before the app id in the entitlements; one refusal case
     * drops the key.
     */
    private static final String PROFILE = "<key>ApplicationIdentifierPrefix</key> <array> <string>AB12CD34</string>";
    private static final String INFO = "<key>UIPrerenderedIcon</key><true/>";

    /** An ipa-debug-interpreter package holds the app and an executable whose signature is real. */
    @Test
    void debugInterpreterIpaHoldsSignedApp(@TempDir File dir) throws Exception {
        File store = Fixtures.keystore(dir, true), profile = Fixtures.write(new File(dir, "p.mobileprovision"), PROFILE);
        // The -connect host should reappear as DebugHost; out.ipa is read back from dir.
        List<String> args = command(store, "ipa-debug-interpreter", profile, "-connect", "10.0.0.9", "out.ipa");
        args.addAll(app(dir, "2.6", ID, "mobileDevice", INFO));
        Fixtures.Result r = Fixtures.adt(dir, args.toArray(new String[0]));
        assertEquals(0, r.code(), r.out());
        try (ZipFile zip = ZipFile.builder().setFile(new File(dir, "out.ipa")).get()) {
            String info = text(zip, "Info.plist");
            for (String re : new String[] { "<key>CFBundleIdentifier</key>\\s*<string>" + ID + "</string>",
                    "<key>DebugMode</key>\\s*<true/>", "<key>DebugHost</key>\\s*<string>10.0.0.9</string>",
                    "<key>UIPrerenderedIcon</key>\\s*<true/>" })
                assertTrue(Pattern.compile(re).matcher(info).find(), re + " in " + info);
            // The interpreter package keeps the SWF that app wrote, byte for byte.
            assertArrayEquals(Fixtures.swf(11), bytes(zip, "Hello.swf"));
            // Read as ISO-8859-1, one char per byte, so the tEXt chunk type, the keyword Software
            // and its NUL separator match as a substring.
            assertTrue(text(zip, "Icon.png").contains("tEXtSoftware\0"), "Icon.png has no Software text");
            // None of the input icons is 50 pixels, so this one comes from the packager.
            var small = ImageIO.read(new ByteArrayInputStream(bytes(zip, "Icon-Small-50.png")));
            assertEquals(List.of(50, 50), List.of(small.getWidth(), small.getHeight()));
            for (String name : List.of("embedded.mobileprovision", "MainWindow.nib", "ResourceRules.plist",
                    "en.lproj/Localizable.strings"))
                assertNotNull(zip.getEntry(APP + name), name);
            // Octal 0120755 is a symlink with mode 755; its content, the link target, is checked
            // next.
            assertEquals(0120755, zip.getEntry(APP + "CodeResources").getUnixMode());
            assertEquals("_CodeSignature/CodeResources", text(zip, "CodeResources"));
            assertEquals(0100755, zip.getEntry(APP + "Hello").getUnixMode());
            checkSignature(bytes(zip, "Hello"), bytes(zip, "Info.plist"), bytes(zip, "_CodeSignature/CodeResources"));
        }
    }

    /** An .ipa made from a 2.5 .airi has the entries of one made from the descriptor. */
    @Test
    void ipaFromAiriMatchesIpaFromDescriptor(@TempDir File dir) throws Exception {
        // Version 2.5 makes app skip the 114 icon; both packages use these arguments.
        List<String> app = app(dir, "2.5", ID, "mobileDevice", INFO);
        List<String> airi = new ArrayList<String>(List.of("-package", "-target", "airi", "a.airi"));
        airi.addAll(app);
        File store = Fixtures.keystore(dir, true), profile = Fixtures.write(new File(dir, "p.mobileprovision"), PROFILE);
        List<String> fromAiri = command(store, "ipa-test-interpreter", profile, "from.ipa", "a.airi");
        List<String> direct = command(store, "ipa-test-interpreter", profile, "direct.ipa");
        direct.addAll(app);
        // The .airi is built first because from.ipa reads it.
        for (List<String> args : List.of(airi, fromAiri, direct)) {
            Fixtures.Result r = Fixtures.adt(dir, args.toArray(new String[0]));
            assertEquals(0, r.code(), args + ": " + r.out());
        }
        // Compares entry names only, as sorted sets.
        assertEquals(new TreeSet<String>(Fixtures.names(new File(dir, "direct.ipa"))),
                new TreeSet<String>(Fixtures.names(new File(dir, "from.ipa"))));
    }

    /** Refusals of IPAOutputStream and the descriptor checks: a message, a failing exit, no output. */
    @Test
    void refusalsWriteNoIpa(@TempDir File dir) throws Exception {
        File store = Fixtures.keystore(dir, true);
        // The nanoTime suffix keeps the response file name apart from others. It is the last
        // case's app id, and the file sits beside Fixtures.JAR outside the temp dir, so finally
        // deletes it.
        String rspId = "com.example.R" + System.nanoTime();
        File rsp = Fixtures.write(new File(Fixtures.JAR.getParentFile(), "aot/" + rspId + ".rsp"), "-Xlinker -ObjC -foo");
        try {
            // A null profile omits -provisioning-profile; the second profile lacks the prefix key;
            // the UIDeviceFamily and desktop cases expect errors 105 and 109.
            String[][] cases = { // profile, id, profiles, InfoAdditions, message
                    { null, ID, "mobileDevice", INFO, "Mobile provisioning profile not specified" },
                    { "<key>TeamName</key> <array> <string>AB12CD34</string>", ID, "mobileDevice", INFO,
                            "ApplicationIdentifierPrefix not found" },
                    { PROFILE, ID, "mobileDevice", "<key>UIDeviceFamily</key><array><string>3</string></array>",
                            "error 105: UIDeviceFamily" },
                    { PROFILE, ID, "desktop", INFO, "error 109" },
                    { PROFILE, rspId, "mobileDevice", INFO, "Unsupported option or argument in response file" } };
            for (int i = 0; i < cases.length; i++) {
                String[] c = cases[i];
                File d = new File(dir, "case" + i);
                File out = new File(d, "out");
                // The folder is made beforehand so list() gives an empty array, not null, when
                // nothing is written.
                out.mkdirs();
                File profile = c[0] == null ? null : Fixtures.write(new File(d, "p.mobileprovision"), c[0]);
                List<String> args = command(store, "ipa-test-interpreter", profile, "out/out.ipa");
                args.addAll(app(d, "2.6", c[1], c[2], c[3]));
                Fixtures.Result r = Fixtures.adt(d, args.toArray(new String[0]));
                assertNotEquals(0, r.code(), c[4]);
                assertTrue(r.out().contains(c[4]), c[4] + " not in " + r.out());
                assertArrayEquals(new String[0], out.list(), c[4]);
            }
        } finally {
            rsp.delete();
        }
    }

    /** The packaging command up to the output: target, signing, profile (when given), the rest. */
    private static List<String> command(File store, String target, File profile, String... rest) {
        // The order is -package -target <target>, the Fixtures.signing options,
        // -provisioning-profile only when profile is not null, then rest.
        List<String> args = new ArrayList<String>(List.of("-package", "-target", target));
        args.addAll(List.of(Fixtures.signing(store, "none")));
        if (profile != null)
            args.addAll(List.of("-provisioning-profile", profile.getPath()));
        args.addAll(List.of(rest));
        return args;
    }

    /** Writes Hello.swf, the icons and app.xml; returns the descriptor and files arguments. */
    private static List<String> app(File dir, String version, String id, String profiles, String info) throws Exception {
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(11));
        List<String> args = new ArrayList<String>(List.of("app.xml", "Hello.swf"));
        StringBuilder icons = new StringBuilder();
        // Size 57 writes icons/i57.png and adds <image57x57>icons/i57.png</image57x57> to the
        // descriptor and the path to the arguments.
        for (int size : new int[] { 57, 72, 114, 29, 48, 512 }) {
            if (size == 114 && version.equals("2.5"))
                continue; // 2.5 has no 114 icon
            String name = "icons/i" + size + ".png", tag = "image" + size + "x" + size;
            Fixtures.png(new File(dir, name), size);
            icons.append("<" + tag + ">" + name + "</" + tag + ">");
            args.add(name);
        }
        // CDATA keeps the InfoAdditions markup as text; replace puts id wherever ID appears in the
        // descriptor text.
        Fixtures.write(new File(dir, "app.xml"), Fixtures.descriptor(version, "<supportedProfiles>" + profiles
                + "</supportedProfiles><initialWindow><content>Hello.swf</content></initialWindow><icon>" + icons
                + "</icon><iPhone><InfoAdditions><![CDATA[" + info + "]]></InfoAdditions></iPhone>").replace(ID, id));
        return args;
    }

    /**
     * Mach-O LC_CODE_SIGNATURE -> SuperBlob -> CodeDirectory: page hashes, the Info.plist (-1) and
     * CodeResources (-3) slots, the entitlements, and the CMS signature over the CodeDirectory.
     */
    private static void checkSignature(byte[] exe, byte[] info, byte[] resources) throws Exception {
        // The Mach-O header and load commands are little-endian (le); the signature blobs are
        // big-endian, the ByteBuffer default (b).
        ByteBuffer le = ByteBuffer.wrap(exe).order(ByteOrder.LITTLE_ENDIAN), b = ByteBuffer.wrap(exe);
        assertEquals(0xfeedface, le.getInt(0));
        int sig = -1;
        // The 32-bit header is 28 bytes, with ncmds at offset 16. Each command holds cmd and
        // cmdsize, and 0x1d (LC_CODE_SIGNATURE) has its data offset at +8.
        for (int i = 0, off = 28; i < le.getInt(16); i++, off += le.getInt(off + 4))
            if (le.getInt(off) == 0x1d)
                sig = le.getInt(off + 8);
        assertTrue(sig > 0, "no LC_CODE_SIGNATURE");
        // SuperBlob layout: magic, then length, then count at +8, then (type, offset) pairs from
        // +12, with each offset relative to sig.
        assertEquals(0xfade0cc0, b.getInt(sig));
        Map<Integer, Integer> blobs = new HashMap<Integer, Integer>();
        for (int i = 0; i < b.getInt(sig + 8); i++)
            blobs.put(b.getInt(sig + 12 + 8 * i), sig + b.getInt(sig + 16 + 8 * i));
        // Type 0 is the CodeDirectory: hashOffset at +16, nCodeSlots at +28, codeLimit at +32.
        // Types 5 and 0x10000 below are the entitlements and CMS blobs.
        int cd = blobs.get(0), hashes = cd + b.getInt(cd + 16), slots = b.getInt(cd + 28), limit = b.getInt(cd + 32);
        assertEquals(0xfade0c02, b.getInt(cd));
        assertEquals(sig, limit, "codeLimit");
        // There is one slot per 4096-byte page, rounded up: a limit of 10000 gives 3 slots, the
        // last covering bytes 8192 to 9999.
        assertEquals((limit + 4095) / 4096, slots, "code slots");
        // Page p's 20-byte SHA-1 sits at hashes + 20p; Math.min cuts the last page at the limit.
        for (int p = 0; p < slots; p++)
            assertArrayEquals(sha1(Arrays.copyOfRange(exe, p * 4096, Math.min(limit, p * 4096 + 4096))),
                    Arrays.copyOfRange(exe, hashes + 20 * p, hashes + 20 * p + 20), "page " + p);
        // Special slots count back from hashOffset: slot -1 at hashes-20, slot -3 at hashes-60.
        assertArrayEquals(sha1(info), Arrays.copyOfRange(exe, hashes - 20, hashes), "Info.plist slot");
        assertArrayEquals(sha1(resources), Arrays.copyOfRange(exe, hashes - 60, hashes - 40), "CodeResources slot");
        int ent = blobs.get(5);
        // The length at +4 includes the 8-byte blob header; the entitlements must hold AB12CD34
        // followed by the app id.
        assertTrue(new String(exe, ent, b.getInt(ent + 4), StandardCharsets.ISO_8859_1).contains("AB12CD34." + ID));
        int cms = blobs.get(0x10000);
        // This is a detached CMS signature. The signed content is the whole CodeDirectory, with
        // its length at cd+4, and the DER data follows the blob's 8-byte header.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(Arrays.copyOfRange(exe, cd, cd + b.getInt(cd + 4))),
                Arrays.copyOfRange(exe, cms + 8, cms + b.getInt(cms + 4)));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        // The signer's certificate is found by its SID among the certificates embedded in the CMS
        // data.
        X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)), "CMS signature");
    }

    private static byte[] sha1(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(bytes);
    }

    private static byte[] bytes(ZipFile zip, String name) throws Exception {
        ZipArchiveEntry entry = zip.getEntry(APP + name);
        assertNotNull(entry, name);
        return zip.getInputStream(entry).readAllBytes();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so binary entries can be searched as text.
     */
    private static String text(ZipFile zip, String name) throws Exception {
        return new String(bytes(zip, name), StandardCharsets.ISO_8859_1);
    }
}
