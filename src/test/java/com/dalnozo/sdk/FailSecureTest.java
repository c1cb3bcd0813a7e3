package com.dalnozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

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
        server.stop(0);

        IOException refused = assertThrows(IOException.class,
                () -> get(LEAF_KEYS.getPrivate(), TestCertificates.leaf(LEAF_KEYS, false), TestCertificates.ROOT));
        assertTrue(refused.toString(), refused.getMessage().contains("extKeyUsage extension must be present in an endpoint certificate"));
    }
}
