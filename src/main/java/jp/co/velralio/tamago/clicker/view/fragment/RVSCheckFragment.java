/*
 * Inflates the RVS server check layout and tints its message text view with the font color from
 * PreferenceHelper; the screen holds no other logic or state.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * Fragment for showing the RVS server check screen.
 * @see Fragment
 */
public final class RVSCheckFragment extends Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout and view ids are resolved by name at runtime through ResourceHelper, so these
        // resource names must exist in the app's resources.
        View superView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_rvsservercheck", ResourceType.LAYOUT), container, false);

        TextView rvsServerCheckTextView = (TextView)superView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_rvsServerCheckTextView", ResourceType.VIEW));
        rvsServerCheckTextView.setTextColor(PreferenceHelper.getFontColor(getActivity()));

        return superView;
    }
}
