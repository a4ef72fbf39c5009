/*
 * Stand-in for the app's backend (the host behind Constants.baseUrl), for tests and the launcher.
 * It binds 127.0.0.1 on a free port and points the app at itself through the system property
 * api.base.url. Every POST body is AES-decrypted with the keys in Constants; a body it cannot
 * decrypt, one naming another endpoint, or one carrying a token it never issued gets HTTP 401.
 * Answers are computed from stubs/api/data.json in the shapes the app's callers read; images,
 * the update APK and streams are small placeholders it serves itself.
 */
package com.lanlatia.tv.stub;

import com.lanlatia.tv.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one shared HTTP server whose handler routes by method and path: GETs get placeholder files
 * or 404, the register endpoint issues a token into the tokens set once its device info decrypts,
 * the token endpoint turns a link token into an encrypted stream URL, and every other POST that
 * passes authorized() is answered by answer(). The tokens set and the links map are the state that
 * requests share. The links map is filled only as answer() builds channel, event and live-event
 * lists through links(), which is why the constructor runs those three answers before serving any
 * request. Live events are placed relative to the current clock, so each call to liveEvents()
 * gives fresh start, end and status values. start() keeps a single instance in a static field, and
 * stop() clears it, so a later start() builds a new server with an empty token set.
 */
public final class ApiStub {
    private static final Path DIR = Path.of("stubs/api");
    private static ApiStub running;

    private final HttpServer server;
    private final String base;
    private final JSONObject data;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** link token -> link id, filled as the answers hand out links */
    private final Map<String, String> links = new ConcurrentHashMap<>();

