/*
 * Calls two library entry points in-process. AppManifestHandler rewrites an Android manifest with
 * a new package and version code, and AIROutputStream copies a native extension archive into a new
 * zip. The manifest check parses the output namespace-aware and compares package, version code and
 * sorted permissions as one string. The extension check compares entry order with the source, then
 * shows that a descriptor placed after a library entry is refused.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.air.apk.AppManifestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The library calls: the Android manifest rewrite and copying an .ane into a stream. */
class LibraryCallsTest {

    /**
     * Android attribute namespace; attributes are read through it with getAttributeNS, so the
     * prefix used in the file does not matter.
     */
    private static final String A = "http://schemas.android.com/apk/res/android";
    private static final String P = "android.permission.";

    @Test
    void manifestRewrittenForCaptiveRuntime(@TempDir File dir) throws Exception {
        File in = Fixtures.write(new File(dir, "AndroidManifest.xml"), "<manifest xmlns:android=\"" + A
                + "\" xmlns:tools=\"http://schemas.android.com/tools\" package=\"old.pkg\""
                + " android:versionCode=\"1\">\n<uses-permission android:name=\"" + P
                + "INTERNET\"/>\n</manifest>\n");
        String out = AppManifestHandler.createAppSpecificManifestXml(in.getPath(), "air.com.example.Hello", 7,
                null, "app.xml", true);
        // The rewrite writes a new file whose path is the input path with AppSpecific appended.
        assertEquals(in.getPath() + "AppSpecific", out);
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // Namespace awareness must be on, or getAttributeNS would not find the android attributes.
        Element root = f.newDocumentBuilder().parse(new File(out)).getDocumentElement();
        NodeList perms = root.getElementsByTagName("uses-permission");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < perms.getLength(); i++)
            names.add(((Element) perms.item(i)).getAttributeNS(A, "name"));
        // Sorted so the result does not depend on emitted order. The expected list shows INTERNET
        // kept and BROADCAST_STICKY added by the rewrite.
        Collections.sort(names);
        assertEquals("air.com.example.Hello 7 [" + P + "BROADCAST_STICKY, " + P + "INTERNET]",
                root.getAttribute("package") + " " + root.getAttributeNS(A, "versionCode") + " " + names);
    }

    @Test
    void aneCopiedIntoStream(@TempDir File dir) throws Exception {
        // Name and text pairs: the mimetype entry first, then the extension descriptor, then one
        // library file.
        String[] parts = { "mimetype", "application/vnd.adobe.air-native-extension-package+zip",
                "META-INF/ANE/extension.xml", "<extension xmlns=\"http://ns.adobe.com/air/extension/3.1\"/>",
                "META-INF/ANE/iPhone-ARM/libVibe.a", "lib" };
        File ane = Fixtures.zip(new File(dir, "Vibe.ane"), parts);
        File file = new File(dir, "out.zip");
        // The README example:
        AIROutputStream out = new AIROutputStream();
        out.open(file);
        out.addANEFile(new ZipFile(ane), false);
        out.close();
        // The copy must keep the same entry names, in the same order.
        assertEquals(Fixtures.names(ane), Fixtures.names(file));
        try (ZipFile result = new ZipFile(file)) {
            // The library entry's content must arrive unchanged.
            assertEquals("lib", new String(result.getInputStream(result.getEntry(parts[4])).readAllBytes()));
        }

        // The same entries, but with the library placed before the descriptor; addANEFile must
        // throw InvalidInputException with a message about the misplaced descriptor.
        File bad = Fixtures.zip(new File(dir, "Bad.ane"), parts[0], parts[1], parts[4], parts[5], parts[2], parts[3]);
        AIROutputStream out2 = new AIROutputStream();
        out2.open(new File(dir, "out2.zip"));
        try (ZipFile z = new ZipFile(bad)) {
            assertTrue(assertThrows(InvalidInputException.class, () -> out2.addANEFile(z, false))
                    .getMessage().contains("descriptor out of place"));
        } finally {
            // Closed even if the assertion fails, so the output stream is not left open.
            out2.close();
        }
    }
}
