/*
 * Sends requests through Dalnozo.getDefaultHttpClient to the base class's local HTTPS server: a
 * passing chain gives the body with no warnings and at least one report, and listed.pem is refused
 * with a blacklist message.
 */
package com.dalnozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dalnozo.getDefaultHttpClient(): https requests get the same checks as getHttpsURLConnection. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest extends ConnectionTestBase {

    @Test
    public void requestToAChainThatPassesGivesTheBodyAndIsReported() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        URL url = serve(LEAF_KEYS.getPrivate(), TestCertificates.leaf(LEAF_KEYS, true), TestCertificates.ROOT);
        // The https scheme of this client opens its sockets through the SDK's factory, so the same
        // chain checks apply here.
        HttpResponse response = Dalnozo.getDefaultHttpClient().execute(new HttpGet(url.toString()));
        assertEquals("hello", EntityUtils.toString(response.getEntity()));
        assertTrue(warnings.toString(), warnings.isEmpty());
        // The report is checked only for presence, not for its content.
        assertTrue(!reports.isEmpty());
    }

    @Test
    public void requestToABlacklistedCertificateIsRefused() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, new String[]{"listed.pem"});
        URL url = serve(listedKey(), Util.getCertFromFile(RuntimeEnvironment.getApplication(), "listed.pem"));
        // The refusal reaches the caller as an IOException thrown from execute.
        IOException refused = assertThrows(IOException.class, () -> Dalnozo.getDefaultHttpClient().execute(new HttpGet(url.toString())));
        assertTrue(refused.toString(), refused.getMessage().contains("blacklisted"));
    }
}
