/*
 * Portrait activity hosting a PageDisplayFragment, which it looks up by resource id on each use;
 * the base activity's URL hooks read and write that fragment's loadedUrl. An external-link URL
 * completes the link that the fragment left pending and then clears that pending state. A storage
 * permission result with request code 3 either retries or abandons the pending link. On resume,
 * URL scheme settings can close the activity. The back key sets the startup-done flag to true, and
 * onDestroy sets it back to false.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.PageDisplayFragment;

public final class PageDisplayActivity extends ClickerBaseActivity {
	public static final String TAG = PageDisplayActivity.class.getSimpleName();

	@Override
	public final void setupContent(final Bundle savedInstanceState) {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_pagedisplay",
				ResourceType.LAYOUT));

	}

	@Override
	public final void onUrlSet(final Url url) {
		// If the fragment is not attached, the URL is dropped.
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) fragmentManager.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_pagedisplay", ResourceType.VIEW));

		if (pageDisplayFragment != null) {
			pageDisplayFragment.loadedUrl = url;
		}
	}

	@Override
	public final void setUrl(UrlType type, String url) {
		new StringBuilder("[setUrl] urlType: ").append(type.name()).append(" | url: ").append(url);
		if (type == UrlType.EXTERNAL_LINK) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			final PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) fragmentManager.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_pagedisplay", ResourceType.VIEW));
			if (pageDisplayFragment != null) {
				// The pending hotspot, link and index are stored by the fragment beforehand; they
				// are cleared after opening, with -1 as the empty index, so that a later external
				// URL does not reopen the same link.
				pageDisplayFragment.openLink(pageDisplayFragment.pendingHotspot, pageDisplayFragment.pendingLink, url, pageDisplayFragment.pendingIndex);
				pageDisplayFragment.pendingHotspot = null;
				pageDisplayFragment.pendingLink = null;
				pageDisplayFragment.pendingIndex = -1;
			}
		}
	}

	@Override
	public final Url getCurrentUrl() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) fragmentManager.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_pagedisplay", ResourceType.VIEW));
		if (pageDisplayFragment != null) {
			return pageDisplayFragment.loadedUrl;
		}
		// Returns null while no fragment is attached.
		return null;
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera was requested from another app: close this activity.
		if(resultCode == 1048582) {
			new StringBuilder("go to Camera, ending the ").append(PageDisplayActivity.class.getSimpleName());
			// The same result code is passed on to the caller before closing.
			setResult(resultCode);
			closeActivity();
		}
	}

	@Override
	public final void onDestroy() {
		BookmarkClicker.setStartupDone(false);
		ProgressDialogHelper.dismissDialog();
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The flag is set before default back handling; onDestroy later resets it to false.
			BookmarkClicker.setStartupDone(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handle the storage permission result for the page display fragment.
	 */
	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// An empty results array, as for an interrupted request, counts as denied.
		final boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		final SharedPreferences pref = PreferenceHelper.getPreferences(this);
		final SharedPreferences.Editor prefEditor = pref.edit();

		switch (requestCode) {
			case 3: {
				// The rationale flag is stored as true for both grant and denial.
				prefEditor.putBoolean("pref_should_show_storage_rationale", true);
				prefEditor.apply();

				if (granted) {

					final PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) getSupportFragmentManager()
							.findFragmentById(ResourceHelper.getResourceId(this,
							"zclicker_fragment_pagedisplay", ResourceType.VIEW));
					// Once granted, the fragment retries the link that was waiting for storage
					// access.
					pageDisplayFragment.requestPendingLink();

				} else {
					//Permission Denied!
					DialogUtil.showAlertDialog(this, new DialogInterface
							.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final PageDisplayFragment pageDisplayFragment = (PageDisplayFragment) getSupportFragmentManager()
									.findFragmentById(ResourceHelper.getResourceId(PageDisplayActivity.this,
									"zclicker_fragment_pagedisplay", ResourceType.VIEW));
							// On denial, after the alert is dismissed, the fragment gets a null
							// intent as the link result.
							pageDisplayFragment.onLinkReturned((Intent) null);

						}
					}, null, getString(ResourceHelper.getResourceId(this,
							"zclicker_ids_msg_storage_permission", ResourceType.STRING)));

				}
			}
		}

	}

	@Override
	public final void onResume() {
		super.onResume();

		final UrlSchemeSettings urlSchemeSettings = UrlSchemeSettings.getInstance();

		// With a configured scheme, an invalid one closes this activity only when the caller app
		// can be opened, while a valid one closes it when a target screen is named; in both cases,
		// the custom URL alert flag is reset first.
		if (urlSchemeSettings.configured) {
			if(urlSchemeSettings.invalidScheme) {
				if(UrlUtils.canOpenWithApp(this, urlSchemeSettings.caller)) {
					sCustomUrlAlertShown = false;
					closeActivity();
				}
			} else if(!urlSchemeSettings.screen.isEmpty()) {
				sCustomUrlAlertShown = false;
				closeActivity();
			}
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		// In debug builds with push enabled, each stop cancels the notification whose tag is built
		// from the package name and whose id is 999.
		if (AppEnvironment.isDebugBuild() && BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
			final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel("GrowthPush" + this.getPackageName(), 999);
		}
	}
}
