package com.dalnozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalnozo.sdk.exceptions.InsecureEnvironmentException;
import com.dalnozo.sdk.trustnet.ReputationResponse;

import java.io.IOException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Dalnozo.getHttpsURLConnection under FailSafe; FailSecure has its own JVM in FailSecureTest. */
@RunWith(RobolectricTestRunner.class)
public class DalnozoTest extends ConnectionTestBase {

    @Test
    public void chainThatPassesGivesTheBodyAndIsReported() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        X509Certificate leaf = TestCertificates.leaf(LEAF_KEYS, true);
        assertEquals("hello", get(LEAF_KEYS.getPrivate(), leaf, TestCertificates.ROOT));
        assertTrue(warnings.toString(), warnings.isEmpty());
        ReputationResponse.ReputationValues values = ((ReputationResponse) reports.get(0)).getReputationValues()[0];
        assertEquals(Util.getThumbPrint(leaf.getEncoded()), values.getFingerprint().getFingerprint());
    }

    @Test
    public void failSafeLetsAnAnomalyThroughWithAWarning() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        X509Certificate leaf = TestCertificates.leaf(LEAF_KEYS, false);
        assertEquals("hello", get(LEAF_KEYS.getPrivate(), leaf, TestCertificates.ROOT));
        assertTrue(warnings.toString(), warnings.contains("extKeyUsage extension must be present in an endpoint certificate"));
    }

    /** listed.pem, a self-signed certificate that no trusted CA issued, in the test assets. */
    @Test
    public void blacklistedCertificateIsRefusedAndWhitelistedOneAcceptedWithoutTrustChecks() throws Exception {
        X509Certificate listed = Util.getCertFromFile(RuntimeEnvironment.getApplication(), "listed.pem");
        PrivateKey key = listedKey();
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, new String[]{"listed.pem"});
        IOException refused = assertThrows(IOException.class, () -> get(key, listed));
        assertTrue(refused.toString(), refused.getMessage().contains("blacklisted"));
        server.stop(0);

        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, new String[]{"listed.pem"}, null);
        assertEquals("hello", get(key, listed));
    }

    @Test
    public void rootedDeviceIsRefusedUnlessAllowedAndPlainHttpIsRejected() throws Exception {
        URL url = new URL("https://localhost/");
        ShadowBuild.setTags("release-keys");
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        assertNotNull(Dalnozo.getHttpsURLConnection(url));

        ShadowBuild.setTags("test-keys");
        assertThrows(InsecureEnvironmentException.class, () -> Dalnozo.getHttpsURLConnection(url));
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, true, null, null);
        assertNotNull(Dalnozo.getHttpsURLConnection(url));
        assertThrows(IllegalArgumentException.class, () -> Dalnozo.getHttpsURLConnection(new URL("http://localhost/")));
    }
}
