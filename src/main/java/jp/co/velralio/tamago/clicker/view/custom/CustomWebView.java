/*
 * A WebView built on HTML5WebView that sets zoom, viewport, storage and cache options, and limits
 * the context menu to one display until resetContextMenuState is called. Scroll changes call
 * checkScrollToBottom, which notifies an optional listener near the end of the page. Touches go
 * first to an optional GestureDetector, then to an optional URL touch listener, then to the
 * default handling. Static helpers clear or persist cookies, choosing between the CookieManager
 * flush API and CookieSyncManager based on AppEnvironment.isAppEnabled().
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

import lib.org.itri.html5webview.HTML5WebView;

/**
 * ContextMenu表示を抑制するWebView
 *
 */
public class CustomWebView extends HTML5WebView implements View.OnCreateContextMenuListener
{
    /**
     * Factor from content height to view pixels. 0 means unset, and checkScrollToBottom then fills
     * it with the display density.
     */
    private float scrollScale;
    private CustomOnScrollListener scrollListener;
    private OnTouchListener urlTouchListener = null;
    private OnCreateContextMenuListener contextMenuListener = null;
    private GestureDetector gestureDetector = null;
    private boolean gestureConsumesTouch = false;
    /**
     * Counts showContextMenu calls since the last reset; contextMenuShown records whether a menu
     * has actually opened.
     */
    private int contextMenuDepth = 0;
    private boolean contextMenuShown = false;

