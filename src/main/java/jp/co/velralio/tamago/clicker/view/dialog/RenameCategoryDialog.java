/*
 * Shows a dialog that renames a category and tells the target fragment the new name. A caller
 * builds it with newInstance, which stores the current name in the arguments. onCreateDialog reads
 * that name back, prefills a text field limited to 32 characters and registers this class as the
 * button and text listener. On Save, onClick passes the text through CategoryStore.trimSpaces,
 * asks CategoryStore.updateCategory to apply the change and then shows an error or calls
 * OnRenameListener.onRenameConfirmed on the target fragment.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;

public final class RenameCategoryDialog extends DialogFragment implements DialogInterface.OnClickListener,
                                                                        TextWatcher{

    /**
     * Set only in onCreateDialog, so getInputText returns null if it is called before the dialog
     * is built.
     */
    public EditText editText;
    public AlertDialog dialog = null;
    /**
     * The name being renamed, read from the arguments; it stays null when newInstance got a null
     * or empty name.
     */
    public String categoryName;
    public static final String TAG = RenameCategoryDialog.class.getSimpleName();

    private String getInputText() {
        if(this.editText == null) {
            return null;
        }
        return editText.getText().toString();
    }

    /**
     * A null or empty name sets no arguments, so the title is formatted with "" and the field
     * starts blank.
     */
    public static RenameCategoryDialog newInstance(String categoryName) {
        RenameCategoryDialog frag = new RenameCategoryDialog();
        if (null == categoryName || categoryName.isEmpty()) {
            return frag;
        }

        Bundle args = new Bundle();
        args.putString("categoryName", categoryName);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:{
                // When the field is missing, getInputText gives null to trimSpaces, and the null
                // check below then ends the click.
                String newCategoryName = CategoryStore.trimSpaces(getInputText());

                // An unchanged name is also dropped here, so no store call is made; the
                // AlertDialog still closes on its button.
                if (null == newCategoryName || newCategoryName.isEmpty() ||
                        newCategoryName.equals(categoryName)){
                    // a new, non-empty category name is needed
                    return;
                }

                // write category to DB here
                int result = CategoryStore.updateCategory(getActivity(), categoryName, newCategoryName);

                // The store's result picks the outcome: -2 shows a duplicate-name alert, -1 shows
                // a storage or write error toast, and any other value counts as success.
                if (result == -2) {
                    // show dialog - duplicate category name
                    DialogUtil.showAlertDialog(getActivity(), new DismissListener(), null, getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_err_msg_duplicate_category",ResourceType.STRING)));

                } else if (result == -1) {
                    // check free disk space (less than 1 MB left)
                    if (ClickerStorage.getAvailableStorageBytes() < 1048576L) {
                        // disk full
                        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_err_msg_no_disk_space",ResourceType.STRING)));
                    } else {
                        // other write error
                        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_err_msg_cannot_write_db",ResourceType.STRING)));
                    }
                } else {
                    // The target fragment must implement OnRenameListener, or this cast throws; a
                    // null target just skips the callback.
                    OnRenameListener listener = (OnRenameListener) getTargetFragment();
                    if (listener != null) {
                        listener.onRenameConfirmed(newCategoryName);
                    }
                }
                break;
            }

            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (null != getArguments()) {
            categoryName = getArguments().getString("categoryName");
        }

        // The dialog is built from the target fragment's activity, so setTargetFragment must be
        // called before the dialog is shown.
        final FragmentActivity activity = getTargetFragment().getActivity();
        AlertDialog.Builder builder = null;
        // On Android 9 and later, the app's alert style and a wrap-content window are used; older
        // versions keep the platform defaults.
        if (AppEnvironment.isAndroid9OrLater()) {
           builder = new AlertDialog.Builder(activity, ResourceHelper.getResourceId(activity,"zclicker_AlertStyle",ResourceType.STYLE));
        } else {
           builder = new AlertDialog.Builder(activity);
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(),"zclicker_dialog_renamecategory",ResourceType.LAYOUT), null);
        editText = (EditText) view.findViewById(ResourceHelper.getResourceId(getActivity(),"zclicker_categoryName",ResourceType.VIEW));

        // Apply 32 character limit to category/folder name.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(32);
        editText.setFilters(FilterArray);

        if(null != categoryName){
            editText.setText(categoryName);
            // Puts the cursor after the prefilled text, e.g. a name of "Work" gives selection
            // index 4.
            editText.setSelection(categoryName.length());
        }
        // The listener is added after the prefill, so setting the initial text does not call
        // onTextChanged.
        this.editText.addTextChangedListener(this);

        builder.setView(view);
        builder.setTitle(String.format(
                getString(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_title_rename_category",ResourceType.STRING)), null == categoryName ? "" : categoryName));
        builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_save_bookmark_action",ResourceType.STRING), this);
        builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(),"zclicker_ids_lbl_cancel",ResourceType.STRING), this);

        dialog = builder.create();
        // Makes the soft keyboard appear with the dialog so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Only the buttons close the dialog, so an outside tap cannot drop the edit.
        dialog.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String inputText = CategoryStore.trimSpaces(this.getInputText());
        // Save is enabled only while the trimmed text is non-empty; e.g. typing only spaces
        // disables it.
        if(null == inputText ||
                true == inputText.equals("")) {
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }else{
            this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
    public interface OnRenameListener {
        public void onRenameConfirmed(String newCategoryName);
    }

    /**
     * Closes the duplicate-name alert and does nothing else.
     */
    private final class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
