package com.dalnozo.trustnet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromThePackagedResourcesWithEveryView() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.button) instanceof ImageButton);
        assertTrue(activity.findViewById(R.id.domain_text_field) instanceof EditText);
        assertTrue(activity.findViewById(R.id.policy_text_field) instanceof EditText);
        assertTrue(activity.findViewById(R.id.os_activity) instanceof ProgressBar);
        assertTrue(activity.findViewById(R.id.dalnozo_activity) instanceof ProgressBar);
        assertNotNull(activity.findViewById(R.id.main_container));
        int[] icons = {R.id.imageView,
                R.id.os_valid_ssl_cert_icon, R.id.os_valid_ev_ssl_cert_icon, R.id.os_key_strength_icon,
                R.id.os_ca_sig_strength_icon, R.id.os_authorized_ca_icon, R.id.os_revocation_status_icon,
                R.id.os_blacklist_status_icon, R.id.os_result_icon,
                R.id.dalnozo_valid_ssl_cert_icon, R.id.dalnozo_valid_ev_ssl_cert_icon, R.id.dalnozo_key_strength_icon,
                R.id.dalnozo_ca_sig_strength_icon, R.id.dalnozo_authorized_ca_icon, R.id.dalnozo_revocation_status_icon,
                R.id.dalnozo_blacklist_status_icon, R.id.dalnozo_result_icon};
        for (int id : icons) {
            assertTrue(activity.findViewById(id) instanceof ImageView);
        }
    }
}