    /**
     * The four resource IDs are looked up by name and passed to HTML5WebView. With setInitialScale
     * true, the page starts at 100 percent zoom.
     */
    public CustomWebView(Context context, View view, boolean setInitialScale)
    {
        super(context, view,
                ResourceHelper.getResourceId(context,
                        "zclicker_html5webview_main_content", ResourceType.VIEW),
                ResourceHelper.getResourceId(context,
                        "zclicker_html5webview_fullscreen_content", ResourceType.VIEW),
                ResourceHelper.getResourceId(context,
                        "zclicker_img_html5webview_default_video_poster", ResourceType.DRAWABLE),
                ResourceHelper.getResourceId(context,
                        "zclicker_view_html5webview_loading_progress", ResourceType.LAYOUT));

        WebSettings settings = this.getSettings();
        // JavaScript を有効にする.
        settings.setJavaScriptEnabled(true);
        // ズーム機能を利用できるようにする.
        settings.setSupportZoom(true);
        // 組み込みのズーム機能を有効にする
        settings.setBuiltInZoomControls(true);
        // ズームコントロールを表示しない
        settings.setDisplayZoomControls(false);
        // Wide viewportを設定してもブラウザの幅に収まるようにする.
        settings.setLoadWithOverviewMode(true);
        // Viewport の値が指定されていないときに wide viewport にする.
        settings.setUseWideViewPort(true);

        if (setInitialScale) {
            // 初期表示ズームを等倍にする.
            this.setInitialScale(100);
        }

        if (AppEnvironment.isAppEnabled())
        {
            // HTTPS内のHTTPリクエストを許可
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // DOM Storage を有効にする.
        settings.setDomStorageEnabled(true);
        // app cache の保存先を設定する.
        settings.setAppCachePath(context.getApplicationContext().getCacheDir().getAbsolutePath()+"/cache.db");
        // ファイルアクセスを有効にする.
        settings.setAllowFileAccess(true);
        // app cache を有効にする.
        settings.setAppCacheEnabled(true);
        // キャッシュの利用.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Starts with no menu shown and a zero call count.
        resetContextMenuState();
    }

    /**
     * Cookieを削除する
     */
    public static void clearCookies(Context context)
    {
        if (AppEnvironment.isAppEnabled())
        {
            // Cookie削除
            CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            // A null callback starts removal without being told when it finishes; flush then
            // writes the cookie store to storage.
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        }
        else
        {
            if (context != null)
            {
                // CookieSyncManager has to be created before use. A null context skips cookie
                // removal entirely on this path.
                CookieSyncManager manager = CookieSyncManager.createInstance(context);
                manager.startSync();
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
                manager.stopSync();
                manager.sync();
            }
        }
    }

    /**
     * Cookieを削除する
     */
    public static void clearCookiesWhenInactive(Context context)
    {
        // Cookie保持オプションがOFF時のみ、Cookieを削除する
        if (!BookmarkClicker.isWebCookieRetained())
        {
            // When the retain option is on, cookies are left in place.
            clearCookies(context);
        }
    }

    /**
     * Cookieデータの永続化
     */
    public static void flushCookies(Context context)
    {
        // Cookie保持オプションがON時のみ、永続化する
        if (BookmarkClicker.isWebCookieRetained())
        {
            // Cookieデータの永続化
            if (AppEnvironment.isAppEnabled())
            {
                // Only runs when cookies are retained; otherwise the session cookies are not
                // written out here.
                android.webkit.CookieManager.getInstance().flush();
            }
            else
            {
                if (context != null)
                {
                    android.webkit.CookieSyncManager.createInstance(context).sync();
                }
            }
        }
    }

    /**
     * ContextMenu表示抑制情報をリセットする
     */
    public final void resetContextMenuState()
    {
        // After this, the next showContextMenu call may open a menu again.
        this.contextMenuShown = false;
        this.contextMenuDepth = 0;
    }

    public interface CustomOnScrollListener {
        void onScrollToBottom();
    }

    /**
     * Fires when the bottom of the view is within 10 px of the scaled content end. Example:
     * content height 1000 at density 2.0 gives 2000; with measuredHeight 800 and scrollY 1190,
     * 1190+800+10 = 2000 ≥ 2000, so the listener is called. It can fire again on each scroll
     * change while near the bottom.
     */
    public final void checkScrollToBottom() {
        if (this.scrollScale == 0f) {
            this.scrollScale = this.getResources().getDisplayMetrics().density;
        }
        // getContentHeight reports CSS pixels, so it is scaled to view pixels and rounded down
        // before comparing with scrollY.
        int contentHeight = (int) Math.floor(this.getContentHeight() * scrollScale);
        int measuredHeight = this.getMeasuredHeight();

        if (this.getScrollY() + measuredHeight + 10 >= contentHeight) {
            if (this.scrollListener != null) {
                this.scrollListener.onScrollToBottom();
            }
        }
    }

    /**
     * ContextMenuは最初の呼び出し時のみ表示する.
     */
    @Override
    public boolean showContextMenu()
    {
        // Trace: the first call sets depth to 1 and tries to show the menu. If that fails, depth
        // goes back to 0 so the next call tries again. Once shown, later calls only raise depth
        // and return true without opening another menu.
        this.contextMenuDepth +=1;
        if (this.contextMenuShown == false)
        {
            if (this.contextMenuDepth == 1)
            {
                this.contextMenuShown = super.showContextMenu();
                if (this.contextMenuShown == false)
                {
                    this.contextMenuDepth = 0;
                }
            }
        }
        return contextMenuShown;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The base view builds its menu first, then the listener stored by
        // setOnCreateContextMenuListener can add items.
        super.onCreateContextMenu(menu);
        if (this.contextMenuListener != null)
        {
            this.contextMenuListener.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Checked before the base class handles the change, on every scroll step.
        checkScrollToBottom();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With consumesTouch false, an event the detector handles stops here. With consumesTouch
        // true, it still goes on to the URL listener and the default WebView handling.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event) && gestureConsumesTouch == false) {
            // processed already.
            return true;
        }
        else if (urlTouchListener != null && urlTouchListener.onTouch(this, event))
        {
            // processed already.
            return true;
        }
        else
        {
            return super.onTouchEvent(event);
        }
    }

    public void setGestureDetector(GestureDetector detector, boolean consumesTouch)
    {
        gestureDetector = detector;
        gestureConsumesTouch = consumesTouch;
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l)
    {
        // The listener is kept in a field rather than registered with the base View, and
        // onCreateContextMenu forwards to it.
        this.contextMenuListener = l;
    }

    public void setOnScollListener(CustomOnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOnURLTouchListener(OnTouchListener listener) {
        this.urlTouchListener = listener;
    }

    public void setScrollScale(float scale) {
        // A non-zero value stops checkScrollToBottom from replacing it with the display density.
        this.scrollScale = scale;
    }
}
