/*
 * Drives MainActivity under Robolectric through TrustNetLauncher.check, which types a domain and
 * dev id, taps the button and waits until both progress bars are hidden. Each test then reads
 * which drawable each icon shows. The SDK column is answered by a local TrustNetService, whose
 * address goes into the default preferences under serverUrl before the activity is built, and the
 * checked site is a local HTTPS server started by startSite. The tests cover a passing check, the
 * input and connectivity alerts, an unreachable site or service, and inflation of every view. The
 * After hook stops whichever servers a test started.
 */
package com.dalnozo.trustnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalnozo.sdk.TestCertificates;
import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;
import java.security.KeyPair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trustnet.TrustNetService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * In each test that needs it, serverUrl is written before the activity is built, and commit
     * makes the write complete before the activity starts.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private TrustNetService service;
    private HttpsServer site;

    @After
    public void stop() {
        // Either field stays null when a test starts that server or neither.
        if (service != null) {
            service.stop();
        }
        if (site != null) {
            site.stop(0);
        }
    }

    /** The TLS site that checkTrustNet reads: 127.0.0.1:443, with a chain under the trusted test root. */
    private void startSite() throws Exception {
        KeyPair keys = TestCertificates.keys(2048);
        // The fixed port must be free when a test starts, so each test calls startSite at most
        // once and stop releases the port.
        site = TestCertificates.serve(443, keys.getPrivate(), TestCertificates.leaf(keys, true), TestCertificates.ROOT);
    }

    private static String icon(MainActivity activity, String name) {
        // Delegates to the launcher, which gives the resource entry name of the shown drawable, or
        // null when the icon has none.
        return TrustNetLauncher.icon(activity, name);
    }

    @Test
    public void checkShowsTheServiceVerdictBesideThePlatformVerdict() throws Exception {
        startSite();
        // Port 0 lets the service bind a free loopback port, read back with getPort; the empty set
        // blacklists no fingerprint.
        service = new TrustNetService(0, new java.util.HashSet<>());
        preferences.edit().putString("serverUrl", "http://127.0.0.1:" + service.getPort()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // null means no alert dialog was shown.
        assertNull(TrustNetLauncher.check(activity, "localhost", "my-dev-id"));
        assertEquals("good_green", icon(activity, "dalnozo_valid_ssl_cert_icon"));
        // The only red SDK icon expected: the leaf from TestCertificates.leaf is expected to lack
        // the EV policy the service looks for.
        assertEquals("bad_red", icon(activity, "dalnozo_valid_ev_ssl_cert_icon"));
        assertEquals("good_green", icon(activity, "dalnozo_key_strength_icon"));
        assertEquals("good_green", icon(activity, "dalnozo_ca_sig_strength_icon"));
        assertEquals("good_green", icon(activity, "dalnozo_authorized_ca_icon"));
        // The service reports revocation as undetermined for every request, and the icon shows
        // that as unknown.
        assertEquals("unknown", icon(activity, "dalnozo_revocation_status_icon"));
        assertEquals("good_green", icon(activity, "dalnozo_blacklist_status_icon"));
        assertEquals("pass", icon(activity, "dalnozo_result_icon"));
        assertEquals("good_green", icon(activity, "os_valid_ssl_cert_icon"));
        // The platform column shows a drawable named missing for key strength rather than a
        // verdict.
        assertEquals("missing", icon(activity, "os_key_strength_icon"));
        assertEquals("pass", icon(activity, "os_result_icon"));
        // The dev id typed into the policy field ends up stored under devId.
        assertEquals("my-dev-id", preferences.getString("devId", null));
    }

    @Test
    public void emptyDomainOrNoNetworkShowsAnAlertAndStartsNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty domain is refused before any work starts, so no result icon gets a drawable.
        assertEquals("No domain name specified to test", TrustNetLauncher.check(activity, "", ""));
        assertNull(icon(activity, "os_result_icon"));

        // A null active network makes the device look offline; the domain is valid this time, so
        // only the connectivity check can raise the alert.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No internet connection", TrustNetLauncher.check(activity, "localhost", ""));
        assertNull(icon(activity, "os_result_icon"));
    }

    @Test
    public void unreachableHostOrServiceEndsInUnknownIconsOrAnAlert() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port that is very likely closed,
        // so the service URL refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        preferences.edit().putString("serverUrl", "http://127.0.0.1:" + closedPort).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Neither the service nor the site is up yet: no alert is shown, the SDK checks end as
        // unknown, and both results fail.
        assertNull(TrustNetLauncher.check(activity, "localhost", ""));
        assertEquals("unknown", icon(activity, "dalnozo_authorized_ca_icon"));
        assertEquals("fail", icon(activity, "dalnozo_result_icon"));
        assertEquals("fail", icon(activity, "os_result_icon"));

        // With the site up, the platform column passes, while the closed service port now raises
        // an alert about the refused connection.
        startSite();
        String alert = TrustNetLauncher.check(activity, "localhost", "");
        assertTrue(alert, alert.contains("refused"));
        assertEquals("pass", icon(activity, "os_result_icon"));
    }

    @Test
    public void startsFromThePackagedResourcesWithEveryView() {
        // Only inflation is checked here; the button is never pressed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.button) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.domain_text_field) instanceof EditText);
        assertTrue(activity.findViewById(R.id.policy_text_field) instanceof EditText);
        assertTrue(activity.findViewById(R.id.os_activity) instanceof ProgressBar);
        assertTrue(activity.findViewById(R.id.dalnozo_activity) instanceof ProgressBar);
        assertNotNull(activity.findViewById(R.id.main_container));
        // imageView plus eight icons per column, the same eight suffixes as the launcher's ICONS
        // list under the os and SDK prefixes.
        int[] icons = {R.id.imageView,
                R.id.os_valid_ssl_cert_icon, R.id.os_valid_ev_ssl_cert_icon, R.id.os_key_strength_icon,
                R.id.os_ca_sig_strength_icon, R.id.os_authorized_ca_icon, R.id.os_revocation_status_icon,
                R.id.os_blacklist_status_icon, R.id.os_result_icon,
                R.id.dalnozo_valid_ssl_cert_icon, R.id.dalnozo_valid_ev_ssl_cert_icon, R.id.dalnozo_key_strength_icon,
                R.id.dalnozo_ca_sig_strength_icon, R.id.dalnozo_authorized_ca_icon, R.id.dalnozo_revocation_status_icon,
                R.id.dalnozo_blacklist_status_icon, R.id.dalnozo_result_icon};
        for (int id : icons) {
            // instanceof is false for null, so this catches a missing id as well as a wrong view
            // type.
            assertTrue(activity.findViewById(id) instanceof ImageView);
        }
    }
}
