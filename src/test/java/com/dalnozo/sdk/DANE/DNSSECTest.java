/*
 * Tests the DNSSEC side of DANE: loading TLSA records whose signatures must chain up to a
 * configured trust anchor, and matching a certificate chain against those records. Before each
 * test, system properties point the resolver at the local server and load the anchor, then Dalnozo
 * is initialized under FailSafe. The cases cover a matching and a non-matching key, a record
 * changed after signing, zones with no chain of trust, several records with one match, and a trust
 * anchor above an intermediate.
 */
package com.dalnozo.sdk.DANE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalnozo.sdk.Config;
import com.dalnozo.sdk.ConnectionTestBase;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.TestCertificates;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.exceptions.CertificateAnomalyException;
import com.dalnozo.sdk.exceptions.DNSSECException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.TLSARecord;

/** Against the signed zones that src/test/dns/start-dns.sh serves with BIND on 127.0.0.1:53, under its root's anchor. */
@RunWith(RobolectricTestRunner.class)
public class DNSSECTest {

    @Before
    public void init() throws Exception {
        // dns.server directs the resolver to the local BIND instance instead of the system's
        // servers.
        System.setProperty("dns.server", "127.0.0.1");
        // Read again before every test because one test clears this property; trim drops the
        // file's trailing newline.
        System.setProperty("dnssec.anchor", new String(Files.readAllBytes(Paths.get("/tmp/dane-dns.anchor"))).trim());
        Dalnozo.init(new Config.ConfigBuilder("dev-key", Config.SecurityPolicy.SecurityPolicyFailSafe).build(),
                RuntimeEnvironment.getApplication());
    }

    /** The key whose SHA-256 the zones' "3 1 1" records hold. */
    private static PublicKey daneKey() throws Exception {
        // The PEM body is a DER SubjectPublicKeyInfo, the structure that selector 1 hashes.
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(TestCertificates.pem("/dane-key.pem")));
    }

    /** A chain whose leaf carries the given key. */
    private static X509Certificate[] chainFor(String host, PublicKey key) {
        // The leaf, for the given host and key, is signed by the test root, is no CA and has
        // serverAuth; the chain is ordered leaf first, then the root.
        return new X509Certificate[]{TestCertificates.issue(host, key, TestCertificates.ROOT,
                TestCertificates.ROOT_KEYS.getPrivate(), false, true, TestCertificates.SHA256), TestCertificates.ROOT};
    }

    @Test
    public void signedRecordMatchesOnlyTheChainWithTheTestKey() throws Exception {
        PublicKey daneKey = daneKey();
        // good.dane.test has one record, and this chain's leaf carries the key it names.
        List<TLSARecord> records = DNSSEC.verifyRecord("good.dane.test", chainFor("good.dane.test", daneKey));
        assertEquals(1, records.size());
        // 3 is the DANE-EE usage, which pins the leaf itself rather than a CA.
        assertEquals(3, records.get(0).getCertificateUsage());
        // Selector 1 and matching type 1 mean SHA-256 over the full encoded public key, so the
        // record's data hex equals the key's SHA-256 thumbprint.
        assertEquals(Util.getThumbPrintSHA256(daneKey.getEncoded()), Util.hexify(records.get(0).getCertificateAssociationData()));

        // Same host and issuer but a freshly generated key, so its hash matches no record.
        X509Certificate[] otherKey = chainFor("good.dane.test", TestCertificates.keys(2048).getPublic());
        assertThrows(CertificateAnomalyException.class, () -> DNSSEC.verifyRecord("good.dane.test", otherKey));
    }

    @Test
    public void recordAlteredAfterSigningFailsItsSignature() {
        // The signature no longer covers the record's data, so loading fails before any
        // certificate is compared.
        assertThrows(DNSSECException.class, () -> DNSSEC.loadTLSA("bad.dane.test"));
    }

    @Test
    public void recordWithoutAChainOfTrustToTheAnchorFails() throws Exception {
        // An unsigned zone gives no signature to check.
        assertThrows(DNSSECException.class, () -> DNSSEC.loadTLSA("host.unsigned.test"));
        // signed, but no DS record in the parent names its keys
        assertThrows(DNSSECException.class, () -> DNSSEC.loadTLSA("host.island.test"));
        // the default anchor, the real root's key, does not sign the test root
        System.clearProperty("dnssec.anchor");
        assertThrows(DNSSECException.class, () -> DNSSEC.loadTLSA("good.dane.test"));
    }

    @Test
    public void oneMatchingRecordOfSeveralIsEnough() throws Exception {
        // rollover.dane.test carries two records, and both come back even though only one matches
        // the test key.
        assertEquals(2, DNSSEC.verifyRecord("rollover.dane.test", chainFor("rollover.dane.test", daneKey())).size());
    }

    /** "2 1 1": the trust anchor, listed.pem's key, signed an intermediate that signed the leaf. */
    @Test
    public void trustAnchorAboveAnIntermediateIsAccepted() throws Exception {
        X509Certificate anchor = Util.getCertFromFile(RuntimeEnvironment.getApplication(), "listed.pem");
        PrivateKey anchorKey = ConnectionTestBase.listedKey();
        KeyPair intermediateKeys = TestCertificates.keys(2048);
        // The intermediate is a CA without serverAuth, and it is signed with listed.pem's private
        // key.
        X509Certificate intermediate = TestCertificates.issue("Intermediate CA", intermediateKeys.getPublic(), anchor, anchorKey,
                true, false, TestCertificates.SHA256);
        // The leaf has a fresh random key, so only the anchor's key in the chain can match the
        // record.
        X509Certificate leaf = TestCertificates.issue("ta.dane.test", TestCertificates.keys(2048).getPublic(), intermediate,
                intermediateKeys.getPrivate(), false, true, TestCertificates.SHA256);
        // No assertion: the test passes unless verifyRecord throws.
        DNSSEC.verifyRecord("ta.dane.test", new X509Certificate[]{leaf, intermediate, anchor});
    }
}
