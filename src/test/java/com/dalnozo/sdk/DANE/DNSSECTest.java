package com.dalnozo.sdk.DANE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalnozo.sdk.Config;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.TestCertificates;
import com.dalnozo.sdk.Util;
import com.dalnozo.sdk.exceptions.CertificateAnomalyException;
import com.dalnozo.sdk.exceptions.DNSSECException;

import java.security.KeyFactory;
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

/** Against the signed zones that src/test/dns/start-dns.sh serves with BIND on 127.0.0.1:53. */
@RunWith(RobolectricTestRunner.class)
public class DNSSECTest {

    @Before
    public void init() {
        System.setProperty("dns.server", "127.0.0.1");
        Dalnozo.init(new Config.ConfigBuilder("dev-key", Config.SecurityPolicy.SecurityPolicyFailSafe).build(),
                RuntimeEnvironment.getApplication());
    }

    /** A chain whose leaf carries the given key. */
    private static X509Certificate[] chainFor(String host, PublicKey key) {
        return new X509Certificate[]{TestCertificates.issue(host, key, TestCertificates.ROOT,
                TestCertificates.ROOT_KEYS.getPrivate(), false, true, TestCertificates.SHA256), TestCertificates.ROOT};
    }

    @Test
    public void signedRecordMatchesOnlyTheChainWithTheTestKey() throws Exception {
        PublicKey daneKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(TestCertificates.pem("/dane-key.pem")));
        List<TLSARecord> records = DNSSEC.verifyRecord("good.dane.test", chainFor("good.dane.test", daneKey));
        assertEquals(1, records.size());
        assertEquals(3, records.get(0).getCertificateUsage());
        assertEquals(Util.getThumbPrintSHA256(daneKey.getEncoded()), Util.hexify(records.get(0).getCertificateAssociationData()));

        X509Certificate[] otherKey = chainFor("good.dane.test", TestCertificates.keys(2048).getPublic());
        assertThrows(CertificateAnomalyException.class, () -> DNSSEC.verifyRecord("good.dane.test", otherKey));
    }

    @Test
    public void recordAlteredAfterSigningFailsItsSignature() {
        assertThrows(DNSSECException.class, () -> DNSSEC.loadTLSA("bad.dane.test"));
    }
}
