/*
 * Shows the user's bookmark categories as a grid of tiles and lets the user open, rename or delete
 * one. The adapter and every callback share the categories list. reloadCategories clears that list
 * and refills it from CategoryStore and LinkCategoryStore, giving each kept category its link
 * count and up to three recent page IDs, then refreshes the grid once the view exists. A long
 * press records selectedPosition and opens EditCategoryDialog. Its rename and delete callbacks
 * lead to RenameCategoryDialog or a confirmation alert, whose results act on the category at that
 * position and then reload the list.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.bookmark.CategoryAdapter;
import jp.co.velralio.tamago.clicker.view.dialog.EditCategoryDialog;
import jp.co.velralio.tamago.clicker.view.dialog.RenameCategoryDialog;

/**
 * Fragment showing all category shortcuts to the user.
 *
 */
public final class CategoriesFragment extends Fragment implements DialogInterface.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        EditCategoryDialog.EditCategoryListener, RenameCategoryDialog.OnRenameListener {

    /** Fragment identifier tag. */
    public static final String TAG = CategoriesFragment.class.getSimpleName();

    /** Shows available category shortcuts. */
    public GridView gridView;

    /** Adapter managing the list of categories. */
    public CategoryAdapter adapter;

    /** Displays a message in case there is no category (enabled if required). */
    public TextView emptyLabel;

    /** List of all existing categories. */
    public List<Category> categories = new ArrayList<>();

    /** Index of last category selected via long press. */
    public int selectedPosition;

