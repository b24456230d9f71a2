package net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON over HTTP to the push server. shared is set by NotificationSetup.initialize; its base URL
 * is the "PushServerURL" key of the raw resource zclicker_settings.
 *
 * Wire format (a path is resolved against the base URL; an endpoint is a client's path as the
 * server gave it, e.g. "4/clients/c1"):
 * - Requests: POST and PUT send the parameters as a JSON object body
 *   (Content-Type: application/json; charset=utf-8); GET and DELETE send them as the query string.
 * - Answers: a 2xx status with a JSON object body (an empty body counts as {}). Any other status,
 *   or no answer, fails the request; an error body may be {"message":"..."}.
 * - POST 4/clients {applicationId, credentialId}: makes the client of this install.
 *   Answer {"id":"c1", "applicationId":"...", "endpoint":"4/clients/c1"}.
 * - POST <endpoint>/push {applicationId, credentialId, clientId, environment}: registers the device
 *   token (clientId; environment "production" or "development").
 *   Answer {"clientId":"<token>", "environment":"production", "endpoint":"4/clients/c1"}.
 * - PUT <endpoint>/push, same body and answer: replaces the registered token.
 * - POST <endpoint>/tags {applicationId, credentialId, scope:"custom", name, value}: sets a tag
 *   (push tags chosen in the settings, "userId", "AdvertisingID", "TrackingEnabled").
 *   Answer {"name":"...", "value":"..."}: the tag as kept.
 * - POST <endpoint>/events {applicationId, credentialId, type:"custom", name, value?}: an event
 *   such as "Launch". Answer: any JSON object.
 * - POST 4/receive {clientId, applicationId, credentialId, eventName}: the in-app messages that
 *   the event brings; clientId is the "id" of 4/clients. Answer {"messages":[{"id":"m1",
 *   "task":{"id":"t1"}, "type":"plain"|"image"|"toast", "caption":"...", "text":"...",
 *   "blocks":[{"type":"image", "media":{"url":"..."}}, {"type":"button", "label":"...",
 *   "media":{"url":"..."}, "action":{"type":"url"|"noop", "url":"..."}}]}]}.
 *   Image urls are fetched as name@<n>x.ext on screens of density n > 1.
 * - POST 4/receive/count {clientId, applicationId, credentialId, taskId, messageId}: receipt of a
 *   message about to be shown. Answer {"count": <receipts of that message so far>}.
 */
public class JsonHttpClient {
    private static final int TIMEOUT = 10000;

    /**
     * The push server's client; null until NotificationSetup.initialize.
     */
    public static JsonHttpClient shared = null;

    public final String baseUrl;

    public JsonHttpClient(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /**
     * Sends the request and returns the answer.
     *
     * @throws HttpException when the server cannot be reached or answers with an error
     */
    public JSONObject request(String method, String path, Map<String, Object> params) {
        boolean hasBody = "POST".equals(method) || "PUT".equals(method);
        HttpURLConnection connection = null;
        try {
            URL url = new URL(new URL(baseUrl), hasBody ? path : path + query(params));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            if (hasBody) {
                byte[] body = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status < 200 || status >= 300) {
                throw new HttpException(status, errorMessage(text, connection.getResponseMessage()));
            }
            if (text.trim().isEmpty()) {
                return new JSONObject();
            }
            return (JSONObject) new JSONTokener(text).nextValue();
        } catch (IOException | JSONException | ClassCastException e) {
            throw new HttpException(0, method + " " + path + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String query(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            query.append(query.length() == 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        try {
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String errorMessage(String body, String fallback) {
        try {
            return new JSONObject(body).getString("message");
        } catch (JSONException e) {
            return body.isEmpty() ? fallback : body;
        }
    }

    /**
     * A request that failed: status is the HTTP status, or 0 when there was no answer.
     */
    public static class HttpException extends RuntimeException {
        public final int status;

        public HttpException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
