package com.dalnozo.trustnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, the Android host here, and runs one check:
 * mvn -q test -Dtest=TrustNetLauncher -Ddomain=localhost -DserverUrl=http://127.0.0.1:8080 [-DdevId=...]
 * It stores serverUrl as a device would hold it, types the domain and dev id, taps the button, runs the main
 * looper until both columns have finished, and prints each icon, both results and any alert.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustNetLauncher {
    static final String[] ICONS = {"valid_ssl_cert_icon", "valid_ev_ssl_cert_icon", "key_strength_icon",
            "ca_sig_strength_icon", "authorized_ca_icon", "revocation_status_icon", "blacklist_status_icon", "result_icon"};

    @Test
    public void launch() throws Exception {
        String serverUrl = System.getProperty("serverUrl");
        if (serverUrl != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("serverUrl", serverUrl).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String alert = check(activity, System.getProperty("domain", ""), System.getProperty("devId", ""));
        for (String column : new String[]{"os", "dalnozo"}) {
            for (String icon : ICONS) {
                System.out.println(column + "_" + icon + " = " + icon(activity, column + "_" + icon));
            }
        }
        System.out.println("alert = " + alert);
    }

    /** Types the domain and dev id, taps the button and waits for both columns; gives the alert's message or null. */
    static String check(MainActivity activity, String domain, String devId) throws InterruptedException {
        ShadowDialog.reset();
        ((EditText) activity.findViewById(R.id.domain_text_field)).setText(domain);
        ((EditText) activity.findViewById(R.id.policy_text_field)).setText(devId);
        activity.findViewById(R.id.button).performClick();
        View os = activity.findViewById(R.id.os_activity);
        View dalnozo = activity.findViewById(R.id.dalnozo_activity);
        long deadline = System.currentTimeMillis() + 60000;
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while ((os.getVisibility() == View.VISIBLE || dalnozo.getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < deadline);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The name of the drawable that an icon shows, or null. */
    static String icon(MainActivity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        ImageView view = activity.findViewById(id);
        int drawable = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        return drawable <= 0 ? null : activity.getResources().getResourceEntryName(drawable);
    }
}
