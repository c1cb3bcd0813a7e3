/*
 * Calls three validators directly, without going through a connection. HostnameVerifier is checked
 * against a live TLS session and against bare certificates, CertPathValidator.verifyChain against
 * ordered chains, and AnomalyDetector.verifyCertificate against a hand-built certificate.
 * ConnectionTestBase supplies the local HTTPS server (serve), the shared leaf keys, SDK set-up
 * (init) and the warnings collection the detector's findings are read from. initSdk runs before
 * every test, so each validator is called on an SDK already set to the fail-safe policy. The field
 * certificates form a second hierarchy outside the trust store and serve as the negative case for
 * the hostname and chain checks.
 */
package com.dalnozo.sdk.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalnozo.sdk.Config;
import com.dalnozo.sdk.ConnectionTestBase;
import com.dalnozo.sdk.TestCertificates;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HostnameVerifier, CertPathValidator and AnomalyDetector used directly by a caller. */
@RunWith(RobolectricTestRunner.class)
public class ValidationTest extends ConnectionTestBase {
    /**
     * JUnit creates a new instance for each test method, so this key pair and the two certificates
     * below are generated again for every test.
     */
    private final KeyPair otherKeys = TestCertificates.keys(2048);
    /**
     * Signed with its own key and given no issuer, it heads a hierarchy the trust store does not
     * hold.
     */
    private final X509Certificate otherCA = TestCertificates.issue("Other CA", otherKeys.getPublic(), null,
            otherKeys.getPrivate(), true, false, TestCertificates.SHA256);
    /** A localhost leaf issued by a CA that the trust store does not hold. */
    private final X509Certificate foreign = TestCertificates.issue("localhost", LEAF_KEYS.getPublic(), otherCA,
            otherKeys.getPrivate(), false, true, TestCertificates.SHA256);

    @Before
    public void initSdk() {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
    }

    @Test
    public void sessionVerifiesOnlyForTheHostItNames() throws Exception {
        URL url = serve(LEAF_KEYS.getPrivate(), TestCertificates.leaf(LEAF_KEYS, true), TestCertificates.ROOT);
        // The socket connects to localhost, so the session's peer certificate is the leaf served
        // above.
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket("localhost", url.getPort())) {
            HostnameVerifier verifier = new HostnameVerifier();
            assertTrue(verifier.verify("localhost", socket.getSession()));
            // Same session, different host name: the verdict here depends only on the name asked
            // for.
            assertFalse(verifier.verify("www.example.org", socket.getSession()));
        }
    }

    @Test
    public void certificateVerifiesOnlyWhenATrustedCAIssuedIt() throws Exception {
        HostnameVerifier verifier = new HostnameVerifier();
        // This overload signals refusal by throwing SSLException, not by returning false, so
        // getting past this call is the pass condition.
        verifier.verify("localhost", TestCertificates.leaf(LEAF_KEYS, true));
        // foreign also names localhost, so this throw comes from its untrusted issuer and not from
        // the name.
        assertThrows(SSLException.class, () -> verifier.verify("localhost", foreign));
        // names alone carry no certificate to check: every host is refused
        assertThrows(SSLException.class, () -> verifier.verify("localhost", new String[]{"localhost"}, null));
    }

    @Test
    public void chainIsRefusedWhenAnIssuerIsNoCAOrNoTrustedCASignedIt() throws Exception {
        X509Certificate leaf = TestCertificates.leaf(LEAF_KEYS, true);
        // Chains run leaf first and root last; this accepted baseline shows the refusals below
        // come from the changed links.
        CertPathValidator.verifyChain(new X509Certificate[]{leaf, TestCertificates.ROOT});

        // The leaf's own key signs a new certificate, making the leaf the middle link of the
        // chain.
        X509Certificate issuedByLeaf = TestCertificates.issue("below.localhost", TestCertificates.keys(2048).getPublic(), leaf,
                LEAF_KEYS.getPrivate(), false, true, TestCertificates.SHA256);
        CertificateException notCA = assertThrows(CertificateException.class,
                () -> CertPathValidator.verifyChain(new X509Certificate[]{issuedByLeaf, leaf, TestCertificates.ROOT}));
        // Checking the message ties the refusal to the CA rule rather than to a signature or trust
        // failure.
        assertTrue(notCA.getMessage().contains("not a certificate authority"));

        // Each link verifies under the next, so the only thing missing is a trusted root.
        assertThrows(CertificateException.class, () -> CertPathValidator.verifyChain(new X509Certificate[]{foreign, otherCA}));
    }

    /** Signed with MD5 under the OID that the digest table names MD5 (1.3.14.3.2.3). */
    @Test
    public void md5SignatureIsReportedAsMD5Only() throws Exception {
        // The same AlgorithmIdentifier goes into both the TBS body and the outer certificate, as
        // X.509 requires the two to match.
        AlgorithmIdentifier md5WithRSA = new AlgorithmIdentifier(new DERObjectIdentifier("1.3.14.3.2.3"), new DERNull());
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new DERInteger(1));
        tbs.setSignature(md5WithRSA);
        tbs.setIssuer(new X509Name(TestCertificates.ROOT.getSubjectX500Principal().getName()));
        tbs.setSubject(new X509Name("CN=localhost, O=Dalnozo Test"));
        // Validity runs from one day (86400000 ms) before now to one day after, so the certificate
        // is current and counts as recently issued.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        // getEncoded of an X.509-format public key already is a SubjectPublicKeyInfo sequence, so
        // it is parsed and reused as is.
        tbs.setSubjectPublicKeyInfo(new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(LEAF_KEYS.getPublic().getEncoded())));
        TBSCertificateStructure body = tbs.generateTBSCertificate();
        // Signed by hand over the DER of the TBS body with the root's private key, then assembled
        // as the X.509 sequence of body, algorithm and signature bits.
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(TestCertificates.ROOT_KEYS.getPrivate());
        signature.update(body.getEncoded());
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(body);
        certificate.add(md5WithRSA);
        certificate.add(new DERBitString(signature.sign()));
        // Parsing through CertificateFactory yields the platform X509Certificate type the detector
        // takes.
        X509Certificate md5 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded()));
        // The outcome is read from the inherited warnings, not from a return value or exception.
        AnomalyDetector.verifyCertificate(md5, new X509Certificate[]{md5, TestCertificates.ROOT});
        assertTrue(warnings.toString(), warnings.contains("MD5 digest is not allowed on certificates issued after 31 Dec 2010"));
        // Guards against the same certificate also being reported as SHA-1.
        assertFalse(warnings.toString(), warnings.toString().contains("SHA1"));
    }
}
