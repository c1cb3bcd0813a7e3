/*
 * Runs Dalnozo.getHttpsURLConnection end to end under FailSafe against local HTTPS servers. A
 * passing chain returns the body and is reported, an anomaly only adds a warning, a blacklisted
 * certificate is refused and a whitelisted one accepted, and build tags decide the rooted-device
 * check. The SDK's SSLSocketFactory verifies host names on a caller's tunnel and on InetAddress
 * connections, and a caller's connect timeout is kept. Each test calls init first, because Dalnozo
 * holds its configuration in static state.
 */
package com.dalnozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dalnozo.sdk.exceptions.InsecureEnvironmentException;
import com.dalnozo.sdk.trustnet.ReputationResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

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
        // serverAuth true gives the leaf every extension the anomaly rules check, so nothing
        // should be logged.
        X509Certificate leaf = TestCertificates.leaf(LEAF_KEYS, true);
        assertEquals("hello", get(LEAF_KEYS.getPrivate(), leaf, TestCertificates.ROOT));
        // The list is given as the failure message, so any warning that fired shows up in the
        // report.
        assertTrue(warnings.toString(), warnings.isEmpty());
        // Read straight after get returns; the first value must carry the thumbprint of the leaf,
        // chain[0].
        ReputationResponse.ReputationValues values = ((ReputationResponse) reports.get(0)).getReputationValues()[0];
        assertEquals(Util.getThumbPrint(leaf.getEncoded()), values.getFingerprint().getFingerprint());
    }

    @Test
    public void failSafeLetsAnAnomalyThroughWithAWarning() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        // Without extKeyUsage, FailSafe still lets the body through and logs the rule's message,
        // which is matched verbatim.
        X509Certificate leaf = TestCertificates.leaf(LEAF_KEYS, false);
        assertEquals("hello", get(LEAF_KEYS.getPrivate(), leaf, TestCertificates.ROOT));
        assertTrue(warnings.toString(), warnings.contains("extKeyUsage extension must be present in an endpoint certificate"));
    }

    /** listed.pem, a self-signed certificate that no trusted CA issued, in the test assets. */
    @Test
    public void blacklistedCertificateIsRefusedAndWhitelistedOneAcceptedWithoutTrustChecks() throws Exception {
        // Loaded from the app's assets by the same name that the lists below use.
        X509Certificate listed = Util.getCertFromFile(RuntimeEnvironment.getApplication(), "listed.pem");
        PrivateKey key = listedKey();
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, new String[]{"listed.pem"});
        // The refusal surfaces as an IOException from getInputStream, with the list named in its
        // message.
        IOException refused = assertThrows(IOException.class, () -> get(key, listed));
        assertTrue(refused.toString(), refused.getMessage().contains("blacklisted"));
        // The next get replaces the server field, so this server is stopped here, not in stop().
        server.stop(0);

        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, new String[]{"listed.pem"}, null);
        // Whitelisting accepts listed.pem even though the test trust store holds only the test
        // root, which never issued it.
        assertEquals("hello", get(key, listed));
    }

    @Test
    public void rootedDeviceIsRefusedUnlessAllowedAndPlainHttpIsRejected() throws Exception {
        // Only a connection object is built, so nothing listens on this URL and none is needed.
        URL url = new URL("https://localhost/");
        // With release-keys tags and allowRooted false, creation succeeds, so the device does not
        // count as rooted.
        ShadowBuild.setTags("release-keys");
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        assertNotNull(Dalnozo.getHttpsURLConnection(url));

        // test-keys alone is enough to make creation throw while allowRooted is false.
        ShadowBuild.setTags("test-keys");
        assertThrows(InsecureEnvironmentException.class, () -> Dalnozo.getHttpsURLConnection(url));
        // After init with allowRooted true, the same test-keys device gets a connection.
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, true, null, null);
        assertNotNull(Dalnozo.getHttpsURLConnection(url));
        // A plain http URL is refused with IllegalArgumentException, whatever the rooted setting.
        assertThrows(IllegalArgumentException.class, () -> Dalnozo.getHttpsURLConnection(new URL("http://localhost/")));
    }

    @Test
    public void factoryVerifiesTheHostTheCallerNamedOverItsOwnConnection() throws Exception {
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        X509Certificate leaf = TestCertificates.leaf(LEAF_KEYS, true);
        URL url = serve(LEAF_KEYS.getPrivate(), leaf, TestCertificates.ROOT);
        // The SDK's own javax-style factory, used directly instead of through a connection.
        SSLSocketFactory factory = new SSLSocketFactory();
        // TLS over a connection that the caller opened, as through a proxy tunnel: port 1 is never dialled
        try (Socket tunnel = new Socket("127.0.0.1", url.getPort());
             SSLSocket socket = (SSLSocket) factory.createSocket(tunnel, "localhost", 1, true)) {
            // The handshake checks the server's leaf against localhost, the name passed to
            // createSocket, not the address the tunnel dialled.
            socket.startHandshake();
            assertEquals(leaf, socket.getSession().getPeerCertificates()[0]);
        }
        // An address looked up by the name localhost keeps that name, so verification passes and
        // the socket is closed at once.
        factory.createSocket(InetAddress.getByName("localhost"), url.getPort()).close();
        // an address made from an IP literal names no host, whatever a reverse lookup of it says
        assertThrows(SSLException.class, () -> factory.createSocket(InetAddress.getByName("127.0.0.1"), url.getPort()));
    }

    /** A listener whose backlog is full takes no more connections, so a connect waits until its timeout. */
    @Test
    public void connectTimeoutIsKept() throws Exception {
        // init is needed because getHttpsURLConnection reads the configuration.
        init(Config.SecurityPolicy.SecurityPolicyFailSafe, false, null, null);
        // Nothing ever accepts on busy, and the two sockets below take the room its queue of one
        // leaves.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket first = new Socket(); Socket second = new Socket()) {
            first.connect(busy.getLocalSocketAddress(), 2000);
            second.connect(busy.getLocalSocketAddress(), 2000);
            HttpsURLConnection connection = Dalnozo.getHttpsURLConnection(new URL("https://127.0.0.1:" + busy.getLocalPort() + "/"));
            // The timeout set on the connection must reach the socket the SDK opens; otherwise the
            // connect would wait far longer than 500 ms instead of throwing.
            connection.setConnectTimeout(500);
            assertThrows(SocketTimeoutException.class, connection::getInputStream);
        }
    }
}
