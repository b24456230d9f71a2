/*
 * Checks a server with one HTTP GET in a background task and reports a status plus a push-enabled
 * flag to a weakly held listener. onPreExecute calls onCheckStarted, doInBackground runs runCheck,
 * and onPostExecute calls onCheckFinished unless the task was cancelled. A 10-second timer aborts
 * the request, cancels the task and reports RVS_NG itself. When the module id header is sent and
 * the server enables push, the push SDK is started from the background thread.
 */
package jp.co.velralio.tamago.clicker.controller.rvs2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.rvs2.RvsPreferences.RvsStatus;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RvsCheckTask extends AsyncTask<Object, Void, Pair<RvsStatus, Boolean>>
{

	private static final String TAG = RvsCheckTask.class.getSimpleName();

	public static interface RvsCheckListener
	{
		public void onCheckStarted();

		public void onCheckFinished(RvsStatus status, boolean isPushEnabled);
	}

	/**
	 * Held weakly so a pending check does not keep the context or listener alive; either may be
	 * gone by the time results arrive.
	 */
	public WeakReference<Context> contextRef;

	public WeakReference<RvsCheckListener> listenerRef;

	public String moduleId;

	public String url;

	/**
	 * When true, the module id goes out as a Clicker-ModuleID header, and a push-enabled reply
	 * starts the push SDK.
	 */
	public boolean includeModuleId;

    /**
     * Created by runCheck for each request and cancelled after onPostExecute delivers a result.
     */
    public Timer timer;

	public RvsCheckTask(Context context, RvsCheckListener listener, boolean includeModuleId, String moduleId, String url)
	{
		contextRef = new WeakReference<Context>(context);
		listenerRef = new WeakReference<RvsCheckListener>(listener);
		this.includeModuleId = includeModuleId;
		this.moduleId = moduleId;
		this.url = url;
	}

	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
		if (listenerRef.get() != null)
			listenerRef.get().onCheckStarted();
	}

	@Override
	public Pair<RvsStatus, Boolean> doInBackground(Object... params)
	{
		return runCheck();
	}

	@Override
	public void onPostExecute(Pair<RvsStatus, Boolean> result)
	{
		super.onPostExecute(result);
		if (!isCancelled() && listenerRef.get() != null && listenerRef != null)
		{
			new StringBuilder("RVS Check status: ").append(result.first).append(" Push enabled: ").append(result.second);
			listenerRef.get().onCheckFinished(result.first, result.second);
            if (timer != null) {
                timer.cancel();
            }
		}
	}

	/**
	 * Status starts as RVS_NG and becomes RVS_OK only on HTTP 200. With no context or no network,
	 * the result is RVS_OK with push off, so offline is not reported as failure. An interrupted
	 * 500 ms sleep simply continues.
	 */
	private Pair<RvsStatus, Boolean> runCheck()
	{
		RvsStatus status = RvsStatus.RVS_NG;
		BookmarkClicker.cleanupIfNeeded();
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e1)
		{
			e1.getLocalizedMessage();
		}
		if (contextRef.get() != null && NetworkUtil.isNetworkAvailable(contextRef.get()))
		{
			BasicHttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 10 * 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 10 * 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DebugLogger.traceRequest();
			HttpClient client = NetworkUtil.createHttpClient(httpParameters);
			final HttpGet get = new HttpGet(url);
			if (includeModuleId)
				get.setHeader("Clicker-ModuleID", moduleId);
            boolean isPushEnabled = false;
			try
			{
                // Fires after 10000 ms, matching the connection and socket timeouts. Aborting
                // makes execute throw an IOException that yields RVS_NG. cancel(true) keeps
                // onPostExecute from reporting, so the listener hears RVS_NG from here.
                timer = new Timer();
                // Abort the request and report failure if it takes too long.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        get.abort();
                        RvsCheckTask.this.cancel(true);
                        if (listenerRef != null) {
                            if (listenerRef.get() != null)
                                listenerRef.get().onCheckFinished(RvsStatus.RVS_NG, false);
                        }
                    }
                }, 10000);
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() == 200)
				{
					status = RvsStatus.RVS_OK;
                    isPushEnabled = parsePushEnabled(response);
					if (includeModuleId && isPushEnabled)
					{
						PushSdk.getInstance();
						PushSdk.startSdk();
					}
				}
			}
			catch (ClientProtocolException e)
			{
				e.getLocalizedMessage();
				status = RvsStatus.RVS_NG;
			}
			catch (ConnectTimeoutException e)
			{
				e.getLocalizedMessage();
				status = RvsStatus.RVS_NG;
			}
			catch (IOException e)
			{
				e.getLocalizedMessage();
				status = RvsStatus.RVS_NG;
			}
            return new Pair<RvsStatus, Boolean>(status, isPushEnabled);
		}
		else
			return new Pair<RvsStatus, Boolean>(RvsStatus.RVS_OK, false);
	}

	/**
	 * Push is on only when the body parses as a JSON object whose integer PushNotification is 20,
	 * as in {"PushNotification":20}. An empty body, non-object JSON, a missing key or a read
	 * failure all give false.
	 */
	private static boolean parsePushEnabled(HttpResponse response)
	{
		if (response != null)
		{
			try
			{
				String body = new BasicResponseHandler().handleResponse(response);
				if (StringUtil.isNotEmpty(body))
				{
					try
					{
						if (((JSONObject) new JSONTokener(body).nextValue()).getInt("PushNotification") == 20)
							return true;
					}
					catch (JSONException | ClassCastException e)
					{
						// Unexpected body: push stays disabled.
					}
				}
			}
			catch (IOException | IllegalStateException e)
			{
				// Unreadable body: push stays disabled.
			}
		}
		return false;
	}

}
