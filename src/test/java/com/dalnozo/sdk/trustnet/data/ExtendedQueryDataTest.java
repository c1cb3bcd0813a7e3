/*
 * Checks that ExtendedQueryData, built from a live TLS session and the application, fills its
 * queryData map with the session's cipher suite, protocol and certificate chain, the server name,
 * app label, SDK version, a device-compromise flag and GSM cell fields. Robolectric shadows first
 * set up the host (permission, operator code, cell location). A real TLS connection to a local
 * HTTPS server from TestCertificates then supplies a session with a genuine chain. That same
 * session is reused after the cell is removed and the label switched to plain text, so the second
 * object differs only in host state.
 */
package com.dalnozo.sdk.trustnet.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import com.dalnozo.sdk.Dalnozo;
import com.dalnozo.sdk.TestCertificates;
import com.sun.net.httpserver.HttpsServer;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtendedQueryDataTest {

    @Test
    public void collectsSessionNetworkAppAndDeviceDetails() throws Exception {
        // the host's part: a phone with a carrier, a GSM cell and the phone-state permission
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = application.getSystemService(TelephonyManager.class);
        // Operator code 310260 is expected back split as MCC 310 and MNC 260.
        shadowOf(telephony).setNetworkOperator("310260");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(21, 4021);
        shadowOf(telephony).setCellLocation(cell);

        KeyPair keys = TestCertificates.keys(2048);
        X509Certificate leaf = TestCertificates.leaf(keys, true);
        // The real port is read back from getAddress below; the served chain is leaf then ROOT,
        // hence the two entries expected.
        HttpsServer server = TestCertificates.serve(0, keys.getPrivate(), leaf, TestCertificates.ROOT);
        try (SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory()
                .createSocket("localhost", server.getAddress().getPort())) {
            ExtendedQueryData data = new ExtendedQueryData(socket.getSession(), application);

            assertEquals(socket.getSession().getCipherSuite(), data.queryData.get("cryptoChosenCiphersuite"));
            assertEquals(socket.getSession().getProtocol(), data.queryData.get("cryptoChosenProtocol"));
            Object[] chain = (Object[]) data.queryData.get("cryptoServerCertChain");
            assertEquals(2, chain.length);
            // Chain entries are Base64 DER strings, and the first must decode to the leaf's exact
            // encoding, so the leaf comes first.
            assertArrayEquals(leaf.getEncoded(), Base64.decode((String) chain[0], Base64.DEFAULT));
            assertEquals("localhost", data.queryData.get("serverDomain"));
            assertEquals("TrustNet", data.queryData.get("appName"));
            assertEquals(Dalnozo.VERSION, data.queryData.get("appSDKVersion"));
            assertEquals(false, data.queryData.get("deviceCompromised"));
            assertEquals(310, data.queryData.get("clientCellMCC"));
            assertEquals(260, data.queryData.get("clientCellMNC"));
            assertEquals(21, data.queryData.get("clientCellLAC"));

            // no GSM cell (no SIM, or a CDMA network) and a label given as plain text in the manifest
            shadowOf(telephony).setCellLocation(null);
            application.getApplicationInfo().labelRes = 0;
            // With labelRes cleared, nonLocalizedLabel is the only label source left for appName.
            application.getApplicationInfo().nonLocalizedLabel = "Plain Label";
            data = new ExtendedQueryData(socket.getSession(), application);
            // With no cell location the key is left out entirely, not stored as null or zero.
            assertFalse(data.queryData.containsKey("clientCellLAC"));
            assertEquals("Plain Label", data.queryData.get("appName"));
        } finally {
            server.stop(0);
        }
    }
}