    /** Bookmarks fragment opened for the tapped category. */
    public Fragment bookmarksFragment;

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_categories", ResourceType.LAYOUT), container, false);
        // The adapter is given the current categories list, which reloadCategories later clears
        // and refills in place before calling notifyDataSetChanged. onCreate runs before this
        // method, so a list restored there is the one passed here.
        adapter = new CategoryAdapter(getActivity(), categories);
        Point dispSize = ScreenUtil.getDisplaySize(getActivity());
        int spacing = getResources().getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(), "zclicker_categories_grid_vertical_space", ResourceType.DIMENSION));
        dispSize = ScreenUtil.getDisplaySize(getActivity());
        // Tile width is the dimension resource capped at half the display width, so the grid gets
        // at least two columns. For example, on a 1080 px display a 300 px resource stays 300,
        // giving 1080 / 300 = 3 columns, while a 700 px resource is cut to 540, giving 2.
        int preferred_width = Math.min(getResources().getDimensionPixelSize(ResourceHelper.getResourceId(getActivity(), "zclicker_categories_preferred_width", ResourceType.DIMENSION)), dispSize.x >> 1);
        adapter.itemWidth = preferred_width;
        gridView = (GridView) v.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_categoriesGridView", ResourceType.VIEW));
        gridView.setNumColumns(dispSize.x / preferred_width);
        gridView.setVerticalSpacing(spacing);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        emptyLabel = (TextView) v.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_emptyCategoriesLabel", ResourceType.VIEW));
        emptyLabel.setTextColor(PreferenceHelper.getFontColor(getActivity()));
        // This runs only after both views are found, because it toggles the visibility of the grid
        // and of the empty label.
        updateEmptyState();
        return v;
    }

    /**
     * Updates the state of views depending on whether a data set is empty.
     */
    private void updateEmptyState() {
        // Exactly one of the grid and the empty label is visible at a time, and GONE also takes
        // the hidden one out of the layout.
        if (categories.size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        String title = getActivity().getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_collection", ResourceType.STRING));
        // The title is set and the parent tab host's back button hidden only when the current
        // title differs, so coming back to a screen that already has this title skips that work.
        // The parent activity must be a TabHostActivity.
        if (title != null && !title.equals(getActivity().getTitle())) {
            getActivity().setTitle(title);
            TabHostActivity activity = (TabHostActivity) getActivity().getParent();
            ((Button) activity.findViewById(ResourceHelper.getResourceId(activity, "zclicker_backButton", ResourceType.VIEW))).setVisibility(View.GONE);
            activity.updateReturnButton();
        }
        // Reloading on every resume makes the grid match the stores' current contents each time
        // the fragment comes back.
        reloadCategories();
        DebugLogger.logCollectionTab();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DebugLogger.logCategoryLinksTab();
        // The Intent serves only as a carrier. Its extras become the argument Bundle of the new
        // BookmarksFragment, holding the tapped category's name and the allBookmarks flag.
        Intent intent = new Intent();
        intent.putExtra("category", ((Category) adapter.getItem(position)).name);
        intent.putExtra("allBookmarks", true);
        ClickerBaseActivity activity = (ClickerBaseActivity) getActivity();
        bookmarksFragment = new BookmarksFragment();
        bookmarksFragment.setArguments(intent.getExtras());
        // The host activity must be a ClickerBaseActivity, and it is left to display the new
        // fragment.
        activity.onFragmentShown(bookmarksFragment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is remembered because the dialog callbacks carry only a name.
        // onRenameConfirmed and the delete button read the category back from this index.
        selectedPosition = position;
        EditCategoryDialog dialog = EditCategoryDialog.newInstance(categories.get(position).name);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), EditCategoryDialog.TAG);
        // Returning true consumes the long press, so the grid does not also report an item click.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRename(String name) {
        // Called from EditCategoryDialog. Targeting this fragment lets RenameCategoryDialog
        // deliver the new name to onRenameConfirmed.
        RenameCategoryDialog dialog = RenameCategoryDialog.newInstance(name);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), RenameCategoryDialog.TAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDelete(String name) {
        AlertDialog.Builder builder;
        // On Android 9 or later the builder gets a custom style and the window is sized to its
        // content further down. Older versions use the default theme.
        if (AppEnvironment.isAndroid9OrLater()) {
            builder = new AlertDialog.Builder(getActivity(), ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(String.format(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_delete_category", ResourceType.STRING)), name));
        builder.setMessage(String.format(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_delete_category", ResourceType.STRING)), name));
        // This fragment handles both buttons, so the choice arrives in onClick as BUTTON_POSITIVE
        // or BUTTON_NEGATIVE.
        builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_delete", ResourceType.STRING), this);
        builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);
        AlertDialog alert = builder.create();
        // Touching outside the alert does not close it, so the user has to pick one of the two
        // buttons.
        alert.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            Window window = alert.getWindow();
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        alert.show();
    }

    /**
     * Reloads the list of all categories.
     */
    private void reloadCategories() {
        // The list is emptied in place rather than replaced, so the field keeps the same list
        // object the adapter was given.
        categories.clear();
        List<Category> all = CategoryStore.getCategories(getActivity());
        if (all != null) {
            for (Category category : all) {
                List<Link> links = LinkCategoryStore.getLinksByCategory(getActivity(), category.id);
                // Categories with an empty name are left out of the grid.
                if (!category.name.isEmpty()) {
                    // sortOrder holds the number of links in the category, and stays 0 when the
                    // store returns null. For example, five links give 5, and the slots are filled
                    // from the last three.
                    category.sortOrder = 0;
                    if (links != null) {
                        category.sortOrder = links.size();
                        storeRecentLinkIds(category, links);
                    }
                    categories.add(category);
                }
            }
        }
        // Before onCreateView there is no adapter or view, as when onCreate loads the first data,
        // so in that case only the list is filled.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /**
     * Stores the page IDs of the three most recent links within the category, whose page
     * thumbnails the category tile shows. The ID's are stored in an array specific to the category.
     *
     * @param category the targeted category.
     * @param links    the lists of links from which to extract the most recent ones.
     */
    private static void storeRecentLinkIds(Category category, List<Link> links) {
        // Slot 0 takes the last link, slot 1 the one before it, and unused slots stay -1; e.g.
        // links [a, b] give {b.pageId, a.pageId, -1}. Requires slots to hold at least three entries.
        for (int i = 0; i < 3; i++) {
            category.slots[i] = -1;
            if ((links.size() - 1 - i) >= 0) {
                category.slots[i] = links.get(links.size() - 1 - i).pageId;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This only empties the in-memory list. Whatever onSaveInstanceState wrote into its Bundle
        // is not affected.
        clearCategories();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast needs categories to be an ArrayList of Parcelable elements. onCreate reads the
        // list back under the same key.
        outState.putParcelableArrayList("categoryParcels", (ArrayList<? extends Parcelable>) categories);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start loads from the stores. A recreated fragment takes the saved list instead,
        // and the stores are next read when onResume reloads.
        if (savedInstanceState == null) {
            clearCategories();
            reloadCategories();
        } else {
            categories = savedInstanceState.getParcelableArrayList("categoryParcels");
        }
    }

    /**
     * Clears the local cache of all categories.
     */
    private void clearCategories() {
        categories.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRenameConfirmed(String name) {
        // The category is looked up by the position recorded in onItemLongClick.
        Category category = categories.get(selectedPosition);
        category.name = name;
        List<Link> links = LinkCategoryStore.getLinksByCategory(getActivity(), category.id);
        if (links != null) {
            storeRecentLinkIds(category, links);
        }
        // reloadCategories clears the list and rebuilds it from CategoryStore, so what is shown
        // afterwards comes from the store's records.
        reloadCategories();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // deleteCategory takes the category name and returns an error text that is empty
                // on success. Any other text shows a write-failure toast.
                String error = CategoryStore.deleteCategory(getActivity(), categories.get(selectedPosition).name);
                if (!error.equals("")) {
                    CategoryStore.getLastError();
                    Toast.makeText(getActivity(), getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)), Toast.LENGTH_SHORT).show();
                }
                // The list is reloaded whether or not the delete failed, so the grid matches the
                // store.
                reloadCategories();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Cancel needs no action because the alert closes itself.
                break;
            default:
                String.format("(%s) action not supported", CategoriesFragment.class.getSimpleName());
        }
    }

}
