/*
 * Checks FailSecure: a clean chain returns the body, while a leaf without extKeyUsage and an EV
 * leaf signed directly by the root are each refused with an IOException naming the rule that
 * failed.
 */
package com.dalnozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PolicyManager keeps its first fail policy: this class runs in a JVM of its own (surefire reuseForks=false). */
@RunWith(RobolectricTestRunner.class)
public class FailSecureTest extends ConnectionTestBase {

    @Test
    public void failSecureAcceptsACleanChainAndRejectsAnAnomaly() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSecure, false, null, null);
        assertEquals("hello", get(LEAF_KEYS.getPrivate(), TestCertificates.leaf(LEAF_KEYS, true), TestCertificates.ROOT));
        // serve replaces the server field, so each server is stopped before the next one starts.
        server.stop(0);

        IOException refused = assertThrows(IOException.class,
                () -> get(LEAF_KEYS.getPrivate(), TestCertificates.leaf(LEAF_KEYS, false), TestCertificates.ROOT));
        assertTrue(refused.toString(), refused.getMessage().contains("extKeyUsage extension must be present in an endpoint certificate"));
        server.stop(0);

        // an EV leaf (EV policy, every EV subject field) that the root signed itself
        X509Certificate ev = TestCertificates.issue("CN=localhost, O=Dalnozo Test, L=Town, C=DE, 2.5.4.15=Private Organization, 2.5.4.5=1",
                "localhost", "2.16.840.1.114412.2.1", LEAF_KEYS.getPublic(), TestCertificates.ROOT, TestCertificates.ROOT_KEYS.getPrivate(),
                false, true, TestCertificates.SHA256);
        refused = assertThrows(IOException.class, () -> get(LEAF_KEYS.getPrivate(), ev, TestCertificates.ROOT));
        // The message is matched verbatim, so it must stay in step with the rule text the SDK
        // reports.
        assertTrue(refused.toString(), refused.getMessage().contains("EV certificate must not be signed by a root certificate authority"));
    }
}
