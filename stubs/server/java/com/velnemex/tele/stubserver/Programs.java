/*
 * Serves the programs API from JSON files read once in the constructor, which also registers every
 * image and video URL and every event and replay page with StubServer. Programs are generated per
 * channel and day from the day schedule and sorted by start time, then channel order; handle()
 * routes each path to a filter over that list, and list() keeps only the channels of the
 * package_id asked for. Profiles are the only state changed after start, kept in a
 * ConcurrentHashMap. Errors leave through Fail with a status and message.
 */
package com.velnemex.tele.stubserver;

import static com.velnemex.tele.stubserver.StubServer.*;

import com.google.gson.*;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The programs API: packages, channels, topics, contest, account profiles and programs, expanded at
 * start from each channel's day schedule over today-3 .. today+7 (third_part_id = 1000000 +
 * (day offset + 3) * 10000 + channel id * 100 + slot index; id = third_part_id - 900000).
 */
final class Programs {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Predicate<Prog> REPLAY = p -> p.replay, ANY = p -> true;

    private final JsonArray mPackages, mTopics;
    private final JsonObject mEvent;
    private final Map<Integer, JsonObject> mChannels = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> mPackageChannels = new HashMap<>();
    private final List<Prog> mProgs = new ArrayList<>();
    private final Map<String, JsonObject> mProfiles = new ConcurrentHashMap<>();

