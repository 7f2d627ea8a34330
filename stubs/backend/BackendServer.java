/*
 * Stand-in for the app's REST backend (the server behind app/api/*.java) and for the chat server part
 * that the com.hyphenate stand-in talks to (paths chat/...). It keeps real state in memory, listens on
 * 127.0.0.1 only and answers JSON objects {"errcode":N, "data":...} in the shapes the managers parse;
 * an unknown access token gives errcode 401. Uploaded files are served back under files/<name>, beside
 * plain seed pages: banners, group buying (groupbuy.html, linking deal pages), about.html and story.html.
 * A friend request and its acceptance queue a contact event for the chat poll of the other user.
 * Start: java -cp <classes>:<android-all jar> backend.BackendServer [port]   (prints the base URL and page URLs)
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer implements HttpHandler {

    /** Salt of the chat password: md5 lowercase hex of (user id + this). */
    private static final String CHAT_SECRET = "YOUR_EMCHAT_APP_SECRET";

    private static class Account {
        int id, sex = 1, age = 22;
        String phone, password, token, username = "", avatar = "", selfIntro = "";
        final Set<Integer> friends = new HashSet<>();
    }

    private static class FriendRequest {
        int id, from, to, status = 1; // 1 pending, 2 accepted
        String time;
    }

    private static class Group {
        int id, owner;
        String emId, name, description, createdAt;
        final Set<Integer> members = new LinkedHashSet<>(), blocked = new LinkedHashSet<>(); // members holds the owner too
    }

    private static class Tweet {
        int id, user;
        String content, time;
        final List<String> images = new ArrayList<>();
        final List<Comment> comments = new ArrayList<>();
    }

    private static class Comment {
        int id, user;
        Comment parent;
        String content, time;
    }

    private static class Notice {
        int id, user, from, tweetId;
        String content, time;
        boolean read;
    }

    private static class Project {
        int id, owner, tagId, target, raised, supporters;
        String title, thumb, brief, description, createdAt;
    }

    /** A project tag, or a welfare item (fund or wish) with its tag fields (name, icon) and detail. */
    private static class Item {
        int id, money;
        boolean fund;
        String name, icon, title, time, brief, usage, description;
    }

    private static class TimeSheet {
        int id, user;
        double duration;
        String title, content, createdAt;
    }

    private static class StoredFile {
        final byte[] bytes;
        final String type;

        StoredFile(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** A bad or missing parameter: answered with errcode 400. */
    private static class Bad extends RuntimeException {
        Bad(String msg) {
            super(msg);
        }
    }

    private static class Req {
        String method;
        String[] seg;
        JSONObject json;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>(), fileTypes = new HashMap<>();
        final Map<String, byte[]> fileBytes = new HashMap<>();

        String s(String k) {
            String v = params.get(k);
            return v == null && json != null && json.has(k) && !json.isNull(k) ? json.optString(k) : v;
        }

        String s(String k, String def) {
            String v = s(k);
            return v == null ? def : v;
        }

        int i(String k) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (RuntimeException e) {
                throw new Bad("bad or missing " + k);
            }
        }

        int i(String k, int def) {
            return s(k) == null ? def : i(k);
        }

        String seg(int n) {
            return n < seg.length ? seg[n] : "";
        }

        boolean is(String m) {
            return method.equals(m);
        }
    }

    private final HttpServer server;
    private final String baseUrl;
    private final Random random = new Random();
    private int nextId = 1; // one sequence for every record, so ids grow with creation time

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final List<FriendRequest> requests = new ArrayList<>();
    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, Tweet> tweets = new LinkedHashMap<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Item> projectTags = new ArrayList<>();
    private final Map<Integer, Project> projects = new LinkedHashMap<>();
    private final JSONArray banners = new JSONArray();
    private final Map<Integer, Item> welfares = new LinkedHashMap<>();
    private final List<TimeSheet> timeSheets = new ArrayList<>();
    private final List<JSONObject> orders = new ArrayList<>(); // pay orders: never paid
    // chat part
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<Integer, String> liveSession = new HashMap<>();
    private final Set<String> replacedSessions = new HashSet<>();
    private final Map<Integer, List<JSONObject>> queues = new HashMap<>();

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        for (String page : new String[]{"groupbuy", "about", "story"}) {
            System.out.println(s.baseUrl() + "files/" + page + ".html");
        }
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        server.start();
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // ------------------------------ seed data ------------------------------

    private void seed() throws JSONException {
        String[] tags = {"助学", "扶贫", "医疗", "环保"};
        for (int i = 0; i < tags.length; i++) {
            Item t = new Item();
            t.id = id();
            t.name = tags[i];
            t.icon = image("tag" + i, i, tags.length);
            projectTags.add(t);
        }
        addProject(0, projectTags.get(0).id, "未来教育计划", 3000, 1250, 12, "为山区孩子添置课本和文具", "<p>我们的未来教育计划立足于现实……</p>");
        addProject(0, projectTags.get(3).id, "河岸植树", 5000, 800, 5, "在河岸种下一千棵树", "<p>每二十元种下一棵树。</p>");
        for (int i = 1; i <= 3; i++) {
            banners.put(obj("thumb", image("banner" + i, i, 3), "url", page("banner" + i, "公益活动 " + i, "")));
        }
        // the pages behind the settings gongyi.groupbuy.url, gongyi.about.url and gongyi.story.url
        page("groupbuy", "爱心团购", "<a href=\"" + page("deal1", "助农大米 5 斤", "¥25，每份捐出 2 元")
                + "\">助农大米 5 斤</a><br><a href=\"" + page("deal2", "山区蜂蜜 500 克", "¥38，每份捐出 3 元")
                + "\">山区蜂蜜 500 克</a>");
        page("about", "隐私政策", "我们只为提供服务而使用您的手机号和资料，不向第三方出售。");
        page("story", "应用故事", "公益从身边的小事开始：一群志愿者写下了这个应用。");
        String[] funds = {"助学金", "助老", "助残", "医疗救助", "灾害救援", "儿童关爱", "环境保护", "动物保护"};
        String[] wishes = {"一本新书", "一件冬衣", "一双球鞋", "一次春游", "一台电脑", "一个书包", "一套画笔", "一把吉他"};
        for (int i = 0; i < 16; i++) {
            Item w = new Item();
            w.id = id();
            w.fund = i < 8;
            w.name = w.fund ? funds[i] : wishes[i - 8];
            w.icon = image("welfare" + i, i, 16);
            w.title = (w.fund ? "基金：" : "心愿：") + w.name;
            w.time = now();
            w.brief = w.name + "，需要您的帮助";
            w.usage = "全部用于" + w.name;
            w.description = "<p>" + w.title + "</p>";
            w.money = 50 * (1 + i % 4);
            welfares.put(w.id, w);
        }
    }

    /** Stores a plain HTML page files/name.html with this title and body, and returns its URL. */
    private String page(String name, String title, String body) {
        files.put(name + ".html", new StoredFile(("<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"));
        return baseUrl + "files/" + name + ".html";
    }

    /** Stores a small solid-colour PNG (hue idx/count) and returns its URL. */
    private String image(String name, int idx, int count) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(idx / (float) count, 0.55f, 0.85f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        files.put(name + ".png", new StoredFile(out.toByteArray(), "image/png"));
        return baseUrl + "files/" + name + ".png";
    }

    private Project addProject(int owner, int tagId, String title, int target, int raised, int supporters,
                               String brief, String description) {
        Project p = new Project();
        p.id = id();
        p.owner = owner;
        p.tagId = tagId;
        p.title = title;
        p.target = target;
        p.raised = raised;
        p.supporters = supporters;
        p.brief = brief;
        p.description = description;
        p.thumb = image("project" + p.id, p.id % 7, 7);
        p.createdAt = now();
        projects.put(p.id, p);
        return p;
    }

    // ------------------------------ HTTP ------------------------------

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getRawPath();
            synchronized (this) {
                if (!path.startsWith("/v1/")) {
                    send(ex, 404, "application/json", err(404, "not found"));
                } else if (path.startsWith("/v1/files/") && ex.getRequestMethod().equals("GET")) {
                    StoredFile f = files.get(decode(path.substring(10)));
                    if (f == null) {
                        send(ex, 404, "application/json", err(404, "no such file"));
                    } else {
                        send(ex, 200, f.type, f.bytes);
                    }
                } else {
                    JSONObject out;
                    try {
                        out = route(parse(ex, path.substring(4), body));
                    } catch (Bad e) {
                        out = err(400, e.getMessage());
                    }
                    if (out == null) {
                        send(ex, 404, "application/json", err(404, "not found"));
                    } else {
                        send(ex, 200, "application/json", out);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, JSONObject json) throws IOException {
        send(ex, status, type + "; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            throw new Bad("bad encoding");
        }
    }

    private static Req parse(HttpExchange ex, String path, byte[] body) {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.seg = path.split("/");
        for (int i = 0; i < r.seg.length; i++) {
            r.seg[i] = decode(r.seg[i]);
        }
        form(r.params, ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/")) {
            multipart(r, body, ex.getRequestHeaders().getFirst("Content-Type"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r.params, new String(body, StandardCharsets.UTF_8));
        } else if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                try {
                    r.json = new JSONObject(text);
                } catch (JSONException e) {
                    throw new Bad("bad JSON body");
                }
            }
        }
        return r;
    }

    private static void form(Map<String, String> into, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            } else if (!pair.isEmpty()) {
                into.put(decode(pair), "");
            }
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");

    private static void multipart(Req r, byte[] body, String contentType) {
        Matcher bm = BOUNDARY.matcher(contentType);
        if (!bm.find()) {
            throw new Bad("no multipart boundary");
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // skip the CRLF after the delimiter
            int next = indexOf(body, delim, start);
            int he = indexOf(body, headEnd, start);
            if (next < 0 || he < 0 || he > next) {
                break;
            }
            String head = new String(body, start, he - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, he + 4, Math.max(he + 4, next - 2));
            Matcher name = PART_NAME.matcher(head), file = FILE_NAME.matcher(head), type = PART_TYPE.matcher(head);
            if (name.find()) {
                if (file.find()) {
                    r.fileNames.put(name.group(1), file.group(1));
                    r.fileBytes.put(name.group(1), content);
                    r.fileTypes.put(name.group(1), type.find() ? type.group(1).trim() : "");
                } else {
                    r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------ routes ------------------------------

    /** Returns the answer, or null for an unknown route (HTTP 404). */
    private JSONObject route(Req r) throws JSONException {
        String area = r.seg(0);
        if (area.equals("auth")) {
            return auth(r);
        } else if (area.equals("chat")) {
            return chat(r);
        } else if (area.equals("upload")) {
            return upload(r);
        }
        Account me = me(r);
        if (me == null) {
            return err(401, "invalid access token");
        }
        switch (area) {
            case "user":
                return user(r, me);
            case "friends":
                return friends(r, me);
            case "chat-groups":
                return groups(r, me);
            case "tweets":
                return tweets(r, me);
            case "projects":
                return projects(r, me);
            case "welfares":
                return welfares(r, me);
            case "time-sheets":
                return timeSheets(r, me);
            default:
                return null;
        }
    }

    private Account me(Req r) {
        Integer id = tokens.get(r.s("access_token", ""));
        return id == null ? null : accounts.get(id);
    }

    private JSONObject auth(Req r) throws JSONException {
        String op = r.seg(1);
        if (op.equals("query")) {
            return me(r) != null ? ok(null) : err(401, "invalid access token");
        }
        String phone = r.s("phone", "").trim(), pwd = r.s("password", "");
        if (phone.isEmpty()) {
            throw new Bad("phone required");
        }
        Account acc = null;
        for (Account a : accounts.values()) {
            if (a.phone.equals(phone)) {
                acc = a;
            }
        }
        switch (op) {
            case "phone":
                return acc == null ? ok(null) : err(422, "phone already registered");
            case "register":
                if (acc != null) {
                    return err(422, "phone already registered");
                }
                if (pwd.isEmpty()) {
                    throw new Bad("password required");
                }
                acc = new Account();
                acc.id = id();
                acc.phone = phone;
                acc.password = pwd;
                accounts.put(acc.id, acc);
                return ok(newToken(acc));
            case "login":
                if (acc == null || !acc.password.equals(pwd)) {
                    return err(403, "wrong phone or password");
                }
                return ok(newToken(acc));
            case "reset-pwd":
                if (acc == null) {
                    return err(404, "no such user");
                }
                if (pwd.isEmpty()) {
                    throw new Bad("password required");
                }
                acc.password = pwd;
                tokens.remove(acc.token);
                acc.token = null;
                return ok(null);
            default:
                return null;
        }
    }

    /** A login: the user's previous token stops working. */
    private JSONObject newToken(Account acc) throws JSONException {
        tokens.remove(acc.token);
        acc.token = hex(16);
        tokens.put(acc.token, acc.id);
        return obj("user_id", acc.id, "access_token", acc.token);
    }

    private JSONObject upload(Req r) throws JSONException {
        String op = r.seg(1);
        if (op.equals("token") && r.is("GET")) {
            String token = hex(16);
            uploadTokens.add(token);
            return ok(obj("token", token));
        } else if (op.equals("test") && r.is("POST")) {
            if (!uploadTokens.contains(r.s("token", ""))) {
                return err(403, "bad upload token");
            }
            return ok(obj("avatar", obj("avatar", store(r))));
        }
        return null;
    }

    /** Stores the multipart part "file" and returns its URL. */
    private String store(Req r) {
        byte[] bytes = r.fileBytes.get("file");
        if (bytes == null) {
            throw new Bad("file required");
        }
        String orig = r.fileNames.get("file").toLowerCase(Locale.ROOT);
        String ext = orig.lastIndexOf('.') >= 0 ? orig.substring(orig.lastIndexOf('.')) : "";
        ext = ext.matches("\\.[a-z0-9]{1,5}") ? ext : "";
        String name = "f" + id() + ext;
        String type = r.fileTypes.get("file");
        if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            type = "image/jpeg";
        } else if (ext.equals(".png") || ext.equals(".gif") || ext.equals(".webp")) {
            type = "image/" + ext.substring(1);
        } else if (ext.equals(".amr") || ext.equals(".mp3") || ext.equals(".aac")) {
            type = "audio/" + (ext.equals(".mp3") ? "mpeg" : ext.substring(1));
        } else if (type.isEmpty() || type.contains("*")) {
            type = "application/octet-stream";
        }
        files.put(name, new StoredFile(bytes, type));
        return baseUrl + "files/" + name;
    }

    private JSONObject user(Req r, Account me) throws JSONException {
        String op = r.seg(1);
        if (op.equals("info") && r.is("GET")) {
            return ok(member(me).put("phone", me.phone));
        } else if (op.equals("update") && r.is("POST")) {
            if (r.s("sex") != null && r.i("sex") != 1 && r.i("sex") != 2) {
                throw new Bad("sex must be 1 or 2");
            }
            if (r.i("age", 0) < 0) {
                throw new Bad("bad age");
            }
            me.sex = r.i("sex", me.sex);
            me.age = r.i("age", me.age);
            me.username = r.s("username", me.username);
            me.selfIntro = r.s("self_intro", me.selfIntro);
            me.avatar = r.s("avatar", me.avatar);
            return ok(null);
        } else if (op.equals("projects") && r.is("POST")) {
            List<Project> mine = new ArrayList<>();
            for (Project p : newest(projects.values())) {
                if (p.owner == me.id) {
                    mine.add(p);
                }
            }
            return ok(projectArray(page(mine, r, 0, 20)));
        } else if (r.seg(2).equals("profile") && r.is("GET")) {
            Account u = accounts.get(toInt(op));
            return u == null ? err(404, "no such user") : ok(member(u));
        }
        return null;
    }

    private JSONObject friends(Req r, Account me) throws JSONException {
        String op = r.seg(1);
        if (op.isEmpty() && r.is("GET")) {
            TreeMap<String, List<Account>> byLetter = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.equals(b) ? 0 : a.equals("#") ? 1 : b.equals("#") ? -1 : a.compareTo(b);
                }
            });
            for (int id : me.friends) {
                Account f = accounts.get(id);
                String letter = initial(f.username);
                if (!byLetter.containsKey(letter)) {
                    byLetter.put(letter, new ArrayList<Account>());
                }
                byLetter.get(letter).add(f);
            }
            JSONObject data = new JSONObject();
            for (Map.Entry<String, List<Account>> e : byLetter.entrySet()) {
                Collections.sort(e.getValue(), new Comparator<Account>() {
                    @Override
                    public int compare(Account a, Account b) {
                        int c = a.username.compareToIgnoreCase(b.username);
                        return c != 0 ? c : a.id - b.id;
                    }
                });
                JSONArray arr = new JSONArray();
                for (Account f : e.getValue()) {
                    arr.put(member(f));
                }
                data.put(e.getKey(), arr);
            }
            return ok(data);
        } else if (op.equals("requests") && r.is("GET")) {
            JSONArray arr = new JSONArray();
            for (FriendRequest q : newest(requests)) {
                if (q.to == me.id) {
                    arr.put(obj("id", q.id, "time", q.time, "status", q.status, "from", member(accounts.get(q.from))));
                }
            }
            return ok(arr);
        } else if (op.equals("requests") && r.is("POST")) {
            Account to = accounts.get(r.i("user_id"));
            if (to == null) {
                return err(404, "no such user");
            }
            if (to == me || me.friends.contains(to.id) || pending(me.id, to.id) != null) {
                return err(422, "already friends or already requested");
            }
            FriendRequest q = new FriendRequest();
            q.id = id();
            q.from = me.id;
            q.to = to.id;
            q.time = now();
            requests.add(q);
            queue(to.id, obj("contact", "invited", "from", String.valueOf(me.id), "reason", ""));
            return ok(obj("id", q.id));
        } else if (op.equals("accept") && r.is("POST")) {
            int reqId = r.i("request_id");
            FriendRequest q = null;
            for (FriendRequest x : requests) {
                if (x.id == reqId && x.to == me.id && x.status == 1) {
                    q = x;
                }
            }
            if (q == null) {
                return err(422, "no pending request");
            }
            q.status = 2;
            FriendRequest back = pending(me.id, q.from);
            if (back != null) {
                back.status = 2;
            }
            me.friends.add(q.from);
            accounts.get(q.from).friends.add(me.id);
            queue(q.from, obj("contact", "agreed", "from", String.valueOf(me.id)));
            return ok(null);
        } else if (op.equals("fire") && r.is("POST")) {
            int other = r.i("user_id");
            if (!me.friends.remove(other)) {
                return err(403, "not friends");
            }
            accounts.get(other).friends.remove(me.id);
            return ok(null);
        } else if (op.equals("search") && r.is("GET")) {
            String q = r.s("query", "").trim().toLowerCase(Locale.ROOT);
            JSONArray arr = new JSONArray();
            for (Account a : accounts.values()) {
                if (!q.isEmpty() && a != me && (a.phone.contains(q) || a.username.toLowerCase(Locale.ROOT).contains(q))) {
                    arr.put(member(a).put("phone", a.phone));
                }
            }
            return ok(arr);
        }
        return null;
    }

    private FriendRequest pending(int from, int to) {
        for (FriendRequest q : requests) {
            if (q.from == from && q.to == to && q.status == 1) {
                return q;
            }
        }
        return null;
    }

    /** Index letter of a name: its ASCII letter upper-cased, '#' otherwise. */
    private static String initial(String name) {
        char c = name == null || name.isEmpty() ? '#' : Character.toUpperCase(name.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    private JSONObject groups(Req r, Account me) throws JSONException {
        if (r.seg.length == 1 && r.is("GET")) {
            JSONArray arr = new JSONArray();
            for (Group g : newest(groups.values())) {
                if (g.members.contains(me.id)) {
                    arr.put(simpleGroup(g));
                }
            }
            return ok(arr);
        } else if (r.seg.length == 1 && r.is("POST")) {
            Group g = new Group();
            g.name = r.s("name", "").trim();
            if (g.name.isEmpty()) {
                throw new Bad("name required");
            }
            g.members.add(me.id);
            for (String m : r.s("member_ids", "").split(",")) {
                if (!m.trim().isEmpty()) {
                    if (!accounts.containsKey(toInt(m.trim()))) {
                        return err(404, "no such user " + m);
                    }
                    g.members.add(toInt(m.trim()));
                }
            }
            g.id = id();
            g.emId = String.valueOf(100000 + g.id);
            g.owner = me.id;
            g.description = r.s("description", "");
            g.createdAt = now();
            groups.put(g.id, g);
            return ok(simpleGroup(g));
        } else if (r.seg.length == 2) {
            Group g = null;
            for (Group x : groups.values()) {
                if (x.emId.equals(r.seg(1))) {
                    g = x;
                }
            }
            if (g == null) {
                return err(404, "group dissolved");
            } else if (r.is("GET")) {
                JSONObject data = simpleGroup(g).put("owner", member(accounts.get(g.owner)));
                JSONArray members = new JSONArray();
                for (int id : g.members) {
                    members.put(member(accounts.get(id)));
                }
                return ok(data.put("members", members));
            } else if (r.is("DELETE")) {
                if (g.owner != me.id) {
                    return err(403, "only the owner may dissolve the group");
                }
                groups.remove(g.id);
                return ok(null);
            }
        } else if (r.seg.length == 3) {
            Group g = groups.get(toInt(r.seg(1)));
            String op = r.seg(2);
            if (g == null) {
                return err(404, "group dissolved");
            } else if (op.equals("blockers") && r.is("GET")) {
                JSONArray users = new JSONArray();
                for (int id : g.blocked) {
                    users.put(String.valueOf(id));
                }
                return ok(obj("users", users));
            } else if (op.equals("check-block") && r.is("POST")) {
                return ok(obj("blocked", g.blocked.contains(r.i("user_id")) ? 1 : 0));
            } else if ((op.equals("block") || op.equals("unblock")) && r.is("POST")) {
                int uid = r.i("user_id");
                if (g.owner != me.id) {
                    return err(403, "only the owner may mute");
                }
                if (op.equals("unblock")) {
                    g.blocked.remove(uid);
                } else if (!g.members.contains(uid) || uid == g.owner) {
                    return err(422, "not a mutable member");
                } else {
                    g.blocked.add(uid);
                }
                return ok(null);
            }
        }
        return null;
    }

    private JSONObject simpleGroup(Group g) throws JSONException {
        return obj("id", g.id, "created_at", g.createdAt, "is_official", 0, "name", g.name,
                "user_count", g.members.size(), "description", g.description, "easemob_group_id", g.emId);
    }

    private JSONObject tweets(Req r, Account me) throws JSONException {
        String op = r.seg(1);
        if (r.seg.length == 1 && r.is("GET")) {
            List<Tweet> feed = new ArrayList<>();
            for (Tweet t : newest(tweets.values())) {
                if (t.user == me.id || me.friends.contains(t.user)) {
                    feed.add(t);
                }
            }
            JSONArray arr = new JSONArray();
            for (Tweet t : page(feed, r, 1, 20)) {
                arr.put(tweet(t));
            }
            return ok(arr);
        } else if (r.seg.length == 1 && r.is("POST")) {
            Tweet t = new Tweet();
            t.content = r.s("content", "");
            JSONArray album = r.json == null ? null : r.json.optJSONArray("album");
            for (int i = 0; album != null && i < album.length(); i++) {
                JSONObject a = album.optJSONObject(i);
                if (a != null && !a.optString("url").isEmpty()) {
                    t.images.add(a.optString("url"));
                }
            }
            if (t.content.isEmpty() && t.images.isEmpty()) {
                throw new Bad("content or album required");
            }
            t.id = id();
            t.user = me.id;
            t.time = now();
            tweets.put(t.id, t);
            return ok(obj("id", t.id));
        } else if (op.equals("news") && r.is("GET")) {
            int last = r.i("last_tweet", -1);
            Tweet latest = null;
            for (Tweet t : tweets.values()) {
                if (t.id > last && me.friends.contains(t.user)) {
                    latest = t;
                }
            }
            int friendRequests = 0, unread = 0;
            for (FriendRequest q : requests) {
                friendRequests += q.to == me.id && q.status == 1 ? 1 : 0;
            }
            for (Notice n : notices) {
                unread += n.user == me.id && !n.read ? 1 : 0;
            }
            JSONObject data = obj("friend_requests", friendRequests, "comment_new", unread);
            if (latest != null) {
                data.put("new_tweet", obj("user_id", latest.user, "avatar", accounts.get(latest.user).avatar));
            }
            return ok(data);
        } else if (op.equals("notifications") && r.is("GET")) {
            int read = r.i("read", -1);
            List<Notice> list = new ArrayList<>();
            for (Notice n : newest(notices)) {
                if (n.user == me.id && (read == -1 || n.read == (read == 1))) {
                    list.add(n);
                }
            }
            JSONArray arr = new JSONArray();
            for (Notice n : page(list, r, 1, 20)) {
                Account from = accounts.get(n.from);
                arr.put(obj("id", n.id, "tweet_id", n.tweetId, "user_id", n.from, "username", from.username,
                        "avatar", from.avatar, "content", n.content, "time", n.time, "read", n.read ? 1 : 0));
                n.read = true; // listed once, then read
            }
            return ok(arr);
        }
        int id = toInt(op);
        Tweet t = tweets.get(id);
        if (r.seg.length == 2 && (r.is("GET") || r.is("DELETE"))) {
            if (t == null) {
                return err(404, "no such tweet");
            } else if (r.is("GET")) {
                return ok(tweet(t));
            } else if (t.user != me.id) {
                return err(403, "not your tweet");
            }
            tweets.remove(id);
            for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
                if (it.next().tweetId == id) {
                    it.remove();
                }
            }
            return ok(null);
        } else if (r.seg(2).equals("comment") && r.is("POST")) {
            if (t == null) {
                return err(404, "no such tweet");
            }
            Comment c = new Comment();
            c.content = r.s("content", "").trim();
            if (c.content.isEmpty()) {
                throw new Bad("content required");
            }
            if (r.s("parent_id") != null) {
                int parentId = r.i("parent_id");
                for (Comment x : t.comments) {
                    if (x.id == parentId) {
                        c.parent = x;
                    }
                }
                if (c.parent == null) {
                    return err(404, "no such comment");
                }
            }
            c.id = id();
            c.user = me.id;
            c.time = now();
            t.comments.add(c);
            notice(t.user, me.id, t.id, c.content);
            if (c.parent != null && c.parent.user != t.user) {
                notice(c.parent.user, me.id, t.id, c.content);
            }
            return ok(obj("id", c.id));
        } else if (r.seg(2).equals("comment") && r.is("DELETE")) {
            for (Tweet x : tweets.values()) {
                for (Comment c : x.comments) {
                    if (c.id == id) {
                        if (c.user != me.id && x.user != me.id) {
                            return err(403, "not your comment");
                        }
                        x.comments.remove(c);
                        return ok(null);
                    }
                }
            }
            return err(404, "no such comment");
        }
        return null;
    }

    private void notice(int user, int from, int tweetId, String content) {
        if (user != from) {
            Notice n = new Notice();
            n.id = id();
            n.user = user;
            n.from = from;
            n.tweetId = tweetId;
            n.content = content;
            n.time = now();
            notices.add(n);
        }
    }

    private JSONObject tweet(Tweet t) throws JSONException {
        JSONArray images = new JSONArray(), comments = new JSONArray();
        for (String url : t.images) {
            images.put(obj("url", url));
        }
        for (Comment c : t.comments) {
            JSONObject jc = obj("id", c.id, "content", c.content, "time", c.time, "user", member(accounts.get(c.user)));
            if (c.parent != null) {
                jc.put("parent", obj("id", c.parent.id, "user", member(accounts.get(c.parent.user))));
            }
            comments.put(jc);
        }
        return obj("id", t.id, "time", t.time, "content", t.content, "images", images,
                "user", member(accounts.get(t.user)), "comments", comments);
    }

    private JSONObject projects(Req r, Account me) throws JSONException {
        String op = r.seg(1);
        if (r.seg.length == 1 && r.is("GET")) {
            int tag = r.i("tag", -1);
            List<Project> list = new ArrayList<>();
            for (Project p : newest(projects.values())) {
                if (tag == -1 || p.tagId == tag) {
                    list.add(p);
                }
            }
            return ok(projectArray(list));
        } else if (r.seg.length == 1 && r.is("POST")) {
            String title = r.s("title", "").trim();
            int tagId = r.i("tag_id"), target = r.i("target_amount");
            if (title.isEmpty() || target <= 0 || tag(tagId) == null) {
                throw new Bad("title, tag_id and a positive target_amount required");
            }
            Project p = addProject(me.id, tagId, title, target, 0, 0, r.s("brief", ""), r.s("description", ""));
            p.thumb = r.s("thumb", p.thumb);
            return ok(project(p));
        } else if (op.equals("tags") && r.is("GET")) {
            JSONArray arr = new JSONArray();
            for (Item t : projectTags) {
                int count = 0;
                for (Project p : projects.values()) {
                    count += p.tagId == t.id ? 1 : 0;
                }
                arr.put(obj("id", t.id, "name", t.name, "icon", t.icon, "project_count", count));
            }
            return ok(arr);
        }
        Project p = projects.get(toInt(op));
        if (p == null) {
            return err(404, "no such project");
        } else if (r.seg.length == 2 && r.is("GET")) {
            return ok(project(p));
        } else if (r.seg(2).equals("pay") && r.is("POST")) {
            return payOrder(r, me, "project", p.id);
        }
        return null;
    }

    private Item tag(int id) {
        for (Item t : projectTags) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private JSONArray projectArray(List<Project> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Project p : list) {
            arr.put(project(p));
        }
        return arr;
    }

    private JSONObject project(Project p) throws JSONException {
        return obj("id", p.id, "title", p.title, "tag_id", p.tagId, "tag_name", tag(p.tagId).name, "brief", p.brief,
                "description", p.description, "thumb", p.thumb, "target_amount", money(p.target),
                "raised_amount", money(p.raised), "support_user_count", p.supporters, "created_at", p.createdAt,
                "rate", String.format(Locale.ROOT, "%.2f%%", p.raised * 100.0 / p.target));
    }

    private static String money(int yuan) {
        return yuan + ".00";
    }

    /** A pay order: records it unpaid and hands out prepay keys. Nothing is ever paid. */
    private JSONObject payOrder(Req r, Account me, String kind, int targetId) throws JSONException {
        int amount = r.i("amount");
        if (amount <= 0 || r.i("pay_method") != 1) {
            throw new Bad("pay_method 1 and a positive amount required");
        }
        String tradeNo = "T" + System.currentTimeMillis() + id();
        orders.add(obj("trade_no", tradeNo, "user", me.id, "kind", kind, "target", targetId, "amount", amount,
                "paid", false));
        String prepay = "wx" + hex(14), nonce = hex(16);
        long ts = System.currentTimeMillis() / 1000;
        String partner = "1000000000";
        String sign = md5("appid=YOUR_WX_APP_ID&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
                + "&prepayid=" + prepay + "&timestamp=" + ts).toUpperCase(Locale.ROOT);
        return ok(obj("appid", "YOUR_WX_APP_ID", "partnerid", partner, "prepayid", prepay, "noncestr", nonce,
                "timestamp", ts, "package", "Sign=WXPay", "sign", sign, "trade_no", tradeNo));
    }

    private JSONObject welfares(Req r, Account me) throws JSONException {
        String op = r.seg(1);
        if (op.equals("banner") && r.is("GET")) {
            return ok(banners);
        } else if (op.equals("tags") && r.is("GET")) {
            JSONArray funds = new JSONArray(), wishes = new JSONArray();
            for (Item w : welfares.values()) {
                (w.fund ? funds : wishes).put(obj("id", w.id, "name", w.name, "icon", w.icon));
            }
            return ok(obj("fund", funds, "wish", wishes));
        }
        Item w = welfares.get(toInt(op));
        if (w == null) {
            return err(404, "no such welfare item");
        } else if (r.seg.length == 2 && r.is("GET")) {
            JSONObject data = obj("id", w.id, "title", w.title, "time", w.time, "brief", w.brief, "description", w.description);
            return ok(w.fund ? data.put("usage", w.usage).put("money", String.valueOf(w.money)) : data);
        } else if (r.seg(2).equals("pay") && r.is("POST")) {
            return payOrder(r, me, "welfare", w.id);
        }
        return null;
    }

    private JSONObject timeSheets(Req r, Account me) throws JSONException {
        if (r.seg.length != 1) {
            return null;
        } else if (r.is("GET")) {
            List<TimeSheet> mine = new ArrayList<>();
            for (TimeSheet s : newest(timeSheets)) {
                if (s.user == me.id) {
                    mine.add(s);
                }
            }
            JSONArray arr = new JSONArray();
            for (TimeSheet s : page(mine, r, 1, 20)) {
                arr.put(obj("id", s.id, "title", s.title, "duration", hours(s.duration), "content", s.content,
                        "created_at", s.createdAt));
            }
            return ok(arr);
        } else if (r.is("POST")) {
            TimeSheet s = new TimeSheet();
            s.title = r.s("title", "").trim();
            try {
                s.duration = Double.parseDouble(r.s("duration", ""));
            } catch (NumberFormatException e) {
                throw new Bad("bad duration");
            }
            if (s.title.isEmpty() || !(s.duration > 0 && s.duration <= 24)) {
                throw new Bad("title and a duration of (0, 24] hours required");
            }
            s.id = id();
            s.user = me.id;
            s.content = r.s("content", "");
            s.createdAt = now();
            timeSheets.add(s);
            return ok(obj("id", s.id));
        }
        return null;
    }

    private static String hours(double h) {
        return BigDecimal.valueOf(h).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /** The user object: {id, username, profile:{sex, age, avatar, self_intro, hours}}. */
    private JSONObject member(Account a) throws JSONException {
        double total = 0;
        for (TimeSheet s : timeSheets) {
            total += s.user == a.id ? s.duration : 0;
        }
        return obj("id", a.id, "username", a.username, "profile", obj("sex", a.sex, "age", a.age,
                "avatar", a.avatar, "self_intro", a.selfIntro, "hours", hours(total)));
    }

    // ------------------------------ chat part ------------------------------

    private JSONObject chat(Req r) throws JSONException {
        String op = r.seg(1);
        if (op.equals("login") && r.is("POST")) {
            Account acc = accounts.get(toInt(r.s("username", "")));
            if (acc == null || !md5(acc.id + CHAT_SECRET).equals(r.s("password"))) {
                return err(401, "wrong username or password");
            }
            String old = liveSession.get(acc.id);
            if (old != null) {
                sessions.remove(old);
                replacedSessions.add(old);
            }
            String sid = hex(16);
            sessions.put(sid, acc.id);
            liveSession.put(acc.id, sid);
            return ok(obj("session", sid));
        }
        String sid = r.s("session", "");
        Integer uid = sessions.get(sid);
        if (op.equals("logout") && r.is("POST")) {
            if (uid != null) {
                sessions.remove(sid);
                liveSession.remove(uid);
            }
            replacedSessions.remove(sid);
            return ok(null);
        } else if (replacedSessions.contains(sid)) {
            return err(206, "logged in on another device");
        } else if (uid == null) {
            return err(401, "unknown session");
        } else if (op.equals("poll") && r.is("GET")) {
            List<JSONObject> queue = queues.remove(uid);
            return ok(new JSONArray(queue == null ? new ArrayList<JSONObject>() : queue));
        } else if (op.equals("groups") && r.is("GET")) {
            JSONArray arr = new JSONArray();
            for (Group g : groups.values()) {
                if (g.members.contains(uid)) {
                    JSONArray members = new JSONArray();
                    for (int id : g.members) {
                        members.put(String.valueOf(id));
                    }
                    arr.put(obj("group_id", g.emId, "name", g.name, "description", g.description,
                            "owner", String.valueOf(g.owner), "members", members));
                }
            }
            return ok(arr);
        } else if (op.equals("file") && r.is("POST")) {
            return ok(obj("url", store(r)));
        } else if (op.equals("send") && r.is("POST")) {
            JSONObject m;
            try {
                m = new JSONObject(r.s("message", ""));
            } catch (JSONException e) {
                throw new Bad("bad message JSON");
            }
            long time = System.currentTimeMillis();
            m.put("from", String.valueOf(uid)).put("time", time);
            if (m.optString("msg_id").isEmpty()) {
                m.put("msg_id", hex(12));
            }
            String to = m.optString("to");
            if ("GroupChat".equals(m.optString("chat_type"))) {
                Group g = null;
                for (Group x : groups.values()) {
                    if (x.emId.equals(to)) {
                        g = x;
                    }
                }
                if (g == null) {
                    return err(404, "no such group");
                } else if (!g.members.contains(uid) || g.blocked.contains(uid)) {
                    return err(403, "not a member or muted");
                }
                for (int member : g.members) {
                    if (member != uid) {
                        queue(member, m);
                    }
                }
            } else if (accounts.containsKey(toInt(to))) {
                queue(toInt(to), m);
            } else {
                return err(404, "no such user");
            }
            return ok(obj("msg_id", m.getString("msg_id"), "time", time));
        }
        return null;
    }

    private void queue(int user, JSONObject message) {
        if (!queues.containsKey(user)) {
            queues.put(user, new ArrayList<JSONObject>());
        }
        queues.get(user).add(message);
    }

    // ------------------------------ helpers ------------------------------

    private int id() {
        return nextId++;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private String hex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records are kept in creation order; this gives them newest first. */
    private static <T> List<T> newest(Iterable<T> all) {
        List<T> list = new ArrayList<>();
        for (T t : all) {
            list.add(t);
        }
        Collections.reverse(list);
        return list;
    }

    /** The page asked by page (numbered from firstPage) and per-page. */
    private static <T> List<T> page(List<T> all, Req r, int firstPage, int defaultSize) {
        long page = r.i("page", firstPage) - firstPage, size = r.i("per-page", defaultSize);
        if (page < 0 || size <= 0) {
            throw new Bad("bad page or per-page");
        }
        int from = (int) Math.min(all.size(), page * size), to = (int) Math.min(all.size(), from + size);
        return all.subList(from, to);
    }

    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static JSONObject ok(Object data) throws JSONException {
        JSONObject o = obj("errcode", 0);
        return data == null ? o : o.put("data", data);
    }

    private static JSONObject err(int code, String msg) {
        try {
            return obj("errcode", code, "errmsg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
