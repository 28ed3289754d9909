/*
 * Loads news, comments and accounts from the JSON files of a data folder, turning each relative
 * age in minutes into epoch seconds and registering image and video URLs so the image host serves
 * them. It then answers the news, comment and account routes from memory. News stays sorted newest
 * first, and search and category lists walk that order with a limit and an offset. Comments and
 * accounts added by requests go only into the in-memory lists, which the synchronized comments and
 * account methods change. Errors are thrown as Fail with a JSON body, and comment and account
 * replies carry a boolean "res" or "status" with an "error" text.
 */
package com.velnemex.tele.stubserver;

import static com.velnemex.tele.stubserver.StubServer.*;

import com.google.gson.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.*;
import java.util.regex.Pattern;

/** The news API, the comments API and the account API (with the replay and contest pages). */
final class Site {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String COMMENTS = "/api/ezcomment/comment/", ACCOUNT = "/doveopenid_api/";

    private static final class News {
        Set<String> categories = new HashSet<>();
        JsonObject json;
    }

    private static final class Account {
        String id, username, email, password, fbuid;
        boolean newsletters, partners;
    }

    private final List<News> mNews = new ArrayList<>();
    private final Set<String> mCategories = new HashSet<>();
    /** Comments as the list answers them (ID, Name, Text, Created) plus object_id and email. */
    private final List<JsonObject> mComments = new ArrayList<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private int mNextComment = 1000;

