/*
 * Resolves one link URL in a background task to the address it finally points to, then hands the
 * result to a LinkOpenListener. resolveLongUrl first reads a Location header without following it,
 * then opens the target and records the URL the connection reports. When a short link comes back
 * unexpanded, it tries once more with the other scheme. Two timers share the running, silent and
 * finished flags with it: RetryTask shows a cancellable progress dialog after 2 seconds, and
 * ConnectTimeoutTask cancels the work after 10 seconds. onPostExecute clears the flags,
 * percent-encodes leftover placeholder tokens and reports success or failure.
 */
package jp.co.velralio.tamago.clicker.controller.link;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.intent.LinkTextResolver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.sdk.ProgressDialogHelper;
import jp.co.velralio.tamago.clicker.task.StringLoadingTask;

public class LinkOpener extends StringLoadingTask
{
	/**
	 * Receives the outcome: onLinkResolved gets the placeholder-encoded URL, onLinkFailed gets the
	 * task's text, and onLinkCancelled is called from cancelAll or stop.
	 */
	public static interface LinkOpenListener
	{
		public void onLinkResolved(String resolvedUrl);

		public void onLinkFailed(String errorMessage);

		public void onLinkCancelled();
	}

	public static final String TAG = LinkOpener.class.getSimpleName();

	/**
	 * Tokens that encodePlaceholders percent-encodes in the resolved URL before it is reported.
	 */
	private static final String[] placeholders = new String[] { "[uiid]", "[dvtk]", "[gpscapture]", "[longitude]",
			"[latitude]", "[accuracy]", "[lang]" };

	/**
	 * Set by resolveLongUrl to the connection's final URL or to a Location header value;
	 * onPostExecute then encodes it in place.
	 */
	public String resolvedUrl;

	public Activity activity;

	public LinkOpenListener callback;

	/**
	 * True during the second, other-scheme pass. It stops a new retry timer from being scheduled
	 * and ends the loop after that pass.
	 */
	private boolean redirecting = false;

	public Timer timeoutTimer = null;

	public Timer retryTimer = null;

	/**
	 * Cleared by cancelAll, stop, ConnectTimeoutTask and onPostExecute. resolveLongUrl checks it
	 * before arming the timeout and after connecting, so it can stop early.
	 */
	public boolean running = false;

	/**
	 * When true, no progress dialog is scheduled or shown.
	 */
	public boolean silent = false;

	/**
	 * Set only when resolveLongUrl succeeds, so a late RetryTask does not show the dialog.
	 */
	public boolean finished = false;

	public Link.LinkType linkType;

	public LinkOpener(Activity activity, LinkOpenListener callback, Link.LinkType linkType)
	{
		this(activity, callback, false, linkType);
	}

	public LinkOpener(Activity activity, LinkOpenListener callback, boolean silent, Link.LinkType linkType)
	{
		super();
		this.activity = activity;
		this.callback = callback;
		this.silent = silent;
		this.linkType = linkType;
	}

	/**
	 * Static counterpart of stop that cancels only the timeout timer and leaves the retry timer
	 * and the dialog alone. The dialog's cancel button reaches this.
	 */
	public static void cancelAll(LinkOpener linkOpener)
	{
		linkOpener.running = false;
		linkOpener.silent = false;
		if (linkOpener.timeoutTimer != null)
			linkOpener.timeoutTimer.cancel();
		if (linkOpener.callback != null && linkOpener.activity != null)
			linkOpener.callback.onLinkCancelled();
		linkOpener.cancel(true);
	}

	/**
	 * Takes a string resource name, not an id, and passes it to the task's loadText.
	 */
	public static void showError(LinkOpener linkOpener, Context context, String messageId)
	{
		linkOpener.loadText(context, messageId);
	}

