package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.download.LinkDownloader;
import jp.co.velralio.tamago.clicker.controller.notification.PushTagManager;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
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
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.activity.TabHostActivity;
import jp.co.velralio.tamago.clicker.view.custom.CustomWebView;
import jp.co.velralio.tamago.clicker.view.custom.FullscreenState;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;

/**
 * The fragment is itself the listener for its buttons, its touches, the confirm dialog and the
 * three downloaders. Every view, dialog and task therefore reports back to this one instance and
 * changes the same fields.
 */
public final class WebTabFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener, View.OnTouchListener,
		LinkDownloader.DownloadCallback, CalendarDownloader.DownloadListener, ContactDownloadTask.DownloadCallback, PageCollectionListener {

    private static final String TAG = WebTabFragment.class.getSimpleName();

    /**
     * Read once when the class loads. The API-below-17 branches in onScaleChanged and onTouch use
     * it to track page zoom by hand through pageScale.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * startUrl is the configured URL, encodedUrl has its location placeholders resolved, and
     * resolvedUrl also has its user tags replaced; resolvedUrl is the one that gets loaded.
     * baseUrl is set only when arguments exist, so on a tab without arguments it stays null and
     * every url.equals(baseUrl) check is false.
     */
    private String startUrl;
    private String encodedUrl;
    private String baseUrl;
    private String resolvedUrl;
    /**
     * Holds "home", "howto" or "" and may be replaced from saved state. resolveUrlType maps only
     * the first two to a UrlType, so any other id means loads go straight into the web view and
     * never to the listener.
     */
    private String tabId = null;
    /**
     * From the HomeNavigationAllowed or HowToNavigationAllowed setting, default true. When false,
     * the toolbar is never looked up and stays null. Link taps then leave the tab through the
     * listener or an external app unless the start load is still pending.
     */
    private boolean navigationAllowed;
    private boolean showOpenInButton;
    public CustomWebView webView;
    public Button retryButton;
    public ImageButton backButton;
    public ImageButton forwardButton;
    public ImageButton refreshButton;
    public ImageButton stopButton;
    public ImageButton openExternalButton;
    public ImageButton fullscreenButton;
    public ImageButton unfullscreenButton;
    public LinearLayout toolbar;
    public LinearLayout loadingLayout;
    public LinearLayout errorLayout;
    /**
     * The open-externally confirm. The dialog onClick compares against it, so this is the only
     * dialog whose buttons it acts on.
     */
    private AlertDialog confirmDialog = null;
    private LinkDownloader arImageLoader;
    private CalendarDownloader calendarTask;
    private ContactDownloadTask contactTask;
    /**
     * These two are written to saved state so that onCreateView can show the same confirm message
     * again after recreation.
     */
    public boolean alertShown = false;
    public int alertMessageId = 0;
    /**
     * Set whenever a start load begins. While it is true, shouldOverrideUrlLoading lets the web
     * view follow further URLs itself even on a tab that disallows navigation. On such tabs a
     * touch-down clears it.
     */
    public boolean loadPending = false;
    /**
     * Set by handleLoadFailure and cleared in onPageStarted and reloadPage. It decides whether
     * delayed tasks may show the web view again and whether the fullscreen button may appear.
     */
    public boolean loadFailed;
    /**
     * True only when the base URL was asked for while offline. resumeLoad retries the start URL
     * only in that case.
     */
    public boolean atBaseUrl;
    /**
     * Tint laid over toolbar buttons while they are disabled; setButtonEnabled removes it again.
     */
    public int filterColor;
    /**
     * A document or multimedia URL waiting for a storage permission or for onResume.
     * saveWebContent uses it and sets it to null on every path, and the clear methods drop it too.
     */
    public String pendingDownloadUrl;
    /**
     * The pending chooser request, kept from onShowFileChooser through the permission step until
     * onActivityResult or cancelFileChooser answers the callback.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * touchActive is set during a touch. scaleChanged is set when zoom changes during that touch,
     * and while it is set the scroll listener stops toggling the toolbar. onTouch clears both 200
     * ms after the finger lifts.
     */
    private boolean touchActive = false;
    private boolean scaleChanged = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onPageFinished re-shows the toolbar only
     * when this is false, which means a finish arrived without a start before it.
     */
    private boolean toolbarAllowed = true;
    /**
     * Last seen page scale, used only below API 17, where onTouch compares it with
     * webView.getScale() to notice zooming.
     */
    private float pageScale = 1.0f;
    private LinkMessageHandler handler;
    /**
     * Set in onAttach only when the activity implements WebTabHost, so it stays null for other
     * activities.
     */
    private WebTabHost host = null;
    public Context context;
    /**
     * fullScreenEnabled comes from the settings and decides whether fullscreen is offered at all.
     * fullscreenMode is the current state, is restored from saved state and is reapplied in
     * onResume.
     */
    public boolean fullScreenEnabled = false;
    public boolean fullscreenMode = false;
    /**
     * Filled only for the home tab, from HomeExtURLList, so it stays null on the how-to tab and on
     * tabs without arguments.
     */
    private List<String> extUrlList;
    /**
     * Last URL and type handed to the load listener. It is saved and restored only while a
     * listener is registered.
     */
    public Url loadedUrl = null;

    /**
     * Static, so every instance of this fragment shares these two states. refresh and onResume
     * read and reset them to decide on a reload that clears history.
     */
    public static FullscreenState homeState = new FullscreenState();
    public static FullscreenState howToState = new FullscreenState();
    /**
     * Set by both the back and the forward button. While set, load failures do not show the full
     * error overlay and shouldOverrideUrlLoading lets the web view load the link itself.
     * onPageFinished clears it.
     */
    private boolean navigatingBack = false;
    /**
     * Makes the next onPageFinished clear the web view history, so the reloaded start page becomes
     * the first entry.
     */
    private boolean homeLoadPending = false;
    private String titleKey = "";
    /**
     * While paused, download errors are kept in pendingMessage instead of being shown, and
     * onResume shows them.
     */
    private boolean paused = false;
    /**
     * Set by refresh. The next page start whose URL is a document or multimedia URL turns into a
     * download instead of a page.
     */
    private boolean autoLoadPending = false;
    /**
     * Set when a load starts from a tapped element and reset by loadStartUrl. Once set, later
     * failures only show the full error overlay when the failing URL is baseUrl.
     */
    private boolean userNavigated = false;
    /**
     * Set by onActivityResult so that the onResume which follows the chooser skips the reload
     * requests of the home and how-to states.
     */
    private boolean returnedFromChooser = false;
    /**
     * errorShown keeps onResume from showing pendingMessage a second time while its dialog is
     * still up.
     */
    private boolean errorShown = false;
    private String pendingMessage = null;

    /**
     * Shows the yes/no confirm with this fragment as its listener. Any confirm already on screen
     * is dismissed first, so at most one is tracked. The message id is recorded so that
     * onSaveInstanceState can restore it. On Android 9 or later the themed style is used, and the
     * window is sized to its content after create and before show.
     */
    private void showAlertDialog(int messageResId) {
        AlertDialog.Builder alertDialogBuilder;
        if (AppEnvironment.isAndroid9OrLater()) {
            alertDialogBuilder = new AlertDialog.Builder(context,
                    ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context);
        }
        alertDialogBuilder.setMessage(messageResId);
        alertDialogBuilder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_yes", ResourceType.STRING), this);
        alertDialogBuilder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_no", ResourceType.STRING), this);
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = alertDialogBuilder.create();
        confirmDialog.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            confirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        confirmDialog.show();
        // Recorded only after show, so a saved state reports the dialog exactly when it was
        // displayed.
        alertShown = true;
        alertMessageId = messageResId;
    }

    /**
     * A disabled button gets filterColor as its tint and an enabled one loses the tint. Both the
     * tint and the enabled flag are updated, so the look and the behaviour stay in step.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (!enabled) {
            button.setColorFilter(filterColor);
        } else {
            button.setColorFilter(null);
        }
        button.setEnabled(enabled);
    }

    /**
     * Hands the URL to the registered load listener 50 ms later, through a Handler on the calling
     * thread's looper, and records it as loadedUrl; the web view itself is not asked to load. The
     * listener is fetched again when the task runs. Callers first check that a listener exists.
     */
    private void loadUrlDelayed(final UrlType type, final String url) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getLoadUrlListener();
                listener.onLoadUrl(type, url);
                loadedUrl = new Url(url, type);
            }
        }, 50);
    }

    /**
     * File chooser path, which needs both storage and camera. If either one is missing, both are
     * requested and true is returned. DialogUtil gets listeners that call cancelFileChooser, and
     * gets a rationale text only when the preference allows it. With both already granted, the
     * chooser launches at once.
     */
    @TargetApi(23)
    private boolean requestFilePermissions(Activity hostActivity) {
        boolean storageGranted = hostActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean cameraGranted = hostActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        SharedPreferences prefs = PreferenceHelper.getPreferences(hostActivity);
        // The rationale shows only when the key exists and is true. A missing key gives no
        // rationale even though the default passed in is true, because contains() is checked
        // first.
        boolean showRationale = prefs.contains("pref_should_show_storage_rationale") &&
                prefs.getBoolean("pref_should_show_storage_rationale", true);
        String appName = ResourceHelper.getAppName(hostActivity);
        String rationale = null;
        if (!cameraGranted || !storageGranted) {
            if (showRationale) {
                rationale = String.format(getString(ResourceHelper.getResourceId(hostActivity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted_file_upload", ResourceType.STRING), appName));
            }
            String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            DialogUtil.requestPermissions(perms, rationale, hostActivity, clearChooserListener, clearChooserCancelListener);
            return true;
        } else {
            return launchFileChooser();
        }
    }

    /**
     * A null activity is replaced by getActivity(); callers pass getActivity().getParent(), which
     * can be null. Chooser requests go to requestFilePermissions. A download is saved at once if
     * storage is granted; otherwise storage is requested with request code 3 and true is returned,
     * so the URL counts as handled. continueAfterPermission later resumes the download.
     */
    @TargetApi(23)
    private boolean checkFilePermissions(Activity hostActivity, boolean forFileChooser) {
        if (hostActivity == null) hostActivity = getActivity();
        boolean storageGranted = hostActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (forFileChooser) {
            return requestFilePermissions(hostActivity);
        }
        if (storageGranted) {
            return saveWebContent();
        }
        SharedPreferences prefs = PreferenceHelper.getPreferences(hostActivity);
        boolean showRationale = prefs.contains("pref_should_show_storage_rationale") &&
                prefs.getBoolean("pref_should_show_storage_rationale", true);
        String appName = ResourceHelper.getAppName(hostActivity);
        String rationale = null;
        if (showRationale) {
            rationale = String.format(getString(ResourceHelper.getResourceId(hostActivity, "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING), appName));
        }
        DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 3, rationale, hostActivity);
        return true;
    }

    /**
     * Shows the loading overlay for base URL loads, and for other loads only when they did not
     * come from a tapped link or from back or forward. The error layout is hidden only if the last
     * load did not fail. The progress text turns white only in night mode while the web view is
     * not visible, and is black otherwise.
     */
    private void showLoadingState(boolean isBaseUrl) {
        if (isBaseUrl || (!userNavigated && !navigatingBack)) {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
                if (!loadFailed && errorLayout != null) {
                    errorLayout.setVisibility(View.GONE);
                }
                TextView progressText = (TextView) loadingLayout.findViewById(
                        ResourceHelper.getResourceId(getActivity(), "zclicker_textViewProgressMessage", ResourceType.VIEW));
                if (progressText != null && webView != null) {
                    int textColor;
                    if (webView.getVisibility() != View.VISIBLE && AppEnvironment.isNightMode(context)) {
                        textColor = context.getColor(ResourceHelper.getResourceId(context, "zclicker_white", ResourceType.COLOR));
                    } else {
                        textColor = context.getColor(ResourceHelper.getResourceId(context, "zclicker_black", ResourceType.COLOR));
                    }
                    progressText.setTextColor(textColor);
                }
            }
        }
    }

    /**
     * Maps tabId to an SDK UrlType and picks the external variant when forExternal is true. For
     * example, "howto" with forExternal false gives HOWTO_URL. Empty, null or other ids give null,
     * which callers take to mean "load in the web view".
     */
    private UrlType resolveUrlType(boolean forExternal) {
        UrlType result = null;
        if (StringUtil.isNotEmpty(tabId)) {
            if (forExternal) {
                if (tabId.equals("home")) {
                    result = UrlType.HOME_EXTERNAL_URL;
                } else if (tabId.equals("howto")) {
                    result = UrlType.HOWTO_EXTERNAL_URL;
                }
            } else {
                if (tabId.equals("home")) {
                    result = UrlType.HOME_URL;
                } else if (tabId.equals("howto")) {
                    result = UrlType.HOWTO_URL;
                }
            }
        }
        return result;
    }

    /**
     * The scan-screen scheme shows the error layout instead of the page and swaps stop for
     * refresh. Any other URL hides the error layout. If the web view is hidden, it is shown 500 ms
     * later unless a failure has brought the error layout back in the meantime. The load itself
     * happens only with a network and a non-blank URL.
     */
    private void handleUrlLoad(String url) {
        if (url.equalsIgnoreCase("clicker-transition-to-scan-screen://")) {
            errorLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        } else {
            errorLayout.setVisibility(View.GONE);
            if (webView.getVisibility() != View.VISIBLE) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!(errorLayout.getVisibility() == View.VISIBLE)) {
                            webView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
            }
        }
        if (isNetworkAvailable() && !url.trim().isEmpty()) {
            this.atBaseUrl = false;
            ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getLoadUrlListener();
            UrlType type = resolveUrlType(false);
            if (listener == null || type == null) {
                // Without a listener or a tab type the web view loads the URL itself. A non-http
                // URL loads about:blank instead, and onPageFinished then reports that page as a
                // failure.
                if (UrlUtils.isHttpLink(url)) {
                    webView.loadUrl(url);
                } else {
                    webView.loadUrl("about:blank");
                }
            } else {
                // When the web view has no URL yet, as on a first load handed to the listener, the
                // toolbar is hidden because no page exists to navigate.
                if (!StringUtil.isNotEmpty(webView.getUrl())) {
                    if (toolbar != null) {
                        toolbar.setVisibility(View.GONE);
                    }
                }
                loadUrlDelayed(type, url);
            }
        } else {
            // Offline, or for a blank URL, only the base URL shows the failure. atBaseUrl is set
            // so that resumeLoad can retry later, and any other URL is ignored.
            if (url.equals(baseUrl)) {
                this.atBaseUrl = true;
                showLoadFailure((String)null);
            }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW. Returns true once an activity has started. When no app
     * handles the URL, the cannot-open alert is shown and false is returned, and openLink uses
     * that false to fall back to an in-tab load.
     */
    private boolean openInExternalApp(String url) {
        boolean opened = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
            opened = true;
        } catch (ActivityNotFoundException e) {
            e.getLocalizedMessage();
            int msgResId = ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING);
            DialogUtil.showAlertDialog(getActivity(), null, null, getString(msgResId));
        }
        return opened;
    }

    /**
     * Without a listener only the loading overlay is hidden, and the message argument is not used.
     * With a listener the error text is filled, with the failed-to-connect string when the message
     * is null. In both cases the web view is hidden and cleared, the error layout is shown and
     * stop is swapped for refresh.
     */
    private void showLoadFailure(String message) {
        if (BookmarkClicker.getLoadUrlListener() == null) {
            loadingLayout.setVisibility(View.GONE);
        } else {
            TextView errorText = (TextView) errorLayout.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_textViewErrorMessage", ResourceType.VIEW));
            if (message == null) {
                message = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server", ResourceType.STRING));
            }
            errorText.setText(message);
        }
        webView.setVisibility(View.INVISIBLE);
        webView.stopLoading();
        webView.clearView();
        webView.refreshDrawableState();
        webView.invalidate();
        errorLayout.setVisibility(View.VISIBLE);
        // In fullscreen the fullscreen button is already hidden and the unfullscreen button stays,
        // so that the user can still leave fullscreen.
        if (!fullscreenMode) {
            fullscreenButton.setVisibility(View.GONE);
        }
        if (stopButton != null && refreshButton != null) {
            stopButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A network that is still connecting counts as available, so a load is tried instead of
     * showing the offline failure.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Used by the retry and refresh buttons. Without a listener or tab type, the current page is
     * reloaded, or resolvedUrl is loaded when the web view has no URL yet. With both, the current
     * URL, or resolvedUrl when there is none, goes to the listener.
     */
    private void reloadPage() {
        // Runs 500 ms later and reveals the page only if this reload has not failed by then, so a
        // quick failure keeps the error layout up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loadFailed) {
                    errorLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }, 500);
        ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getLoadUrlListener();
        UrlType type = resolveUrlType(false);
        // Cleared before the reload starts, so the delayed check above sees only failures of this
        // reload.
        loadFailed = false;
        String currentUrl = webView.getUrl();
        if (listener == null || type == null) {
            if (!StringUtil.isNotEmpty(currentUrl)) {
                webView.loadUrl(resolvedUrl);
            } else {
                webView.reload();
            }
        } else {
            String urlToLoad = StringUtil.isNotEmpty(currentUrl) ? currentUrl : resolvedUrl;
            loadUrlDelayed(type, urlToLoad);
        }
    }

    /**
     * The camera permission is checked only on versions with runtime permissions and is otherwise
     * assumed granted. FileChooser builds the chooser with or without a camera option. The photo
     * target of the first initial intent is remembered, because a camera result can come back
     * without data. Returns true so the WebView waits for the callback.
     */
    private boolean launchFileChooser() {
        boolean hasCameraPermission = true;
        if (AppEnvironment.needsRuntimePermissions()) {
            hasCameraPermission = getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        Intent intent = FileChooser.createChooserIntent(getActivity(), fileChooserParams, hasCameraPermission);
        cameraOutputUri = null;
        if (intent.getExtras().containsKey("android.intent.extra.INITIAL_INTENTS")) {
            Intent[] initialIntents = (Intent[]) intent.getExtras().get("android.intent.extra.INITIAL_INTENTS");
            if (initialIntents != null && initialIntents.length > 0) {
                cameraOutputUri = (Uri)initialIntents[0].getExtras().get(MediaStore.EXTRA_OUTPUT);
            }
        }
        // Request code 4 is the one that onActivityResult answers.
        startActivityForResult(intent, 4);
        return true;
    }

    /**
     * Starts at most one download for pendingDownloadUrl and clears it on every path. A document
     * URL with no calendar task starts CalendarDownloader into WebCalendar.ics. Otherwise, a
     * running contact task drops the URL and returns false. A multimedia URL starts
     * ContactDownloadTask into WebContact.vcf, and anything else is dropped with false. True means
     * a task was started.
     */
    private boolean saveWebContent() {
        if ((calendarTask == null) && (pendingDownloadUrl != null) && UrlUtils.isDocumentUrl(pendingDownloadUrl)) {
            calendarTask = new CalendarDownloader(getActivity(), this);
            calendarTask.execute(pendingDownloadUrl, "WebCalendar.ics");
        } else {
            if (contactTask != null) {
                pendingDownloadUrl = null;
                return false;
            }
            if ((pendingDownloadUrl != null) && UrlUtils.isMultimediaUrl(pendingDownloadUrl)) {
                contactTask = new ContactDownloadTask(getActivity(), this);
                contactTask.execute(pendingDownloadUrl, "WebContact.vcf");
            } else {
                pendingDownloadUrl = null;
                return false;
            }
        }
        pendingDownloadUrl = null;
        return true;
    }

    /**
     * Placeholders and user tags are resolved again on every call, so each reload uses current
     * values. userNavigated is reset, so a failure of this load shows the full error overlay.
     * loadPending lets redirects of the start page stay in the web view.
     */
    private void loadStartUrl() {
        if (startUrl != null) {
            this.userNavigated = false;
            loadPending = true;
            encodedUrl = LinkTextResolver.resolveLocationPlaceholders(startUrl);
            resolvedUrl = LinkTextResolver.replaceUserTags(getActivity(), encodedUrl);
            handleUrlLoad(resolvedUrl);
        }
    }

    /**
     * Dropping the reference lets the next AR link start a new download; shouldOverrideUrlLoading
     * checks for null first.
     */
    private void clearArImageLoader() {
        if (arImageLoader != null) {
            arImageLoader = null;
        }
    }

    /**
     * Also drops any waiting download URL, so a finished, failed or cancelled calendar task leaves
     * nothing to retry.
     */
    private void clearCalendarTask() {
        if (pendingDownloadUrl != null) {
            pendingDownloadUrl = null;
        }
        if (calendarTask != null) {
            calendarTask = null;
        }
    }

    /**
     * Same as for the calendar task: the contact task and any waiting URL are dropped, so
     * saveWebContent can start a new contact download.
     */
    private void clearContactTask() {
        if (pendingDownloadUrl != null) {
            pendingDownloadUrl = null;
        }
        if (contactTask != null) {
            contactTask = null;
        }
    }

    /**
     * Leaves fullscreen first, so the parent activity's fullscreen is also turned off. Then the
     * load is stopped and the host, if the activity implements WebTabHost, is told to switch to
     * scanning.
     */
    private void exitToScanScreen() {
        setFullscreenMode(false);
        webView.stopLoading();
        if (host != null && host instanceof WebTabHost) {
            host.onScanTransition();
        }
    }

    /**
     * With one finger, a scroll whose finger moved up by more than 1 px hides the toolbar, and one
     * that moved down by more than 1 px shows it. For example, a start y of 500 and a current y of
     * 420 differ by 80, so the toolbar hides. Nothing happens without a toolbar, while zooming or
     * in fullscreen. Returning false reports the event as not consumed.
     */
    public final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        private ScrollGestureListener(){}
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            if (e1 != null && e2 != null && toolbar != null && !scaleChanged && !fullscreenMode) {
                if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1) {
                    if (e1.getY() - e2.getY() > 1.f) {
                        toolbar.setVisibility(View.GONE);
                    } else {
                        if (e2.getY() - e1.getY() > 1.f) {
                            toolbar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * From Android 9 on, JavaScript alert, confirm and prompt get the app's themed dialogs, titled
     * with the page origin and sized to their content. Older versions fall back to the default
     * WebChromeClient handling.
     */
    public final class DialogChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (AppEnvironment.isAndroid9OrLater()) {
                AlertDialog dialog = new AlertDialog.Builder(context,
                        ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            if (AppEnvironment.isAndroid9OrLater()) {
                AlertDialog dialog = new AlertDialog.Builder(context,
                        ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                        .create();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
                return true;
            }
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            if (AppEnvironment.isAndroid9OrLater()) {
                final EditText input = new EditText(view.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                AlertDialog dialog = new AlertDialog.Builder(context,
                        ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setView(input)
                        .setMessage(message)
                        .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm(input.getText().toString());
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        result.cancel();
                                    }
                                })
                        .create();
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
                return true;
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress == 100) {
                loadingLayout.setVisibility(View.GONE);
                if (fullscreenMode) {
                    unfullscreenButton.setVisibility(View.VISIBLE);
                } else if (!loadFailed && fullScreenEnabled) {
                    fullscreenButton.setVisibility(View.VISIBLE);
                }
            } else {
                showLoadingState(false);
                unfullscreenButton.setVisibility(View.GONE);
                fullscreenButton.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            filePathCallback = callback;
            fileChooserParams = params;
            if (AppEnvironment.needsRuntimePermissions()) {
               return checkFilePermissions(getActivity().getParent(), true);
            } else {
               return launchFileChooser();
            }
        }
    }

    public final class PageWebClient extends WebViewClient {

        /**
         * Always marks the load as failed. The full error overlay appears only for the base URL or
         * for loads not started by a tap or by back or forward. Example: a tapped link that fails
         * keeps the current view, and only the back and forward buttons are refreshed.
         */
        private void handleLoadFailure(WebView view, boolean baseUrl) {
            loadFailed = true;
            if (baseUrl || (!userNavigated && !navigatingBack)) {
                view.stopLoading();
                view.clearView();
                view.invalidate();
                showLoadFailure((String)null);
            }
            if (backButton != null) {
                setButtonEnabled(backButton, webView.canGoBack());
            }
            if (forwardButton != null) {
                setButtonEnabled(forwardButton, webView.canGoForward());
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            if (sdkVersion < 17) {
                pageScale = webView.getScale();
            }
            if (toolbar != null && touchActive) {
                scaleChanged = true;
                toolbar.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            WebView.HitTestResult result = view.getHitTestResult();
            // A hit test type above 0 means the load began on a touched element, since
            // UNKNOWN_TYPE is 0. The flag then stays set until the next start load.
            if (result != null && result.getType() > 0) {
                userNavigated = true;
            }
            if (url.equalsIgnoreCase("clicker-transition-to-scan-screen://")) {
                exitToScanScreen();
                return true;
            }
            String arUrl = UrlUtils.extractImageUrl(url);
            // Only one AR download runs at a time. An AR link that arrives while one is running
            // returns false, and the web view then handles it.
            if (arUrl != null) {
                if (arImageLoader == null) {
                    arImageLoader = new LinkDownloader(getActivity(), WebTabFragment.this);
                    arImageLoader.startDownload(arUrl, ImageSaver.getTempImageDir(getActivity()), "tempARImage.png", null);
                    return true;
                }
                return false;
            }
            if (UrlUtils.isPdfUrl(url) || UrlUtils.hasExtensionTag(url)) {
                openInExternalApp(url);
                return true;
            }
            if (UrlUtils.isDocumentUrl(url) || UrlUtils.isMultimediaUrl(url)) {
                // Stored before the permission check so that continueAfterPermission or onResume
                // can still save it after the grant.
                pendingDownloadUrl = url;
                if (AppEnvironment.needsRuntimePermissions()) {
                    return checkFilePermissions(getActivity().getParent(), false);
                } else {
                    return saveWebContent();
                }
            }
            if (UrlUtils.isOpenableExternalLink(context, url)) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(openIntent);
                return true;
            } else if (extUrlList != null && extUrlList.contains(UrlUtils.stripTrailingSlash(url))) {
                openInExternalApp(url);
                return true;
            } else {
                ClickerSDK.OnLoadUrlListener listener = BookmarkClicker.getLoadUrlListener();
                // With navigation allowed and a network, the web view loads the link unless a
                // listener and tab type exist and this is not a back or forward step, in which
                // case the listener gets it. Otherwise, while the start load is pending, the web
                // view follows. After that the listener gets the external type, or an external app
                // opens the link when there is no listener.
                if (navigationAllowed && isNetworkAvailable()) {
                    UrlType type = resolveUrlType(false);
                    if (listener == null || type == null || navigatingBack) {
                        return false;
                    }
                    loadUrlDelayed(type, url);
                    return true;
                } else if (loadPending) {
                    return false;
                } else {
                    UrlType type = resolveUrlType(true);
                    if (listener == null || type == null) {
                        return openInExternalApp(url);
                    }
                    loadUrlDelayed(type, url);
                    return true;
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled and counted as a failure of a URL other than the base, so the
            // overlay appears only when the load was not user-started.
            handler.cancel();
            handleLoadFailure(view, false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadFailure(view, failingUrl.equals(baseUrl));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingState(url.equals(baseUrl));
            loadFailed = false;
            if (!isNetworkAvailable()) {
                handleLoadFailure(view, url.equals(baseUrl));
            }
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
            }
            if (backButton != null) {
                setButtonEnabled(backButton, webView.canGoBack());
            }
            if (forwardButton != null) {
                setButtonEnabled(forwardButton, webView.canGoForward());
            }
            if (toolbar != null && !fullscreenMode) {
                toolbar.setVisibility(View.VISIBLE);
            }
            toolbarAllowed = true;
            if (!autoLoadPending) {
                return;
            }
            if (!UrlUtils.isDocumentUrl(url) && !UrlUtils.isMultimediaUrl(url)) {
                return;
            }
            autoLoadPending = false;
            pendingDownloadUrl = url;
            // Calling onPageFinished directly hides the loading overlay, resets the buttons and
            // clears navigatingBack as if the page had loaded, before the download starts.
            onPageFinished(view, url);
            if (AppEnvironment.needsRuntimePermissions()) {
                checkFilePermissions(getActivity().getParent(), false);
            } else {
                saveWebContent();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (homeLoadPending) {
                webView.clearHistory();
                homeLoadPending = false;
            }
            CustomWebView.flushCookies(context);
            loadingLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            if (loadFailed || "about:blank".equals(url)) {
                handleLoadFailure(view, url.equals(baseUrl));
            }
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
            if (backButton != null) {
                setButtonEnabled(backButton, webView.canGoBack());
            }
            if (forwardButton != null) {
                setButtonEnabled(forwardButton, webView.canGoForward());
            }
            if (!toolbarAllowed && toolbar != null && !fullscreenMode) {
                toolbar.setVisibility(View.VISIBLE);
            }
            toolbarAllowed = false;
            // Cleared here so the next load counts as normal navigation for the error and link
            // rules.
            navigatingBack = false;
        }
    }

    @Override
    public void onDismissed() {
        clearArImageLoader();
    }

    @Override
    public void onArError(String errorMessage) {
        clearArImageLoader();
        pendingMessage = errorMessage;
        if (!paused) {
            if (getActivity() != null) {
                DialogUtil.showAlertDialog(getActivity(), resetDialogListener, resetDialogCancelListener, errorMessage);
                errorShown = true;
            }
        }
    }

    @Override
    public void onCalendarError(String errorMessage) {
        clearCalendarTask();
        pendingMessage = errorMessage;
        if (!paused) {
            if (getActivity() != null) {
                DialogUtil.showAlertDialog(getActivity(), resetDialogListener, resetDialogCancelListener, errorMessage);
                errorShown = true;
            }
        }
    }

    @Override
    public void onContactError(String errorMessage) {
        clearContactTask();
        pendingMessage = errorMessage;
        if (!paused) {
            if (getActivity() != null) {
                DialogUtil.showAlertDialog(getActivity(), resetDialogListener, resetDialogCancelListener, errorMessage);
                errorShown = true;
            }
        }
    }

    /**
     * Closing the error dialog clears the kept message, so onResume does not show it again.
     */
    private DialogInterface.OnClickListener resetDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            pendingMessage = null;
            errorShown = false;
        }
    };

    private DialogInterface.OnCancelListener resetDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingMessage = null;
            errorShown = false;
        }
    };

    /**
     * Both listeners are given to the permission dialog, so either closing path answers the
     * pending chooser with no files.
     */
    private DialogInterface.OnClickListener clearChooserListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelFileChooser();
        }
    };

    private DialogInterface.OnCancelListener clearChooserCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelFileChooser();
        }
    };

    @Override
    public void onDownloaded(File downloadedFile) {
        clearCalendarTask();
        // File results go through the message handler. What values 1 (AR image), 2 (calendar) and
        // 3 (contact card) must match handleLinkMessage.
        Message message = new Message();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", downloadedFile.getAbsolutePath());
        message.setData(bundle);
        // The handler's paused flag is set in onPause and reset through resume() in onResume, and
        // onDestroy removes any queued messages.
        handler.sendMessage(message);
    }

    @Override
    public void onDownloaded(File downloadedFile, String sourceUrl) {
        clearArImageLoader();
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", downloadedFile.getAbsolutePath());
        bundle.putString("ar_url", sourceUrl);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void onCancelled() {
        clearCalendarTask();
    }

    @Override
    public void onContactDownloaded(File contactFile) {
        clearContactTask();
        Message message = new Message();
        message.what = 3;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", contactFile.getAbsolutePath());
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    public void onContactCancelled() {
        clearContactTask();
    }

    @Override
    public void handleLinkMessage(Message message) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        File file = new File(message.getData().getString("filePath"));
        if (message.what == 1) {
            try {
                Intent intent = new ShareIntentFactory(activity, null, null, null, ARViewerActivity.class).buildFileIntent(file);
                intent.putExtra("ar_url", message.getData().getString("ar_url"));
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, resetDialogListener, null,
                        getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                return;
            }
        }
        if (message.what == 2) {
            try {
                Intent intent = new ShareIntentFactory(activity).buildCalendarIntent(file);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, resetDialogListener, null,
                        getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
            }
        } else if (message.what == 3) {
            try {
                Intent intent = new ShareIntentFactory(activity).buildVcardIntent(file);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, resetDialogListener, null,
                        getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
            }
        }
    }

    /**
     * Direct public load into the web view, which bypasses the listener and the special URL
     * handling of handleUrlLoad. A null or blank URL does nothing. Offline, only baseUrl shows the
     * failure and sets atBaseUrl.
     */
    public void loadUrl(String url) {
        if (isNetworkAvailable() && url != null && !url.trim().isEmpty()) {
            atBaseUrl = false;
            webView.loadUrl(url);
            return;
        }
        if (url != null && url.equals(baseUrl)) {
            atBaseUrl = true;
            showLoadFailure((String)null);
        }
    }

    /**
     * Changes something only when the requested state differs from the current one. Showing hides
     * the error layout and reveals the web view 500 ms later unless the error layout returned. It
     * also swaps stop for refresh and shows the toolbar unless in fullscreen. Hiding swaps the
     * buttons back.
     */
    public void setLoadingVisible(boolean visible) {
        if (loadingLayout != null) {
            if (visible && loadingLayout.getVisibility() != View.VISIBLE) {
                if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
                    errorLayout.setVisibility(View.GONE);
                    if (webView.getVisibility() != View.VISIBLE) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!(errorLayout.getVisibility() == View.VISIBLE)) {
                                    webView.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 500);
                    }
                }
                loadingLayout.setVisibility(View.VISIBLE);
                if (stopButton != null && refreshButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }
                if (toolbar != null && !fullscreenMode) {
                    toolbar.setVisibility(View.VISIBLE);
                }
            } else if (!visible && loadingLayout.getVisibility() == View.VISIBLE) {
                loadingLayout.setVisibility(View.GONE);
                if (stopButton != null && refreshButton != null) {
                    stopButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    // Reloads the start URL; a pending reload request of this tab also clears the history afterwards.
    public void refresh() {
        // The shared tab states are checked only when PushTagManager reports pending entries. For
        // home, a request or schedule resets the state, arms history clearing and the download
        // check, and loads right away. For howto, the state is reset and history clearing armed,
        // and the common load below runs.
        if (PushTagManager.getInstance().hasPendingEntries(getActivity())) {
            FullscreenState state;
            if ("home".equals(tabId)) {
                state = homeState;
                if (state.requested || state.scheduled) {
                    state.reset();
                    homeLoadPending = true;
                    autoLoadPending = true;
                    loadStartUrl();
                    return;
                }
            }
            if ("howto".equals(tabId)) {
                state = howToState;
                if (state.requested || state.scheduled) {
                    state.reset();
                    homeLoadPending = true;
                }
            }
        }
        autoLoadPending = true;
        loadStartUrl();
    }

    /**
     * The external app is tried first. The tab loads the URL itself only when no activity handles
     * it, which happens after the cannot-open alert.
     */
    public void openLink(String url) {
        if (!openInExternalApp(url)) {
            loadUrl(url);
        }
    }

    /**
     * Entering fullscreen hides the fullscreen button and the toolbar. Leaving it offers the
     * fullscreen button again only when the page loaded and is not loading, and does not bring the
     * toolbar back. The parent activity is cast to MainTabsActivity and told the new state.
     */
    public void setFullscreenMode(boolean enabled) {
        fullscreenMode = enabled;
        if (enabled) {
            fullscreenButton.setVisibility(View.GONE);
            unfullscreenButton.setVisibility(View.VISIBLE);
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        } else if (loadFailed || loadingLayout.getVisibility() == View.VISIBLE) {
            fullscreenButton.setVisibility(View.GONE);
            unfullscreenButton.setVisibility(View.GONE);
        } else {
            fullscreenButton.setVisibility(View.VISIBLE);
            unfullscreenButton.setVisibility(View.GONE);
        }
        MainTabsActivity parentActivity = (MainTabsActivity) getActivity().getParent();
        if (parentActivity != null) {
            parentActivity.setFullscreen(enabled);
        }
    }

    /**
     * Retries the start URL only after an offline attempt at the base URL, as recorded in
     * atBaseUrl.
     */
    public void resumeLoad() {
        if (atBaseUrl) {
            loadStartUrl();
        }
    }

    /**
     * Does nothing before onCreateView has found the error layout.
     */
    public void showError(String message) {
        if (errorLayout != null) {
            showLoadFailure(message);
        }
    }

    // Continues the file chooser or the pending download once permissions are settled.
    public boolean continueAfterPermission() {
        // A waiting chooser request comes before a waiting download. The chooser launches only
        // while AppEnvironment.isAppEnabled() is true; otherwise false is returned and the
        // callback stays pending.
        if (filePathCallback != null && fileChooserParams != null) {
            if (AppEnvironment.isAppEnabled()) {
                return launchFileChooser();
            }
            return false;
        }
        return saveWebContent();
    }

    /**
     * Answers the WebView with null so the page can open a chooser again, then clears every piece
     * of chooser state.
     */
    public void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        cameraOutputUri = null;
        filePathCallback = null;
        fileChooserParams = null;
    }

    /**
     * Photo target taken from the camera intent in launchFileChooser; onActivityResult returns it
     * when the chooser gives no data URI.
     */
    private Uri cameraOutputUri;

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (filePathCallback == null) {
            return;
        }
        if (requestCode == 4) {
            Uri[] results = null;
            returnedFromChooser = true;
            if (resultCode == Activity.RESULT_OK) {
                if (null != data && null != data.getDataString()) {
                    String dataString = data.getDataString();
                    if (null != dataString) {
                        results = new Uri[] { Uri.parse(dataString) };
                    }
                } else if (null != cameraOutputUri) {
                    results = new Uri[] { cameraOutputUri };
                }
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof WebTabHost) {
            host = (WebTabHost) context;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog.equals(confirmDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                String originalUrl = webView.getOriginalUrl();
                if (originalUrl == null || loadFailed) {
                    originalUrl = resolvedUrl;
                }
                openInExternalApp(originalUrl);
            }
            alertShown = false;
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        touchActive = false;
        if (view.equals(retryButton)) {
            reloadPage();
            return;
        }
        if (view.equals(backButton)) {
            if (webView.canGoBack()) {
                navigatingBack = true;
                webView.goBack();
            }
            return;
        }
        if (view.equals(forwardButton)) {
            if (webView.canGoForward()) {
                navigatingBack = true;
                webView.goForward();
            }
            return;
        }
        if (view.equals(refreshButton)) {
            reloadPage();
            return;
        }
        if (view.equals(stopButton)) {
            webView.stopLoading();
            BookmarkClicker.cancelLoadUrl();
            return;
        }
        if (view.equals(openExternalButton)) {
            showAlertDialog(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_open_external", ResourceType.STRING));
            return;
        }
        if (view.equals(fullscreenButton)) {
            setFullscreenMode(true);
            return;
        }
        if (view.equals(unfullscreenButton)) {
            setFullscreenMode(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        filterColor = getActivity().getResources().getColor(
                ResourceHelper.getResourceId(getActivity(), "zclicker_highlight_transparent", ResourceType.COLOR));
        Bundle arguments = getArguments();
        if (arguments == null) {
            startUrl = "about:blank";
            encodedUrl = LinkTextResolver.resolveLocationPlaceholders(startUrl);
            PushTagManager.getUnsentValues(getActivity());
            resolvedUrl = LinkTextResolver.replaceUserTags(getActivity(), encodedUrl);
            navigationAllowed = true;
            showOpenInButton = false;
            tabId = "";
        } else {
            String settingsJson = (String) ResourceHelper.readRawResource(context, "zclicker_settings");
            if (arguments.getBoolean("webtabIsHome", true)) {
                titleKey = "zclicker_ids_lbl_title_home";
                startUrl = JsonConfig.getString(settingsJson, "HomeURL", "about:blank");
                navigationAllowed = JsonConfig.getBoolean(settingsJson, "HomeNavigationAllowed", true);
                tabId = "home";
                showOpenInButton = JsonConfig.getBoolean(settingsJson, "ShowHomeScreenOpenInExternalButton", false);
                fullScreenEnabled = JsonConfig.getBoolean(settingsJson, "EnableFullScreenInHome", false);
                extUrlList = JsonConfig.getStringList(settingsJson, "HomeExtURLList");
            } else {
                titleKey = "zclicker_ids_lbl_title_how_to";
                startUrl = JsonConfig.getString(settingsJson, "HowToURL", "about:blank");
                navigationAllowed = JsonConfig.getBoolean(settingsJson, "HowToNavigationAllowed", true);
                tabId = "howto";
                showOpenInButton = JsonConfig.getBoolean(settingsJson, "ShowHowToScreenOpenInExternalButton", false);
                fullScreenEnabled = JsonConfig.getBoolean(settingsJson, "EnableFullScreenInHowTo", false);
            }
            PushTagManager.getUnsentValues(getActivity());
            encodedUrl = LinkTextResolver.resolveLocationPlaceholders(startUrl);
            resolvedUrl = LinkTextResolver.replaceUserTags(getActivity(), encodedUrl);
            // Set only here, so a tab without arguments never has a base URL to compare against.
            baseUrl = resolvedUrl;
        }
        if (savedInstanceState != null) {
            if (BookmarkClicker.getLoadUrlListener() != null) {
                loadedUrl = (Url) savedInstanceState.getParcelable("loadedUrl");
            }
            fullscreenMode = savedInstanceState.getBoolean("webtabFullMode");
            tabId = savedInstanceState.getString("webtabId", "");
        } else {
            CustomWebView.clearCookiesWhenInactive(context);
            loadedUrl = new Url(null, resolveUrlType(false));
        }
        handler = new LinkMessageHandler(this);
    }

    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_webtab", ResourceType.LAYOUT), container, false);
        backButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_webTabLinkBackIcon", ResourceType.VIEW));
        forwardButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_webTabLinkForwardIcon", ResourceType.VIEW));
        refreshButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_webTabLinkRefreshIcon", ResourceType.VIEW));
        stopButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_webTabLinkStopIcon", ResourceType.VIEW));
        // The open-external button and its two margins are looked up only when the setting enables
        // them; otherwise the button field stays null.
        if (showOpenInButton) {
            View margin1 = rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonOpenInIconWebTabMargin1", ResourceType.VIEW));
            View margin2 = rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonOpenInIconWebTabMargin2", ResourceType.VIEW));
            openExternalButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonOpenInIconWebTab", ResourceType.VIEW));
            openExternalButton.setOnClickListener(this);
            margin1.setVisibility(View.VISIBLE);
            margin2.setVisibility(View.VISIBLE);
            openExternalButton.setVisibility(View.VISIBLE);
        }
        if (navigationAllowed) {
            toolbar = (LinearLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_webTabToolbar", ResourceType.VIEW));
            toolbar.setOnClickListener(this);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar = null;
        }
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        setButtonEnabled(backButton, false);
        setButtonEnabled(forwardButton, false);
        webView = new CustomWebView(getActivity(), rootView, false);
        webView.setWebViewClient(new PageWebClient());
        webView.setWebChromeClient(new DialogChromeClient());
        if (savedInstanceState != null && savedInstanceState.getBoolean("webStateSaved", false)) {
            webView.restoreState(savedInstanceState);
        }
        webView.setOnURLTouchListener(this);
        webView.setGestureDetector(
                new GestureDetector(new ScrollGestureListener()), false);
        if (savedInstanceState != null && savedInstanceState.getBoolean("alertDisplayed", false)) {
            showAlertDialog(savedInstanceState.getInt("alertMessageId", 0));
        }
        loadingLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_layoutLoadingWebTab", ResourceType.VIEW));
        // With a listener, the loading overlay becomes a full-size, centred, grey layer at 0.8
        // alpha. It is clickable, so taps stop at it, and it starts hidden.
        if (BookmarkClicker.getLoadUrlListener() != null) {
            loadingLayout.setClickable(true);
            ViewGroup.LayoutParams params = loadingLayout.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            loadingLayout.setLayoutParams(params);
            loadingLayout.setGravity(Gravity.CENTER);
            loadingLayout.setBackgroundColor(getActivity().getResources().getColor(
                    ResourceHelper.getResourceId(getActivity(), "zclicker_gray", ResourceType.COLOR)));
            loadingLayout.setAlpha((float) 0.8);
            loadingLayout.setVisibility(View.GONE);
        }
        errorLayout = (LinearLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_layoutFailedToLoad", ResourceType.VIEW));
        retryButton = (Button) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_buttonRetryWebTab", ResourceType.VIEW));
        retryButton.setOnClickListener(this);
        fullscreenButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonFullscreen", ResourceType.VIEW));
        fullscreenButton.setOnClickListener(this);
        unfullscreenButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonUnfullscreen", ResourceType.VIEW));
        unfullscreenButton.setOnClickListener(this);
        if (fullScreenEnabled) {
            fullscreenButton.setVisibility(View.VISIBLE);
        } else {
            fullscreenButton.setVisibility(View.GONE);
        }
        // A start URL that is a document or multimedia URL is not loaded; it waits as
        // pendingDownloadUrl for onResume to download it.
        loadPending = true;
        if (UrlUtils.isDocumentUrl(resolvedUrl) || UrlUtils.isMultimediaUrl(resolvedUrl)) {
            pendingDownloadUrl = resolvedUrl;
        } else {
            handleUrlLoad(resolvedUrl);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.clearView();
        webView.invalidate();
        handler.removeCallbacksAndMessages(null);
        ClickerStorage.clearStorage(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        if (arImageLoader != null) {
            arImageLoader.hideProgress();
        }
        if (calendarTask != null) {
            calendarTask.hideProgress();
        }
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        webView.onPause();
        webView.pauseTimers();
        handler.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        if (StringUtil.isNotEmpty(titleKey)) {
            getActivity().setTitle(getActivity().getResources().getString(ResourceHelper.getResourceId(getActivity(), titleKey, ResourceType.STRING)));
        }
        if (pendingMessage != null) {
            if (!errorShown) {
                DialogUtil.showAlertDialog(getActivity(), resetDialogListener, resetDialogCancelListener, pendingMessage);
                errorShown = true;
            }
        }
        if (arImageLoader != null) {
            arImageLoader.attach(getActivity(), this);
        }
        if (calendarTask != null) {
            calendarTask.attach(getActivity(), this);
        }
        if (contactTask != null) {
            contactTask.attach(getActivity(), this);
        }
        if (fullScreenEnabled) {
            setFullscreenMode(fullscreenMode);
        }
        webView.onResume();
        webView.resumeTimers();
        handler.resume();
        if (returnedFromChooser) {
            returnedFromChooser = false;
        } else {
            if ("home".equals(tabId) && homeState.takeRequest()) {
                homeLoadPending = true;
                loadStartUrl();
                homeState.reset();
            } else if ("howto".equals(tabId) && howToState.takeRequest()) {
                homeLoadPending = true;
                loadStartUrl();
                howToState.reset();
            }
        }
        if (getArguments() != null && getArguments().containsKey("from_moremenu")) {
            TabHostActivity parentActivity = (TabHostActivity) getActivity().getParent();
            if (parentActivity != null) {
                parentActivity.setBackTitle(getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_more_android", ResourceType.STRING)));
            }
        }
        // The URL may come from onCreateView or from an earlier permission round. The page is
        // stopped and the overlay hidden, so the download replaces the load.
        if (pendingDownloadUrl != null) {
            if (webView != null) {
                webView.stopLoading();
            }
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            if (AppEnvironment.needsRuntimePermissions()) {
                checkFilePermissions(getActivity().getParent(), false);
            } else {
                saveWebContent();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (loadingLayout.getVisibility() == View.GONE) {
            if (webView != null) {
                webView.saveState(outState);
                outState.putBoolean("webStateSaved", true);
            }
        }
        outState.putBoolean("alertDisplayed", alertShown);
        outState.putInt("alertMessageId", alertMessageId);
        if (BookmarkClicker.getLoadUrlListener() != null) {
            outState.putParcelable("loadedUrl", loadedUrl);
        }
        outState.putString("webtabId", tabId);
        outState.putBoolean("webtabFullMode", fullscreenMode);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent event) {
        // ACTION_DOWN has no break, so it also runs the ACTION_MOVE steps.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On a tab without navigation, the first touch ends the pending start load and
                // cancels any load the listener is running, so further links leave the tab.
                if (!navigationAllowed) {
                    loadPending = false;
                    BookmarkClicker.cancelLoadUrl();
                }
            case MotionEvent.ACTION_MOVE:
                touchActive = true;
                // Below API 17 zoom is noticed here by comparing scales. Example: pageScale 1.0
                // and a current scale of 1.5 differ, so the toolbar hides and scaleChanged blocks
                // toolbar toggling during the scroll.
                if (sdkVersion < 17) {
                    float scale = webView.getScale();
                    if (pageScale != scale) {
                        pageScale = scale;
                        scaleChanged = true;
                        if (toolbar != null) {
                            toolbar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Runs on a Timer thread 200 ms after the finger lifts and clears both flags, so
                // the next scroll can toggle the toolbar again.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        scaleChanged = false;
                        touchActive = false;
                    }
                }, 200);
        }
        // Returning false leaves the event unconsumed, so the web view still handles the touch.
        return false;
    }

    /**
     * Implemented by the hosting activity; exitToScanScreen calls onScanTransition when a page
     * asks for the scan screen.
     */
    public interface WebTabHost {
        void onScanTransition();
    }
}
