/*
 * A small in-memory replacement of the app's HTTP backend, for local runs and tests. It serves the
 * routes the app calls under /app-api/ on 127.0.0.1 and keeps accounts, sessions, devices, mobile
 * keys and logs in memory. Success is 200 with JSON; every failure is 400 (401 for auth) with
 * {"errorCode":"NNNN"}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    private static final long ACCESS_TTL = 30 * 60 * 1000L;
    private static final long REFRESH_TTL = 14 * 24 * 60 * 60 * 1000L;
    private static final String UNLIMITED = "999912312359";
    private static final String EMAIL = "[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+";
    private static final SecureRandom RANDOM = new SecureRandom();

    static class User { String userno, email, username, lang, salt, hash; }

    static class Session { String userno, devicekey, access, refresh; long accessExp, refreshExp; boolean superseded; }

    static class Device { String serial, blename, mac, regdt, doorlockcd, owner; byte[] cipherkey, signkey; }

    static class Key { String keyno, serial, email, username, userid, begin, end; }

    static class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();          // by email
    private final List<Session> sessions = new ArrayList<>();
    private final Set<String> deviceKeys = new HashSet<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();      // by serial
    private final Map<String, String[]> links = new HashMap<>();            // email + "\n" + serial -> name, group, subgroup
    private final List<Key> keys = new ArrayList<>();
    private final List<Map<String, String>> logs = new ArrayList<>();
    private final Map<String, String> outbox = new HashMap<>();             // email -> temporary password
    private int seq;
    private String newToken;
    private String refused, refusedCode;
    private int refusals;
    private HttpServer server;

    public BackendServer() {
    }

    public int start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app-api/";
    }

    /** The temporary password last "mailed" by findpassword to this email, or null. */
    public synchronized String lastMailTo(String email) {
        return outbox.get(email);
    }

    /** Expires every current access token, so the next call gets 1030. */
    public synchronized void expireAccessTokens() {
        for (Session s : sessions) s.accessExp = 0;
    }

    /** Answers every later call of this kind, such as "POST log", with this error code, and counts them. */
    public synchronized void refuse(String call, String code) {
        refused = call;
        refusedCode = code;
    }

    public synchronized int refusals() {
        return refusals;
    }

    /** Moves every key of this email into the past, as if it had run out. */
    public synchronized void expireKeys(String email) {
        for (Key k : keys) {
            if (!k.email.equals(email)) continue;
            k.begin = "202001011230";
            k.end = "202001021230";
        }
    }

    public static void main(String[] args) {
        BackendServer server = new BackendServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        newToken = null;
        try {
            Map<String, String> a = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), a);
            form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), a);
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith("/app-api/")) throw err("9999");
            String[] p = path.substring(9).split("/");
            for (int i = 0; i < p.length; i++) p[i] = dec(p[i]);
            body = route(ex.getRequestMethod(), p, a, ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
        } catch (ApiError e) {
            status = e.status;
            body = obj("errorCode", e.code);
            newToken = null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
            body = obj("errorCode", "9999");
            newToken = null;
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if (newToken != null) ex.getResponseHeaders().set("X-AUTH-TOKEN", newToken);
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String route(String method, String[] p, Map<String, String> a, String token) {
        String id = null;
        if (p.length > 1 && (p[0].equals("users") || p[0].equals("device") && !p[1].equals("groupsub"))) {
            id = p[1].trim();
            p[1] = "*";
        }
        String call = method + " " + String.join("/", p);
        if (call.equals(refused)) {
            refusals++;
            throw err(refusedCode);
        }
        switch (call) {
            case "POST join": return join(a);
            case "POST signin": return signin(a);
            case "POST findpassword": return findPassword(a);
            case "POST token": return refresh(a);
            case "POST signout":
                sessions.remove(auth(token));
                return "{}";
            case "PUT users/*": return changePassword(me(token), id, a);
            case "DELETE withdrawal": return withdraw(me(token), a);
            case "GET device": return deviceList(me(token));
            case "GET device/groupsub": return groupList(me(token));
            case "POST device": return register(me(token), a);
            case "PUT device/*": return modify(me(token), id, a);
            case "DELETE device/*": return deleteDevice(me(token), id);
            case "GET device/*/mobilekey": return keyList(me(token), id, "true".equals(a.get("expired")));
            case "POST mobilekey": return issue(me(token), a);
            case "POST mobilekey/invalidate": return invalidate(me(token), a);
            case "GET mobilekey/issue": return download(me(token), arg(a, "blename"));
            case "POST log": return addLogs(me(token), arg(a, "list"));
            case "GET log": return logList(me(token), a);
            default: throw err("9999");
        }
    }

    // Accounts and sessions

    private String join(Map<String, String> a) {
        String email = arg(a, "email").trim();
        if (!email.matches(EMAIL)) throw err("1000");
        if (users.containsKey(email)) throw err("2000");
        User u = new User();
        u.userno = newId();
        u.email = email;
        u.username = arg(a, "username");
        u.lang = arg(a, "lang");
        setPassword(u, arg(a, "passwd"));
        users.put(email, u);
        String devicekey = hex(random(16));
        deviceKeys.add(devicekey);
        return obj("devicekey", devicekey);
    }

    private String signin(Map<String, String> a) {
        User u = users.get(arg(a, "email"));
        if (u == null) throw err("2010");
        checkPassword(u, arg(a, "passwd"));
        String devicekey = arg(a, "devicekey");
        if (!deviceKeys.contains(devicekey)) devicekey = hex(random(16));
        boolean force = "Y".equals(arg(a, "force"));
        long now = System.currentTimeMillis();
        for (Session s : sessions) {
            if (s.userno.equals(u.userno) && !s.superseded && s.refreshExp > now && !s.devicekey.equals(devicekey) && !force) throw err("2030");
        }
        // The same phone's old session ends; a session on another phone is superseded (1040).
        for (Iterator<Session> it = sessions.iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (!s.userno.equals(u.userno) || s.superseded) continue;
            if (s.devicekey.equals(devicekey)) it.remove();
            else s.superseded = true;
        }
        deviceKeys.add(devicekey);
        Session s = new Session();
        s.userno = u.userno;
        s.devicekey = devicekey;
        rotate(s);
        sessions.add(s);
        return obj("userno", u.userno, "refreshtoken", s.refresh, "devicekey", devicekey);
    }

    private String refresh(Map<String, String> a) {
        Session s = null;
        for (Session x : sessions) if (x.refresh.equals(arg(a, "refreshtoken"))) s = x;
        if (s == null || s.refreshExp < System.currentTimeMillis()) throw new ApiError(401, "2040");
        if (s.superseded) throw new ApiError(401, "1040");
        User u = byNo(s.userno);
        if (!u.email.equals(arg(a, "email"))) throw err("2050");
        checkPassword(u, arg(a, "passwd"));
        rotate(s);
        return obj("token", s.access, "refreshtoken", s.refresh);
    }

    private String findPassword(Map<String, String> a) {
        User u = users.get(arg(a, "email"));
        if (u == null) throw err("2010");
        String temp = hex(random(4));
        setPassword(u, temp);
        outbox.put(u.email, temp);
        return "{}";
    }

    private String changePassword(User u, String userno, Map<String, String> a) {
        if (!u.userno.equals(userno) || !u.email.equals(arg(a, "email"))) throw err("2050");
        checkPassword(u, arg(a, "passwd"));
        setPassword(u, arg(a, "newpasswd"));
        return "{}";
    }

    private String withdraw(User u, Map<String, String> a) {
        if (!u.email.equals(arg(a, "email"))) throw err("2050");
        checkPassword(u, arg(a, "passwd"));
        // Ended sessions answer 1040, so another phone still logged in wipes its local login.
        for (Session s : sessions) if (s.userno.equals(u.userno)) s.superseded = true;
        for (Device d : new ArrayList<>(devices.values())) if (d.owner.equals(u.email)) removeDevice(d);
        keys.removeIf(k -> k.email.equals(u.email));
        links.keySet().removeIf(k -> k.startsWith(u.email + "\n"));
        users.remove(u.email);
        return "{}";
    }

    private static void checkPassword(User u, String passwd) {
        if (!u.hash.equals(hash(u.salt, passwd))) throw err("2020");
    }

    private Session auth(String token) {
        Session s = null;
        for (Session x : sessions) if (x.access.equals(token)) s = x;
        if (s == null) throw new ApiError(401, "1010");
        if (s.superseded) throw new ApiError(401, "1040");
        if (s.accessExp < System.currentTimeMillis()) throw new ApiError(401, "1030");
        return s;
    }

    private User me(String token) {
        return byNo(auth(token).userno);
    }

    private User byNo(String userno) {
        for (User u : users.values()) if (u.userno.equals(userno)) return u;
        throw new ApiError(401, "1010");
    }

    private void rotate(Session s) {
        long now = System.currentTimeMillis();
        s.access = hex(random(16));
        s.refresh = hex(random(16));
        s.accessExp = now + ACCESS_TTL;
        s.refreshExp = now + REFRESH_TTL;
        newToken = s.access;
    }

    private static void setPassword(User u, String passwd) {
        u.salt = hex(random(8));
        u.hash = hash(u.salt, passwd);
    }

    // Devices

    private String register(User u, Map<String, String> a) {
        String serial = arg(a, "serialno").trim();
        if (serial.isEmpty()) throw err("9999");
        Device d = devices.get(serial);
        if (d != null && !"Y".equals(arg(a, "force"))) throw err("3000");
        if (d != null) removeDevice(d);
        d = new Device();
        d.serial = serial;
        do d.blename = "YL" + hex(random(3)).toUpperCase(); while (byBlename(d.blename) != null);
        d.cipherkey = random(16);
        d.signkey = random(16);
        d.mac = arg(a, "macaddr");
        d.regdt = gmt("yyyyMMddHHmmss");
        d.doorlockcd = newId();
        d.owner = u.email;
        devices.put(serial, d);
        links.put(u.email + "\n" + serial, new String[] {arg(a, "devicename"), arg(a, "devicegroup"), arg(a, "devicegroupsub")});
        Key k = new Key();
        k.keyno = newId();
        k.serial = serial;
        k.email = u.email;
        k.username = "Me";
        k.userid = "";
        k.begin = gmt("yyyyMMddHHmm");
        k.end = UNLIMITED;
        keys.add(k);
        return obj("cipherkey", hex(d.cipherkey), "blename", d.blename, "signkey", hex(d.signkey));
    }

    /** The devices the user owns or holds an unexpired key for, as list entries. */
    private List<Map<String, String>> visible(User u) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Device d : devices.values()) {
            String authority = authority(u, d);
            if (authority == null) continue;
            String[] link = link(u.email, d);
            Map<String, String> m = new LinkedHashMap<>();
            m.put("doorlockcd", d.doorlockcd);
            m.put("serialno", d.serial);
            m.put("blename", d.blename);
            m.put("regdt", d.regdt);
            m.put("devicename", link[0]);
            m.put("authority", authority);
            m.put("devicegroup", link[1]);
            m.put("devicegroupsub", link[2]);
            list.add(m);
        }
        return list;
    }

    private String deviceList(User u) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> m : visible(u)) out.add(obj(m));
        return arr(out);
    }

    private String groupList(User u) {
        Map<String, Map<String, List<String>>> tree = new LinkedHashMap<>();
        for (Map<String, String> m : visible(u)) {
            tree.computeIfAbsent(m.get("devicegroup"), g -> new LinkedHashMap<>())
                .computeIfAbsent(m.get("devicegroupsub"), g -> new ArrayList<>()).add(obj(m));
        }
        List<String> groups = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<String>>> g : tree.entrySet()) {
            List<String> subs = new ArrayList<>();
            for (Map.Entry<String, List<String>> s : g.getValue().entrySet()) {
                subs.add("{\"iKeyGroupInfo\":" + str(s.getKey()) + ",\"iKeyInfo\":" + arr(s.getValue()) + "}");
            }
            groups.add("{\"iKeyMainGroupInfo\":" + str(g.getKey()) + ",\"iKeyGroupInfo\":" + arr(subs) + "}");
        }
        return arr(groups);
    }

    private String modify(User u, String serial, Map<String, String> a) {
        Device d = devices.get(serial);
        if (d == null || authority(u, d) == null) throw err("3010");
        links.put(u.email + "\n" + serial, new String[] {arg(a, "devicename"), arg(a, "devicegroup"), arg(a, "devicegroupsub")});
        return "{}";
    }

    private String deleteDevice(User u, String serial) {
        Device d = devices.get(serial);
        if (d == null || authority(u, d) == null) throw err("3010");
        if (d.owner.equals(u.email)) {
            removeDevice(d);
        } else {
            keys.removeIf(k -> k.serial.equals(serial) && k.email.equals(u.email));
            links.remove(u.email + "\n" + serial);
        }
        return "{}";
    }

    private String authority(User u, Device d) {
        if (d.owner.equals(u.email)) return "OWNER";
        for (Key k : keys) if (k.serial.equals(d.serial) && k.email.equals(u.email) && !expired(k)) return "USER";
        return null;
    }

    /** The user's own name and groups for the device; a key holder who set none sees the owner's name. */
    private String[] link(String email, Device d) {
        String[] link = links.get(email + "\n" + d.serial);
        if (link != null) return link;
        String[] owner = links.get(d.owner + "\n" + d.serial);
        return new String[] {owner == null ? "" : owner[0], "", ""};
    }

    private void removeDevice(Device d) {
        devices.remove(d.serial);
        keys.removeIf(k -> k.serial.equals(d.serial));
        links.keySet().removeIf(k -> k.endsWith("\n" + d.serial));
        logs.removeIf(l -> l.get("serialno").equals(d.serial));
    }

    private Device owned(User u, String serial) {
        Device d = devices.get(serial.trim());
        if (d == null) throw err("3010");
        if (!d.owner.equals(u.email)) throw err("4030");
        return d;
    }

    private Device byBlename(String blename) {
        for (Device d : devices.values()) if (d.blename.equals(blename)) return d;
        return null;
    }

    // Mobile keys

    private String keyList(User u, String serial, boolean expired) {
        Device d = owned(u, serial);
        List<String> out = new ArrayList<>();
        for (Key k : keys) {
            if (k.serial.equals(d.serial) && expired(k) == expired) {
                out.add(obj("keyno", k.keyno, "email", k.email, "username", k.username, "bvaliddt", k.begin, "evaliddt", k.end));
            }
        }
        return arr(out);
    }

    private String issue(User u, Map<String, String> a) {
        Device d = owned(u, arg(a, "serialno"));
        String email = arg(a, "email").trim();
        if (!email.matches(EMAIL)) throw err("1000");
        String begin = arg(a, "bvaliddt");
        String end = arg(a, "evaliddt");
        if (!date(begin) || !date(end) || begin.compareTo(end) > 0 || end.compareTo(gmt("yyyyMMddHHmm")) < 0) throw err("4020");
        Key k = key(d, email);
        if ("true".equals(arg(a, "extend"))) {
            if (k == null) throw err("4000");
        } else {
            if (k != null && !expired(k)) throw err("4010");
            if (k != null) keys.remove(k);
            k = new Key();
            k.keyno = newId();
            k.serial = d.serial;
            k.email = email;
            k.username = arg(a, "username");
            k.userid = arg(a, "userid");
            keys.add(k);
        }
        k.begin = begin;
        k.end = end;
        return "{}";
    }

    private String invalidate(User u, Map<String, String> a) {
        Device d = owned(u, arg(a, "serialno"));
        String email = arg(a, "email");
        if (email.equals(d.owner)) throw err("4030");
        if (!keys.removeIf(k -> k.serial.equals(d.serial) && k.email.equals(email))) throw err("4000");
        links.remove(email + "\n" + d.serial);
        return "{}";
    }

    private String download(User u, String blename) {
        Device d = byBlename(blename);
        Key k = d == null ? null : key(d, u.email);
        String now = gmt("yyyyMMddHHmm");
        if (k == null || k.begin.compareTo(now) > 0 || k.end.compareTo(now) < 0) throw err("404");
        try {
            // The key record encrypted with the device's cipher key, signed with its sign key.
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(d.cipherkey, "AES"));
            byte[] mobilekey = c.doFinal((k.keyno + "|" + k.email + "|" + k.begin + "|" + k.end).getBytes(StandardCharsets.UTF_8));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(d.signkey, "HmacSHA256"));
            return obj("mobilekey", Base64.getEncoder().encodeToString(mobilekey), "sign", hex(mac.doFinal(mobilekey)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Key key(Device d, String email) {
        for (Key k : keys) if (k.serial.equals(d.serial) && k.email.equals(email)) return k;
        return null;
    }

    /** The end minute is included. */
    private static boolean expired(Key k) {
        return k.end.compareTo(gmt("yyyyMMddHHmm")) < 0;
    }

    // Logs

    private String addLogs(User u, String list) {
        for (Map<String, String> e : parseList(list)) {
            Device d = byBlename(e.get("blename"));
            String eventdt = e.get("eventdt");
            if (d == null || eventdt == null || !eventdt.matches("\\d{14}")) continue;
            String email = e.getOrDefault("email", u.email);
            Key k = key(d, email);
            User holder = users.get(email);
            Map<String, String> log = new LinkedHashMap<>();
            log.put("serialno", d.serial);
            log.put("devicename", link(d.owner, d)[0]);
            log.put("eventdt", eventdt);
            log.put("action", e.getOrDefault("action", ""));
            log.put("result", e.getOrDefault("result", ""));
            log.put("username", k != null ? k.username : holder != null ? holder.username : "");
            log.put("email", email);
            logs.add(log);
        }
        return "{}";
    }

    private String logList(User u, Map<String, String> a) {
        Device d = owned(u, arg(a, "serialno"));
        String begin = arg(a, "begindt");
        String end = arg(a, "enddt");
        List<String> out = new ArrayList<>();
        for (Map<String, String> l : logs) {
            String t = l.get("eventdt");
            if (l.get("serialno").equals(d.serial) && t.compareTo(begin) >= 0 && t.compareTo(end) <= 0) out.add(obj(l));
        }
        return arr(out);
    }

    // Helpers

    private static ApiError err(String code) {
        return new ApiError(400, code);
    }

    private static String arg(Map<String, String> a, String name) {
        String v = a.get(name);
        return v == null ? "" : v;
    }

    private String newId() {
        return String.valueOf(++seq);
    }

    private static String gmt(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** A real GMT date as yyyyMMddHHmm. */
    private static boolean date(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
        f.setLenient(false);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return s.matches("\\d{12}") && f.parse(s) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String hash(String salt, String passwd) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + passwd).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the pairs of a URL-encoded query or form body. */
    private static void form(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            into.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    // JSON, only as much as the app sends and reads

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static String obj(Map<String, String> m) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) fields.add(str(e.getKey()) + ":" + str(e.getValue()));
        return "{" + String.join(",", fields) + "}";
    }

    private static String obj(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return obj(m);
    }

    private static String arr(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    /** Parses a JSON array of flat objects; null values are left out, other scalars kept as text. */
    private static List<Map<String, String>> parseList(String s) {
        int[] i = {0};
        List<Map<String, String>> list = new ArrayList<>();
        if (nextChar(s, i) != '[') throw err("9999");
        char c = nextChar(s, i);
        while (c != ']') {
            if (c != '{') throw err("9999");
            Map<String, String> m = new LinkedHashMap<>();
            c = nextChar(s, i);
            while (c != '}') {
                if (c != '"') throw err("9999");
                String name = string(s, i);
                if (nextChar(s, i) != ':') throw err("9999");
                String value = value(s, i);
                if (value != null) m.put(name, value);
                c = nextChar(s, i);
                if (c == ',') c = nextChar(s, i);
                else if (c != '}') throw err("9999");
            }
            list.add(m);
            c = nextChar(s, i);
            if (c == ',') c = nextChar(s, i);
            else if (c != ']') throw err("9999");
        }
        return list;
    }

    /** The next non-blank character, consumed. */
    private static char nextChar(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
        return s.charAt(i[0]++);
    }

    private static String value(String s, int[] i) {
        if (nextChar(s, i) == '"') return string(s, i);
        int begin = i[0] - 1;
        while (i[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
        String v = s.substring(begin, i[0]);
        if (v.equals("null")) return null;
        if (!v.matches("true|false|-?[0-9][0-9.eE+-]*")) throw err("9999");
        return v;
    }

    /** A string's text, read from just after its opening quote. */
    private static String string(String s, int[] i) {
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i[0]++)) != '"'; ) {
            if (c == '\\') {
                c = s.charAt(i[0]++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16);
                    i[0] += 4;
                } else if ("bfnrt".indexOf(c) >= 0) {
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
