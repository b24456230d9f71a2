/*
 * Hosts two child fragments in one layout: a LastClicksFragment in one slot and a
 * CategoriesFragment in the other. Both are added through the child fragment manager the first
 * time the view is built. On each resume it sets the collection title. When it was opened with the
 * from_moremenu argument, it also gives the parent tab host the back title of the more screen.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;

/**
 * Simple container for displaying last click and the entire category list.
 *
 */
public class CollectionsContainerFragment extends Fragment {

    /** Fragment identifier tag. */
    public static final String TAG = CollectionsContainerFragment.class.getSimpleName();

    /** Categories fragment added to the container. */
    public CategoriesFragment categoriesFragment;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_collections_container", ResourceType.LAYOUT), container, false);
        // The child fragments are added once; a view made again, as after Back, keeps the ones
        // the child fragment manager restores.
        int categoriesLayout = ResourceHelper.getResourceId(getActivity(), "zclicker_categoriesLayout", ResourceType.VIEW);
        if (getChildFragmentManager().findFragmentById(categoriesLayout) != null) {
            return v;
        }
        LastClicksFragment lastClicksFragment = new LastClicksFragment();
        // The last-clicks fragment is given the full display width before it is added.
        lastClicksFragment.width = ScreenUtil.getDisplaySize(getActivity()).x;
        categoriesFragment = new CategoriesFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(ResourceHelper.getResourceId(getActivity(), "zclicker_lastClickLayout", ResourceType.VIEW), lastClicksFragment);
        fragmentTransaction.add(categoriesLayout, categoriesFragment);
        // commit only schedules the transaction, so the child fragments are attached after this
        // method returns, not during it.
        fragmentTransaction.commit();
        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getActivity().getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_collection", ResourceType.STRING)));
        // Only whether the from_moremenu key is present matters here; its value is never read.
        if (getArguments() != null && getArguments().containsKey("from_moremenu")) {
            TabHostActivity activity = (TabHostActivity) getActivity().getParent();
            if (activity != null) {
                activity.setBackTitle(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_more_android", ResourceType.STRING)));
            }
        }
    }

}
