/*
 * Shows a web page inside the host activity and decides, URL by URL, whether the WebView loads it
 * or whether it goes to a download, a dialog or another app. onCreate reads the intent or the
 * saved state, and onCreateView builds a CustomWebView and installs ViewClient, ChromeClient,
 * DownloadHandler, GestureHandler and ContextMenuHandler on it. These handlers and the toolbar
 * share the fragment's flags: finishedLoading, pageLoading, progressVisible, logSent,
 * downloadLogged and the single pendingUrl slot. Calendar, contact, PDF and AR-image downloads
 * report back through callbacks that post numbered messages to messageHandler, and
 * handleLinkMessage then opens the file. Permission requests, the file chooser and the download
 * actions all pick their branch by ActionType codes, and a single RvsLogSender upload per fragment
 * is gated by logSent.
 */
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
import android.graphics.Matrix;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.store.LinkCategoryStore;
import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.download.DownloadUtils;
import jp.co.velralio.tamago.clicker.controller.download.LinkDownloader;
import jp.co.velralio.tamago.clicker.controller.download.MediaDownloader;
import jp.co.velralio.tamago.clicker.controller.download.PdfDownloadTask;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsLogSender;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.filechooser.FileChooser;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.CustomWebView;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;
import jp.co.velralio.tamago.clicker.view.dialog.ActionDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself implements every listener it needs. This makes it the target of alert
 * buttons, toolbar taps, the four download-task callback sets, the scroll-to-bottom event, link
 * messages and category-dialog results, so each of these reads and writes the same fields.
 */
