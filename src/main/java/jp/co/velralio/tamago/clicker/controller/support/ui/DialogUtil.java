/*
 * Builds and shows Android alert and progress dialogs, using a named app style on Android 9 and
 * later. It also drives runtime permission requests that can show an explanation dialog first.
 * Every alert path funnels into the seven-argument createAlertDialog. That method returns null for
 * a null context, a null message or a finishing activity, and the show helpers skip showing on
 * null. Button labels are string resource ids, with 0 or less meaning no button. After show(), the
 * message text is centered.
 */
package jp.co.velralio.tamago.clicker.controller.support.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public final class DialogUtil {
  private static final String TAG = "a";

  /**
   * アラートダイアログを作成して返却する
   * 
   * @param pContext コンテキスト
   * @param pOkOnClickListener OKボタン押下時のリスナー
   * @param pOnCancelListener ダイアログがキャンセルされた際のリスナー
   * @param pMessage ダイアログに表示するメッセージ
   * 
   * @return アラートダイアログ (生成に問題があった場合はnull)
   */
  public static AlertDialog createAlertDialog(Context pContext, DialogInterface.OnClickListener pOkOnClickListener, DialogInterface.OnCancelListener pOnCancelListener, String pMessage) {
    // No title and no positive button. The OK label goes in the negative slot, and
    // pOkOnClickListener is attached to that button.
    return createAlertDialog(pContext, pOkOnClickListener, pOnCancelListener, null, pMessage, 0,
        ResourceHelper.getResourceId(pContext, "zclicker_ids_lbl_ok", ResourceType.STRING));
  }

  /**
   * アラートダイアログを作成して返却する
   * 
   * @param pContext
   * @param pOkOnClickListener
   * @param pOnCancelListener
   * @param pMessage
   * @param pPositive
   * @param pNegative
   * 
   * @return AlertDialog (生成に問題があった場合はnull)
   */
  public static AlertDialog createAlertDialog(Context pContext, final DialogInterface.OnClickListener pOkOnClickListener, final DialogInterface.OnCancelListener pOnCancelListener, String pMessage, final int pPositive, final int pNegative) {
    // Same as the seven-argument form with no title.
    return createAlertDialog(pContext, pOkOnClickListener, pOnCancelListener, null, pMessage, pPositive, pNegative);
  }

  public static AlertDialog createAlertDialog(Context pContext, final DialogInterface.OnClickListener pOkOnClickListener, final DialogInterface.OnCancelListener pOnCancelListener
      , String pTitle, String pMessage, final int pPositive, final int pNegative) {
    if (pContext == null || pMessage == null) {
      return null;
    }

    if (AppEnvironment.isActivityFinishing(pContext)) {
      return null;
    }

    AlertDialog.Builder builder = null;
    // The style id is looked up by resource name on each call.
    if (AppEnvironment.isAndroid9OrLater()) {
      builder = new AlertDialog.Builder(pContext, ResourceHelper.getResourceId(pContext, "zclicker_AlertStyle", ResourceType.STYLE));
    } else {
      builder = new AlertDialog.Builder(pContext);
    }
    if (StringUtil.isNotEmpty(pTitle)) {
      builder.setTitle(pTitle);
    }
    builder.setMessage(pMessage);

    // Both buttons get the same listener, so the listener has to tell them apart by its which
    // argument: BUTTON_POSITIVE or BUTTON_NEGATIVE.
    if (pPositive > 0) {
      builder.setPositiveButton(pPositive, pOkOnClickListener);
    }
    if (pNegative > 0) {
      builder.setNegativeButton(pNegative, pOkOnClickListener);
    }

    AlertDialog dlg = builder.create();
    // Outside touches do not dismiss the dialog, but the builder's default cancelable state still
    // lets back cancel it, which runs pOnCancelListener.
    dlg.setCanceledOnTouchOutside(false);
    dlg.setOnCancelListener(pOnCancelListener);

    if (AppEnvironment.isAndroid9OrLater()) {
      // The window layout is set after create() so the styled dialog wraps its content instead of
      // using the style's width.
      dlg.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    return dlg;
  }

  /**
   * Message and cancel label are given as resource names and resolved here. A name that resolves
   * to 0 leaves that part out. Unlike the alert dialog, this one is cancelled by outside touches.
   */
  public static ProgressDialog createProgressDialog(Context pContext, final DialogInterface.OnClickListener pOkOnClickListener, final DialogInterface.OnCancelListener pOnCancelListener
      , String messageIdName, String cancelStringName) {

    if (pContext == null) {
      return null;
    }

    if (AppEnvironment.isActivityFinishing(pContext)) { // Activityが終了手続き中の場合は、ダイアログ生成スキップ
      return null;
    }

    ProgressDialog dlg = null;
    if (AppEnvironment.isAndroid9OrLater()) {
      dlg = new ProgressDialog(pContext, ResourceHelper.getResourceId(pContext, "zclicker_AlertStyle", ResourceType.STYLE));
      dlg.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      dlg = new ProgressDialog(pContext);
    }

    dlg.setCancelable(true);
    dlg.setCanceledOnTouchOutside(true);
    dlg.setIndeterminate(false);

    int messageID = ResourceHelper.getResourceId(pContext, messageIdName, ResourceType.STRING);
    if (messageID > 0) {
      dlg.setMessage(pContext.getString(messageID)); // メッセージ
    }

    int cancelID = ResourceHelper.getResourceId(pContext, cancelStringName, ResourceType.STRING);
    if (cancelID > 0) {
      // The cancel button sits in the negative slot but is wired to pOkOnClickListener, while
      // cancelling via back or an outside touch goes to pOnCancelListener.
      dlg.setButton(DialogInterface.BUTTON_NEGATIVE, pContext.getString(cancelID), pOkOnClickListener); // ボタン
    }

    dlg.setOnCancelListener(pOnCancelListener); // キャンセルリスナ

    return dlg;
  }

  /**
   * AlertDialogの文字列を画面の真ん中にする
   * 
   * @param dialog AlertDialog
   */
  private static void centerMessage(final AlertDialog dialog) {
    // Callers run this only after show(), once the dialog's content view has been created.
    TextView textMsg = (TextView) dialog.findViewById(android.R.id.message);
    textMsg.setGravity(Gravity.CENTER);
  }

  /**
   * OKボタンとキャンセルボタンのあるアラートダイアログを表示する.
   * 
   * @param pContext コンテキスト
   * @param pOkOnClickListener ボタン押下時のリスナー
   * @param pMessageIdName メッセージ
   * @param okResourceId OKボタンの文字列リソースID
   */
  public static void showAlert(Context pContext, DialogInterface.OnClickListener pOkOnClickListener, String pMessageIdName, int okResourceId) {
    // pMessageIdName is shown as the message text itself and is not resolved as a resource.
    // okResourceId labels the positive button and the cancel label fills the negative one, with
    // one listener for both.
    AlertDialog dlg = createAlertDialog(pContext, pOkOnClickListener, null, null, pMessageIdName, okResourceId,
        ResourceHelper.getResourceId(pContext, "zclicker_ids_lbl_cancel", ResourceType.STRING));
    if (dlg != null) {
      dlg.show();
      centerMessage(dlg);
    }
  }

  /**
   * Toastを表示する（表示時間は長）
   * 
   * @param context 親Activity
   * @param message 表示するメッセージ文字列
   */
  public static void showToast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
  }

  /**
   * タイトルとメッセージのダイアログを表示する.
   * 
   * @param pContext コンテキスト
   * @param pTitle タイトル
   * @param pMessage メッセージ
   * @param pShouldRelease true の場合、ボタンなしで表示し、閉じた際にリスナーを呼び出す。
   * @param pDissmissListener ダイアログが閉じられた際の処理
   */
  public static void showDialog(Context pContext, String pTitle, String pMessage, boolean pShouldRelease, DialogInterface.OnDismissListener pDissmissListener) {
    // With pShouldRelease both button ids are 0, so the dialog has no buttons and closes only by
    // back, which then runs the dismiss listener. Otherwise an OK button with a null listener sits
    // in the negative slot and just dismisses the dialog.
    AlertDialog dlg = createAlertDialog(pContext, null, null, pTitle, pMessage, 0,
        pShouldRelease ? 0 : ResourceHelper.getResourceId(pContext, "zclicker_ids_lbl_ok", ResourceType.STRING));

    if (dlg != null) {
      if (pShouldRelease) {
        dlg.setOnDismissListener(pDissmissListener);
      }

      dlg.show();
      centerMessage(dlg);
    }
  }

  /**
   * 権限を要求する.
   * 
   * @param pPermission
   * @param pRequestCode
   * @param pMessage
   * @param pActivity
   */
  @TargetApi(23)
  public static void requestPermission(String pPermission, int pRequestCode, String pMessage, Activity pActivity) {
    DialogUtil.requestPermission(pPermission, pRequestCode, pMessage, pActivity, null, null);
  }

  @TargetApi(23)
  public static void requestPermission(String pPermission, int pRequestCode, String pMessage, Activity pActivity,
      final DialogInterface.OnClickListener pOkOnClickListener, final DialogInterface.OnCancelListener pOnCancelListener) {
    // Nothing happens when AppEnvironment reports that runtime permissions are not needed.
    if (AppEnvironment.needsRuntimePermissions()) {
      // The request is made directly when the system asks for a rationale or when no message is
      // given. Otherwise only the explanation dialog is shown, and requesting afterwards is up to
      // the caller's listeners.
      if (pActivity.shouldShowRequestPermissionRationale(pPermission) || (pMessage == null || pMessage.isEmpty())) {
        // 許可ダイアログを表示する
        pActivity.requestPermissions(new String[] {pPermission}, pRequestCode);
      } else {
        // 説明ダイアログを表示する
        DialogUtil.showAlertDialog(pActivity, pOkOnClickListener, pOnCancelListener, pMessage);
      }
    }
  }

  @TargetApi(23)
  public static void requestPermissions(String[] permissions, String pMessage, Activity pActivity,
      final DialogInterface.OnClickListener pOkOnClickListener, final DialogInterface.OnCancelListener pOnCancelListener) {

    // Every batch request uses code 10, so the activity's result handler has to match on it.
    int requestCode = 10;
    if (AppEnvironment.needsRuntimePermissions()) {
      // 外部ストレージの権限が説明不要のまま未許可で、メッセージが設定されている場合は説明ダイアログを表示する
      boolean reasonCheck = false;
      // Only WRITE_EXTERNAL_STORAGE is checked, so a set like {CAMERA} is always requested
      // directly, even with a message.
      for (String permission : permissions) {
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          if (!pActivity.shouldShowRequestPermissionRationale(permission) && pActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            reasonCheck = true;
            break;
          }
        }
      }
      // The explanation is shown only when storage is not granted, the system gives no rationale
      // flag, and the message is non-empty.
      if (!reasonCheck || (pMessage == null || pMessage.isEmpty())) {
        // 許可ダイアログを表示する
        pActivity.requestPermissions(permissions, requestCode);
      } else {
        // 説明ダイアログを表示する
        DialogUtil.showAlertDialog(pActivity, pOkOnClickListener, pOnCancelListener, pMessage);
      }
    }
  }

  /**
   * アラートダイアログ（OKボタンで表示）を表示する.
   * 
   * @param context
   * @param pOkOnClickListener
   * @param pOnCancelListener
   * @param sMessage
   */
  public static void showAlertDialog(Context context, DialogInterface.OnClickListener pOkOnClickListener, DialogInterface.OnCancelListener pOnCancelListener, String sMessage) {
    // Uses the four-argument builder, so the OK button sits in the negative slot.
    AlertDialog dlg = createAlertDialog(context, pOkOnClickListener, pOnCancelListener, sMessage);
    if (dlg != null) {
      dlg.show();
      centerMessage(dlg);
    }
  }

  /**
   * The caller supplies both button label ids, and 0 omits a button.
   */
  public static void showAlertDialog(Context context, final DialogInterface.OnClickListener pOkOnClickListener, final DialogInterface.OnCancelListener pOnCancelListener, String sMessage
      , final int positive, final int negative) {
    AlertDialog dlg = createAlertDialog(context, pOkOnClickListener, pOnCancelListener, sMessage, positive, negative);
    if (dlg != null) {
      dlg.show();
      centerMessage(dlg);
    }
  }

}
