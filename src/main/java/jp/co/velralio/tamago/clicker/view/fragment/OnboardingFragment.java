/*
 * Shows one onboarding page: a description, an optional privacy policy link, and an accept button
 * that sends a local broadcast with a configured action. The text arguments are string resource
 * names, resolved when the view is created. With a link shown, the button's enabled state follows
 * acceptEnabled, which the privacy policy screen sets through its result and which survives
 * recreation through saved state. Without a link, accept is enabled at once. newInstance returns
 * null for an empty description, so callers must handle null.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

/**
 * Onboarding page with a description, an optional privacy policy link and a button.
 */
public class OnboardingFragment extends Fragment
{
    private static final String TAG = OnboardingFragment.class.getSimpleName();
    
	private String descriptionText;
	private String buttonText;
	private String urlLinkText;
	private String broadcastManagerId;
	private Button button;

	/**
	 * This starts false and turns true when there is no link or when the privacy policy result
	 * allows it. It is saved under "accept_enabled".
	 */
	private boolean acceptEnabled = false;


	/**
	 * Factory method that creates the instance.
	 * @param descriptionText string resource name of the description
	 * @param buttonText string resource name of the button label
	 * @param broadcastManagerId action of the broadcast sent on button click
	 * @param urlLinkText string resource name of the privacy policy link
	 * @return the new {@link OnboardingFragment}, or null if there is no description
	 */
	public static OnboardingFragment newInstance(String descriptionText, String buttonText, String broadcastManagerId, String urlLinkText)
	{
		// Only the description is checked here, so the button text, action and link may be null
		// and are simply hidden later.
		if (StringUtil.isNotEmpty(descriptionText))
		{
			OnboardingFragment fragment = new OnboardingFragment();
			Bundle args = new Bundle();
			args.putString("description_text", descriptionText); //$NON-NLS-1$
			args.putString("button_text", buttonText); //$NON-NLS-1$
			args.putString("button_broadcast_manager_id", broadcastManagerId); //$NON-NLS-1$
			args.putString("url_link_text", urlLinkText); //$NON-NLS-1$
			// The values go in as arguments because the framework restores a fragment's arguments
			// when it recreates the fragment through its no-argument constructor.
			fragment.setArguments(args);
			return fragment;
		}
		else
		{
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1, which this fragment uses to launch the privacy policy, is handled,
		// and only with this exact result code and non-null data. A missing extra reads as false
		// and disables the button.
		if (requestCode == 1 && resultCode == 1048577 && data != null)
		{
			// Before the view exists the button is null, and the result is then ignored without
			// updating acceptEnabled.
			if (button != null)
			{
				acceptEnabled = data.getBooleanExtra("EXTRA_KEY_ENABLE_ACCEPT", false);
				button.setEnabled(acceptEnabled);
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if (args != null)
		{
			descriptionText = args.getString("description_text"); //$NON-NLS-1$
			buttonText = args.getString("button_text"); //$NON-NLS-1$
			broadcastManagerId = args.getString("button_broadcast_manager_id"); //$NON-NLS-1$
			urlLinkText = args.getString("url_link_text"); //$NON-NLS-1$
		}
		if (savedInstanceState != null)
		{
			// Restoring this before onCreateView runs lets the button come back in the state the
			// user had reached.
			acceptEnabled = savedInstanceState.getBoolean("accept_enabled", false); //$NON-NLS-1$
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Without this, a recreated fragment would start with acceptEnabled false again while a
		// link is shown.
		outState.putBoolean("accept_enabled", acceptEnabled); //$NON-NLS-1$
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View fragmentView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_onboarding", ResourceType.LAYOUT), container, false);		 //$NON-NLS-1$

		final Context activity = getActivity();
		final TextView descriptionTextView = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId(activity, "zclicker_onboarding_text", ResourceType.VIEW));
		final TextView urlLinkTextView = (TextView) fragmentView.findViewById(ResourceHelper.getResourceId(activity, "zclicker_onboarding_url_text", ResourceType.VIEW));

		if (StringUtil.isNotEmpty(descriptionText))
		{
			descriptionTextView.setText(activity.getString(ResourceHelper.getResourceId(activity, descriptionText, ResourceType.STRING)));
			descriptionTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			descriptionTextView.setVisibility(View.GONE);
		}
		
		if (StringUtil.isNotEmpty(urlLinkText))
		{
			urlLinkTextView.setText(activity.getString(ResourceHelper.getResourceId(activity, urlLinkText, ResourceType.STRING)));
			urlLinkTextView.setVisibility(View.VISIBLE);
			urlLinkTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // The settings are read on each click, and the URL falls back to "about:blank"
                    // when the key is missing.
                    String settingJson = (String) ResourceHelper.readRawResource(getActivity(), "zclicker_settings");
                    String url = JsonConfig.getString(settingJson, "PrivacyPolicyURL", "about:blank");

                    // Open privacy policy.
                    Intent intent = new Intent(getActivity(), WebDisplayActivity.class);
                    intent.setData(Uri.parse(url));
                    intent.putExtra("KEY_CUSTOM_TITLE", getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_privacy_policy", ResourceType.STRING)));
                    intent.putExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", false);
                    // The current accept state is passed along, so the opened screen receives it
                    // as EXTRA_KEY_ENABLE_DONE.
                    intent.putExtra("EXTRA_KEY_ENABLE_DONE", acceptEnabled);
                    intent.putExtra("EXTRA_KEY_FROM_PRIVACY_POLICY", true);
                    // Request code 1 matches the check in onActivityResult, which is how the
                    // returned accept state is picked up.
                    startActivityForResult(intent, 1);

				}
			});
			// With a link, accept starts disabled until the privacy policy screen returns
			// EXTRA_KEY_ENABLE_ACCEPT as true. The result is kept across view creation.
		}
		else
		{
			// With no link there is nothing to read first, so accept is enabled right away,
			// overriding any restored value.
			acceptEnabled = true;
			urlLinkTextView.setVisibility(View.GONE);			
		}

		button = (Button) fragmentView.findViewById(ResourceHelper.getResourceId(activity, "zclicker_onboarding_btn", ResourceType.VIEW)); //$NON-NLS-1$
		// The button is shown only when both a label and an action are given, and otherwise it
		// stays hidden and no broadcast can be sent.
		if (StringUtil.isNotEmpty(buttonText) && StringUtil.isNotEmpty(broadcastManagerId))
		{
			button.setText(activity.getString(ResourceHelper.getResourceId(activity, buttonText, ResourceType.STRING)));
			
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The intent carries only the configured action and no extras. Sent through
					// LocalBroadcastManager, it reaches only receivers registered in this process
					// for that action.
					Intent intent = new Intent(broadcastManagerId);
			
					LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
					manager.sendBroadcast(intent);
				}
			});
			button.setVisibility(View.VISIBLE);
			// This reflects acceptEnabled when the view is created, and later results update it in
			// onActivityResult.
			button.setEnabled(acceptEnabled);
		}
		else
		{
			button.setVisibility(View.GONE);
		}
		
        return fragmentView;
    }
}