public final class WebDisplayFragment extends Fragment implements
        DialogInterface.OnClickListener, View.OnClickListener, LinkDownloader.DownloadCallback,
        CalendarDownloader.DownloadListener, ContactDownloadTask.DownloadCallback, PdfDownloadTask.DownloadListener,
        CustomWebView.CustomOnScrollListener, PageCollectionListener, CategoryDialog.CategoryListener {

    public static final String TAG = WebDisplayFragment.class.getSimpleName();

    /**
     * Installed as the WebView's DownloadListener in onCreateView, so it runs when a navigation
     * returns content the WebView will not render. A PDF is kept in pendingUrl and the user is
     * asked before it is downloaded. Any other download only triggers the one-time log upload. In
     * both cases the navigation is stopped and the toolbar returns to its idle state.
     */
    public final class DownloadHandler implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimeType, long contentLength) {
            mediaDownloadFlag = true;
            if (UrlUtils.isPdfUrl(url)) {
                pendingUrl = url;
                // Read by handleLinkMessage for message 4: after the PDF viewer is launched, the
                // whole activity is finished.
                finishAfterResult = true;
                showPdfRedirectDialog(ActionType.PDF);
            } else {
                // downloadLogged means the navigation came from tapping an element. logSent is
                // only ever set to true in this class, so at most one upload is sent from any
                // fragment instance.
                if (!downloadLogged && !logSent) {
                    logSent = true;
                    RvsLogSender.setStatusOverride(true);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
                }
            }
            // Stopping the load and hiding the overlay leaves no spinner running for a page that
            // will never finish. Swapping stop for refresh lets the user retry.
            webView.stopLoading();
            hideLoading();
            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decides what happens to each navigation and tracks page start, finish and errors. It is also
     * the click listener of the yes/no alert raised by showLoadError, which is why it implements
     * DialogInterface.OnClickListener.
     */
    public final class ViewClient extends WebViewClient implements
            DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // alertDialog is always the latest dialog built by showAlert. Its positive button
            // opens the fragment's url field in an external app. Every button press on any dialog
            // routed here dismisses that dialog.
            if (dialog.equals(alertDialog)) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openExternalUrl();
                }
            }
            dialog.dismiss();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels the navigation, so nothing starts loading while the activity
            // is missing or destroyed.
            if (isActivityUnavailable()) {
                return true;
            }

            // A hit-test type greater than 0 means the last touch landed on something the WebView
            // recognised, such as a link. The navigation is then user-driven, and downloadLogged
            // suppresses the automatic log uploads from that point on.
            WebView.HitTestResult result =  view.getHitTestResult();
            if (result != null && result.getType() > 0) {
                downloadLogged = true;
            }

            // A new navigation that starts before the previous one finished (for example a
            // redirect) is recorded in pageLoading. updateNavigationState uses it to skip its
            // delayed scroll-to-bottom check.
            if (!finishedLoading) {
                pageLoading = true;
            }

            finishedLoading = false;
            progressVisible = false;

            // The order of the checks matters, and the first match wins: scan-screen scheme, AR
            // image, extension-tagged link, PDF, calendar document, multimedia contact, openable
            // external link. When the activity's fromPrivacyPolicy flag is set, most of these
            // branches are skipped and the WebView loads the URL itself.
            if (url.equalsIgnoreCase("clicker-transition-to-scan-screen://")
                    && !isActivityFlagSet()) {
                handleScanTransition();
                return true;
            }

            String imageUrl = UrlUtils.extractImageUrl(url);

            if (imageUrl != null && !isActivityFlagSet()) {
                // A non-null imageTask means an AR download is already running. Control then falls
                // through to return false, so the WebView loads the URL itself instead of starting
                // a second download.
                if (imageTask == null) {
                    imageTask = new LinkDownloader(getActivity(), WebDisplayFragment.this);
                    // The image is saved as tempARImage.png in the temporary image directory. The
                    // result comes back through onDownloaded(File, String), which posts message 1.
                    imageTask.startDownload(
                            imageUrl, ImageSaver.getTempImageDir(getActivity()),
                            "tempARImage.png", null);
                    return true;
                }
            } else if (!localContent && UrlUtils.hasExtensionTag(url)) {
                openExternalIntent(url);
                return true;
            } else if (UrlUtils.isPdfUrl(url)) {
                // The redirect dialog appears only when the page was not reached by a tap, is not
                // local content, is not a privacy-policy view and was not opened by the host app.
                // In every other case the PDF goes straight to an external viewer.
                if (!downloadLogged && !localContent
                        && !isActivityFlagSet()
                        && !hostApp) {
                    pendingUrl = url;
                    finishAfterResult = true;
                    showPdfRedirectDialog(ActionType.PDF);
                    return true;
                } else {
                    openExternalIntent(url);
                    return true;
                }
            } else if (UrlUtils.isDocumentUrl(url)
                    && !isActivityFlagSet()) {
                // startFileRequest returns true here, both when the calendar download starts and
                // when a permission prompt is shown first, so the WebView never loads the .ics URL
                // itself.
                pendingUrl = url;
                return startFileRequest(ActionType.CALENDAR);
            } else if (UrlUtils.isMultimediaUrl(url)
                    && !isActivityFlagSet()) {
                pendingUrl = url;
                return startFileRequest(ActionType.CONTACT);
            } else if (UrlUtils.isOpenableExternalLink(context, url)) {
                Intent platformIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                context.startActivity(platformIntent);
                return true;
            }
            // false lets the WebView load the URL normally.
            return false;
        }

        /**
         * The scroll listener is only registered when doneEnabled is false (see onCreateView), so
         * the web view needs the new scale only in that mode. The gesture handler also keeps the
         * scale, so a later long press maps its coordinates without asking the WebView again.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (!doneEnabled) {
                webView.setScrollScale(newScale);
            }
            super.onScaleChanged(view, oldScale, newScale);

            if (gestureListener != null) {
                gestureListener.scale = newScale;
                gestureListener.scaleChanged = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url,
                Bitmap favicon) {
            if (isActivityUnavailable()) {
                return;
            }

            // The scan URL, or any start while the content layout is already visible, runs the
            // calendar and contact checks. Those two cases start a download, and hideContent stops
            // the loading overlay from appearing. Otherwise the content is shown 500 ms later by
            // showWebLayout.
            boolean hideContent = false;
            if (url.equalsIgnoreCase("clicker-transition-to-scan-screen://")
                    || contentLayout.getVisibility() == View.VISIBLE) {

                if (UrlUtils.isDocumentUrl(url) && !isActivityFlagSet()) {
                    hideContent = true;
                    pendingUrl = url;
                    // Without runtime permissions the download starts at once. Otherwise
                    // requestStoragePermission either runs it (permission already granted) or asks
                    // for storage permission first.
                    if (!AppEnvironment.needsRuntimePermissions()) {
                        runFileAction(ActionType.CALENDAR);
                    } else {
                        requestStoragePermission(getActivity(), ActionType.CALENDAR);
                    }
                } else if (UrlUtils.isMultimediaUrl(url) && !isActivityFlagSet()) {
                    hideContent = true;
                    pendingUrl = url;
                    if (!AppEnvironment.needsRuntimePermissions()) {
                        runFileAction(ActionType.CONTACT);
                    } else {
                        requestStoragePermission(getActivity(), ActionType.CONTACT);
                    }
                }
            } else {
                // Show the web layout after a short delay.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        showWebLayout();
                    }
                }, 500);
            }

            // The superclass is called only after the download decision, so the WebView sees the
            // start whichever branch ran.
            super.onPageStarted(view, url, favicon);

            // For a diverted file, the page is treated as already settled. For a normal load, the
            // overlay is shown, refresh becomes stop, and back and forward follow the WebView's
            // history.
            if (hideContent) {
                updateNavigationState();
            } else {
                finishedLoading = false;
                // Show the loading indicator
                loadingLayout.setVisibility(View.VISIBLE);

                if (stopButton != null && refreshButton != null) {
                    stopButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                }

                if (backButton != null) {
                    setNavButtonState(backButton, webView.canGoBack());
                }

                if (forwardButton != null) {
                    setNavButtonState(forwardButton, webView.canGoForward());
                }
            }
        }

        /**
         * Settles the UI once a page has loaded. If no overlapping navigation is pending, a check
         * runs 500 ms later and asks the web view to test for scroll-to-bottom, but only if no new
         * load started and the last one finished. It then clears pageLoading, hides the overlay,
         * may warn about a blank local page, and refreshes the navigation buttons.
         */
        private void updateNavigationState() {
            if (!pageLoading) {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (!pageLoading) {
                            if (finishedLoading) {
                                webView.checkScrollToBottom();
                            }
                        }
                    }
                }, 500);
            }
            pageLoading = false;
            hideLoading();

            // Local content whose URL ended as about:blank, because loadPage rejected it as not
            // HTTP, reports that the page cannot be opened. progressVisible then blocks the
            // success log, and onScrollToBottom reports a failure. The version-info page and
            // tap-driven navigations are excluded.
            if (!isViewingVersionInfo() && webView.getUrl() != null
                    && webView.getUrl().trim().equals("about:blank")
                    && localContent && !downloadLogged) {
                progressVisible = true;
                DialogUtil.showAlertDialog(getActivity(), this, null, getString(
                        ResourceHelper.getResourceId(
                                getActivity(),
                                "zclicker_ids_err_msg_cannot_open_page",
                                ResourceType.STRING)));
            }

            if (stopButton != null && refreshButton != null) {
                stopButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
            }

            if (backButton != null) {
                setNavButtonState(backButton, webView.canGoBack());
            }

            if (forwardButton != null) {
                setNavButtonState(forwardButton, webView.canGoForward());
            }
        }

        /**
         * <p>
         * Notify the host application that a page has finished loading. This
         * method is called only for main frame. When onPageFinished() is
         * called, the rendering picture may not be updated yet.
         * 
         * @param view:
         *            The WebView that is initiating the callback.
         * @param url:
         *            The url of the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (isActivityUnavailable()) {
                return;
            }

            super.onPageFinished(view, url);

            if (!hostApp) {
                CustomWebView.flushCookies(context);
            }

            String loadedUrl = webView.getUrl();
            // finishedLoading is true only when the WebView reports a non-empty URL. For example,
            // a failed start with a null URL leaves it false, and after a restore onCreateView
            // reloads currentUrl because of that.
            finishedLoading = loadedUrl != null && !loadedUrl.isEmpty();

            if (finishedLoading) {
                updateNavigationState();
                // currentUrl keeps the original URL of the page, before redirects. The refresh
                // button uses it, and it is saved as "currUrl" in onSaveInstanceState.
                currentUrl = webView.getOriginalUrl();

                if (!localContent) {
                    // Probes for the HTMLOUT bridge. If the page has no such object, the resulting
                    // console error reaches ChromeClient.onConsoleMessage, which adds the bridge
                    // and reloads the page.
                    webView.loadUrl("javascript:HTMLOUT.checkInterfaceIfValid();");
                }
            }

            // The success log is sent once, and only for a page that was not reached by a tap and
            // produced no error or alert.
            if (!downloadLogged && !logSent && !progressVisible) {
                logSent = true;
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            String.format("onReceivedError: (%d)%s, url=%s", Integer.valueOf(errorCode), description, failingUrl);

            // Only a failure of the scan-screen scheme swaps in the error layout. The alert has an
            // OK button and no listener, because -1 tells showAlert to add no negative button.
            if (failingUrl.equalsIgnoreCase("clicker-transition-to-scan-screen://")
                    && !isActivityUnavailable()) {
                hideLoading();
                contentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);

                webView.stopLoading();
                webView.clearView();
                webView.refreshDrawableState();
                webView.invalidate();
                showAlert(ResourceHelper.getResourceId(getActivity(),
                        "zclicker_ids_err_msg_cannot_open_url_generic",
                        ResourceType.STRING), ResourceHelper.getResourceId(getActivity(),
                        "zclicker_ids_lbl_ok",
                        ResourceType.STRING), -1, null);
            }

            // Only errors of the main page are logged
            if ((webView.getOriginalUrl() == null || failingUrl.equals(webView.getOriginalUrl()))
                    && !logSent) {
                // Network-level failures of the main page are reported with reply code 502.
                // Setting progressVisible also blocks the later success upload in onPageFinished.
                progressVisible = true;
                logSent = true;
                RvsLogSender.setReplyCode(502);
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            // The newer overload converts its request and error objects to the older signature, so
            // both API levels share one handler.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            // Cancelling the handler first means the page never continues past a certificate
            // error. After that, the failure is logged once with reply code 400 and an OK-only
            // alert is shown.
            handler.cancel();
            if (!isActivityUnavailable()) {
                progressVisible = true;

                if (!logSent) {
                    logSent = true;
                    RvsLogSender.setReplyCode(400);
                    RvsLogSender.setStatusOverride(true);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
                }

                hideLoading();
                webView.stopLoading();
                webView.clearView();
                webView.invalidate();
                showAlert(ResourceHelper.getResourceId(getActivity(),
                        "zclicker_ids_err_msg_cannot_open_url_generic",
                        ResourceType.STRING), ResourceHelper.getResourceId(getActivity(),
                        "zclicker_ids_lbl_ok",
                        ResourceType.STRING), -1, null);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view,
                WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP errors on the main page are only logged, with the server's status code as the
            // reply code. The page itself stays on screen and no alert is shown.
            String failingUrl = request.getUrl().toString();

            // Only errors of the main page are logged
            if ((webView.getOriginalUrl() == null || request.getUrl().toString().equals(webView.getOriginalUrl()))
                    && !logSent) {
                progressVisible = true;
                logSent = true;
                RvsLogSender.setReplyCode(errorResponse.getStatusCode());
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                HttpAuthHandler handler, String host, String realm) {
            // HTTP authentication and login requests both count as load failures and go through
            // the same reporting path.
            showLoadError();
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm,
                String account, String args) {
            showLoadError();
        }

        /**
         * Logs reply code 400 once, stops and blanks the view, and shows a yes/no alert with
         * ViewClient as its listener. Pressing yes reaches onClick above, which opens the page's
         * url in an external app.
         */
        private void showLoadError() {
            if (isActivityUnavailable()) {
                return;
            }
            progressVisible = true;

            if (!logSent) {
                logSent = true;
                RvsLogSender.setReplyCode(400);
                RvsLogSender.setStatusOverride(true);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
            }

            hideLoading();
            webView.stopLoading();
            webView.clearView();
            webView.invalidate();
            showAlert(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_err_msg_cannot_open_url",
                    ResourceType.STRING), ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_yes",
                    ResourceType.STRING), ResourceHelper.getResourceId(getActivity(),
                    "zclicker_ids_lbl_no",
                    ResourceType.STRING), this);
        }

        /**
         * Opening an app with the fragment's startActivity can fail when no app handles the URL.
         * In that case a "cannot open link" alert is shown instead.
         */
        private void openExternalIntent(String url) {
            // Open with an external application
            Intent platformIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            try {
                startActivity(platformIntent);
            } catch (ActivityNotFoundException e) {
                e.getLocalizedMessage();
                DialogUtil.showAlertDialog(
                    getActivity(),
                    null,
                    null,
                    getString(ResourceHelper.getResourceId(
                            getActivity(),
                            "zclicker_ids_err_msg_cannot_open_link",
                            ResourceType.STRING)));
            }
        }

    }

    /**
     * Handles the page's JavaScript dialogs, the file chooser, and recovery of the HTMLOUT bridge
     * when a page cannot find it.
     */
    @SuppressLint("AddJavascriptInterface")
    public final class ChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // The exact console text is the error produced when the probe in onPageFinished runs
            // without the bridge. Adding the interface and reloading makes HTMLOUT available on
            // the next load. This happens only for non-local content, the same condition under
            // which the bridge is used.
            if (!localContent && "Uncaught ReferenceError: HTMLOUT is not defined".equals(consoleMessage.message())) {
                webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");
                webView.reload();
            }
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // On Android 9 or later the alert is drawn in the app's themed style, with the page's
            // origin in the title. Returning true tells the WebView that the app will finish the
            // JsResult. setCancelable(false) leaves OK as the only way out, which confirms the
            // result the page is waiting on.
            if (AppEnvironment.isAndroid9OrLater()) {
                AlertDialog dialog = new AlertDialog.Builder(context, ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                    .setMessage(message)
                    .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface arg0,
                                        int arg1) {
                                    result.confirm();
                                }
                            })
                     .setCancelable(false)
                     .create();
                // The window size can be set only after create(), and it must be set before show()
                // for the wrap-content layout to apply.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.show();
                return true;
            } else {
                return super.onJsAlert(view, url, message, result);
            }
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            // The confirm dialog settles its result exactly once on each path: OK confirms, while
            // Cancel and the back key both cancel.
            if (AppEnvironment.isAndroid9OrLater()) {
                AlertDialog dialog = new AlertDialog.Builder(context, ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                        .setMessage(message)
                        .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              result.confirm();
                                          }
                                     })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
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
            } else {
                return super.onJsConfirm(view, url, message, result);
            }
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (AppEnvironment.isAndroid9OrLater()) {
                // The prompt's input field starts with the page's default value, and OK returns
                // whatever text it holds at that moment.
                final EditText input = new EditText(view.getContext());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(defaultValue);
                AlertDialog dialog = new AlertDialog.Builder(context, ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE))
                    .setView(input)
                    .setMessage(message)
                    .setTitle("The page at \"" + UrlUtils.getOrigin(url) + "\" says:")
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      result.confirm(input.getText().toString());
                                  }
                             })
                     .setNegativeButton(android.R.string.cancel,
                             new AlertDialog.OnClickListener() {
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
            } else {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // An earlier callback still waiting is answered with null first, because the WebView
            // expects every chooser callback to receive a value. Only then is the new callback
            // stored.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            fileCallback = filePathCallback;
            WebDisplayFragment.this.fileChooserParams = fileChooserParams;

            // Either branch returns true and so claims the request. The callback is answered later
            // in onActivityResult or in cancelFileChooser.
            if (!AppEnvironment.needsRuntimePermissions()) {
                return launchFileChooser();
            } else {
                return requestFileUploadPermissions(getActivity(),
                        ActionType.FILE_CHOOSER);
            }
        }

    }

    /**
     * Only long press and single tap have effects here. Every other handler returns false, so the
     * WebView still receives scrolls, flings and taps.
     */
    public final class GestureHandler implements android.view.GestureDetector.OnGestureListener {

        /**
         * scale is the last zoom reported by onScaleChanged. Once scaleChanged is set, long
         * presses use this cached value instead of calling getScale.
         */
        public float scale = 1f;

        public boolean scaleChanged = false;

        /**
         * These field initialisers call getActivity() when the object is built. The handler must
         * therefore be created while the fragment is attached, as onCreateView does.
         */
        private final int titleBarHeight = getActivity().getResources().
                getDimensionPixelSize(
                        ResourceHelper.getResourceId(
                                getActivity(),
                                "zclicker_titlebar_height",
                                ResourceType.DIMENSION));

        private final int statusBarHeight = ScreenUtil.getStatusBarHeight(getActivity());

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // Long presses are ignored for local content, which has no bridge. Clearing pendingUrl
            // first means the menu stays closed unless the bridge finds a media URL.
            if (webView != null && !localContent) {
                pendingUrl = "";
                webView.resetContextMenuState();

                if (!scaleChanged) {
                    scale = WebDisplayFragment.this.webView.getScale();
                }

                // Maps the touch from screen pixels to page coordinates. It subtracts the title
                // bar and status bar when not fullscreen, then divides by the zoom through the
                // inverse scale matrix. For example, raw (300, 700) with bars of 56 + 24 at scale
                // 2 becomes (150, 310).
                Matrix m = new Matrix();
                m.setScale(scale, scale);
                Matrix inverse = new Matrix();
                m.invert(inverse);

                float[] src = new float[2];
                src[0] = e.getRawX();
                src[1] = e.getRawY();
                if (!fullscreen) {
                    src[1] -= titleBarHeight + statusBarHeight;
                }

                inverse.mapPoints(src);

                // The injected script uses elementFromPoint at the mapped point and serialises the
                // element as JSON {tag, urls:[{url}]}. A link gives its href. A bold element is
                // replaced by its parent. Video and audio list their child sources. Other elements
                // give their own src, or the first child link, media element or src found. The
                // script returns an empty string when nothing matches, and the result goes to
                // HTMLOUT.getHtmlNode.
                webView.loadUrl("javascript:"
                        + "function htmlNodeToJson(node) {"
                        + "var nodeObj = {};"
                        + "if ( node.tagName.toLowerCase() == \"b\" ) {"
                        + "node = node.parentElement; }"
                        + "nodeObj.tag = node.tagName;"
                        + "var srcs = [];"
                        + "var src = {};"
                        + "if ( node.tagName.toLowerCase() == \"a\" ) {"
                        + "src.url = node.href;"
                        + "srcs.push(src);"
                        + "}"
                        + "else if ( node.tagName.toLowerCase() == \"video\" ||"
                        + "node.tagName.toLowerCase() == \"audio\" ) {"
                        + "if (node.childElementCount>0) {"
                        + "for (var i = 0; i < node.childNodes.length; i++) {"
                        + "var child = node.childNodes[i];"
                        + "if (child.src) {"
                        + "var url = {};"
                        + "url.url = child.src;"
                        + "srcs.push(url);"
                        + "}"
                        + "}"
                        + "nodeObj.urls = srcs;"
                        + "return JSON.stringify(nodeObj);}"
                        + "else if (node.src) {"
                        + "src.url = node.src;"
                        + "srcs.push(src);"
                        + "}"
                        + "else {"
                        + "return '';"
                        + "}}"
                        + "else {"
                        + "if (!node.src) {"
                        + "if (node.childElementCount>0) {"
                            + "for (i = 0; i < node.childNodes.length; i++) {"
                                + "var cNode = node.childNodes[i];"
                                + "if (!cNode.tagName) {"
                                    + "continue;"
                                + "}"
                                + "if ( cNode.tagName.toLowerCase() == \"a\" ) {"
                                + "nodeObj.tag = cNode.tagName;"
                                + "src.url = cNode.href;"
                                + "srcs.push(src);"
                                + "break;"
                                + "}"
                                + "else if ( cNode.tagName.toLowerCase() == \"video\" ||"
                                + "cNode.tagName.toLowerCase() == \"audio\" ) {"
                                + "nodeObj.tag = cNode.tagName;"
                                + "if (cNode.childElementCount>0) {"
                                    + "for (i = 0; i < cNode.childNodes.length; i++) {"
                                        + "child = cNode.childNodes[i];"
                                        + "if (child.src) {"
                                            + "url = {};"
                                            + "url.url = child.src;"
                                            + "srcs.push(url);"
                                        + "}"
                                    + "}"
                                    + "nodeObj.urls = srcs;"
                                    + "return JSON.stringify(nodeObj);}"
                                + "else if (cNode.src) {"
                                + "nodeObj.tag = cNode.tagName;"
                                + "src.url = cNode.src;"
                                + "srcs.push(src);"
                                + "break;"
                                + "}"
                                + "else {"
                                + "continue;"
                                + "}"
                            + "}"
                            + " else {"
                                + "if (cNode.src) {"
                                + "nodeObj.tag = cNode.tagName;"
                                + "src.url = cNode.src;"
                                + "srcs.push(src);"
                                + "break;"
                                + "}"
                            + "}"
                        + "}"
                        + "}"
                        + "}"
                        + " else {"
                            + "src.url = node.src;"
                            + "srcs.push(src);"
                        + "}}"
                        + "nodeObj['urls'] = srcs;"
                        + "return JSON.stringify(nodeObj);"
                        + "}"
                        + "function getNodeInPosition (x , y) {"
                        + "var tag = document.elementFromPoint(x,y);"
                        + "if (tag!=null) {"
                        + "return htmlNodeToJson(tag);"
                        + "}"
                        + "return '';"
                        + "}"
                        + "HTMLOUT.getHtmlNode(getNodeInPosition("+src[0]+","+src[1]+"));");
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap clears the context-menu state, so a menu opened later does not reuse the state
            // of an earlier long press.
            webView.resetContextMenuState();
            return false;
        }
    }

    /**
     * Exposed to page JavaScript under the name HTMLOUT. Its methods are called by the page, not
     * on the UI thread.
     */
    public final class JsBridge {

        /**
         * The body is empty on purpose. The method exists so that the probe in onPageFinished
         * fails with a ReferenceError only when the bridge is absent.
         */
        @JavascriptInterface
        public void checkInterfaceIfValid() {

        }

        @JavascriptInterface
        public void getHtmlNode(String nodeString) {

            if (webView == null) {
                return;
            }

            // nodeString contains JSON content
            if (nodeString != null && !nodeString.isEmpty()) {
                try {
                    JSONObject jobj = new JSONObject(nodeString);
                    String tag = jobj.getString("tag");
                    // The accepted tag names are upper case, which is what tagName returns for
                    // HTML documents. Any other tag ends at the clearing of pendingUrl below.
                    if (tag.equals("VIDEO") || tag.equals("AUDIO")
                            || tag.equals("EMBED") || tag.equals("IMG") || tag.equals("A")) {
                                JSONArray jsonArray = jobj.getJSONArray("urls");
                                for (int index = 0; index < jsonArray.length(); index++) {
                                    String newUrl = jsonArray.getJSONObject(index).getString("url");

                                    // The first URL with a media extension wins, and the remaining
                                    // entries are not checked.
                                    if (DownloadUtils.isDownloadableUrl(newUrl, MediaDownloader.MEDIA_EXTENSIONS)) {
                                        // The page calls in on the WebView's bridge thread; the
                                        // menu and the URL it reads belong to the UI thread.
                                        webView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The context menu decides what to show from
                                                // pendingUrl, so the value must be set inside the
                                                // same UI-thread runnable, before showContextMenu.
                                                pendingUrl = newUrl;

                                                // Empty URL will prevent context menu from popping up.
                                                webView.showContextMenu();
                                            }
                                        });
                                        // Returning here leaves pendingUrl to the posted runnable.
                                        // Every other path clears it, so an earlier URL cannot
                                        // produce a download item.
                                        return;
                                    }
                                }
                    }
                } catch (JSONException e) {
                    pendingUrl = "";
                    e.getLocalizedMessage();
                    return;
                }
                pendingUrl = "";
            } else {
                pendingUrl = "";
            }
        }
    }

    /**
     * Adds one "download" item, and only when pendingUrl holds a URL. Choosing it opens the
     * confirmation dialog, whose yes button leads to runFileAction(DOWNLOAD) for pendingUrl.
     */
    public final class ContextMenuHandler implements View.OnCreateContextMenuListener {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {

            MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showDownloadConfirmDialog();
                    return true;
                }
            };

            if (pendingUrl != null && !pendingUrl.isEmpty()) {
                menu.add(Menu.NONE, Menu.NONE, Menu.NONE,
                        ResourceHelper.getResourceId(
                                getActivity(),
                                "zclicker_ids_lbl_download",
                                ResourceType.STRING))
                        .setOnMenuItemClickListener(handler);
            }
        }

    }

    /**
     * <p>
     * Callback for the main activity
     * </p>
     */
    public interface Callback {
        /**
         * handleScanTransition calls this when the fragment was not opened by the host app.
         * onAttach casts the activity to this type, so the host activity must implement it.
         */
        public void onFinishRequested();
    }

    /**
     * These int codes are switch cases in runFileAction, map to permission request codes 6 to 10
     * in requestStoragePermission, and FILE_CHOOSER (5) is also the file chooser's activity
     * request code. values() returns a copy, so callers cannot change the table.
     */
    public static final class ActionType {

        public static final int DOWNLOAD = 1;
        public static final int CALENDAR = 2;
        public static final int CONTACT = 3;
        public static final int PDF = 4;
        public static final int FILE_CHOOSER = 5;

        private static final int[] VALUES = {DOWNLOAD, CALENDAR, CONTACT, PDF, FILE_CHOOSER};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ActionType() {
        }
    }

    public Context context = null;
    public CustomWebView webView = null;
    public LinearLayout loadingLayout;

    public ImageButton backButton;
    public ImageButton forwardButton;
    public ImageButton stopButton;
    public ImageButton refreshButton;
    public ImageButton actionButton;

    public int highlightColor;

    public FrameLayout contentLayout;
    public FrameLayout errorLayout;

    /**
     * True when the intent carries neither "links" nor "link" and does not come from the host app.
     * It hides the toolbar, leaves out the JavaScript bridge, turns off long-press detection, and
     * treats a final about:blank as an error.
     */
    public boolean localContent = false;

    private boolean fromBookmarks;

    public boolean flag = false;
    public String url = null;
    public String title = null;

    private AlertDialog alertDialog = null;
    private ActionDialog actionDialog = null;

    public String currentUrl = null;
    /**
     * True once a load ends with a non-empty URL. It is saved and restored, and decides whether a
     * restored WebView must reload.
     */
    public boolean finishedLoading = false;

    public boolean actionButtonEnabled = true;
    /**
     * Marks a navigation that started before the previous one finished. updateNavigationState
     * reads it and then clears it.
     */
    private boolean pageLoading = false;
    public boolean fullscreen = false;
    private boolean hostApp;
    /**
     * Set whenever an error or blank-page alert appears. It blocks the success upload and makes
     * onScrollToBottom report failure.
     */
    private boolean progressVisible = false;
    private boolean finishAfterResult = false;
    private boolean downloadLogged = false;
    /**
     * Guards the single RvsLogSender upload. Every upload site checks it and sets it, and no code
     * here resets it.
     */
    private boolean logSent = false;
    private boolean mediaDownloadFlag = false;

    /**
     * Each task field is non-null only while its download runs. This blocks duplicate starts and
     * lets onPause and onResume detach and reattach the task's UI. The completion callbacks set
     * the fields back to null.
     */
    private LinkDownloader imageTask;
    private PdfDownloadTask pdfTask;
    private CalendarDownloader calendarTask;
    private ContactDownloadTask contactTask;

    /**
     * linkFromList is the link the page was opened for, and message 4 opens a PDF only when it is
     * set. selectedLink is the link after a bookmark or category change, and setResultLink returns
     * it to the caller.
     */
    private Link linkFromList = null;
    private Link selectedLink = null;

    private Callback activityCallback = null;
    private AlertDialog pdfRedirectDialog = null;
    private AlertDialog downloadConfirmDialog = null;

    /* Common messaging support */
    private LinkMessageHandler messageHandler;
    /**
     * An error message from a download callback is kept here until the user dismisses it. If the
     * error arrives while the fragment is paused, onResume shows it.
     */
    private String pendingMessage;

    private boolean messageShown;

    /**
     * A single slot for the URL waiting for an action. Navigation routing, the download handler
     * and the long-press bridge set it. runFileAction consumes it, and the clear methods reset it.
     */
    public String pendingUrl = null;
    /**
     * Read from the intent in onCreateView. When false, scroll-to-bottom events drive the
     * activity's return button.
     */
    private boolean doneEnabled = true;
    private boolean paused;

    private ValueCallback<Uri[]> fileCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;
    /**
     * Where the camera app is asked to write a photo. onActivityResult uses it when the chooser
     * result carries no data URI.
     */
    private Uri cameraUri;

    // Long press on hyperlink.
    private GestureHandler gestureListener;

    /**
     * <p></p>
     * @param state
     */
    @Override
    public void onCreate(Bundle state) {
        // The intent's data URI is the page to show. Without it the activity is finished. When a
        // saved state exists, its values take priority over the intent extras.
        super.onCreate(state);
        context = getActivity();

        DebugLogger.markStart();
        highlightColor = getActivity().getResources().getColor(ResourceHelper.getResourceId(
                getActivity(),
                "zclicker_highlight_transparent",
                ResourceType.COLOR));

        if (getActivity().getIntent().getData() != null) {
            url = getActivity().getIntent().getData().toString();
        } else {
            String.format("(%s) URL should not be null", WebDisplayFragment.class.getSimpleName());
            getActivity().finish();
        }
        if (state != null) {
            localContent = state.getBoolean("isLocalContent");
            title = state.getString("title");
            actionButtonEnabled = state.getBoolean("enableActionButton");
            fullscreen = state.getBoolean("fullscreen");
            hostApp = state.getBoolean("hostapp");
            selectedLink = state.getParcelable("link");
            linkFromList = state.getParcelable("linkFromList");
            // A restored selectedLink means a bookmark change had already been made, so the result
            // is set again on the new activity.
            if (selectedLink != null) {
                setResultLink();
            }
        } else {
            /* Grab data from intent loading the WebDisplayFragment */
            Bundle bundle = getActivity().getIntent().getExtras();
            // On first creation the options come from the intent extras. A missing bundle counts
            // as no links, no single link and not from the host app.
            fromBookmarks = (bundle!= null) && bundle.getBoolean("isFromBookmarks", false);
            boolean hasLinks = bundle != null && bundle.getParcelableArrayList("links") != null;
            boolean hasLink = bundle != null && bundle.getParcelable("link") != null;
            hostApp = bundle != null && bundle.getBoolean("EXTRA_KEY_ISFROMHOSTAPP", false);

            // Outside the host app, cookies go through clearCookiesWhenInactive. Inside it, the
            // isFull extra sets fullscreen and the action button is disabled.
            if (!hostApp) {
                CustomWebView.clearCookiesWhenInactive(context);
            } else {
                fullscreen = bundle.getBoolean("isFull");
                actionButtonEnabled = false;
            }

            // Example: an intent with only a data URI and no link extras turns localContent on.
            if (!hasLinks && !hasLink && !hostApp) {
                localContent = true;
            }

            // With a list, the entry at linkIdx supplies the title (localised, carets turned into
            // newlines), whether the action button is shown, and fullscreen. A single "link" extra
            // supplies the same values.
            if (hasLinks) {
                List<Link> links = bundle.getParcelableArrayList("links");
                int linkIdx = bundle.getInt("linkIdx");
                linkFromList = links.get(linkIdx);
                title = StringUtil.replaceCaretWithNewline(LocalizedWording.localize(links.get(linkIdx).title));
                actionButtonEnabled = !links.get(linkIdx).isActionDisabled(context);
                fullscreen = links.get(linkIdx).isFullscreen();
            } else if (hasLink) {
                Link link = bundle.getParcelable("link");
                linkFromList = link;
                title = StringUtil.replaceCaretWithNewline(LocalizedWording.localize(link.title));
                actionButtonEnabled = !link.isActionDisabled(context);
                fullscreen = link.isFullscreen();
            }
        }

        // The message handler is created last. The download callbacks post their results through
        // it, and onDestroy drops any messages still queued.
        messageHandler = new LinkMessageHandler(this);
    }

    /**
     * <p></p>
     * @param state
     * @return
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle state) {
        // Inflates the layout by resource name, wires the toolbar, builds and configures the
        // CustomWebView, installs the handlers, then restores the previous WebView state or loads
        // the page.
        View root = inflater.inflate(
                ResourceHelper.getResourceId(
                        getActivity(),
                        "zclicker_fragment_webdisplay",
                        ResourceType.LAYOUT), container, false);

        if (localContent) {
            ((ViewGroup)root.findViewById(ResourceHelper.getResourceId(
                    getActivity(),
                    "zclicker_webDisplayToolbar",
                    ResourceType.VIEW))).setVisibility(View.GONE);
        }
        backButton = (ImageButton)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webLinkBackIcon",
                        ResourceType.VIEW));
        forwardButton = (ImageButton)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webLinkForwardIcon",
                        ResourceType.VIEW));
        refreshButton = (ImageButton)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webLinkRefreshIcon",
                        ResourceType.VIEW));
        stopButton = (ImageButton)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webLinkStopIcon",
                        ResourceType.VIEW));
        actionButton = (ImageButton)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webLinkActionIcon",
                        ResourceType.VIEW));


        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // Back and forward start disabled and tinted. onPageStarted and updateNavigationState
        // update them from the WebView's history.
        setNavButtonState(backButton, false);
        setNavButtonState(forwardButton, false);

        if (!actionButtonEnabled) {
            actionButton.setVisibility(View.GONE);
        }

        flag = false;
        webView = new CustomWebView(getActivity(), root, isViewingVersionInfo());
        // One extra, true by default, controls zoom support, the built-in zoom controls and the
        // wide viewport together.
        boolean enableZoom = (getActivity().getIntent().getBooleanExtra("KEY_ENABLE_WEBDISPLAY_ZOOM", true)?true:false);
        webView.getSettings().setSupportZoom(enableZoom);
        webView.getSettings().setBuiltInZoomControls(enableZoom);
        webView.getSettings().setUseWideViewPort(enableZoom);

        if (isViewingVersionInfo()) {
            webView.setBackgroundColor(getActivity().getResources().getColor(
                    ResourceHelper.getResourceId(getActivity(), "zclicker_webtab_bg_color", ResourceType.COLOR)));
        }

        if (getActivity().getIntent().getBooleanExtra("KEY_ENABLE_WEBDISPLAY_SCALED_FONTS", false)) {
            float scale = getResources().getConfiguration().fontScale;
            // Text zoom is a percentage. A system font scale of 1.3, for example, gives 130.
            webView.getSettings().setTextZoom((int)(100*scale));
        }
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());
        webView.setDownloadListener(new DownloadHandler());

        // Local content never gets the HTMLOUT bridge, which matches the checks in onPageFinished,
        // onConsoleMessage and onLongPress.
        if (!localContent) {
            webView.addJavascriptInterface(new JsBridge(), "HTMLOUT");
        }

        gestureListener = new GestureHandler();
        // The gesture listener supplies long press and tap. The context menu comes from
        // ContextMenuHandler, and the root view hands its context-menu requests to the web view.
        webView.setGestureDetector(new GestureDetector(gestureListener), true);
        webView.setOnCreateContextMenuListener(new ContextMenuHandler());
        root.setOnCreateContextMenuListener(webView);

        contentLayout = (FrameLayout)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webDisplayContent",
                        ResourceType.VIEW));
        errorLayout = (FrameLayout)root.findViewById(
                ResourceHelper.getResourceId(getActivity(),
                        "zclicker_webDisplayError",
                        ResourceType.VIEW));

        if (localContent) {
            FrameLayout frame = webView.getLayout();
            // For local content, the web view's frame keeps its other padding but takes its bottom
            // padding from a dimension resource.
            frame.setPadding(frame.getPaddingLeft(), frame.getPaddingTop(), frame.getPaddingRight(),
                    (int)getActivity().getResources().getDimension(ResourceHelper.getResourceId(
                    getActivity(), "zclicker_web_display_bottom_padding", ResourceType.DIMENSION)));
        }

        doneEnabled = getActivity().getIntent().getBooleanExtra("EXTRA_KEY_ENABLE_DONE", true);

        // Scroll-to-bottom events are subscribed only when the Done option is off.
        // onScrollToBottom then enables the activity's return button.
        if (!doneEnabled) {
            webView.setOnScollListener(this);
        }

        loadingLayout = (LinearLayout) root.findViewById(
                ResourceHelper.getResourceId(getActivity(), "zclicker_layoutLoadingWebDisplay", ResourceType.VIEW));

        // Customize loading indicator
        if (BookmarkClicker.getInstance() != null) {
            // When a BookmarkClicker instance exists, the loading overlay fills the whole screen
            // at 80% opacity. Being clickable, it takes touches meant for the page while it is
            // visible.
            loadingLayout.setClickable(true);
            ViewGroup.LayoutParams params = loadingLayout.getLayoutParams();
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            loadingLayout.setLayoutParams(params);
            loadingLayout.setGravity(Gravity.CENTER);
            loadingLayout.setBackgroundColor(getActivity().getResources().
                    getColor(ResourceHelper.getResourceId(getActivity(), "zclicker_gray",
                            ResourceType.COLOR)));
            loadingLayout.setAlpha(0.8f);
        }

        // currentUrl falls back to the intent URL. A saved WebView keeps its history and is
        // reloaded only if the earlier load had not finished.
        if (state != null && state.getString("currUrl") != null) {
            currentUrl = state.getString("currUrl");
        } else {
            currentUrl = url;
        }
        if (state != null && state.getBoolean("webStateSaved", false)) {
            finishedLoading = state.getBoolean("finishedLoading");
            webView.restoreState(state);

            if (!finishedLoading) {
                loadPage(currentUrl);
            }
        } else if (url != null) {
            loadPage(url);
        }

        // In fullscreen the toolbar is hidden, even for content that is not local.
        if (fullscreen) {
            View toolbar = root.findViewById(
                ResourceHelper.getResourceId(
                    getActivity(),
                    "zclicker_webDisplayToolbar",
                    ResourceType.VIEW));
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        /* Remove any posted messages so that they are not delivered after the fragment is destroyed */
        messageHandler.removeCallbacksAndMessages(null);
        ClickerStorage.clearStorage(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, download errors are stored instead of shown. Progress UI is hidden, the
        // WebView is paused, and the message handler is told to hold its messages.
        paused = true;
        if (imageTask != null) {
            imageTask.hideProgress();
        }

        if (calendarTask != null) {
            calendarTask.hideProgress();
        }

        if (contactTask != null) {
            contactTask.dismissDialog();
        }

        webView.onPause();
        // pauseTimers acts on all WebViews in the process, not only this one. onResume calls
        // resumeTimers to undo it.
        webView.pauseTimers();
        messageHandler.paused = true;

    }

    @Override
    public void onResume() {
        // The display options from the intent are applied again on every resume: custom title,
        // fullscreen button, header and footer. These branches cast the activity to
        // WebDisplayActivity.
        super.onResume();
        paused = false;

        Intent intent = getActivity().getIntent();

        if (intent != null) {
            if (intent.getStringExtra("KEY_CUSTOM_TITLE") != null) {
                Activity webActivity = (WebDisplayActivity)getActivity();
                String customTitle = intent.getStringExtra("KEY_CUSTOM_TITLE");
                View titleBar = webActivity.findViewById(
                        ResourceHelper.getResourceId(webActivity, "zclicker_webTitleBarLayout", ResourceType.VIEW));
                if (titleBar != null) {
                    TextView titleText = (TextView)titleBar.findViewById(
                            ResourceHelper.getResourceId(webActivity, "zclicker_titleText", ResourceType.VIEW));
                    if (titleText != null) {
                        titleText.setText(customTitle);
                    }
                }
            }

            boolean enableFullscreen = intent.getBooleanExtra("KEY_ENABLE_WEBVIEW_FULLSCREEN", true);
            ImageButton fullscreenButton = (ImageButton)getActivity().findViewById(
                    ResourceHelper.getResourceId(getActivity(), "zclicker_imageButtonFullscreen", ResourceType.VIEW));
            if (fullscreenButton != null) {
                if (!enableFullscreen) {
                    fullscreenButton.setVisibility(View.GONE);
                } else {
                    fullscreenButton.setVisibility(View.VISIBLE);
                    ((WebDisplayActivity)getActivity()).setFullscreen(fullscreen);
                }
            }

            String toolbarText;
            Bundle bundle = getActivity().getIntent().getExtras();

            if (bundle != null && bundle.getBoolean("KEY_ENABLE_WEBDISPLAY_HEADER", false)) {
                LinearLayout header = (LinearLayout)getActivity().findViewById(
                        ResourceHelper.getResourceId(getActivity(),
                            "zclicker_webDisplayHeader", ResourceType.VIEW));

                if (header != null) {
                    header.setVisibility(View.VISIBLE);

                    toolbarText = bundle.getString("KEY_WEBDISPLAY_HEADER_TITLE", "");

                    if (!toolbarText.isEmpty()) {
                        TextView headerTitleText = (TextView)header.findViewById(
                            ResourceHelper.getResourceId(getActivity(),
                                    "zclicker_webDisplayHeader_title",
                                    ResourceType.VIEW));
                        if (headerTitleText != null) {
                            headerTitleText.setText(toolbarText);
                        }
                    }

                    toolbarText = bundle.getString("KEY_WEBDISPLAY_HEADER_SUBTITLE", "");

                    if (!toolbarText.isEmpty()) {
                        TextView headerSubtitleText = (TextView)header.findViewById(
                            ResourceHelper.getResourceId(getActivity(),
                                    "zclicker_webDisplayHeader_subtitle",
                                    ResourceType.VIEW));
                        if (headerSubtitleText != null) {
                            headerSubtitleText.setText(toolbarText);
                        }
                    }
                }
            }

            if (intent.getBooleanExtra("KEY_ENABLE_WEBDISPLAY_FOOTER", false)) {
                LinearLayout footer = (LinearLayout)getActivity().findViewById(
                        ResourceHelper.getResourceId(getActivity(),
                                "zclicker_webDisplayFooter", ResourceType.VIEW));
                footer.setVisibility(View.VISIBLE);
            }
        }

        // An error that arrived while paused is shown once. Its listeners clear pendingMessage, so
        // it does not come back on the next resume.
        if (pendingMessage != null && !messageShown) {
            DialogUtil.showAlertDialog(getActivity(), positiveListener, cancelListener, pendingMessage);
            messageShown = true;
        }

        // Running downloads are reattached to the current activity and to this fragment, so their
        // progress UI and callbacks follow a recreated activity.
        if (imageTask != null) {
            imageTask.attach(getActivity(), this);
        }

        if (calendarTask != null) {
            calendarTask.attach(getActivity(), this);
        }

        if (contactTask != null) {
            contactTask.attach(getActivity(), this);
        }

        webView.onResume();
        webView.resumeTimers();

        // The version-info page is read again from its raw resource on every resume.
        if (isViewingVersionInfo()) {
            loadPage(null);
        }

        messageHandler.resume();

        DebugLogger.markEnd();
        DebugLogger.markEnd();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones that onCreate and onCreateView read back.
        // webStateSaved tells onCreateView that the WebView history can be restored.
        super.onSaveInstanceState(outState);

        if (webView != null) {
            webView.saveState(outState);
            outState.putBoolean("webStateSaved", true);
        }

        outState.putBoolean("isLocalContent", localContent);
        outState.putString("title", title);
        outState.putString("currUrl", currentUrl);
        outState.putBoolean("finishedLoading", finishedLoading);
        outState.putBoolean("enableActionButton", actionButtonEnabled);
        outState.putBoolean("fullscreen", fullscreen);
        outState.putBoolean("hostapp", hostApp);
        if (selectedLink != null) {
            outState.putParcelable("link", selectedLink);
        }
        outState.putParcelable("linkFromList", linkFromList);
    }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
        // Removing the chrome client stops JavaScript dialogs and file-chooser calls from reaching
        // a view that is gone. An open error alert is dismissed for the same reason.
        webView.setWebChromeClient(null);

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

	@Override
	public void onScrollToBottom() {
		// Returns early when the activity is missing or destroyed, because the cast below needs a
		// live WebDisplayActivity.
		if (isActivityUnavailable()) {
            return;
        }

		// Registered only when doneEnabled is false. Reaching the bottom enables the return button
		// and records success. After an error (progressVisible), finishWithResult(false) is
		// called.
		WebDisplayActivity act = (WebDisplayActivity)getActivity();

		if (act.returnButton != null) {
			act.returnButton.setEnabled(true);
			act.finishWithResult(true);
		}

		if (progressVisible) {
            ((WebDisplayActivity)getActivity()).finishWithResult(false);
        }
	}

    /**
     * Both listeners clear the deferred error once the user has seen it, whether they press the
     * button or cancel the dialog.
     */
    private DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            pendingMessage = null;
            messageShown = false;
        }
    };

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            pendingMessage = null;
            messageShown = false;
        }
    };

    /* Callbacks for the AR image download */
    @Override
    public void onDownloaded(File imageFile, String url) {
        // The AR image path and its source URL are posted to messageHandler instead of being
        // opened here. onDestroy removes messages still waiting.
        clearImageTask();
        Message message = new Message();
        // Message codes are 1 AR image, 2 calendar, 3 contact and 4 PDF. handleLinkMessage
        // switches on them.
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", imageFile.getAbsolutePath());
        bundle.putString("ar_url", url);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDismissed() {
        clearImageTask();
    }

    /**
     * The message is stored first, so an error that arrives while paused is still shown in
     * onResume.
     */
    @Override
    public void onArError(String message) {
        clearImageTask();

        pendingMessage = message;

        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), positiveListener, cancelListener, message);
            messageShown = true;
        }
    }

    /* Callbacks for the calendar download */
    @Override
    public void onDownloaded(File calendarFile) {
        // Clearing the calendar task also clears pendingUrl. The next calendar link can then start
        // a new download.
        clearCalendarTask();
        Message message = new Message();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", calendarFile.getAbsolutePath());
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    @Override
    public void onCancelled() {
        clearCalendarTask();
    }

    @Override
    public void onCalendarError(String message) {
        clearCalendarTask();

        pendingMessage = message;

        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), positiveListener, cancelListener, message);
            messageShown = true;
        }
    }

    /* Callbacks for the contact download */
    @Override
    public void onContactDownloaded(File vcardFile) {
        clearContactTask();
        Message message = new Message();
        message.what = 3;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", vcardFile.getAbsolutePath());
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    @Override
    public void onContactCancelled() {
        clearContactTask();
    }

    @Override
    public void onContactError(String message) {
        clearContactTask();

        pendingMessage = message;

        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), positiveListener, cancelListener, message);
            messageShown = true;
        }
    }

    /* Callbacks for the PDF download */
    @Override
    public void onDownloadComplete(File pdfFile) {
        // clearCallbacks resets pendingUrl and pdfTask before the PDF is opened through message 4.
        clearCallbacks();
        Message message = new Message();
        message.what = 4;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", pdfFile.getAbsolutePath());
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    @Override
    public void onDownloadFailed(String message) {
        clearCallbacks();

        pendingMessage = message;

        if (!paused && getActivity() != null) {
            DialogUtil.showAlertDialog(getActivity(), positiveListener, cancelListener, message);
            messageShown = true;

            // A failed PDF download logs reply code 421 with the status override off, but only
            // while the fragment is visible and no upload has gone out yet.
            if (!downloadLogged && !logSent) {
                logSent = true;
                RvsLogSender.setReplyCode(421);
                RvsLogSender.setStatusOverride(false);
                RvsLogSender.setContext(getActivity());
                new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
            }
        }
    }

    @Override
    public void onDownloadCancelled() {
        clearCallbacks();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialogs are told apart by identity. alertDialog opens the page externally. The
        // download-confirm and PDF-redirect dialogs dismiss themselves, and on yes they start the
        // action or ask for storage permission first. Any other dialog is only dismissed.
        if (dialog.equals(alertDialog)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                openExternalUrl();
            }
        } else if (dialog.equals(downloadConfirmDialog)) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity(), ActionType.DOWNLOAD);
                } else {
                    runFileAction(ActionType.DOWNLOAD);
                }
            }
        } else if (dialog.equals(pdfRedirectDialog)) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                dialog.dismiss();
                if (AppEnvironment.needsRuntimePermissions()) {
                    requestStoragePermission(getActivity(), ActionType.PDF);
                } else {
                    runFileAction(ActionType.PDF);
                }
            }
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Button ids are looked up by resource name on each click and compared with the tapped
        // view's id.
        if (v.getId() == ResourceHelper.getResourceId(
                getActivity(),
                "zclicker_webLinkBackIcon",
                ResourceType.VIEW)) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (v.getId() == ResourceHelper.getResourceId(
                getActivity(),
                "zclicker_webLinkForwardIcon",
                ResourceType.VIEW)) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (v.getId() == ResourceHelper.getResourceId(
                getActivity(),
                "zclicker_webLinkRefreshIcon", ResourceType.VIEW)) {

            // With a URL, refresh calls reload. Without one (a stopped or failed start), it loads
            // currentUrl again, falling back to the intent URL.
            if (currentUrl == null) {
                currentUrl = this.url;
            }

            String url = webView.getUrl();

            if (url != null && !url.isEmpty()) { // web page already loaded
                webView.reload();
            } else { // web page not loaded, already stopped or error

                webView.loadUrl(currentUrl);
            }
        } else if (v.getId() == ResourceHelper.getResourceId(
                getActivity(),
                "zclicker_webLinkStopIcon", ResourceType.VIEW)) {
            webView.stopLoading();
        } else if (v.getId() == ResourceHelper.getResourceId(
                getActivity(),
                "zclicker_webLinkActionIcon",
                ResourceType.VIEW)) {
            // The URL for the action dialog is the current page once there is history. Otherwise
            // it is the link's saved URL when opened from bookmarks and that URL is set, and
            // failing that the link's own URL. externalUrl likewise falls back to the fragment's
            // url.
            Bundle bundle = new Bundle();
            WebLinksFragment webLinks = (WebLinksFragment)getFragmentManager().findFragmentById(
                    ResourceHelper.getResourceId(
                            getActivity(),
                            "zclicker_fragment_webLinks",
                            ResourceType.VIEW));
            if (webLinks != null) {
                Link webLink = webLinks.currentLink;
                bundle.putBoolean("isBookmarked", webLink.isBookmarked());
                bundle.putParcelable("link", webLink);
                bundle.putString("currentUrl", webView.canGoBack() ?
                        webView.getUrl() : (fromBookmarks && StringUtil.isNotEmpty(webLink.savedUrl))
                        ? webLink.savedUrl : webLink.url);
            }
            bundle.putBoolean("isExtAppEnabled", true);
            bundle.putString("externalUrl",
                    StringUtil.isNotEmpty(webView.getUrl()) ? webView.getUrl() : url);
            actionDialog = new ActionDialog();
            actionDialog.setArguments(bundle);
            actionDialog.setTargetFragment(this, 0);
            actionDialog.show(getFragmentManager(), ActionDialog.TAG);
        } else {
            String.format("(%s) action not yet supported", WebDisplayFragment.class.getSimpleName());
        }
    }

    /**
     * Takes string resource ids. Passing -1 as the negative button leaves it out. Any earlier
     * alert is dismissed and replaced, so alertDialog always refers to the dialog on screen for
     * the identity checks in the click handlers.
     */
    public void showAlert(int message, int positiveButton, int negativeButton, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder alertBuilder;
        if (AppEnvironment.isAndroid9OrLater()) {
            alertBuilder = new AlertDialog.Builder(context,
                    ResourceHelper.getResourceId(context, "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            alertBuilder = new AlertDialog.Builder(context);
        }

        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(positiveButton, listener);

        if (negativeButton != -1) {
            alertBuilder.setNegativeButton(negativeButton, listener);
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        alertDialog = alertBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        alertDialog.show();
    }

    /**
     * Only the PDF action builds a dialog, and any other action code shows nothing. Its yes and no
     * buttons reach this fragment's onClick through the pdfRedirectDialog branch.
     */
    private void showPdfRedirectDialog(int action) {
        if (!isActivityUnavailable()) {
            AlertDialog.Builder alertBuilder;
            if (AppEnvironment.isAndroid9OrLater()) {
                alertBuilder = new AlertDialog.Builder(getActivity(),
                        ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
            } else {
                alertBuilder = new AlertDialog.Builder(getActivity());
            }
            alertBuilder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_yes",
                    ResourceType.STRING), this);
            alertBuilder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_no",
                    ResourceType.STRING), this);

            if (action == ActionType.PDF) {
                alertBuilder.setMessage(getString(ResourceHelper.getResourceId(getActivity(),
                        "zclicker_ids_lbl_pdf_redirection_detected", ResourceType.STRING)));

                if (pdfRedirectDialog != null) {
                    pdfRedirectDialog.dismiss();
                }

                pdfRedirectDialog = alertBuilder.create();
                pdfRedirectDialog.setCanceledOnTouchOutside(false);
                if (AppEnvironment.isAndroid9OrLater()) {
                    pdfRedirectDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                pdfRedirectDialog.show();
            }
        }
    }

    /**
     * Any open confirmation is dismissed and replaced. The yes button goes to onClick, which runs
     * the DOWNLOAD action for pendingUrl.
     */
    private void showDownloadConfirmDialog() {
        AlertDialog.Builder alertBuilder;
        if (AppEnvironment.isAndroid9OrLater()) {
            alertBuilder = new AlertDialog.Builder(getActivity(),
                    ResourceHelper.getResourceId(getActivity(), "zclicker_AlertStyle", ResourceType.STYLE));
        } else {
            alertBuilder = new AlertDialog.Builder(getActivity());
        }
        alertBuilder.setMessage(getString(ResourceHelper.getResourceId(getActivity(),
                "zclicker_ids_conf_download", ResourceType.STRING)));
        alertBuilder.setPositiveButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_yes",
                ResourceType.STRING), this);
        alertBuilder.setNegativeButton(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_no",
                ResourceType.STRING), this);

        if (downloadConfirmDialog != null) {
            downloadConfirmDialog.dismiss();
        }

        downloadConfirmDialog = alertBuilder.create();
        downloadConfirmDialog.setCanceledOnTouchOutside(false);
        if (AppEnvironment.isAndroid9OrLater()) {
            downloadConfirmDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        downloadConfirmDialog.show();
    }

    public void showWebLayout() {
        contentLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
    }

    public void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    public void loadPage(String url) {
        /* Versioninfo loads from a local raw resource */
        if (isViewingVersionInfo()) {
            // A resource id of 0 is treated as a missing resource. An alert is shown and nothing
            // is loaded.
            int resId = ResourceHelper.getResourceId(context, "zclicker_versioninfo", ResourceType.RAW);
            if (resId == 0) {
                this.hideLoading();
                /* Alert can't find page */
                DialogUtil.showAlertDialog(
                    getActivity(),
                    this,
                    null,
                    getString(ResourceHelper.getResourceId(
                                    getActivity(),
                                    "zclicker_ids_err_msg_cannot_open_page",
                                    ResourceType.STRING)));
            } else {
                InputStream inputStream = getResources().openRawResource(resId);

                String html = "";
                StringBuilder total = new StringBuilder();
                String line;
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    // readLine strips line breaks, so the lines are joined with no separator.
                    // After an IOException, the text read up to that point is still loaded.
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                    }
                } catch (IOException e) {
                    /* Alert can't find page */
                    this.hideLoading();
                    DialogUtil.showAlertDialog(
                            getActivity(),
                            this,
                            null,
                            getString(ResourceHelper.getResourceId(
                            getActivity(),
                            "zclicker_ids_err_msg_cannot_open_page",
                            ResourceType.STRING)));
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                html = total.toString();
                webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
            }
        } else {
            // HTTP links become the new url field and are loaded. Anything else loads about:blank,
            // which updateNavigationState reports as an unopenable page for local content.
            if (UrlUtils.isHttpLink(url)) {
                showWebLayout();
                this.url = url;
                webView.loadUrl(url);
            } else {
                webView.loadUrl("about:blank");
            }
        }
    }

    public void openExternalUrl() {
        // Uses the url field, which is the intent URL or the last HTTP URL passed to loadPage, not
        // the page currently shown.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.getLocalizedMessage();
        }
    }

    public void reloadBlankPage() {
        if (webView != null) {
            Handler handler = new Handler();
            // After 500 ms the web view stops loading and shows an empty page, and only if a web
            // view exists when this is called.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    webView.stopLoading();
                    webView.loadUrl("about:blank");
                }
            }, 500);
        }
    }

    /* Saves the category to the current link after confirmation */
    @Override
    public void applyCategory(final String cat, final String bookmark) {
        // Asks for confirmation before saving. On OK, the current link is added to the category
        // store. On success the local copy and the activity result are updated. On failure the
        // toast blames disk space when fewer than 1048576 bytes (1 MiB) are free, and otherwise
        // the database.
        final Activity activity = getActivity();

        WebLinksFragment webLinks = (WebLinksFragment)getFragmentManager().findFragmentById(
                ResourceHelper.getResourceId(
                        getActivity(),
                        "zclicker_fragment_webLinks", ResourceType.VIEW));
        if (webLinks != null) {
            selectedLink = webLinks.currentLink;

            DialogInterface.OnClickListener saveCatListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        boolean added = LinkCategoryStore.addLinkToCategory(activity, cat, selectedLink,
                                bookmark);

                        if (added) {
                            // Update local object
                            selectedLink.categoryName = cat;
                            selectedLink.savedUrl = bookmark;
                            setResultLink();
                        } else {
                            // Alert user a problem occurred causing the category to not be applied
                            if (ClickerStorage.getAvailableStorageBytes() < 1048576L) {
                                DialogUtil.showToast(getActivity(),
                                        getString(ResourceHelper.getResourceId(
                                                        getActivity(),
                                                        "zclicker_ids_err_msg_no_disk_space",
                                                        ResourceType.STRING)));
                            } else {
                                DialogUtil.showToast(getActivity(),
                                        getString(ResourceHelper.getResourceId(
                                                        getActivity(),
                                                        "zclicker_ids_err_msg_cannot_write_db",
                                                        ResourceType.STRING)));
                            }
                        }
                    }
                }
            };
            DialogUtil.showAlertDialog(activity, saveCatListener, null, getString(
                    ResourceHelper.getResourceId(
                    getActivity(),
                    "zclicker_ids_lbl_save_bookmark_conf",
                    ResourceType.STRING)), ResourceHelper.getResourceId(
                            getActivity(),
                            "zclicker_ids_lbl_ok",
                            ResourceType.STRING),
                            ResourceHelper.getResourceId(
                            getActivity(),
                            "zclicker_ids_lbl_cancel",
                            ResourceType.STRING));
        }
    }

    @Override
    public void removeBookmark() {
        // Clears the category and saved URL on the current link and returns it as the result. It
        // does nothing when the links fragment is missing.
        WebLinksFragment webLinks = (WebLinksFragment)getFragmentManager().findFragmentById(
                ResourceHelper.getResourceId(
                        getActivity(),
                        "zclicker_fragment_webLinks",
                        ResourceType.VIEW));
        if (webLinks != null) {
            selectedLink = webLinks.currentLink;
            selectedLink.categoryName = null;
            selectedLink.savedUrl = null;
            setResultLink();
        }
    }

    @Override
    public void applyBookmark(Link link, String cat) {
        // Copies the category and the bookmark's saved URL onto the current link and sets the
        // activity result.
        WebLinksFragment webLinks = (WebLinksFragment)getFragmentManager().findFragmentById(
                ResourceHelper.getResourceId(
                        getActivity(),
                        "zclicker_fragment_webLinks",
                        ResourceType.VIEW));
        if (webLinks != null) {
            selectedLink = webLinks.currentLink;
            selectedLink.categoryName = cat;
            selectedLink.savedUrl = link.savedUrl;
            setResultLink();
        }
    }

    /**
     * DOWNLOAD returns false and leaves pendingUrl set. PDF, calendar and contact start a task
     * only if none is running and a URL is waiting, then clear pendingUrl and return true even
     * when no task started. FILE_CHOOSER returns the chooser result, and unknown codes return
     * false.
     */
    public boolean runFileAction(int action) {
        switch (action) {
            case ActionType.DOWNLOAD:
                MediaDownloader mDownloader = new MediaDownloader(getActivity());
                mDownloader.startDownload(pendingUrl);
                return false;
            case ActionType.PDF:
                if (pdfTask == null && pendingUrl != null) {
                    pdfTask = new PdfDownloadTask(getActivity(), this);
                    // The task receives pendingUrl when execute is called, so clearing the field
                    // afterwards does not affect the running download.
                    pdfTask.execute(new String[] {pendingUrl});
                }
                break;
            case ActionType.CALENDAR:
                if (calendarTask == null && pendingUrl != null) {
                    calendarTask = new CalendarDownloader(getActivity(), this);
                    calendarTask.execute(new String[] {pendingUrl, "WebCalendar.ics"});
                }
                break;
            case ActionType.CONTACT:
                if (contactTask == null && pendingUrl != null) {
                    contactTask = new ContactDownloadTask(getActivity(), this);
                    contactTask.execute(new String[] {pendingUrl, "WebContact.vcf"});
                }
                break;
            case ActionType.FILE_CHOOSER:
                return launchFileChooser();
            default:
                return false;
        }

        pendingUrl = null;
        return true;
    }

    @SuppressLint("NewApi") private boolean launchFileChooser() {
        // The camera is offered when runtime permissions do not apply or when CAMERA is granted.
        // The camera intent's output URI is remembered so onActivityResult can return the photo.
        boolean canUseCamera = !AppEnvironment.needsRuntimePermissions() ||
                getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;

        Intent chooserIntent = FileChooser.createChooserIntent(getActivity(), fileChooserParams, canUseCamera);
        cameraUri = null;
        if (chooserIntent.getExtras().containsKey(Intent.EXTRA_INITIAL_INTENTS)) {
            Intent[] cameraIntents = (Intent[])chooserIntent.getExtras().get(Intent.EXTRA_INITIAL_INTENTS);
            if (cameraIntents != null && cameraIntents.length > 0) {
                Bundle outputs = cameraIntents[0].getExtras();
                cameraUri = (Uri) outputs.get(MediaStore.EXTRA_OUTPUT);
            }
        }
        // The request code is the one onActivityResult matches.
        startActivityForResult(chooserIntent, ActionType.FILE_CHOOSER);

        return true;
    }

    private void clearImageTask() {
        if (imageTask != null) {
            imageTask = null;
        }
    }

    /**
     * Each clear method drops pendingUrl together with its task, so a finished, failed or
     * cancelled download cannot be started again from the old URL.
     */
    private void clearCallbacks() {
        if (pendingUrl != null) {
            pendingUrl = null;
        }

        if (pdfTask != null) {
            pdfTask = null;
        }
    }

    private void clearCalendarTask() {
        if (pendingUrl != null) {
            pendingUrl = null;
        }

        if (calendarTask != null) {
            calendarTask = null;
        }
    }

    private void clearContactTask() {
        if (pendingUrl != null) {
            pendingUrl = null;
        }

        if (contactTask != null) {
            contactTask = null;
        }
    }

    /**
     * Returns false when the activity is missing or destroyed. Otherwise it returns the activity's
     * fromPrivacyPolicy field, which needs the host to be a WebDisplayActivity.
     */
    private boolean isActivityFlagSet() {
        FragmentActivity activity = getActivity();
        if (activity != null && !AppEnvironment.isDestroyed(activity)) {
            return ((WebDisplayActivity)activity).fromPrivacyPolicy;
        }
        return false;
    }

    private boolean isActivityUnavailable() {
        FragmentActivity activity = getActivity();
        return activity == null || AppEnvironment.isDestroyed(activity);
    }

    private boolean isViewingVersionInfo() {
        // Version-info mode is active when the intent's data string equals the raw-HTML URL of the
        // versioninfo resource.
        if (getActivity() != null && getActivity().getIntent() != null) {
            String uri = getActivity().getIntent().getDataString();
            if (uri != null && uri.equals(ResourceHelper.getRawHtmlUrl(getActivity(), "zclicker_versioninfo"))) {
                return true;
            }
        }
        return false;
    }

    private void setNavButtonState(ImageButton button, boolean enabled) {
        // A disabled button is tinted with highlightColor and an enabled one has no filter, so the
        // look always matches the enabled state.
        if (!enabled) {
            button.setColorFilter(highlightColor);
        } else {
            button.setColorFilter(null);
        }

        button.setEnabled(enabled);
    }

    private void handleScanTransition() {
        // Inside the host app, the scan tab is forced through a preference before the clicker
        // starts. Otherwise the host activity is asked to finish. Nothing happens on the
        // version-info page.
        if (!isViewingVersionInfo()) {
            if (hostApp) {
                webView.stopLoading();
                SharedPreferences.Editor sharedPref = PreferenceHelper.getPreferences(
                        getActivity()).edit();
                sharedPref.putBoolean("pref_should_force_display_scan_tab", true);
                sharedPref.apply();

                ClickerSDK.startClicker(getActivity(), false);
            } else {
                webView.stopLoading();
                Callback callback = activityCallback;
                if (callback != null) {
                    callback.onFinishRequested();
                }
            }
        }
    }

    @Override
    public void handleLinkMessage(Message msg) {
        // A message that arrives with no activity attached is dropped. The codes are the ones
        // posted by the download callbacks: 1 AR image, 2 calendar, 3 contact, 4 PDF.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        File resultFile = new File(msg.getData().getString("filePath"));

        ShareIntentFactory shareFactory = new ShareIntentFactory(
                activity,
                null,
                null,
                PDFDisplayActivity.class,
                ARViewerActivity.class);

        /* Linked file has been downloaded, open it in an external application if possible */
        switch (msg.what) {
        case 1:
            try {
                Intent intent = shareFactory.buildFileIntent(resultFile);
                intent.putExtra("ar_url", msg.getData().getString("ar_url"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, positiveListener, null, getString(
                        ResourceHelper.getResourceId(
                        activity,
                        "zclicker_ids_err_msg_cannot_open_link",
                        ResourceType.STRING)));
            }

            break;
        case 2:
            try {
                Intent intent = new ShareIntentFactory(activity).buildCalendarIntent(resultFile);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, positiveListener, null, getString(
                        ResourceHelper.getResourceId(
                        activity,
                        "zclicker_ids_err_msg_cannot_open_link",
                        ResourceType.STRING)));
            }

            break;
        case 3:
            try {
                Intent intent = new ShareIntentFactory(activity).buildVcardIntent(resultFile);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, positiveListener, null, getString(
                        ResourceHelper.getResourceId(
                        activity,
                        "zclicker_ids_err_msg_cannot_open_link",
                        ResourceType.STRING)));
            }

            break;
        case 4:
            // The PDF viewer opens only when linkFromList is set, and is titled with its localised
            // title. When the app is enabled it starts for a result with request code 1.
            // Afterwards the one-time log may be sent and, for a PDF found by redirect, the
            // activity is finished.
            if (linkFromList != null) {
                Intent intent = shareFactory.buildPdfIntent(resultFile, linkFromList);
                intent.putExtra("KEY_CUSTOM_TITLE",
                        StringUtil.replaceCaretWithNewline(LocalizedWording.localize(linkFromList.title)));

                if (AppEnvironment.isAppEnabled()) {
                    startActivityForResult(intent, 1);
                } else {
                    startActivity(intent);
                }
                if (!downloadLogged && !logSent) {
                    logSent = true;
                    RvsLogSender.setStatusOverride(false);
                    RvsLogSender.setContext(getActivity());
                    new RvsLogSender.UploadTask().execute(new String[] {"https://telemetry.example/logs/link"});
                }
                if (finishAfterResult) {
                    Activity webActivity = getActivity();
                    if (webActivity != null && !AppEnvironment.isDestroyed(webActivity)) {
                        webActivity.finish();
                    }
                }

                finishAfterResult = false;
            }
        }
    }

    @TargetApi(23)
    private boolean requestStoragePermission(Activity activity, int action) {
        // An already granted permission runs the action at once. Otherwise the request goes out
        // with a code per action, and the method returns true so the navigation that called it
        // stays consumed.
        int writePermissionResult = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionResult == PackageManager.PERMISSION_GRANTED) {
            return runFileAction(action);
        }
        SharedPreferences pref = PreferenceHelper.getPreferences(activity);
        // The rationale text is used only when the preference exists and is true. A missing key
        // gives a request with no message.
        boolean showRationale = pref.contains("pref_should_show_storage_rationale")
                && pref.getBoolean("pref_should_show_storage_rationale", true);
        String appName = ResourceHelper.getAppName(activity);
        String msg = showRationale
                ? String.format(getString(ResourceHelper.getResourceId(activity,
                        "zclicker_ids_err_msg_write_external_storage_permission_not_granted",
                        ResourceType.STRING), appName))
                : null;

        // Permission request code per action
        int requestCode = 0;
        switch (action) {
        case ActionType.DOWNLOAD:
            requestCode = 6;
            break;
        case ActionType.PDF:
            requestCode = 9;
            break;
        case ActionType.CALENDAR:
            requestCode = 7;
            break;
        case ActionType.CONTACT:
            requestCode = 8;
            break;
        case ActionType.FILE_CHOOSER:
            requestCode = 10;
            break;
        default:
            break;
        }
        DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, msg, activity);
        return true;
    }

    private boolean requestFileUploadPermissions(final Activity context, final int action) {
        // Only FILE_CHOOSER is accepted here. The chooser opens at once only when both storage and
        // camera are granted. Otherwise both permissions are requested together, and both
        // listeners passed along end in cancelFileChooser.
        int writePermissionResult = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermissionResult = context.checkSelfPermission(Manifest.permission.CAMERA);
        SharedPreferences pref = PreferenceHelper.getPreferences(context);
        boolean showRationale = pref.contains("pref_should_show_storage_rationale")
                && pref.getBoolean("pref_should_show_storage_rationale", true);
        String appName = ResourceHelper.getAppName(context);
        String msg = null;

        if (action != ActionType.FILE_CHOOSER) {
            return false;
        }
        if (cameraPermissionResult == PackageManager.PERMISSION_GRANTED
                && writePermissionResult == PackageManager.PERMISSION_GRANTED) {
            return runFileAction(action);
        }
        if (showRationale) {
            msg = String.format(getString(
                    ResourceHelper.getResourceId(context,
                            "zclicker_ids_err_msg_write_external_storage_permission_not_granted_file_upload",
                            ResourceType.STRING), appName));
        }
        DialogUtil.requestPermissions(new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA }, msg,
                context,
                okListener,
                cancelFileListener);
        return true;
    }

    private boolean startFileRequest(int action) {
        // Either branch returns true for the calendar and contact actions, so a navigation sent
        // here is always consumed.
        if (AppEnvironment.needsRuntimePermissions()) {
            return requestStoragePermission(getActivity(), action);
        }
        return runFileAction(action);
    }

    private DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            cancelFileChooser();
        }
    };

    private DialogInterface.OnCancelListener cancelFileListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface arg0) {
            cancelFileChooser();
        }
    };

    /**
     * Answers the pending page callback with null, so the page's file input is not left waiting,
     * and drops the chooser state.
     */
    public void cancelFileChooser() {
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
        }

        cameraUri = null;

        fileCallback = null;
        fileChooserParams = null;
    }

    private void setResultLink() {
        // Puts the current selectedLink into the activity result under "link", with result code
        // 1048576.
        Intent result = new Intent();
        result.putExtra("link", selectedLink);
        getActivity().setResult(1048576, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result that arrives while no chooser callback is pending is ignored, including the
        // PDF viewer's request code 1.
        if (fileCallback == null) {
            return;
        }

        switch (requestCode) {
        // Result of the file chooser
        case ActionType.FILE_CHOOSER:
            Uri[] result = null;

            // An OK result with a data URI returns that URI. An OK result with no data returns the
            // camera output URI when one was set. A cancelled chooser returns null. In every case
            // the callback is answered once and then cleared.
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getDataString() != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        result = new Uri[]{ Uri.parse(dataString) };
                    }
                } else if (cameraUri != null) {
                    result = new Uri[] {cameraUri};
                }
            }

            fileCallback.onReceiveValue(result);
            fileCallback = null;
            break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException when the host activity does not implement
        // Callback.
        activityCallback = (Callback)activity;
    }

}
