/*
 * Shows an alert on the given activity with the title, the message and one OK button whose null
 * listener only dismisses the dialog.
 */
package com.dalnozo.trustnet;

import android.app.Activity;
import android.app.AlertDialog;

public class Util {

    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
