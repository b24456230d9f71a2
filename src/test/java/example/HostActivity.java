package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.UrlType;

/**
 * Example of a host app's screen: it asks to hear the URLs the clicker is about to load, lets the
 * clicker load each one as it is, and starts the clicker on top of itself. The example's
 * Application is the app's own ClickerApplication (the manifest declares it), which initializes
 * the clicker and its push notifications.
 */
public class HostActivity extends Activity implements ClickerSDK.OnLoadUrlListener {

    /** The URLs the clicker reported, as "TYPE url". */
    public final List<String> reported = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClickerSDK.setOnLoadUrlListener(this);
        ClickerSDK.startClicker(this, false);
    }

    @Override
    public void onLoadUrl(UrlType urlType, String url) {
        reported.add(urlType + " " + url);
        ClickerSDK.setUrl(urlType, url);
    }

    @Override
    public boolean onLoadUrlCancelled(UrlType urlType, String url) {
        reported.add("cancelled " + urlType);
        return false;
    }
}
