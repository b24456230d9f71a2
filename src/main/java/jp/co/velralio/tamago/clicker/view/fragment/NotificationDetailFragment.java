/*
 * Shows one push notification as a title that can grow or shrink over its wrapped lines, above a
 * WebView that loads the notification URL. shouldOverrideUrlLoading and onPageStarted route links
 * to an AR image download, an external viewer, or a calendar or contact download. The downloaders
 * report back through the callback methods. Success callbacks post the saved file path to handler,
 * which ends in handleLinkMessage, where the matching viewer activity is started. Errors that
 * arrive while paused wait in pendingUrl until onResume shows them. Page file uploads pass a
 * storage and camera permission check, then a chooser whose result returns in onActivityResult
 * with request code 4.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.download.LinkDownloader;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.filechooser.FileChooser;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.NotificationListActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.custom.CustomWebView;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;

public class NotificationDetailFragment extends Fragment implements View.OnClickListener, LinkDownloader.DownloadCallback,
        CalendarDownloader.DownloadListener, ContactDownloadTask.DownloadCallback,
        PageCollectionListener {

    public static final String TAG = NotificationDetailFragment.class.getSimpleName();

    /**
     * Holds the latest SSL error dialog, so a new SSL error dismisses the old dialog before
     * showing its own; onDestroyView also dismisses it when alertDisplayed is set.
     */
    public AlertDialog errorDialog = null;
    public boolean alertDisplayed = false;
    /**
     * Read from the raw zclicker_settings JSON on first creation and from saved state afterwards;
     * when true the fullscreen button is made visible.
     */
    public boolean fullSettings = false;

    /**
     * Notification URL after placeholder and user-tag substitution; kept in saved state, so the
     * substitution runs only on first creation.
     */
    private String url;
    public String title;
    /**
     * Number of lines the full title wraps to, measured once after the first layout; a value above
     * 3 enables the expand/collapse button.
     */
    private int lineCount = 0;

    public NotificationListActivity listActivity;

    /**
     * Each download helper is non-null only while its download runs; the clear*State methods null
     * it again, and shouldOverrideUrlLoading and startPendingDownload read null as no download in
     * progress.
     */
    private LinkDownloader arController;
    private CalendarDownloader calendarTask;
    private ContactDownloadTask contactTask;
    /**
     * Carries download results (what = 1 AR image, 2 calendar, 3 contact) back to
     * handleLinkMessage; paused alongside the fragment.
     */
    private LinkMessageHandler handler;

    /**
     * True between onPause and onResume; while it is set, error callbacks skip the dialog and
     * leave the message in pendingUrl for onResume.
     */
    private boolean paused;

    /**
     * Document or multimedia URL waiting for storage permission or for startPendingDownload; set
     * back to null once a task starts or the URL is dropped.
     */
    private String downloadUrl;
    /**
     * Holds an error message, not a URL, from the last failed download until the user acknowledges
     * its dialog through settingsClickListener or cancelListener.
     */
    private String pendingUrl;

    /**
     * WebView callback for the page's current file upload; it is answered once, with a Uri array
     * or null, and then set to null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;

    /**
     * Output location the chooser gave the camera intent; returned to the page when the picker
     * reports OK without a data string, which is the camera case.
     */
    private Uri cameraImageUri;

    public boolean expanded = false;

    private TextView titleView;
    private ImageButton expandCollapseButton;

    private BroadcastReceiver deletedReceiver;
    public CustomWebView webView;
    public ImageButton fullscreenButton;
    public ImageButton unfullscreenButton;

    /**
     * Keeps onResume from showing the pendingUrl dialog a second time; the two error-dialog
     * listeners reset it.
     */
    private boolean errorDialogShown;

    /**
     * Number of title lines that fit in 70% of the fragment's measured height; it is computed on
     * the first global layout pass and stays 0 until then.
     */
    private int maxCollapsedLines = 0;

    /**
     * Static accessor that lets TitleMaxLinesListener apply the final maxLines once an animation
     * ends.
     */
    public static TextView getTitleView(NotificationDetailFragment fragment) {
        return fragment.titleView;
    }

    private void clearArState() {
        if (arController != null) {
            arController = null;
        }
    }

    /**
     * Calendar and contact share downloadUrl, so finishing or cancelling either one also drops any
     * URL that was still waiting.
     */
    private void clearCalendarState() {
        if (downloadUrl != null) {
            downloadUrl = null;
        }
        if (calendarTask != null) {
            calendarTask = null;
        }
    }

    private void clearContactState() {
        if (downloadUrl != null) {
            downloadUrl = null;
        }
        if (contactTask != null) {
            contactTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No upload is pending, for example after resetFileChooser has already answered the
        // callback.
        if (filePathCallback == null) {
            return;
        }

        if (requestCode == 4) {
            Uri[] uris = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getDataString() != null) {
                    String s = data.getDataString();
                    if (s != null) {
                        Uri u = Uri.parse(s);
                        uris = new Uri[]{u};
                    }
                } else if (cameraImageUri != null) {
                    uris = new Uri[]{cameraImageUri};
                }
            }
            // The callback is answered and dropped, so a later onShowFileChooser starts with no
            // stale callback.
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Both fullscreen buttons share this listener; equals tells which one was tapped.
        if (view.equals(fullscreenButton)) {
            setFullscreen(true);
        } else if (view.equals(unfullscreenButton)) {
            setFullscreen(false);
        }
    }

    @Override
    public final void onContactDownloaded(File file) {
        clearContactState();
        Message message = new Message();
        // 3 is the contact case in handleLinkMessage. All three senders put "filePath", which
        // handleLinkMessage reads unconditionally.
        message.what = 3;

        Bundle data = new Bundle();
        data.putString("filePath", file.getAbsolutePath());
        message.setData(data);

        handler.sendMessage(message);
    }

    @Override
    public final void onCancelled() {
        clearCalendarState();
    }

    @Override
    public final void onContactCancelled() {
        clearContactState();
    }

    @Override
    public final void onContactError(String errorMessage) {
        clearContactState();
        pendingUrl = errorMessage;
        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), settingsClickListener, cancelListener, errorMessage);
            errorDialogShown = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            CustomWebView.clearCookiesWhenInactive(getActivity());
            final Bundle bundle = getArguments();
            url = bundle.getString("url");
            fullSettings = JsonConfig.getBoolean((String) ResourceHelper.readRawResource(getActivity(), "zclicker_settings"), "EnablePushWebViewFullScreen", false);
            url = LinkTextResolver.resolveLocationPlaceholders(url);
            PushTagManager.getUnsentValues(getActivity());

            url = LinkTextResolver.replaceUserTags(getActivity(), url);

            // The empty default keeps setText in onCreateView from receiving null on first
            // creation.
            title = bundle.getString("title", "");
        } else {
            title = savedInstanceState.getString("title");
            url = savedInstanceState.getString("url");
            fullSettings = savedInstanceState.getBoolean("fullSettings");
        }

        try {
            // listActivity stays null when the host is another activity type; the cast exception
            // is swallowed so the fragment still runs there.
            listActivity = (NotificationListActivity) getActivity();
        } catch (ClassCastException e) {
            // Hosted by a different activity
        }

        // Created once per fragment instance and shared by all three download success callbacks.
        handler = new LinkMessageHandler(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_notificationdetail", ResourceType.LAYOUT),
                container, false);

        titleView = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_notificationdetail_title", ResourceType.VIEW));
        // Kept hidden until the posted runnable below has measured the text and clamped it, so the
        // unclamped title is never drawn.
        titleView.setVisibility(View.INVISIBLE);

        // Runs once, because the listener removes itself on the first layout pass. Example: a
        // measured height of 1000 px gives round(700) = 700, and a 50 px line height then makes
        // maxCollapsedLines 14.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int collapseLineLimitFunction = Math.round(view.getMeasuredHeight() * 0.7f);

                maxCollapsedLines = collapseLineLimitFunction / titleView.getLineHeight();
            }
        });
        titleView.setText(title);
        // Posted so it runs after the TextView has laid out the text and getLineCount is valid;
        // only then is the title clamped to 3 lines.
        titleView.post(new Runnable() {
            @Override
            public final void run() {
                lineCount = titleView.getLineCount();
                titleView.setMaxLines(3);
                expandCollapseButton = (ImageButton) view.findViewById(
                        ResourceHelper.getResourceId(getActivity(), "zclicker_notificationdetail_title_expandcollapse_button", ResourceType.VIEW));

                // A title of 3 lines or fewer gets no listener, and the button keeps the
                // visibility set in the layout.
                if (lineCount > 3) {
                    expandCollapseButton.setVisibility(View.VISIBLE);
                    expandCollapseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            // The first tap calls collapseTitle, which raises maxLines to the full
                            // line count, or to maxCollapsedLines with scrolling. The next tap
                            // calls expandTitle, which goes back to 3 lines.
                            if (!expanded) {
                                expanded = true;
                                collapseTitle();
                            } else {
                                expanded = false;
                                expandTitle();
                            }
                        }
                    });
                }

                titleView.setVisibility(View.VISIBLE);
            }
        });
        webView = new CustomWebView(getActivity(), view, false);
        webView.setWebViewClient(new PageWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                if (AppEnvironment.isAndroid9OrLater()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(view.getContext(), ResourceHelper.getResourceId(getContext(), "zclicker_AlertStyle", ResourceType.STYLE))
                            .setMessage(message)
                            .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create();

                    // The layout is set after create(), once getWindow() can return the dialog
                    // window.
                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    alertDialog.show();
                    return true;
                } else {
                    return super.onJsAlert(view, url, message, result);
                }
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if (AppEnvironment.isAndroid9OrLater()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), ResourceHelper.getResourceId(getContext(), "zclicker_AlertStyle", ResourceType.STYLE))
                            .setMessage(message)
                            .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                            .create();

                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    alertDialog.show();
                    return true;
                } else {
                    return super.onJsConfirm(view, url, message, result);
                }
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                if (AppEnvironment.isAndroid9OrLater()) {
                    final EditText inputText = new EditText(view.getContext());
                    inputText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                    inputText.setText(defaultValue);

                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), ResourceHelper.getResourceId(getContext(), "zclicker_AlertStyle", ResourceType.STYLE))
                            .setView(inputText)
                            .setMessage(message)
                            .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm(inputText.getText().toString());
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                            .create();

                    alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    alertDialog.show();
                    return true;
                } else {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView view,
                    ValueCallback<Uri[]> filePath,
                    WebChromeClient.FileChooserParams fileChooserParams
            ) {
                if (NotificationDetailFragment.this.filePathCallback != null) {
                    NotificationDetailFragment.this.filePathCallback.onReceiveValue(null);
                    NotificationDetailFragment.this.filePathCallback = null;
                }

                NotificationDetailFragment.this.filePathCallback = filePath;
                NotificationDetailFragment.this.fileChooserParams = fileChooserParams;

                if (AppEnvironment.needsRuntimePermissions()) {
                    // When getParent() returns null, requestFilePermissions falls back to the
                    // fragment's own activity.
                    return requestFilePermissions(NotificationDetailFragment.this, getActivity().getParent(), true);
                }

                return launchFileChooser();
            }
        });

        // webStateSaved is written by onSaveInstanceState only when webView existed; with it, the
        // page history is restored instead of loading the URL again. A URL that is not HTTP loads
        // about:blank.
        if (savedInstanceState != null && savedInstanceState.getBoolean("webStateSaved", false)) {
            webView.restoreState(savedInstanceState);
        } else {
            if (UrlUtils.isHttpLink(url)) {
                webView.loadUrl(url);
            } else {
                webView.loadUrl("about:blank");
            }
        }

        final TextView deletedView =
                (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_notificationdetail_deleted", ResourceType.VIEW));
        // Shows the deleted label when the local notifications_nav_deleted broadcast arrives. The
        // null check covers a layout without that view.
        deletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("notifications_nav_deleted".equals(intent.getAction())) {
                    if (deletedView != null) {
                        deletedView.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        // フルスクリーンボタン設定
        fullscreenButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonFullscreen", ResourceType.VIEW));
        fullscreenButton.setOnClickListener(this);

        unfullscreenButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));
        unfullscreenButton.setOnClickListener(this);

        // The fullscreen button keeps its layout visibility unless the config enables fullscreen.
        if (fullSettings) {
            fullscreenButton.setVisibility(View.VISIBLE);
        }

        // Register for the notification-deleted broadcast
        IntentFilter filter = new IntentFilter("notifications_nav_deleted");

        // Registered on the application context's manager; onDestroyView unregisters it from the
        // same instance.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(deletedReceiver, filter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        ClickerStorage.clearStorage(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (alertDisplayed) {
            errorDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(deletedReceiver);
    }

    @Override
    public final void onDismissed() {
        clearArState();
    }

    @Override
    public final void onDownloaded(File arPhoto, String arUrl) {
        clearArState();
        Message message = new Message();
        // 1 is the AR case in handleLinkMessage, which reads "filePath" and "ar_url".
        message.what = 1;

        Bundle data = new Bundle();
        data.putString("filePath", arPhoto.getAbsolutePath());
        data.putString("ar_url", arUrl);
        message.setData(data);

        handler.sendMessage(message);
    }

    @Override
    public final void onDownloaded(File errorPhoto) {
        clearCalendarState();
        Message message = new Message();
        // 2 is the calendar case in handleLinkMessage.
        message.what = 2;

        Bundle data = new Bundle();
        data.putString("filePath", errorPhoto.getAbsolutePath());
        message.setData(data);

        handler.sendMessage(message);
    }

    @Override
    public final void onArError(String errorMessage) {
        clearArState();
        pendingUrl = errorMessage;
        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), settingsClickListener, cancelListener, errorMessage);
            errorDialogShown = true;
        }
    }

    @Override
    public final void onCalendarError(String errorMessage) {
        clearCalendarState();
        pendingUrl = errorMessage;
        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), settingsClickListener, cancelListener, errorMessage);
            errorDialogShown = true;
        }
    }

    @Override
    public final void handleLinkMessage(android.os.Message msg) {
        FragmentActivity activity = getActivity();
        // A detached fragment drops the message, because startActivity needs an attached activity.
        if (activity == null) {
            return;
        }

        Bundle data = msg.getData();
        File arPhoto = new File(data.getString("filePath"));
        try {
            switch (msg.what) {
                case 1: {
                    ShareIntentFactory shareIntentFactory = new ShareIntentFactory(
                            activity, null, null, null,
                            ARViewerActivity.class);
                    final Intent intent = shareIntentFactory.buildFileIntent(arPhoto);
                    intent.putExtra("ar_url", data.getString("ar_url"));
                    startActivity(intent);
                    break;
                }
                case 2: {
                    ShareIntentFactory shareIntentFactory = new ShareIntentFactory(activity);
                    startActivity(shareIntentFactory.buildCalendarIntent(arPhoto));
                    break;
                }
                case 3: {
                    ShareIntentFactory shareIntentFactory = new ShareIntentFactory(activity);
                    startActivity(shareIntentFactory.buildVcardIntent(arPhoto));
                    break;
                }
            }
        } catch (android.content.ActivityNotFoundException e) {
            e.getMessage();
            // This uses settingsClickListener, so pressing the alert's button also clears any
            // waiting pendingUrl error.
            DialogUtil.showAlertDialog(activity, settingsClickListener, null, getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // getParent() is the enclosing activity when the host is nested; when it is null, the
        // navigation update is skipped.
        final TabHostActivity tabHostActivity = (TabHostActivity) getActivity().getParent();
        if (tabHostActivity != null) {
            tabHostActivity.setNotifNavVisible(false);
        }

        paused = true;
        if (arController != null) {
            arController.hideProgress();
        }
        if (calendarTask != null) {
            calendarTask.hideProgress();
        }
        if (contactTask != null) {
            contactTask.dismissDialog();
        }

        webView.onPause();
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
        webView.pauseTimers();
        handler.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        // The activity title is cleared, and the tab host shows the notifications back title in
        // its place.
        getActivity().setTitle("");

        final TabHostActivity tabHostActivity = (TabHostActivity) getActivity().getParent();
        if (tabHostActivity != null) {
            tabHostActivity.setBackTitle(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_notifications", ResourceType.STRING)));
            tabHostActivity.setNotifNavVisible(true);
        }

        if (pendingUrl != null && !errorDialogShown) {
            DialogUtil.showAlertDialog(getActivity(), settingsClickListener, cancelListener, pendingUrl);
            errorDialogShown = true;
        }
        if (arController != null) {
            arController.attach(getActivity(), this);
        }
        if (calendarTask != null) {
            calendarTask.attach(getActivity(), this);
        }
        if (contactTask != null) {
            contactTask.attach(getActivity(), this);
        }

        webView.onResume();
        webView.resumeTimers();
        handler.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            webView.saveState(outState);
            outState.putBoolean("webStateSaved", true);
        }
        outState.putBoolean("alertDisplayed", alertDisplayed);
        outState.putString("title", title);
        outState.putString("url", url);
        outState.putBoolean("fullSettings", fullSettings);
    }

    private boolean launchFileChooser() {
        // The camera option is offered when no runtime permission model applies or CAMERA is
        // already granted. The EXTRA_OUTPUT of the first initial intent is kept so
        // onActivityResult can return the photo. The method returns true on its only path, which
        // tells the WebView the chooser is handled.
        boolean needCamera = !AppEnvironment.needsRuntimePermissions()
                || getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        Intent fileChooserIntent = FileChooser.createChooserIntent(getActivity(), fileChooserParams, needCamera);
        // Reset before the new intent is inspected, so a URI from an earlier pick is never reused.
        cameraImageUri = null;
        if (fileChooserIntent.getExtras().containsKey(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent[] list = (Intent[]) fileChooserIntent.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
            if (list != null && list.length > 0) {
                cameraImageUri = (Uri) list[0].getExtras().get(MediaStore.EXTRA_OUTPUT);
            }
        }
        startActivityForResult(fileChooserIntent, 4);

        return true;
    }

    /**
     * Ends the current upload with no files and forgets all chooser state; both permission dialog
     * listeners call it.
     */
    public final void resetFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }

        cameraImageUri = null;
        filePathCallback = null;
        fileChooserParams = null;
    }

    /**
     * Static so WebView callbacks can pass the tab host activity; a null activity falls back to
     * the fragment's. With gesture false it serves downloads: if storage is granted the pending
     * download starts at once, otherwise storage permission is requested with code 3. With gesture
     * true it serves uploads: if both permissions are granted the chooser opens, otherwise both
     * are requested. Every request path returns true.
     */
    public static boolean requestFilePermissions(NotificationDetailFragment fragment, Activity activity, boolean gesture) {
        if (activity == null) activity = fragment.getActivity();

        boolean isWritable = (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        String notificationMessage = null;

        if (!gesture && isWritable) {
            return fragment.startPendingDownload();
        }

        SharedPreferences prefs = PreferenceHelper.getPreferences(activity);
        // The rationale text is added only when the preference exists and is true; a missing key
        // yields false, because contains() is checked first.
        boolean hasShouldShowStorageRationale = prefs.contains("pref_should_show_storage_rationale")
                && prefs.getBoolean("pref_should_show_storage_rationale", true);

        String appName = ResourceHelper.getAppName(activity);

        if (gesture) {

            boolean isCameraAllowed = activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            if (!isCameraAllowed || !isWritable) {

                if (hasShouldShowStorageRationale) {
                    notificationMessage = String.format(
                            fragment.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted_file_upload", ResourceType.STRING)),
                            appName);
                }

                DialogUtil.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                        notificationMessage, activity, fragment.permissionPositiveListener, fragment.permissionCancelListener);
            } else {
                return fragment.launchFileChooser();
            }
        } else {
            if (hasShouldShowStorageRationale) {
                notificationMessage = String.format(fragment.getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING)),
                        appName);
            }

            DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, notificationMessage, activity);
        }

        return true;
    }

    /**
     * The positive button of the upload permission dialog ends the upload the same way cancelling
     * does.
     */
    private DialogInterface.OnClickListener permissionPositiveListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            resetFileChooser();
        }
    };

    private DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            // パーミッション拒否選択ダイアログをキャンセルでクローズした場合、キャンセル時と同じパーミ
            // ッション拒否処理とする
            resetFileChooser();
        }
    };

    /**
     * Both error-dialog listeners clear pendingUrl and errorDialogShown, so an error that has been
     * seen is not shown again by onResume.
     */
    private DialogInterface.OnClickListener settingsClickListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            pendingUrl = null;
            errorDialogShown = false;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingUrl = null;
            errorDialogShown = false;
        }
    };

    /**
     * Animates TextView maxLines from its current value to lines over 200 ms. A new
     * TitleMaxLinesListener per call carries that animation's own target and sets it exactly at
     * the end.
     */
    private void animateMaxLines(int lines) {
        ObjectAnimator animation = ObjectAnimator.ofInt(titleView, "maxLines", lines);
        animation.setDuration(200);
        animation.addListener(new TitleMaxLinesListener(this, lines));

        animation.start();
    }

    /**
     * Shows the collapse icon and lets the title grow. Example: with lineCount 20 and
     * maxCollapsedLines 14, the title opens to 14 lines with scrolling and a scroll bar; with
     * lineCount 8 it opens to all 8 lines.
     */
    public final void collapseTitle() {
        expandCollapseButton.setBackgroundResource(ResourceHelper.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_collapse_states", ResourceType.DRAWABLE));
        expandCollapseButton.setImageResource(ResourceHelper.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_collapse_states", ResourceType.DRAWABLE));
        if (lineCount > maxCollapsedLines) {
            titleView.setMovementMethod(new ScrollingMovementMethod());
            titleView.setVerticalScrollBarEnabled(true);

            animateMaxLines(maxCollapsedLines);
        } else {
            animateMaxLines(lineCount);
        }
    }

    /**
     * Shows the expand icon, turns off scrolling and sets the title text again. It then posts
     * shrinkTitle, so the 3-line animation starts after that text change has been processed.
     */
    public final void expandTitle() {
        expandCollapseButton.setBackgroundResource(ResourceHelper.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_expand_states", ResourceType.DRAWABLE));
        expandCollapseButton.setImageResource(ResourceHelper.getResourceId(getContext(), "zclicker_notificationdetail_title_btn_expand_states", ResourceType.DRAWABLE));
        titleView.setMovementMethod(null);
        titleView.setVerticalScrollBarEnabled(false);
        titleView.setText(title);
        titleView.post(new Runnable() {
            @Override
            public final void run() {
                shrinkTitle();
            }
        });
    }

    private void shrinkTitle() {
        animateMaxLines(3);
    }

    /**
     * Resumes an interrupted action. If an upload callback and params are stored, the chooser is
     * relaunched, but only when AppEnvironment.isAppEnabled() is true. With no upload pending,
     * startPendingDownload runs instead. Returns false when nothing started.
     */
    public final boolean retryFileDownload() {
        if (filePathCallback != null && fileChooserParams != null) {
            if (AppEnvironment.isAppEnabled()) {
                return launchFileChooser();
            }
        } else if (startPendingDownload()) {
            return true;
        }

        return false;
    }

    /**
     * Checks run in order. A document URL starts a calendar download saved as WebCalendar.ics,
     * unless one is already running. A running contact task drops the URL. A multimedia URL starts
     * a contact download saved as WebContact.vcf. Anything else is dropped. downloadUrl is null
     * after every branch. Example: a document URL while calendarTask runs, with no contact task
     * and not multimedia, is dropped.
     */
    public final boolean startPendingDownload() {
        if (calendarTask == null && downloadUrl != null && UrlUtils.isDocumentUrl(downloadUrl)) {
            calendarTask = new CalendarDownloader(getActivity(), this);
            calendarTask.execute(new String[]{downloadUrl, "WebCalendar.ics"});
            downloadUrl = null;
            return true;
        } else if (contactTask != null) {
            downloadUrl = null;
        } else if (downloadUrl != null && UrlUtils.isMultimediaUrl(downloadUrl)) {
            contactTask = new ContactDownloadTask(getActivity(), this);
            contactTask.execute(new String[]{downloadUrl, "WebContact.vcf"});
            downloadUrl = null;
            return true;
        } else {
            downloadUrl = null;
        }
        return false;
    }

    /**
     * Routes page loads: SSL errors stop the load with a dialog, downloadable URLs go to the
     * download helpers, and cookies are flushed after each page.
     */
    public final class PageWebViewClient extends WebViewClient {
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public final void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();

            if (getActivity() != null) {
                view.stopLoading();
                view.clearView();
                view.invalidate();

                int msgId = ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_url_generic", ResourceType.STRING);
                int okText = ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING);

                AlertDialog.Builder builder;
                if (AppEnvironment.isAndroid9OrLater()) {
                    builder = new AlertDialog.Builder(getActivity(), ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }

                builder.setMessage(msgId);
                builder.setPositiveButton(okText, null);

                if (errorDialog != null) {
                    errorDialog.dismiss();
                }

                errorDialog = builder.create();
                // Touching outside does not close the dialog; only its OK button does.
                errorDialog.setCanceledOnTouchOutside(false);
                if (AppEnvironment.isAndroid9OrLater()) {
                    errorDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                errorDialog.show();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (UrlUtils.isDocumentUrl(url)
                    || UrlUtils.isMultimediaUrl(url)) {
                downloadUrl = url;

                if (AppEnvironment.needsRuntimePermissions()) {
                    requestFilePermissions(NotificationDetailFragment.this, getActivity().getParent(), false);
                } else {
                    startPendingDownload();
                }
            }
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            CustomWebView.flushCookies(getActivity());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            final String arUrl = UrlUtils.extractImageUrl(url);
            if (arUrl != null) {
                // While an AR download runs, another AR link is not overridden; it falls through
                // to return false and the WebView loads it.
                if (arController == null) {
                    arController = new LinkDownloader(getActivity(), NotificationDetailFragment.this);
                    arController.startDownload(arUrl, ImageSaver.getTempImageDir(getActivity()),
                            "tempARImage.png", null);
                    return true;
                }
            } else if (UrlUtils.isPdfUrl(url)
                    || UrlUtils.hasExtensionTag(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    // An outside app opens the URL. If no app can handle it, the cannot-open-link
                    // alert is shown; either way the WebView does not load it.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.getLocalizedMessage();
                    int msgId = ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
                    DialogUtil.showAlertDialog(getActivity(), null, null, getString(msgId));
                }
                return true;
            } else if (UrlUtils.isDocumentUrl(url)
                    || UrlUtils.isMultimediaUrl(url)) {
                downloadUrl = url;
                if (AppEnvironment.needsRuntimePermissions()) {
                    // A false result, when no download could start, lets the WebView load the URL
                    // itself.
                    return requestFilePermissions(NotificationDetailFragment.this, getActivity().getParent(), false);
                } else {
                    return startPendingDownload();
                }
            } else if (UrlUtils.isOpenableExternalLink(getContext(), url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            }
            return false;
        }
    }

    /**
     * Swaps which of the two buttons is visible, hides the zclicker_push_title header in
     * fullscreen, then tells the MainTabsActivity parent if there is one. The fragment's view must
     * exist, because getView() is used.
     */
    public final void setFullscreen(boolean fullscreen) {
        // フルスクリーングラフィックの制御
        LinearLayout layout = (LinearLayout) getView().findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_push_title", ResourceType.VIEW));
        if (fullscreen) {
            // フルスクリーンにするボタンは非表示にする
            fullscreenButton.setVisibility(View.GONE);
            // フルスクリーン解除ボタンは表示に
            unfullscreenButton.setVisibility(View.VISIBLE);
            // ヘッダーは非表示に
            layout.setVisibility(View.GONE);
        } else {
            fullscreenButton.setVisibility(View.VISIBLE);
            unfullscreenButton.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);
        }

        MainTabsActivity parent = (MainTabsActivity) this.getActivity().getParent();

        if (parent != null) {
            parent.setFullscreen(fullscreen);
        }
    }
}
