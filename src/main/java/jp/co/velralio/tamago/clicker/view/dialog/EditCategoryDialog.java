package jp.co.velralio.tamago.clicker.view.dialog;

import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * Dialog to show option of category to rename or delete.
 */
public final class EditCategoryDialog extends DialogFragment implements
        DialogInterface.OnClickListener,
        View.OnClickListener {

    /**
     * Tag identifying this dialog.
     */
    public static final String TAG = EditCategoryDialog.class.getSimpleName();

    /**
     * Target category name.
     */
    public String categoryName;

    /**
     * Implement by containing Fragments to receive events from EditCategoryDialog instances.
     */
    public interface EditCategoryListener {

        /**
         * Renames the current category.
         *
         * @param categoryName the old category name.
         */
        void onRename(String categoryName);

        /**
         * Removes the current category.
         *
         * @param categoryName name of the category to be deleted.
         */
        void onDelete(String categoryName);
    }

    /**
     * Android Alert dialog allowing user to rename or delete category.
     */
    public AlertDialog dialog = null;

    /**
     * Creates a new instance of the dialog with the input text.
     * If the input is null or empty no arguments are set.
     *
     * @param catName target category to delete or rename.
     * @return a new EditCategoryDialog instance.
     */
    public static EditCategoryDialog newInstance(String catName) {

        // Arguments are set only for a non-null, non-empty name. Without them, categoryName
        // stays null and the title is formatted with null.
        EditCategoryDialog dialog = new EditCategoryDialog();

        if (catName != null && !catName.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("categoryName", catName);
            dialog.setArguments(args);
        }
        return dialog;
    }

    /**
     * Adds your implementation of the DialogInterface.OnClickListener interface to this dialog.
     *
     * @param dialog the dialog that received the click.
     * @param which  the button that was clicked (e.g. BUTTON1)
     *               or the position of the item clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v the view that was clicked.
     */
    @Override
    public void onClick(View v) {
        EditCategoryListener listener = null;

        // A target fragment that does not implement EditCategoryListener gets no callback, but the
        // dialog is still dismissed.
        if (getTargetFragment() instanceof EditCategoryListener) {
            listener = (EditCategoryListener) getTargetFragment();
        }

        // To check onclick target view.
        if (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_renameButton",
                ResourceType.VIEW)) {
            if (listener != null) {
                listener.onRename(categoryName);
            }
        } else if (v.getId() == ResourceHelper.getResourceId(getActivity(),
                "zclicker_deleteButton", ResourceType.VIEW)) {

            if (listener != null) {
                listener.onDelete(categoryName);
            }
        }

        // Dismisses through the AlertDialog field, which onCreateDialog has already assigned. Any
        // click, including one with no listener, closes the dialog.
        dialog.dismiss();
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
        // Get category name
        if (getArguments() != null) {
            // This reads the name on every creation, so after recreation it comes from the
            // arguments rather than the field.
            categoryName = getArguments().getString("categoryName");
        }

        // load the UI layout
        FragmentActivity activity = getTargetFragment().getActivity();

        AlertDialog.Builder builder;
        if (AppEnvironment.isAndroid9OrLater()) {
            builder = new AlertDialog.Builder(activity,
                    ResourceHelper.getResourceId(activity, "zclicker_AlertStyle",
                            ResourceType.STYLE));
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        View view =
                LayoutInflater.from(activity).
                        inflate(ResourceHelper.getResourceId(getActivity(),
                                "zclicker_dialog_editcategory", ResourceType.LAYOUT), null);

        Button btn = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_renameButton", ResourceType.VIEW));
        btn.setOnClickListener(this);

        btn = view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_deleteButton", ResourceType.VIEW));
        btn.setOnClickListener(this);

        builder.setView(view);

        // The title string takes the category name as its format argument.
        String buttonTitle = String.format(getString(ResourceHelper.getResourceId(getActivity(),
                "zclicker_ids_lbl_title_edit_category", ResourceType.STRING)),
                categoryName);

        builder.setTitle(buttonTitle);
        builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(),
                "zclicker_ids_lbl_cancel", ResourceType.STRING),
                this);

        dialog = builder.create();
        // Only the rename, delete and cancel buttons or the back key close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

}
