/*
 * Shows an update-required message with two buttons. Install opens this app's Play Store page, and
 * later hands control back to the hosting SplashActivity so it can carry on launching. The views
 * are kept in fields so onClick can tell the buttons apart by identity. forceUpdateMode is written
 * to the saved state and read back when the fragment is recreated.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.Constants;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.view.SplashActivity;

/**
 * Simple fragment used to display a message when a new update is required to continue:
 * a link to the Play Store is shown to users.
 *
 */
public final class ForceUpdateFragment extends Fragment implements View.OnClickListener {

    /** Force update mode. */
    public int forceUpdateMode;

    /** Progress bar shown during process. */
    public ProgressBar progressBar;

    /** Message view. */
    public TextView messageView;

    /** Install button. */
    public Button installButton;

    /** Later button. */
    public Button laterButton;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_forceupdate", ResourceType.LAYOUT), container, false);
        progressBar = (ProgressBar) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_forceUpdateProgressBar", ResourceType.VIEW));
        messageView = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_forceUpdateTextView", ResourceType.VIEW));
        messageView.setTextColor(PreferenceHelper.getFontColor(getActivity()));
        installButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_forceupdate_install_btn", ResourceType.VIEW));
        installButton.setOnClickListener(this);
        laterButton = (Button) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_forceupdate_later_btn", ResourceType.VIEW));
        laterButton.setOnClickListener(this);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state the field keeps the value it already holds, which is 0 unless
        // assigned. The stored number is the mode less one and serves as an index into
        // Constants.Feedback.getValues(). For example, mode 2 is saved as 1 and restored as
        // getValues()[1], so the saved mode must be at least 1 to give a valid index.
        if (savedInstanceState != null) {
            forceUpdateMode = Constants.Feedback.getValues()[savedInstanceState.getInt("forceUpdateMode")];
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with onCreate: the value is stored one lower there and used as an array index.
        outState.putInt("forceUpdateMode", forceUpdateMode - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v == installButton) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The store URL is built from this app's package name. setPackage limits the intent to
            // the Play Store app, so no other handler opens it.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } else if (v == laterButton) {
            // The host must be a SplashActivity. Tapping later lets the app carry on through
            // startLaunchFlow without updating.
            SplashActivity  activity = (SplashActivity) getActivity();
            activity.startLaunchFlow();
        }
    }
}
