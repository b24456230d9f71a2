/*
 * Sets "pref_key_version_up" to true when the system reports that this app itself was replaced.
 */
package jp.co.velralio.tamago.clicker.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;

/**
 * This class will receive the application upgrade notification and then
 * will set the 'pref_key_version_up' preference.
 */
public class OnUpgradeReceiver extends BroadcastReceiver {
    private static final String TAG = OnUpgradeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri packageUri = intent.getData();

        String action = intent.getAction();
        // The data URI must equal "package:" plus this app's package name; an update of any other
        // package, for example "package:other.app", is ignored.
        if (action.compareTo(Intent.ACTION_PACKAGE_REPLACED) == 0
                && packageUri != null
                && packageUri.toString().equals("package:" + context.getPackageName())) {
            // update version preference
            SharedPreferences prefs
                    = PreferenceHelper.getPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_key_version_up", true);
            // apply saves in the background, which keeps onReceive short.
            editor.apply();
        }
    }
}
