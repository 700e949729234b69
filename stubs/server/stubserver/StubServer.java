/*
 * Stands in for the SDK's push server, which cannot be had here. A small in-memory server on the
 * JDK's HttpServer that serves the calls the SDK makes through app.net.HttpHelper: registration,
 * registration update, timezone, phone home, events, attributes and location sync. It also serves
 * GET /stub/state (all it holds) and POST /stub/users/{userId} or /stub/channels/{channelId}
 * (a JSON body whose keys are set on that record, e.g. {"userState":"deleted"}).
 * Start: StubServer <port> [locations.json]; the data file is a JSON array of locations.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

    private final HttpServer server;
    private final JSONArray locations;
    private final String lastSynced;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> channels = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        StubServer stub = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Stub server listening on " + stub.getBaseUrl());
    }

    /** Port 0 takes a free port. Without a data file there are no locations. */
    public static StubServer start(int port, String locationsFile) throws IOException, JSONException {
        return new StubServer(port, locationsFile == null ? null : new File(locationsFile));
    }

    private StubServer(int port, File locationsFile) throws IOException, JSONException {
        locations = locationsFile == null ? new JSONArray()
                : new JSONArray(new String(Files.readAllBytes(locationsFile.toPath()), StandardCharsets.UTF_8));
        // The data only changes when its file does, so the file's time tells the SDK whether it has it.
        long changed = locationsFile == null ? System.currentTimeMillis() : locationsFile.lastModified();
        lastSynced = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(changed));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
        Matcher m;
        try {
            JSONObject body = readBody(ex);
            if ((m = match("3\\.0/registration/gcm/([^/]+)", path)) != null && method.equals("POST")) {
                register(ex, m.group(1), body);
            } else if (m != null && method.equals("PUT")) {
                update(ex, m.group(1), body);
            } else if ((m = match("3\\.0/apps/[^/]+/users/([^/]+)/channels/([^/]+)/timezoneId", path)) != null
                    && method.equals("PUT")) {
                JSONObject channel = channel(m.group(1), m.group(2));
                if (channel != null) {
                    channel.put("timezoneId", body.getString("timezoneId"));
                }
                send(ex, channel == null ? 404 : 202, null);
            } else if ((m = match("3\\.0/apps/[^/]+/users/([^/]+)/channels/([^/]+)/admin", path)) != null
                    && method.equals("GET")) {
                phoneHome(ex, m.group(1), m.group(2));
            } else if ((m = match("3\\.0/apps/[^/]+/events/users/([^/]+)/channels/([^/]+)", path)) != null
                    && method.equals("POST")) {
                JSONObject channel = channel(m.group(1), m.group(2));
                JSONArray events = body.getJSONArray("events");
                for (int i = 0; channel != null && i < events.length(); i++) {
                    channel.getJSONArray("events").put(events.getJSONObject(i));
                }
                send(ex, channel == null ? 404 : 202, null);
            } else if ((m = match("3\\.0/apps/[^/]+/users/([^/]+)(/channels/([^/]+))?/attributes", path)) != null) {
                attributes(ex, method, m.group(3) == null ? users.get(m.group(1)) : channel(m.group(1), m.group(3)), body);
            } else if ((m = match("dla/1\\.0/apps/[^/]+/users/([^/]+)/channels/([^/]+)/locations", path)) != null
                    && method.equals("POST")) {
                syncLocations(ex, channel(m.group(1), m.group(2)), body, ex.getRequestURI().getQuery());
            } else if (path.equals("stub/state") && method.equals("GET")) {
                send(ex, 200, new JSONObject().put("users", new JSONArray(users.values()))
                        .put("channels", new JSONArray(channels.values())));
            } else if ((m = match("stub/(users|channels)/([^/]+)", path)) != null && method.equals("POST")) {
                JSONObject record = (m.group(1).equals("users") ? users : channels).get(m.group(2));
                for (Iterator<String> keys = body.keys(); record != null && keys.hasNext(); ) {
                    String key = keys.next();
                    record.put(key, body.get(key));
                }
                send(ex, record == null ? 404 : 200, record);
            } else {
                send(ex, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
    }

    /** New channel, and a new user unless this install has one that is kept. Answers both ids. */
    private void register(HttpExchange ex, String appKey, JSONObject body) throws IOException, JSONException {
        String installId = body.optString("installId");
        JSONObject user = null;
        for (JSONObject u : users.values()) {
            if (!body.optBoolean("invalidateExistingUser") && installId.equals(u.getString("installId"))
                    && !"deleted".equals(u.getString("userState"))) {
                user = u;
            }
        }
        if (user == null) {
            user = new JSONObject().put("userId", UUID.randomUUID().toString()).put("installId", installId)
                    .put("userState", "active").put("attributes", new JSONObject());
            users.put(user.getString("userId"), user);
        }
        JSONObject attributes = new JSONObject();
        JSONArray given = body.optJSONArray("attributes");
        for (int i = 0; given != null && i < given.length(); i++) {
            attributes.put(given.getJSONObject(i).getString("key"), given.getJSONObject(i));
        }
        JSONObject channel = new JSONObject().put("channelId", UUID.randomUUID().toString())
                .put("userId", user.getString("userId")).put("appKey", appKey).put("installId", installId)
                .put("timezoneId", body.optString("timezoneId")).put("deviceToken", body.optString("registrationId"))
                .put("isPushEnabled", body.optBoolean("isPushEnabled")).put("registrationState", "registered")
                .put("channelState", "active").put("phoneHomeFrequencyHours", 0)
                .put("attributes", attributes).put("events", new JSONArray());
        channels.put(channel.getString("channelId"), channel);
        send(ex, 200, new JSONObject().put("userId", user.getString("userId"))
                .put("channelId", channel.getString("channelId")));
    }

    /** The channel takes the app key of the body (the URL names the one it had) and the SDK's token. */
    private void update(HttpExchange ex, String appKey, JSONObject body) throws IOException, JSONException {
        JSONObject channel = channel(body.optString("userId"), body.optString("channelId"));
        if (channel != null) {
            channel.put("appKey", body.optString("appKey", appKey)).put("deviceToken", body.optString("registrationId"))
                    .put("isPushEnabled", body.optBoolean("isPushEnabled")).put("registrationState", "registered");
        }
        send(ex, channel == null ? 404 : 204, null);
    }

    /** A channel this server does not hold for that user is answered as "unknown". */
    private void phoneHome(HttpExchange ex, String userId, String channelId) throws IOException, JSONException {
        JSONObject user = users.get(userId);
        JSONObject channel = channel(userId, channelId);
        JSONObject answer = new JSONObject().put("userId", userId).put("channelId", channelId)
                .put("userState", user == null ? "unknown" : user.getString("userState"))
                .put("channelState", channel == null ? "unknown" : channel.getString("channelState"));
        if (channel != null) {
            answer.put("phoneHomeFrequencyHours", channel.getLong("phoneHomeFrequencyHours"))
                    .put("registrationState", channel.getString("registrationState"))
                    .put("deviceToken", channel.getString("deviceToken"));
        }
        send(ex, 200, answer);
    }

    /** PUT and POST set attributes by key; DELETE removes the given keys. */
    private void attributes(HttpExchange ex, String method, JSONObject owner, JSONObject body)
            throws IOException, JSONException {
        if (owner == null || !method.matches("PUT|POST|DELETE")) {
            send(ex, 404, null);
            return;
        }
        JSONObject held = owner.getJSONObject("attributes");
        JSONArray list = body.getJSONArray(method.equals("DELETE") ? "keys" : "attributes");
        for (int i = 0; i < list.length(); i++) {
            if (method.equals("DELETE")) {
                held.remove(list.getString(i));
            } else {
                held.put(list.getJSONObject(i).getString("key"), list.getJSONObject(i));
            }
        }
        send(ex, 202, null);
    }

    /** The locations within radius metres of the point; an iBeacon only if it has the asked uuid. */
    private void syncLocations(HttpExchange ex, JSONObject channel, JSONObject body, String query)
            throws IOException, JSONException {
        if (channel == null) {
            send(ex, 404, null);
            return;
        }
        String uuid = query != null && query.startsWith("uuid=") ? query.substring(5) : null;
        JSONArray found = new JSONArray();
        for (int i = 0; i < locations.length(); i++) {
            JSONObject loc = locations.getJSONObject(i);
            if (uuid != null && loc.getString("type").equals("ibeacon") && !uuid.equalsIgnoreCase(loc.getString("uuid"))) {
                continue;
            }
            if (!loc.has("latitude") || distance(body.getDouble("latitude"), body.getDouble("longitude"),
                    loc.getDouble("latitude"), loc.getDouble("longitude")) <= body.getDouble("radius")) {
                found.put(loc);
            }
        }
        send(ex, 200, new JSONObject().put("lastSynced", lastSynced).put("locations", found));
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The channel if this server holds it for that user, else null. */
    private JSONObject channel(String userId, String channelId) throws JSONException {
        JSONObject channel = channels.get(channelId);
        return channel != null && channel.getString("userId").equals(userId) ? channel : null;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** The SDK gzips every request body; an empty body reads as {}. */
    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
