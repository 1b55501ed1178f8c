/*
 * Runs the packager's command line through Fixtures.adt against inputs made fresh in a temp
 * folder, then opens the resulting zips to check entry order, storage, modes and signatures. One
 * test packages both directly and through an intermediate, one timestamps against a local stub
 * service, and one checks that bad inputs fail without leaving an output file. verifySignature
 * recomputes each Manifest digest and validates the XML signature with the certificate from
 * KeyInfo.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.security.cert.X509Certificate;
import java.security.cert.CertificateFactory;
import java.io.ByteArrayInputStream;

/**
 * Signed .air packages, unsigned .airi packages, and signing an .airi.
 */
public class AirPackagingTest {

    private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * JUnit gives each test a fresh folder, so outputs from one test never meet another.
     */
    @TempDir
    File dir;

    File store;

    @BeforeEach
    void makeInputs() throws Exception {
        store = Fixtures.keystore(dir, true);
        // The descriptor names Hello.swf as content and two icons, and the lines below create
        // exactly those files.
        Fixtures.write(new File(dir, "app.xml"), Fixtures.descriptor("2.5",
                "<initialWindow><content>Hello.swf</content></initialWindow>"
                        + "<icon><image48x48>icons/48.png</image48x48><image128x128>icons/128.png</image128x128></icon>"));
        Files.write(new File(dir, "Hello.swf").toPath(), Fixtures.swf(10, new byte[] { 1, 2, 3 }));
        Fixtures.png(new File(dir, "icons/48.png"), 48);
        Fixtures.png(new File(dir, "icons/128.png"), 128);
        // Made executable so the packaged mode can be checked against EXECUTABLE_FILE_PERMISSIONS,
        // 0100755.
        File tool = Fixtures.write(new File(dir, "tool.sh"), "#!/bin/sh\n");
        tool.setExecutable(true);
    }

    private String[] packageAir(String out, String tsa, String... files) {
        List<String> args = new ArrayList<String>(List.of("-package", "-target", "air"));
        Collections.addAll(args, Fixtures.signing(store, tsa == null ? "" : tsa));
        // With no tsa, the last two of the signing arguments are dropped before the output name
        // and inputs are appended.
        if (tsa == null)
            args.subList(args.size() - 2, args.size()).clear();
        args.add(out);
        args.add("app.xml");
        Collections.addAll(args, files);
        return args.toArray(new String[0]);
    }

    @Test
    void packagesSignsAndSignsAnIntermediate() throws Exception {
        // The same inputs go three ways: straight to a signed package, to an unsigned
        // intermediate, and from that intermediate through -sign.
        assertEquals(0, Fixtures.adt(dir, packageAir("direct.air", "none", "Hello.swf", "icons", "tool.sh")).code());
        assertEquals(0, Fixtures.adt(dir, "-package", "-target", "airi", "app.airi", "app.xml", "Hello.swf", "icons",
                "tool.sh").code());
        List<String> signArgs = new ArrayList<String>(List.of("-sign"));
        Collections.addAll(signArgs, Fixtures.signing(store, "none"));
        Collections.addAll(signArgs, "app.airi", "signed.air");
        assertEquals(0, Fixtures.adt(dir, signArgs.toArray(new String[0])).code());

        try (ZipFile direct = new ZipFile(new File(dir, "direct.air"));
                ZipFile airi = new ZipFile(new File(dir, "app.airi"));
                ZipFile signed = new ZipFile(new File(dir, "signed.air"))) {
            List<String> names = Fixtures.names(new File(dir, "direct.air"));
            // The mimetype comes first, followed by the descriptor and its hash. The signature
            // document comes last because finalizeSig is written after every other entry.
            assertEquals(List.of("mimetype", "META-INF/AIR/application.xml", "META-INF/AIR/hash"), names.subList(0, 3));
            assertEquals("META-INF/signatures.xml", names.get(names.size() - 1));
            assertTrue(names.containsAll(List.of("Hello.swf", "icons/48.png", "icons/128.png", "tool.sh")));
            // The mimetype must be stored, not deflated.
            assertEquals(ZipArchiveEntry.STORED, direct.getEntry("mimetype").getMethod());
            // The hash entry holds the SHA-256 of the packaged descriptor.
            assertArrayEquals(sha256(direct, "META-INF/AIR/application.xml"), read(direct, "META-INF/AIR/hash"));
            verifySignature(direct);

            assertEquals("application/vnd.adobe.air-application-intermediate-package+zip",
                    new String(read(airi, "mimetype"), StandardCharsets.UTF_8));
            // An intermediate package is never signed.
            assertFalse(Fixtures.names(new File(dir, "app.airi")).contains("META-INF/signatures.xml"));

            // Signing the intermediate must give the same entry names in the same order as
            // packaging directly.
            assertEquals(names, Fixtures.names(new File(dir, "signed.air")));
            // The executable mode of tool.sh survives the trip through the intermediate.
            assertEquals(0100755, signed.getEntry("tool.sh").getUnixMode());
            verifySignature(signed);
        }
    }

