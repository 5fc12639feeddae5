/*
 * Runs one HTTP server on the loopback address at a free port and answers the app's bind, upload,
 * weather, upgrade and privacy requests from in-memory state. start() creates the server only on
 * its first call, but it sets all five system properties to the current base on every call; stop()
 * shuts the server down, clears those properties and empties every collection, so the next start()
 * gets a new port. The handlers read and write shared synchronized collections: bound addresses
 * and uploads grow with each valid POST, and the weather and release answers come from setWeather
 * and publishRelease. The upgrade check answers 404 until publishRelease has been called, and a
 * city is unknown until setWeather has set it. Every answer goes through send, which logs the
 * request before replying, and the read methods return copies taken under each collection's lock.
 */
package com.realsil.android.keepband.host;

// Stands in for the servers the app calls: the keepband servlet (WeChat bind, HttpConfig base),
// the health data upload service, the weather service, the app upgrade check and the privacy
// page. One HTTP server on 127.0.0.1; start() points every host setting of the app at it.

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class HostServer {
    public static final String HTTP_BASE = "keepband.http.base";
    public static final String UPGRADE_URL = "keepband.upgrade.url";
    public static final String WEATHER_URL = "keepband.weather.url";
    public static final String UPLOAD_URL = "keepband.upload.url";
    public static final String PRIVACY_URL = "keepband.privacy.url";

    private static final Gson GSON = new Gson();

    private static HttpServer server;
    private static String base;
    private static final Set<String> boundMacs = Collections.synchronizedSet(new LinkedHashSet<>());
    private static final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String[]> weather = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static volatile Object[] release;

    private HostServer() {
    }

    /** Starts the server on a free port of 127.0.0.1 (once) and sets the host settings; returns the base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/servlet/ltwx", HostServer::bindWeChat);
            server.createContext("/bracelet/api/device/upload", HostServer::upload);
            server.createContext("/weather", HostServer::weather);
            server.createContext("/app/upgrade", HostServer::upgrade);
            server.createContext("/privacy/powerBand.html", HostServer::privacy);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty(HTTP_BASE, base + "/servlet/");
        System.setProperty(UPGRADE_URL, base + "/app/upgrade");
        System.setProperty(WEATHER_URL, base + "/weather");
        System.setProperty(UPLOAD_URL, base + "/bracelet/api/device/upload");
        System.setProperty(PRIVACY_URL, base + "/privacy/powerBand.html");
        return base;
    }

    /** Stops the server, clears its state and the host settings. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            base = null;
        }
        for (String key : new String[]{HTTP_BASE, UPGRADE_URL, WEATHER_URL, UPLOAD_URL, PRIVACY_URL}) {
            System.clearProperty(key);
        }
        boundMacs.clear();
        uploads.clear();
        weather.clear();
        requests.clear();
        release = null;
    }

    public static String base() {
        return base;
    }

    /** Sets the current weather the server reports for a city code (e.g. "晴", 23). */
    public static void setWeather(String cityCode, String description, int temperature) {
        weather.put(cityCode, new String[]{description, String.valueOf(temperature)});
    }

    /** Publishes the newest app release the upgrade check reports. */
    public static void publishRelease(int versionCode, String versionName, String notesZh, String notesEn) {
        release = new Object[]{versionCode, versionName, notesZh, notesEn};
    }

    /** Band addresses bound to WeChat, as the app sent them. */
    public static List<String> boundMacs() {
        synchronized (boundMacs) {
            return new ArrayList<>(boundMacs);
        }
    }

    /** Health data uploads received, each as its form fields. */
    public static List<Map<String, String>> uploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    /** Every request received, as "METHOD path?query". */
    public static List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // POST servlet/ltwx, form mac=<12 hex digits>; answers a BaseRsp {errcode, msg}.
    private static void bindWeChat(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        String mac = form(ex).get("mac");
        Map<String, Object> rsp = new LinkedHashMap<>();
        if (mac == null || !mac.matches("[0-9A-Fa-f]{12}")) {
            rsp.put("errcode", 1);
            rsp.put("msg", "设备地址无效");
        } else {
            boolean first = boundMacs.add(mac.toUpperCase());
            rsp.put("errcode", 0);
            rsp.put("msg", first ? "绑定成功" : "已绑定");
        }
        send(ex, 200, "application/json", GSON.toJson(rsp));
    }

    // POST bracelet/api/device/upload, form cardId, fatigue, highBlood, lowBlood, step, heartRate,
    // oxygenBlood, createDate; stores it and answers how many uploads that card has made.
    private static void upload(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> fields = form(ex);
        Map<String, Object> rsp = new LinkedHashMap<>();
        String card = fields.get("cardId");
        if (card == null || card.isEmpty()) {
            rsp.put("code", 1);
            rsp.put("msg", "cardId missing");
        } else {
            uploads.add(fields);
            int count = 0;
            synchronized (uploads) {
                for (Map<String, String> u : uploads) {
                    if (card.equals(u.get("cardId"))) {
                        count++;
                    }
                }
            }
            rsp.put("code", 0);
            rsp.put("msg", "ok");
            rsp.put("count", count);
        }
        send(ex, 200, "application/json", GSON.toJson(rsp));
    }

    // GET weather?cityCode=<code>; answers a GBWeather {status, lives[{weather, temperature}]}.
    private static void weather(HttpExchange ex) throws IOException {
        String city = query(ex).get("cityCode");
        String[] now = city == null ? null : weather.get(city);
        Map<String, Object> rsp = new LinkedHashMap<>();
        List<Map<String, String>> lives = new ArrayList<>();
        if (now == null) {
            rsp.put("status", "0");
            rsp.put("info", "unknown city " + city);
        } else {
            Map<String, String> live = new LinkedHashMap<>();
            live.put("adcode", city);
            live.put("weather", now[0]);
            live.put("temperature", now[1]);
            lives.add(live);
            rsp.put("status", "1");
        }
        rsp.put("lives", lives);
        send(ex, 200, "application/json", GSON.toJson(rsp));
    }

    // GET app/upgrade?language=<lang>; answers the newest release {versionCode, versionName, url,
    // content} with the notes in the language asked (zh or else English), 404 while none is published.
    private static void upgrade(HttpExchange ex) throws IOException {
        Object[] r = release;
        if (r == null) {
            send(ex, 404, "text/plain", "no release published");
            return;
        }
        String language = query(ex).get("language");
        Map<String, Object> rsp = new LinkedHashMap<>();
        rsp.put("versionCode", r[0]);
        rsp.put("versionName", r[1]);
        rsp.put("url", base + "/app/download/keepband-" + r[1] + ".apk");
        rsp.put("content", "zh".equals(language) ? r[2] : r[3]);
        send(ex, 200, "application/json", GSON.toJson(rsp));
    }

    // GET privacy page.
    private static void privacy(HttpExchange ex) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>隐私政策</title></head><body><h1>隐私政策</h1>"
                + "<p>本应用只在手机上保存手环同步的步数、睡眠和心率数据。</p>"
                + "<p>绑定微信时上传手环地址；测量后上传心率、血压、血氧和疲劳度及当天步数。</p>"
                + "<p>定位只用于查询当地天气并发送到手环。</p></body></html>");
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        return parse(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
