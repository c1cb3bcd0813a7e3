/*
 * Makes RSA keys and X.509 certificates for the tests with Bouncy Castle's v3 generator and serves
 * them over HTTPS. When the class loads, ROOT_KEYS, then ROOT, then the static block run in text
 * order; the block writes ROOT alone into a temporary JKS and points the javax.net.ssl trust store
 * properties at it. The default JSSE trust manager reads these properties when it is first built,
 * so the class must load before any default TLS context is created. issue builds either a CA or a
 * leaf for a DNS name with the extensions the SDK's anomaly rules look for, and serve presents a
 * chain from an HttpsServer.
 */
package com.dalnozo.sdk;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;

/**
 * Certificates made for the tests: a root CA that the platform trust store of the test JVM holds
 * alone, and leaves for "localhost" that carry every extension the anomaly rules ask for.
 */
public final class TestCertificates {
    /**
     * Signature algorithm name passed to the generator, RSA over SHA-256.
     */
    public static final String SHA256 = "SHA256WithRSA";
    /**
     * One password serves the trust store file, the key store and the private key entry in serve.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();
    /**
     * Static fields initialize in text order, so this must come before ROOT, which reads it.
     */
    public static final KeyPair ROOT_KEYS = keys(2048);
    /**
     * null issuer makes the root self-signed; ca true gives it basic constraints and a ten-year
     * validity.
     */
    public static final X509Certificate ROOT = issue("Test Root CA", ROOT_KEYS.getPublic(), null, ROOT_KEYS.getPrivate(), true, false, SHA256);

    static {
        try {
            KeyStore trustStore = KeyStore.getInstance("JKS");
            // load(null, null) creates an empty store; entries cannot be set before a store is
            // loaded.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("root", ROOT);
            File file = File.createTempFile("truststore", ".jks");
            // The file stays in place for the whole JVM run, while the properties point at it.
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        } catch (Exception e) {
            // A failure here fails class initialization, so every test that touches the class
            // fails with it.
            throw new IllegalStateException(e);
        }
    }

    public static KeyPair keys(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // For example, 1024 gives the weak key that ReputationRequestTest expects to fail
            // KEY_STRENGTH, and 2048 the strong one.
            generator.initialize(bits);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A leaf for localhost issued by the test root; serverAuth false leaves out extKeyUsage. */
    public static X509Certificate leaf(KeyPair keys, boolean serverAuth) {
        // Always signed with ROOT_KEYS, so the chain leaf, ROOT validates under the test trust
        // store.
        return issue("localhost", keys.getPublic(), ROOT, ROOT_KEYS.getPrivate(), false, serverAuth, SHA256);
    }

    /** issuer null makes a self-signed certificate. */
    public static X509Certificate issue(String name, PublicKey key, X509Certificate issuer, PrivateKey signer,
                                        boolean ca, boolean serverAuth, String signatureAlgorithm) {
        // The subject is CN=name, O=Dalnozo Test; the same name goes into the SAN, and this fixed
        // policy is used on leaves.
        return issue("CN=" + name + ", O=Dalnozo Test", name, "2.23.140.1.2.2", key, issuer, signer, ca, serverAuth, signatureAlgorithm);
    }

    /** The same with a subject name of its own and, on a leaf, the given certificate policy. */
    public static X509Certificate issue(String subjectName, String name, String policy, PublicKey key, X509Certificate issuer,
                                        PrivateKey signer, boolean ca, boolean serverAuth, String signatureAlgorithm) {
        try {
            X500Principal subject = new X500Principal(subjectName);
            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            // A random 128-bit non-negative serial keeps certificates issued in one run from
            // sharing a serial.
            generator.setSerialNumber(new BigInteger(128, new SecureRandom()));
            generator.setSubjectDN(subject);
            // Self-signed when issuer is null: issuer and subject are the same name.
            generator.setIssuerDN(issuer == null ? subject : issuer.getSubjectX500Principal());
            // Valid from one day back, so a certificate is accepted the moment it is made; CAs
            // then last 3650 days and leaves 365.
            generator.setNotBefore(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)));
            generator.setNotAfter(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(ca ? 3650 : 365)));
            generator.setPublicKey(key);
            generator.setSignatureAlgorithm(signatureAlgorithm);
            if (ca) {
                // The CA branch gets only critical basic constraints and certificate- and
                // CRL-signing usage: no SAN, policy or extKeyUsage.
                generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
                generator.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            } else {
                // Leaves get key usage, the given policy, CRL and OCSP locations, an authority key
                // id when an issuer exists, and a SAN.
                generator.addExtension(X509Extensions.KeyUsage, false, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
                generator.addExtension(X509Extensions.CertificatePolicies, false,
                        new DERSequence(new PolicyInformation(new DERObjectIdentifier(policy))));
                if (serverAuth) {
                    generator.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
                }
                // Both URLs sit under .test, a reserved top-level domain.
                GeneralName crl = new GeneralName(GeneralName.uniformResourceIdentifier, "http://crl.test/root.crl");
                generator.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{
                        new DistributionPoint(new DistributionPointName(new GeneralNames(crl)), null, null)}));
                generator.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(
                        AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, "http://ocsp.test")));
                // A self-signed leaf has no issuer certificate to take a key id from, so it gets
                // none.
                if (issuer != null) {
                    generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuer));
                }
                // The DNS name host name checks compare against, such as localhost or
                // ta.dane.test.
                generator.addExtension(X509Extensions.SubjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.dNSName, name)));
            }
            // the platform's own certificate object, as a TLS peer would give
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(generator.generate(signer).getEncoded()));
        } catch (Exception e) {
            // Wrapped unchecked so the static fields above can call issue in their initializers.
            throw new IllegalStateException(e);
        }
    }

    /** The DER bytes of a PEM file among the test resources. */
    public static byte[] pem(String resource) throws IOException {
        try (InputStream in = TestCertificates.class.getResourceAsStream(resource)) {
            // The regex removes each -----BEGIN/END ...----- line and all whitespace, leaving only
            // base64; a missing resource gives null, so readAllBytes throws NullPointerException.
            return Base64.getDecoder().decode(new String(in.readAllBytes()).replaceAll("-----[A-Z ]+-----|\\s", ""));
        }
    }

    /** An HTTPS server on 127.0.0.1 that shows the given chain and answers "hello". */
    public static HttpsServer serve(int port, PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        // The chain goes out in the order given, so the leaf matching key must be first.
        keyStore.setKeyEntry("server", key, PASSWORD, chain);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers take the defaults; the server asks for no client certificate, so
        // they do not matter here.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // Every path answers 200 with the five bytes of hello.
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes();
            // The length is sent as Content-Length, so the body must be exactly these bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each exchange runs on a pool thread, so the server can serve several requests at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }
}
