/*
 * Hosts the how-to screen's WebTabFragment in zclicker_mainLayout and forwards web-layer callbacks
 * to it, answering only HOWTO_WEBVIEW and the HOWTO_URL types. setupContent adds the fragment once
 * with webtabIsHome set to false, and onFragmentShown replaces it with back-stack entries. Each
 * callback re-fetches the fragment from the container and casts it to WebTabFragment. The URL
 * handed to onUrlSet is kept in the fragment's loadedUrl and returned by getCurrentUrl.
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
 * 使い方画面を開くためのActivity。<br>
 *
 */
public final class HowToActivity extends ClickerBaseActivity implements WebTabFragment.WebTabHost {
	
	/**
	 * タグ用文字列。
	 */
	private static final String TAG = HowToActivity.class.getSimpleName();
	
	/**
	 * 使い方タブに必要な引数をBundleに格納して返す。
	 * @param context 生成元のコンテキスト
	 * @return 使い方タブに必要な引数をセットしたBundle
	 */
	public static Bundle createArguments(final Context context) {
		
		// Carries only webtabIsHome, set to false so the tab is marked as not being the home tab.
		Bundle args = new Bundle();
		
		ResourceHelper.readRawResource(context, "zclicker_settings");
		// ホームタブかどうかのフラグ
		args.putBoolean("webtabIsHome", false);
		
		return args;
		
	}
	
	@Override
	public final void setupContent(final Bundle savedInstanceState) {
		
		// The container is looked up by the name zclicker_mainLayout, so the how-to layout must
		// define a view with that name, as the home layout does.
		setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_howto", ResourceType.LAYOUT));
		if (savedInstanceState == null) {
			// 未だフラグメントが作成されていなければ作成する
			// 回転対応:一度フラグメントを作成したら、Activityの再作成でもフラグメントは再利用する
			Fragment fragment = new WebTabFragment();
			// フラグメントの引数を登録する
			fragment.setArguments(HowToActivity.createArguments(this));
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
		// With a null back-stack name the entry is anonymous; pressing back pops it and brings the
		// earlier fragment back into the container.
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
		
		// Errors addressed to any WebView other than the how-to one are ignored.
		if (webView.equals(ClickerWebView.HOWTO_WEBVIEW)) {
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
		// The URL is stored regardless of which WebView reported it.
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
		if (webView.equals(ClickerWebView.HOWTO_WEBVIEW)) {
			Fragment fragment = getSupportFragmentManager()
				.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
			if (fragment != null) {
				((WebTabFragment) fragment).setLoadingVisible(isVisible);
			}
		}
		
	}
	
	/**
	 * HOWTO_URL loads through loadUrl and HOWTO_EXTERNAL_URL opens through openLink. Other
	 * types are ignored.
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
			if (urlType == UrlType.HOWTO_URL) {
				((WebTabFragment) fragment).loadUrl(url);
			}
			else if (urlType == UrlType.HOWTO_EXTERNAL_URL) {
				((WebTabFragment) fragment).openLink(url);
			}
		}
	}
	
	@Override
	public void setIsLoadedUrlCancelled(final UrlType urlType, final boolean isCancelled) {

		// Only a true isCancelled for HOWTO_URL changes atBaseUrl, and it sets it to true; nothing
		// here resets it to false.
		if (urlType.equals(UrlType.HOWTO_URL)) {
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

		// The fragment is cast and used without a null check, so the container must hold a
		// WebTabFragment before this callback arrives.
		WebTabFragment webTab = (WebTabFragment) getSupportFragmentManager()
		    .findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		webTab.resumeLoad();
	}
	
	@Override
	public boolean canShowReview() {
		
		// スキームが無効でなければtrue
		boolean canReview = !UrlSchemeSettings.getInstance().invalidScheme;
		// True unless the shared UrlSchemeSettings instance has marked the scheme invalid.
		return canReview;
	}
	
	@Override
	public void onSessionEnd() {
		
		// URLの読み込みをキャンセル
		BookmarkClicker.cancelLoadUrl();
		// Cancelling comes first and happens regardless of the fragment; the reload runs only if
		// one is attached.
		Fragment f = getSupportFragmentManager()
			.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		if (f != null) {
			// WebViewをリロードする
			((WebTabFragment) f).refresh();
		}
	}

	/**
	 * The parent activity must be a MainTabsActivity, otherwise the cast fails before the camera
	 * tab is selected.
	 */
	@Override
	public void onScanTransition() {
		
		((MainTabsActivity) getParent()).switchToTab("camera");
	}
    
    /**
     * Forwards to the tab's continueAfterPermission; when no fragment is attached the call does
     * nothing.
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
		
		// Null is returned when the container is empty or onUrlSet has not stored a URL.
		Url url = null;
		WebTabFragment f = (WebTabFragment) getSupportFragmentManager()
			.findFragmentById(ResourceHelper.getResourceId(this, "zclicker_mainLayout", ResourceType.VIEW));
		if (f != null) {
			url = f.loadedUrl;
		}
		return url;

	}
}
