// STAND-IN: a small local replacement for the app's PHP backend and for the map's address look-up
// (Nominatim /reverse), which can't be had here. It keeps its data in memory across requests and
// answers from it; child-side data (devices that join with a kid code, their apps, zones, sites,
// history, places) comes from a JSON data file loaded at start. It never grants a paid plan, bonus
// days or a promo: only test code may set an account paid, by editing data() directly.
//
// Run on its own (from the project root): java -cp ~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar \
//     stubs/server/stubserver/StubServer.java 8080 stubs/server/example-data.json
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StubServer {

    /** Most time zones one device may hold; a new one past it is refused with max_zone_limit. */
    static final int MAX_ZONES = 10;
    static final int APP_VERSION = 38;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    private static final Pattern USERNAME = Pattern.compile("^[a-z0-9]{4,20}$");

    private final String dataFile;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private JsonObject data;

    public StubServer(String dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/example-data.json";
        StubServer s = new StubServer(file);
        s.start(port);
        System.out.println("Stub server on " + s.baseUrl() + " (data " + file + ")");
        System.out.println("Run the app with -Dparent.server.url=" + s.baseUrl()
                + " -Dparent.geocoder.url=" + s.baseUrl() + "/reverse");
    }

    /** Starts on 127.0.0.1:port; port 0 takes a free port (see port()). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    /** Reloads the data file, dropping everything the requests changed. */
    public synchronized void reset() throws IOException {
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (String k : new String[]{"users", "devices", "social_domains", "places", "messages", "events"}) {
            if (!d.has(k)) d.add(k, new JsonArray());
        }
        if (!d.has("kid_codes")) d.add("kid_codes", new JsonObject());
        // Users in the file give a plain "password"; only its hash is kept.
        for (JsonObject u : list(d, "users")) {
            if (u.has("password")) {
                setPassword(u, md5(u.remove("password").getAsString()));
            }
        }
        data = d;
    }

    /** The live data, for tests (e.g. to set an account paid). Lock on this server while editing. */
    public synchronized JsonObject data() {
        return data;
    }

    // ---------------------------------------------------------------- http

    private void handle(HttpExchange ex) throws IOException {
        JsonObject answer;
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                answer = dispatch(path, p);
            }
            if (answer == null) {
                status = 404;
                answer = new JsonObject();
                answer.addProperty("error", "not found");
            }
        } catch (Exception e) {
            status = 500;
            answer = new JsonObject();
            answer.addProperty("error", String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    JsonObject dispatch(String path, Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        JsonObject r;
        switch (path) {
            case "/reverse":
                return reverse(p);
            case "/app_php/register.php":
                switch (type) {
                    case "login_user": r = login(p, false); break;
                    case "login_with_google": r = login(p, true); break;
                    case "register_user": r = register(p); break;
                    default: r = refusal();
                }
                break;
            case "/app_php/update.php":
                switch (type) {
                    case "forgot_pass": r = forgotPass(p); break;
                    case "update_userdata": r = updateUser(p); break;
                    case "update_notifdata": r = updateNotifSettings(p); break;
                    default: r = refusal();
                }
                break;
            case "/app_php/app_purchase.php":
                r = purchase(type);
                break;
            case "/app_php/getdata_clientapp.php":
                r = clientData(type, p);
                break;
            default:
                return null;
        }
        commonFields(r, p);
        log(type, p);
        return r;
    }

    /** What every answer carries, from what the request sent (see ServerRequest.applyVersionUpdates). */
    private void commonFields(JsonObject r, Map<String, String> p) {
        r.addProperty("last_android_version", APP_VERSION);
        if (p.containsKey("dev_app_ver")) r.addProperty("update_ver", 1);
        if (p.containsKey("new_device_lang")) r.addProperty("update_lang", 1);
        JsonObject user = userById(p.get("user_id"));
        if (user != null && p.containsKey("fcm_token_id")) {
            user.addProperty("fcm_token", p.get("fcm_token_id"));
            r.addProperty("update_fcm_id", 1);
        }
        if (user != null && p.containsKey("need_vote_info") && !r.has("vote_info_data")) {
            r.add("vote_info_data", voteInfo(user));
        }
        if (user != null) r.add("payment_info", paymentInfo(user));
    }

    /** The account's access rights (read by app.billing.PaymentSync): unpaid unless test code set the user paid. */
    private JsonObject paymentInfo(JsonObject user) {
        boolean paid = num(user, "paid") == 1;
        JsonObject a = new JsonObject();
        a.addProperty("subscribe", num(user, "subscribe") == 1 ? 1 : 0);
        a.addProperty("subscribe_active", paid ? 1 : 0);
        a.addProperty("subscribe_off", 0);
        a.addProperty("payment_pause", 0);
        a.addProperty("payments_enabled", 1);
        a.addProperty("is_pay", paid ? 1 : 0);
        a.addProperty("test_mode", 0);
        a.addProperty("plan_type", 0);
        return a;
    }

    private void log(String type, Map<String, String> p) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("user_id", p.get("user_id"));
        e.addProperty("time", now());
        data.getAsJsonArray("events").add(e);
    }

    // ---------------------------------------------------------------- accounts

    private JsonObject login(Map<String, String> p, boolean google) {
        String name = p.getOrDefault("user", "").trim().toLowerCase(Locale.ROOT);
        JsonObject u = null;
        for (JsonObject x : list(data, "users")) {
            if (name.equals(str(x, "user_name")) || name.equals(str(x, "user_email"))) u = x;
        }
        if (google) {
            // Stand-in for Google's check: the app sends the Google account's email only.
            if (!EMAIL.matcher(name).matches()) return respon("falselogin");
            if (u == null) {
                u = newUser(name.substring(0, name.indexOf('@')).replaceAll("[^a-z0-9]", ""), name,
                        p.getOrDefault("pass", ""));
                u.addProperty("google", 1);
            }
        } else if (u == null || !checkPassword(u, md5(p.getOrDefault("pass", "")))) {
            return respon("falselogin");
        }
        JsonObject r = userAnswer(u, p, "loginok");
        r.addProperty("post_type", "login");
        r.addProperty("login_method", google ? "google" : "normal");
        return r;
    }

    private JsonObject register(Map<String, String> p) {
        String name = p.getOrDefault("user", "").trim().toLowerCase(Locale.ROOT);
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        String pass = p.getOrDefault("pass", "");
        if (!USERNAME.matcher(name).matches() || pass.length() < 5) return respon("");
        if (!EMAIL.matcher(email).matches()) return respon("invalid_email");
        for (JsonObject x : list(data, "users")) {
            if (name.equals(str(x, "user_name"))) return respon("user_bussy");
            if (email.equals(str(x, "user_email"))) return respon("mail_bussy");
        }
        JsonObject u = newUser(name, email, pass);
        return userAnswer(u, p, "regok");
    }

    private JsonObject newUser(String name, String email, String pass) {
        int id = 0;
        for (JsonObject x : list(data, "users")) id = Math.max(id, x.get("user_id").getAsInt());
        JsonObject u = new JsonObject();
        u.addProperty("user_id", id + 1);
        u.addProperty("user_name", name);
        u.addProperty("user_email", email);
        u.addProperty("user_country", "");
        u.addProperty("paid", 0);
        u.addProperty("google_vote", 0);
        u.addProperty("meta_share", 0);
        setPassword(u, md5(pass));
        data.getAsJsonArray("users").add(u);
        return u;
    }

    private JsonObject userAnswer(JsonObject u, Map<String, String> p, String responType) {
        JsonObject r = respon(responType);
        r.addProperty("user_id", String.valueOf(u.get("user_id").getAsInt()));
        r.addProperty("user_name", str(u, "user_name"));
        r.addProperty("user_email", str(u, "user_email"));
        r.addProperty("no_need_old_pass", u.has("google") ? "1" : "0");
        String token = p.get("fcm_token");
        if (token != null && !token.equals("null")) {
            u.addProperty("fcm_token", token);
            r.addProperty("fcm_token_ok", 1);
        }
        if (p.containsKey("country")) u.addProperty("user_country", p.get("country"));
        // The account's notification settings [{id, title, descr, on}]: its own, else the defaults.
        r.add("notif_settings", (u.has("notif_settings") ? arr(u, "notif_settings") : arr(data, "notif_settings")).deepCopy());
        return r;
    }

    private JsonObject forgotPass(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(email).matches()) return respon("invalid_mail");
        for (JsonObject u : list(data, "users")) {
            if (email.equals(str(u, "user_email"))) {
                addMessage(u, "forgot_pass", "A password reset link was sent to " + email);
                return respon("send_data_to_mail");
            }
        }
        return respon("mail_missing");
    }

    /**
     * update_userdata: a new user_name (refused as register refuses it), or a new user_pass (md5)
     * checked against old_pass (md5) unless the account logs in with Google (no_need_old_pass 1).
     */
    private JsonObject updateUser(Map<String, String> p) {
        JsonObject u = userById(p.get("user_id"));
        JsonObject r = refusal();
        if (u == null) return r;
        if (p.containsKey("user_name")) {
            String name = p.get("user_name").trim().toLowerCase(Locale.ROOT);
            if (!USERNAME.matcher(name).matches()) return r;
            for (JsonObject x : list(data, "users")) {
                if (x != u && name.equals(str(x, "user_name"))) {
                    r.addProperty("respon_type", "user_bussy");
                    return r;
                }
            }
            u.addProperty("user_name", name);
        } else if (p.containsKey("user_pass")) {
            if (!u.has("google") && !checkPassword(u, p.getOrDefault("old_pass", ""))) {
                r.addProperty("respon_type", "wrong_pass");
                return r;
            }
            setPassword(u, p.get("user_pass"));
        } else {
            return r;
        }
        r.addProperty("update_ok", true);
        return r;
    }

    /** update_notifdata: the switch states [{id, on}] of the user's settings; the login answer sends them back. */
    private JsonObject updateNotifSettings(Map<String, String> p) {
        JsonObject u = userById(p.get("user_id"));
        JsonObject r = refusal();
        if (u == null || p.get("notif_settings") == null) return r;
        JsonArray own = (u.has("notif_settings") ? arr(u, "notif_settings") : arr(data, "notif_settings")).deepCopy();
        for (JsonElement e : JsonParser.parseString(p.get("notif_settings")).getAsJsonArray()) {
            JsonObject row = find(own, "id", str(e.getAsJsonObject(), "id"));
            if (row != null) row.addProperty("on", num(e.getAsJsonObject(), "on") == 1 ? 1 : 0);
        }
        u.add("notif_settings", own);
        r.addProperty("update_ok", true);
        return r;
    }

    // ---------------------------------------------------------------- plans

    private JsonObject purchase(String type) {
        JsonObject r = new JsonObject();
        switch (type) {
            case "get_payment_plans":
                JsonObject plans = new JsonObject();
                plans.addProperty("purchase_plan", 4);
                plans.addProperty("subscribe_plan", 2);
                plans.addProperty("payment_method", 1);
                r.add("purchase_data", plans);
                r.addProperty("update_ok", true);
                break;
            case "subscribe_update":
                // A Play purchase can't be verified here, so it is never saved and nothing is paid.
                r.addProperty("subscribe_save", false);
                r.addProperty("php_consume", 0);
                break;
            default:
                r.addProperty("update_ok", false);
        }
        return r;
    }

    // ---------------------------------------------------------------- client data

    private JsonObject clientData(String type, Map<String, String> p) {
        JsonObject r = new JsonObject();
        JsonObject user = userById(p.get("user_id"));
        if (user == null) {
            if ("sync_devices".equals(type) && p.containsKey("user_id")) {
                r.addProperty("update_ok", true);
                r.addProperty("user_delete", 1);
            } else {
                r.addProperty("update_ok", false);
            }
            return r;
        }
        JsonObject dev = p.containsKey("device_id") ? userDevice(user, p.get("device_id")) : null;
        boolean ok = true;
        switch (type) {
            case "sync_devices": syncDevices(user, p, r); break;
            case "sync_apps": ok = syncApps(dev, r); break;
            case "sync_timezones": ok = dev != null; if (ok) { deviceCommon(dev, r); r.add("block_zones", arr(dev, "zones").deepCopy()); } break;
            case "sync_block_sites": ok = syncSites(dev, r); break;
            case "sync_history": ok = syncHistory(user, dev, r); break;
            case "update_devdata": ok = updateDevice(dev, p, r); break;
            case "delete_device":
            case "delete_account": deleteAccountOrDevice(type, user, dev, p, r); return r;
            case "app_change_block_id": ok = changeApp(dev, p, "block_id", "block_list_id"); break;
            case "update_appdata": ok = changeApp(dev, p, "app_name", "app_name"); if (ok) r.addProperty("update", "update_name"); break;
            case "update_single_timezone": ok = updateZone(dev, p, r); break;
            case "update_timezone_active_status": ok = zoneActive(dev, p, r); break;
            case "delete_timezone": ok = dev != null && remove(arr(dev, "zones"), "zone_id", p.get("zone_id")); break;
            case "send_default_timezone_policy_id": ok = setPolicy(dev, p.get("policy_id"), "time_zone_policy_id", 1, 2, r); break;
            case "send_default_block_policy": ok = setPolicy(dev, p.get("def_app_policy"), "app_default_list", 1, 3, r); break;
            case "webblock_changes": ok = webblockChanges(dev, p.get("change_data")); break;
            case "get_new_kid_code": r.addProperty("kid_code", newKidCode(user)); break;
            case "send_message":
                if (!EMAIL.matcher(p.getOrDefault("user_email", "")).matches()) r.addProperty("invalid_email", true);
                else addMessage(user, "contact", p.get("email_subject") + "\n" + p.get("email_message"));
                break;
            case "send_signal_to_kid":
                ok = userDevice(user, p.get("kid_device_id")) != null;
                if (ok) addMessage(user, "signal", p.get("kid_device_id") + " " + p.get("signal_session_id"));
                break;
            case "export_fcm_token": user.addProperty("fcm_token", p.get("fcm_token")); break;
            case "check_possible_promo":
                // No promo code is valid here: a promo would grant paid days.
                r.addProperty("promo_code_wrong", true);
                break;
            case "check_need_vote": r.add("vote_info_data", voteInfo(user)); break;
            case "export_rate":
                // The vote or share is recorded; no bonus days are granted.
                if ("google_vote".equals(p.get("bonus_type"))) user.addProperty("google_vote", 1);
                if ("meta_share".equals(p.get("bonus_type"))) user.addProperty("meta_share", 1);
                break;
            case "export_logoff":
            case "export_purchase_error":
            case "export_vote_false":
                break;
            default:
                ok = false;
        }
        r.addProperty("update_ok", ok);
        return r;
    }

    private void syncDevices(JsonObject user, Map<String, String> p, JsonObject r) {
        List<JsonObject> devs = devicesOf(user);
        devs.sort((a, b) -> Long.compare(num(a, "device_register_time"), num(b, "device_register_time")));
        r.addProperty("user_country", str(user, "user_country"));
        r.addProperty("server_timestamp", System.currentTimeMillis() / 1000);
        r.addProperty("time_send", System.currentTimeMillis() / 1000);
        if (devs.isEmpty()) {
            r.addProperty("dev_data", "no_devices");
            return;
        }
        StringBuilder hashBase = new StringBuilder();
        JsonArray full = new JsonArray();
        for (JsonObject d : devs) {
            hashBase.append(str(d, "device_id")).append(str(d, "device_os"))
                    .append(str(d, "device_nickname")).append(str(d, "device_icon_hash"));
            JsonObject row = new JsonObject();
            for (String k : new String[]{"device_id", "device_os", "device_platform", "device_nickname",
                    "device_icon_image", "device_icon_hash", "device_register_time", "app_default_list",
                    "time_zone_policy_id", "tz_region", "pin_code", "pincode_time_update",
                    "device_lastconnect_time", "batt_level", "app_version", "sdk_ver"}) {
                if (d.has(k)) row.add(k, d.get(k));
            }
            full.add(row);
        }
        if (md5(hashBase.toString()).equals(p.get("device_table_hash"))) {
            // The app's table is current: only the changing fields.
            r.addProperty("dev_data", "devdata_ok");
            r.add("dev_data_lite", full);
        } else {
            r.add("dev_data", full);
        }
    }

    private void deviceCommon(JsonObject dev, JsonObject r) {
        r.addProperty("app_default_list", num(dev, "app_default_list"));
        r.addProperty("time_zone_policy_id", num(dev, "time_zone_policy_id"));
        if (dev.has("pin_code")) r.addProperty("pin_code", str(dev, "pin_code"));
        r.addProperty("time_send", dev.has("pincode_time_update") ? num(dev, "pincode_time_update") : System.currentTimeMillis() / 1000);
    }

    private boolean syncApps(JsonObject dev, JsonObject r) {
        if (dev == null) return false;
        deviceCommon(dev, r);
        JsonArray apps = arr(dev, "apps");
        if (apps.size() == 0) r.addProperty("apps", "no_apps");
        else r.add("apps", apps.deepCopy());
        r.add("block_zones", arr(dev, "zones").deepCopy());
        r.add("not_allow_perms", arr(dev, "not_allow_perms").deepCopy());
        return true;
    }

    private boolean syncSites(JsonObject dev, JsonObject r) {
        if (dev == null) return false;
        r.add("social_domain_data", data.getAsJsonArray("social_domains").deepCopy());
        r.add("block_domain_data", arr(dev, "sites").deepCopy());
        r.addProperty("pornate_rules", dev.has("pornate_rules") ? dev.get("pornate_rules").toString() : "{}");
        return true;
    }

    /** History rows (the app's track table columns) of one device; pay_service 1 only for a paid account. */
    private boolean syncHistory(JsonObject user, JsonObject dev, JsonObject r) {
        if (dev == null) return false;
        JsonArray rows = new JsonArray();
        for (JsonObject h : list(dev, "history")) {
            JsonObject row = h.deepCopy();
            row.addProperty("device_id", str(dev, "device_id"));
            row.addProperty("pay_service", num(user, "paid") == 1 ? 1 : 0);
            rows.add(row);
        }
        r.add("history_data", rows);
        r.addProperty("server_timestamp", System.currentTimeMillis() / 1000);
        return true;
    }

    private boolean updateDevice(JsonObject dev, Map<String, String> p, JsonObject r) {
        if (dev == null) return false;
        if (p.containsKey("device_pic")) {
            dev.addProperty("device_icon_image", p.get("device_pic"));
            dev.addProperty("device_icon_hash", md5(p.get("device_pic")));
            r.addProperty("update", "update_pic");
        }
        if (p.containsKey("device_name")) {
            dev.addProperty("device_nickname", p.get("device_name"));
            r.addProperty("update", "update_name");
        }
        return true;
    }

    private void deleteAccountOrDevice(String type, JsonObject user, JsonObject dev, Map<String, String> p, JsonObject r) {
        r.addProperty("respon_type", "dataok");
        if (!checkPassword(user, p.getOrDefault("user_pass", ""))) {
            r.addProperty("delete_status", "wrong_pass");
        } else if (type.equals("delete_device")) {
            if (dev != null) dev.remove("user_id");
            r.addProperty("delete_status", dev != null ? "deleteok" : "no_device");
        } else {
            for (JsonObject d : devicesOf(user)) d.remove("user_id");
            data.getAsJsonArray("users").remove(user);
            r.addProperty("delete_status", "deleteok");
        }
        r.addProperty("update_ok", true);
    }

    private boolean changeApp(JsonObject dev, Map<String, String> p, String param, String field) {
        if (dev == null || p.get(param) == null) return false;
        for (JsonObject a : list(dev, "apps")) {
            if (str(a, "app_id").equals(p.get("app_id"))) {
                a.addProperty(field, p.get(param));
                return true;
            }
        }
        return false;
    }

    private boolean updateZone(JsonObject dev, Map<String, String> p, JsonObject r) {
        if (dev == null) return false;
        JsonArray zones = arr(dev, "zones");
        JsonObject z = null;
        if ("1".equals(p.get("new_zone"))) {
            if (zones.size() >= MAX_ZONES) {
                r.addProperty("max_zone_limit", String.valueOf(MAX_ZONES));
                return true;
            }
            long id = 0;
            for (JsonObject x : list(dev, "zones")) id = Math.max(id, num(x, "zone_id"));
            z = new JsonObject();
            z.addProperty("zone_id", String.valueOf(id + 1));
            zones.add(z);
            r.addProperty("new_zone_id", id + 1);
        } else {
            z = find(zones, "zone_id", p.get("zone_id"));
            if (z == null) return false;
            r.addProperty("edit_zone_id", str(z, "zone_id"));
        }
        z.addProperty("zone_active", p.getOrDefault("zone_active", "1"));
        z.addProperty("zone_time_start", time(p.getOrDefault("time_start", "00:00:00")));
        z.addProperty("zone_time_end", time(p.getOrDefault("time_end", "00:00:00")));
        z.addProperty("zone_everyday", p.getOrDefault("everyday", "1"));
        z.addProperty("zone_day_of_week", p.getOrDefault("day_of_week", ""));
        z.addProperty("date_edit", now());
        r.addProperty("date_edit", str(z, "date_edit"));
        return true;
    }

    private boolean zoneActive(JsonObject dev, Map<String, String> p, JsonObject r) {
        JsonObject z = dev == null ? null : find(arr(dev, "zones"), "zone_id", p.get("zone_id"));
        if (z == null) return false;
        z.addProperty("zone_active", p.get("zone_active"));
        z.addProperty("date_edit", now());
        r.addProperty("date_edit", str(z, "date_edit"));
        return true;
    }

    private boolean setPolicy(JsonObject dev, String value, String field, int min, int max, JsonObject r) {
        int v;
        try {
            v = Integer.parseInt(value);
        } catch (Exception e) {
            return false;
        }
        if (dev == null || v < min || v > max) return false;
        dev.addProperty(field, v);
        r.addProperty(field, v);
        return true;
    }

    /** change_data: [{address, status add|del|change, blocked on|off}]. */
    private boolean webblockChanges(JsonObject dev, String changeData) {
        if (dev == null || changeData == null) return false;
        JsonArray sites = arr(dev, "sites");
        for (JsonElement e : JsonParser.parseString(changeData).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            String address = str(c, "address");
            int block = "on".equals(str(c, "blocked")) ? 1 : 0;
            JsonObject site = find(sites, "domain_name", address);
            switch (str(c, "status")) {
                case "add":
                case "change":
                    if (site == null) {
                        site = new JsonObject();
                        JsonObject social = find(data.getAsJsonArray("social_domains"), "domain_name", address);
                        long id = 1000;
                        for (JsonObject x : list(dev, "sites")) id = Math.max(id, num(x, "domain_id"));
                        site.addProperty("domain_id", social != null ? num(social, "domain_id") : id + 1);
                        site.addProperty("domain_name", address);
                        site.addProperty("is_social", social != null ? 1 : 0);
                        sites.add(site);
                    }
                    site.addProperty("domain_block", block);
                    break;
                case "del":
                    if (site != null) sites.remove(site);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * A new 6-digit code for the user. A child device of the data file that waits for a code
     * ("kid_code": "next") enters it, so it joins this user at the next sync_devices.
     */
    private int newKidCode(JsonObject user) {
        int code;
        do {
            code = 100000 + random.nextInt(900000);
        } while (data.getAsJsonObject("kid_codes").has(String.valueOf(code)));
        data.getAsJsonObject("kid_codes").addProperty(String.valueOf(code), user.get("user_id").getAsInt());
        for (JsonObject d : list(data, "devices")) {
            if ("next".equals(str(d, "kid_code")) && !d.has("user_id")) {
                d.addProperty("kid_code", String.valueOf(code));
                break;
            }
        }
        return code;
    }

    private JsonObject voteInfo(JsonObject user) {
        JsonObject v = new JsonObject();
        v.addProperty("vote_data_ok", true);
        v.addProperty("google_vote", num(user, "google_vote") == 1 ? 1 : 0);
        v.addProperty("meta_share", num(user, "meta_share") == 1 ? 1 : 0);
        v.addProperty("bonus_vote", 0);
        v.addProperty("bonus_share", 0);
        v.addProperty("min_time_store", 3000);
        return v;
    }

    // ---------------------------------------------------------------- /reverse

    /** Nominatim-style answer from the nearest place of the data file. */
    private JsonObject reverse(Map<String, String> p) {
        double lat, lon;
        try {
            lat = Double.parseDouble(p.get("lat"));
            lon = Double.parseDouble(p.get("lon"));
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", "Unable to geocode");
            return err;
        }
        JsonObject best = null;
        double bestDist = Double.MAX_VALUE;
        // The answer comes only from the nearest of the data file's places, by squared degree
        // distance with a fixed cut-off, unlike Nominatim, which searches its OpenStreetMap data
        // around the point.
        for (JsonObject pl : list(data, "places")) {
            double d = Math.pow(pl.get("lat").getAsDouble() - lat, 2) + Math.pow(pl.get("lon").getAsDouble() - lon, 2);
            if (d < bestDist) {
                bestDist = d;
                best = pl;
            }
        }
        JsonObject r = new JsonObject();
        // About 0.05 degrees (a few km) at most from a known place.
        if (best == null || bestDist > 0.0025) {
            r.addProperty("error", "Unable to geocode");
            return r;
        }
        JsonObject address = best.getAsJsonObject("address");
        // Only addresstype and address are sent back, whereas a Nominatim reverse answer also
        // carries fields such as display_name, lat and lon.
        r.addProperty("addresstype", str(best, "addresstype"));
        r.add("address", address.deepCopy());
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject userById(String id) {
        if (id == null) return null;
        for (JsonObject u : list(data, "users")) {
            if (String.valueOf(u.get("user_id").getAsInt()).equals(id.trim())) return u;
        }
        return null;
    }

    /** Devices of the user: linked by user_id, or by a kid code the user was given. */
    private List<JsonObject> devicesOf(JsonObject user) {
        int uid = user.get("user_id").getAsInt();
        JsonObject codes = data.getAsJsonObject("kid_codes");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : list(data, "devices")) {
            if (!d.has("user_id") && d.has("kid_code") && codes.has(str(d, "kid_code"))
                    && codes.get(str(d, "kid_code")).getAsInt() == uid) {
                // The device joins with the code; the code is then used up.
                d.addProperty("user_id", uid);
                codes.remove(str(d, "kid_code"));
                d.remove("kid_code");
            }
            if (d.has("user_id") && d.get("user_id").getAsInt() == uid) out.add(d);
        }
        return out;
    }

    private JsonObject userDevice(JsonObject user, String deviceId) {
        for (JsonObject d : devicesOf(user)) {
            if (str(d, "device_id").equals(deviceId)) return d;
        }
        return null;
    }

    private void addMessage(JsonObject user, String kind, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("user_id", user.get("user_id").getAsInt());
        m.addProperty("kind", kind);
        m.addProperty("text", text);
        m.addProperty("time", now());
        data.getAsJsonArray("messages").add(m);
    }

    private static JsonObject respon(String type) {
        JsonObject r = new JsonObject();
        r.addProperty("respon_type", type);
        return r;
    }

    private static JsonObject refusal() {
        JsonObject r = new JsonObject();
        r.addProperty("update_ok", false);
        return r;
    }

    private void setPassword(JsonObject u, String md5OfPass) {
        byte[] salt = new byte[8];
        random.nextBytes(salt);
        String s = hex(salt);
        u.addProperty("pass_salt", s);
        // The app sends md5(password) where it asks for the password again (delete), so the
        // stored hash is taken over that form.
        u.addProperty("pass_hash", sha256(s + md5OfPass));
    }

    private static boolean checkPassword(JsonObject u, String md5OfPass) {
        return u.has("pass_hash") && sha256(str(u, "pass_salt") + md5OfPass).equals(str(u, "pass_hash"));
    }

    static String md5(String s) {
        return digest("MD5", s);
    }

    private static String sha256(String s) {
        return digest("SHA-256", s);
    }

    private static String digest(String alg, String s) {
        try {
            return hex(MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** A time as a TIME column keeps it: "HH:MM" becomes "HH:MM:SS". */
    private static String time(String t) {
        return t.split(":").length == 2 ? t + ":00" : t;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : arr(o, key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonArray arr(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) {
            JsonObject o = e.getAsJsonObject();
            if (value != null && str(o, key).equals(value)) return o;
        }
        return null;
    }

    private static boolean remove(JsonArray a, String key, String value) {
        JsonObject o = find(a, key, value);
        return o != null && a.remove(o);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        try {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? 0 : ((JsonPrimitive) e).getAsLong();
        } catch (Exception ex) {
            return 0;
        }
    }
}