    private static final class Prog {
        int tpid, channel, order, thematic, part;
        LocalDateTime start, end;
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
            int id = c.get("id").getAsInt();
            for (JsonElement p : c.remove("packages").getAsJsonArray()) mPackageChannels.get(p.getAsInt()).add(id);
            mChannels.put(id, c);
            register("http://" + IMAGES_HOST + "/channels/" + c.get("third_part_id").getAsInt() + ".png");
        }
        mTopics = parse(dir.resolve("topics.json")).getAsJsonArray();
        mEvent = parse(dir.resolve("event.json")).getAsJsonObject();
        register(mEvent.get("image").getAsString());
        PAGES.put(URI.create(mEvent.get("url").getAsString()).getPath(), mEvent.get("title").getAsString());
        for (Map.Entry<String, JsonElement> e : parse(dir.resolve("profiles.json")).getAsJsonObject().entrySet())
            mProfiles.put(e.getKey(), profile(e.getValue().getAsJsonObject()));
        JsonObject data = parse(dir.resolve("programs.json")).getAsJsonObject();
        List<Integer> order = new ArrayList<>(mChannels.keySet());
        for (int d = -3; d <= 7; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            for (int cid : order) {
                JsonArray slots = data.getAsJsonObject("schedules").getAsJsonArray(String.valueOf(cid));
                int n = slots == null ? 0 : slots.size();
                LocalDateTime[] starts = new LocalDateTime[n + 1]; // a slot ends when the next one starts
                // starts holds n+1 times: index n is the first slot's time on the next day, so the
                // last slot ends there. A slot time not after the previous one moves to the next
                // day, so with slots at 20:00 and 01:00 the second starts at 01:00 the following
                // day.
                for (int i = 0; i <= n && n > 0; i++) {
                    LocalTime at = LocalTime.parse(slots.get(i % n).getAsJsonObject().get("at").getAsString());
                    starts[i] = (i < n ? day : day.plusDays(1)).atTime(at);
                    while (i > 0 && i < n && !starts[i].isAfter(starts[i - 1])) starts[i] = starts[i].plusDays(1);
                }
                for (int i = 0; i < n; i++) {
                    JsonObject slot = slots.get(i).getAsJsonObject();
                    JsonArray keys = slot.getAsJsonArray("shows"); // today takes the first show, other days rotate
                    // floorMod picks the show by day offset: with three keys, d = 0 takes key 0, d
                    // = -1 takes key 2, and d = 1 takes key 1.
                    String key = keys.get(Math.floorMod(d, keys.size())).getAsString();
                    Prog p = new Prog();
                    // Day offset 1, channel 4, slot 2 gives 1000000 + 40000 + 400 + 2 = 1040402,
                    // and build() derives id 140402 from it.
                    p.tpid = 1000000 + (d + 3) * 10000 + cid * 100 + i;
                    p.channel = cid;
                    p.order = order.indexOf(cid);
                    p.part = slot.has("part") ? slot.get("part").getAsInt() : 0;
                    p.start = starts[i];
                    p.end = starts[i + 1];
                    build(p, Objects.requireNonNull(data.getAsJsonObject("shows").getAsJsonObject(key), key), d <= 0);
                    mProgs.add(p);
                }
            }
        }
        mProgs.sort(Comparator.<Prog, LocalDateTime>comparing(p -> p.start).thenComparingInt(p -> p.order));
    }

    private void build(Prog p, JsonObject s, boolean aired) {
        JsonObject channel = mChannels.get(p.channel), o = new JsonObject();
        p.thematic = s.get("thematic_id").getAsInt();
        o.addProperty("id", p.tpid - 900000);
        o.addProperty("third_part_id", p.tpid);
        o.addProperty("package_id", 0);
        for (String k : new String[]{"title", "subtitle", "intro", "summary", "review", "csa", "release_year"})
            o.addProperty(k, s.has(k) ? s.get(k).getAsString() : "");
        o.addProperty("rating", s.has("rating") ? s.get("rating").getAsInt() : 0);
        for (String k : new String[]{"hd", "unseen", "stm"}) o.addProperty(k, s.has(k) && s.get(k).getAsBoolean());
        o.addProperty("start_at", DATE_TIME.format(p.start));
        o.addProperty("ending_at", DATE_TIME.format(p.end));
        o.addProperty("duration", Duration.between(p.start, p.end).toMinutes());
        o.addProperty("thematic_id", p.thematic);
        for (String k : new String[]{"season", "episode"}) o.addProperty(k, s.has(k) ? s.get(k).getAsInt() : 0);
        o.add("categories", s.has("categories") ? s.get("categories").deepCopy() : new JsonArray());
        o.add("channel", channel.deepCopy());
        o.add("photos", s.has("photos") ? s.get("photos").deepCopy() : new JsonArray());
        for (JsonElement ph : o.getAsJsonArray("photos"))
            register("http://" + IMAGES_HOST + "/programs/" + ph.getAsJsonObject().get("name").getAsString());
        o.add("people", s.has("people") ? s.get("people").deepCopy() : new JsonArray());
        JsonArray replays = new JsonArray(); // only for aired programs of replay channels
        if (aired && channel.get("replay").getAsBoolean() && s.has("replays")) {
            for (JsonElement t : s.getAsJsonArray("replays")) {
                String title = t.getAsJsonObject().get("title").getAsString(), path = "/replay/" + p.tpid + "/" + (replays.size() + 1);
                JsonObject r = new JsonObject();
                r.addProperty("title", title);
                r.addProperty("url", "https://" + ACCOUNT_HOST + path);
                replays.add(r);
                PAGES.put(path, o.get("title").getAsString() + " - " + title);
            }
        }
        p.replay = replays.size() > 0;
        o.add("replays", replays);
        if (s.has("video") && s.get("video").getAsBoolean()) {
            JsonObject v = new JsonObject();
            v.addProperty("content", "http://" + IMAGES_HOST + "/videos/" + p.tpid + ".mp4");
            register(v.get("content").getAsString());
            o.add("video", v);
        }
        p.json = o;
    }

    Resp handle(Req r) {
        String path = r.path;
        Map<String, String> q = r.query;
        // Profile paths are matched before the GET check because they also accept PUT.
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
                JsonArray a = new JsonArray();
                for (int cid : mPackageChannels.get(pkg(q)))
                    if (path.startsWith("/channels") || mChannels.get(cid).get("replay").getAsBoolean()) a.add(mChannels.get(cid));
                return ok(a);
            }
            case "/programs/show.json": {
                int pk = pkg(q), tpid = intParam(q, "third_part_id");
                return ok(out(find(pk, tpid), pk));
            }
            case "/replays/daily.json":
                return list(pkg(q), onDay(q).and(REPLAY));
            case "/grid/now.json": {
                LocalDateTime now = LocalDateTime.now();
                return list(pkg(q), p -> !p.start.isAfter(now) && now.isBefore(p.end));
            }
            case "/grid/primetime.json": {
                int pk = pkg(q), part = intParam(q, "part");
                if (part != 1 && part != 2) throw new Fail(400, "Paramètre invalide : part=" + part);
                return list(pk, onDay(q).and(p -> p.part == part));
            }
            case "/grid/interval.json": {
                int pk = pkg(q);
                LocalDateTime from = dateTime(q, "start_at"), to = dateTime(q, "end_at");
                if (!to.isAfter(from)) throw new Fail(400, "Intervalle vide");
                return list(pk, p -> p.start.isBefore(to) && p.end.isAfter(from));
            }
            case "/timeline/channel.json":
            case "/replays/channel.json": {
                int pk = pkg(q), cid = channel(intParam(q, "channel_id"), pk);
                return list(pk, mode(path, q).and(p -> p.channel == cid));
            }
            case "/timeline/thematic.json":
            case "/replays/thematic.json": {
                int pk = pkg(q), th = intParam(q, "thematic_id");
                boolean known = false;
                for (JsonElement t : mTopics) known |= t.getAsJsonObject().get("id").getAsInt() == th;
                if (!known) throw new Fail(404, "Thématique inconnue : " + th);
                return list(pk, mode(path, q).and(p -> p.thematic == th));
            }
            case "/programs/search.json":
            case "/replays/search.json": {
                int pk = pkg(q);
                String input = fold(param(q, "input"));
                return list(pk, (path.startsWith("/replays") ? REPLAY : ANY).and(p -> fold(p.json.get("title").getAsString()).contains(input)));
            }
            case "/programs/closest.json": {
                int pk = pkg(q), tpid = intParam(q, "program_id"), before = intParam(q, "before"), after = intParam(q, "after");
                if (before < 0 || after < 0) throw new Fail(400, "Paramètres before/after négatifs");
                Prog target = find(pk, tpid);
                List<Prog> same = new ArrayList<>();
                for (Prog p : mProgs) if (p.channel == target.channel) same.add(p);
                int i = same.indexOf(target);
                JsonArray a = new JsonArray();
                // With the target at index 5, before 2 and after 1, indices 3, 4 and 6 are
                // returned; the target itself is skipped.
                for (int k = Math.max(0, i - before); k < Math.min(same.size(), i + 1 + after); k++)
                    if (k != i) a.add(out(same.get(k), pk));
                return ok(a);
            }
            case "/timeline/allchannelandroid.json": {
                Predicate<Prog> day = onDay(q);
                Set<Integer> ids = new HashSet<>();
                String raw = q.get("channel_ids"); // "[4,17]": channel ids (third_part_ids accepted too)
                try {
                    if (raw != null) for (String s : raw.replaceAll("[\\[\\]\\s]", "").split(","))
                        if (!s.isEmpty()) ids.add(channel(Integer.parseInt(s), 0));
                } catch (NumberFormatException e) {
                    throw new Fail(400, "Paramètre invalide : channel_ids=" + raw);
                }
                JsonArray a = new JsonArray();
                for (Prog p : mProgs) {
                    if (!day.test(p) || (raw != null && !ids.contains(p.channel))) continue;
                    JsonObject o = new JsonObject();
                    for (String k : new String[]{"id", "third_part_id", "channel_id", "title", "start_at", "ending_at"})
                        o.add(k, k.equals("channel_id") ? new JsonPrimitive(p.channel) : p.json.get(k));
                    a.add(o);
                }
                return ok(a);
            }
            default:
                throw new Fail(404, "Chemin inconnu : " + path);
        }
    }

    private Resp profile(Req r, String uid) {
        if (r.method.equals("GET")) {
            if (!mProfiles.containsKey(uid)) throw new Fail(404, "Profil introuvable : " + uid);
            return ok(mProfiles.get(uid));
        }
        method(r, "PUT");
        JsonElement data;
        try {
            data = JsonParser.parseString(r.body).getAsJsonObject().get("data");
        } catch (RuntimeException e) {
            throw new Fail(400, "Corps JSON invalide");
        }
        if (uid.isEmpty() || uid.contains("/")) throw new Fail(404, "Profil introuvable : " + uid);
        if (data == null || !data.isJsonObject()) throw new Fail(400, "Champ data manquant");
        JsonObject p = profile(data.getAsJsonObject());
        mProfiles.put(uid, p);
        return ok(p);
    }

    /** An AccountProfile from the "data" the app puts: package_id required, lists default to []. */
    private static JsonObject profile(JsonObject data) {
        JsonObject o = new JsonObject();
        try {
            o.addProperty("package_id", data.get("package_id").getAsInt());
        } catch (RuntimeException e) {
            throw new Fail(400, "Paramètre invalide : package_id");
        }
        for (String k : new String[]{"alerts", "records", "replays", "selected_channels"}) {
            JsonElement e = data.get(k);
            if (e != null && !e.isJsonNull() && !e.isJsonArray()) throw new Fail(400, "Paramètre invalide : " + k);
            o.add(k, e == null || e.isJsonNull() ? new JsonArray() : e.deepCopy());
        }
        return o;
    }

    private Resp list(int pk, Predicate<Prog> filter) {
        JsonArray a = new JsonArray();
        for (Prog p : mProgs) if (mPackageChannels.get(pk).contains(p.channel) && filter.test(p)) a.add(out(p, pk));
        return ok(a);
    }

    private Prog find(int pk, int tpid) {
        for (Prog p : mProgs) if (p.tpid == tpid && mPackageChannels.get(pk).contains(p.channel)) return p;
        throw new Fail(404, "Programme introuvable : " + tpid);
    }

    private static JsonObject out(Prog p, int pk) {
        JsonObject o = p.json.deepCopy();
        o.addProperty("package_id", pk);
        return o;
    }

    private int pkg(Map<String, String> q) {
        int id = intParam(q, "package_id");
        if (!mPackageChannels.containsKey(id)) throw new Fail(404, "Bouquet inconnu : " + id);
        return id;
    }

    /** The channel whose id (or third_part_id) is v, in package pk (0: any package). */
    private int channel(int v, int pk) {
        for (int cid : pk == 0 ? mChannels.keySet() : mPackageChannels.get(pk))
            if (cid == v || mChannels.get(cid).get("third_part_id").getAsInt() == v) return cid;
        // Package 0 returns -1 for an unknown channel instead of failing, so allchannelandroid
        // ignores ids it does not know, since no program has channel -1.
        if (pk == 0) return -1;
        throw new Fail(404, "Chaîne inconnue dans ce bouquet : " + v);
    }

    /** Replay endpoints keep the programs with replays, the others those of the day parameter. */
    private static Predicate<Prog> mode(String path, Map<String, String> q) {
        return path.startsWith("/replays") ? REPLAY : onDay(q);
    }

    private static Predicate<Prog> onDay(Map<String, String> q) {
        String v = param(q, "day");
        try {
            LocalDate day = LocalDate.parse(v);
            return p -> p.start.toLocalDate().equals(day);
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
