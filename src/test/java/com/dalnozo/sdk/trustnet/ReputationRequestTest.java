package com.dalnozo.sdk.trustnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnozo.sdk.Config;
import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.TestCertificates;
import com.dalnozo.sdk.Util;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trustnet.TrustNetService;

@RunWith(RobolectricTestRunner.class)
public class ReputationRequestTest {
    /**
     * Two leaves with separate keys, so only blacklistedLeaf's thumbprint is in the service's
     * blacklist.
     */
    private final X509Certificate strongLeaf = TestCertificates.leaf(TestCertificates.keys(2048), true);
    private final X509Certificate blacklistedLeaf = TestCertificates.leaf(TestCertificates.keys(2048), true);
    private TrustNetService service;
    private String failure;
    private ReputationResponse.ReputationValues values;

    @Before
    public void startService() throws Exception {
        // A new service on a free port for each test, which init then points the SDK at.
        service = new TrustNetService(0, Collections.singleton(Util.getThumbPrint(blacklistedLeaf.getEncoded())));
        init("dev-key");
    }

    @After
    public void stopService() {
        service.stop();
    }

    private void init(String devKey) {
        // FailSafe with the given developer key; the service is reached over plain HTTP on
        // loopback.
        Config config = new Config.ConfigBuilder(devKey, Config.SecurityPolicy.SecurityPolicyFailSafe)
                .serverUrl("http://127.0.0.1:" + service.getPort()).build();
        Dalnozo.init(config, RuntimeEnvironment.getApplication());
    }

    private Map<String, String> execute(ReputationRequest request) {
        // Cleared so a previous call's result cannot be mistaken for this one's.
        values = null;
        failure = null;
        request.execute(new TrustNetServiceRequest.RequestListener() {
            @Override
            public void success(TrustNetServiceResponse response) {
                // Only the first value is kept, the one the assertions read.
                values = ((ReputationResponse) response).getReputationValues()[0];
            }

            @Override
            public void failure(String message, int status) {
                failure = status + " " + message;
            }
        });
        Map<String, String> outcomes = new HashMap<>();
        if (values != null) {
            // Each check is a map with category and outcome strings; a repeated category keeps the
            // later outcome.
            for (Map<String, Object> check : values.getScore().getChecks()) {
                outcomes.put((String) check.get("category"), (String) check.get("outcome"));
            }
        }
        return outcomes;
    }

    @Test
    public void chainRequestGetsTheChecksTheServiceComputed() throws Exception {
        Map<String, String> strong = execute(new ReputationRequest(Arrays.asList(strongLeaf, TestCertificates.ROOT), "localhost"));
        // Kept to compare with the weak leaf's score below.
        float strongScore = values.getScore().getScore();
        assertEquals(Util.getThumbPrint(strongLeaf.getEncoded()), values.getFingerprint().getFingerprint());
        assertEquals("SUCCESS", strong.get("KEY_STRENGTH"));
        assertEquals("SUCCESS", strong.get("VALID_SSL_CERTIFICATE"));
        assertEquals("SUCCESS", strong.get("AUTHORIZED_CA"));
        assertEquals("FAILURE", strong.get("VALID_EV_SSL_CERTIFICATE"));
        assertEquals("SUCCESS", strong.get("BLACKLIST_STATUS"));
        assertEquals("UNDETERMINED", strong.get("REVOCATION_STATUS"));

        // Only the key size differs from strongLeaf: same root, extensions and name.
        X509Certificate weakLeaf = TestCertificates.leaf(TestCertificates.keys(1024), true);
        Map<String, String> weak = execute(new ReputationRequest(Arrays.asList(weakLeaf, TestCertificates.ROOT), "localhost"));
        assertEquals("FAILURE", weak.get("KEY_STRENGTH"));
        assertTrue(values.getScore().getScore() < strongScore);
    }

    @Test
    public void singleCertificateRequestIsCheckedAgainstItsServerNameAndTheBlacklist() throws Exception {
        Map<String, String> outcomes = execute(new ReputationRequest(blacklistedLeaf, "www.example.org"));
        assertEquals("FAILURE", outcomes.get("VALID_SSL_CERTIFICATE"));
        assertEquals("UNDETERMINED", outcomes.get("AUTHORIZED_CA"));
        assertEquals("FAILURE", outcomes.get("BLACKLIST_STATUS"));
    }

    /** The body as it arrives, caught by a plain HTTP server in place of the service. */
    @Test
    public void nonLatinServerNameArrivesIntactWithTheNonceOfItsText() throws Exception {
        List<String> bodies = new ArrayList<>();
        HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        capture.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        capture.start();
        // The config is changed after init, so the request goes to this capture server instead of
        // the service.
        Dalnozo.getConfig().setServerUrl("http://127.0.0.1:" + capture.getAddress().getPort());
        ReputationRequest request = new ReputationRequest(strongLeaf, "пример.испытание");
        // The 503 ends in failure, which this test ignores; only the captured body matters.
        execute(request);
        capture.stop(0);

        JsonObject sent = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
        assertEquals("пример.испытание", sent.get("serverFqdn").getAsString());
        // The nonce must equal the thumbprint of the UTF-8 bytes of request.toJSON(), taken after
        // sending.
        assertEquals(Util.getThumbPrint(request.toJSON().getBytes(StandardCharsets.UTF_8)), sent.get("nonce").getAsString());
    }

    @Test
    public void requestWithoutDevKeyFailsWith401() throws Exception {
        // An empty developer key is sent, and the service answers 401.
        init("");
        execute(new ReputationRequest(strongLeaf, "localhost"));
        // success never ran, so values is still null from the reset in execute.
        assertNull(values);
        assertEquals("401 Unauthorized", failure);
    }
}
