package jp.co.velralio.tamago.clicker.view;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;

import java.io.File;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.PDFDisplayFragment;

/**
 * This class is for displaying PDF files.
 *
 * @see jp.co.velralio.tamago.clicker.view.fragment.PDFDisplayFragment
 */
public class PDFDisplayActivity extends ClickerBaseActivity {
	/** Class TAG. */
	public static final String TAG = PDFDisplayActivity.class.getSimpleName();

	/**
	 * This starts as the storage root and is replaced by the PDF's parent folder on creation, or
	 * by the saved folder on re-creation. The whole folder is deleted when the user leaves by the
	 * return button or back.
	 */
	private String pdfDirectory = null;

	@Override
	public final void setupContent(final Bundle savedInstanceState) {

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		setTheme(ResourceHelper.getResourceId(this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));
		setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_pdfdisplay", ResourceType.LAYOUT));
	}

	@Override
	public void onClick(final View view) {

		if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW)) {
			setFullscreen(true);
		} else if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW)) {
			setFullscreen(false);
		} else if(view.getId() == ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW)) {
			// The folder is deleted before the base class handles the return click.
			ClickerStorage.deleteDirectory(this, pdfDirectory);
			super.onClick(view);
		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The window flags are set before super.onCreate so the first layout shows in normal,
		// non-fullscreen mode.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);


		// get content directory
		pdfDirectory = ClickerStorage.getRootDir(this);

		hasTitleBar = false;
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			Intent intent = getIntent();
			Uri pdfUri = intent.getData();
			// The folder to delete is the parent of the file in the intent URI. For example,
			// /a/b/doc.pdf gives /a/b.
			pdfDirectory = new File(pdfUri.getPath()).getParent();
		} else {
			pdfDirectory = savedInstanceState.getString("pdfDirectory", pdfDirectory);
		}

		final View titleBarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_pdfTitleBarLayout", ResourceType.VIEW));

		if (titleBarLayout != null) {
			final Button returnButton = (Button) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));

			if (returnButton != null) {
				returnButton.setOnClickListener(this);
			}
			final ImageButton fullscreenButton = (ImageButton) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButtonFullscreen", ResourceType.VIEW));
			if (fullscreenButton != null) {
				fullscreenButton.setOnClickListener(this);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Delete the PDF directory
		ClickerStorage.deleteDirectory(this, pdfDirectory);
		BookmarkClicker.setStartupDone(true);
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pdfDirectory", pdfDirectory);
	}

	@Override
	public void onDestroy() {
		BookmarkClicker.setStartupDone(false);
		super.onDestroy();
	}

	/**
	 * This method will switch the activity between fullscreen and normal mode.
	 *
	 * @param fullscreen Change the view to fullscreen mode or not.
	 */
	public final void setFullscreen(final boolean fullscreen) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final PDFDisplayFragment pdfDisplayFragment = (PDFDisplayFragment) fragmentManager.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_pdfdisplay", ResourceType.VIEW));

		if (pdfDisplayFragment != null) {
			// Zoom is reset so the page fits again after the visible area changes size.
			pdfDisplayFragment.imageView.resetZoom();
		}

		// Find specific layouts and prepare for been displayed or hidden.
		final View titleBarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_pdfTitleBarLayout", ResourceType.VIEW));
		final View toolbarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_pdfDisplayToolbar", ResourceType.VIEW));
		final View showLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));



		// On Android 9 and later the content may extend into the display cutout along the short
		// edges.
		if (AppEnvironment.isAndroid9OrLater()) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(params);
		}

		// Set the title bar and the toolbar as visible/invisible depending on the fullscreen status.
		if (fullscreen) {
			if (titleBarLayout != null) {
				titleBarLayout.setVisibility(View.GONE);
			}

			if (toolbarLayout != null) {
				toolbarLayout.setVisibility(View.GONE);
			}

			if (showLayout != null) {
				showLayout.setVisibility(View.VISIBLE);
				// The unfullscreen button gets its click listener only here, once it becomes
				// visible.
				showLayout.setOnClickListener(this);
			}

			// FULLSCREEN and FORCE_NOT_FULLSCREEN are always switched as a pair, so only one of
			// them is set at a time.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {

			if (titleBarLayout != null) {
				titleBarLayout.setVisibility(View.VISIBLE);
			}

			if (toolbarLayout != null) {
				toolbarLayout.setVisibility(View.VISIBLE);
			}

			if (showLayout != null) {
				showLayout.setVisibility(View.GONE);
			}

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * Hands the shown link back to the caller as this activity's result, like a bookmark change
	 * does. The fragment applies it on every resume, so a re-created activity still returns the
	 * link with its current bookmark state.
	 *
	 * @param linkInfo the link under the "link" key (Link.getLinkInfo()).
	 */
	public final void applyLinkInfo(final Bundle linkInfo) {
		final Intent result = new Intent();
		result.putExtras(linkInfo);
		setResult(1048576, result);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (AppEnvironment.isDebugBuild() && BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
			final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// Cancelling needs the same tag and id that the notification was posted with.
			notificationManager.cancel("GrowthPush" + this.getPackageName(), 999);
		}
	}
}
