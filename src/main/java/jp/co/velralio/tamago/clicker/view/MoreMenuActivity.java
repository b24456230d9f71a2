/*
 * Hosts the more-menu screen. A MoreMenuFragment fills the layout container, and each chosen tab's
 * fragment replaces it on the back stack; openTabFragment builds that fragment by reflection. When
 * a session ends, the back stack is emptied and a tab named by the "moremenu_tabtag" intent extra
 * is reopened. URL calls from the web-tab host interface go to whichever BookmarksFragment or
 * SettingsFragment is attached, with bookmarks checked first. While a load-URL listener is
 * registered, a back press first cancels the pending load and then retries the back press after a
 * short delay.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;
import java.util.Locale;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.tabs.MainTab;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.BookmarksFragment;
import jp.co.velralio.tamago.clicker.view.fragment.MoreMenuFragment;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

public class MoreMenuActivity extends ClickerBaseActivity implements WebTabFragment.WebTabHost {

    private static final String TAG = MoreMenuActivity.class.getSimpleName();
    private MoreMenuFragment menuFragment;
    /**
     * Set just before a back press that should skip the cancel step and go straight to the default
     * back handling; onBackPressed clears it again on that same pass.
     */
    private boolean exiting = false;

    /**
     * Shows or hides every attached fragment in a single transaction; onContentReady hides them
     * all and onContentDetached shows them again.
     */
    private void setFragmentsVisible(boolean visible) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        List<Fragment> fragmentList = fragmentManager.getFragments();
        if (fragmentList != null) {
            for (Fragment fragment : fragmentList) {
                if (fragment != null) {
                    if (visible) {
                        fragmentTransaction.show(fragment);
                    } else {
                        fragmentTransaction.hide(fragment);
                    }
                }
            }
        }

        fragmentTransaction.commit();
    }


    /**
     * Static setter that the delayed runnable in onBackPressed uses to mark the next back press as
     * the final one.
     */
    final static void markExiting(MoreMenuActivity activity) {
        activity.exiting = true;
    }

    @Override
    public final void setupContent(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_moremenu", ResourceType.LAYOUT));

        // menuFragment is only assigned here; after a recreation it is looked up again by its tag.
        if (savedInstanceState == null) {
            this.menuFragment = new MoreMenuFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(ResourceHelper.getResourceId(this, "zclicker_moremenu_layout", ResourceType.VIEW), this.menuFragment, MoreMenuFragment.TAG);
            fragmentTransaction.commit();
        } else {
            this.menuFragment = (MoreMenuFragment) getSupportFragmentManager().findFragmentByTag(MoreMenuFragment.TAG);
        }
    }

    @Override
    public final void onFragmentShown(Fragment fragment) {
        // Each shown fragment replaces the container content and is pushed on the back stack, so
        // back returns to the previous screen. If commit throws IllegalStateException, as it does
        // once the activity state is saved, the exception is swallowed and the fragment is not
        // shown.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(ResourceHelper.getResourceId(this, "zclicker_moremenu_layout", ResourceType.VIEW), fragment);
        fragmentTransaction.addToBackStack(null);
        try {
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the fragment for the tab chosen in the more menu.
     *
     * @param tag  Tag of the chosen tab, used to pick the fragment arguments.
     * @param type The class of the fragment to instantiate.
     */
    public final void openTabFragment(final String tag, final Class<?> type) {
        // Starts as an empty bundle; only "howto" and "home" get prepared arguments from the
        // matching activity, and "from_moremenu" is set to true in every case.
        Bundle args = new Bundle();

        if ("howto".equals(tag)) {
            args = HowToActivity.createArguments(this);

        } else if ("home".equals(tag)) {
            args = HomeActivity.createArguments(this);
        }

        args.putBoolean("from_moremenu", true);

        try {
            // Class.newInstance needs an accessible no-argument constructor; if instantiation
            // fails, both catch blocks drop the error and no fragment is shown.
            Fragment newFrag = (Fragment) type.newInstance();
            newFrag.setArguments(args);
            onFragmentShown(newFrag);
        } catch (InstantiationException e) {
            String.format(Locale.getDefault(), "Failed to instantiate fragment. Error: %s", e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            String.format(Locale.getDefault(), "Failed to instantiate fragment. Error: %s", e.getLocalizedMessage());
        }
    }


    @Override
    public void onDestroy() {
        ProgressDialogHelper.dismissDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With a listener registered, the first back press tries to cancel a load. Example: a
        // BookmarksFragment is attached, so cancelLoadUrl runs, and 50 ms later the runnable sets
        // exiting and calls this method again. That call skips the inner block, resets exiting to
        // false and falls through to super. With neither fragment attached, exiting is set at once
        // and the recursive call reaches super the same way.
        if (BookmarkClicker.getLoadUrlListener() != null) {
            if (!this.exiting) {
                BookmarksFragment bmFragment = registerApiReceiver();
                SettingsFragment settingsFragment;
                if (bmFragment == null && (settingsFragment = notifyLoadUrlCancelled()) == null) {
                    this.exiting = true;
                    onBackPressed();
                    return;
                } else {
                    BookmarkClicker.cancelLoadUrl();
                    // Go back again shortly after the pending load was cancelled
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            markExiting(MoreMenuActivity.this);
                            MoreMenuActivity.this.onBackPressed();

                        }
                    }, 50);
                    return;
                }
            }
            this.exiting = false;
        }
        super.onBackPressed();
    }

    @Override
    public final void onSessionEnd() {
        Intent i = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clear the back stack
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        if (i == null || i.getExtras() == null || !i.getExtras().containsKey("moremenu_tabtag")) {
            return;
        }

        // If the menu fragment or its entries are not available, this returns before the extra is
        // removed, so a later call can still apply it.
        MoreMenuFragment menu = this.menuFragment;
        if (menu == null || menu.entries == null) {
            return;
        }

        String tabTag = i.getExtras().getString("moremenu_tabtag");
        MainTab clickedTab = null;

        // Picks the first entry whose key equals the extra. An unknown tag leaves clickedTab null
        // and nothing opens, but the extra is still removed.
        for (MainTab tab : menu.entries) {
            if (tab.key.equals(tabTag)) {
                clickedTab = tab;
                break;
            }
        }

        if (clickedTab != null) {
            try {
                // The entry's class name is loaded by reflection and passed to openTabFragment
                // through the menu fragment's activity reference.
                menu.activity.openTabFragment(tabTag, Class.forName(clickedTab.className));
            } catch (ClassNotFoundException e) {
                String tag = MoreMenuFragment.TAG;
                Log.w(tag, String.format(Locale.getDefault(), "More menu table row activity class not found for tag: %s. URL Scheme screen not applied.", tabTag), e);
            }
        }

        // Removing the extra means the tag is applied once per intent.
        i.removeExtra("moremenu_tabtag");
    }


    @Override
    public final void onScanTransition() {
        ((MainTabsActivity) getParent()).switchToTab("camera");
    }

    /**
     * Returns the first attached BookmarksFragment in the manager's list, or null if there is
     * none.
     */
    public final BookmarksFragment registerApiReceiver() {
        BookmarksFragment f = null;

        FragmentManager fm = getSupportFragmentManager();

        for (Fragment ff : fm.getFragments()) {
            if (ff instanceof BookmarksFragment) {
                f = (BookmarksFragment) ff;
                break;
            }
        }
        return f;
    }

    @Override
    public final void setUrl(UrlType urlType, String url) {
        new StringBuilder("[setUrl] urlType: ").append(urlType.name()).append(" | url: ").append(url);

        // Only external links and settings URLs are dispatched, to the bookmarks and settings
        // fragment respectively. A URL is dropped when its fragment is not attached, and other
        // types are ignored.
        if (urlType == UrlType.EXTERNAL_LINK) {
            BookmarksFragment f = registerApiReceiver();
            if (f == null) {
                return;
            }
            f.openSelectedLink(url);

        } else if (urlType == UrlType.SETTINGS_URL) {
            SettingsFragment f = notifyLoadUrlCancelled();
            if (f == null) {
                return;
            }
            f.openSettingsUrl(url);
        }
    }

    @Override
    public final Url getCurrentUrl() {
        // Bookmarks take precedence: the settings fragment's URL is used only when no
        // BookmarksFragment is attached, and the result is null when neither is attached.
        BookmarksFragment f = registerApiReceiver();
        if (f == null) {
            SettingsFragment sf = notifyLoadUrlCancelled();
            if (sf == null) {
                return null;
            }
            return sf.loadedUrl;
        }
        return f.loadedUrl;
    }

    /**
     * Returns the first attached SettingsFragment, or null; it changes nothing.
     */
    public final SettingsFragment notifyLoadUrlCancelled() {
        SettingsFragment f = null;

        FragmentManager fm = getSupportFragmentManager();

        for (Fragment ff : fm.getFragments()) {
            if (ff instanceof SettingsFragment) {
                f = (SettingsFragment) ff;
                break;
            }
        }

        return f;
    }

    @Override
    public final void onUrlSet(Url url) {
        // Stores the URL on the same fragment that getCurrentUrl reads from, using the same
        // bookmarks-first order.
        BookmarksFragment bmFragment = registerApiReceiver();
        if (bmFragment != null) {
            bmFragment.loadedUrl = url;
        } else {
            SettingsFragment settingsFragment = notifyLoadUrlCancelled();
            if (settingsFragment != null) {
                settingsFragment.loadedUrl = url;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1048582) {
            ((MainTabsActivity) getParent()).switchToTab("camera");
        }
    }

    @Override
    public final void onContentReady() {
        setFragmentsVisible(false);
    }

    @Override
    public final void onContentDetached() {
        setFragmentsVisible(true);
    }
}
