/*
 * A stand-in RFC 3161 timestamp authority, for testing "-tsa" offline. It is not a real TSA:
 * at start it makes a throwaway self-signed RSA key and certificate (timeStamping extended key
 * usage, critical) and answers every application/timestamp-query POST on 127.0.0.1 with a token
 * signed by that key. It runs until killed.
 *
 *   java -cp stubs/sdk/lib/adt.jar stubs/tsa/TimestampServer.java <port>
 *
 * then package with "-tsa http://127.0.0.1:<port>".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimestampServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair key = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Timestamp Authority");
        long now = System.currentTimeMillis();
        // The certificate is valid from one day before start to a year after.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, key.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));

        // The policy OID is a placeholder: this authority promises nothing
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(
                        new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
        // Serials count up from the start time in milliseconds, so each token in one run gets its
        // own.
        AtomicLong serial = new AtomicLong(now);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, null);
                    return;
                }
                TimeStampRequest request;
                try {
                    // A body that does not decode as a request yields 400.
                    request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                } catch (IOException e) {
                    reply(exchange, 400, null);
                    return;
                }
                // A request the generator will not accept, such as one whose digest is outside
                // TSPAlgorithms.ALLOWED, comes back as a rejection response, still with HTTP 200.
                TimeStampResponse response = responses.generate(request,
                        BigInteger.valueOf(serial.incrementAndGet()), new Date());
                reply(exchange, 200, response.getEncoded());
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, null);
            }
        });
        server.start();
        System.out.println("Stand-in timestamp authority at http://127.0.0.1:" + port + "/");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body != null)
            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
        // A length of -1 tells HttpExchange there is no body.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
