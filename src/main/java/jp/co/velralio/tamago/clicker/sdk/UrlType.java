package jp.co.velralio.tamago.clicker.sdk;

/**
 * Kinds of URL that the clicker hands to the host app's {@link ClickerSDK.OnLoadUrlListener}, and
 * that the host answers through {@link ClickerSDK#setUrl(UrlType, String)}. The names travel in
 * intents (name() and valueOf()), so they must not change.
 */
public enum UrlType {
    HOME_URL,
    HOME_EXTERNAL_URL,
    HOWTO_URL,
    HOWTO_EXTERNAL_URL,
    SETTINGS_URL,
    EXTERNAL_LINK
}
