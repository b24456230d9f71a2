/*
 * Hosts the settings fragment, keeps a reference to it across recreation through the fragment
 * manager's saved state, and forwards URL events to it. Fragments passed to onFragmentShown
 * replace the main layout and go on the back stack, and onSessionEnd pops that whole stack. Back
 * also hides a running push tag progress dialog.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

public final class SettingsActivity extends ClickerBaseActivity {

    public static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Set in setupContent, either new or restored; every forwarding method checks it for null.
     */
    public SettingsFragment fragment;

    @Override
    public final void onBackPressed() {
        // Back leaves as usual; while tags are sending, the progress dialog is hidden too. The
        // fragment resumes sending only when the manager is marked dirty.
        super.onBackPressed();
        if (fragment != null) {
            if (PushTagManager.getInstance().hasRunningTasks()) {
                PushTagManager.getInstance().dismissProgress();
                if (PushTagManager.getInstance().dirty) {
                    fragment.resumePushTagSending();
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager fm = getSupportFragmentManager();
        // Saved under "settingsFragment", the key setupContent reads back on recreation.
        fm.putFragment(outState, "settingsFragment", this.fragment);
    }

    @Override
    public final void setupContent(Bundle savedInstanceState) {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_settings", ResourceType.LAYOUT));

        if (savedInstanceState == null) {
            this.fragment = new SettingsFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW), this.fragment);
            ft.commit();
        } else {
            // The restored instance must be a SettingsFragment saved by onSaveInstanceState.
            this.fragment = (SettingsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "settingsFragment");
        }
    }

    @Override
    public final void onFragmentShown(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW), fragment);
        // The back stack entry lets Back return to the fragment that was replaced.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public final void onUrlSet(Url url) {
        if (fragment != null) {
            fragment.loadedUrl = url;
        }
    }

    @Override
    public final void setUrl(UrlType urlType, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append("[setUrl] urlType: ");
        sb.append(urlType.name());
        sb.append(" | url: ");
        sb.append(url);

        // Only SETTINGS_URL is forwarded; any other type is ignored.
        if (fragment != null && urlType == UrlType.SETTINGS_URL) {
            fragment.openSettingsUrl(url);
        }
    }

    @Override
    public final void onSessionEnd() {
        FragmentManager fm = getSupportFragmentManager();
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, and with a null name it pops every
        // entry, returning to the fragment added in setupContent.
        fm.popBackStack(null, 1);
    }

    @Override
    public final Url getCurrentUrl() {
        if (this.fragment != null) {
            // Returns the fragment's last loaded URL, or null if none was set.
            return this.fragment.loadedUrl;
        }
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cast requires this activity to run under a MainTabsActivity parent; on this result
        // code it switches that parent to the camera tab.
        if (resultCode == 1048582) {
            ((MainTabsActivity) getParent()).switchToTab("camera");
        }
    }
}
