/*
 * Plays media in a MediaPlayerFragment and switches between a small layout with a title bar and a
 * full-screen layout. onCreate starts in the non-full-screen state and wires the title bar's
 * buttons to onClick, which calls setFullscreen with true or false. setFullscreen toggles the
 * title bar, the exit button and the window flags, then pushes the mode into the fragment and asks
 * it to resize the video. onKeyDown and onDestroy set BookmarkClicker's startup flag, and onStop
 * clears a notification in debug builds.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.MediaPlayerFragment;

/**
 * 動画再生用のActivity。<br>
 * 
 */
public final class MediaPlayerActivity extends ClickerBaseActivity {

	/**
	 * タグ。
	 */
	public static final String TAG = MediaPlayerActivity.class.getSimpleName();
	
	@Override
	public final void setupContent(final Bundle savedInstanceState) {
		
		// センサーに従って全方向に回転させる
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		// タイトルバーなしのテーマを設定する
		setTheme(ResourceHelper.getResourceId(this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));
		// The no-title-bar theme has already been applied at this point, as Android requires
		// before the layout is inflated.
		setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_mediaplayer", ResourceType.LAYOUT));
		
	}

	/**
	 * 全画面表示にするかどうかを設定する。<br>
	 * @param fillScreen 全画面表示にする場合はtrue、small表示にする場合はfalse
	 */
	public final void setFullscreen(final boolean fillScreen) {

		// The fragment and both views are looked up by name and may be null; each is only touched
		// when found.
		Fragment mediaplayerFragment = getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_mediaplayer", ResourceType.VIEW));
		View titlebarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_mediaTitleBarLayout", ResourceType.VIEW));
		View unfillscreenButton = findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));
		// Android9.0以上の場合カメラノッチを描画領域に描画する
		if(AppEnvironment.isAndroid9OrLater()) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// On Android 9 and later the window may draw into the short-edge display cutout area,
			// so the video can use the space beside a camera notch.
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}

		if (fillScreen) {
			// 画面全体表示にする場合の処理
			if (titlebarLayout != null) {
				titlebarLayout.setVisibility(View.GONE);
			}
			if (unfillscreenButton != null) {
				unfillscreenButton.setVisibility(View.VISIBLE);
				// The exit button's listener is attached here rather than in onCreate, so it is
				// first registered when full-screen mode is entered.
				unfillscreenButton.setOnClickListener(this);
			}
			// Each branch clears the opposite flag before adding its own, so FULLSCREEN and
			// FORCE_NOT_FULLSCREEN are never set together; for example setFullscreen(true) hides
			// the title bar, shows the exit button and leaves only FULLSCREEN on.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// 画面small表示にする場合の処理
			if (titlebarLayout != null) {
				titlebarLayout.setVisibility(View.VISIBLE);
			}
			if (unfillscreenButton != null) {
				unfillscreenButton.setVisibility(View.GONE);
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}

		// The fragment's flag is updated after the window change, and refreshVideoSize then
		// recomputes the video size for the new mode.
		if (mediaplayerFragment != null) {
			((MediaPlayerFragment) mediaplayerFragment).fillScreen = fillScreen;
			((MediaPlayerFragment) mediaplayerFragment).refreshVideoSize();
		}
	}

	@Override
	public final void onClick(final View view) {

		// Ids are compared against names resolved at runtime; the return button and any other view
		// fall through to the base class.
		if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW)) {
			// 全画面表示にするためのボタンが押された場合
			setFullscreen(true);
		} else if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW)) {
			// 全画面表示を解除するボタンが押された場合
			setFullscreen(false);
		} else {
			// その他のボタンは基底クラスで処理する
			super.onClick(view);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {

		// 全画面表示を解除した状態で開始する
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// hasTitleBar is assigned before super.onCreate so the value is already in place while the
		// base class's creation code runs.
		hasTitleBar = false;
		super.onCreate(savedInstanceState);
		// タイトルバーのボタンにリスナーを設定する
		View titleBarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_mediaTitleBarLayout", ResourceType.VIEW));
		if (titleBarLayout != null) {
			// Returnボタン
			Button returnButton = (Button) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));
			if (returnButton != null) {
				returnButton.setOnClickListener(this);
			}
			// 全画面表示にするボタン
			ImageButton fullscreenButton = (ImageButton) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW));
			if (fullscreenButton != null) {
				fullscreenButton.setOnClickListener(this);
			}
		}

	}

	@Override
	public final void onDestroy() {

		BookmarkClicker.setStartupDone(false);
		super.onDestroy();
	}

	/**
	 * 物理戻るボタンを押したときの動作。<br>
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key sets the startup flag and still passes to super.onKeyDown, so the usual
			// back handling follows; other keys pass straight through.
			BookmarkClicker.setStartupDone(true);
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onStop() {

		super.onStop();

		// GrowthPushの通知を取り消す
		if(AppEnvironment.isDebugBuild() && BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification is cancelled by its tag, a fixed prefix plus this package name, and
			// id 999, only in debug builds with push notifications enabled.
			manager.cancel("GrowthPush" + getPackageName(), 999);
		}

	}
}
