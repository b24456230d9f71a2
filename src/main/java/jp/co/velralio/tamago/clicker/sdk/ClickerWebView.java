package jp.co.velralio.tamago.clicker.sdk;

/**
 * The clicker web views a host app can address, for example with
 * {@link ClickerSDK#setProgressIndicatorVisibility(ClickerWebView, boolean)}. The names travel in
 * intents (name() and valueOf()), so they must not change.
 */
public enum ClickerWebView {
    HOME_WEBVIEW,
    HOWTO_WEBVIEW
}
