/*
 * Runs the first-launch onboarding pager, whose pages come from the "onboarding_content" intent
 * extra and ask for camera, location or log permission by local broadcast.
 * PermissionRequestReceiver turns each broadcast into a runtime permission request or an alert.
 * The answers arrive in onClick or onRequestPermissionsResult, which record progress in
 * OnboardingPrefs and then either move to the next page or call finishOnboarding. finishOnboarding
 * opens the push tag setup screen or the main tabs and closes this activity. The static
 * onboardingVisible flag is set on each resume and cleared on finish and on destroy.
 */
package jp.co.velralio.tamago.clicker.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.location.FusedLocator;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPrefs;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.support.PermissionUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerSimpleActivity;
import jp.co.velralio.tamago.clicker.view.bookmark.OnboardingPagerAdapter;
import jp.co.velralio.tamago.clicker.view.custom.OnboardingViewPager;

/**
 * This {@link android.app.Activity} is specially for displaying onboarding pages.
 */
public class OnboardingActivity extends ClickerSimpleActivity implements DialogInterface.OnClickListener, ViewPager.OnPageChangeListener {
	/** Indicator to know if the onboarding view is printing on the screen or not. */
	public static boolean onboardingVisible;

	/** Onboading ViewPager. */
	public OnboardingViewPager viewPager;
	/** Onboarding indicator container */
	public LinearLayout indicatorContainer;
	/** Indicator images. */
	public ImageView[] indicators;
	/** Receives the permission request broadcasts. */
	public PermissionRequestReceiver receiver;
	/** Alert for asking permission to use location data. */
	public AlertDialog locationPermissionDialog;
	/** Alert shown when the location services are disabled. */
	public AlertDialog locationServicesDialog;
	/** Alert asking to accept the privacy policy. */
	public AlertDialog privacyPolicyDialog;
	/** Alert telling that the privacy policy must be accepted. */
	public AlertDialog mustAcceptDialog;

	/**
	 * This method will show the given indicator as selected or unselected.
	 *
	 * @param view Indicator to update.
	 * @param selected Indicates if the indicator is selected.
	 */
	private void updateIndicator(final ImageView view, final boolean selected) {
		// Drawables are looked up by name at run time through ResourceHelper, so both names must
		// exist as drawable resources.
		final String indicatorDrawable = (selected) ?
				"zclicker_onboarding_page_indicator_selected" :
				"zclicker_onboarding_page_indicator_unselected";

		view.setImageDrawable(getResources().getDrawable(
				ResourceHelper.getResourceId(this, indicatorDrawable, ResourceType.DRAWABLE)));
	}

	/**
	 * Save the user actions (GPS enabling).
	 *
	 * @param gpsSelected Indicates if the user selected to enable GPS or not.
	 */
	private void completeOnboarding(final boolean gpsSelected) {
		// Indicate that the onboarding has been already shown.
		OnboardingPrefs.getInstance().markShown(this, "pref_location_onboarding_already_shown");
		OnboardingPrefs.getInstance().markLocationPermissionShown(this);
		OnboardingPrefs.getInstance().setGpsEnabled(this, gpsSelected);

		// If GPS was chosen but the GPS provider is off, onboarding stays open and the services
		// dialog takes over; its click branch in onClick finishes later. Otherwise the location is
		// refreshed and onboarding ends here.
		if(gpsSelected && !GpsLocationTracker.isGpsProviderEnabled(this)) {
			showLocationServicesDialog();
		} else {
			FusedLocator.getInstance(getApplicationContext()).refreshLocation(getApplicationContext());

			if (SplashActivity.isLaunchCompleted()) {
				FusedLocator.getInstance(getApplicationContext()).refreshLocation(getApplicationContext());
			}
			finishOnboarding();
		}
	}

	/**
	 * This method will show the next page from the onboarding fragments. If there are
	 * no more pages, then the onboarding is finished.
	 */
	private void showNextPage() {
		// With 3 pages on index 0, nextPage is 1 and 1 < 3, so the pager moves. On index 2,
		// nextPage is 3, which is not < 3, so onboarding finishes instead.
		final int nextPage = viewPager.getCurrentItem() + 1;
		if (nextPage < viewPager.getAdapter().getCount()) {
			viewPager.setCurrentItem(nextPage);
		}else{
			finishOnboarding();
		}
	}

