/*
 * Packages iOS .ipa files through adt in child JVMs that see Mac system properties and find
 * stubs/bin first on PATH. It then reads the linked executable as text, one linker argument per
 * line. The helpers run in order: env builds the environment, ipa adds signing and provisioning
 * arguments and makes the keystore once, app writes a descriptor, and packageIpa runs adt and
 * extracts Payload/Hello.app/Hello. Tests cover the test and debug targets, a non-Mac host,
 * extensions given directly or through an airi, a shell app built via the library, and an SDK
 * missing its assembler.
 */
package com.adobe.air.ipa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.air.Fixtures;
import com.adobe.air.SDKDamagedException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ahead-of-time compiled .ipa packages, native extensions in them and the shell app of
 * a library caller, run through the stand-in compiler and toolchain. The stand-in linker's
 * Mach-O holds its argument list, one per line, and the bytes of each object.
 */
class AotPackagingTest {

    /**
     * Fresh folder per test; every helper writes into it, and adt runs with it as working
     * directory.
     */
    @TempDir
    File dir;

    /** The AOT environment; child JVMs keep their temp files in the test's folder. */
    private Map<String, String> env(boolean mac) throws Exception {
        File tmp = new File(dir, "tmp");
        tmp.mkdirs();
        // In Mac mode, the child gets os.name and os.version through JAVA_TOOL_OPTIONS, which
        // Fixtures.adt would otherwise remove. The tmpdir option keeps the child's temporary files
        // inside the test folder.
        String opts = (mac ? "-Dos.name='Mac OS X' -Dos.version=10.7 " : "") + "-Djava.io.tmpdir=" + tmp;
        return Map.of("JAVA_TOOL_OPTIONS", opts,
                "PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
    }

    /** -package -target target SIGNING -provisioning-profile p rest... */
    private String[] ipa(String target, String... rest) throws Exception {
        File store = new File(dir, "signing.p12");
        // The keystore is made only when missing, since one test builds several packages and
        // keystore refuses to create the same alias twice.
        if (!store.exists())
            Fixtures.keystore(dir, true);
        // A minimal provisioning profile holding one application identifier prefix, rewritten on
        // each call.
        Fixtures.write(new File(dir, "p.mobileprovision"),
                "<key>ApplicationIdentifierPrefix</key> <array> <string>AB12CD34</string> </array>\n");
        List<String> args = new ArrayList<String>(List.of("-package", "-target", target));
        args.addAll(Arrays.asList(Fixtures.signing(store, "none")));
        args.addAll(List.of("-provisioning-profile", "p.mobileprovision"));
        args.addAll(Arrays.asList(rest));
        return args.toArray(new String[0]);
    }

    private String app(String name, String version, String extra) throws Exception {
        Fixtures.write(new File(dir, name), Fixtures.descriptor(version,
                "<initialWindow><content>Hello.swf</content></initialWindow>\n" + extra));
        return name;
    }

    /** Runs adt and returns the .ipa's executable as text, failing with adt's output. */
    private String packageIpa(String out, String[] args) throws Exception {
        // Always runs in Mac mode; a nonzero exit fails the test with adt's output.
        Fixtures.Result r = Fixtures.adt(dir, env(true), args);
        assertEquals(0, r.code(), r.out());
        try (ZipFile zip = new ZipFile(new File(dir, out))) {
            // ISO-8859-1 maps each byte to exactly one char, so binary bytes survive and text
            // searches match the raw file.
            return new String(zip.getInputStream(zip.getEntry("Payload/Hello.app/Hello")).readAllBytes(),
                    StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void ipaTestAndDebugLinkCompiledModulesWithTheRuntimeAndNeedAMacHost() throws Exception {
        // Two distinct ABC blocks in one SWF, so the link should show one compiled object for
        // each.
        byte[] abc1 = "ABC-one-0123456789".getBytes(StandardCharsets.US_ASCII);
        byte[] abc2 = "ABC-two-9876543210".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(11, abc1, abc2));
        String app = app("app.xml", "2.6", "");

        String test = packageIpa("test.ipa", ipa("ipa-test", "test.ipa", app, "Hello.swf"));
        // Arguments sit one per line, so a match between newlines confirms whole, consecutive
        // arguments.
        assertTrue(test.contains("\n-sectcreate\n__TEXT\n__ic\n"), "-sectcreate __TEXT __ic");
        // Object lines are tokens that do not start with a dash or whitespace and that end in .o;
        // they are sorted so link order does not matter.
        List<String> objects = Arrays.stream(test.split("\n"))
                .filter(l -> l.matches("[^-\\s][\\w./-]*\\.o")).sorted().collect(Collectors.toList());
        // One AOTBuildOutput object per ABC, numbered from 0, plus extensionglue.o.
        assertEquals(List.of("AOTBuildOutput-0.o", "AOTBuildOutput-1.o", "extensionglue.o"), objects);
        for (String lib : List.of("libNoDebugger1", "libNoDebugger2", "libRuntimeAOT"))
            assertTrue(test.contains("/" + lib + ".arm-air.a\n"), lib);
        // The raw ABC text must not appear in the executable.
        assertFalse(test.contains("ABC-one") || test.contains("ABC-two"), "ABC bytes left in the executable");

        // The debug target links libDebugger1 instead of the NoDebugger libraries.
        String debug = packageIpa("debug.ipa", ipa("ipa-debug", "debug.ipa", app, "Hello.swf"));
        assertTrue(debug.contains("/libDebugger1.arm-air.a\n"), "libDebugger1 not linked");
        assertFalse(debug.contains("libNoDebugger1"), "libNoDebugger1 linked");

        // Without the Mac properties, packaging must refuse with "not supported" and write no
        // linux.ipa.
        Fixtures.Result r = Fixtures.adt(dir, env(false), ipa("ipa-test", "linux.ipa", app, "Hello.swf"));
        assertNotEquals(0, r.code());
        assertTrue(r.out().contains("not supported"), r.out());
        assertFalse(new File(dir, "linux.ipa").exists());
    }

    @Test
    void extensionIsLinkedAndPlacedDirectlyAndThroughAiriAndAMissingOneIsRefused() throws Exception {
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(11, "ABC-app".getBytes()));
        // The extension is copied into its own folder, which is later passed as -extdir.
        File ext = new File(dir, "ext/Vibe.ane");
        ext.getParentFile().mkdirs();
        Files.copy(new File("example/Vibe.ane").toPath(), ext.toPath());
        // Uses namespace 2.5 rather than 2.6, because the same descriptor must also pass the airi
        // step below, which refuses 2.6 in the intermediate test.
        String app = app("app.xml", "2.5", "<extensions><extensionID>com.example.Vibe</extensionID></extensions>");

        String exe = packageIpa("direct.ipa", ipa("ipa-test", "-extdir", "ext", "direct.ipa", app, "Hello.swf"));
        // The extension library flag, CoreMotion, _VibeInit and _VibeFini must all appear among
        // the linker arguments.
        for (String s : List.of("\n-lcom.example.Vibe\n", "CoreMotion", "\n_VibeInit\n", "\n_VibeFini\n"))
            assertTrue(exe.contains(s), s.strip());
        Set<String> direct = new TreeSet<String>(Fixtures.names(new File(dir, "direct.ipa")));
        // The bundle must hold vibe.png and nothing from an Android-ARM path.
        assertTrue(direct.contains("Payload/Hello.app/vibe.png"), direct.toString());
        assertTrue(direct.stream().noneMatch(e -> e.contains("Android-ARM")), direct.toString());

        Fixtures.Result r = Fixtures.adt(dir, env(false), "-package", "-target", "airi", "-extdir", "ext",
                "app.airi", app, "Hello.swf");
        assertEquals(0, r.code(), r.out());
        // Packaging from the airi, with no -extdir, must give exactly the same entry set as
        // packaging directly.
        packageIpa("airi.ipa", ipa("ipa-test", "airi.ipa", "app.airi"));
        assertEquals(direct, new TreeSet<String>(Fixtures.names(new File(dir, "airi.ipa"))));

        String missing = app("missing.xml", "2.5",
                "<extensions><extensionID>com.example.Missing</extensionID></extensions>");
        // An extension ID not found in ext must fail, and the output must name that ID.
        r = Fixtures.adt(dir, env(true), ipa("ipa-test", "-extdir", "ext", "missing.ipa", missing, "Hello.swf"));
        assertNotEquals(0, r.code());
        assertTrue(r.out().contains("com.example.Missing"), r.out());
    }

    @Test
    void libraryCallerCompilesAShellAppNamedAfterTheLastAbc() throws Exception {
        for (String name : new String[] { "ShellApp.java", "one.abc", "Two.abc" })
            Files.copy(new File("example", name).toPath(), new File(dir, name).toPath());
        // Launches ShellApp.java as a single source file, with adt.jar as the classpath, in Mac
        // mode.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", Fixtures.JAR.getPath(), "ShellApp.java").directory(dir).redirectErrorStream(true);
        pb.environment().putAll(env(true));
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        // The executable is named after the last ABC file, Two.
        byte[] exe = Files.readAllBytes(new File(dir, "out/Two").toPath());
        // The bytes ce fa ed fe are the 32-bit Mach-O magic number, stored little-endian.
        assertArrayEquals(new byte[] { (byte) 0xce, (byte) 0xfa, (byte) 0xed, (byte) 0xfe },
                Arrays.copyOf(exe, 4));
        String text = new String(exe, StandardCharsets.ISO_8859_1);
        for (String abc : List.of("one_abc", "Two_abc"))
            assertTrue(text.matches("(?s).*\\bdefine abcMethod_\\d+_" + abc + "\n.*"), abc + " not compiled");
    }

    @Test
    void sdkWithoutItsAssemblerIsReportedDamaged() throws Exception {
        // os.name is changed in this JVM so AOTCompiler sees a Mac; the finally block restores it,
        // so later tests in the same JVM see the real value.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            AOTCompilerOptions opts = new AOTCompilerOptions();
            // The sdk folder is never created, so the constructor must throw SDKDamagedException
            // with a message naming arm-apple-darwin9-as.
            opts.airIosSdkRoot = new File(dir, "sdk").getPath();
            opts.outputPath = dir.getPath();
            SDKDamagedException e = assertThrows(SDKDamagedException.class, () -> new AOTCompiler(opts));
            assertTrue(e.getMessage().contains("arm-apple-darwin9-as"), e.getMessage());
        } finally {
            System.setProperty("os.name", os);
        }
    }
}
