/*
 * Asks for a passcode of up to four characters and hands it to the target fragment. onCreateDialog
 * builds an AlertDialog around a length-limited field and registers this class as the button, show
 * and text listener. onShow and each text change enable OK only while the field has text. onClick
 * hides the keyboard, then calls PasscodeListener.onPasscodeEntered for OK. The fragment keeps its
 * instance across configuration changes, and onDestroyView stops the retained dialog from being
 * dismissed when its view is torn down.
 */
package jp.co.velralio.tamago.clicker.view.dialog;

import androidx.fragment.app.DialogFragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public final class RvsLogPasscodeDialog extends DialogFragment implements
    DialogInterface.OnClickListener,
    DialogInterface.OnShowListener,
    TextWatcher  {

  public static final String TAG = RvsLogPasscodeDialog.class.getSimpleName();

  // The widget for the passcode dialog box.
  public EditText passcodeEditText;

  public AlertDialog dialog = null;

  /**
   * No arguments are set, so onCreateDialog finds no "textInput" and the field starts empty.
   */
  public static RvsLogPasscodeDialog newInstance() {
    RvsLogPasscodeDialog frag = new RvsLogPasscodeDialog();
    return frag;
  }

  /**
   * Updates the state of Ok button on the passcode dialog, based upon content
   * of passcodeEditText widget.
   */
  private void updateOkButton() {
      // getButton returns the button only once the dialog is shown, which is why onShow runs this
      // check first.
      if (passcodeEditText.getText().toString().isEmpty()) {
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      } else {
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
      }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    updateOkButton();
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    final PasscodeListener listener = (PasscodeListener) getTargetFragment();

    // Hide the keyboard.
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is hidden before the button check, so Cancel closes it as well.
    imm.hideSoftInputFromWindow(passcodeEditText.getWindowToken(), 0);

    if (which != DialogInterface.BUTTON_POSITIVE) {
      return;
    }

    if (listener == null) {
      return;
    }

    // The raw text is passed without trimming, so spaces count as passcode characters.
    listener.onPasscodeEntered(passcodeEditText == null ?
        null : passcodeEditText.getText().toString());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Keeps this fragment across configuration changes so the dialog and its typed text survive a
    // rotation.
    setRetainInstance(true);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    // Clearing the dismiss message keeps the retained dialog from being dismissed when its view is
    // destroyed during a configuration change.
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
    super.onDestroyView();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    String textInput = null;
    if (getArguments() != null) {
      textInput = getArguments().getString("textInput");
    }

    // The target fragment must be set before showing, because its activity supplies the builder's
    // context.
    final FragmentActivity activity = getTargetFragment().getActivity();

    AlertDialog.Builder builder = null;
    if (AppEnvironment.isAndroid9OrLater()) {
      builder = new AlertDialog.Builder(activity, ResourceHelper.getResourceId(activity, "zclicker_AlertStyle", ResourceType.STYLE));
    } else {
      builder = new AlertDialog.Builder(activity);
    }

    LayoutInflater inflater = LayoutInflater.from(activity);
    View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_dialog_rvslogpasscode", ResourceType.LAYOUT), null);

    passcodeEditText = (EditText) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_passcodeText", ResourceType.VIEW));
    // Apply 4 character limit.
    InputFilter[] FilterArray = new InputFilter[1];
    // Characters beyond the fourth are rejected as the user types.
    FilterArray[0] = new InputFilter.LengthFilter(4);
    passcodeEditText.setFilters(FilterArray);

    if (null != textInput) {
      // Clearing the field and then appending leaves the cursor after the restored text.
      passcodeEditText.setText("");
      passcodeEditText.append(textInput);
    }
    this.passcodeEditText.addTextChangedListener(this);

    builder.setView(view);
    builder.setTitle(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_msg_log_capture_passcode_input", ResourceType.STRING));
    builder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING), this);
    builder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING), this);

    dialog = builder.create();
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    // This registration makes onShow set the OK button's first state, which onTextChanged alone
    // would not do until the user types.
    dialog.setOnShowListener(this);
    // Only the buttons close the dialog, so the keyboard is always hidden through onClick.
    dialog.setCanceledOnTouchOutside(false);
    if (AppEnvironment.isAndroid9OrLater()) {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
    return dialog;
  }

  /**
   * AlertDialog's onShow function.
   */
  @Override
  public void onShow(DialogInterface dialog) {
    // Sets OK's first state once the buttons exist, e.g. disabled while the field is empty.
    updateOkButton();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Passcode dialog listener.
   */
  public interface PasscodeListener {
    /**
     * Receives the entered text only after OK, never after Cancel.
     */
    void onPasscodeEntered(String passcode);
  }
}
