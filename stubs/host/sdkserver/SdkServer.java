/*
 * Stand-in for the beacon SDK's server: the endpoints under /bbsdkapi/v1/ that AppSettings names
 * and app.log.ApiClient calls once AppSettings.serverUrl points at this server. It answers from
 * what it is sent and from its catalog (catalog.json beside this file: the API keys it accepts, the
 * SDK settings, beacons, wildcard beacons, geofences, groups, user groups, contents, holidays and
 * notified contents), keeps the device tokens and logs it receives in memory, and replies
 * {"status":"OK"|"NG","message":...,"data":{...}}. It is not the real service.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SdkServer {
    /** The catalog, from the project's directory (where the tests and the start run). */
    public static final String CATALOG = "stubs/host/sdkserver/catalog.json";
    private static final String PATH = "/bbsdkapi/v1/";

    public final JSONObject catalog;
    /** The fields of the last request to each endpoint, by the endpoint's name. */
    public final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    /** The device tokens registered, by userdevice_id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The send_logs reports received. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private long lastDeviceId = 1000;

    private SdkServer() throws IOException, JSONException {
        catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(CATALOG)), UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1, on a free port. */
    public static SdkServer start() throws IOException, JSONException {
        return new SdkServer();
    }

    /** The base URL to give AppSettings.serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        JSONObject reply;
        try {
            JSONObject json = body.startsWith("{") ? new JSONObject(body) : null;
            Map<String, String> fields = new HashMap<>();
            for (String query : new String[] {exchange.getRequestURI().getRawQuery(), json == null ? body : null}) {
                for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            for (Iterator<String> keys = json == null ? Collections.emptyIterator() : json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, json.get(key).toString());
            }
            received.put(name, fields);
            reply = contains(catalog.getJSONArray("api_keys"), fields.get("key"))
                    ? answer(name, fields, json) : reply("NG", "Invalid API key.", new JSONObject());
        } catch (JSONException | RuntimeException e) {
            reply = reply("NG", "Bad request: " + e.getMessage(), new JSONObject());
        }
        byte[] bytes = reply.toString().getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String name, Map<String, String> fields, JSONObject json) throws JSONException {
        JSONObject data = new JSONObject();
        switch (name) {
            case "auth_apikey": {
                long id = Long.parseLong(fields.getOrDefault("user_device_id", "0"));
                synchronized (this) {
                    // A new device, or one the app knows no id for, is registered under a new id.
                    if ("1".equals(fields.get("newdevice")) || id <= 0) id = ++lastDeviceId;
                }
                return reply("OK", "", copy(catalog.getJSONObject("config")).put("userdevice_id", id));
            }
            case "get_status":
                return reply("OK", "", copy(catalog.getJSONObject("config")).put("user_status", catalog.getInt("user_status")));
            case "get_monitoring_beacons":
                data = copy(catalog.getJSONObject("monitoring"));
                for (String list : new String[] {"holiday", "beacons", "geofences", "groups", "usergroups", "contents"}) {
                    data.put(list, catalog.getJSONArray(list));
                }
                return reply("OK", "", data);
            case "get_wildcard_beaconinfo": {
                JSONObject beacon = findWildcard(fields);
                if (beacon == null) return reply("NG", "Unknown beacon.", data);
                // The beacon's groups, their user groups and the contents those groups show.
                List<String> groupIds = Arrays.asList(beacon.getString("group_ids").split(","));
                JSONArray groups = pick(catalog.getJSONArray("groups"), "group_id", groupIds);
                List<String> contentIds = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    contentIds.addAll(Arrays.asList(groups.getJSONObject(i).getString("content_ids").split(",")));
                }
                data = copy(beacon).put("groups", groups)
                        .put("usergroups", pick(catalog.getJSONArray("usergroups"), "group_id", groupIds))
                        .put("contents", pick(catalog.getJSONArray("contents"), "content_id", contentIds));
                return reply("OK", "", data);
            }
            case "get_notified_contents": {
                int category = Integer.parseInt(fields.getOrDefault("send_category", "0"));
                int page = Math.max(1, Integer.parseInt(fields.getOrDefault("page", "1")));
                int size = Integer.parseInt(fields.getOrDefault("page_size", "0"));
                size = size > 0 ? size : 20;
                // Category 0 asks for every category; a page counts from 1.
                List<JSONObject> all = new ArrayList<>();
                JSONArray notified = catalog.getJSONArray("notified_contents");
                for (int i = 0; i < notified.length(); i++) {
                    JSONObject content = notified.getJSONObject(i);
                    if (category == 0 || content.getInt("content_send_category") == category) all.add(content);
                }
                int from = Math.min(all.size(), (page - 1) * size);
                int to = Math.min(all.size(), from + size);
                return reply("OK", "", data.put("has_next", to < all.size()).put("page", page).put("page_size", size)
                        .put("from", fields.get("from")).put("to", fields.get("to")).put("send_category", category)
                        .put("contents", new JSONArray(all.subList(from, to))));
            }
            case "register_device_token": {
                String token = fields.get("token");
                if (token == null || token.isEmpty()) return reply("NG", "Not found token.", data);
                tokens.put(fields.get("userdevice_id"), token);
                return reply("OK", "", data);
            }
            case "send_logs":
                if (json == null) return reply("NG", "Not a JSON report.", data);
                logs.add(json);
                return reply("OK", "", data);
            default:
                return reply("NG", "Unknown API: " + name, data);
        }
    }

    /** The catalog's wildcard beacon with the uuid sent, and the major and minor sent where it names them. */
    private JSONObject findWildcard(Map<String, String> fields) throws JSONException {
        JSONArray beacons = catalog.getJSONArray("wildcard_beacons");
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            if (beacon.getString("uuid").equalsIgnoreCase(fields.get("uuid"))
                    && (!beacon.has("major") || beacon.getString("major").equals(fields.get("major")))
                    && (!beacon.has("minor") || beacon.getString("minor").equals(fields.get("minor")))) {
                return beacon;
            }
        }
        return null;
    }

    private static JSONArray pick(JSONArray items, String key, List<String> ids) throws JSONException {
        JSONArray picked = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (ids.contains(items.getJSONObject(i).getString(key))) picked.put(items.getJSONObject(i));
        }
        return picked;
    }

    private static boolean contains(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (values.getString(i).equals(value)) return true;
        }
        return false;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static JSONObject reply(String status, String message, JSONObject data) {
        try {
            return new JSONObject().put("status", status).put("message", message).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