    @Test
    void timestampsTheSignatureValue() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed so the stub can
        // bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The java launcher runs the stub from its source file on the chosen port.
        Process tsa = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                Fixtures.JAR.getPath(), "stubs/tsa/TimestampServer.java", String.valueOf(port)).start();
        try {
            // Blocks until the stub prints its first line, so packaging starts only after that.
            new BufferedReader(new InputStreamReader(tsa.getInputStream())).readLine();
            assertEquals(0, Fixtures.adt(dir, packageAir("stamped.air", "http://127.0.0.1:" + port, "Hello.swf", "icons"))
                    .code());
        } finally {
            // The stub is stopped even when packaging fails.
            tsa.destroy();
        }
        try (ZipFile air = new ZipFile(new File(dir, "stamped.air"))) {
            Document doc = parse(read(air, "META-INF/signatures.xml"));
            // The MIME decoder accepts the line breaks that may appear in the base64 text.
            byte[] signatureValue = Base64.getMimeDecoder().decode(
                    doc.getElementsByTagNameNS(DSIG, "SignatureValue").item(0).getTextContent());
            String token = null;
            NodeList objects = doc.getElementsByTagNameNS(DSIG, "Object");
            // Finds the Object whose Id is PackageTimestamp; if several match, the last one wins.
            for (int i = 0; i < objects.getLength(); i++)
                if ("PackageTimestamp".equals(((Element) objects.item(i)).getAttribute("Id")))
                    token = objects.item(i).getTextContent();
            TimeStampToken stamp = new TimeStampToken(new CMSSignedData(Base64.getMimeDecoder().decode(token)));
            // The token's imprint must equal the SHA-256 of the decoded SignatureValue, which is
            // what requestTimestamp sends.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signatureValue),
                    stamp.getTimeStampInfo().getMessageImprintDigest());
        }
    }

    @Test
    void refusesWhatCannotBePackaged() throws Exception {
        // The keystore made with false is the one refused as not a code signing certificate.
        File plain = Fixtures.keystore(dir, false);
        List<String> args = new ArrayList<String>(List.of(packageAir("plain.air", "none", "Hello.swf", "icons")));
        // Only the keystore path changes; every other argument matches a run that succeeds.
        args.set(args.indexOf(store.getPath()), plain.getPath());
        assertRefused("not a code signing certificate", "plain.air", args.toArray(new String[0]));

        // A missing input is reported by openStream before any file is created.
        assertRefused("File not found", "missing.air", packageAir("missing.air", "none", "Hello.swf", "icons",
                "Missing.swf"));

        Fixtures.write(new File(dir, "Info.plist"), "<plist/>");
        assertRefused("Info.plist is restricted", "restricted.air", packageAir("restricted.air", "none", "Hello.swf",
                "icons", "Info.plist"));

        assertEquals(0, Fixtures.adt(dir, packageAir("direct.air", "none", "Hello.swf", "icons")).code());
        List<String> sign = new ArrayList<String>(List.of("-sign"));
        Collections.addAll(sign, Fixtures.signing(store, "none"));
        sign.add("direct.air");
        sign.add("resigned.air");
        // A package that is already signed cannot be signed again; the refusal names the wrong
        // mimetype.
        assertRefused("wrong mimetype", "resigned.air", sign.toArray(new String[0]));

        // The descriptor is written before the mimetype entry, so the mimetype is not first.
        Fixtures.zip(new File(dir, "late.airi"), "META-INF/AIR/application.xml", "<application/>", "mimetype",
                "application/vnd.adobe.air-application-intermediate-package+zip");
        // Reuses the -sign arguments, replacing only the input and output names.
        sign.set(sign.size() - 2, "late.airi");
        sign.set(sign.size() - 1, "late.air");
        assertRefused("out of place", "late.air", sign.toArray(new String[0]));
    }

    /**
     * A refusal must exit non-zero, print the expected message, and leave no output file, which is
     * what writing to a temp file and committing last ensures.
     */
    private void assertRefused(String message, String output, String... args) throws Exception {
        Fixtures.Result result = Fixtures.adt(dir, args);
        assertNotEquals(0, result.code());
        assertTrue(result.out().contains(message), result.out());
        assertFalse(new File(dir, output).exists());
    }

    /**
     * Each Manifest digest is the SHA-256 of its entry, and the signature verifies with the
     * certificate in KeyInfo.
     */
    private static void verifySignature(ZipFile air) throws Exception {
        Document doc = parse(read(air, "META-INF/signatures.xml"));
        NodeList refs = doc.getElementsByTagNameNS(DSIG, "Reference");
        int checked = 0;
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            String uri = ref.getAttribute("URI");
            // The one fragment reference points at the Manifest; all others name package entries.
            if (uri.startsWith("#"))
                continue;
            byte[] digest = Base64.getMimeDecoder().decode(
                    ref.getElementsByTagNameNS(DSIG, "DigestValue").item(0).getTextContent());
            assertArrayEquals(sha256(air, uri), digest, uri);
            checked++;
        }
        // Every entry except signatures.xml, which finalizeSig adds unsigned, must have a checked
        // reference.
        assertEquals(Collections.list(air.getEntries()).size() - 1, checked);

        Element cert = (Element) doc.getElementsByTagNameNS(DSIG, "X509Certificate").item(0);
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(cert.getTextContent())));
        // Validation starts at the Signature element, with the public key from the first
        // certificate in KeyInfo.
        Element signature = (Element) doc.getElementsByTagNameNS(DSIG, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(x509.getPublicKey(), signature);
        // Turns off the JDK's secure validation mode for this check.
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // A parser without a schema does not know Id is an ID attribute, so each one is
        // registered, letting #PackageContents resolve during validation.
        NodeList all = doc.getElementsByTagNameNS("*", "*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (e.hasAttribute("Id"))
                e.setIdAttribute("Id", true);
        }
        return doc;
    }

    private static byte[] read(ZipFile zip, String name) throws Exception {
        return zip.getInputStream(zip.getEntry(name)).readAllBytes();
    }

    private static byte[] sha256(ZipFile zip, String name) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(read(zip, name));
    }
}
