/*
 * Gathers a digest for each signed package entry and turns them into one signed XML document.
 * UCFOutputStream calls addFile as it writes each signed entry, so m_digests fills in write order.
 * createSignatureDocument then puts those digests in a Manifest, signs a reference to that
 * Manifest with the private key, and serializes the result. The key and certificate chain must be
 * set before createSignatureDocument runs. Every signed entry must also be added before it, since
 * later entries are not covered. When a timestamp URL is set, requestTimestamp sends the signature
 * value to that service and the token is appended after signing.
 */
package com.adobe.ucf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Collects the digests of the signed entries of a package and writes its signature document.
 * For a UCF package this is <code>META-INF/signatures.xml</code>: an XML signature whose
 * SignedInfo references a Manifest holding the digest of each signed entry, with the signer's
 * certificate chain in KeyInfo and, when a timestamp URL is set, an RFC 3161 timestamp token
 * over the SignatureValue in an Object with Id "PackageTimestamp".
 */
public class CodeSigner {

    /**
     * Used both as the prefix of the Manifest reference's Type and as the namespace of the
     * timestamp Object added after signing.
     */
    private static final String XMLDSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String CONTAINER_NS = "urn:oasis:names:tc:opendocument:xmlns:container";
    /**
     * Applies separately to connecting and to each read, so a slow service can take longer than
     * this in total.
     */
    private static final int TIMESTAMP_TIMEOUT_MS = 15000;

    public void setPrivateKey(PrivateKey privateKey) {
        m_privateKey = privateKey;
    }

    public void setCertificateChain(Certificate[] certificateChain) {
        m_certificateChain = certificateChain;
    }

    /**
     * Sets the RFC 3161 timestamp service, or null for no timestamp.
     */
    public void setTimestampURL(String timestampURL) {
        m_timestampURL = timestampURL;
    }

    /**
     * Returns the digest algorithm of the entries' digests.
     */
    protected String getDigestAlgorithm() {
        // createSignatureDocument declares SHA-256 for every Manifest reference, so the name
        // returned here has to be that same algorithm for the recorded digests to verify.
        return "SHA-256";
    }

