package com.velnemex.tele.stubserver;

import static com.velnemex.tele.stubserver.StubServer.IMAGES_HOST;
import static com.velnemex.tele.stubserver.StubServer.intParam;
import static com.velnemex.tele.stubserver.StubServer.method;
import static com.velnemex.tele.stubserver.StubServer.ok;
import static com.velnemex.tele.stubserver.StubServer.param;
import static com.velnemex.tele.stubserver.StubServer.parse;
import static com.velnemex.tele.stubserver.StubServer.register;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnemex.tele.stubserver.StubServer.Fail;
import com.velnemex.tele.stubserver.StubServer.Req;
import com.velnemex.tele.stubserver.StubServer.Resp;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The programs API (packages, channels, topics, programs, contest, account profiles). Programs are
 * expanded at start from per-channel day schedules over today-3 .. today+7.
 */
final class Programs {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] TEXTS = {"title", "subtitle", "intro", "summary", "review", "csa", "release_year"};
    private static final String[] LISTS = {"alerts", "records", "replays", "selected_channels"};

    private final JsonArray mPackages;
    private final JsonArray mTopics;
    private final JsonObject mEvent;
    private final Map<Integer, JsonObject> mChannels = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> mPackageChannels = new LinkedHashMap<>();
    private final Set<Integer> mTopicIds = new HashSet<>();
    private final List<Prog> mProgs = new ArrayList<>();
    private final Map<String, JsonObject> mProfiles = new ConcurrentHashMap<>();

    private static final class Prog {
        int tpid, channel, order, thematic, part;
        LocalDateTime start, end;
        String title;
        boolean replay;
        JsonObject json;
    }

    Programs(Path dir) throws IOException {
        mPackages = parse(dir.resolve("packages.json")).getAsJsonArray();
        for (JsonElement e : mPackages) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            mPackageChannels.put(id, new ArrayList<>());
            register("http://" + IMAGES_HOST + "/packages/" + id + ".png");
        }
        for (JsonElement e : parse(dir.resolve("channels.json")).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            JsonArray packages = c.remove("packages").getAsJsonArray();
            int id = c.get("id").getAsInt();
            mChannels.put(id, c);
            for (JsonElement p : packages) {
                List<Integer> list = mPackageChannels.get(p.getAsInt());
                if (list == null) throw new IllegalStateException("channel " + id + ": unknown package " + p);
                list.add(id);
            }
            register("http://" + IMAGES_HOST + "/channels/" + c.get("third_part_id").getAsInt() + ".png");
        }
        mTopics = parse(dir.resolve("topics.json")).getAsJsonArray();
        for (JsonElement e : mTopics) mTopicIds.add(e.getAsJsonObject().get("id").getAsInt());
        mEvent = parse(dir.resolve("event.json")).getAsJsonObject();
        register(mEvent.get("image").getAsString());
        StubServer.PAGES.put(URI.create(mEvent.get("url").getAsString()).getPath(), mEvent.get("title").getAsString());
        for (Map.Entry<String, JsonElement> e : parse(dir.resolve("profiles.json")).getAsJsonObject().entrySet())
            mProfiles.put(e.getKey(), profile(e.getValue().getAsJsonObject()));
        expand(parse(dir.resolve("programs.json")).getAsJsonObject());
    }

    private void expand(JsonObject data) {
        JsonObject schedules = data.getAsJsonObject("schedules");
        JsonObject shows = data.getAsJsonObject("shows");
        LocalDate today = LocalDate.now();
        List<Integer> order = new ArrayList<>(mChannels.keySet());
        for (int d = -3; d <= 7; d++) {
            LocalDate day = today.plusDays(d);
            for (int cid : order) {
                JsonArray slots = schedules.getAsJsonArray(String.valueOf(cid));
                if (slots == null) continue;
                int n = slots.size();
                LocalDateTime[] starts = new LocalDateTime[n + 1];
                for (int i = 0; i <= n; i++) {
                    JsonObject slot = slots.get(i % n).getAsJsonObject();
                    LocalDateTime t = (i < n ? day : day.plusDays(1)).atTime(LocalTime.parse(slot.get("at").getAsString()));
                    while (i > 0 && i < n && !t.isAfter(starts[i - 1])) t = t.plusDays(1);
                    starts[i] = t;
                }
                for (int i = 0; i < n; i++) {
                    JsonObject slot = slots.get(i).getAsJsonObject();
                    JsonArray keys = slot.getAsJsonArray("shows");
                    String key = keys.get(Math.floorMod(d, keys.size())).getAsString();
                    JsonObject show = shows.getAsJsonObject(key);
                    if (show == null) throw new IllegalStateException("unknown show " + key);
                    Prog p = build(show, cid, 1000000 + (d + 3) * 10000 + cid * 100 + i, d <= 0,
                            slot.has("part") ? slot.get("part").getAsInt() : 0, starts[i], starts[i + 1]);
                    p.order = order.indexOf(cid);
                    mProgs.add(p);
                }
            }
        }
        mProgs.sort(Comparator.<Prog, LocalDateTime>comparing(p -> p.start).thenComparingInt(p -> p.order));
    }

    private Prog build(JsonObject s, int cid, int tpid, boolean aired, int part, LocalDateTime start, LocalDateTime end) {
        JsonObject channel = mChannels.get(cid);
        Prog p = new Prog();
        p.tpid = tpid;
        p.channel = cid;
        p.part = part;
        p.start = start;
        p.end = end;
        p.title = s.get("title").getAsString();
        p.thematic = s.get("thematic_id").getAsInt();
        JsonObject o = new JsonObject();
        o.addProperty("id", tpid - 900000);
        o.addProperty("third_part_id", tpid);
        o.addProperty("package_id", 0);
        for (String k : TEXTS) o.addProperty(k, s.has(k) ? s.get(k).getAsString() : "");
        o.addProperty("rating", s.has("rating") ? s.get("rating").getAsInt() : 0);
        for (String k : new String[]{"hd", "unseen", "stm"}) o.addProperty(k, s.has(k) && s.get(k).getAsBoolean());
        o.addProperty("start_at", DATE_TIME.format(start));
        o.addProperty("ending_at", DATE_TIME.format(end));
        o.addProperty("duration", Duration.between(start, end).toMinutes());
        o.addProperty("thematic_id", p.thematic);
        o.addProperty("part", part);
        o.addProperty("season", s.has("season") ? s.get("season").getAsInt() : 0);
        o.addProperty("episode", s.has("episode") ? s.get("episode").getAsInt() : 0);
        o.add("categories", s.has("categories") ? s.get("categories").deepCopy() : new JsonArray());
        o.add("channel", channel.deepCopy());
        JsonArray photos = s.has("photos") ? s.getAsJsonArray("photos").deepCopy() : new JsonArray();
        for (JsonElement ph : photos)
            register("http://" + IMAGES_HOST + "/programs/" + ph.getAsJsonObject().get("name").getAsString());
        o.add("photos", photos);
        o.add("people", s.has("people") ? s.get("people").deepCopy() : new JsonArray());
        JsonArray replays = new JsonArray();
        if (aired && channel.get("replay").getAsBoolean() && s.has("replays")) {
            JsonArray titles = s.getAsJsonArray("replays");
            for (int k = 0; k < titles.size(); k++) {
                String title = titles.get(k).getAsJsonObject().get("title").getAsString();
                String path = "/replay/" + tpid + "/" + (k + 1);
                JsonObject r = new JsonObject();
                r.addProperty("title", title);
                r.addProperty("url", "https://" + StubServer.ACCOUNT_HOST + path);
                replays.add(r);
                StubServer.PAGES.put(path, p.title + " - " + title);
            }
        }
        p.replay = replays.size() > 0;
        o.add("replays", replays);
        if (s.has("video") && s.get("video").getAsBoolean()) {
            JsonObject v = new JsonObject();
            v.addProperty("content", "http://" + IMAGES_HOST + "/videos/" + tpid + ".mp4");
            register(v.get("content").getAsString());
            o.add("video", v);
        }
        p.json = o;
        return p;
    }

    Resp handle(Req r) {
        String path = r.path;
        Map<String, String> q = r.query;
        if (path.startsWith("/customers/profiles/") && path.endsWith(".json"))
            return profile(r, path.substring("/customers/profiles/".length(), path.length() - 5));
        method(r, "GET");
        switch (path) {
            case "/packages/index.json":
                return ok(mPackages);
            case "/thematics/index.json":
                return ok(mTopics);
            case "/contests/show.json":
                return ok(mEvent);
            case "/channels/index.json":
            case "/replays/channels.json": {
                boolean replay = path.startsWith("/replays");
                JsonArray a = new JsonArray();
                for (int cid : mPackageChannels.get(pkg(q)))
                    if (!replay || mChannels.get(cid).get("replay").getAsBoolean()) a.add(mChannels.get(cid));
                return ok(a);
            }
            case "/programs/show.json": {
                int pk = pkg(q);
                int tpid = intParam(q, "third_part_id");
                for (Prog p : mProgs) if (p.tpid == tpid && inPackage(pk, p)) return ok(out(p, pk));
                throw new Fail(404, "Programme introuvable : " + tpid);
            }
            case "/replays/daily.json": {
                int pk = pkg(q);
                LocalDate day = day(q);
                return list(pk, p -> p.replay && p.start.toLocalDate().equals(day));
            }
            case "/grid/now.json": {
                int pk = pkg(q);
                LocalDateTime now = LocalDateTime.now();
                return list(pk, p -> !p.start.isAfter(now) && now.isBefore(p.end));
            }
            case "/grid/primetime.json": {
                int pk = pkg(q);
                int part = intParam(q, "part");
                if (part != 1 && part != 2) throw new Fail(400, "Paramètre invalide : part=" + part);
                LocalDate day = day(q);
                return list(pk, p -> p.part == part && p.start.toLocalDate().equals(day));
            }
            case "/grid/interval.json": {
                int pk = pkg(q);
                LocalDateTime from = dateTime(q, "start_at"), to = dateTime(q, "end_at");
                if (!to.isAfter(from)) throw new Fail(400, "Intervalle vide");
                return list(pk, p -> p.start.isBefore(to) && p.end.isAfter(from));
            }
            case "/timeline/channel.json": {
                int pk = pkg(q);
                int cid = channel(q, pk);
                LocalDate day = day(q);
                return list(pk, p -> p.channel == cid && p.start.toLocalDate().equals(day));
            }
            case "/replays/channel.json": {
                int pk = pkg(q);
                int cid = channel(q, pk);
                return list(pk, p -> p.channel == cid && p.replay);
            }
            case "/timeline/thematic.json": {
                int pk = pkg(q);
                int th = topic(q);
                LocalDate day = day(q);
                return list(pk, p -> p.thematic == th && p.start.toLocalDate().equals(day));
            }
            case "/replays/thematic.json": {
                int pk = pkg(q);
                int th = topic(q);
                return list(pk, p -> p.thematic == th && p.replay);
            }
            case "/timeline/allchannelandroid.json":
                return fast(q);
            case "/programs/search.json":
            case "/replays/search.json": {
                int pk = pkg(q);
                String input = fold(param(q, "input"));
                boolean replay = path.startsWith("/replays");
                return list(pk, p -> (!replay || p.replay) && fold(p.title).contains(input));
            }
            case "/programs/closest.json":
                return closest(q);
            default:
                throw new Fail(404, "Chemin inconnu : " + path);
        }
    }

    private Resp fast(Map<String, String> q) {
        LocalDate day = day(q);
        Set<Integer> ids = null;
        String raw = q.get("channel_ids");
        if (raw != null) {
            ids = new HashSet<>();
            String list = raw.trim().replaceAll("^\\[|\\]$", "");
            try {
                for (String s : list.split(",")) if (!s.trim().isEmpty()) ids.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Paramètre invalide : channel_ids=" + raw);
            }
        }
        JsonArray a = new JsonArray();
        for (Prog p : mProgs) {
            int tp = mChannels.get(p.channel).get("third_part_id").getAsInt();
            if (!p.start.toLocalDate().equals(day) || (ids != null && !ids.contains(p.channel) && !ids.contains(tp))) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "third_part_id"}) o.add(k, p.json.get(k));
            o.addProperty("channel_id", p.channel);
            for (String k : new String[]{"title", "start_at", "ending_at"}) o.add(k, p.json.get(k));
            a.add(o);
        }
        return ok(a);
    }

    private Resp closest(Map<String, String> q) {
        int pk = pkg(q);
        int tpid = intParam(q, "program_id");
        int before = intParam(q, "before"), after = intParam(q, "after");
        if (before < 0 || after < 0) throw new Fail(400, "Paramètres before/after négatifs");
        Prog target = null;
        for (Prog p : mProgs) if (p.tpid == tpid && inPackage(pk, p)) target = p;
        if (target == null) throw new Fail(404, "Programme introuvable : " + tpid);
        List<Prog> same = new ArrayList<>();
        for (Prog p : mProgs) if (p.channel == target.channel) same.add(p);
        int i = same.indexOf(target);
        JsonArray a = new JsonArray();
        for (int k = Math.max(0, i - before); k < Math.min(same.size(), i + 1 + after); k++)
            if (k != i) a.add(out(same.get(k), pk));
        return ok(a);
    }

    private Resp profile(Req r, String uid) {
        if (uid.isEmpty() || uid.contains("/")) throw new Fail(404, "Profil introuvable");
        if (r.method.equals("GET")) {
            JsonObject p = mProfiles.get(uid);
            if (p == null) throw new Fail(404, "Profil introuvable : " + uid);
            return ok(p);
        }
        method(r, "PUT");
        JsonElement body;
        try {
            body = JsonParser.parseString(r.body);
        } catch (RuntimeException e) {
            throw new Fail(400, "Corps JSON invalide");
        }
        if (!body.isJsonObject() || !body.getAsJsonObject().has("data") || !body.getAsJsonObject().get("data").isJsonObject())
            throw new Fail(400, "Champ data manquant");
        JsonObject p = profile(body.getAsJsonObject().getAsJsonObject("data"));
        mProfiles.put(uid, p);
        return ok(p);
    }

    private static JsonObject profile(JsonObject data) {
        JsonObject o = new JsonObject();
        JsonElement pk = data.get("package_id");
        try {
            o.addProperty("package_id", pk.getAsInt());
        } catch (RuntimeException e) {
            throw new Fail(400, "Paramètre invalide : package_id");
        }
        for (String k : LISTS) {
            JsonElement e = data.get(k);
            if (e != null && !e.isJsonNull() && !e.isJsonArray()) throw new Fail(400, "Paramètre invalide : " + k);
            o.add(k, e == null || e.isJsonNull() ? new JsonArray() : e.deepCopy());
        }
        return o;
    }

    private Resp list(int pk, Predicate<Prog> filter) {
        JsonArray a = new JsonArray();
        for (Prog p : mProgs) if (inPackage(pk, p) && filter.test(p)) a.add(out(p, pk));
        return ok(a);
    }

    private static JsonObject out(Prog p, int pk) {
        JsonObject o = p.json.deepCopy();
        o.addProperty("package_id", pk);
        return o;
    }

    private boolean inPackage(int pk, Prog p) {
        return mPackageChannels.get(pk).contains(p.channel);
    }

    private int pkg(Map<String, String> q) {
        int id = intParam(q, "package_id");
        if (!mPackageChannels.containsKey(id)) throw new Fail(404, "Bouquet inconnu : " + id);
        return id;
    }

    /** channel_id: a channel's id (its third_part_id is accepted too), in the package. */
    private int channel(Map<String, String> q, int pk) {
        int v = intParam(q, "channel_id");
        for (int cid : mPackageChannels.get(pk))
            if (cid == v || mChannels.get(cid).get("third_part_id").getAsInt() == v) return cid;
        throw new Fail(404, "Chaîne inconnue dans ce bouquet : " + v);
    }

    private int topic(Map<String, String> q) {
        int id = intParam(q, "thematic_id");
        if (!mTopicIds.contains(id)) throw new Fail(404, "Thématique inconnue : " + id);
        return id;
    }

    private static LocalDate day(Map<String, String> q) {
        String v = param(q, "day");
        try {
            return LocalDate.parse(v);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Paramètre invalide : day=" + v);
        }
    }

    private static LocalDateTime dateTime(Map<String, String> q, String key) {
        String v = param(q, key);
        try {
            return LocalDateTime.parse(v, DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "Paramètre invalide : " + key + "=" + v);
        }
    }

    /** Lower case without accents, for searches. */
    static String fold(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.FRENCH), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
