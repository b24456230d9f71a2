/*
 * Hosts the home screen's WebTabFragment in the zclicker_mainLayout container and relays callbacks
 * from the web layer to it. setupContent creates that fragment once, using arguments from
 * createArguments, and onFragmentShown swaps in further fragments on the back stack. Each
 * remaining callback looks up whichever fragment currently sits in the container and casts it to
 * WebTabFragment. Requests are filtered to the HOME_WEBVIEW and HOME_URL variants, so calls meant
 * for other screens are ignored here. The fragment's loadedUrl field is the shared state: onUrlSet
 * writes it and getCurrentUrl reads it back.
 */
package jp.co.velralio.tamago.clicker.view;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Url;
import jp.co.velralio.tamago.clicker.sdk.ClickerWebView;
import jp.co.velralio.tamago.clicker.sdk.UrlType;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

/**
 * ホーム画面を開くためのActivity。<br>
 */
public final class HomeActivity extends ClickerBaseActivity implements WebTabFragment.WebTabHost {

	/**
	 * タグ用文字列。
	 */
	private static final String TAG = HomeActivity.class.getSimpleName();
	
	/**
	 * ホームタブに必要な引数をBundleに格納して返す。
	 * @param context 生成元のコンテキスト
	 * @return ホームタブに必要な引数をセットしたBundle
	 */
	public static Bundle createArguments(final Context context) {
		
		// The returned Bundle holds just one entry, webtabIsHome, which is true here and false in
		// the how-to screen's version of this method.
		Bundle args = new Bundle();
		
		ResourceHelper.readRawResource(context, "zclicker_settings");
		// ホームタブかどうかのフラグ
		args.putBoolean("webtabIsHome", true);
		return args;
		
	}
	
	@Override
	public final void setupContent(final Bundle savedInstanceState) {
		
		// Layout and view ids are resolved by name at runtime, so this layout must contain a view
		// named zclicker_mainLayout for every lookup in this class to find the tab.
		setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_home", ResourceType.LAYOUT));
		if (savedInstanceState == null) {
			// 未だフラグメントが作成されていなければ作成する
			// 回転対応:一度フラグメントを作成したら、Activityの再作成でもフラグメントは再利用する
			Fragment fragment = new WebTabFragment();
			// フラグメントの引数を登録する
			fragment.setArguments(HomeActivity.createArguments(this));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW), fragment);
			transaction.commit();
		}
	}
	
	@Override
	public void onFragmentShown(final Fragment fragment) {
		
		// 新しいフラグメントをスタックに追加して表示する
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW), fragment);
		// Replacing with a back-stack entry lets the back button restore the previous fragment;
		// afterwards the container holds the new fragment, which the casts in the other callbacks
		// expect to be a WebTabFragment.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@Override
	public void showErrorMessageInWebView(final String message, final ClickerWebView webView) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[showErrorMessageInWebView] message: ")
		  .append(message)
		  .append(" | webView: ")
		  .append(webView.name());
		// Only errors for the home WebView are shown; with no fragment attached the message is
		// dropped.
		if (webView.equals(ClickerWebView.HOME_WEBVIEW)) {
			Fragment fragment = getSupportFragmentManager()
				.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
			if (fragment != null) {
				((WebTabFragment) fragment).showError(message);
			}
		}
		
	}
	
	@Override
	public void onUrlSet(final Url url) {
		
		Fragment fragment = getSupportFragmentManager()
			.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		// The URL is stored for any caller without checking the WebView, and getCurrentUrl returns
		// this same field.
		if (fragment != null) {
			((WebTabFragment) fragment).loadedUrl = url;
		}
		
	}
	
	@Override
	public void setProgressIndicatorVisibility(final ClickerWebView webView, final boolean isVisible) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[setProgressIndicatorVisibility] webView: ")
		  .append(webView.name())
		  .append(" | isVisible: ")
		  .append(isVisible);
		if (webView.equals(ClickerWebView.HOME_WEBVIEW)) {
			Fragment fragment = getSupportFragmentManager()
			    .findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
			if (fragment != null) {
				((WebTabFragment) fragment).setLoadingVisible(isVisible);
			}
		}
		
	}
	
	/**
	 * HOME_URL goes through loadUrl and HOME_EXTERNAL_URL through openLink. Any other type,
	 * or no attached fragment, does nothing.
	 */
	@Override
	public void setUrl(final UrlType urlType, final String url) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("[setUrl] urlType: ")
		  .append(urlType.name())
		  .append(" | url: ")
		  .append(url);
		Fragment fragment =
			getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		if (fragment != null) {
			if (urlType == UrlType.HOME_URL) {
				((WebTabFragment) fragment).loadUrl(url);
			}
			else if (urlType == UrlType.HOME_EXTERNAL_URL) {
				((WebTabFragment) fragment).openLink(url);
			}
		}
	}
	
	@Override
	public void setIsLoadedUrlCancelled(final UrlType urlType, final boolean isCancelled) {

		// atBaseUrl is only ever set to true here: a false isCancelled or a non-home type leaves
		// the flag as it was.
		if (urlType.equals(UrlType.HOME_URL)) {
			if (isCancelled) {
				Fragment fragment = getSupportFragmentManager()
					.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
				if (fragment != null) {
					if (isCancelled) {
						((WebTabFragment) fragment).atBaseUrl = isCancelled;
					}
				}
			}
		}
		
	}
	
	@Override
	public void onContentDetached() {

		// No null check is made here, so a WebTabFragment must already be in the container when
		// this is called.
		WebTabFragment webTab = (WebTabFragment) getSupportFragmentManager()
		    .findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		webTab.resumeLoad();
	}
	
	@Override
	public boolean canShowReview() {

		// スキームが無効でなければtrue
		boolean canReview = !UrlSchemeSettings.getInstance().invalidScheme;
		// Follows the shared UrlSchemeSettings singleton: review is allowed unless its
		// invalidScheme flag is set.
		return canReview;
	}
	
	@Override
	public void onSessionEnd() {
		
		// URLの読み込みをキャンセル
		BookmarkClicker.cancelLoadUrl();
		// The pending load is cancelled even when no fragment is attached; only the reload depends
		// on one.
		Fragment f = getSupportFragmentManager()
			.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		if (f != null) {
			// WebViewをリロードする
			((WebTabFragment) f).refresh();
		}
	}
	
	/**
	 * Requires that this activity runs inside a MainTabsActivity, because getParent is cast to it
	 * to switch to the tab named camera.
	 */
	@Override
	public void onScanTransition() {

		((MainTabsActivity) getParent()).switchToTab("camera");
	}
    
    /**
     * Forwards to the tab's continueAfterPermission and does nothing while no fragment is attached.
     */
    public final void registerApiReceiver() {
        
        WebTabFragment f = (WebTabFragment) getSupportFragmentManager()
            .findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
        if (f != null) {
            f.continueAfterPermission();
        }
    }

	@Override
	public Url getCurrentUrl() {
		
		// Stays null when no fragment is attached or no URL has been passed to onUrlSet yet.
		Url url = null;
		WebTabFragment f = (WebTabFragment) getSupportFragmentManager()
			.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		if (f != null) {
			url = f.loadedUrl;
		}
		return url;

	}
}
