/*
 * Shows web content in a full-screen-capable activity that holds a web display fragment and a
 * links fragment, and points the links fragment at the display fragment once the layout is in
 * place. Title bar, toolbar and the exit-fullscreen button are shown or hidden together with the
 * window's fullscreen flags. The back key, the return button, closing and URL-scheme checks in
 * onResume all go through the display fragment, hiding its web view's custom view before the
 * activity finishes. Permission results for request codes 6 to 10 either run the matching fragment
 * file action or record a rationale flag and show an alert.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;
import jp.co.velralio.tamago.clicker.view.fragment.WebLinksFragment;

public final class WebDisplayActivity extends ClickerBaseActivity implements WebDisplayFragment.Callback {
	public static final String TAG = WebDisplayActivity.class.getSimpleName();

	/**
	 * Set in setupContent and null-checked before use in setFullscreen and onClick.
	 */
	private WebDisplayFragment displayFragment;

	/**
	 * Stays null when the title bar layout or its return button is absent.
	 */
	public Button returnButton;

	/**
	 * Read from the intent at the end of onCreate and false when the extra is missing.
	 */
	public boolean fromPrivacyPolicy;

	/**
	 * Layout, theme and fragment ids are looked up by name through ResourceHelper at runtime
	 * rather than through compiled R constants.
	 */
	@Override
	public final void setupContent(Bundle savedInstanceState) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setTheme(ResourceHelper.getResourceId(this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));
		setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_webdisplay", ResourceType.LAYOUT));
		displayFragment = (WebDisplayFragment) getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_webdisplay", ResourceType.VIEW));
		final WebLinksFragment webLinksFragment = (WebLinksFragment) getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_webLinks", ResourceType.VIEW));
		webLinksFragment.webDisplay = displayFragment;
	}

	/**
	 * {@link WebDisplayFragment} にフルスクリーンを伝播します。
	 * また、{@link WebDisplayActivity} の操作パネルを有効化／無効化します。
	 */
	public final void setFullscreen(final boolean fullscreen) {
		// The flag still reaches the fragment when some of the views below are missing from the
		// layout.
		if (displayFragment != null) {
			displayFragment.fullscreen = fullscreen;
		}

		final View titleBarView = findViewById(ResourceHelper.getResourceId(this, "zclicker_webTitleBarLayout", ResourceType.VIEW));
		final View toolBarView = findViewById(ResourceHelper.getResourceId(this, "zclicker_webDisplayToolbar", ResourceType.VIEW));
		final View fullscreenOffView = findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));
		// フルスクリーン時、ノッチとセーフエリアを無視してコンテンツをレイアウトできるよう設定
		if (AppEnvironment.isAndroid9OrLater()) {
			// The modified attributes only take effect once they are written back with
			// setAttributes.
			final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(layoutParams);
		}

		if (fullscreen) {
			// フルスクリーン時の処理
			if (titleBarView != null) {
				titleBarView.setVisibility(View.GONE);
			}
			if (toolBarView != null) {
				toolBarView.setVisibility(View.GONE);
			}
			if (fullscreenOffView != null) {
				fullscreenOffView.setVisibility(View.VISIBLE);
				// The listener routes the exit button into onClick, which calls
				// setFullscreen(false).
				fullscreenOffView.setOnClickListener(WebDisplayActivity.this);
			}
			// FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so it has to be cleared for the
			// fullscreen flag to apply.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		} else {
			// 非フルスクリーン時の処理
			if (titleBarView != null) {
				titleBarView.setVisibility(View.VISIBLE);
			}
			if (toolBarView != null) {
				toolBarView.setVisibility(View.VISIBLE);
			}
			if (fullscreenOffView != null) {
				fullscreenOffView.setVisibility(View.GONE);
			}
			// This mirrors the fullscreen branch, so toggling twice returns the window flags to
			// the onCreate defaults.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

	}

	/**
	 * Returns the flag to the caller under "EXTRA_KEY_ENABLE_ACCEPT" with result code 1048577.
	 */
	public final void finishWithResult(final boolean enableAccept) {
		final Intent retIntent = new Intent();
		retIntent.putExtra("EXTRA_KEY_ENABLE_ACCEPT", enableAccept);
		setResult(1048577, retIntent);
	}

	@Override
	public final void closeActivity() {
		// WEBDISPLAY FRAGMENTの取得
		final WebDisplayFragment fragment = (WebDisplayFragment) getSupportFragmentManager()
				.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_webdisplay", ResourceType.VIEW));
		// While the web view shows a custom view, the first close only hides it and the activity
		// stays open.
		if (fragment.webView.inCustomView()) {
			fragment.webView.hideCustomView();
		} else {
			finish();
		}
	}

	@Override
	public final void onFinishRequested() {
		new StringBuilder("go to Camera, ending the ").append(WebDisplayActivity.class.getSimpleName());
		// The result code is set before closeActivity so it is already in place if finish runs.
		setResult(1048582);
		closeActivity();
	}

	@Override
	public final void onClick(final View view) {

		// フルスクリーン対応
		if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW)) {
			setFullscreen(true);
		} else if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW)) {
			setFullscreen(false);
		} else {
			// The return button reloads the blank page first and then goes to super.onClick like
			// every other view.
			if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW) && displayFragment != null) {
				displayFragment.reloadBlankPage();
			}

			super.onClick(view);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// 初期状態は非フルスクリーン
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// タイトルバーなし
		hasTitleBar = false;

		final Bundle bundle = getIntent().getExtras();
		// This is a static field of the base class, so the value is shared by every instance. It
		// is false when the intent has no extras.
		ClickerBaseActivity.returnButtonPressed = (bundle != null && bundle.getBoolean("EXTRA_KEY_ISFROMHOSTAPP", false));

		// The findViewById calls below rely on the content view being set by the time
		// super.onCreate returns.
		super.onCreate(savedInstanceState);

		// フルスクリーン対応
		final View titleBarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_webTitleBarLayout", ResourceType.VIEW));

		if (titleBarLayout != null) {
			returnButton = (Button) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));
			if (returnButton != null) {
				// ボタンの有効化
				returnButton.setEnabled(getIntent().getBooleanExtra("EXTRA_KEY_ENABLE_DONE", true));
				// ボタンのクリック処理
				returnButton.setOnClickListener(this);
			}

			final ImageButton imageButton = (ImageButton) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW));
			if (imageButton != null) {
				imageButton.setOnClickListener(this);
			}
		}
		// Read after the views are wired. A missing extra gives false.
		fromPrivacyPolicy = getIntent().getBooleanExtra("EXTRA_KEY_FROM_PRIVACY_POLICY", false);

	}

	@Override
	public final void onDestroy() {
		// Pairs with onKeyDown, which sets the same flag to true on each back press.
		BookmarkClicker.setStartupDone(false);
		super.onDestroy();
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// WEBDISPLAY FRAGMENTの取得
		final WebDisplayFragment fragment = (WebDisplayFragment) getSupportFragmentManager()
				.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_webdisplay", ResourceType.VIEW));

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Set on every back press, before the fragment is checked.
			BookmarkClicker.setStartupDone(true);

			if (fragment != null) {
				// The blank page is reloaded even when this press only hides the custom view.
				// Returning true consumes the key. Otherwise the default back handling runs.
				fragment.reloadBlankPage();
				if (fragment.webView.inCustomView()) {
					fragment.webView.hideCustomView();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 要求が中断された場合、結果配列は空になる
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		SharedPreferences.Editor editor = PreferenceHelper.getPreferences(this).edit();
		int action = 0;

		// Any request code outside 6 to 10 leaves action at 0 and nothing further happens.
		switch (requestCode) {
		case 6:
			action = WebDisplayFragment.ActionType.DOWNLOAD;
			break;
		case 7:
			action = WebDisplayFragment.ActionType.CALENDAR;
			break;
		case 8:
			action = WebDisplayFragment.ActionType.CONTACT;
			break;
		case 9:
			action = WebDisplayFragment.ActionType.PDF;
			break;
		case 10:
			action = WebDisplayFragment.ActionType.FILE_CHOOSER;
			break;
		default:
			break;
		}

		if (action != 0) {
			WebDisplayFragment fragment = (WebDisplayFragment) getSupportFragmentManager()
					.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_webdisplay", ResourceType.VIEW));

			if (granted) {
				fragment.runFileAction(action);
			} else {
				// On denial the rationale flag is saved. For the file chooser, the pending chooser
				// is cancelled and the message name becomes
				// "zclicker_ids_msg_storage_permission_file_upload".
				editor.putBoolean("pref_should_show_storage_rationale", true);
				editor.apply();
				String msgRsrc = "zclicker_ids_msg_storage_permission";
				if (action == WebDisplayFragment.ActionType.FILE_CHOOSER) {
					fragment.cancelFileChooser();
					msgRsrc += "_file_upload";
				}
				DialogUtil.showAlertDialog(this, null, null, getString(ResourceHelper.getResourceId(this, msgRsrc, ResourceType.STRING)));
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		final UrlSchemeSettings urlSchemeSettings = UrlSchemeSettings.getInstance();
		// With an invalid scheme, the activity closes only if the caller can be opened by an app,
		// and the screen check is skipped either way. Otherwise any non-empty screen closes it.
		// Each path that closes first resets sCustomUrlAlertShown.
		if (urlSchemeSettings.configured) {
			if (urlSchemeSettings.invalidScheme) {
				if (UrlUtils.canOpenWithApp(this, urlSchemeSettings.caller)) {
					sCustomUrlAlertShown = false;
					closeActivity();
				}
				return;
			}

			if (!urlSchemeSettings.screen.isEmpty()) {
				sCustomUrlAlertShown = false;
				closeActivity();
			}
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Only in debug builds with push enabled, the notification tagged with the package name
		// and id 999 is cancelled when the activity stops.
		if (AppEnvironment.isDebugBuild() && BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
			String notificationTag = "GrowthPush" + getPackageName();
			int notificationId = 999;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(notificationTag, notificationId);
		}
	}

}