	/**
	 * Returns true only when a URL was resolved; every other path shows an error and returns
	 * false. The loop runs at most twice. The first pass may switch to the other scheme; the
	 * second pass has redirecting set and always leaves the loop.
	 */
	private Boolean resolveLongUrl(String... params)
	{
		boolean retry = false;

		while (true)
		{
			DebugAction action = DebugAction.RETRIEVE_LONG_URL;
			DebugLogger.startTrace();

			running = true;

			// Show progress dialog after 2 seconds if still connecting.
			if (!silent && !redirecting)
			{
				// Only a first pass of a non-silent opener creates this 2-second timer.
				retryTimer = new Timer();
				retryTimer.schedule(new RetryTask(), 2 * 1000);
			}

			if (params.length != 1)
			{
				// This resolve treats only one link.
				String message = "Invalid arguments. Expected count is 1 but actual is " + params.length;
				showError(LinkOpener.this, activity, "zclicker_ids_err_msg_cannot_open_link");
				return false;
			}

			String originalUrl = params[0];
			URL original = null;
			try
			{
				original = new URL(originalUrl);
			}
			catch (MalformedURLException e)
			{
				e.getLocalizedMessage();
				showError(LinkOpener.this, activity, "zclicker_ids_err_msg_cannot_open_link");
				return false;
			}

			URLConnection connection = null;
			try
			{
				HttpURLConnection httpConnection = (HttpURLConnection) original.openConnection();
				// Redirects are not followed, so the first response's Location header can be read;
				// getHeaderField sends the request. A relative location such as /x is resolved
				// against the original, keeping its scheme and host.
				httpConnection.setInstanceFollowRedirects(false);
				httpConnection.setConnectTimeout(10 * 1000);
				httpConnection.setReadTimeout(10 * 1000);
				String location = httpConnection.getHeaderField("Location");
				httpConnection.disconnect();
				if (StringUtil.isNotEmpty(location))
					original = new URL(original, location);
				// This second connection keeps the default redirect handling.
				connection = original.openConnection();
			}
			catch (IOException e)
			{
				e.getLocalizedMessage();
				showError(LinkOpener.this, activity, "zclicker_ids_err_msg_cannot_open_link");
				return false;
			}

			if (!NetworkUtil.isNetworkAvailable(activity))
			{
				showError(LinkOpener.this, activity, "zclicker_ids_err_msg_failed_to_connect_to_server");
				return false;
			}

			String qOs_qVM = System.getProperty("java.vm.name");
			String qVersion_qOS = System.getProperty("java.vm.version");
			String qOsName = System.getProperty("os.name");
			String qAndroidVersion = null;
			String qPackageName = null;
			try
			{
				qPackageName = URLEncoder.encode(ResourceHelper.getAppName(activity.getApplicationContext()), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.getLocalizedMessage();
				qPackageName = "Unknown";
			}
			String qPackageVersion = AppEnvironment.getVersionName(activity);
			qAndroidVersion = Build.VERSION.RELEASE;
			if (qPackageVersion.isEmpty())
			{
				qPackageVersion = "Unknown";
			}
			// Builds a User-Agent of the form "vmName/vmVersion (osName; U; Android release;
			// appName/versionName)". The app name is URL-encoded, or Unknown if encoding fails. If
			// any system property is null, the default agent is kept.
			if (qOs_qVM != null && qVersion_qOS != null && qOsName != null && qPackageName != null)
			{
				final String HEADER_USER_AGENT = "User-Agent";
				String headerUserAgent = String.format("%s/%s (%s; U; Android %s; %s/%s)", qOs_qVM, qVersion_qOS,
						qOsName, qAndroidVersion, qPackageName, qPackageVersion);
				connection.setRequestProperty(HEADER_USER_AGENT, headerUserAgent);
			}

			// The 10-second timeout is armed only while still running; if a cancel happened
			// earlier, the method returns false without connecting.
			if (running)
			{
				timeoutTimer = new Timer();
				timeoutTimer.schedule(new ConnectTimeoutTask(LinkOpener.this), 10 * 1000);
			}
			else
			{
				return false;
			}
			try
			{
				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(10 * 1000);
				connection.connect();
			}
			catch (IOException e)
			{
				e.getLocalizedMessage();
				showError(LinkOpener.this, activity, "zclicker_ids_err_msg_cannot_open_link");
				timeoutTimer.cancel();
				timeoutTimer = null;
				return false;
			}
			// If ConnectTimeoutTask or a cancel cleared running while connect blocked, the
			// connection is dropped and nothing is reported from here.
			if (!running)
			{
				if (connection instanceof HttpURLConnection)
					((HttpURLConnection) connection).disconnect();
				return false;
			}
			// Reading the headers completes the request before getURL is taken.
			connection.getHeaderFields();
			resolvedUrl = connection.getURL().toString();
			timeoutTimer.cancel();
			timeoutTimer = null;

			// A short link that resolved to itself has not been expanded.
			retry = sameTargetPath(resolvedUrl, originalUrl) && isShortLink(resolvedUrl);

			// On the first pass, a Location header that differs from the original URL becomes the
			// result instead of a retry.
			if (retry)
			{
				String location = connection.getHeaderField("Location");
				if (StringUtil.isNotEmpty(location) && !originalUrl.equals(location) && !redirecting)
				{
					resolvedUrl = location;
					retry = false;
				}
			}

			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();

			// The first pass exits unless a retry is needed. The second pass always exits here,
			// and retry then decides failure below.
			if (!retry || redirecting)
				break;

			// Retry once with the other protocol.
			params = null;
			if (originalUrl != null)
			{
				String.format("Original: %s", originalUrl);
				if (originalUrl.indexOf("http://") == 0)
				{
					String otherProtocolUrl = originalUrl.replaceFirst("http://", "https://");
					String.format("Retrying with other protocol: %s", otherProtocolUrl);
					params = new String[] { otherProtocolUrl };
				}
				else if (originalUrl.indexOf("https://") == 0)
				{
					String otherProtocolUrl = originalUrl.replaceFirst("https://", "http://");
					String.format("Retrying with other protocol: %s", otherProtocolUrl);
					params = new String[] { otherProtocolUrl };
				}
			}
			if (params == null)
			{
				reportFailure();
				return false;
			}
			redirecting = true;
		}
		// Still true only when the other-scheme pass also failed to expand the link.
		if (retry)
		{
			reportFailure();
			return false;
		}
		finished = true;
		return true;
	}

	/**
	 * A prefix match on either scheme; null gives false.
	 */
	public static boolean isShortLink(String url)
	{
		if (url != null && (url.startsWith("http://goo.gl/") || url.startsWith("https://goo.gl/")))
			return true;
		else
			return false;
	}

	private static boolean sameTargetPath(String toResolvedUrl, String toOriginalUrl)
	{
		String castedToResolvedUrl;
		String castedToOriginalUrl;
		try
		{
			URL url_toResolvedUrl = new URL(toResolvedUrl);
			URL url_toOriginalUrl = new URL(toOriginalUrl);
			castedToResolvedUrl = url_toResolvedUrl.getAuthority() + url_toResolvedUrl.getPath();
			castedToOriginalUrl = url_toOriginalUrl.getAuthority() + url_toOriginalUrl.getPath();
		}
		catch (Exception e)
		{
			return false;
		}
		return castedToResolvedUrl.equals(castedToOriginalUrl);
	}

	// Percent-encodes the placeholder tokens left in the URL.
	private static String encodePlaceholders(String url)
	{
		// Each token is URL-encoded and lowercased, so "[lang]" becomes "%5blang%5d", then
		// replaced through LinkTextResolver.replaceIgnoreCase. If encoding fails, the unmodified
		// URL is returned.
		String result = url;
		if (url == null)
			return result;
		for (String placeholder : placeholders)
			try
			{
				String encoded = URLEncoder.encode(placeholder, "UTF-8").toLowerCase(Locale.getDefault());
				result = LinkTextResolver.replaceIgnoreCase(result, placeholder, encoded);
			}
			catch (UnsupportedEncodingException e)
			{
				e.getLocalizedMessage();
				result = url;
				break;
			}
		return result;
	}

	public static void dismissPrompt()
	{
		dismissIfShowing();
	}

	/**
	 * Does nothing for silent openers. Otherwise it wires the cancel button to cancelAll and shows
	 * the dialog with the resource strings. It then sets the showing flag so that dismissIfShowing
	 * can close it later.
	 */
	public static void showConfirmDialog(final LinkOpener opener)
	{
		if (!opener.silent)
		{
			ProgressDialogHelper.onDialogDismissed();
			ProgressDialogHelper.setCancelListener(new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					cancelAll(opener);
				}

			});
			String message = opener.activity.getString(ResourceHelper.getResourceId(opener.activity,
					"zclicker_ids_lbl_retrieve_long_url", ResourceType.STRING));
			String cancelText = opener.activity.getString(ResourceHelper.getResourceId(opener.activity,
					"zclicker_ids_lbl_cancel", ResourceType.STRING));
			ProgressDialogHelper
					.showDialog(opener.activity, null, message, cancelText);
			ProgressDialogHelper.showing = true;
		}
	}

	private static void dismissIfShowing()
	{
		if (ProgressDialogHelper.showing)
		{
			ProgressDialogHelper.dismissDialog();
		}
	}

	/**
	 * Always shows the generic cannot-open error, then the server-connection error when no network
	 * is available.
	 */
	private void reportFailure()
	{
		showError(LinkOpener.this, activity, "zclicker_ids_err_msg_cannot_open_link");
		if (!NetworkUtil.isNetworkAvailable(activity))
			showError(LinkOpener.this, activity, "zclicker_ids_err_msg_failed_to_connect_to_server");
	}

	/**
	 * Clears state, cancels both timers, dismisses the dialog and notifies onLinkCancelled when
	 * callback and activity exist.
	 */
	public final void stop()
	{
		running = false;
		silent = false;
		if (timeoutTimer != null)
		{
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
		if (retryTimer != null)
		{
			retryTimer.cancel();
			retryTimer = null;
		}
		dismissIfShowing();
		if (callback != null && activity != null)
			callback.onLinkCancelled();
		cancel(true);
	}

	/**
	 * Fires 2 seconds after a pass starts. It does nothing once the opener has finished or
	 * stopped, or when the activity is gone or finishing. Because timer threads are not the UI
	 * thread, the dialog is posted to the UI thread; afterwards the task discards its own timer.
	 */
	public final class RetryTask extends TimerTask
	{
		@Override
		public final void run()
		{
			if (!running || finished)
				return;
			if (activity == null || AppEnvironment.isActivityFinishing(activity))
			{
				return;
			}
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showConfirmDialog(LinkOpener.this);
				}
			});
			if (retryTimer != null)
			{
				retryTimer.cancel();
				retryTimer = null;
			}
		}
	}

	/**
	 * Clears running so resolveLongUrl drops any late connection, then cancels the task. On the UI
	 * thread it shows the error, closes the dialog and reports onLinkFailed. It also stops the
	 * retry timer so the dialog cannot appear afterwards.
	 */
	public final class ConnectTimeoutTask extends TimerTask
	{

		private LinkOpener opener;

		public ConnectTimeoutTask(LinkOpener opener)
		{
			this.opener = opener;
		}

		@Override
		public final void run()
		{
			running = false;
			silent = false;
			opener.cancel(true);
			if (activity == null || AppEnvironment.isActivityFinishing(activity))
			{
				return;
			}
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showError(LinkOpener.this, activity, "zclicker_ids_err_msg_cannot_open_link");
					LinkOpener.dismissPrompt();
					if (activity != null)
						callback.onLinkFailed(text);
				}
			});
			if (retryTimer != null)
			{
				retryTimer.cancel();
				retryTimer = null;
			}
		}
	}

	@Override
	public Object doInBackground(Object[] params)
	{
		// The raw task is executed with an Object[] of URLs, so the array is copied, not cast.
		return resolveLongUrl(Arrays.copyOf(params, params.length, String[].class));
	}

	/**
	 * Returns early when the activity is null, so no callback fires then. On success, the dialog
	 * is closed here only when a load-URL listener is registered and the link is EXTERNAL;
	 * otherwise it stays showing. On failure the dialog is always closed before onLinkFailed.
	 */
	@Override
	public void onPostExecute(Object result)
	{
		Boolean success = (Boolean) result;
		super.onPostExecute(success);
		redirecting = false;
		running = false;
		silent = false;
		if (retryTimer != null)
		{
			retryTimer.cancel();
			retryTimer = null;
		}
		DebugAction action = DebugAction.RETRIEVE_LONG_URL;
		DebugLogger.endTrace();
		if (activity == null)
			return;
		if (success)
		{
			if (BookmarkClicker.getLoadUrlListener() != null && linkType == Link.LinkType.EXTERNAL)
			{
				dismissIfShowing();
			}
			resolvedUrl = encodePlaceholders(resolvedUrl);
			callback.onLinkResolved(resolvedUrl);
		}
		else
		{
			dismissIfShowing();
			callback.onLinkFailed(text);
		}
	}
}
