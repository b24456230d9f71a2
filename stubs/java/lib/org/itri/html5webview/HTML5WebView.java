/*
 * Stand-in for the outside HTML5WebView class (a WebView that plays HTML5 video full screen),
 * which no package registry serves. Written from its callers in this project (CustomWebView and
 * the fragments and activity that use it): only the members they use.
 */
package lib.org.itri.html5webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView that puts itself into the main content frame of the given layout and shows the custom
 * view of a page's full-screen video in the full-screen frame, hiding itself meanwhile.
 */
public class HTML5WebView extends WebView {

    private final FrameLayout mainContent;
    private final FrameLayout fullscreenContent;
    private final int videoPosterDrawableId;
    private final int loadingLayoutId;

    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private Bitmap videoPoster;

    /**
     * @param view                  layout that holds both frames
     * @param mainContentId         id of the FrameLayout the web view is added to
     * @param fullscreenContentId   id of the FrameLayout that shows a full-screen video
     * @param videoPosterDrawableId drawable shown before a video plays
     * @param loadingLayoutId       layout shown while a video loads
     */
    public HTML5WebView(Context context, View view, int mainContentId, int fullscreenContentId,
                        int videoPosterDrawableId, int loadingLayoutId) {
        super(context);
        this.mainContent = (FrameLayout) view.findViewById(mainContentId);
        this.fullscreenContent = (FrameLayout) view.findViewById(fullscreenContentId);
        this.videoPosterDrawableId = videoPosterDrawableId;
        this.loadingLayoutId = loadingLayoutId;
        mainContent.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setWebChromeClient(new WebChromeClient());
    }

    /**
     * @return the frame that holds the web view
     */
    public FrameLayout getLayout() {
        return mainContent;
    }

    /**
     * @return whether a full-screen video is shown
     */
    public boolean inCustomView() {
        return customView != null;
    }

    /**
     * Closes the full-screen video and shows the page again.
     */
    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        fullscreenContent.removeView(customView);
        fullscreenContent.setVisibility(View.GONE);
        customView = null;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        setVisibility(View.VISIBLE);
        // Tells the page that the video left full screen.
        callback.onCustomViewHidden();
    }

    /**
     * The client is wrapped so that full-screen video is handled here whatever client is set.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client == null ? null : new VideoChromeClient(client));
    }

    /**
     * Handles the custom view, the video poster and the video loading view, and hands the
     * callbacks that this project's clients override to the client that was set.
     */
    private final class VideoChromeClient extends WebChromeClient {

        private final WebChromeClient client;

        VideoChromeClient(WebChromeClient client) {
            this.client = client;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                // Only one custom view at a time.
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            setVisibility(View.GONE);
            fullscreenContent.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenContent.setVisibility(View.VISIBLE);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (videoPoster == null) {
                videoPoster = BitmapFactory.decodeResource(getResources(), videoPosterDrawableId);
            }
            return videoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return LayoutInflater.from(getContext()).inflate(loadingLayoutId, null);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            client.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return client.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return client.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return client.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            return client.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            return client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    }
}
