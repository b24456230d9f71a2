package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.RVSInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends one captured JPEG to the RVS recognition server and hands the recognised page, or the
 * failure, to the ClickerCallback on the main thread. Saving the page is left to the callback.
 *
 * Wire format:
 * <ul>
 * <li>URL: UrlSchemeSettings.rvsServerUrl when it is not empty (set by a clicker URL scheme),
 * otherwise "https://" + BookmarkClicker.getParameter("apiServer") + "/search/" +
 * BookmarkClicker.getParameter("databaseID").</li>
 * <li>Method: POST, 10 s connect and read timeouts.</li>
 * <li>Headers, from RvsRequests.createPost (a header without a value is left out):
 * X-Clicker-UIID (device UUID), Clicker-ModuleID, Clicker-DBType: REF, Clicker-AppID (package
 * name), Clicker-Ver: 3.8.0, Clicker-GPS ("latitude,longitude,accuracy" from the callback's
 * getName, empty without a fix), DeviceToken (only with push on), SmartDeviceModel; plus
 * Content-Type: image/jpeg.</li>
 * <li>Body: the JPEG bytes as they are.</li>
 * <li>Success: status 200 with one page JSON object, read by PageJsonParser.</li>
 * <li>Failure: a status other than 200 whose body is a JSON object {"error": "message"} fails
 * with that message. ProcessErrorDialog knows "clickersdk is expired", "clickersdk is out of
 * range", "incorrect application name" and "no uuid found"; any other message shows the generic
 * server error. Status 404 (no page matches the image) and a 200 whose body is not a page fail
 * with "invalid response from rvs server", which the capture retries. Any other status fails with
 * "rvs server error: " plus the status code.</li>
 * </ul>
 * The page keeps the target as its RVSInfo data, a JSON object: {"rvsServerUrl": url}, or the
 * RvsUtils.fillDefaults map (didDefaultToRVSFromINI, apiServer, databaseID).
 * With log capture on, the image, the request body and the raw response are written to the "RVS"
 * session folder as queryimage.jpeg, requestbody.data and rawresponse.data.
 */
public class RvsSearchTask extends AsyncTask<byte[], Void, Object> {

    private static final String INVALID_RESPONSE = "invalid response from rvs server";

    private ClickerCallback callback;
    private final Context context;
    private UUID uuid;
    private String gps;
    private boolean ready;
    private volatile HttpPost post;

    public RvsSearchTask(ClickerCallback callback, FragmentActivity activity) {
        this.callback = callback;
        this.context = activity != null ? activity.getApplicationContext() : null;
    }

    /**
     * The running search no longer reports back, and its request is aborted.
     */
    public void detach() {
        callback = null;
        HttpPost running = post;
        if (running != null) {
            running.abort();
        }
        cancel(true);
    }

    @Override
    protected void onPreExecute() {
        // Read on the main thread, since the callback is a fragment; getName also records the
        // capture location.
        ClickerCallback target = callback;
        if (target != null) {
            ready = target.isReady();
            uuid = target.getUuid();
            gps = target.getName();
            ErrorReport report = ErrorReport.getInstance(context);
            if (report != null) {
                report.addField(ReportHeader.HOST_APP_VERSION, target.getUrl());
            }
        }
    }

    @Override
    protected Object doInBackground(byte[]... images) {
        try {
            return search(images[0]);
        } catch (Exception e) {
            LogCache.getInstance().appendLog("RVS", "Search failed: %s", String.valueOf(e.getMessage()));
            return e;
        }
    }

    private Page search(byte[] image) throws Exception {
        if (uuid == null) {
            throw new Exception("no uuid found");
        }
        if (!ready || !NetworkUtil.isNetworkAvailable(context)) {
            throw new Exception("network is not available");
        }

        // The RVS target is kept with the page as its RVSInfo.
        Map<String, String> target = new HashMap<String, String>();
        String url = UrlSchemeSettings.getInstance().rvsServerUrl;
        if (StringUtil.isNotEmpty(url)) {
            target.put("rvsServerUrl", url);
        } else {
            RvsUtils.fillDefaults(target);
            String apiServer = target.get("apiServer");
            String databaseId = target.get("databaseID");
            if (apiServer == null || databaseId == null
                    || !RvsUtils.allNonEmpty(new String[]{apiServer, databaseId})) {
                throw new Exception("rvs server is not set");
            }
            url = "https://" + apiServer + "/search/" + databaseId;
        }

        HttpPost request = RvsRequests.createPost(context, url, gps);
        if (request == null) {
            throw new Exception("rvs server is not set");
        }
        ByteArrayEntity entity = new ByteArrayEntity(image);
        entity.setContentType("image/jpeg");
        request.setEntity(entity);

        LogCache cache = LogCache.getInstance();
        cache.appendLog("RVS", "POST %s (%d bytes)", url, image.length);
        cache.writeFile("RVS", "queryimage.jpeg", image);
        cache.writeFile("RVS", "requestbody.data", image);

        ErrorReport report = ErrorReport.getInstance(context);
        report.addField(ReportHeader.IMAGE_CAPTURED, String.valueOf(image.length));
        report.addField(ReportHeader.TIMESTAMP,
                DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
        HttpConnectionParams.setSoTimeout(params, 10 * 1000);
        HttpClient client = NetworkUtil.createHttpClient(params);

        post = request;
        byte[] body;
        int status;
        try {
            HttpResponse response = client.execute(request);
            status = response.getStatusLine().getStatusCode();
            report.addField(ReportHeader.RESPONSE_STATUS_CODE, String.valueOf(status));
            report.addField(ReportHeader.RESPONSE_STATUS_MSG, response.getStatusLine().getReasonPhrase());
            body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
        } finally {
            post = null;
        }
        cache.writeFile("RVS", "rawresponse.data", body);
        cache.appendLog("RVS", "Status %d (%d bytes)", status, body.length);

        Object json = null;
        try {
            json = new JSONTokener(new String(body, "UTF-8")).nextValue();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

        if (status != 200) {
            if (json instanceof JSONObject && ((JSONObject) json).has("error")) {
                String message = ((JSONObject) json).optString("error");
                report.addField(ReportHeader.RESPONSE_ERROR_CODE, message);
                throw new Exception(message);
            }
            if (status == 404) {
                throw new Exception(INVALID_RESPONSE);
            }
            throw new Exception("rvs server error: " + status);
        }

        Page page;
        try {
            page = new PageJsonParser().parse(json);
        } catch (Exception e) {
            cache.appendLog("RVS", "Parse error: %s", String.valueOf(e.getMessage()));
            throw new Exception(INVALID_RESPONSE);
        }
        if (page == null) {
            throw new Exception(INVALID_RESPONSE);
        }
        page.rvsInfo = new RVSInfo(new JSONObject(target).toString());
        return page;
    }

    @Override
    protected void onPostExecute(Object result) {
        ClickerCallback target = callback;
        callback = null;
        if (target == null) {
            return;
        }
        if (result instanceof Page) {
            target.onPage((Page) result);
        } else {
            target.onSearchFailed((Exception) result);
        }
    }
}
