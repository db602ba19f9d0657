/*
 * Stand-in for the app's cloud service: the product's real cloud can't be had, so this small HTTP server on
 * 127.0.0.1 answers the calls the app makes (shared HOSTS.md, section 1) with the flags each screen reads.
 * It keeps in memory the accounts (by phone number or e-mail, with the password hash as sent), the last
 * verification code per account (with an expiry), the bound lights, the groups and the shares, and does the
 * real work: registration stores the hash, sign-in compares it, a code must match and must not be expired.
 * It sends no SMS or e-mail: each code is written to System.out ("code for <account>: <code>"), and tests
 * read it with lastCode(). It also serves small HTML pages for SSM/accessDoc/<name> and bytes for the APK.
 *
 * Start (port 18080):
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=cloud.CloudServer -Dexec.args=18080
 * In a test: new CloudServer(18080).start(), then stop().
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CloudServer {

    private static final String VERSION_PATH = "pro1/api/getQuavatraVersion";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\d{4,20}");

    private final int requestedPort;
    private HttpServer http;

    // Settings: what the login and version replies announce, where lights' brokers are, code timing.
    private volatile String appVersion = "17", updateLevel = "1", updateMessage = "";
    private volatile String presencePrefix = "$SYS/brokers/emq@127.0.0.1/clients/", brokerHost = "127.0.0.1";
    private volatile String lightVersion = "1.0.1";
    private volatile long codeLifetimeMillis = 10 * 60_000L, resendGapMillis = 0;

    private static final class Account {
        final String userId, phone, email;
        String hash;
        Account(String userId, String phone, String email, String hash) {
            this.userId = userId; this.phone = phone; this.email = email; this.hash = hash;
        }
        String name() { return phone.isEmpty() ? email : phone; }
    }
    private record Code(String code, long sent, long expires) {}
    /** A light, owned by the account that bound it. */
    private static final class Device {
        final String mac, owner;
        String devId = "", deviceType = "light", way = "5", zone = "", version;
        Device(String mac, String owner) { this.mac = mac; this.owner = owner; }
    }
    /** One account's view of a light: the owner's (host) or a share. Name, assistant name and group are per account. */
    private static final class Binding {
        final String userId, mac;
        final boolean host;
        String name, deviceName;
        int groupId;
        Binding(String userId, String mac, boolean host, String name, String deviceName, int groupId) {
            this.userId = userId; this.mac = mac; this.host = host;
            this.name = name; this.deviceName = deviceName; this.groupId = groupId;
        }
    }
    private static final class Group {
        final int id; final String userId; String name;
        Group(int id, String userId, String name) { this.id = id; this.userId = userId; this.name = name; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();   // by phone number or e-mail
    private final Map<String, Code> codes = new HashMap<>();               // last code per phone number or e-mail
    private final Map<String, Device> devices = new LinkedHashMap<>();     // by mac
    private final List<Binding> bindings = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Set<String> inactive = new HashSet<>();                          // accounts not activated
    private final Map<String, Map<String, String>> lastForms = new HashMap<>();   // last form per path
    private int nextUserId = 1001, nextGroupId = 1;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Function<Map<String, String>, Map<String, Object>>> routes = Map.ofEntries(
            Map.entry("SSM/user/login", this::login),
            Map.entry("SSM/message/sendMessage", f -> sendCode(f.get("phoneNumber"), false, false)),
            Map.entry("SSM/message/sendEmail", f -> sendCode(f.get("email"), true, false)),
            Map.entry("SSM/message/sendMessageByforgetPwd", f -> sendCode(f.get("phoneNumber"), false, true)),
            Map.entry("SSM/message/sendEmailByforgetPwd", f -> sendCode(f.get("email"), true, true)),
            Map.entry("SSM/user/code", this::checkCode),
            Map.entry("SSM/user/register", this::register),
            Map.entry("SSM/user/emailRegister", this::emailRegister),
            Map.entry("SSM/user/forgetPwd", this::forgetPwd),
            Map.entry("SSM/user/changeEmailPwd", this::changeEmailPwd),
            Map.entry("SSM/user/delEmail", this::delEmail),
            Map.entry(VERSION_PATH, f -> reply("1", "ok", "type", appVersion, "leavl", updateLevel,
                    "message", updateMessage)),
            Map.entry("SSM/device/QueryGroup", this::queryGroup),
            Map.entry("SSM/device/findDevGroupList", this::listDevices),
            Map.entry("SSM/device/findDevList", this::listDevices),
            Map.entry("SSM/device/bundleDev", this::bundleDev),
            Map.entry("SSM/device/unbundling", this::unbundling),
            Map.entry("SSM/device/devReName", this::devReName),
            Map.entry("SSM/device/cancleShare", this::cancelShare),
            Map.entry("SSM/device/deleteShare", this::deleteShare),
            Map.entry("SSM/device/devUsingList", this::devUsingList),
            Map.entry("SSM/accessDoc/lightVersion", this::lightVersion),
            Map.entry("SSM/device/share", this::share),
            Map.entry("SSM/device/addGroup", this::addGroup),
            Map.entry("SSM/device/deleteGroup", this::deleteGroup),
            Map.entry("SSM/device/updateGroupName", this::updateGroupName),
            Map.entry("SSM/device/updateGroupDevice", this::updateGroupDevice),
            Map.entry("SSM/device/updateBindDeviceInfo", this::updateBindDeviceInfo),
            Map.entry("SSM/device/hardwareBindQuery", f -> reply(binding(f, "topic") != null ? "1" : "0", "query")),
            Map.entry("SSM/device/bindInformation", this::bindInformation));

    public CloudServer(int port) { this.requestedPort = port; }

    public static void main(String[] args) throws Exception {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("cloud stand-in listening on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) { http.stop(0); http = null; }
    }

    /** The port listened on (useful when constructed with 0). */
    public synchronized int port() { return http != null ? http.getAddress().getPort() : requestedPort; }

    // ---- settings ----

    /** Newest app versionCode announced as "type" (login and version replies); default "17". */
    public void setAppVersion(String versionCode) { appVersion = versionCode; }
    /** Update urgency announced as "leavl"; default "1". */
    public void setUpdateLevel(String leavl) { updateLevel = leavl; }
    /** Update dialog texts announced as "message": JSON text like {"en":{"title":..,"content":..}}; default "". */
    public void setUpdateMessage(String json) { updateMessage = json; }
    /** MQTT presence prefix announced as login "ip" (ends in "/"); default "$SYS/brokers/emq@127.0.0.1/clients/". */
    public void setPresencePrefix(String prefix) { presencePrefix = prefix; }
    /** Broker host given as every light's "ip" in the device lists; default "127.0.0.1". */
    public void setBrokerHost(String host) { brokerHost = host; }
    /** Firmware version for every light without its own (lightVersion's "version"); default "1.0.1". */
    public void setLightVersion(String version) { lightVersion = version; }
    /** Firmware version for one light. */
    public synchronized void setLightVersion(String mac, String version) { device(mac).version = version; }
    /** How long a code stays valid; default 10 minutes. */
    public void setCodeLifetimeMillis(long millis) { codeLifetimeMillis = millis; }
    /** Minimum time between two codes to one account, else flag "3"; default 0 (no limit). */
    public void setResendGapMillis(long millis) { resendGapMillis = millis; }

    // ---- state for tests, without going through the app ----

    /**
     * Registers an account (a phone number, or an e-mail if it has "@") with the hash the app would register
     * (32-character hex MD5); returns its userId.
     */
    /** A new account under that name (one made earlier under it is replaced, as when a test runs again). */
    public synchronized String addAccount(String account, String plainPassword) {
        return newAccount(account, md5Hex(plainPassword)).userId;
    }

    public synchronized boolean hasAccount(String account) { return accounts.containsKey(account); }

    /** Marks an account not activated (sign-in then answers flag "3"), or activated again. */
    public synchronized void setActivated(String account, boolean activated) {
        if (activated) inactive.remove(account); else inactive.add(account);
    }

    /** The form fields of the last request to a path (such as "SSM/message/sendMessage"), or null. */
    public synchronized Map<String, String> lastForm(String path) { return lastForms.get(path); }

    /** Binds a light to an account as its owner, named by its mac, in "my device" (group 0). */
    public void bindDevice(String account, String mac) { bindDevice(account, mac, mac, 0); }

    public synchronized void bindDevice(String account, String mac, String name, int groupId) {
        Account a = account(account);
        bindings.removeIf(b -> b.mac.equals(mac)); // bound anew, as when a test runs again
        devices.put(mac, new Device(mac, a.userId));
        bindings.add(new Binding(a.userId, mac, true, name, "Bedroom Light", groupId));
    }

    /** Shares an owned light with another account. */
    public synchronized void shareDevice(String mac, String account) {
        Binding own = bindings.stream().filter(b -> b.mac.equals(mac) && b.host).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("not bound: " + mac));
        bindings.add(new Binding(account(account).userId, mac, false, own.name, own.deviceName, 0));
    }

    /** Adds a group for an account; returns its groupId. */
    public synchronized int addGroup(String account, String name) {
        Group g = new Group(nextGroupId++, account(account).userId, name);
        groups.put(g.id, g);
        return g.id;
    }

    /** The macs of the lights an account sees (owned or shared). */
    public synchronized List<String> devicesOf(String account) {
        String uid = account(account).userId;
        return bindings.stream().filter(b -> b.userId.equals(uid)).map(b -> b.mac).toList();
    }

    /** The last code sent to a phone number or e-mail, or null. */
    public synchronized String lastCode(String account) {
        Code c = codes.get(account);
        return c == null ? null : c.code;
    }

    /** Makes every code sent so far expired (they still match, but are refused as expired). */
    public synchronized void expireCodes() {
        long past = System.currentTimeMillis() - 1;
        codes.replaceAll((k, c) -> new Code(c.code, c.sent, past));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
            form.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            var route = routes.get(path);
            if (route != null && (method.equals("POST") || path.equals(VERSION_PATH))) {
                String json;
                synchronized (this) { lastForms.put(path, form); json = Json.write(route.apply(form)); }
                System.out.println("cloud: " + method + " /" + path + " " + form + " -> " + json);
                send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF_8));
            } else if (route != null) {
                send(ex, 405, "text/plain", "POST only\n".getBytes(UTF_8));
            } else if (method.equals("GET") && path.matches("SSM/accessDoc/[^/]+")) {
                String name = path.substring("SSM/accessDoc/".length()).replaceAll("[<>&\"]", "");
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                        + "<body><h1>" + name + "</h1><p>Page served by the cloud stand-in.</p></body></html>\n";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(UTF_8));
            } else if (method.equals("GET") && path.equals("APK/QuavaTra.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", "stand-in APK\n".getBytes(UTF_8));
            } else {
                System.out.println("cloud: " + method + " /" + path + " -> 404");
                send(ex, 404, "text/plain", "not found\n".getBytes(UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "error\n".getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> form = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return form;
    }

    // ---- accounts ----

    private Map<String, Object> login(Map<String, String> f) {
        String name = f.getOrDefault("phoneNumber", f.getOrDefault("email", ""));
        if (name.isEmpty()) return reply("0", "enter a phone number or e-mail");
        Account a = accounts.get(name);
        if (a == null || !(sameHash(a.hash, f.get("password")) || sameHash(a.hash, f.get("new_passwd"))))
            return reply("2", "wrong name or password");
        if (inactive.contains(name)) return reply("3", "account not activated");
        Map<String, Object> data = obj("clientId", "", "phoneNumber", a.phone, "devId", "", "email", a.email,
                "hardwareId", "", "hardwareMacIp", "", "onlineStatus", "1", "topic", "", "userId", a.userId);
        return reply("1", "login ok", "data", data, "type", appVersion, "leavl", updateLevel,
                "message", updateMessage, "ip", presencePrefix);
    }

    /** Sends (logs) a new code. Sign-up codes only to new accounts, reset codes only to existing ones (else flag 5). */
    private Map<String, Object> sendCode(String account, boolean byEmail, boolean reset) {
        if (account == null || account.isEmpty()) return reply(byEmail ? "2" : "0", "no account given");
        if (!(byEmail ? EMAIL : PHONE).matcher(account).matches())
            return reply("2", byEmail ? "mail failed: bad address" : "illegal phone number");
        if (accounts.containsKey(account) != reset) return reply("5", reset ? "not a user" : "user exists");
        long now = System.currentTimeMillis();
        Code last = codes.get(account);
        if (last != null && now - last.sent < resendGapMillis) return reply("3", "sent too often");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account, new Code(code, now, now + codeLifetimeMillis));
        System.out.println("code for " + account + ": " + code);
        return reply("1", "code sent");
    }

    /** Null if the code is the account's last one and not expired; else the reply with the caller's flag for it. */
    private Map<String, Object> badCode(String account, String code, String wrongFlag, String expiredFlag) {
        Code c = codes.get(account);
        if (c == null || !c.code.equals(code)) return reply(wrongFlag, "wrong code");
        return System.currentTimeMillis() > c.expires ? reply(expiredFlag, "code expired") : null;
    }

    private Map<String, Object> checkCode(Map<String, String> f) {
        Map<String, Object> bad = badCode(f.getOrDefault("phone", ""), f.get("code"), "6", "7");
        return bad != null ? bad : reply("5", "code ok");
    }

    private Map<String, Object> register(Map<String, String> f) {
        String phone = f.getOrDefault("phoneNumber", ""), hash = f.getOrDefault("password", "");
        if (accounts.containsKey(phone)) return reply("0", "user exists");
        Map<String, Object> bad = badCode(phone, f.get("captcha"), "1", "2");
        if (bad != null) return bad;
        if (hash.isEmpty()) return reply("4", "no password");
        newAccount(phone, hash);
        codes.remove(phone);
        return reply("3", "registered");
    }

    private Map<String, Object> emailRegister(Map<String, String> f) {
        String email = f.getOrDefault("email", ""), hash = f.getOrDefault("password", "");
        if (accounts.containsKey(email)) return reply("0", "user exists");
        Map<String, Object> bad = badCode(email, f.get("captcha"), "6", "2");
        if (bad != null) return bad;
        if (hash.isEmpty()) return reply("4", "no password");
        newAccount(email, hash);
        codes.remove(email);
        return reply("3", "registered");
    }

    private Map<String, Object> forgetPwd(Map<String, String> f) {
        Account a = accounts.get(f.getOrDefault("phoneNumber", ""));
        if (a == null) return reply("4", "not a user");
        Map<String, Object> bad = badCode(a.name(), f.get("captcha"), "1", "2");
        if (bad != null) return bad;
        if (f.getOrDefault("newPwd", "").isEmpty()) return reply("3", "no password");
        a.hash = f.get("newPwd");
        codes.remove(a.name());
        return reply("0", "password reset");
    }

    private Map<String, Object> changeEmailPwd(Map<String, String> f) {
        Account a = accounts.get(f.getOrDefault("email", ""));
        if (a == null) return reply("4", "not a user");
        Map<String, Object> bad = badCode(a.name(), f.get("captcha"), "6", "2");
        if (bad != null) return bad;
        if (f.getOrDefault("password", "").isEmpty()) return reply("3", "no password");
        a.hash = f.get("password");
        codes.remove(a.name());
        return reply("1", "password changed");
    }

    /** Deletes the account: type "0" proves it with an e-mailed code, type "1" with the password. */
    private Map<String, Object> delEmail(Map<String, String> f) {
        Account a = byUserId(f.getOrDefault("userId", ""));
        if (a == null) return reply("0", "no such user");
        if ("0".equals(f.get("type"))) {
            if (f.getOrDefault("captcha", "").isEmpty()) return reply("4", "enter the code");
            Map<String, Object> bad = badCode(a.name(), f.get("captcha"), "6", "7");
            if (bad != null) return bad;
        } else if (!sameHash(a.hash, f.get("password"))) {
            return reply("2", "wrong password");
        }
        for (Binding b : List.copyOf(bindings)) {
            if (b.userId.equals(a.userId)) { if (b.host) removeDevice(b.mac); else bindings.remove(b); }
        }
        groups.values().removeIf(g -> g.userId.equals(a.userId));
        codes.remove(a.name());
        accounts.remove(a.name());
        return reply("1", "account deleted");
    }

    private Account newAccount(String name, String hash) {
        boolean email = name.contains("@");
        Account a = new Account(String.valueOf(nextUserId++), email ? "" : name, email ? name : "", hash);
        accounts.put(name, a);
        return a;
    }

    private Account account(String name) {
        Account a = accounts.get(name);
        if (a == null) throw new IllegalArgumentException("no account: " + name);
        return a;
    }

    private Account byUserId(String userId) {
        return accounts.values().stream().filter(a -> a.userId.equals(userId)).findFirst().orElse(null);
    }

    /** Hex MD5s compared by value: the app drops leading zeros in one form (getMD5), keeps them in the other. */
    private static boolean sameHash(String stored, String sent) {
        return stored != null && sent != null && !sent.isEmpty()
                && stored.toLowerCase().replaceFirst("^0+", "").equals(sent.toLowerCase().replaceFirst("^0+", ""));
    }

    /** 32-character lower-case hex MD5, as the app sends at registration. */
    static String md5Hex(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lights, shares, groups ----

    private Device device(String mac) {
        Device d = devices.get(mac);
        if (d == null) throw new IllegalArgumentException("not bound: " + mac);
        return d;
    }

    /** The binding of the form's userId to the light named by the form's macKey ("hardwareMacIp" or "topic"). */
    private Binding binding(Map<String, String> f, String macKey) {
        String uid = f.getOrDefault("userId", ""), mac = f.getOrDefault(macKey, "");
        return bindings.stream().filter(b -> b.userId.equals(uid) && b.mac.equals(mac)).findFirst().orElse(null);
    }

    private void removeDevice(String mac) {
        devices.remove(mac);
        bindings.removeIf(b -> b.mac.equals(mac));
    }

    private Map<String, Object> queryGroup(Map<String, String> f) {
        String uid = f.getOrDefault("userId", "");
        List<Object> data = new ArrayList<>();
        for (Group g : groups.values()) if (g.userId.equals(uid)) data.add(obj("groupId", g.id, "groupName", g.name));
        return reply("1", "ok", "data", data);
    }

    /** findDevGroupList and findDevList: the lights the user sees, owner first. */
    private Map<String, Object> listDevices(Map<String, String> f) {
        String uid = f.getOrDefault("userId", "");
        Account a = byUserId(uid);
        List<Object> data = new ArrayList<>();
        if (a != null) {
            for (Binding b : bindings) {
                if (!b.userId.equals(uid)) continue;
                Device d = devices.get(b.mac);
                Map<String, Object> m = obj("clientId", b.mac, "devId", d.devId, "email", a.email, "hardwareId", b.mac,
                        "hardwareMacIp", b.mac, "onlineStatus", "1", "phoneNumber", a.phone, "topic", b.mac,
                        "userId", uid, "ishost", b.host ? "1" : "0", "deviceReName", b.name, "deviceName", b.deviceName,
                        "deviceType", d.deviceType, "way", d.way, "groupId", b.groupId, "ip", brokerHost);
                if (groups.containsKey(b.groupId)) m.put("groupName", groups.get(b.groupId).name);
                data.add(m);
            }
        }
        return reply("1", "ok", "data", data);
    }

    /** Binds a light to the user as owner; a light owned by someone else is refused (flag 2). */
    private Map<String, Object> bundleDev(Map<String, String> f) {
        String uid = f.getOrDefault("userId", ""), mac = f.getOrDefault("hardwareMacIp", "");
        Map<String, Object> data = obj("userId", uid, "devId", f.getOrDefault("devId", ""), "clientId", mac,
                "topic", mac, "hardwareMacIp", mac, "hardwareId", mac, "onlineStatus", "1");
        if (byUserId(uid) == null || mac.isEmpty()) return reply("0", "unknown user or no mac", "data", data);
        Device d = devices.get(mac);
        if (d != null && !d.owner.equals(uid)) return reply("2", "bound to another account", "data", data);
        if (d == null) {
            d = new Device(mac, uid);
            devices.put(mac, d);
            bindings.add(new Binding(uid, mac, true, mac, f.getOrDefault("deviceName", ""), 0));
        }
        d.devId = f.getOrDefault("devId", "");
        d.way = f.getOrDefault("way", d.way);
        d.deviceType = f.getOrDefault("deviceType", d.deviceType);
        d.zone = f.getOrDefault("zone", "");
        return reply("1", "bound", "data", data);
    }

    /** The owner removes the light (and its shares); a shared user removes only the share. */
    private Map<String, Object> unbundling(Map<String, String> f) {
        Binding b = binding(f, "hardwareMacIp");
        if (b == null) return reply("0", "not bound");
        if (b.host) removeDevice(b.mac); else bindings.remove(b);
        return reply("1", "unbound");
    }

    private Map<String, Object> devReName(Map<String, String> f) {
        Binding b = binding(f, "topic");
        String name = f.getOrDefault("deviceReName", "");
        if (b == null || name.isEmpty()) return reply("0", "rename failed");
        b.name = name;
        return reply("1", "renamed");
    }

    /** The owner ends every share of the light. */
    private Map<String, Object> cancelShare(Map<String, String> f) {
        Binding own = binding(f, "hardwareMacIp");
        if (own == null || !own.host) return reply("0", "not the owner");
        bindings.removeIf(b -> b.mac.equals(own.mac) && !b.host);
        return reply("1", "shares cancelled");
    }

    /** A shared user leaves the share. */
    private Map<String, Object> deleteShare(Map<String, String> f) {
        Binding b = binding(f, "hardwareMacIp");
        if (b == null || b.host) return reply("0", "not shared with this user");
        bindings.remove(b);
        return reply("1", "share removed");
    }

    private Map<String, Object> devUsingList(Map<String, String> f) {
        String mac = f.getOrDefault("hardwareMacIp", "");
        List<Object> data = new ArrayList<>();
        bindings.stream().filter(b -> b.mac.equals(mac)).sorted(Comparator.comparing((Binding b) -> !b.host))
                .map(b -> byUserId(b.userId)).forEach(a -> data.add(obj("phoneNumber", a.phone, "email", a.email)));
        return reply("1", "ok", "data", data);
    }

    private Map<String, Object> lightVersion(Map<String, String> f) {
        Device d = devices.get(f.getOrDefault("hardwareMacIp", ""));
        return reply("1", "ok", "version", d != null && d.version != null ? d.version : lightVersion);
    }

    /** The owner shares a light with another account, given by phone number or e-mail. */
    private Map<String, Object> share(Map<String, String> f) {
        Account target = accounts.get(f.getOrDefault("account", ""));
        if (target == null) return reply("0", "unknown account");
        Binding own = binding(f, "hardwareMacIp");
        if (own == null || !own.host) return reply("3", "not the owner");
        if (bindings.stream().anyMatch(b -> b.mac.equals(own.mac) && b.userId.equals(target.userId)))
            return reply("2", "already bound");
        bindings.add(new Binding(target.userId, own.mac, false, own.name, own.deviceName, 0));
        return reply("1", "shared");
    }

    private Group group(Map<String, String> f) {
        Group g;
        try {
            g = groups.get(Integer.parseInt(f.getOrDefault("groupId", "")));
        } catch (NumberFormatException e) {
            return null;
        }
        return g != null && g.userId.equals(f.getOrDefault("userId", "")) ? g : null;
    }

    private Map<String, Object> addGroup(Map<String, String> f) {
        String uid = f.getOrDefault("userId", ""), name = f.getOrDefault("groupName", "");
        if (byUserId(uid) == null || name.isEmpty()) return reply("0", "add failed");
        Group g = new Group(nextGroupId++, uid, name);
        groups.put(g.id, g);
        return reply("1", "added", "groupId", g.id);
    }

    /** Deletes a group; its lights go back to "my device" (group 0). */
    private Map<String, Object> deleteGroup(Map<String, String> f) {
        Group g = group(f);
        if (g == null) return reply("0", "no such group");
        groups.remove(g.id);
        for (Binding b : bindings) if (b.userId.equals(g.userId) && b.groupId == g.id) b.groupId = 0;
        return reply("1", "deleted");
    }

    private Map<String, Object> updateGroupName(Map<String, String> f) {
        Group g = group(f);
        String name = f.getOrDefault("groupName", "");
        if (g == null || name.isEmpty()) return reply("0", "rename failed");
        g.name = name;
        return reply("1", "renamed");
    }

    /** Moves a light into one of the user's groups, or to "my device" with groupId 0. */
    private Map<String, Object> updateGroupDevice(Map<String, String> f) {
        Binding b = binding(f, "hardwareMacIp");
        Group g = group(f);
        if (b == null || (g == null && !"0".equals(f.get("groupId")))) return reply("0", "move failed");
        b.groupId = g == null ? 0 : g.id;
        return reply("1", "moved");
    }

    /** The voice-assistant name of a light. */
    private Map<String, Object> updateBindDeviceInfo(Map<String, String> f) {
        Binding b = binding(f, "topic");
        if (b == null) return reply("0", "not bound");
        b.deviceName = f.getOrDefault("deviceName", b.deviceName);
        return reply("1", "updated");
    }

    private Map<String, Object> bindInformation(Map<String, String> f) {
        Binding b = binding(f, "topic");
        if (b == null) return reply("0", "not bound");
        Device d = devices.get(b.mac);
        b.deviceName = f.getOrDefault("deviceName", b.deviceName);
        d.zone = f.getOrDefault("zone", d.zone);
        d.deviceType = f.getOrDefault("deviceType", d.deviceType);
        return reply("1", "updated");
    }

    // ---- replies ----

    private static Map<String, Object> reply(String flag, String msg, Object... more) {
        Map<String, Object> m = obj("flag", flag, "msg", msg);
        m.putAll(obj(more));
        return m;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
