/*
 * Asks for a new category name and stores it, reporting the result to the target fragment through
 * AddCategoryListener. The save button is enabled only while the trimmed input is non-empty; it is
 * rechecked when the dialog appears and on every text change. Saving inserts through CategoryStore
 * and shows a toast on failure. The cancel button and cancelling the dialog both report
 * onCategoryCancelled. The fragment retains its instance across configuration changes, and
 * onDestroyView keeps the retained dialog from closing when its view is torn down. The target
 * fragment must implement AddCategoryListener, or the casts in the handlers fail.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.controller.store.CategoryStore;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;

public final class AddCategoryDialog extends DialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, TextWatcher {
    public static final String TAG = AddCategoryDialog.class.getSimpleName();

    public AlertDialog dialog = null;
    public EditText nameInput = null;

    public static interface AddCategoryListener
    {
        public void onCategoryCancelled();
        public void onCategoryAdded(String category);
    }

    /**
     * With a null name no arguments are set at all, which is why onCreateDialog checks
     * getArguments() for null.
     */
    public static AddCategoryDialog newInstance(String name) {
        AddCategoryDialog ad = new AddCategoryDialog();
        if (name != null) 
        {
            Bundle args = new Bundle();
            args.putString("textInput", name);
            ad.setArguments(args);
        }
        return ad;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        String text = null;
        if (getArguments() != null) {
            text = getArguments().getString("textInput");
        }

        FragmentActivity activity = getTargetFragment().getActivity();
        AlertDialog.Builder builder;
        if (AppEnvironment.isAndroid9OrLater()) {
            int styleResId = ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE);
            builder = new AlertDialog.Builder(activity, styleResId);
        } else {
            builder = new AlertDialog.Builder(activity);
        }

        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = ResourceHelper.getResourceId(getActivity(), "zclicker_dialog_addcategory", ResourceType.LAYOUT);
        View view = inflater.inflate(layoutId, null);

        nameInput = (EditText) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_categoryText", ResourceType.VIEW));
        InputFilter[] filterArray = new InputFilter[1];
        // Names are limited to 32 characters. The filter is installed before the prefilled text is
        // appended, so a longer prefilled name is also cut to 32.
        filterArray[0] = new InputFilter.LengthFilter(32);
        nameInput.setFilters(filterArray);
        if (text != null) 
        {
            nameInput.setText("");
            nameInput.append(text);
        }

        nameInput.addTextChangedListener(this);

        builder.setView(view);
        builder.setTitle(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_new_category", ResourceType.STRING));
        builder.setMessage(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_enter_new_category", ResourceType.STRING));
        builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_save_bookmark_action", ResourceType.STRING), this);
        builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);

        dialog = builder.create();
        // The soft keyboard is requested whenever the dialog window is shown, so the user can type
        // right away.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // The positive button exists only once the dialog is shown, so the first enable check
        // waits for onShow and does not run here.
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(false);

        if (AppEnvironment.isAndroid9OrLater()) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
    
    @Override
    public void onShow(DialogInterface di)
    {
        updateSaveButton();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroyView()
    {
        // A retained dialog would otherwise be dismissed along with the view during a rotation.
        // Clearing its dismiss message keeps it open for the recreated fragment.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //keep this fragment to recreate dialog when screen re-orientating
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onClick(DialogInterface dialog, final int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
            {
                // Input that trims to empty or null saves nothing and calls no listener, and the
                // dialog closes anyway.
                final String newCategory = CategoryStore.trimSpaces(getInputText());
                if (newCategory != null && !newCategory.isEmpty()) {
                    final long ret = CategoryStore.insertCategory(getActivity(), newCategory);
                    // A return value of -1 means the insert failed. The error message then depends
                    // on free storage: below 1048576 bytes (1 MiB), for example 500000 bytes, the
                    // no-disk-space text is shown, and otherwise the database write error.
                    if (ret != -1)
                    {
                        // A null target skips the callback. A target that does not implement the
                        // interface throws here.
                        AddCategoryListener  listener = (AddCategoryListener) getTargetFragment();
                        if (listener != null) 
                        {
                            listener.onCategoryAdded(newCategory);
                        }
                    }
                    else
                    {
                        long availableSize = ClickerStorage.getAvailableStorageBytes();
                        String messageName = "zclicker_ids_err_msg_cannot_write_db";
                        if (availableSize < 1048576L)
                        {
                            messageName = "zclicker_ids_err_msg_no_disk_space";
                        }

                        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(), messageName, ResourceType.STRING)));
                    }
                }
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
            {
                AddCategoryListener  listener = (AddCategoryListener) getTargetFragment();
                if (listener != null) {
                    listener.onCategoryCancelled();
                }
                break;
            }
        }
    }
    
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int arg2, int arg3)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int arg2, int arg3)
    {
        updateSaveButton();
    }
    
    @Override
    public void onCancel(DialogInterface dialog) 
    {
        // Cancelling with back or by other cancel paths notifies the listener just as the negative
        // button does.
        AddCategoryListener  listener =  (AddCategoryListener) getTargetFragment();
        if (listener != null) {
            listener.onCategoryCancelled();
        }
        super.onCancel(dialog);
        
    }
    
    public String getInputText()
    {
        // Returns null before onCreateDialog has created the input field.
        return nameInput != null ? nameInput.getText().toString() : null;
    }

    private void updateSaveButton()
    {
        // Uses the same trimming as the save handler, so the button is enabled exactly when a save
        // would store something. Both nameInput and dialog must already exist.
        final String newCategory  = CategoryStore.trimSpaces(nameInput.getText().toString());
        boolean condition = (newCategory.equals("") == false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(condition);
    }
}
