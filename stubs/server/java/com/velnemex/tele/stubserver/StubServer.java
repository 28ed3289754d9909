package com.velnemex.tele.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local stand-in for every server the app talks to (programs, news, comments, account, audience
 * pixel, images). One process, 127.0.0.1 ports 80 (http) and 443 (https), routed by Host header.
 * Data: JSON files in the folder of system property stub.data; state posted by the app is kept in
 * memory until stop().
 */
public final class StubServer {

    static final String PROGRAMS_HOST = "programs.tvmagazine.example";
    static final String NEWS_HOST = "news.tvmagazine.example";
    static final String COMMENTS_HOST = "www.magazine.example";
    static final String ACCOUNT_HOST = "www.tvmagazine.example";
    static final String AUDIENCE_HOST = "audience.tvmagazine.example";
    static final String IMAGES_HOST = "images.tvmagazine.example";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer sHttp;
    private static HttpsServer sHttps;
    private static ExecutorService sPool;
    private static volatile Programs sPrograms;
    private static volatile Site sSite;
    private static final Map<String, Integer> sPixelHits = new TreeMap<>();
    private static final Map<String, byte[]> sImageCache = new ConcurrentHashMap<>();
    /** Paths served by the image host (images and videos) and HTML pages of the account host. */
    static final Set<String> IMAGES = ConcurrentHashMap.newKeySet();
    static final Set<String> VIDEOS = ConcurrentHashMap.newKeySet();
    static final Map<String, String> PAGES = new ConcurrentHashMap<>();

    private StubServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
        Thread.currentThread().join();
    }

    /** Starts both listeners with fresh data; does nothing when already running. */
    public static synchronized void start() {
        if (sHttp != null) return;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        HttpServer http = null;
        HttpsServer https = null;
        try {
            IMAGES.clear();
            VIDEOS.clear();
            PAGES.clear();
            synchronized (sPixelHits) {
                sPixelHits.clear();
            }
            Path dir = Paths.get(System.getProperty("stub.data", "stubs/server/data"));
            sPrograms = new Programs(dir);
            sSite = new Site(dir);
            sPool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            http = HttpServer.create(new InetSocketAddress(lo, 80), 64);
            https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[]{http, https}) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(sPool);
                s.start();
            }
            sHttp = http;
            sHttps = https;
        } catch (Exception e) {
            if (http != null) http.stop(0);
            if (https != null) https.stop(0);
            if (sPool != null) sPool.shutdownNow();
            sPool = null;
            throw new IllegalStateException("Stub server could not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (sHttp == null) return;
        sHttp.stop(0);
        sHttps.stop(0);
        sPool.shutdownNow();
        sHttp = null;
        sHttps = null;
        sPool = null;
    }

    /** Hits of the audience pixel since start, all pages together. */
    public static int audienceHits() {
        synchronized (sPixelHits) {
            return sPixelHits.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/certs/server.p12")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- plumbing

    private static void handle(HttpExchange ex) {
        Resp resp;
        Req r = null;
        try {
            r = new Req(ex);
            switch (r.host) {
                case PROGRAMS_HOST: resp = sPrograms.handle(r); break;
                case NEWS_HOST: resp = sSite.news(r); break;
                case COMMENTS_HOST: resp = sSite.comments(r); break;
                case ACCOUNT_HOST: resp = sSite.account(r); break;
                case AUDIENCE_HOST: resp = audience(r); break;
                case IMAGES_HOST: resp = images(r); break;
                default: throw new Fail(404, "Hôte inconnu : " + r.host);
            }
        } catch (Fail f) {
            resp = json(f.code, f.body);
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, error("Erreur interne : " + e));
        }
        if (Boolean.getBoolean("stub.verbose"))
            System.err.println("[stub] " + (r == null ? "?" : r.method + " " + r.host + ex.getRequestURI()) + " -> " + resp.code);
        try {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    /** One request: method, host without port, path with repeated slashes collapsed, query, body. */
    static final class Req {
        final String method, host, path, body;
        final Map<String, String> query;
        private Map<String, String> mForm;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.trim().toLowerCase(Locale.ROOT);
            host = h.replaceFirst(":\\d+$", "");
            URI u = ex.getRequestURI();
            String p = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
            path = p.replaceAll("/{2,}", "/");
            query = parseForm(u.getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** Form fields of a urlencoded POST body. */
        Map<String, String> form() {
            if (mForm == null) mForm = parseForm(body);
            return mForm;
        }

        String[] segments() {
            return path.substring(1).split("/");
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** An error answer: thrown anywhere in a handler, sent as JSON with its status. */
    static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, String message) {
            this(code, error(message));
        }

        Fail(int code, JsonObject body) {
            super(body.toString(), null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    static final class Resp {
        final int code;
        final String type;
        final byte[] body;

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    static Resp json(int code, JsonElement e) {
        return new Resp(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(JsonElement e) {
        return json(200, e);
    }

    static JsonElement parse(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    static void method(Req r, String... allowed) {
        for (String m : allowed) if (m.equals(r.method)) return;
        throw new Fail(405, "Méthode non autorisée : " + r.method);
    }

    /** A required, non-blank parameter (query for GET, form for POST). */
    static String param(Map<String, String> m, String key) {
        String v = m.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, "Paramètre manquant : " + key);
        return v.trim();
    }

    static int intParam(Map<String, String> m, String key) {
        String v = param(m, key);
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Paramètre invalide : " + key + "=" + v);
        }
    }

    /** Registers a URL of the image host (image or video) so that it is served. */
    static void register(String url) {
        if (url == null) return;
        String prefix = "://" + IMAGES_HOST;
        int i = url.indexOf(prefix);
        if (i < 0) return;
        String path = url.substring(i + prefix.length()).replaceAll("/{2,}", "/");
        (path.startsWith("/videos/") ? VIDEOS : IMAGES).add(path);
    }

    // ---------------------------------------------------------------- audience pixel and images

    private static Resp audience(Req r) {
        method(r, "GET");
        if (r.path.equals("/hits")) {
            JsonObject o = new JsonObject();
            synchronized (sPixelHits) {
                o.addProperty("total", audienceHits());
                o.add("pages", GSON.toJsonTree(sPixelHits));
            }
            return ok(o);
        }
        if (!r.path.equals("/pixel")) throw new Fail(404, "Chemin inconnu : " + r.path);
        param(r.query, "site");
        String page = param(r.query, "page");
        synchronized (sPixelHits) {
            sPixelHits.merge(page, 1, Integer::sum);
        }
        return new Resp(200, "image/png", png("pixel", 1, 1));
    }

    private static Resp images(Req r) {
        method(r, "GET");
        if (VIDEOS.contains(r.path)) {
            // smallest MP4 header (an ftyp box): enough for a client that only checks the type
            byte[] ftyp = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            return new Resp(200, "video/mp4", ftyp);
        }
        if (!IMAGES.contains(r.path)) throw new Fail(404, "Image inconnue : " + r.path);
        boolean logo = r.path.startsWith("/channels/") || r.path.startsWith("/packages/");
        byte[] png = sImageCache.computeIfAbsent(r.path, p -> png(p, logo ? 160 : 640, logo ? 120 : 360));
        return new Resp(200, "image/png", png);
    }

    /** A solid PNG whose colour comes from the name. */
    static byte[] png(String name, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f).getRGB();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static Resp html(String title) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t + "</h1></body></html>";
        return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
