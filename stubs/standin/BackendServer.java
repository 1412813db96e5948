// Stand-in for the service's backend (a server that can't be had): a plain HTTP server on 127.0.0.1:8990 that computes its answers from stubs/standin/backend.json and the request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final int PORT = 8990;
    static final String BASE = "http://127.0.0.1:" + PORT;
    static final String DATA_FILE = "stubs/standin/backend.json";
    /** System property holding the running HttpServer: one server per JVM, whatever the classloader. */
    private static final String RUNNING = "standin.BackendServer.server";
    private static BackendServer sInstance;

    private long mStarted;
    private Map<String, Object> mData;
    private final List<Map<String, Object>> mEvents = new ArrayList<>();
    private final Map<String, Map<String, Object>> mKeys = new HashMap<>();
    private final List<Map<String, Object>> mReports = new ArrayList<>();
    private byte[] mSegment;
    private final Map<String, byte[]> mImages = new HashMap<>();

    /**
     * Starts the server once per JVM. When an earlier instance already serves the port (another
     * Robolectric sandbox's classloader, or another process), that one is kept and a plain handle
     * is returned.
     */
    public static synchronized BackendServer start() {
        if (sInstance == null) {
            synchronized (System.getProperties()) {
                HttpServer server = null;
                if (System.getProperties().get(RUNNING) == null) {
                    try {
                        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
                    } catch (BindException e) {
                        // served by an earlier instance of another process: keep that one
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                BackendServer instance = new BackendServer();
                if (server != null) {
                    try {
                        instance.serve(server);
                    } catch (RuntimeException e) {
                        server.stop(0);
                        throw e;
                    }
                    System.getProperties().put(RUNNING, server);
                }
                sInstance = instance;
            }
        }
        return sInstance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in on " + BASE + " (data: " + DATA_FILE + ")");
        new CountDownLatch(1).await();
    }

    /**
     * Puts the served data back as the file has it (for tests, between cases): keys, registrations,
     * devices, played time and recordings changed since are forgotten. Asked over HTTP, so that it
     * reaches the serving instance whichever classloader or process started it.
     */
    public void reset() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/standin/reset").openConnection();
            connection.setRequestMethod("POST");
            if (connection.getResponseCode() != 200) {
                throw new IllegalStateException("Stand-in reset answered " + connection.getResponseCode());
            }
            connection.disconnect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The reports received since the last reset (playback errors, speed-test results), oldest
     * first, as the JSON text of GET /standin/reports; asked over HTTP like reset().
     */
    public String reports() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/standin/reports").openConnection();
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void load() {
        try {
            mData = map(Json.parse(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mStarted = now();
        mEvents.clear();
        mKeys.clear();
        mReports.clear();
        buildEvents();
        buildVideos();
        for (Map<String, Object> u : maps(mData.get("users"))) {
            prepareUser(u);
        }
    }

    private void serve(HttpServer server) {
        load();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        // Started from a daemon thread, whose daemon state the dispatcher thread inherits: the
        // server never keeps a JVM alive (main() waits by itself)
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /* Data set-up */

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Guide events of every channel from the templates, from yesterday's to tomorrow's end (UTC). */
    private void buildEvents() {
        long from = mStarted - mStarted % 86400 - 86400;
        Map<String, Object> guide = map(mData.get("guide"));
        for (Map<String, Object> c : maps(mData.get("channels"))) {
            List<Map<String, Object>> templates = maps(guide.get(str(c, "id")));
            long t = from;
            // Programmes last whole half hours, so the id (channel, half-hour slot) stays the same
            // for the same programme across restarts
            for (int n = 0; !templates.isEmpty() && t < from + 3 * 86400; n++) {
                Map<String, Object> tp = templates.get(n % templates.size());
                long end = t + num(tp, "minutes", 30) * 60;
                mEvents.add(obj("id", num(c, "id", 0) * 100000 + (t / 1800) % 100000, "channel_id", c.get("id"),
                        "name", tp.get("name"), "description", tp.containsKey("description") ? tp.get("description") : tp.get("name") + " on " + c.get("name"),
                        "start", t, "end", end, "img", tp.containsKey("img") ? tp.get("img") : c.get("img"), "ppv", flag(tp, "ppv"), "modified", mStarted));
                t = end;
            }
        }
    }

    /** Expands the series into episodes and dates every video (published = start minus days_ago). */
    private void buildVideos() {
        List<Map<String, Object>> videos = maps(mData.get("videos"));
        for (Map<String, Object> s : maps(mData.get("series"))) {
            long count = num(s, "count", 0);
            for (int k = 1; k <= count; k++) {
                Map<String, Object> v = new LinkedHashMap<>(s);
                v.remove("count");
                v.remove("first_id");
                v.put("id", num(s, "first_id", 0) + k - 1);
                v.put("name", s.get("name") + " - Episode " + k);
                v.put("description", "Episode " + k + ". " + s.get("description"));
                v.put("views", num(s, "views", 0) - k);
                v.put("days_ago", count - k);
                videos.add(v);
            }
        }
        for (Map<String, Object> v : videos) {
            v.put("published", mStarted - num(v, "days_ago", 0) * 86400 - num(v, "id", 0) % 100);
        }
    }

    /** Resolves relative device times and the recordings (the event airing "at" hours from now). */
    private void prepareUser(Map<String, Object> u) {
        List<Map<String, Object>> devices = new ArrayList<>(maps(u.get("devices")));
        for (Map<String, Object> d : devices) {
            if (num(d, "updated", 0) <= 0) {
                d.put("updated", mStarted + num(d, "updated", 0));
            }
        }
        u.put("devices", devices);
        List<Map<String, Object>> recordings = new ArrayList<>();
        for (Map<String, Object> seed : maps(u.get("recordings"))) {
            long at = mStarted + num(seed, "at", 0) * 3600;
            for (Map<String, Object> e : mEvents) {
                if (num(e, "channel_id", 0) == num(seed, "channel_id", -1) && num(e, "start", 0) <= at && at < num(e, "end", 0)) {
                    recordings.add(obj("event_id", e.get("id"), "status", seed.get("status")));
                }
            }
        }
        u.put("recordings", recordings);
        u.put("played", 0L);
    }

    /* HTTP */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = new Req(ex);
            if (path.startsWith("/api/")) {
                Map<String, Object> answer;
                synchronized (this) {
                    r.user = r.key == null ? null : mKeys.get(r.key);
                    answer = api(r, path.substring(5));
                }
                sendJson(ex, answer);
            } else if (path.startsWith("/weather")) {
                synchronized (this) {
                    sendJson(ex, weather(r));
                }
            } else if (path.startsWith("/hls/")) {
                hls(ex, path.substring(5));
            } else if (path.startsWith("/img/")) {
                send(ex, 200, "image/png", image(path.substring(5)));
            } else if (path.equals("/speedtest/file.bin")) {
                speedTestFile(ex);
            } else if (path.equals("/standin/reset") && r.method.equals("POST")) {
                load();
                sendJson(ex, ok());
            } else if (path.equals("/standin/reports")) {
                synchronized (this) {
                    sendJson(ex, ok("reports", new ArrayList<>(mReports)));
                }
            } else if (path.startsWith("/web/")) {
                send(ex, 200, "text/html; charset=UTF-8", ("<html><body><h1>" + path.substring(5) + "</h1><p>Web page of the service (stand-in).</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(ex, err(404, "Not Found", "Nothing at " + path));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, err(500, "Internal Server Error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> answer) throws IOException {
        send(ex, ((Number) answer.get("status")).intValue(), "application/json; charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** One request: method, parameters of the query and the form body, key and device headers. */
    static class Req {
        final String method;
        final String[] segments;
        final Map<String, String> params = new HashMap<>();
        final String key;
        final String deviceId;
        Map<String, Object> user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            segments = ex.getRequestURI().getRawPath().substring(1).split("/");
            parse(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            parse(body.toString("UTF-8"));
            key = empty(ex.getRequestHeaders().getFirst("X-Api-Key")) ? null : ex.getRequestHeaders().getFirst("X-Api-Key");
            deviceId = ex.getRequestHeaders().getFirst("X-Device-Id");
        }

        private void parse(String form) {
            if (form == null) {
                return;
            }
            for (String pair : form.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        String p(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        long n(String name, long def) {
            try {
                return Long.parseLong(p(name));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The path segment at index i (counted from "api") as an int. */
        int id(int i) {
            return Integer.parseInt(segments[i + 1]);
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /* The API under /api/ */

    private Map<String, Object> api(Req r, String path) {
        String route = r.method + " " + path.replaceAll("(?<=/|^)\\d+(?=/|$)", "#");
        if (route.matches("POST account/devices/[^/]+/replace")) {
            route = "POST account/devices/*/replace";
        }
        switch (route) {
            case "POST auth/login":
            case "POST auth/twitter":
            case "POST auth/facebook":
            case "POST auth/logout":
            case "POST register":
            case "POST password/forgot":
            case "POST activation/resend":
                return signIn(r, route.substring(5));
            case "POST devices/notify":
                return notifyDevice(r);
            case "GET account":
            case "GET account/subscriptions":
            case "GET account/devices":
            case "POST account/devices/*/replace":
                return r.user == null ? loginRequired() : account(r, route);
            case "GET settings":
            case "GET recommendations":
            case "GET location":
            case "GET ads/settings":
                return home(r, route.substring(4));
            case "GET channels":
            case "GET channels/#":
            case "GET channels/#/current_event":
            case "GET radios":
            case "GET radios/#":
            case "POST playback_errors":
            case "GET guide":
                return liveTv(r, route);
            case "GET dvr":
            case "GET dvr/#":
            case "POST dvr":
            case "DELETE dvr/#":
                return r.user == null ? loginRequired() : dvr(r, route);
            case "GET packages":
            case "GET packages/#":
                return packages(r, route);
            case "GET speedtest":
            case "POST speedtest/results":
            case "POST speedtest/send":
                return speedTest(r, route);
            default:
                if (route.startsWith("GET video/")) {
                    return video(r, path.substring(6));
                }
                return err(404, "Not Found", "No such endpoint: " + r.method + " /api/" + path);
        }
    }

    /* Sign-in */

    private Map<String, Object> signIn(Req r, String what) {
        Map<String, Object> u;
        switch (what) {
            case "auth/login":
                u = findUser("username", r.p("username"));
                if (u == null) {
                    u = findUser("email", r.p("username"));
                }
                if (u == null || r.p("password").isEmpty() || !r.params.get("password").equals(str(u, "password"))) {
                    return err(401, "Unauthorized", "Invalid username or password");
                }
                return loggedIn(u);
            case "auth/twitter":
                for (Map<String, Object> user : users()) {
                    Map<String, Object> tw = map(user.get("twitter"));
                    if (tw != null && !r.p("token").isEmpty() && r.p("token").equals(tw.get("token")) && r.p("secret").equals(tw.get("secret"))) {
                        return loggedIn(user);
                    }
                }
                return err(401, "Unauthorized", "This Twitter account is not linked to any account");
            case "auth/facebook":
                if (r.p("uid").isEmpty()) {
                    return err(400, "Bad Request", "The Facebook user id is missing");
                }
                u = findUser("facebook_uid", r.p("uid"));
                if (u == null && !r.p("email").isEmpty()) {
                    u = findUser("email", r.p("email"));
                }
                if (u == null) {
                    String name = r.p("email").isEmpty() ? "fb" + r.p("uid") : r.p("email").replaceAll("@.*", "");
                    while (findUser("username", name) != null) {
                        name = name + "1";
                    }
                    u = newUser(name, r.p("email"), UUID.randomUUID().toString(), true);
                    u.put("firstname", r.p("firstname"));
                    u.put("lastname", r.p("lastname"));
                }
                u.put("facebook_uid", r.p("uid"));
                return loggedIn(u);
            case "auth/logout":
                if (r.user != null) {
                    mKeys.remove(r.key);
                    Map<String, Object> d = findDevice(r.user, r.deviceId, null);
                    if (d != null) {
                        d.put("in_use", false);
                    }
                }
                return ok();
            case "register":
                return register(r);
            default:
                // password/forgot, activation/resend
                if (!r.p("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return err(400, "Bad Request", r.p("email").isEmpty() ? "The e-mail address is required" : "The e-mail address is not valid");
                }
                u = findUser("email", r.p("email"));
                if (u == null) {
                    return err(404, "Not Found", "No account is registered with the e-mail address " + r.p("email"));
                }
                if (what.equals("activation/resend") && flag(u, "active")) {
                    return err(400, "Bad Request", "The account of " + r.p("email") + " is already active");
                }
                u.put(what.equals("activation/resend") ? "activation_mailed" : "password_reset_mailed", now());
                return ok();
        }
    }

    private Map<String, Object> loggedIn(Map<String, Object> u) {
        if (!flag(u, "active")) {
            return err(401, "Unauthorized", "The user account is not active. Open the link in the activation e-mail first.");
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        mKeys.put(key, u);
        return ok("api_auth_key", key, "username", u.get("username"));
    }

    private Map<String, Object> register(Req r) {
        Map<String, Object> errors = new LinkedHashMap<>();
        String username = r.p("username");
        String email = r.p("email");
        if (username.isEmpty()) {
            errors.put("username", List.of("The username is required"));
        } else if (!username.matches("[A-Za-z0-9_.-]{3,30}")) {
            errors.put("username", List.of("The username must have 3 to 30 letters, digits, '.', '-' or '_'"));
        } else if (findUser("username", username) != null) {
            errors.put("username", List.of("The username is already taken"));
        }
        if (email.isEmpty()) {
            errors.put("email", List.of("The e-mail address is required"));
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", List.of("The e-mail address is not valid"));
        } else if (findUser("email", email) != null) {
            errors.put("email", List.of("The e-mail address is already registered"));
        }
        if (r.params.getOrDefault("password", "").length() < 6) {
            errors.put("password", List.of(r.p("password").isEmpty() ? "The password is required" : "The password must have at least 6 characters"));
        }
        if (!r.p("affiliate_id").isEmpty() && !list(mData.get("affiliates")).contains(r.p("affiliate_id"))) {
            errors.put("affiliate_id", List.of("Unknown affiliate id"));
        }
        if (!r.p("referral_id").isEmpty() && !list(mData.get("referrals")).contains(r.p("referral_id"))) {
            errors.put("referral_id", List.of("Unknown dealer referral id"));
        }
        if (!errors.isEmpty()) {
            Map<String, Object> answer = err(400, "Bad Request", "The registration data is not valid");
            answer.put("errors", errors);
            return answer;
        }
        // active at once: the app tells the user only that the registration succeeded
        Map<String, Object> u = newUser(username, email, r.params.get("password"), true);
        u.put("affiliate_id", r.p("affiliate_id"));
        u.put("referral_id", r.p("referral_id"));
        return ok();
    }

    private Map<String, Object> newUser(String username, String email, String password, boolean active) {
        Map<String, Object> u = new LinkedHashMap<>(map(mData.get("new_user")));
        u.putAll(obj("id", users().size() + 1L, "username", username, "password", password, "email", email, "firstname", "", "lastname", "",
                "active", active, "devices", new ArrayList<>(), "recordings", new ArrayList<>(), "played", 0L));
        users().add(u);
        return u;
    }

    /**
     * Device check. With a key: account locked, device unlinked (forced logout), disabled or
     * disconnected by the operator, device limit, then played seconds against the account's
     * playback limit. Without one: a device linked for automatic login gets a key.
     */
    private Map<String, Object> notifyDevice(Req r) {
        String deviceId = r.p("device_id").isEmpty() ? r.deviceId : r.p("device_id");
        String serial = r.p("serial_number");
        Map<String, Object> u = r.user;
        if (u == null) {
            if (r.key != null) {
                return ok("force_logout", true);
            }
            for (Map<String, Object> owner : users()) {
                Map<String, Object> d = findDevice(owner, deviceId, serial);
                if (d != null && flag(d, "autologin") && flag(owner, "active") && !flag(owner, "locked")) {
                    Map<String, Object> login = loggedIn(owner);
                    return ok("autologin", obj("api_auth_key", login.get("api_auth_key"), "username", owner.get("username")));
                }
            }
            return ok();
        }
        if (flag(u, "locked")) {
            return err(403, "Account Locked", str(u, "lock_reason") == null ? "" : str(u, "lock_reason"));
        }
        List<Map<String, Object>> devices = maps(u.get("devices"));
        Map<String, Object> d = findDevice(u, deviceId, serial);
        if (d != null && flag(d, "unlinked")) {
            devices.remove(d);
            mKeys.remove(r.key);
            return ok("force_logout", true);
        } else if (d != null && flag(d, "disabled")) {
            return err(403, "Forbidden", "This device has been disabled");
        } else if (d != null && flag(d, "disconnected")) {
            return err(403, "Device Disconnected", str(d, "reason") == null ? "" : str(d, "reason"));
        } else if (d == null) {
            long inUse = devices.stream().filter(x -> flag(x, "in_use")).count();
            if (inUse >= num(u, "allowed", 1)) {
                return err(403, "Device Limit Reached", "The account already uses " + inUse + " of its " + num(u, "allowed", 1) + " devices");
            }
            d = obj("id", deviceId, "type", "android");
            devices.add(d);
        }
        d.putAll(obj("name", r.p("device_name"), "mac_address", r.p("mac_address"), "serial_number", serial.isEmpty() ? null : serial,
                "updated", now(), "in_use", true));
        long played = num(u, "played", 0) + Math.max(0, r.n("playtime", 0));
        u.put("played", played);
        if (num(u, "playback_limit", 0) > 0 && played >= num(u, "playback_limit", 0)) {
            Map<String, Object> answer = err(403, "Playback Time Limit", "The account has used its " + num(u, "playback_limit", 0) + " seconds of playback");
            answer.put("context", obj("upgrade", u.get("upgrade") == null ? "Choose a package to keep watching." : u.get("upgrade")));
            return answer;
        }
        return ok();
    }

    /** The account's device with this id, or else with this serial number (when one is given). */
    private static Map<String, Object> findDevice(Map<String, Object> u, String id, String serial) {
        for (Map<String, Object> d : maps(u.get("devices"))) {
            if (id != null && id.equals(d.get("id"))) {
                return d;
            }
        }
        for (Map<String, Object> d : maps(u.get("devices"))) {
            if (!empty(serial) && !serial.equalsIgnoreCase("unknown") && serial.equals(d.get("serial_number"))) {
                return d;
            }
        }
        return null;
    }

    /* Account */

    private Map<String, Object> account(Req r, String route) {
        Map<String, Object> u = r.user;
        switch (route) {
            case "GET account":
                return ok("me", obj("img", img(u.get("img") != null ? str(u, "img") : BASE + "/img/avatar-" + u.get("username") + ".png"),
                        "firstname", u.get("firstname"), "lastname", u.get("lastname"), "username", u.get("username"), "email", u.get("email")));
            case "GET account/subscriptions":
                List<Object> web = new ArrayList<>();
                for (Map<String, Object> p : maps(mData.get("packages"))) {
                    if (list(u.get("packages")).contains(p.get("id"))) {
                        web.add(obj("id", p.get("id"), "name", p.get("name"), "price", p.get("price"), "thumb", BASE + "/img/package-" + p.get("id") + ".png",
                                "meta", obj("recurring", flag(p, "recurring"), "period", p.get("period"), "length", p.get("length"))));
                    }
                }
                return ok("subscriptions", obj("web", web, "premium", new ArrayList<>()));
            case "GET account/devices":
                List<Object> devices = new ArrayList<>();
                for (Map<String, Object> d : maps(u.get("devices"))) {
                    if (flag(d, "in_use") || !r.p("in_use").equals("1")) {
                        devices.add(obj("id", d.get("id"), "name", d.get("name"), "serial_number", d.get("serial_number"), "type", d.get("type"),
                                "updated", d.get("updated"), "used_status", flag(d, "in_use") ? "in use" : "not in use"));
                    }
                }
                return ok("devices", devices, "allowed", u.get("allowed"));
            default:
                // POST account/devices/{id}/replace: that device is unlinked, the asking one takes its place
                Map<String, Object> old = findDevice(u, decode(r.segments[3]), null);
                if (old == null) {
                    return err(404, "Not Found", "The device is not linked to this account");
                }
                maps(u.get("devices")).remove(old);
                Map<String, Object> d = findDevice(u, r.deviceId, null);
                if (d == null) {
                    d = obj("id", r.deviceId, "name", "Android device", "type", "android", "serial_number", null);
                    maps(u.get("devices")).add(d);
                }
                d.put("in_use", true);
                d.put("updated", now());
                return ok();
        }
    }

    /* Home */

    private Map<String, Object> home(Req r, String what) {
        switch (what) {
            case "settings":
                if (r.key != null && r.user == null) {
                    return err(401, "Unauthorized", "The key is not known");
                }
                Map<String, Object> s = map(mData.get("settings"));
                // An account with a menu of its own gets that one (none: the app's default menu)
                Object menu = r.user != null && r.user.containsKey("main_menu") ? r.user.get("main_menu") : s.get("main_menu");
                return ok("settings", obj("main_menu", obj("items", menu),
                        "permissions", obj("use_search", map(s.get("use_search")).get(r.user == null ? "guest" : "user")),
                        "dictionary", s.get("dictionary"), "playerTimeout", s.get("playerTimeout")));
            case "recommendations":
                Map<String, Object> reco = map(mData.get("recommendations"));
                return ok("rotation_interval", reco.get("rotation_interval"), "recommendations", reco.get("items"));
            case "location":
                Map<String, Object> l = map(mData.get("location"));
                return ok("location", obj("city", l.get("city"), "country", obj("code", l.get("country"))), "timezone", l.get("timezone"));
            default:
                return ok("settings", mData.get("ads"));
        }
    }

    /* Live TV and the guide */

    private Map<String, Object> liveTv(Req r, String route) {
        switch (route) {
            case "GET channels":
                List<Object> items = new ArrayList<>();
                for (Map<String, Object> c : maps(mData.get("channels"))) {
                    if (flag(c, "social") == r.p("social").equals("1")) {
                        items.add(obj("id", c.get("id"), "name", c.get("name"), "stb_number", c.get("stb_number"), "category", obj("name", c.get("category")),
                                "img", img(str(c, "img")), "channel_type", c.getOrDefault("channel_type", "ott_channel"), "is_hd", flag(c, "is_hd"),
                                "is_adult", flag(c, "is_adult"), "is_catchup_tv", flag(c, "is_catchup_tv"), "is_premium", flag(c, "premium"), "dvr", flag(c, "dvr")));
                    }
                }
                return ok("channels", items);
            case "GET radios":
                List<Object> radios = new ArrayList<>();
                for (Map<String, Object> c : maps(mData.get("radios"))) {
                    radios.add(obj("id", c.get("id"), "name", c.get("name"), "stb_number", c.get("stb_number"), "genre", obj("name", c.get("genre")), "img", img(str(c, "img"))));
                }
                return ok("radios", radios);
            case "GET radios/#":
                Map<String, Object> radio = byId("radios", r.id(1));
                return radio == null ? err(404, "Not Found", "No radio channel " + r.id(1))
                        : ok("radio", obj("live", !Boolean.FALSE.equals(radio.get("live")), "stream", radio.get("stream")));
            case "POST playback_errors":
                mReports.add(obj("report", "playback_error", "params", new HashMap<>(r.params), "time", now()));
                return ok();
            case "GET guide":
                long from = r.n("from", 0), to = r.n("to", 0), since = r.n("since", 0);
                if (from <= 0 || to <= from || to - from > 7 * 86400) {
                    return err(400, "Bad Request", "from and to must give a window of up to 7 days");
                }
                List<Object> events = new ArrayList<>();
                for (Map<String, Object> e : mEvents) {
                    if (num(e, "start", 0) < to && num(e, "end", 0) > from && num(e, "modified", 0) > since) {
                        Map<String, Object> item = eventItem(e, r.user);
                        item.put("channel_id", e.get("channel_id"));
                        item.put("channel_type", byId("channels", num(e, "channel_id", 0)).getOrDefault("channel_type", "ott_channel"));
                        item.put("modified", e.get("modified"));
                        events.add(item);
                    }
                }
                return ok("from", from, "to", to, "events", events);
        }
        Map<String, Object> c = byId("channels", r.id(1));
        if (c == null) {
            return err(404, "Not Found", "No channel " + r.id(1));
        }
        if (route.equals("GET channels/#/current_event")) {
            for (Map<String, Object> e : mEvents) {
                if (e.get("channel_id").equals(c.get("id")) && num(e, "start", 0) <= now() && now() < num(e, "end", 0)) {
                    return ok("event", eventItem(e, r.user));
                }
            }
            return ok();
        }
        boolean premium = flag(c, "premium");
        boolean subscribed = subscribed(r.user, num(c, "id", 0));
        Map<String, Object> membership = map(c.get("membership"));
        Map<String, Object> ch = obj("id", c.get("id"), "name", c.get("name"), "live", !Boolean.FALSE.equals(c.get("live")), "premium", premium,
                "has_subscription", subscribed, "stretching", "uniform", "cdn", obj("peering", false),
                "membership_required", membership != null ? "yes" : "no", "membership_required_timeout", membership != null ? membership.get("timeout") : 0,
                "membership_required_message", membership != null ? membership.get("message") : "", "membership_required_info", membership != null ? membership.get("info") : "");
        if (premium && !subscribed) {
            ch.put("no_subscription_message", c.getOrDefault("no_subscription_message", c.get("name") + " is a premium channel."));
            ch.put("subscription_available_packages", packagesWith("channels", c.get("id")).size());
            if (c.containsKey("free_preview_timeout")) {
                ch.putAll(obj("free_preview", "yes", "free_preview_timeout", c.get("free_preview_timeout"), "preview_hls_stream", c.get("preview_hls_stream")));
            }
        } else {
            ch.put("sources", obj("hls", c.get("hls")));
        }
        return ok("channel", ch);
    }

    private Map<String, Object> eventItem(Map<String, Object> e, Map<String, Object> u) {
        Map<String, Object> item = obj("id", e.get("id"), "name", e.get("name"), "description", e.get("description"), "start", e.get("start"),
                "end", e.get("end"), "img", e.get("img"), "ppv", e.get("ppv"));
        if (flag(e, "ppv")) {
            item.put("ticket", u != null && list(u.get("tickets")).contains(e.get("id")));
            item.put("purchase_url", BASE + "/web/purchase/event/" + e.get("id"));
        }
        return item;
    }

    /* DVR (the recording of an event is addressed by the event's id) */

    private Map<String, Object> dvr(Req r, String route) {
        List<Map<String, Object>> recordings = maps(r.user.get("recordings"));
        long limit = num(r.user, "dvr_limit", 0);
        if (route.equals("GET dvr")) {
            List<Object> results = new ArrayList<>();
            for (Map<String, Object> rec : recordings) {
                results.add(dvrItem(rec, r.user));
            }
            return ok("results", results, "usage", obj("limit", limit, "used", recordings.size()));
        }
        long eventId = route.equals("POST dvr") ? r.n("event_id", -1) : r.id(1);
        Map<String, Object> rec = null;
        for (Map<String, Object> x : recordings) {
            if (num(x, "event_id", 0) == eventId) {
                rec = x;
            }
        }
        if (route.equals("POST dvr")) {
            Map<String, Object> e = event(eventId);
            if (e == null) {
                return err(400, "Bad Request", "No event " + r.p("event_id"));
            } else if (num(e, "end", 0) <= now()) {
                return err(400, "Bad Request", "The event has already ended");
            } else if (!flag(byId("channels", num(e, "channel_id", 0)), "dvr")) {
                return err(400, "Bad Request", "This channel can't be recorded");
            } else if (rec != null) {
                return err(400, "Bad Request", "The event is already recorded");
            } else if (recordings.size() >= limit) {
                return err(403, "Forbidden", "The user reached the DVR limit");
            }
            recordings.add(obj("event_id", e.get("id")));
            return ok();
        }
        if (rec == null) {
            return err(404, "Not Found", "No recording of event " + eventId);
        }
        if (route.equals("DELETE dvr/#")) {
            recordings.remove(rec);
            return ok();
        }
        return ok("dvr", dvrItem(rec, r.user));
    }

    /** Status: fixed in the data, else from the event's time (pending, recording, ready). */
    private Map<String, Object> dvrItem(Map<String, Object> rec, Map<String, Object> u) {
        Map<String, Object> e = event(num(rec, "event_id", 0));
        Map<String, Object> c = byId("channels", num(e, "channel_id", 0));
        String status = rec.get("status") != null ? str(rec, "status")
                : now() < num(e, "start", 0) ? "pending" : now() < num(e, "end", 0) ? "recording" : "ready";
        Map<String, Object> item = obj("status", status, "img", e.get("img"), "event", eventItem(e, u),
                "channel", obj("id", c.get("id"), "name", c.get("name"), "stb_number", c.get("stb_number")));
        if (status.equals("ready")) {
            item.put("video", obj("id", e.get("id"), "name", e.get("name"), "description", e.get("description"), "img", img(str(e, "img")),
                    "duration", num(e, "end", 0) - num(e, "start", 0), "sources", obj("hls", mData.get("recording_stream"))));
        }
        return item;
    }

    /* Packages */

    private Map<String, Object> packages(Req r, String route) {
        if (route.equals("GET packages")) {
            List<Object> plans = new ArrayList<>();
            for (Map<String, Object> p : r.params.containsKey("channel_id") ? packagesWith("channels", r.n("channel_id", -1)) : maps(mData.get("packages"))) {
                plans.add(obj("id", p.get("id"), "name", p.get("name"), "description", p.get("description"), "price", p.get("price"),
                        "has_subscription", list(r.user == null ? null : r.user.get("packages")).contains(p.get("id"))));
            }
            return ok("plans", plans);
        }
        Map<String, Object> p = byId("packages", r.id(1));
        if (p == null) {
            return err(404, "Not Found", "No package " + r.id(1));
        }
        List<Object> live = new ArrayList<>(), catchup = new ArrayList<>(), radios = new ArrayList<>();
        for (Object id : list(p.get("channels"))) {
            Map<String, Object> c = byId("channels", ((Number) id).longValue());
            (flag(c, "is_catchup_tv") ? catchup : live).add(obj("id", c.get("id"), "name", c.get("name"), "stb_number", c.get("stb_number"), "img", img(str(c, "img"))));
        }
        for (Object id : list(p.get("radios"))) {
            Map<String, Object> c = byId("radios", ((Number) id).longValue());
            radios.add(obj("id", c.get("id"), "name", c.get("name"), "stb_number", c.get("stb_number"), "img", img(str(c, "img"))));
        }
        return ok("details", obj("id", p.get("id"), "name", p.get("name"), "description", p.get("description"), "price", p.get("price"),
                "has_subscription", list(r.user == null ? null : r.user.get("packages")).contains(p.get("id")),
                "purchase_url", BASE + "/web/packages/" + p.get("id"), "live_channels", live, "catchup_channels", catchup, "radio_channels", radios));
    }

    private List<Map<String, Object>> packagesWith(String field, Object id) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> p : maps(mData.get("packages"))) {
            for (Object x : list(p.get(field))) {
                if (((Number) x).longValue() == ((Number) id).longValue()) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** True when one of the user's packages holds the channel. */
    private boolean subscribed(Map<String, Object> u, long channelId) {
        for (Map<String, Object> p : packagesWith("channels", channelId)) {
            if (u != null && list(u.get("packages")).contains(p.get("id"))) {
                return true;
            }
        }
        return false;
    }

    /* Speed test */

    private Map<String, Object> speedTest(Req r, String route) {
        Map<String, Object> s = map(mData.get("speedtest"));
        if (route.equals("GET speedtest")) {
            return ok("download_url", BASE + "/speedtest/file.bin", "expected_byte_size", s.get("size"), "location", obj("isp", s.get("isp")),
                    "grades", obj("slow", s.get("slow"), "average", s.get("average")));
        }
        if (route.equals("POST speedtest/send") && r.user == null) {
            return loginRequired();
        }
        if (r.n("download_speed", -1) < 0 || r.n("latency", -1) < 0) {
            return err(400, "Bad Request", "download_speed and latency must be numbers");
        }
        mReports.add(obj("report", route.substring(5), "user", r.user == null ? null : r.user.get("username"), "params", new HashMap<>(r.params), "time", now()));
        return ok();
    }

    private void speedTestFile(HttpExchange ex) throws IOException {
        long size;
        synchronized (this) {
            size = num(map(mData.get("speedtest")), "size", 0);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size);
        OutputStream out = ex.getResponseBody();
        byte[] chunk = new byte[8192];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = (byte) (i * 31 + 7);
        }
        for (long sent = 0; sent < size; sent += chunk.length) {
            out.write(chunk, 0, (int) Math.min(chunk.length, size - sent));
        }
        out.close();
    }

    /* Video library */

    private Map<String, Object> video(Req r, String route) {
        long root = num(mData, "networks_root", 0);
        List<Map<String, Object>> categories = maps(mData.get("categories"));
        switch (route) {
            case "categories":
                List<Object> top = new ArrayList<>();
                for (Map<String, Object> c : categories) {
                    if (num(c, "parent", 0) == 0 && num(c, "id", 0) != root) {
                        top.add(categoryItem(c));
                    }
                }
                return ok("categories", top, "network", root > 0 ? obj("id", root) : obj());
            case "networks":
                Map<String, Object> rootCategory = byId("categories", root);
                return ok("category", rootCategory == null ? obj() : obj("id", root, "name", rootCategory.get("name")));
            case "popular/categories":
            case "popular/networks":
                List<Map<String, Object>> chosen = new ArrayList<>();
                for (Map<String, Object> c : categories) {
                    long parent = num(c, "parent", 0);
                    if (route.equals("popular/networks") ? parent == root && root > 0 : parent == 0 && num(c, "id", 0) != root) {
                        chosen.add(c);
                    }
                }
                chosen.sort(Comparator.comparingLong(c -> -views(subtree(num(c, "id", 0)))));
                List<Object> popular = new ArrayList<>();
                for (Map<String, Object> c : chosen) {
                    popular.add(categoryItem(c));
                }
                return ok("categories", popular);
            case "popular/episodes":
                return ok("videos", videoItems(mostViewed(maps(mData.get("videos")), 10)));
            case "latest":
                List<Map<String, Object>> latest = new ArrayList<>(maps(mData.get("videos")));
                latest.sort(Comparator.comparingLong(v -> -num(v, "published", 0)));
                Map<String, Object> answer = page(latest, r);
                answer.put("network", root > 0 ? obj("id", root) : obj());
                return answer;
            case "search":
                String q = r.p("q").toLowerCase();
                if (q.isEmpty()) {
                    return err(400, "Bad Request", "The search query is empty");
                }
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> v : maps(mData.get("videos"))) {
                    if (str(v, "name").toLowerCase().contains(q) || String.valueOf(v.get("description")).toLowerCase().contains(q)) {
                        found.add(v);
                    }
                }
                return ok("videos", videoItems(found));
        }
        String[] s = route.split("/");
        long id;
        try {
            id = s.length > 1 ? Long.parseLong(s[1]) : -1;
        } catch (NumberFormatException e) {
            id = -1;
        }
        if (s[0].equals("videos") && s.length == 2) {
            Map<String, Object> v = byId("videos", id);
            return v == null ? err(404, "Not Found", "No video " + id) : ok("video", videoDetails(v, r.user));
        }
        Map<String, Object> c = byId("categories", id);
        if (!s[0].equals("categories") || s.length != 3) {
            return err(404, "Not Found", "No such endpoint: GET /api/video/" + route);
        } else if (c == null) {
            return err(404, "Not Found", "No category " + id);
        }
        switch (s[2]) {
            case "parents":
                List<Object> path = new ArrayList<>();
                for (Map<String, Object> x = c; x != null; x = byId("categories", num(x, "parent", 0))) {
                    path.add(0, obj("id", x.get("id"), "name", x.get("name")));
                }
                return ok("categories", path);
            case "items":
            case "videos":
                Map<String, Object> answer = page(videosOf(id), r);
                if (s[2].equals("items")) {
                    List<Object> children = new ArrayList<>();
                    for (Map<String, Object> x : categories) {
                        if (num(x, "parent", 0) == id) {
                            children.add(categoryItem(x));
                        }
                    }
                    answer.put("categories", children);
                }
                return answer;
            case "popular":
                return ok("videos", videoItems(mostViewed(subtree(id), 6)));
            default:
                return err(404, "Not Found", "No such endpoint: GET /api/video/categories/" + id + "/" + s[2]);
        }
    }

    private Map<String, Object> categoryItem(Map<String, Object> c) {
        long id = num(c, "id", 0);
        return obj("id", id, "name", c.get("name"), "videos", videosOf(id).size(),
                "categories", maps(mData.get("categories")).stream().filter(x -> num(x, "parent", 0) == id).count(),
                "img", img(BASE + "/img/category-" + id + ".png"));
    }

    private List<Map<String, Object>> videosOf(long categoryId) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> v : maps(mData.get("videos"))) {
            if (num(v, "category_id", 0) == categoryId) {
                result.add(v);
            }
        }
        return result;
    }

    /** The videos of the category and of all categories below it. */
    private List<Map<String, Object>> subtree(long categoryId) {
        List<Map<String, Object>> result = videosOf(categoryId);
        for (Map<String, Object> c : maps(mData.get("categories"))) {
            if (num(c, "parent", 0) == categoryId) {
                result.addAll(subtree(num(c, "id", 0)));
            }
        }
        return result;
    }

    private static long views(List<Map<String, Object>> videos) {
        return videos.stream().mapToLong(v -> num(v, "views", 0)).sum();
    }

    private static List<Map<String, Object>> mostViewed(List<Map<String, Object>> videos, int count) {
        List<Map<String, Object>> sorted = new ArrayList<>(videos);
        sorted.sort(Comparator.comparingLong(v -> -num(v, "views", 0)));
        return sorted.subList(0, Math.min(count, sorted.size()));
    }

    /** One page (offset, limit of the request; 20 by default) of the videos, with its pager. */
    private Map<String, Object> page(List<Map<String, Object>> videos, Req r) {
        int offset = (int) Math.max(0, r.n("offset", 0));
        int limit = (int) Math.min(100, Math.max(1, r.n("limit", 20)));
        List<Map<String, Object>> page = videos.subList(Math.min(offset, videos.size()), Math.min(offset + limit, videos.size()));
        return ok("videos", videoItems(page), "pager", obj("total", videos.size(), "offset", offset, "limit", limit));
    }

    private List<Object> videoItems(List<Map<String, Object>> videos) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> v : videos) {
            items.add(videoItem(v));
        }
        return items;
    }

    private Map<String, Object> videoItem(Map<String, Object> v) {
        Map<String, Object> c = byId("categories", num(v, "category_id", 0));
        Map<String, Object> item = obj("id", v.get("id"), "name", v.get("name"), "description", v.getOrDefault("description", ""),
                "img", img(v.containsKey("img") ? str(v, "img") : BASE + "/img/video-" + v.get("id") + ".png"), "duration", num(v, "minutes", 0) * 60,
                "rating", v.getOrDefault("rating", 0), "ads", flag(v, "ads"), "category", obj("id", c.get("id"), "name", c.get("name")));
        if (v.containsKey("channel_id")) {
            item.put("channel_id", v.get("channel_id"));
        }
        if (v.containsKey("owner")) {
            item.put("owner", v.get("owner"));
        }
        return item;
    }

    /** Premium when the video and its channel are; access and tickets come from the user's purchases. */
    private Map<String, Object> videoDetails(Map<String, Object> v, Map<String, Object> u) {
        Map<String, Object> item = videoItem(v);
        boolean ppv = flag(v, "ppv");
        boolean ticket = u != null && list(u.get("video_tickets")).contains(v.get("id"));
        boolean channelPremium = v.containsKey("channel_id") && flag(byId("channels", num(v, "channel_id", 0)), "premium");
        boolean access = !flag(v, "premium") || !channelPremium || subscribed(u, num(v, "channel_id", 0));
        item.putAll(obj("ppv", ppv, "is_premium", flag(v, "premium"), "channel_is_premium", channelPremium, "has_access", access,
                "url", BASE + "/web/videos/" + v.get("id")));
        if (ppv) {
            item.putAll(obj("has_ticket", ticket, "price", v.get("price")));
            if (!ticket) {
                item.put("purchase_url", BASE + "/web/purchase/video/" + v.get("id"));
            }
        }
        if (access && (!ppv || ticket)) {
            item.put("sources", obj("hls", v.getOrDefault("hls", BASE + "/hls/vod.m3u8")));
        }
        return item;
    }

    /* Weather: GET /weather/?q=City,CC gives the days from today (UTC), temperatures in Celsius */

    private Map<String, Object> weather(Req r) {
        if (r.p("q").isEmpty()) {
            return err(400, "Bad Request", "The location (q=City,CC) is missing");
        }
        for (Map.Entry<String, Object> place : map(mData.get("weather")).entrySet()) {
            if (place.getKey().replace(" ", "").equalsIgnoreCase(r.p("q").replace(" ", ""))) {
                Map<String, Object> w = map(place.getValue());
                List<Object> days = new ArrayList<>();
                long day = now() - now() % 86400;
                for (Map<String, Object> d : maps(w.get("days"))) {
                    days.add(obj("dt", day, "max", d.get("max"), "min", d.get("min"), "weather_id", d.get("weather_id"), "description", d.get("description")));
                    day += 86400;
                }
                return ok("city", obj("name", w.get("city"), "country", w.get("country")), "list", days);
            }
        }
        return err(404, "Not Found", "No weather for " + r.p("q"));
    }

    /* Media: HLS playlists and segment, images */

    private void hls(HttpExchange ex, String name) throws IOException {
        if (name.startsWith("segment")) {
            synchronized (this) {
                if (mSegment == null) {
                    // MPEG-TS null packets: a valid transport stream that carries nothing
                    mSegment = new byte[188 * 64];
                    for (int i = 0; i < mSegment.length; i += 188) {
                        mSegment[i] = 0x47;
                        mSegment[i + 1] = 0x1F;
                        mSegment[i + 2] = (byte) 0xFF;
                        mSegment[i + 3] = 0x10;
                        java.util.Arrays.fill(mSegment, i + 4, i + 188, (byte) 0xFF);
                    }
                }
            }
            send(ex, 200, "video/mp2t", mSegment);
            return;
        }
        Object kind;
        synchronized (this) {
            kind = map(mData.get("streams")).get(name.replaceAll("\\.m3u8$", ""));
        }
        if (!name.endsWith(".m3u8") || kind == null) {
            send(ex, 404, "text/plain", ("No stream " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean live = kind.equals("live");
        long sequence = live ? now() / 6 : 0;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
        if (!live) {
            m3u8.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        if (name.equals("vod.m3u8")) {
            // the video library's subtitle tracks (the player reads these lines as its text tracks)
            synchronized (this) {
                for (Map<String, Object> t : maps(mData.get("vod_subtitles"))) {
                    m3u8.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append(t.get("name"))
                            .append("\",LANGUAGE=\"").append(t.get("language")).append("\"\n");
                }
            }
        }
        for (int i = 0; i < (live ? 3 : 5); i++) {
            m3u8.append("#EXTINF:6.0,\nsegment.ts?n=").append(sequence + i).append('\n');
        }
        if (!live) {
            m3u8.append("#EXT-X-ENDLIST\n");
        }
        send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A plain 160x90 PNG in a colour of its own for each name. */
    private synchronized byte[] image(String name) throws IOException {
        byte[] png = mImages.get(name);
        if (png == null) {
            BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int rgb = (name.hashCode() & 0x7F7F7F) + 0x404040;
            for (int y = 0; y < 90; y++) {
                for (int x = 0; x < 160; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            mImages.put(name, png);
        }
        return png;
    }

    /* Data helpers */

    private List<Map<String, Object>> users() {
        return maps(mData.get("users"));
    }

    private Map<String, Object> findUser(String field, String value) {
        for (Map<String, Object> u : users()) {
            if (!value.isEmpty() && value.equalsIgnoreCase(str(u, field))) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> byId(String collection, long id) {
        for (Map<String, Object> x : maps(mData.get(collection))) {
            if (num(x, "id", -1) == id) {
                return x;
            }
        }
        return null;
    }

    private Map<String, Object> event(long id) {
        for (Map<String, Object> e : mEvents) {
            if (num(e, "id", 0) == id) {
                return e;
            }
        }
        return null;
    }

    static Map<String, Object> img(String url) {
        return obj("small", url, "medium", url, "large", url);
    }

    static Map<String, Object> ok(Object... namesAndValues) {
        Map<String, Object> answer = obj("status", 200);
        answer.putAll(obj(namesAndValues));
        return answer;
    }

    static Map<String, Object> err(int status, String title, String reason) {
        return obj("status", status, "title", title, "reason", reason);
    }

    static Map<String, Object> loginRequired() {
        return err(401, "Unauthorized", "Login required");
    }

    static Map<String, Object> obj(Object... namesAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            m.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return o == null ? Collections.emptyList() : (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Object o) {
        return o == null ? new ArrayList<>() : (List<Map<String, Object>>) o;
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? null : v.toString();
    }

    static long num(Map<String, Object> m, String k, long def) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    static boolean flag(Map<String, Object> m, String k) {
        return m != null && Boolean.TRUE.equals(m.get(k));
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Minimal JSON reader and writer: objects, arrays, strings, numbers (Long or Double), booleans, null. */
    static class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) {
                throw json.error();
            }
            return value;
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (space(); s.charAt(i) != '}'; space()) {
                    String name = (String) value();
                    space();
                    expect(':');
                    m.put(name, value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                        space();
                    }
                }
                i++;
                return m;
            } else if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (space(); s.charAt(i) != ']'; space()) {
                    l.add(value());
                    space();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return l;
            } else if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char x = s.charAt(i);
                    if (x == '\\') {
                        x = s.charAt(++i);
                        if (x == 'u') {
                            x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else {
                            x = x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x;
                        }
                    }
                    b.append(x);
                }
                i++;
                return b.toString();
            }
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String number = s.substring(start, i);
            if (number.isEmpty()) {
                throw error();
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw error();
            }
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("Bad JSON at " + i);
        }

        static String write(Object value) {
            StringBuilder b = new StringBuilder();
            write(b, value);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object x : (List<?>) v) {
                    b.append(sep);
                    write(b, x);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
