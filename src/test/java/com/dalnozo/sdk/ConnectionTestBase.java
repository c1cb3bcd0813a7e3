package com.dalnozo.sdk;

import static org.junit.Assert.fail;

import com.dalnozo.sdk.trustnet.TrustNetServiceRequest;
import com.dalnozo.sdk.trustnet.TrustNetServiceResponse;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import trustnet.TrustNetService;

/** The SDK joined as Dalnozo.init joins it, a local HTTPS server and the TrustNet stand-in. */
public abstract class ConnectionTestBase {
    /**
     * Generated once when the class loads and shared by every test, so leaves made from it in
     * different tests all carry the same 2048-bit key.
     */
    protected static final KeyPair LEAF_KEYS = TestCertificates.keys(2048);
    protected final TrustNetService service;
    protected final List<String> warnings = new ArrayList<>();
    protected final List<TrustNetServiceResponse> reports = new ArrayList<>();
    protected HttpsServer server;

    protected ConnectionTestBase() {
        try {
            // Port 0 lets the service take a free port, which init later reads through getPort;
            // the set, which ReputationRequestTest fills with a blacklisted thumbprint, is empty
            // here.
            service = new TrustNetService(0, new HashSet<>());
        } catch (IOException e) {
            // A field initializer in a constructor cannot throw the checked IOException, so it is
            // wrapped.
            throw new IllegalStateException(e);
        }
    }

    @After
    public void stop() {
        service.stop();
        // server stays null in tests that never call serve, such as those that only build a
        // connection.
        if (server != null) {
            server.stop(0);
        }
    }

    protected void init(Config.SecurityPolicy policy, boolean allowRooted, String[] whiteList, String[] blackList) {
        // Reputation requests go over plain HTTP to the local service; null white- and blacklists
        // are passed through as the tests give them.
        Config config = new Config.ConfigBuilder("dev-key", policy).allowRooted(allowRooted)
                .whiteList(whiteList).blackList(blackList)
                .serverUrl("http://127.0.0.1:" + service.getPort()).logger(new Logger() {
                    public void logError(String tag, String msg) { }

                    public void logDebug(String tag, String msg) { }

                    // Only warnings are kept: errors and debug lines are dropped, and the tests
                    // assert on warning text.
                    public void logWarning(String tag, String msg) {
                        warnings.add(msg);
                    }
                }).build();
        Dalnozo.init(config, RuntimeEnvironment.getApplication());
        // Set after Dalnozo.init so each successful report lands in reports and any failed report
        // fails the test at once.
        Dalnozo.reputationListener = new TrustNetServiceRequest.RequestListener() {
            public void success(TrustNetServiceResponse response) {
                reports.add(response);
            }

            public void failure(String message, int status) {
                fail("reputation report failed: " + status + " " + message);
            }
        };
    }

    /** Serves the chain on a free port and gives https://localhost:port/ */
    protected URL serve(PrivateKey key, X509Certificate... chain) throws Exception {
        // Only the latest server is kept in the field, so a test that serves twice stops the first
        // one itself.
        server = TestCertificates.serve(0, key, chain);
        return new URL("https://localhost:" + server.getAddress().getPort() + "/");
    }

    /** The key of listed.pem, the self-signed certificate in the test assets that tests white- or blacklist. */
    public static PrivateKey listedKey() throws Exception {
        // pem strips the armour to DER, which is read as an unencrypted PKCS#8 RSA key.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(TestCertificates.pem("/listed-key.pem")));
    }

    protected String get(PrivateKey key, X509Certificate... chain) throws Exception {
        // Closing the stream through try-with-resources ends the request; the body is decoded with
        // the platform charset.
        try (InputStream in = Dalnozo.getHttpsURLConnection(serve(key, chain)).getInputStream()) {
            return new String(in.readAllBytes());
        }
    }
}
