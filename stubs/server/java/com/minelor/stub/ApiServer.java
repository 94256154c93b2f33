/*
 * Stand-in for the app's API server, which can't be had. Written from the app's callers
 * (com.minelor.http.HttpConnent, util.JReport, the activities, fragments and model classes); it is
 * not the real service. It keeps users, verification codes, favourites,
 * gift stock and reports in memory, seeded from /stub-data.json on the class path, listens on
 * 127.0.0.1 and prints its base URL and every SMS it would have sent.
 *
 * Wire form: every action reads one parameter "info" (query string, form body or a multipart text
 * part): the fields joined with "|" and passed through EncryptUtil.yihuojiami(text, "").
 */
package com.minelor.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class ApiServer {

    private static final int PAGE_SIZE = 10;
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    // ---- seed ------------------------------------------------------------------------------
    private record Type(int id, String name) {}

    private static final class Game {
        int id, type, downloads;
        String name, info, details, released, pkg;
        boolean redirect;
        byte[] file;
    }

    private static final class Gift {
        int id, game, recommend, total;
        String name, info, use, time, endTime;
        final List<String> left = new ArrayList<>();
    }

    // ---- state -----------------------------------------------------------------------------
    private static final class User {
        int id, iconVersion;
        String phone, password, key;
        byte[] icon;
        String iconType;
        final List<Integer> favs = new ArrayList<>();                 // most recent first
        final LinkedHashMap<Integer, String> gifts = new LinkedHashMap<>(); // gift id -> code
    }

    private record Code(String code, int type, int userId) {}

    /** Ends an action early with this answer (login demand or error). */
    private static final class Answer extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final JSONObject body;
        Answer(JSONObject body) { super(null, null, false, false); this.body = body; }
    }

    private record Part(String filename, String type, byte[] data) {}

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Type> types = new LinkedHashMap<>();
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    private final Map<Integer, Gift> gifts = new LinkedHashMap<>();
    private final List<JSONObject> ads = new ArrayList<>();
    private final List<String> hotKeywords = new ArrayList<>();
    private final String keyword;
    private final int homeGifts;
    private volatile String version;
    private volatile CountDownLatch fileGate;
    private final byte[] updateApk;

    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    /** device id -> game id -> {downloaded, installed}, in report order. */
    private final Map<String, LinkedHashMap<Integer, boolean[]>> deviceGames = new HashMap<>();
    private final List<List<String>> reports = new ArrayList<>();
    private final List<List<String>> feedback = new ArrayList<>();
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<>();
    private int nextUserId = 1;

    // ---- public API ------------------------------------------------------------------------

    public static ApiServer start(int port) {
        try {
            ApiServer s = new ApiServer(port);
            System.out.println("API stand-in at " + s.base + "/");
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:<port>", without a trailing slash. */
    public String baseUrl() {
        return base;
    }

    /** The last verification code sent to that phone, or null. */
    public synchronized String lastCode(String phone) {
        Code c = codes.get(phone);
        return c == null ? null : c.code();
    }

    /** Every report / reportgame call's decoded fields, the action name first. */
    public synchronized List<List<String>> reports() {
        List<List<String>> copy = new ArrayList<>();
        for (List<String> r : reports) copy.add(List.copyOf(r));
        return copy;
    }

    /** The android_version the server announces. */
    public void setVersion(String v) {
        version = v;
    }

    /** true: game files are held after their first 4 KB until holdFiles(false), so a download can be seen midway. */
    public void holdFiles(boolean hold) {
        CountDownLatch gate = fileGate;
        fileGate = hold ? new CountDownLatch(1) : null;
        if (gate != null) gate.countDown();
    }

    // ---- setup -----------------------------------------------------------------------------

    private ApiServer(int port) throws IOException {
        JSONObject seed = loadSeed();
        JSONArray a = seed.optJSONArray("types");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            types.put(t.optInt("id"), new Type(t.optInt("id"), t.optString("name")));
        }
        a = seed.optJSONArray("games");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Game g = new Game();
            g.id = o.optInt("id");
            g.type = o.optInt("type");
            g.downloads = o.optInt("downloads");
            g.name = o.optString("name");
            g.info = o.optString("info");
            g.details = o.optString("details");
            g.released = o.optString("released");
            g.pkg = o.optString("package", "com.example.game" + g.id);
            g.redirect = o.optBoolean("redirect");
            g.file = bytes(g.pkg, 32 * 1024 + g.id * 1024);
            games.put(g.id, g);
        }
        a = seed.optJSONArray("gifts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            Gift g = new Gift();
            g.id = o.optInt("id");
            g.game = o.optInt("game");
            g.recommend = o.optInt("recommend");
            g.name = o.optString("name");
            g.info = o.optString("info");
            g.use = o.optString("use");
            g.time = o.optString("time");
            g.endTime = o.optString("end_time");
            JSONArray c = o.optJSONArray("codes");
            for (int j = 0; c != null && j < c.length(); j++) g.left.add(c.optString(j));
            g.total = g.left.size() + o.optInt("given");
            gifts.put(g.id, g);
        }
        a = seed.optJSONArray("ads");
        for (int i = 0; i < a.length(); i++) ads.add(a.optJSONObject(i));
        a = seed.optJSONArray("hotkeyword");
        for (int i = 0; a != null && i < a.length(); i++) hotKeywords.add(a.optString(i));
        keyword = seed.optString("keyword");
        homeGifts = seed.optInt("home_gifts", 8);
        version = seed.optString("version");
        updateApk = bytes("update", 96 * 1024);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static JSONObject loadSeed() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stub-data.json")) {
            if (in == null) throw new IllegalStateException("/stub-data.json is not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read /stub-data.json", e);
        }
    }

    /** Deterministic stand-in file contents of the given size. */
    private static byte[] bytes(String name, int size) {
        byte[] b = new byte[size];
        new Random(name.hashCode()).nextBytes(b);
        byte[] head = ("MINELOR STAND-IN FILE " + name + "\n").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, b, 0, Math.min(head.length, size));
        return b;
    }

    // ---- HTTP ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                sendBytes(ex, pngCache.computeIfAbsent(path, ApiServer::png), "image/png");
            } else if (path.startsWith("/icon/")) {
                serveIcon(ex, path);
            } else if (path.startsWith("/files/")) {
                Game g = gameByFile(path.substring("/files/".length()));
                if (g == null) sendText(ex, 404, "text/plain; charset=utf-8", "not found");
                else sendBytes(ex, g.file, "application/vnd.android.package-archive", fileGate);
            } else if (path.startsWith("/dl/")) {
                Game g = games.get(num(path.substring(4).replaceAll("\\..*$", "")));
                if (g == null) {
                    sendText(ex, 404, "text/plain; charset=utf-8", "not found");
                } else {
                    ex.getResponseHeaders().set("Location", fileUrl(g));
                    ex.sendResponseHeaders(302, -1);
                }
            } else if (path.startsWith("/update/") && path.endsWith(".apk")) {
                sendBytes(ex, updateApk, "application/vnd.android.package-archive");
            } else if (path.startsWith("/page/")) {
                String html = htmlPage(path.substring(6), query(ex.getRequestURI().getRawQuery()).get("id"));
                if (html == null) sendText(ex, 404, "text/plain; charset=utf-8", "not found");
                else sendText(ex, 200, "text/html; charset=utf-8", html);
            } else {
                api(ex, path.replaceAll("^/+|/+$", ""));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                sendText(ex, 500, JSON_TYPE, obj("result", "error", "msg", "服务器内部错误").toString());
            } catch (Throwable ignored) {
                // the answer may have been started already
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String action) throws IOException {
        Map<String, String> params = query(ex.getRequestURI().getRawQuery());
        Map<String, Part> files = new HashMap<>();
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.toLowerCase().startsWith("multipart/")) {
                for (Map.Entry<String, Part> e : multipart(body, ct).entrySet()) {
                    if (e.getValue().filename() == null) {
                        params.put(e.getKey(), new String(e.getValue().data(), StandardCharsets.UTF_8));
                    } else {
                        files.put(e.getKey(), e.getValue());
                    }
                }
            } else {
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
        }
        String info = yihuojiami(params.getOrDefault("info", ""), "");
        List<String> fields = Arrays.asList(info.split("\\|", -1));
        JSONObject answer;
        int status = 200;
        synchronized (this) {
            try {
                answer = act(action, fields, files);
            } catch (Answer a) {
                answer = a.body;
            }
        }
        if (answer == null) {
            status = 404;
            answer = obj("result", "error", "msg", "未知接口：" + action);
        }
        sendText(ex, status, JSON_TYPE, answer.toString());
    }

    /** EncryptUtil.yihuojiami: XOR of each char with the key's chars in turn ("" leaves it). */
    static String yihuojiami(String text, String key) {
        if (key == null || key.isEmpty()) return text;
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) c[i] = (char) (c[i] ^ key.charAt(i % key.length()));
        return new String(c);
    }

    // ---- actions ---------------------------------------------------------------------------

    private JSONObject act(String action, List<String> f, Map<String, Part> files) {
        switch (action) {
            case "config":
                return obj("keyword", keyword, "about", base + "/page/about.html",
                        "share_url", base + "/page/share.html",
                        "game_info_url", base + "/page/game_info.html",
                        "game_gift_url", base + "/page/gift_strategy.html",
                        "game_activity_url", base + "/page/game_activity.html",
                        "hotkeyword", new JSONArray(hotKeywords));
            case "version":
                return obj("android_version", version,
                        "android_url", base + "/update/minelor-game-" + version + ".apk");
            case "home": {
                User u = user(f(f, 0), f(f, 1));
                JSONArray adlist = new JSONArray();
                for (int i = 0; i < ads.size(); i++) {
                    JSONObject ad = ads.get(i);
                    int type = ad.optInt("type");
                    adlist.put(obj("", ad.optInt("target"), "ad_img", base + "/img/ad/" + (i + 1) + ".png",
                            "ad_type", type, "ad_url", type == 1 ? base + "/page/" + ad.optString("page", "promo.html") : "",
                            "ad_name", ad.optString("name")));
                }
                JSONArray giftlist = new JSONArray();
                gifts.values().stream().limit(homeGifts).forEach(g -> giftlist.put(giftRow(g, u)));
                return obj("result", "ok", "adlist", adlist, "giftlist", giftlist);
            }
            case "gametype": {
                JSONArray list = new JSONArray();
                for (Type t : types.values()) {
                    long count = games.values().stream().filter(g -> g.type == t.id()).count();
                    list.put(obj("type_id", t.id(), "type_name", t.name(),
                            "type_icon", base + "/img/type/" + t.id() + ".png", "game_count", (int) count));
                }
                return ok(list);
            }
            case "game": {
                int type = num(f(f, 0));
                return ok(gameRows(page(games.values().stream().filter(g -> g.type == type).toList(), f(f, 1))));
            }
            case "game/hot": {
                List<Game> all = new ArrayList<>(games.values());
                all.sort(Comparator.comparingInt((Game g) -> -g.downloads).thenComparingInt(g -> g.id));
                return ok(gameRows(page(all, f(f, 0))));
            }
            case "game/first": {
                List<Game> all = new ArrayList<>(games.values());
                all.sort(Comparator.comparing((Game g) -> g.released).thenComparingInt(g -> g.id).reversed());
                return ok(gameRows(page(all, f(f, 0))));
            }
            case "game/info": {
                User u = user(f(f, 0), f(f, 1));
                Game g = game(f(f, 2));
                JSONObject row = gameRow(g);
                JSONArray pics = new JSONArray();
                for (int i = 1; i <= 3; i++) pics.put(base + "/img/pic/" + g.id + "_" + i + ".png");
                put(row, "game_details", g.details);
                put(row, "piclist", pics);
                put(row, "", u != null && u.favs.contains(g.id) ? 1 : 0);
                return ok(row);
            }
            case "fav":
            case "unfav": {
                User u = need(f(f, 0), f(f, 1));
                Game g = game(f(f, 2));
                u.favs.remove(Integer.valueOf(g.id));
                if (action.equals("fav")) {
                    u.favs.add(0, g.id);
                    return msg("收藏成功");
                }
                return msg("已取消收藏");
            }
            case "login": {
                User u = usersByPhone.get(f(f, 0));
                if (u == null) throw error("该手机号还没有注册");
                if (!u.password.equals(f(f, 1))) throw error("密码错误");
                u.key = newKey();
                return obj("result", "ok", "userkey", u.key, "msg", "登录成功");
            }
            case "getcode":
                return getCode(f);
            case "register": {
                String phone = f(f, 0);
                if (!isPhone(phone)) throw error("手机号格式不正确");
                if (f(f, 1).isBlank()) throw error("请输入密码");
                if (usersByPhone.containsKey(phone)) throw error("该手机号已注册");
                checkCode(phone, f(f, 2), 0, 0);
                codes.remove(phone);
                User u = new User();
                u.id = nextUserId++;
                u.phone = phone;
                u.password = f(f, 1);
                Part icon = files.get("icon");
                if (icon != null && icon.data().length > 0) setIcon(u, icon);
                usersByPhone.put(phone, u);
                usersById.put(u.id, u);
                return obj("result", "", "msg", "注册成功");
            }
            case "checkcode":
                checkCode(f(f, 0), f(f, 1), 1, 0);
                return msg("验证成功");
            case "retrieve": {
                User u = usersByPhone.get(f(f, 0));
                if (u == null) throw error("该手机号还没有注册");
                if (f(f, 1).isBlank()) throw error("请输入新密码");
                checkCode(u.phone, f(f, 2), 1, 0);
                codes.remove(u.phone);
                u.password = f(f, 1);
                return msg("密码已重置，请用新密码登录");
            }
            case "account": {
                User u = need(f(f, 0), f(f, 1));
                return ok(obj("user_id", u.id, "phone", u.phone, "user_icon", iconUrl(u)));
            }
            case "account/editpassword": {
                User u = need(f(f, 0), f(f, 1));
                if (!u.password.equals(f(f, 2))) throw error("原密码错误");
                if (f(f, 3).isBlank()) throw error("请输入新密码");
                u.password = f(f, 3);
                return msg("密码修改成功");
            }
            case "account/editphone": {
                User u = need(f(f, 0), f(f, 1));
                String phone = f(f, 2);
                if (!isPhone(phone)) throw error("新手机号格式不正确");
                if (usersByPhone.containsKey(phone)) throw error("该手机号已被使用");
                if (!u.password.equals(f(f, 3))) throw error("密码错误");
                checkCode(phone, f(f, 4), 2, u.id);
                codes.remove(phone);
                usersByPhone.remove(u.phone);
                u.phone = phone;
                usersByPhone.put(phone, u);
                return msg("手机号修改成功");
            }
            case "account/editicon": {
                User u = need(f(f, 0), f(f, 1));
                Part icon = files.get("icon");
                if (icon == null || icon.data().length == 0) throw error("请选择头像");
                setIcon(u, icon);
                return obj("result", "", "msg", "头像修改成功");
            }
            case "account/fav": {
                User u = need(f(f, 0), f(f, 1));
                List<Game> list = new ArrayList<>();
                for (int id : u.favs) list.add(games.get(id));
                return ok(gameRows(page(list, f(f, 2))));
            }
            case "account/game": {
                user(f(f, 0), f(f, 1)); // "my games" is open to guests: it lists this device's games
                List<Game> list = new ArrayList<>();
                LinkedHashMap<Integer, boolean[]> mine = deviceGames.getOrDefault(f(f, 2), new LinkedHashMap<>());
                mine.forEach((id, s) -> { if (s[0] || s[1]) list.add(games.get(id)); });
                Collections.reverse(list);
                return ok(gameRows(page(list, f(f, 3))));
            }
            case "account/gift": {
                User u = need(f(f, 0), f(f, 1));
                List<Gift> list = new ArrayList<>();
                for (int id : u.gifts.keySet()) list.add(gifts.get(id));
                Collections.reverse(list);
                return ok(giftRows(page(list, f(f, 2)), u));
            }
            case "account/giftinfo": {
                User u = need(f(f, 0), f(f, 1));
                Gift g = gift(f(f, 2));
                String code = u.gifts.get(g.id);
                if (code == null) throw error("您还没有领取这个礼包");
                JSONObject d = giftDetail(g, u);
                put(d, "gift_code", code);
                return ok(d);
            }
            case "gift": {
                User u = user(f(f, 0), f(f, 1));
                String game = f(f, 2).trim();
                List<Gift> list = gifts.values().stream()
                        .filter(g -> game.isEmpty() || g.game == num(game)).toList();
                return ok(giftRows(page(list, f(f, 3)), u));
            }
            case "gift/info": {
                User u = user(f(f, 0), f(f, 1));
                return ok(giftDetail(gift(f(f, 2)), u));
            }
            case "gift/get": {
                User u = need(f(f, 0), f(f, 1));
                Gift g = gift(f(f, 2));
                if (u.gifts.containsKey(g.id)) throw error("您已经领取过这个礼包了");
                if (g.left.isEmpty()) throw error("礼包已经被领完了");
                String code = g.left.remove(0);
                u.gifts.put(g.id, code);
                return ok(obj("msg", "领取成功", "code", code));
            }
            case "search": {
                User u = user(f(f, 0), f(f, 1));
                String word = f(f, 2).replace(" ", "").toLowerCase();
                List<Game> gameList = new ArrayList<>();
                List<Gift> giftList = new ArrayList<>();
                if (!word.isEmpty()) {
                    for (Game g : games.values()) if (g.name.toLowerCase().contains(word)) gameList.add(g);
                    for (Gift g : gifts.values()) if (g.name.toLowerCase().contains(word)) giftList.add(g);
                }
                return obj("result", "ok", "gamelist", gameRows(gameList), "giftlist", giftRows(giftList, u));
            }
            case "report":
            case "reportgame": {
                List<String> r = new ArrayList<>();
                r.add(action);
                r.addAll(f);
                reports.add(r);
                if (action.equals("reportgame")) reportGame(f);
                return msg("上报成功");
            }
            case "feedback": {
                user(f(f, 0), f(f, 1));
                if (f(f, 2).isBlank()) throw error("请输入反馈内容");
                feedback.add(List.of(f(f, 0), f(f, 2)));
                return msg("感谢您的反馈");
            }
            default:
                return null;
        }
    }

    private JSONObject getCode(List<String> f) {
        String phone = f(f, 1);
        int userId = 0;
        switch (f(f, 0)) {
            case "0":
                if (!isPhone(phone)) throw error("手机号格式不正确");
                if (usersByPhone.containsKey(phone)) throw error("该手机号已注册");
                break;
            case "1":
                if (!isPhone(phone)) throw error("手机号格式不正确");
                if (!usersByPhone.containsKey(phone)) throw error("该手机号还没有注册");
                break;
            case "2": {
                User u = need(phone, f(f, 2));
                phone = f(f, 3);
                if (!isPhone(phone)) throw error("新手机号格式不正确");
                if (usersByPhone.containsKey(phone)) throw error("该手机号已被使用");
                userId = u.id;
                break;
            }
            default:
                throw error("参数错误");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new Code(code, num(f(f, 0)), userId));
        System.out.println("SMS to " + phone + ": " + code);
        return msg("验证码已发送，请注意查收");
    }

    private void checkCode(String phone, String code, int type, int userId) {
        Code c = codes.get(phone);
        if (c == null || c.type() != type || c.userId() != userId || !c.code().equals(code.trim())) {
            throw error("验证码错误");
        }
    }

    /** reportgame fields: ..., [11] type, [12] game id, [13] package; device id is [2]. */
    private void reportGame(List<String> f) {
        int type = num(f(f, 11));
        Game g = games.get(num(f(f, 12)));
        if (g == null) g = games.values().stream().filter(x -> x.pkg.equals(f(f, 13))).findFirst().orElse(null);
        if (g == null) return;
        LinkedHashMap<Integer, boolean[]> mine = deviceGames.computeIfAbsent(f(f, 2), k -> new LinkedHashMap<>());
        boolean[] s = mine.remove(g.id);
        if (s == null) s = new boolean[2];
        if (type == 0) {
            s[0] = true;
            g.downloads++;
        } else if (type == 2) {
            s[1] = true;
        } else if (type == 3) {
            s[1] = false;
        }
        mine.put(g.id, s);
    }

    // ---- users -----------------------------------------------------------------------------

    /** The caller's user, null for a guest; a non-blank phone with a stale key answers login. */
    private User user(String phone, String key) {
        if (phone == null || phone.isBlank()) return null;
        User u = usersByPhone.get(phone);
        if (u == null || u.key == null || !u.key.equals(key)) throw new Answer(obj("result", "login"));
        return u;
    }

    private User need(String phone, String key) {
        User u = user(phone, key);
        if (u == null) throw new Answer(obj("result", "login"));
        return u;
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private void setIcon(User u, Part icon) {
        u.icon = icon.data();
        u.iconType = icon.type() != null ? icon.type() : "image/jpeg";
        u.iconVersion++;
    }

    private String iconUrl(User u) {
        return u.icon == null ? "" : base + "/icon/" + u.id + "?v=" + u.iconVersion;
    }

    private void serveIcon(HttpExchange ex, String path) throws IOException {
        byte[] data;
        String type;
        synchronized (this) {
            User u = usersById.get(num(path.substring("/icon/".length())));
            data = u == null ? null : u.icon;
            type = u == null ? null : u.iconType;
        }
        if (data == null) sendText(ex, 404, "text/plain; charset=utf-8", "not found");
        else sendBytes(ex, data, type);
    }

    private static boolean isPhone(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    // ---- rows ------------------------------------------------------------------------------

    private String fileUrl(Game g) {
        return base + "/files/" + g.pkg + ".apk";
    }

    private Game gameByFile(String name) {
        for (Game g : games.values()) if ((g.pkg + ".apk").equals(name)) return g;
        return null;
    }

    private JSONObject gameRow(Game g) {
        return obj("game_id", g.id, "game_name", g.name, "game_icon", base + "/img/game/" + g.id + ".png",
                "game_info", g.info, "type_name", types.get(g.type).name(), "type_id", g.type,
                "game_download", g.downloads, "game_size", String.format(Locale.ROOT, "%.1fKB", g.file.length / 1024.0),
                "game_package", g.pkg,
                "game_url", g.redirect ? base + "/dl/" + g.id + ".php" : fileUrl(g));
    }

    private JSONArray gameRows(List<Game> list) {
        JSONArray a = new JSONArray();
        for (Game g : list) a.put(gameRow(g));
        return a;
    }

    private JSONObject giftRow(Gift g, User u) {
        int status = u != null && u.gifts.containsKey(g.id) ? 1 : g.left.isEmpty() ? 2 : 0;
        return obj("gift_id", g.id, "gift_name", g.name, "gift_info", g.info,
                "gift_icon", base + "/img/game/" + g.game + ".png",
                "gift_progress", g.total == 0 ? 0 : g.left.size() * 100 / g.total,
                "status", status, "recommend", g.recommend);
    }

    private JSONArray giftRows(List<Gift> list, User u) {
        JSONArray a = new JSONArray();
        for (Gift g : list) a.put(giftRow(g, u));
        return a;
    }

    private JSONObject giftDetail(Gift g, User u) {
        JSONObject d = giftRow(g, u);
        Game game = games.get(g.game);
        put(d, "gift_time", g.time);
        put(d, "gift_end_time", g.endTime);
        put(d, "gift_use", g.use);
        put(d, "game_id", g.game);
        if (game != null) {
            put(d, "game_name", game.name);
            put(d, "game_package", game.pkg);
            put(d, "game_url", gameRow(game).optString("game_url"));
        }
        return d;
    }

    private Game game(String id) {
        Game g = games.get(num(id));
        if (g == null) throw error("游戏不存在");
        return g;
    }

    private Gift gift(String id) {
        Gift g = gifts.get(num(id));
        if (g == null) throw error("礼包不存在");
        return g;
    }

    /** Pages start at 1, ten rows each; a page past the end is empty. */
    private static <T> List<T> page(List<T> all, String page) {
        int n = Math.max(1, num(page));
        int from = (n - 1) * PAGE_SIZE;
        if (from >= all.size()) return List.of();
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    // ---- pages -----------------------------------------------------------------------------

    private synchronized String htmlPage(String name, String idText) {
        Game g = idText == null ? null : games.get(num(idText));
        String gameName = g == null ? "本游戏" : esc(g.name);
        String invite = "MINELOR-" + String.format("%04d", g == null ? 0 : g.id);
        String copy = "<p>邀请码：<b>" + invite + "</b> <button onclick=\"android.copy('" + invite
                + "')\">复制邀请码</button></p>";
        switch (name) {
            case "about.html":
                return html("关于我们", "<p>任礼游：游戏下载与礼包领取。</p><p>当前版本：" + esc(version) + "</p>");
            case "gift_strategy.html": {
                StringBuilder sb = new StringBuilder("<p>" + gameName + "礼包攻略：在游戏中找到兑换入口，输入礼包码即可领取。</p><ul>");
                for (Gift x : gifts.values()) {
                    if (g != null && x.game == g.id) sb.append("<li>").append(esc(x.name)).append("：").append(esc(x.use)).append("</li>");
                }
                sb.append("</ul>").append(copy).append("<p><a href=\"").append(base).append("/page/game_activity.html?id=")
                        .append(g == null ? 0 : g.id).append("\">查看游戏活动</a></p>");
                return html("礼包攻略", sb.toString());
            }
            case "game_activity.html":
                return html("游戏活动", "<p>" + gameName + "新手活动：每日登录领取奖励，连续七天送稀有道具。</p>" + copy
                        + "<p><a href=\"" + base + "/page/gift_strategy.html?id=" + (g == null ? 0 : g.id) + "\">查看礼包攻略</a></p>");
            case "promo.html":
                return html("暑期活动", "<p>暑期活动进行中：领取礼包，赢取好礼。</p>" + copy
                        + "<p><a href=\"" + base + "/page/about.html\">关于我们</a></p>");
            default:
                return null;
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A small solid-colour PNG, the colour taken from the path. */
    private static byte[] png(String path) {
        int rgb = path.hashCode() & 0xFFFFFF | 0x404040;
        int w = 64, h = 64;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                for (int x = 0; x < w; x++) {
                    raw.write(rgb >> 16 & 0xFF);
                    raw.write(rgb >> 8 & 0xFF);
                    raw.write(rgb & 0xFF);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                raw.writeTo(d);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    // ---- plumbing --------------------------------------------------------------------------

    private static void sendText(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Whole file (200) or, for "Range: bytes=N-", the rest from N (206). */
    private static void sendBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        sendBytes(ex, data, type, null);
    }

    private static void sendBytes(HttpExchange ex, byte[] data, String type, CountDownLatch gate) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(range.trim());
        if (m != null && m.lookingAt() && Long.parseLong(m.group(1)) < data.length) {
            from = Integer.parseInt(m.group(1));
            status = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        ex.sendResponseHeaders(status, to - from + 1);
        try (OutputStream os = ex.getResponseBody()) {
            for (int off = from; off <= to; off += 4096) {
                os.write(data, off, Math.min(4096, to + 1 - off));
                os.flush();
                if (gate != null && off == from) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** multipart/form-data: name -> part (filename null for text parts). */
    private static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=([^;]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!bm.find()) return parts;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = Math.max(start, next - 2); // the CRLF before the delimiter
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (sep >= 0 && sep <= end) {
                String headers = new String(body, start, sep - start, StandardCharsets.UTF_8);
                String name = headerParam(headers, "name");
                if (name != null) {
                    Matcher tm = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)").matcher(headers);
                    parts.put(name, new Part(headerParam(headers, "filename"), tm.find() ? tm.group(1).trim() : null,
                            Arrays.copyOfRange(body, Math.min(sep + 4, end), end)));
                }
            }
            pos = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=(\"([^\"]*)\"|[^;\\s]+)").matcher(headers);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String f(List<String> fields, int i) {
        return i < fields.size() && fields.get(i) != null ? fields.get(i) : "";
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok(Object list) {
        return obj("result", "ok", "list", list);
    }

    private static JSONObject msg(String text) {
        return obj("result", "ok", "msg", text);
    }

    private static Answer error(String text) {
        return new Answer(obj("result", "error", "msg", text));
    }
}