	/**
	 * Finish the onboarding activity and show the home page.
	 */
	private void finishOnboarding() {
		// Check if Push Tag setup is needed
		final PushTagManager tagManager = PushTagManager.getInstance();
		// Either branch leaves onboarding: the push tag setup screen is opened when it is still
		// needed, otherwise setup is marked done and the main tabs start. This activity closes in
		// both cases.
		if (tagManager.needsInitialSetup(this)) {
			final Intent tagSetupIntent = new Intent(this, PushTagInitialSettingsActivity.class);
			// CLEAR_TOP brings an existing instance of the setup activity forward and removes the
			// activities above it, rather than stacking a second copy.
			tagSetupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(tagSetupIntent);
		} else {
			PushTagManager.markInitialSettingsDone(this);
			AppEnvironment.startMainTabs(this, null, null);
		}
		finish();
		// The flag is cleared here as well as in onDestroy, so it reads false at once, before the
		// activity is actually destroyed.
		onboardingVisible = false;
	}

	/**
	 * Ask for location permission, either through the runtime permission request or
	 * through an alert with a customized message.
	 */
	public final void showLocationPermissionDialog() {
		final String permission = Manifest.permission.ACCESS_FINE_LOCATION;

		// Where runtime permissions apply, the system prompt uses request code 2, whose answer
		// comes back in onRequestPermissionsResult. Elsewhere, a custom alert is shown instead,
		// and onClick maps its positive button to GPS enabled.
		if(AppEnvironment.needsRuntimePermissions()) {
			PermissionUtil.requestPermission(
					permission,
					2,
					OnboardingActivity.this);
		} else {
			final String appName = ResourceHelper.getAppName(this);

			// The string resource is a format pattern whose placeholder receives the app name.
			locationPermissionDialog = DialogUtil.createAlertDialog(
					this, this, null, null,
					String.format(
							getString(ResourceHelper.getResourceId(this, "zclicker_ids_conf_gps_permission", ResourceType.STRING)),
							appName),
					ResourceHelper.getResourceId(this, "zclicker_ids_lbl_ok", ResourceType.STRING),
					ResourceHelper.getResourceId(this, "zclicker_ids_lbl_dont_allow", ResourceType.STRING));

			if (locationPermissionDialog != null) {
				// Not cancelable, so the user has to press a button; only a button click reaches
				// onClick and lets onboarding continue.
				locationPermissionDialog.setCancelable(false);
				locationPermissionDialog.show();
			}
		}
	}