    /** Starts the stand-in once per class loader and points api.base.url at it. */
    public static synchronized ApiStub start() {
        try {
            if (running == null) running = new ApiStub();
            System.setProperty("api.base.url", running.base);
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    private ApiStub() throws Exception {
        data = new JSONObject(Files.readString(DIR.resolve("data.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // hand out every link once, so link tokens cached by an earlier run resolve too
        for (String ep : new String[]{Constants.epChannel, Constants.epEvent, Constants.epLiveEvents}) answer(ep);
    }

    public String baseUrl() {
        return base;
    }

    public synchronized void stop() {
        server.stop(0);
        synchronized (ApiStub.class) {
            if (running == this) running = null;
        }
    }

    /** Issues a token as v1-devices does, for tests that start past the splash's registration. */
    public String newToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                if (path.startsWith("img/")) send(ex, 200, "image/png", Files.readAllBytes(DIR.resolve("placeholder.png")));
                else if (path.equals("files/" + data.getJSONObject("version").getString("apk")))
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(DIR.resolve("update.apk")));
                else if (path.startsWith("live/")) send(ex, 200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals(Constants.epRegisterDevice)) {
                String info = decrypt(new JSONObject(body).getString("device_info"), Constants.AES_API_JSON_BODY_KEY);
                if (info == null || info.isEmpty()) { refuse(ex); return; }
                json(ex, new JSONObject().put("status", "success").put("token", newToken()));
                return;
            }
            if (path.equals(Constants.epToken)) {
                JSONObject req = authorized(path, decrypt(body, Constants.AES_PLAYER_JSON_BODY_KEY));
                if (req == null) { refuse(ex); return; }
                String linkId = links.get(req.optString("link_token"));
                if (linkId == null) { send(ex, 404, "text/plain", new byte[0]); return; }
                JSONObject stream = new JSONObject().put("url", base + "live/" + linkId + ".m3u8")
                        .put("headers", new JSONObject().put("Referer", base).put("User-Agent", "LanlatiaTV"));
                send(ex, 200, "text/plain", encrypt(stream.toString(), Constants.AES_PLAYER_JSON_BODY_KEY).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject req = authorized(path, decrypt(new JSONObject(body).optString("data"), Constants.AES_API_JSON_BODY_KEY));
            if (req == null) { refuse(ex); return; }
            JSONObject answer = answer(path);
            if (answer == null) send(ex, 404, "text/plain", new byte[0]);
            else json(ex, answer);
        } catch (org.json.JSONException e) {
            refuse(ex);
        }
    }

    /** The decrypted request when it names this endpoint and carries an issued token, else null. */
    private JSONObject authorized(String endpoint, String plain) {
        if (plain == null) return null;
        try {
            JSONObject req = new JSONObject(plain);
            return endpoint.equals(req.optString("endpoint")) && tokens.contains(req.optString("token")) ? req : null;
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    private JSONObject answer(String endpoint) throws org.json.JSONException {
        switch (endpoint) {
            case Constants.epServerDataChangeTimeStamp:
                return new JSONObject().put("status", "success").put("timestamp", data.getLong("timestamp")).put("minutes", data.getLong("minutes"));
            case Constants.epTimeStampForLiveEvents:
                return new JSONObject().put("status", "success").put("timestamp", data.getLong("liveTimestamp")).put("minutes", data.getLong("liveMinutes"));
            case Constants.epCategories: {
                JSONArray cats = new JSONArray();
                for (JSONObject c : list(data.getJSONArray("categories")))
                    cats.put(new JSONObject(c.toString()).put("image_url", base + "img/cat-" + c.getInt("_id") + ".png")
                            .put("isHidden", c.optBoolean("isHidden")));
                return flags(new JSONObject().put("data", cats));
            }
            case Constants.epChannel: {
                JSONObject byCat = new JSONObject();
                for (JSONObject c : list(data.getJSONArray("channels"))) {
                    if (!byCat.has(c.getString("category"))) byCat.put(c.getString("category"), new JSONArray());
                    byCat.getJSONArray(c.getString("category")).put(channel(c, c.getString("category")));
                }
                return flags(new JSONObject().put("data", byCat));
            }
            case Constants.epCountries:
                return flags(new JSONObject().put("data", data.getJSONArray("countries")));
            case Constants.epCategoriesEvent: {
                JSONArray cats = new JSONArray();
                for (JSONObject c : list(data.getJSONArray("eventCategories")))
                    cats.put(new JSONObject(c.toString()).put("image_url", base + "img/evcat-" + c.getInt("_id") + ".png"));
                return new JSONObject().put("data", cats);
            }
            case Constants.epEvent: {
                JSONObject events = data.getJSONObject("events"), byCat = new JSONObject();
                for (String cat : names(events)) {
                    JSONArray arr = new JSONArray();
                    for (JSONObject e : list(events.getJSONArray(cat))) arr.put(channel(e, cat));
                    byCat.put(cat, arr);
                }
                return new JSONObject().put("data", byCat);
            }
            case Constants.epLiveEvents:
                return liveEvents();
            case Constants.epLatest: {
                JSONObject v = new JSONObject(data.getJSONObject("version").toString());
                v.put("downloadUrl", base + "files/" + v.remove("apk"));
                return new JSONObject().put("data", new JSONArray().put(v));
            }
            default:
                return null;
        }
    }

    /** get_scarping_db: categories, and events keyed by their GMT start day, start/end in epoch seconds. */
    private JSONObject liveEvents() throws org.json.JSONException {
        JSONArray cats = new JSONArray();
        for (JSONObject c : list(data.getJSONArray("liveCategories")))
            cats.put(new JSONObject(c.toString()).put("image", base + "img/live-" + c.getString("name").toLowerCase() + ".png"));
        long now = System.currentTimeMillis() / 1000;
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy").withZone(ZoneOffset.UTC);
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneOffset.UTC);
        JSONObject byDay = new JSONObject();
        for (JSONObject e : list(data.getJSONArray("liveEvents"))) {
            long start = now + e.getLong("startMin") * 60, end = start + e.getLong("durationMin") * 60;
            JSONArray channels = new JSONArray();
            for (JSONObject c : list(e.getJSONArray("channels")))
                channels.put(new JSONObject().put("c_name", c.getString("c_name"))
                        .put("links", links(e.getString("id") + "-" + channels.length(), c.getJSONArray("links"), true)));
            JSONObject ev = new JSONObject().put("id", e.getString("id")).put("title", e.getString("title"))
                    .put("type", e.getString("type")).put("category", e.getString("category"))
                    .put("time", time.format(Instant.ofEpochSecond(start))).put("start", start).put("end", end)
                    .put("status", now < start ? "upcoming" : now < end ? "live" : "ended").put("channel_list", channels);
            String key = day.format(Instant.ofEpochSecond(start));
            if (!byDay.has(key)) byDay.put(key, new JSONArray());
            byDay.getJSONArray(key).put(ev);
        }
        return new JSONObject().put("Live_event_categories", new JSONObject().put("category", cats)).put("Live_events", byDay);
    }

    /** A channel (or VOD event) as the channel parsers and Gson read it. */
    private JSONObject channel(JSONObject c, String category) throws org.json.JSONException {
        String id = c.getString("_id");
        return new JSONObject().put("_id", id).put("name", c.getString("name")).put("category", category)
                .put("image", id + ".png").put("imageUrl", base + "img/" + id + ".png").put("hide", false)
                .put("country", c.getString("country")).put("ID", c.getInt("ID")).put("__v", 0)
                .put("streamingLinks", links(id, c.getJSONArray("links"), false));
    }

    /** Links named in the data; priority is the place in the list (a string in live events). */
    private JSONArray links(String owner, JSONArray names, boolean live) throws org.json.JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String id = owner + "-" + (i + 1), token = "lt-" + id;
            links.put(token, id);
            JSONObject l = new JSONObject().put("name", names.getString(i)).put("token", token)
                    .put("url", base + "links/" + id).put("priority", live ? (Object) String.valueOf(i + 1) : i + 1)
                    .put("request_header", new JSONObject().put("Referer", base).toString())
                    .put("player_header", new JSONObject().put("User-Agent", "LanlatiaTV").toString())
                    .put("player_compatibility", "all");
            if (!live) l.put("_id", id);
            out.put(l);
        }
        return out;
    }

    private JSONObject flags(JSONObject o) throws org.json.JSONException {
        return o.put("live_event_status", data.getInt("live_event_status")).put("vod_event_status", data.getInt("vod_event_status"));
    }

    private static String[] names(JSONObject o) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys.toArray(new String[0]);
    }

    private static java.util.List<JSONObject> list(JSONArray a) throws org.json.JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static String decrypt(String base64, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String encrypt(String plain, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void refuse(HttpExchange ex) throws IOException {
        send(ex, 401, "application/json", "{\"status\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, JSONObject o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
