/*
 * Stand-in for the recognition server at https://api.service.example/v2/public: the ping that
 * RvsCheckTask sends at each start, and the page search that RvsSearchTask posts a captured JPEG
 * to (POST /v2/public/search/<databaseID>, wire format at the top of RvsSearchTask).
 * The registered pages are the pairs <name>.png (the page's reference picture) and
 * <name>.json (its page JSON, without the thumbnail) in stubs/server/data/recognition. A search
 * answers the page whose picture is nearest to the posted one by a difference hash (the steps
 * between 9x8 averaged grey levels), with the reference picture as its thumbnail, or 404 when none
 * is within MAX_DISTANCE bits.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class RecognitionServer {

    /** What the ping reports as the server's push switch: 20 is on, 10 is off. */
    public static volatile int pushNotification = 20;

    /** Hash bits (of 128) two pictures of the same page may differ in. */
    static final int MAX_DISTANCE = 12;

    /** The headers every search must carry. */
    static final String[] REQUIRED = {"X-Clicker-UIID", "Clicker-ModuleID", "Clicker-DBType", "Clicker-AppID", "Clicker-Ver"};

    /** The searches received, oldest first: their headers (lower-case names) and the answer. */
    public static final List<Map<String, String>> searches = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** The folder of registered pages. */
    public static File data = new File("stubs/server/data/recognition");

    private RecognitionServer() {
    }

    static void register(HttpsServer server) {
        server.createContext("/v2/public/ping", RecognitionServer::ping);
        server.createContext("/v2/public/search/", RecognitionServer::search);
    }

    private static void ping(HttpExchange exchange) throws IOException {
        reply(exchange, 200, "{\"PushNotification\":" + pushNotification + "}");
    }

    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        searches.add(request);
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, request, 405, error("method not allowed"));
            return;
        }
        for (String name : REQUIRED) {
            if (request.get(name.toLowerCase()) == null) {
                answer(exchange, request, 400, error("missing header " + name));
                return;
            }
        }
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(body));
        } catch (IOException e) {
            image = null;
        }
        if (image == null) {
            answer(exchange, request, 400, error("the body is no picture"));
            return;
        }
        long[] hash = hash(image);
        File nearest = null;
        int best = MAX_DISTANCE + 1;
        File[] pictures = data.listFiles((dir, name) -> name.endsWith(".png"));
        for (File picture : pictures != null ? pictures : new File[0]) {
            long[] other = hash(ImageIO.read(picture));
            int distance = Long.bitCount(hash[0] ^ other[0]) + Long.bitCount(hash[1] ^ other[1]);
            if (distance < best) {
                best = distance;
                nearest = picture;
            }
        }
        if (nearest == null) {
            answer(exchange, request, 404, "{\"message\":\"no page matches the picture\"}");
            return;
        }
        String name = nearest.getName().replace(".png", "");
        String page = new String(Files.readAllBytes(new File(data, name + ".json").toPath()), StandardCharsets.UTF_8);
        // The page object gets the reference picture as its thumbnail before its closing brace.
        page = page.substring(0, page.lastIndexOf('}')) + ",\"thumbnail\":{\"image\":\""
                + Base64.getEncoder().encodeToString(Files.readAllBytes(nearest.toPath()))
                + "\",\"mimetype\":\"image/png\"}}";
        request.put("page", name);
        answer(exchange, request, 200, page);
    }

    /**
     * Difference hash: the picture's grey levels averaged over 9x8 cells; bit y*8+x of the first
     * word is set where cell (x+1, y) is brighter than cell (x, y) by more than 8 levels, of the
     * second where it is darker by as much (so flat areas give no bits, whatever the noise).
     */
    static long[] hash(BufferedImage image) {
        double[][] cells = new double[8][9];
        int width = image.getWidth();
        int height = image.getHeight();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 9; x++) {
                double sum = 0;
                int count = 0;
                for (int py = y * height / 8; py < (y + 1) * height / 8; py++) {
                    for (int px = x * width / 9; px < (x + 1) * width / 9; px++) {
                        int rgb = image.getRGB(px, py);
                        sum += 0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff);
                        count++;
                    }
                }
                cells[y][x] = count > 0 ? sum / count : 0;
            }
        }
        long[] hash = new long[2];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                double step = cells[y][x + 1] - cells[y][x];
                if (step > 8) {
                    hash[0] |= 1L << (y * 8 + x);
                } else if (step < -8) {
                    hash[1] |= 1L << (y * 8 + x);
                }
            }
        }
        return hash;
    }

    private static String error(String message) {
        return "{\"error\":\"" + message + "\"}";
    }

    private static void answer(HttpExchange exchange, Map<String, String> request, int status, String json)
            throws IOException {
        request.put("status", String.valueOf(status));
        reply(exchange, status, json);
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