    Site(Path dir) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : parse(dir.resolve("news.json")).getAsJsonArray()) {
            News n = new News();
            n.json = e.getAsJsonObject();
            for (JsonElement c : n.json.remove("categories").getAsJsonArray()) n.categories.add(c.getAsString());
            n.json.addProperty("published", now - n.json.remove("published_ago").getAsLong() * 60);
            register(n.json.get("image").getAsString());
            if (n.json.has("video")) for (String k : new String[]{"content", "url"})
                register(n.json.getAsJsonObject("video").get(k).getAsString());
            mCategories.addAll(n.categories);
            mNews.add(n);
        }
        mNews.sort(Comparator.comparingLong(n -> -n.json.get("published").getAsLong()));
        for (JsonElement e : parse(dir.resolve("comments.json")).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("Created", now - c.remove("created_ago").getAsLong() * 60);
            mComments.add(c);
            mNextComment = Math.max(mNextComment, c.get("ID").getAsInt() + 1);
        }
        for (JsonElement e : parse(dir.resolve("accounts.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Account a = create(o.get("id").getAsString(), o.get("username").getAsString(), o.get("email").getAsString());
            a.password = o.get("password").getAsString();
            a.fbuid = o.get("fbuid").getAsString();
            a.newsletters = o.get("newsletters").getAsBoolean();
            a.partners = o.get("partner_newsletters").getAsBoolean();
        }
    }

    /** feed/list/(category)/(limit)/n/(offset)/k, feed/list/app-mobile-recherche/(limit)/n/(s)/token, feed/content/(category)/id */
    Resp news(Req r) {
        method(r, "GET");
        String[] s = r.segments();
        boolean list = s.length >= 6 && s[0].equals("feed") && s[1].equals("list") && s[3].equals("(limit)");
        JsonArray a = new JsonArray();
        if (list && s[2].equals("app-mobile-recherche") && s[5].equals("(s)")) {
            int limit = count(s[4], "limit");
            String token = Programs.fold(String.join("/", Arrays.asList(s).subList(6, s.length)).trim());
            if (token.isEmpty()) throw new Fail(400, "Paramètre manquant : s");
            for (News n : mNews) {
                if (a.size() >= limit || !Programs.fold(n.json.get("title").getAsString()).contains(token)) continue;
                JsonObject o = new JsonObject();
                for (String k : new String[]{"id", "object_id", "title", "image"}) o.add(k, n.json.get(k));
                a.add(o);
            }
            return ok(a);
        }
        if (list && s.length == 7 && s[5].equals("(offset)")) {
            String category = category(s[2]);
            int limit = count(s[4], "limit"), offset = count(s[6], "offset"), index = 0;
            for (News n : mNews)
                if (n.categories.contains(category) && index++ >= offset && a.size() < limit) a.add(n.json);
            return ok(a);
        }
        if (s.length == 4 && s[0].equals("feed") && s[1].equals("content")) {
            category(s[2]);
            for (News n : mNews)
                if (n.json.get("id").getAsString().equals(s[3]) || n.json.get("object_id").getAsString().equals(s[3])) {
                    a.add(n.json);
                    return ok(a);
                }
            throw new Fail(404, "Article introuvable : " + s[3]);
        }
        throw new Fail(404, "Chemin inconnu : " + r.path);
    }

    private String category(String c) {
        if (!mCategories.contains(c)) throw new Fail(404, "Rubrique inconnue : " + c);
        return c;
    }

    private static int count(String v, String name) {
        if (!v.matches("\\d{1,9}")) throw new Fail(400, "Paramètre invalide : " + name + "=" + v);
        return Integer.parseInt(v);
    }

    /** addcomment/(object_id) POST, reportcomment/(ID), list/(object_id). */
    synchronized Resp comments(Req r) {
        String[] s = r.path.startsWith(COMMENTS) ? r.path.substring(COMMENTS.length()).split("/") : new String[0];
        String action = s.length == 2 ? s[0] : "", id = s.length == 2 ? s[1] : "";
        if (action.equals("reportcomment")) {
            method(r, "GET");
            for (JsonObject c : mComments)
                if (c.get("ID").getAsString().equals(id)) {
                    c.addProperty("reports", c.has("reports") ? c.get("reports").getAsInt() + 1 : 1);
                    return ok(reply("res", null));
                }
            return ok(reply("res", "Commentaire introuvable"));
        }
        if (!action.equals("addcomment") && !action.equals("list")) throw new Fail(404, reply("res", "Chemin inconnu : " + r.path));
        method(r, action.equals("list") ? "GET" : "POST");
        boolean known = false;
        for (News n : mNews) known |= n.json.get("object_id").getAsString().equals(id);
        if (!known) throw new Fail(404, reply("res", "Article introuvable"));
        if (action.equals("list")) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject c : mComments) if (c.get("object_id").getAsString().equals(id)) list.add(c);
            list.sort(Comparator.comparingLong(c -> -c.get("Created").getAsLong() * 1000000 - c.get("ID").getAsLong()));
            JsonArray a = new JsonArray();
            for (JsonObject c : list) {
                JsonObject o = new JsonObject();
                for (String k : new String[]{"ID", "Name", "Text", "Created"}) o.add(k, c.get(k));
                a.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("comments", a);
            return ok(o);
        }
        Map<String, String> f = r.form();
        String name = f.getOrDefault("CommentName", "").trim(), email = f.getOrDefault("CommentEmail", "").trim();
        String text = f.getOrDefault("CommentContent", "").trim();
        String error = name.isEmpty() ? "Le pseudo est obligatoire" : !EMAIL.matcher(email).matches()
                ? "L'adresse e-mail est invalide" : text.isEmpty() ? "Le commentaire est vide" : null;
        if (error != null) throw new Fail(400, reply("res", error));
        JsonObject c = new JsonObject();
        c.addProperty("object_id", id);
        c.addProperty("ID", String.valueOf(mNextComment++));
        c.addProperty("Name", name);
        c.addProperty("email", email);
        c.addProperty("Text", text);
        c.addProperty("Created", System.currentTimeMillis() / 1000);
        mComments.add(c);
        return ok(reply("res", null));
    }

    /** POST doveopenid_api/(login|suscribe|forgotpassword|facebook-connect); GET known pages. */
    synchronized Resp account(Req r) {
        if (!r.path.startsWith(ACCOUNT)) {
            method(r, "GET");
            String title = PAGES.get(r.path);
            if (title == null) throw new Fail(404, "Page introuvable : " + r.path);
            return html(title);
        }
        method(r, "POST");
        Map<String, String> f = r.form();
        if (f.getOrDefault("siteid", "").trim().isEmpty()) throw new Fail(400, reply("status", "Paramètre manquant : siteid"));
        String email = f.getOrDefault("email", "").trim(), login = f.getOrDefault("login", "").trim();
        String password = f.getOrDefault("passwd", ""), fbuid = f.getOrDefault("fbuid", "").trim();
        switch (r.path.substring(ACCOUNT.length())) {
            case "login":
                if (login.isEmpty() || password.isEmpty()) return ok(reply("status", "Identifiant et mot de passe obligatoires"));
                for (Account a : mAccounts)
                    if ((login.equalsIgnoreCase(a.email) || login.equalsIgnoreCase(a.username)) && password.equals(a.password))
                        return ok(user(a));
                return ok(reply("status", "Identifiants incorrects"));
            case "suscribe": {
                String error = login.isEmpty() ? "Le pseudo est obligatoire" : !EMAIL.matcher(email).matches() ? "Adresse e-mail invalide"
                        : password.isEmpty() ? "Le mot de passe est obligatoire" : find(email) != null ? "Cette adresse e-mail est déjà utilisée"
                        : taken(login) ? "Ce pseudo est déjà utilisé" : null;
                if (error != null) return ok(reply("status", error));
                Account a = create("u" + (mAccounts.size() + 1), login, email);
                a.password = password;
                a.newsletters = Boolean.parseBoolean(f.get("newsletters"));
                a.partners = Boolean.parseBoolean(f.get("partner_newsletters"));
                return ok(user(a));
            }
            case "forgotpassword":
                return ok(reply("status", find(email) != null ? null : "Adresse e-mail inconnue"));
            case "facebook-connect": {
                if (fbuid.isEmpty() || !EMAIL.matcher(email).matches()) return ok(reply("status", "Connexion Facebook impossible"));
                for (Account a : mAccounts) if (fbuid.equals(a.fbuid)) return ok(user(a));
                Account a = find(email);
                if (a == null) { // a new account named after the e-mail
                    String base = email.substring(0, email.indexOf('@')), name = base;
                    for (int i = 2; taken(name); i++) name = base + i;
                    a = create("u" + (mAccounts.size() + 1), name, email);
                }
                a.fbuid = fbuid;
                return ok(user(a));
            }
            default:
                throw new Fail(404, reply("status", "Chemin inconnu : " + r.path));
        }
    }

    private Account find(String email) {
        for (Account a : mAccounts) if (a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    private boolean taken(String username) {
        for (Account a : mAccounts) if (a.username.equalsIgnoreCase(username)) return true;
        return false;
    }

    private Account create(String id, String username, String email) {
        Account a = new Account();
        a.id = id;
        a.username = username;
        a.email = email.toLowerCase(Locale.ROOT);
        a.fbuid = "";
        mAccounts.add(a);
        return a;
    }

    /** {"res"|"status": true} without error, {...: false, "error": error} with one. */
    private static JsonObject reply(String key, String error) {
        JsonObject o = new JsonObject();
        o.addProperty(key, error == null);
        if (error != null) o.addProperty("error", error);
        return o;
    }

    private static JsonObject user(Account a) {
        JsonObject o = reply("status", null), u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("username", a.username);
        u.addProperty("email", a.email);
        o.add("user", u);
        return o;
    }
}
