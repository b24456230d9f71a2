package jp.co.velralio.tamago.clicker.view.dialog;

import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.Link;

/**
 * Dialog to show/select category list.
 */
public final class CategoryDialog extends DialogFragment
        implements DialogInterface.OnClickListener, View.OnClickListener,
        AddCategoryDialog.AddCategoryListener {

    /**
     * Tag identifying this dialog.
     */
    public static final String TAG = CategoryDialog.class.getSimpleName();

    /**
     * Layout containing category spinner.
     */
    public LinearLayout spinnerLayout;

    /**
     * Spinner to select category.
     */
    public Spinner categorySpinner;

    /**
     * List of category items.
     */
    public List<String> categoryNames;

    /**
     * Flag to indicate that the add category dialog was shown.
     */
    public boolean addCategoryDialogShown;

    /**
     * Add category dialog fragment.
     */
    public AddCategoryDialog addCategoryDialog;

    /**
     * Bookmark button.
     */
    public Button bookmarkButton;

    /**
     * Unbookmark button.
     */
    public Button unbookmarkButton;

    /**
     * Adapter for the category spinner.
     */
    public ArrayAdapter<String> categoryAdapter;

    /*
    * Current URL.
    * */
    private String currentUrl;

    /** Link data object(selected). */
    public Link link;

    /**
     * Image button to add new category.
     */
    public ImageButton addCategoryButton;

    /**
     * Interface definition that must be implemented by the containing fragment/activity.
     */
    public interface CategoryListener {

        /**
         * Marks the link with the selected category.
         *
         * @param categoryName name of the target category.
         * @param currentUrl current URL.
         */
        void applyCategory(String categoryName, String currentUrl);

        /**
         * Creates a new bookmark.
         *
         * @param link         new bookmark to save.
         * @param categoryName name of the selected category.
         */
        void applyBookmark(Link link, String categoryName);

        /**
         * Removes the selected bookmark.
         */
        void removeBookmark();
    }


    /**
     * Creates a new instance of the dialog with the required arguments.
     * If the link is null the function returns null.
     *
     * @param link       link to categorize.
     * @param currentUrl current URL.
     * @return a new CategoryDialog instance.
     */
    public static CategoryDialog newInstance(Link link, String currentUrl) {
        // Returns null for a null link, so callers must check the result; every created dialog
        // therefore carries a link, which onCreateDialog and onClick rely on. currentUrl is stored
        // only when non-empty, so onCreate reads null for an empty URL.
        CategoryDialog fragment = null;
        if (link != null) {
            fragment = new CategoryDialog();
            Bundle args = new Bundle();
            args.putParcelable("link", link);

            if (StringUtil.isNotEmpty(currentUrl)) {
                args.putString("currentUrl", currentUrl);
            }
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Enables/disables the action buttons.
     *
     * @param enabled if the buttons should be enabled.
     */
    private void setControlsEnabled(boolean enabled) {
        if (categorySpinner != null) {
            categorySpinner.setEnabled(enabled);
        }
        if (bookmarkButton != null) {
            bookmarkButton.setEnabled(enabled);
        }
    }

    /**
     * Displays the add category dialog.
     *
     * @param input initial text to display.
     */
    private void showAddCategoryDialog(String input) {
        // Hides this dialog first (Android 9 or later only), and onCategoryAdded or
        // onCategoryCancelled shows it again. The target fragment is how the new dialog reports
        // back through AddCategoryListener.
        setDialogVisible(true);

        addCategoryDialog = AddCategoryDialog.newInstance(input);
        addCategoryDialog.setTargetFragment(CategoryDialog.this, 0);
        addCategoryDialog.show(this.getFragmentManager(), AddCategoryDialog.TAG);
    }

    /**
     * Hides the category dialog while the add category dialog is displayed and shows it again
     * afterwards (Android 9 or later only).
     *
     * @param visible true while the add category dialog is displayed, which hides this dialog;
     *                false shows this dialog again.
     */
    private void setDialogVisible(boolean visible) {
      // On earlier versions nothing changes, and this dialog stays visible underneath the
      // add-category dialog. Nothing changes either while getDialog() does not exist yet.
      if (AppEnvironment.isAndroid9OrLater() && getDialog() != null) {
        if (visible) {
            getDialog().hide();
        } else {
            getDialog().show();
        }
      }
    }

    /**
     * Adds your implementation of the DialogInterface.OnClickListener interface to this dialog.
     *
     * @param dialog the dialog that received the click.
     * @param which  the button that was clicked (e.g. BUTTON1) or the position of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the cancel button acts here. The action buttons in the custom layout go through
        // onClick(View).
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Adds your implementation of the AddCategoryDialog.AddCategoryListener interface to this dialog.
     *
     * @param input String entered or generated by the AddCategoryDialog instance
     */
    @Override
    public void onCategoryAdded(String input) {
        // Shows again the dialog that was hidden by showAddCategoryDialog.
        setDialogVisible(false);
        addCategoryDialogShown = false;

        // do not use contains() method, since it only compares case-sensitive.
        int index = -1;
        // Reuses an existing entry that matches regardless of case. For example, with "News"
        // listed, the input "news" selects "News" and adds nothing.
        for (int i = 0; i < categoryNames.size(); i++) {
            String categoryName = categoryNames.get(i);
            if (categoryName.equalsIgnoreCase(input)) {
                index = i;
                break;
            }
        }

        // Only a name with no case-insensitive match is appended. getPosition compares exactly, so
        // it finds the entry just appended.
        if (index == -1) {
            categoryNames.add(input);
            categoryAdapter.notifyDataSetChanged();
            index = categoryAdapter.getPosition(input);
        }

        categorySpinner.setSelection(index);
        // The list now has at least one entry, so the controls that were disabled for an empty
        // list are turned back on.
        setControlsEnabled(true);
    }

    /**
     * Adds your implementation of the AddCategoryDialog.AddCategoryListener interface to this dialog.
     */
    @Override
    public void onCategoryCancelled() {
        // Shows again the dialog that was hidden by showAddCategoryDialog.
        setDialogVisible(false);
        addCategoryDialogShown = false;

        // if there is no category available, there is no more dialog use, close it.
        if (categoryNames == null || categoryNames.isEmpty()) {
            dismiss();
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v the view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Clicks do nothing unless the target fragment implements CategoryListener.
        if (!(getTargetFragment() instanceof CategoryListener)) {
            return;
        }

        CategoryListener listener = (CategoryListener) getTargetFragment();
        // Set to the empty string when the spinner has no selected item.
        String selectedCategory = categorySpinner.getSelectedItem() != null ? categorySpinner.
                getSelectedItem().
                toString() : "";

        FragmentActivity activity = getActivity();
        Dialog dialog = getDialog();

        int viewId = v.getId();

        /*
        *To check onclick target view.
        * */
        if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_addIcon",
                ResourceType.VIEW)) { // add category button
            // The flag is saved in onSaveInstanceState so that onCreate can reopen the
            // add-category dialog after recreation.
            showAddCategoryDialog(null);
            addCategoryDialogShown = true;
        } else if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_bookmarkButton",
                ResourceType.VIEW)) { // bookmark button
            boolean shouldDisplayConfirmation = false;

            /*
            *A categorized link saved under another URL needs confirmation.
            * */
            if (link.hasCategory()) {
                // The saved URL takes precedence over the original one. For example, with savedUrl
                // empty, url "a" and currentUrl "b", confirmation is required.
                String url = StringUtil.isNotEmpty(link.savedUrl) ? link.savedUrl : link.url;
                shouldDisplayConfirmation = !url.equals(currentUrl);
            }

            String.format("shouldDisplayConfirmation: %b, hasCategory: %b, " +
                            "currentUrl: %s, originalUrl: %s, savedUrl: %s",
                    shouldDisplayConfirmation,
                    link.hasCategory(),
                    currentUrl,
                    link.url,
                    link.savedUrl
            );

            // When confirmation is needed, nothing is written to the store here. applyCategory
            // receives the choice and the current URL instead.
            if (shouldDisplayConfirmation) {
                listener.applyCategory(selectedCategory, currentUrl);

                if (dialog != null) {
                    getDialog().dismiss();
                }
            } else {
                // The store is written first, and the in-memory link changes only when the write
                // succeeds.
                boolean isSuccess = LinkCategoryStore.addLinkToCategory(activity, selectedCategory, link, currentUrl);

                if (isSuccess) {
                    // update category info before call bookmark listener.
                    link.categoryName = selectedCategory;
                    link.savedUrl = currentUrl;

                    listener.applyBookmark(link, selectedCategory);

                    if (dialog != null) {
                        getDialog().dismiss();
                    }
                } else {

                    /*
                    *Saving failed: report lack of disk space (under 1 MB) or a database error.
                    * */
                    if (ClickerStorage.getAvailableStorageBytes() < 1048576L) {
                        // 1048576 bytes is 1024 × 1024, or 1 MB. Below that, the failure is
                        // reported as lack of disk space; otherwise it is reported as a database
                        // write error. The dialog stays open in both cases.
                        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId
                                (getActivity(), "zclicker_ids_err_msg_no_disk_space",

                                        ResourceType.STRING)));
                    } else {
                        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId
                                (getActivity(), "zclicker_ids_err_msg_cannot_write_db",

                                        ResourceType.STRING)));
                    }
                }
            }
        } else if (viewId == ResourceHelper.getResourceId(getActivity(), "zclicker_unbookmarkButton",
                ResourceType.VIEW)) {
            // The result of the delete is not checked. The link is cleared and the listener is
            // called either way.
            LinkCategoryStore.deleteByLink(activity, link);

            // update category info before call unbookmark listener.
            link.categoryName = null;
            link.savedUrl = null;
            listener.removeBookmark();

            if (dialog != null) {
                getDialog().dismiss();
            }
        }
    }

    /**
     * Called when the category dialog is initially created.
     *
     * @param savedInstanceState If saved state is present the dialog restores its state from the
     *                           previous instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created through newInstance, the arguments always hold a non-null link.
        Bundle args = getArguments();

        // read link data object.
        link = args.getParcelable("link");

        //  read current URL.
        currentUrl = args.getString("currentUrl");

        if (savedInstanceState != null) {
            addCategoryDialogShown = savedInstanceState.getBoolean("hasAddCatDialog");

            if (addCategoryDialogShown) {
                // Any add-category dialog left over from before recreation is dismissed and a new
                // one is shown with the saved text. This way addCategoryDialog and its target
                // fragment refer to this instance.
                AddCategoryDialog dialog = (AddCategoryDialog) getFragmentManager().findFragmentByTag
                        (AddCategoryDialog.TAG);

                if (dialog != null) {
                    dialog.dismiss();
                }
                showAddCategoryDialog(savedInstanceState.getString("categoryText"));
            }
        }
    }

    /**
     * Called when a new instance of the dialog is created.
     *
     * @param savedInstanceState If saved state is present the dialog restores its state from the
     *                           previous instance.
     * @return a new dialog built with the specified parameters.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder;
        // The custom style is applied only on Android 9 or later.
        if (AppEnvironment.isAndroid9OrLater()) {
            builder = new AlertDialog.Builder(activity,
                    ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        View view = LayoutInflater.from(activity).inflate(ResourceHelper.getResourceId
                        (getActivity(), "zclicker_dialog_setcategory", ResourceType.LAYOUT),

                null);

        spinnerLayout = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_spinnerLayout", ResourceType.VIEW));
        categorySpinner = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_categoryList", ResourceType.VIEW));

        // get category list from the category store
        categoryNames = new ArrayList<>();

        // Categories with empty names are skipped. A null result from the store leaves the list
        // empty.
        List<Category> categories = CategoryStore.getCategories(activity);
        if (categories != null) {
            for (Category c : categories) {
                if (!c.name.isEmpty()) {
                    categoryNames.add(c.name);
                }
            }
        }

        categoryAdapter = new ArrayAdapter<String>(this.getActivity(),
                ResourceHelper.getResourceId(getActivity(), "zclicker_dialog_category_spinner_item",

                        ResourceType.LAYOUT), categoryNames) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The colors are set on every call because dropdown rows may be reused through
                // convertView. The cast holds because the root of simple_spinner_dropdown_item is
                // a CheckedTextView.
                View view = super.getDropDownView(position, convertView, parent);
                CheckedTextView textView = (CheckedTextView) view;

                textView.setTextColor(getActivity().getColor(ResourceHelper.getResourceId
                        (getActivity(), "zclicker_adaptive_foreground", ResourceType.COLOR)));

                textView.setBackgroundColor(getActivity().getColor(ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webtab_bg_color", ResourceType.COLOR)));

                return textView;
            }
        };
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // setup add category button.
        addCategoryButton = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_addIcon", ResourceType.VIEW));
        addCategoryButton.setOnClickListener(this);


        categorySpinner.setAdapter(categoryAdapter);

        // Preselects the link's current category. Without one, the last entry is preselected.
        if (link.hasCategory()) {
            categorySpinner.setSelection(categoryAdapter.getPosition(link.categoryName));
        } else {
            categorySpinner.setSelection(categoryNames.size() - 1);
        }

        // setup bookmark button
        bookmarkButton = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_bookmarkButton", ResourceType.VIEW));
        bookmarkButton.setOnClickListener(this);

        // setup unbookmark button
        unbookmarkButton = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_unbookmarkButton", ResourceType.VIEW));
        unbookmarkButton.setOnClickListener(this);

        // A link with no category has nothing to unbookmark.
        if (!link.hasCategory()) {
            unbookmarkButton.setEnabled(false);
        }

        // With no categories, selecting and bookmarking are disabled until onCategoryAdded enables
        // them again.
        if (categorySpinner.getCount() <= 0) {
            setControlsEnabled(false);
        }

        builder.setView(view);
        builder.setTitle(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_collection",

                ResourceType.STRING));

        builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(),
                "zclicker_ids_lbl_cancel", ResourceType.STRING), this);

        AlertDialog create = builder.create();
        // Only the cancel button or the back key closes the dialog.
        create.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            // The window size is set after create() so that it wraps its content on Android 9 or
            // later.
            create.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return create;
    }

    /**
     * Called when the fragment is no longer in use. This is called after onStop and before onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        spinnerLayout.removeView(categorySpinner);
    }

    /**
     * Called to retrieve per-instance state before the fragment is killed so that the state
     * can be restored in onCreate(Bundle).
     *
     * @param bundle a bundle where the instance state will be stored.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Restored in onCreate, together with the typed text, to reopen the add-category dialog.
        bundle.putBoolean("hasAddCatDialog", addCategoryDialogShown);

        if (addCategoryDialog != null) {
            bundle.putString("categoryText", addCategoryDialog.getInputText());
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // With no categories yet, the add-category dialog opens immediately. For an empty list,
        // the flag stops it from reopening on every onStart.
        if (categoryNames == null || categoryNames.isEmpty() && !addCategoryDialogShown) {
            showAddCategoryDialog(null);
            addCategoryDialogShown = true;
        }
    }
}