    /**
     * Records the digest of a signed entry.
     * @param path The entry's path in the package
     */
    public void addFile(String path, byte[] data, int length) {
        // Only the first length bytes of data count. A path added twice keeps its first position
        // in the LinkedHashMap but takes the later digest.
        try {
            MessageDigest md = MessageDigest.getInstance(getDigestAlgorithm());
            md.update(data, 0, length);
            m_digests.put(path, md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this arises only when
            // getDigestAlgorithm names an algorithm the runtime lacks.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds the signature document over the entries added so far.
     * @throws IOException If the timestamp cannot be obtained
     * @throws GeneralSecurityException If signing fails
     */
    public byte[] createSignatureDocument() throws IOException, GeneralSecurityException {
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);

        // The Manifest: one reference per signed entry, with the digest already computed
        List<Reference> entries = new ArrayList<Reference>();
        // Each Reference carries the precomputed digest, so the entry bytes need not be read
        // again. It has no transforms, type or Id, and its URI is the escaped entry path, for
        // example icons/48.png.
        for (Map.Entry<String, byte[]> e : m_digests.entrySet())
            entries.add(fac.newReference(toURI(e.getKey()), sha256, null, null, null, e.getValue()));
        // The Manifest gets Id PackageContents, which the SignedInfo reference below points at. It
        // is wrapped in an Object with no Id, MIME type or encoding.
        XMLObject manifest = fac.newXMLObject(
                Collections.singletonList(fac.newManifest(entries, "PackageContents")), null, null, null);

        Transform c14n = fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null);
        // SignedInfo holds only this one reference, so the signature value covers the canonical
        // Manifest, and each entry only through the digests listed in it. Core XML signature
        // validation does not check Manifest references, so a verifier must compare those digests
        // itself.
        Reference manifestRef = fac.newReference("#PackageContents", sha256, Collections.singletonList(c14n),
                XMLDSIG_NS + "Manifest", null);
        // getSignatureMethod runs here, so an unsupported key algorithm fails before any DOM is
        // built.
        SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(getSignatureMethod(), null),
                Collections.singletonList(manifestRef));

        KeyInfoFactory kif = fac.getKeyInfoFactory();
        List<Certificate> chain = new ArrayList<Certificate>();
        // Requires setCertificateChain to have been called. The array's order is kept in the
        // X509Data.
        Collections.addAll(chain, m_certificateChain);
        // The Signature gets Id PackageSignature and its SignatureValue gets Id
        // PackageSignatureValue.
        XMLSignature signature = fac.newXMLSignature(signedInfo,
                kif.newKeyInfo(Collections.singletonList(kif.newX509Data(chain))),
                Collections.singletonList(manifest), "PackageSignature", "PackageSignatureValue");

        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        Element root = doc.createElementNS(CONTAINER_NS, "signatures");
        // createElementNS only assigns the namespace, so the default namespace is also declared as
        // an attribute, making the serialized root carry it.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", CONTAINER_NS);
        doc.appendChild(root);

        DOMSignContext context = new DOMSignContext(m_privateKey, root);
        // An empty default prefix writes the signature elements in a default namespace declaration
        // rather than with a prefix on each element.
        context.setDefaultNamespacePrefix("");
        try {
            // Signing marshals the Signature as the root's only child, computes the Manifest
            // digest, and then computes the signature value over SignedInfo.
            signature.sign(context);
        } catch (MarshalException e) {
            throw new GeneralSecurityException(e);
        } catch (XMLSignatureException e) {
            throw new GeneralSecurityException(e);
        }

        // The timestamp covers the signature value, so it is added after signing, in an Object
        // that SignedInfo does not reference
        if (m_timestampURL != null) {
            // The raw signature value bytes are stamped, not their base64 text; requestTimestamp
            // hashes them with SHA-256.
            byte[] token = requestTimestamp(signature.getSignatureValue().getValue());
            // The Signature is the root's first and only child, so this Object joins it after the
            // Manifest Object. Lying outside SignedInfo, it leaves the signature valid.
            Element object = doc.createElementNS(XMLDSIG_NS, "Object");
            object.setAttribute("Id", "PackageTimestamp");
            object.setAttribute("Encoding", XMLDSIG_NS + "base64");
            object.setTextContent(Base64.getEncoder().encodeToString(token));
            ((Element) root.getFirstChild()).appendChild(object);
        }

        try {
            // No indenting is requested, because whitespace added inside the Manifest would change
            // its canonical form and so its digest in SignedInfo.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns the XML signature method for the private key's algorithm.
     */
    private String getSignatureMethod() throws GeneralSecurityException {
        // The key's algorithm name picks the matching SHA-256 method; for example, an RSA key
        // gives RSA_SHA256, and any other name is refused.
        String algorithm = m_privateKey.getAlgorithm();
        if (algorithm.equals("RSA"))
            return SignatureMethod.RSA_SHA256;
        if (algorithm.equals("EC"))
            return SignatureMethod.ECDSA_SHA256;
        if (algorithm.equals("DSA"))
            return SignatureMethod.DSA_SHA256;
        throw new GeneralSecurityException("unsupported key algorithm: " + algorithm);
    }

    /**
     * Makes a reference URI of an entry path, escaping what a URI cannot hold (a space is %20).
     */
    private static String toURI(String path) {
        try {
            // The multi-argument URI constructor quotes characters a path cannot hold, and
            // toASCIIString percent-encodes non-ASCII as UTF-8. So my file.txt becomes
            // my%20file.txt while slashes stay.
            return new URI(null, null, path, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Asks the timestamp service for an RFC 3161 token over the given bytes.
     * @return The DER encoding of the token (a CMS SignedData)
     * @throws IOException If no token could be obtained; the message names the URL
     */
    private byte[] requestTimestamp(byte[] data) throws IOException {
        try {
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            // Asks the service to include its certificate in the token. The random 64-bit nonce
            // lets validate match the reply to this request.
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256,
                    MessageDigest.getInstance("SHA-256").digest(data), new BigInteger(64, new SecureRandom()));
            byte[] body = request.getEncoded();

            HttpURLConnection connection = (HttpURLConnection) new URL(m_timestampURL).openConnection();
            connection.setConnectTimeout(TIMESTAMP_TIMEOUT_MS);
            connection.setReadTimeout(TIMESTAMP_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The DER request is posted with the RFC 3161 HTTP content type.
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            // The request body is closed before getResponseCode, which sends it and waits for the
            // reply.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            byte[] reply;
            InputStream in = connection.getInputStream();
            try {
                reply = in.readAllBytes();
            } finally {
                in.close();
            }

            TimeStampResponse response = new TimeStampResponse(reply);
            // validate throws when a granted token does not match this request's imprint, nonce or
            // certificate request. A rejection carries no token and is caught just below, with its
            // status text.
            response.validate(request);
            TimeStampToken token = response.getTimeStampToken();
            if (token == null)
                throw new IOException("request refused: " + response.getStatusString());
            return token.getEncoded();
        } catch (Exception e) {
            throw new IOException("Could not generate timestamp: " + m_timestampURL + ": " + e, e);
        }
    }

    protected PrivateKey m_privateKey;
    protected Certificate[] m_certificateChain;
    private String m_timestampURL;
    /** Entry path to digest, in the order added */
    protected LinkedHashMap<String, byte[]> m_digests = new LinkedHashMap<String, byte[]>();
}
