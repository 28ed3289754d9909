package com.velnemex.tele.stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Local stand-in for every server the app talks to (programs, news, comments, account, audience
 * pixel, images): 127.0.0.1 ports 80 (http) and 443 (https), routed by Host header. Data: the JSON
 * files of the folder in system property stub.data; what the app posts stays in memory until stop().
 */
public final class StubServer {

    static final String IMAGES_HOST = "images.tvmagazine.example", ACCOUNT_HOST = "www.tvmagazine.example";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** Paths served by the image host (images, videos) and pages of the account host (path -> title). */
    static final Set<String> IMAGES = ConcurrentHashMap.newKeySet(), VIDEOS = ConcurrentHashMap.newKeySet();
    static final Map<String, String> PAGES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> sImageCache = new ConcurrentHashMap<>();
    private static HttpServer sHttp, sHttps;
    private static ExecutorService sPool;
    private static volatile Programs sPrograms;
    private static volatile Site sSite;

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
        HttpServer http = null, https = null;
        try {
            IMAGES.clear();
            VIDEOS.clear();
            PAGES.clear();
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
            ((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(sslContext()));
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
            throw new IllegalStateException("Stub server could not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (sHttp == null) return;
        sHttp.stop(0);
        sHttps.stop(0);
        sPool.shutdownNow();
        sHttp = sHttps = null;
    }

    private static SSLContext sslContext() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", "target/certs/server.p12")))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // Robolectric puts Conscrypt first among the security providers: take it when it is there,
        // and otherwise initialise the JDK's TLS engine at once, before it can be put there.
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        SSLContext ctx = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ctx.createSSLEngine();
        return ctx;
    }

    private static void handle(HttpExchange ex) {
        Resp resp;
        Req r = null;
        try {
            r = new Req(ex);
            switch (r.host) {
                case "programs.tvmagazine.example": resp = sPrograms.handle(r); break;
                case "news.tvmagazine.example": resp = sSite.news(r); break;
                case "www.magazine.example": resp = sSite.comments(r); break;
                case ACCOUNT_HOST: resp = sSite.account(r); break;
                case "audience.tvmagazine.example": resp = audience(r); break;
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
            System.err.println("[stub] " + (r == null ? "" : r.method + " " + r.host) + ex.getRequestURI() + " -> " + resp.code);
        try (OutputStream os = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
            os.write(resp.body);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** One request: method, host without port, path with repeated slashes collapsed, query, body. */
    static final class Req {
        final String method, host, path, body;
        final Map<String, String> query;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.trim().toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            // the raw target: java.net.URI would read "//contests/show.json" as an authority
            String t = ex.getRequestURI().toString().replaceFirst("^https?://[^/]*", "");
            int q = t.indexOf('?');
            String p = URLDecoder.decode((q < 0 ? t : t.substring(0, q)).replace("+", "%2B"), StandardCharsets.UTF_8);
            path = ("/" + p).replaceAll("/{2,}", "/");
            query = parseForm(q < 0 ? null : t.substring(q + 1));
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** Fields of a urlencoded POST body. */
        Map<String, String> form() {
            return parseForm(body);
        }

        String[] segments() {
            return path.substring(1).split("/");
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** An error answer: thrown anywhere in a handler, sent as JSON with its status. */
    @SuppressWarnings("serial")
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

    static void method(Req r, String allowed) {
        if (!allowed.equals(r.method)) throw new Fail(405, "Méthode non autorisée : " + r.method);
    }

    /** A required, non-blank parameter. */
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
        int i = url.indexOf("://" + IMAGES_HOST + "/");
        if (i < 0) return;
        String path = url.substring(i + 3 + IMAGES_HOST.length()).replaceAll("/{2,}", "/");
        (path.startsWith("/videos/") ? VIDEOS : IMAGES).add(path);
    }

    private static Resp audience(Req r) {
        method(r, "GET");
        if (!r.path.equals("/pixel")) throw new Fail(404, "Chemin inconnu : " + r.path);
        param(r.query, "site");
        param(r.query, "page");
        // Nothing about the hit is recorded: site and page are only checked to be present, and the
        // answer is always the same 1x1 PNG.
        return new Resp(200, "image/png", png("pixel", 1, 1));
    }

    private static Resp images(Req r) {
        method(r, "GET");
        // This answer is only the 24-byte ftyp box, with no tracks or media data, so unlike a real
        // video file it cannot be played.
        if (VIDEOS.contains(r.path)) // the smallest MP4 header (an ftyp box)
            return new Resp(200, "video/mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
        if (!IMAGES.contains(r.path)) throw new Fail(404, "Image inconnue : " + r.path);
        boolean logo = r.path.startsWith("/channels/") || r.path.startsWith("/packages/");
        // Every registered path gets a solid-colour PNG instead of a real picture. Channel and
        // package logos are 160x120 and all other images are 640x360. Each result is cached per
        // path, so repeated requests get the same bytes.
        return new Resp(200, "image/png", sImageCache.computeIfAbsent(r.path, p -> png(p, logo ? 160 : 640, logo ? 120 : 360)));
    }

    /** A solid PNG whose colour comes from the name. */
    static byte[] png(String name, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f).getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static Resp html(String title) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t + "</h1></body></html>";
        return new Resp(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
