/*
 * Inflates the database-migration screen and exposes its progress bar and status text as public
 * fields, so other code can update progress once onCreateView has run; both fields are null before
 * that. getRequiredFreeSpace returns a fixed 1.0.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public final class MigrationFragment extends Fragment {
    public ProgressBar progressBar;
    public TextView statusText;
    
    public static double getRequiredFreeSpace() {
        return 1.0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_dbmigration",
                ResourceType.LAYOUT), container, false);

        progressBar = (ProgressBar) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_migrationProgressBar", ResourceType.VIEW));
        statusText = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_migrationTextView", ResourceType.VIEW));
        // The font color is read from preferences once per inflation, so a later preference change
        // only shows after the view is created again.
        statusText.setTextColor(PreferenceHelper.getFontColor(getActivity()));

        return view;
    }
}