	/**
	 * This method will show a dialog telling that the location services are disabled,
	 * with a shortcut to the settings.
	 */
	public final void showLocationServicesDialog() {
		// Positive is labelled OK and negative Settings; onClick finishes onboarding for either
		// and opens location settings for the negative one.
		locationServicesDialog = DialogUtil.createAlertDialog(
				this, this, null, null,
				getString(ResourceHelper.getResourceId(this, "zclicker_ids_err_msg_location_services_disabled_android_clicker_unset_or_authorized", ResourceType.STRING)),
				ResourceHelper.getResourceId(this, "zclicker_ids_lbl_ok", ResourceType.STRING),
				ResourceHelper.getResourceId(this, "zclicker_ids_lbl_settings", ResourceType.STRING));

		if (locationServicesDialog != null) {
			locationServicesDialog.show();

			// The message view is looked up after show(), once the dialog has built its content
			// views.
			final TextView message = (TextView) locationServicesDialog
					.findViewById(android.R.id.message);

			message.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * This dialog is just a confirmation that the user agrees with the privacy policy.
	 */
	public final void showPrivacyPolicyDialog() {
		// Agree and disagree are handled in the privacy branch of onClick.
		privacyPolicyDialog = DialogUtil.createAlertDialog(
				this, this, null, null,
				getString(ResourceHelper.getResourceId(this, "zclicker_ids_lbl_accept_privacy_policy_confirmation", ResourceType.STRING)),
				ResourceHelper.getResourceId(this, "zclicker_ids_lbl_agree", ResourceType.STRING),
				ResourceHelper.getResourceId(this, "zclicker_ids_lbl_disagree", ResourceType.STRING));

		if (privacyPolicyDialog != null) {
			privacyPolicyDialog.setCancelable(false);
			privacyPolicyDialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Leaving by back also marks the clicker as not started and resets the zipped flag on the
		// shared log instance.
		BookmarkClicker.setClickerStarted(false);
		//reset zip log
		ZipLogs.getInstance().zipped = false;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		final boolean positiveAction = (which == DialogInterface.BUTTON_POSITIVE);

		// Dialogs are told apart by comparing against the stored fields, so every show method must
		// assign its field before a click can arrive.
		if (dialogInterface.equals(locationPermissionDialog)) {
			completeOnboarding(positiveAction);
		} else if (dialogInterface.equals(locationServicesDialog)) {
			OnboardingPrefs.getInstance().markShown(this, "pref_location_onboarding_already_shown");
			OnboardingPrefs.getInstance().markLocationErrorShown(this);
			// Either button ends onboarding after both prefs are recorded; the negative (Settings)
			// button additionally opens the system location settings.
			finishOnboarding();

			if (which == AlertDialog.BUTTON_NEGATIVE) {
				// Settings
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		} else if (dialogInterface.equals(privacyPolicyDialog)) {

			// After agreeing, a permission page follows only when runtime permissions apply and
			// camera or location onboarding is still pending; otherwise onboarding ends. The
			// return stops any fall-through.
			if(which == AlertDialog.BUTTON_POSITIVE) {
				OnboardingPrefs.getInstance().markShown(this, "pref_rvs_logs_onboarding_already_shown");
				final boolean showCamera = OnboardingPrefs.getInstance().shouldShowCameraOnboarding(this);
				final boolean showLocation = OnboardingPrefs.getInstance().shouldShowLocationOnboarding(this);

				if (AppEnvironment.needsRuntimePermissions() && (showCamera || showLocation)) {
					showNextPage();
				} else {
					finishOnboarding();
				}
				return;
			} else if(which == AlertDialog.BUTTON_NEGATIVE){
				// Disagreeing opens a non-cancelable alert; its click, handled in the last branch,
				// closes this activity.
				mustAcceptDialog = DialogUtil.createAlertDialog(
						this, this, null,
						getString(ResourceHelper.getResourceId(this, "zclicker_ids_lbl_must_accept_privacy_policy_alert", ResourceType.STRING)));
				if (mustAcceptDialog != null) {
					mustAcceptDialog.setCancelable(false);
					mustAcceptDialog.show();
				}
				return;
			}
		}else if(dialogInterface.equals(mustAcceptDialog)) {
			mustAcceptDialog.dismiss();
			// When the app is enabled, the whole task is removed; otherwise only this activity
			// finishes. Either way, the clicker is then marked as not started.
			if (AppEnvironment.isAppEnabled()) {
				finishAndRemoveTask();
			} else {
				finish();
			}
			BookmarkClicker.setClickerStarted(false);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Get onboarding page contents.
		final ArrayList onboardingIds = intent.getParcelableArrayListExtra("onboarding_content");

		// A missing or empty page list skips onboarding entirely, and no layout is ever set.
		if (onboardingIds == null || onboardingIds.size() == 0) {
			finishOnboarding();
		} else {
			// The theme is set before setContentView so that the layout inflates with it.
			setTheme(ResourceHelper.getResourceId(this, "zclicker_DefaultTheme", ResourceType.STYLE));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_onboarding", ResourceType.LAYOUT));

			viewPager = (OnboardingViewPager) findViewById(ResourceHelper.getResourceId(this, "zclicker_onboarding_viewpager", ResourceType.VIEW));
			final OnboardingPagerAdapter viewPagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager(), onboardingIds);
			viewPager.setAdapter(viewPagerAdapter);
			viewPager.addOnPageChangeListener(this);

			// set indicator for onboarding pages.
			final int indicatorCount = onboardingIds.size();
			indicatorContainer = (LinearLayout) findViewById(ResourceHelper.getResourceId(this, "zclicker_onboarding_page_indicator", ResourceType.VIEW));

			// Each page gets one indicator, and they are all created unselected before the first
			// is switched on.
			indicators = new ImageView[indicatorCount];
			if(indicatorCount > 0) {
				final int indicatorMargin = (int) getResources().getDimension(ResourceHelper.getResourceId(this, "zclicker_onboarding_page_indicator_margin", ResourceType.DIMENSION));
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				// One LayoutParams instance is shared by all indicators, giving each the same left
				// and right margin and no vertical margin.
				params.setMargins(indicatorMargin, 0, indicatorMargin, 0);

				for (int i = 0; i < indicatorCount; i++) {
					indicators[i] = new ImageView(this);
					indicators[i].setImageDrawable(getResources().getDrawable(ResourceHelper.getResourceId(this, "zclicker_onboarding_page_indicator_unselected", ResourceType.DRAWABLE)));
					indicators[i].setLayoutParams(params);
					indicatorContainer.addView(indicators[i]);
				}
				updateIndicator(indicators[0], true);
				indicatorContainer.setVisibility(View.VISIBLE);
			} else {
				indicatorContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		onboardingVisible = false;
	}

	@Override
	public void onPageScrollStateChanged(final int state) {

	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset,
							   final int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(final int position) {
		// With 3 pages and position 1, indicators 0 and 2 show unselected and indicator 1
		// selected.
		for (int i = 0; i < indicators.length; i++) {
			updateIndicator(indicators[i], (i == position));
		}
		// Swiping is only enabled on the first page.
		viewPager.setPagingEnabled(position == 0);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Code 2 matches showLocationPermissionDialog and code 1 matches the camera request sent
		// by the receiver.
		switch (requestCode) {
			case 2: {
				// An empty results array, as for an interrupted request, counts as denied.
				final boolean granted = grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED;
				completeOnboarding(granted);
				break;
			}
			case 1: {
				// The camera answer is not checked: camera onboarding is marked shown either way,
				// then the location page follows only if it is still pending.
				OnboardingPrefs.getInstance().markShown(this, "pref_camera_onboarding_already_shown");
				final boolean showLocation = OnboardingPrefs.getInstance().shouldShowLocationOnboarding(this);
				if (showLocation) {
					showNextPage();
				} else {
					finishOnboarding();
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the permission dialog is still up on return but the GPS provider is off, it is
		// swapped for the services dialog.
		if (locationPermissionDialog != null && locationPermissionDialog.isShowing() && !GpsLocationTracker.isGpsProviderEnabled(this)) {
			locationPermissionDialog.dismiss();
			showLocationServicesDialog();
		}
		onboardingVisible = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Register for receiving the permission request broadcasts.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("broadcast_ask_camera_permission");
		filter.addAction("broadcast_ask_location_permission");
		filter.addAction("broadcast_ask_rvs_logs_permission");
		receiver = new PermissionRequestReceiver();
		// A new receiver is registered on each start and removed in onStop, so page broadcasts are
		// handled only while this activity is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	@Override
	public void onStop() {
		super.onStop();

		if(receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Receives the broadcasts asking for the camera, location or RVS logs permission,
	 * to display the matching permission request to the user.
	 */
	public final class PermissionRequestReceiver extends BroadcastReceiver {
		/**
		 * Holds the enclosing activity, which receives the permission results and shows the
		 * dialogs.
		 */
		public OnboardingActivity activity;

		private PermissionRequestReceiver() {
			this.activity = OnboardingActivity.this;
		}

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The camera request uses request code 1. The location broadcast shows the permission
			// prompt only when the GPS provider is on, and the services alert otherwise. The log
			// broadcast shows the privacy policy dialog.
			if ("broadcast_ask_camera_permission".equals(action)) {
				PermissionUtil.requestPermission(
						Manifest.permission.CAMERA,
						1,
						activity);
			} else if ("broadcast_ask_location_permission".equals(action)) {
				if (GpsLocationTracker.isGpsProviderEnabled(activity)) {
					activity.showLocationPermissionDialog();
				} else {
					activity.showLocationServicesDialog();
				}
			} else if ("broadcast_ask_rvs_logs_permission".equals(action)) {
				showPrivacyPolicyDialog();
			}
		}

		@Override
		public final IBinder peekService(final Context context, final Intent intent) {
			// Delegates to the default implementation without change.
			return super.peekService(context, intent);
		}
	}
}
