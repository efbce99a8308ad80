// Stand-in for the app's backend (https://api.reader-service.example and http://api.ads-service.example):
// a small HTTP server that answers every endpoint NetworkOperator calls, computed from one data file
// (stubs/server/data.json) and from the request. Users, favorites and recents live in memory.
// Covers, banners and chapter pages are solid-colour PNGs made per URL; every URL it hands out
// points back at this server. Used by tests and by the start, never shipped in the app.
package readerserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ReaderServer implements HttpHandler {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonObject data;
    private final Map<Integer, JsonObject> stories = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> chapters = new HashMap<>();
    private final Map<Integer, JsonObject> chapterStory = new HashMap<>();
    private final Map<Integer, JsonObject> collections = new HashMap<>();
    private final Map<Integer, JsonObject> users = new LinkedHashMap<>();
    private final Map<Integer, JsonArray> favorites = new HashMap<>();
    private final Map<Integer, JsonArray> recents = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final Map<String, Integer> adEvents = new HashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Starts the server on 127.0.0.1 (port 0 picks a free port) with the given data file. */
    public static ReaderServer start(int port, File data) throws IOException {
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        ReaderServer server = new ReaderServer(port, new JsonParser().parse(text).getAsJsonObject());
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println(start(port, file).baseUrl());
    }

    private ReaderServer(int port, JsonObject data) throws IOException {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("stories")) {
            JsonObject story = e.getAsJsonObject();
            stories.put(story.get("id").getAsInt(), story);
            for (JsonElement c : story.getAsJsonArray("chapters")) {
                chapters.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
                chapterStory.put(c.getAsJsonObject().get("id").getAsInt(), story);
            }
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("collections").entrySet()) {
            for (JsonElement c : e.getValue().getAsJsonObject().getAsJsonArray("list")) {
                collections.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
            }
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("user_id").getAsInt(), e.getAsJsonObject());
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(8);
        http.setExecutor(executor);
        http.createContext("/", this);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** How many times the ads service has recorded the action for the ad (for tests). */
    public synchronized int adEventCount(String adId, String action) {
        Integer count = adEvents.get(adId + ":" + action);
        return count == null ? 0 : count;
    }

    /** Whether the user has reported the chapter (for tests). */
    public synchronized boolean reported(int userId, int chapterId) {
        return reports.contains(userId + ":" + chapterId);
    }

    // ---------------------------------------------------------------- routing

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Call c = new Call(ex, baseUrl());
            String p = c.path.length() > 1 && c.path.endsWith("/") ? c.path.substring(0, c.path.length() - 1) : c.path;
            if (p.startsWith("/img/") && p.endsWith(".png")) {
                c.send(200, "image/png", png(p));
            } else if (p.startsWith("/read/") || p.startsWith("/story/") || p.startsWith("/ads/app/")) {
                String html = page(c, p);
                c.send(html == null ? 404 : 200, "text/html; charset=utf-8", (html == null ? "Not found" : html).getBytes(StandardCharsets.UTF_8));
            } else {
                JsonObject reply = api(c, p);
                if (reply == null) {
                    c.send(404, "application/json; charset=utf-8", GSON.toJson(fail("No such endpoint: " + p)).getBytes(StandardCharsets.UTF_8));
                } else {
                    c.send(200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = GSON.toJson(fail("Server error: " + e)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private JsonObject api(Call c, String p) {
        switch (p) {
            case "/api/latest_build":
                return wrap(data.get("latest_build"));
            case "/api/countries":
                return c.post ? listInfo(c) : countries(c);
            case "/api/categories":
                return categories(c);
            case "/api/sources":
                return catalogue(c);
            case "/api/stories/popular":
            case "/api/stories/new_manga":
                return storyFeed(c, p.endsWith("new_manga"));
            case "/api/stories/top_hot":
                return topHot(c);
            case "/api/stories/update_week":
                return updateWeek(c);
            case "/api/stories/hotkey_search":
                return hotkeys(c);
            case "/api/story":
                return story(c);
            case "/api/user/login":
                return login(c);
            case "/api/stories/user_favorite":
                return c.post ? pushFavorites(c) : userList(c, favorites, "No favorites");
            case "/api/stories/user_recent":
                return c.post ? pushRecents(c) : userList(c, recents, "No recents");
            case "/api/banner":
                return banners(c);
            case "/api/chapter/images":
                return chapterImages(c);
            case "/api/collections":
                return collectionList(c);
            case "/api/collection/detail":
                return collectionDetail(c);
            case "/api/search_stories":
                return search(c);
            case "/api/chapter/report":
                return report(c);
            case "/get-url":
                return promotes(c);
            case "/api-update":
                return adEvent(c);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- catalogue endpoints

    private JsonObject countries(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("countries")) {
            JsonObject country = copy(e.getAsJsonObject());
            JsonArray sources = new JsonArray();
            for (JsonElement id : country.remove("sources").getAsJsonArray()) {
                sources.add(source(id.getAsInt()));
            }
            country.add("country_source", sources);
            list.add(country);
        }
        JsonObject body = new JsonObject();
        body.add("list", list);
        JsonElement cats = data.getAsJsonObject("categories").get(String.valueOf(c.sourceId()));
        body.add("categories", cats != null ? cats : new JsonArray());
        return ok(body);
    }

    /** POST /api/countries/ with form id=[..]: no caller reads it; answers the stories with those ids. */
    private JsonObject listInfo(Call c) {
        JsonArray list = new JsonArray();
        for (JsonElement id : new JsonParser().parse(c.param("id", "[]")).getAsJsonArray()) {
            JsonObject story = stories.get(id.getAsInt());
            if (story != null) {
                list.add(item(c, story));
            }
        }
        return ok(obj("list", list));
    }

    private JsonObject categories(Call c) {
        JsonElement cats = data.getAsJsonObject("categories").get(String.valueOf(c.sourceId()));
        if (cats == null) {
            return fail("Unknown source " + c.sourceId());
        }
        return ok(cats);
    }

    /** The whole catalogue of a source: Comic rows with categories as comma-separated ids. */
    private JsonObject catalogue(Call c) {
        if (source(c.sourceId()) == null) {
            return fail("Unknown source " + c.sourceId());
        }
        JsonArray list = new JsonArray();
        for (JsonObject story : storiesOf(c)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", story.get("id").getAsInt());
            row.addProperty("title", story.get("title").getAsString());
            row.addProperty("link_thumbnail", cover(c, story));
            row.addProperty("authors", story.get("authors").getAsString());
            StringBuilder cats = new StringBuilder();
            for (JsonElement id : story.getAsJsonArray("categories")) {
                cats.append(cats.length() > 0 ? ", " : "").append(id.getAsInt());
            }
            row.addProperty("categories", cats.toString());
            row.addProperty("total_chap", story.getAsJsonArray("chapters").size());
            row.addProperty("rank", story.get("rank").getAsInt());
            row.addProperty("chap_latest", latestChapter(story));
            row.addProperty("status", story.get("status").getAsString());
            list.add(row);
        }
        return ok(obj("list", list));
    }

    /**
     * /api/stories/popular/ (by rank) and /api/stories/new_manga (by update time, count_story of
     * them). Besides data.list, the reply carries "chapters" [{chapter, thumb}] (the latest chapter of
     * each story), the shape JsonUtil.getRvData reads for LatestListActivity; at the top and in data.
     */
    private JsonObject storyFeed(Call c, boolean newest) {
        List<JsonObject> list = storiesOf(c);
        Collections.sort(list, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return newest ? b.get("updated_time").getAsString().compareTo(a.get("updated_time").getAsString())
                        : b.get("rank").getAsInt() - a.get("rank").getAsInt();
            }
        });
        int count = Integer.parseInt(c.param("count_story", String.valueOf(list.size())));
        JsonArray items = new JsonArray();
        JsonArray latest = new JsonArray();
        for (JsonObject story : list.subList(0, Math.max(0, Math.min(count, list.size())))) {
            items.add(item(c, story));
            JsonObject chapter = new JsonObject();
            chapter.addProperty("chapter", story.get("title").getAsString() + " - " + latestChapter(story));
            chapter.addProperty("thumb", cover(c, story));
            latest.add(chapter);
        }
        JsonObject body = obj("list", items);
        body.add("chapters", latest);
        JsonObject reply = ok(body);
        reply.add("chapters", latest);
        return reply;
    }

    private JsonObject topHot(Call c) {
        JsonElement groups = data.getAsJsonObject("top_hot").get(String.valueOf(c.sourceId()));
        if (groups == null) {
            return fail("Unknown source " + c.sourceId());
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : groups.getAsJsonArray()) {
            JsonObject group = e.getAsJsonObject();
            JsonArray items = new JsonArray();
            for (JsonElement id : group.getAsJsonArray("story_ids")) {
                JsonObject story = stories.get(id.getAsInt());
                if (story != null && c.shows(story)) {
                    items.add(item(c, story));
                }
            }
            JsonObject g = new JsonObject();
            g.addProperty("title", group.get("title").getAsString());
            g.addProperty("type", group.get("type").getAsInt());
            g.add("data", items);
            out.add(g);
        }
        return ok(out);
    }

    private JsonObject updateWeek(Call c) {
        JsonElement entries = data.getAsJsonObject("update_week").get(String.valueOf(c.sourceId()));
        if (entries == null) {
            return fail("Unknown source " + c.sourceId());
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : entries.getAsJsonArray()) {
            JsonObject story = stories.get(e.getAsJsonObject().get("story_id").getAsInt());
            if (story != null && c.shows(story)) {
                JsonObject it = item(c, story);
                it.add("total_chap_update", e.getAsJsonObject().get("total_chap_update"));
                list.add(it);
            }
        }
        return ok(obj("list", list));
    }

    private JsonObject hotkeys(Call c) {
        JsonElement hot = data.getAsJsonObject("hot").get(String.valueOf(c.sourceId()));
        if (hot == null) {
            return fail("Unknown source " + c.sourceId());
        }
        JsonArray keywords = new JsonArray();
        for (JsonElement id : hot.getAsJsonObject().getAsJsonArray("keywords")) {
            JsonObject story = stories.get(id.getAsInt());
            if (story != null && c.shows(story)) {
                JsonObject k = new JsonObject();
                k.addProperty("name", story.get("title").getAsString());
                k.addProperty("story_id", String.valueOf(id.getAsInt()));
                keywords.add(k);
            }
        }
        JsonArray cats = new JsonArray();
        for (JsonElement id : hot.getAsJsonObject().getAsJsonArray("categories")) {
            JsonObject k = new JsonObject();
            k.addProperty("category_id", id.getAsInt());
            k.addProperty("name", categoryName(c.sourceId(), id.getAsInt()));
            k.addProperty("link_thumbnail", c.base + "/img/category/" + id.getAsInt() + ".png");
            cats.add(k);
        }
        JsonObject body = obj("hot_keyword", keywords);
        body.add("hot_category", cats);
        return ok(body);
    }

    /** Story detail with its chapters; a timestamp at or after the story's update time means "no change". */
    private JsonObject story(Call c) {
        JsonObject story = stories.get(c.intParam("id"));
        if (story == null) {
            return fail("Story not found: " + c.param("id", ""));
        }
        String updated = story.get("updated_time").getAsString();
        long since = Long.parseLong(c.param("timestamp", "0"));
        if (since > 0 && since >= seconds(updated)) {
            return fail("No update since " + since);
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", story.get("id").getAsInt());
        d.addProperty("source_id", story.get("source_id").getAsInt());
        d.addProperty("title", story.get("title").getAsString());
        d.addProperty("origin_id", c.base + "/story/" + story.get("id").getAsInt());
        d.addProperty("cover", cover(c, story));
        d.addProperty("authors", story.get("authors").getAsString());
        d.addProperty("status", story.get("status").getAsString());
        d.addProperty("total_chap", story.getAsJsonArray("chapters").size());
        d.addProperty("chap_lastest", latestChapter(story));
        d.addProperty("updated_time", updated);
        d.addProperty("description", story.get("description").getAsString());
        JsonArray links = new JsonArray();
        for (JsonElement e : story.getAsJsonArray("chapters")) {
            JsonObject ch = e.getAsJsonObject();
            JsonObject l = new JsonObject();
            l.addProperty("id", ch.get("id").getAsInt());
            l.addProperty("title", ch.get("title").getAsString());
            l.addProperty("link_chapter", c.base + "/read/" + ch.get("id").getAsInt());
            l.addProperty("create_at", ch.get("create_at").getAsString());
            l.addProperty("chapter_number", ch.get("number").getAsInt());
            links.add(l);
        }
        d.add("chapterLinks", links);
        return ok(d);
    }

    private JsonObject banners(Call c) {
        JsonElement list = data.getAsJsonObject("banners").get(String.valueOf(c.sourceId()));
        if (list == null) {
            return fail("Unknown source " + c.sourceId());
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject b = copy(e.getAsJsonObject());
            JsonObject story = stories.get(b.get("id_manga").getAsInt());
            if (story != null && !c.shows(story)) {
                continue;
            }
            b.addProperty("id", b.get("id").getAsString());
            b.addProperty("link_image", c.base + "/img/banner/" + b.get("id").getAsString() + ".png");
            String out1 = b.get("link_out").getAsString();
            b.addProperty("link_out", out1.startsWith("/") ? c.base + out1 : out1);
            out.add(b);
        }
        return ok(obj("list", out));
    }

    private JsonObject chapterImages(Call c) {
        int id = c.intParam("chapter_id");
        JsonObject chapter = chapters.get(id);
        if (chapter == null) {
            return fail("Chapter not found: " + id);
        }
        if (chapter.has("html_only") && chapter.get("html_only").getAsBoolean()) {
            return fail("Chapter " + id + " has no image list, read its page");
        }
        JsonArray list = new JsonArray();
        for (String url : pageUrls(c, id)) {
            list.add(obj("url_image", url));
        }
        return ok(obj("list", list));
    }

    private JsonObject collectionList(Call c) {
        JsonElement group = data.getAsJsonObject("collections").get(String.valueOf(c.sourceId()));
        if (group == null) {
            return fail("Unknown source " + c.sourceId());
        }
        JsonObject body = new JsonObject();
        body.add("index", group.getAsJsonObject().get("index"));
        JsonArray list = new JsonArray();
        for (JsonElement e : group.getAsJsonObject().getAsJsonArray("list")) {
            JsonObject col = copy(e.getAsJsonObject());
            col.remove("story_ids");
            list.add(col);
        }
        body.add("list", list);
        return ok(body);
    }

    /** A remote collection lists its stories; a local one answers the top-ranked stories of its genre. */
    private JsonObject collectionDetail(Call c) {
        JsonObject col = collections.get(c.intParam("id"));
        if (col == null) {
            return fail("Collection not found: " + c.param("id", ""));
        }
        List<JsonObject> list = new ArrayList<>();
        if (col.has("story_ids")) {
            for (JsonElement id : col.getAsJsonArray("story_ids")) {
                JsonObject story = stories.get(id.getAsInt());
                if (story != null && c.shows(story)) {
                    list.add(story);
                }
            }
        } else {
            for (JsonObject story : stories.values()) {
                if (story.getAsJsonArray("categories").contains(col.get("genre_id")) && c.shows(story)) {
                    list.add(story);
                }
            }
            Collections.sort(list, new Comparator<JsonObject>() {
                public int compare(JsonObject a, JsonObject b) {
                    return b.get("rank").getAsInt() - a.get("rank").getAsInt();
                }
            });
        }
        JsonArray out = new JsonArray();
        for (JsonObject story : list) {
            out.add(item(c, story));
        }
        return ok(out);
    }

    /** Form title + source_id; matches title or author the way the app's local search does (no accents, case). */
    private JsonObject search(Call c) {
        String key = normalize(c.param("title", "").replace("'", "")).trim();
        if (key.isEmpty()) {
            return fail("Nothing to search for");
        }
        JsonArray out = new JsonArray();
        for (JsonObject story : storiesOf(c)) {
            if (normalize(story.get("title").getAsString()).contains(key)
                    || normalize(story.get("authors").getAsString()).contains(key)) {
                out.add(item(c, story));
            }
        }
        return ok(out);
    }

    // ---------------------------------------------------------------- users

    /** Finds or creates the user of (social_type, social_id); the token is made once per user. */
    private synchronized JsonObject login(Call c) {
        JsonObject body = c.json();
        String socialId = body.has("social_id") ? body.get("social_id").getAsString() : "";
        if (socialId.isEmpty()) {
            return fail("social_id is missing");
        }
        int type = body.has("social_type") ? body.get("social_type").getAsInt() : 0;
        JsonObject user = null;
        for (JsonObject u : users.values()) {
            if (u.get("social_id").getAsString().equals(socialId) && u.get("social_type").getAsInt() == type) {
                user = u;
            }
        }
        if (user == null) {
            user = new JsonObject();
            user.addProperty("user_id", users.isEmpty() ? 1 : Collections.max(users.keySet()) + 1);
            user.addProperty("social_type", type);
            user.addProperty("social_id", socialId);
            user.addProperty("token", UUID.randomUUID().toString());
            user.addProperty("is_admin", 0);
            users.put(user.get("user_id").getAsInt(), user);
        }
        for (String key : new String[]{"email", "phone", "device_token"}) {
            if (body.has(key)) {
                user.add(key, body.get(key));
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("user_id", user.get("user_id").getAsInt());
        d.addProperty("token", user.get("token").getAsString());
        d.addProperty("is_admin", user.get("is_admin").getAsInt());
        return ok(d);
    }

    /**
     * The user named by user_id (query for GET, JSON body for POST). Where the request carries
     * access_token it must be that user's token; requests without one (some favorite pushes) pass.
     * Returns null after putting the error reply into c.error.
     */
    private JsonObject user(Call c) {
        JsonObject body = c.post ? c.json() : null;
        String id = body != null ? (body.has("user_id") ? body.get("user_id").getAsString() : "") : c.param("user_id", "");
        JsonObject user = id.matches("\\d+") ? users.get(Integer.parseInt(id)) : null;
        boolean hasToken = body != null ? body.has("access_token") : c.query.containsKey("access_token");
        String token = body != null ? (hasToken ? body.get("access_token").getAsString() : "") : c.param("access_token", "");
        if (user == null) {
            c.error = fail("Unknown user: " + id);
        } else if (hasToken && !token.equals(user.get("token").getAsString())) {
            c.error = fail("Invalid access token");
        } else {
            return user;
        }
        c.error.addProperty("error_code", 401);
        return null;
    }

    /** GET of favorites or recents: the stored list, or status false with error_code 404 when empty. */
    private synchronized JsonObject userList(Call c, Map<Integer, JsonArray> store, String emptyMessage) {
        JsonObject user = user(c);
        if (user == null) {
            return c.error;
        }
        JsonArray list = store.get(user.get("user_id").getAsInt());
        if (list == null || list.size() == 0) {
            JsonObject reply = fail(emptyMessage);
            reply.addProperty("error_code", 404);
            return reply;
        }
        return ok(obj("list", list));
    }

    /** Replaces the user's favorites: either full items, or {"story_id":[..]} filled in from the catalogue. */
    private synchronized JsonObject pushFavorites(Call c) {
        JsonObject user = user(c);
        if (user == null) {
            return c.error;
        }
        JsonElement in = c.json().get("data");
        int userId = user.get("user_id").getAsInt();
        long now = System.currentTimeMillis() / 1000;
        JsonArray list = new JsonArray();
        if (in != null && in.isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray()) {
                JsonObject it = copy(e.getAsJsonObject());
                JsonObject story = stories.get(it.get("story_id").getAsInt());
                if (story != null) {
                    if (!it.has("source_id") || it.get("source_id").getAsInt() == 0) {
                        it.addProperty("source_id", story.get("source_id").getAsInt());
                    }
                    if (!it.has("story_name")) {
                        it.addProperty("story_name", story.get("title").getAsString());
                    }
                    if (!it.has("story_image")) {
                        it.addProperty("story_image", cover(c, story));
                    }
                }
                if (!it.has("last_time_favorite")) {
                    it.addProperty("last_time_favorite", now);
                }
                list.add(it);
            }
        } else if (in != null && in.isJsonObject() && in.getAsJsonObject().has("story_id")) {
            for (JsonElement id : in.getAsJsonObject().getAsJsonArray("story_id")) {
                JsonObject it = null;
                for (JsonElement old : favorites.containsKey(userId) ? favorites.get(userId) : new JsonArray()) {
                    if (old.getAsJsonObject().get("story_id").getAsInt() == id.getAsInt()) {
                        it = old.getAsJsonObject();
                    }
                }
                if (it == null) {
                    JsonObject story = stories.get(id.getAsInt());
                    it = new JsonObject();
                    it.addProperty("story_id", id.getAsInt());
                    it.addProperty("source_id", story != null ? story.get("source_id").getAsInt() : c.sourceId());
                    if (story != null) {
                        it.addProperty("story_name", story.get("title").getAsString());
                        it.addProperty("story_image", cover(c, story));
                    }
                    it.addProperty("last_time_favorite", now);
                }
                list.add(it);
            }
        } else {
            return fail("data is missing");
        }
        favorites.put(userId, list);
        JsonObject reply = ok(obj("total", list.size()));
        reply.addProperty("message", "Saved " + list.size() + " favorites");
        return reply;
    }

    /** Replaces the user's recents with the pushed items (kept as sent, at most 30). */
    private synchronized JsonObject pushRecents(Call c) {
        JsonObject user = user(c);
        if (user == null) {
            return c.error;
        }
        JsonElement in = c.json().get("data");
        if (in == null || !in.isJsonArray()) {
            return fail("data is missing");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : in.getAsJsonArray()) {
            if (list.size() < 30) {
                list.add(copy(e.getAsJsonObject()));
            }
        }
        recents.put(user.get("user_id").getAsInt(), list);
        JsonObject reply = ok(obj("total", list.size()));
        reply.addProperty("message", "Saved " + list.size() + " recents");
        return reply;
    }

    /** Chapter report: only an admin's token may report, and only a known chapter. */
    private synchronized JsonObject report(Call c) {
        JsonObject body = c.json();
        String token = body.has("access_token") ? body.get("access_token").getAsString() : "";
        JsonObject admin = null;
        for (JsonObject u : users.values()) {
            if (u.get("token").getAsString().equals(token) && u.get("is_admin").getAsInt() == 1) {
                admin = u;
            }
        }
        int chapterId = body.has("chapter_id") ? body.get("chapter_id").getAsInt() : 0;
        if (admin == null) {
            return fail("Only admins can report chapters");
        }
        if (!chapters.containsKey(chapterId)) {
            return fail("Chapter not found: " + chapterId);
        }
        reports.add(admin.get("user_id").getAsInt() + ":" + chapterId);
        JsonObject reply = ok(obj("chapter_id", chapterId));
        reply.addProperty("message", "Chapter " + chapterId + " reported");
        return reply;
    }

    // ---------------------------------------------------------------- ads service

    private JsonObject promotes(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("ads")) {
            JsonObject ad = copy(e.getAsJsonObject());
            String img = c.base + "/img/ad/" + ad.get("id_ads").getAsString();
            ad.addProperty("categoryCover", img + "/cover.png");
            ad.addProperty("cover_banner", img + "/1.png");
            ad.addProperty("small_banner", img + "/2.png");
            ad.addProperty("full_banner", img + "/3.png");
            ad.addProperty("link_download_app", c.base + "/ads/app/" + ad.get("id_ads").getAsString());
            ad.addProperty("order", ad.get("order").getAsString());
            out.add(ad);
        }
        JsonObject reply = ok(out);
        reply.addProperty("message", out.size() + " apps for " + c.param("ads_id", ""));
        return reply;
    }

    private synchronized JsonObject adEvent(Call c) {
        String adId = c.param("ads_id", "");
        String action = c.param("action", "");
        if (ad(adId) == null || action.isEmpty()) {
            return fail("Unknown ad or action: " + adId + "/" + action);
        }
        String key = adId + ":" + action;
        adEvents.put(key, adEvents.containsKey(key) ? adEvents.get(key) + 1 : 1);
        JsonObject reply = ok(obj("count", adEvents.get(key)));
        reply.addProperty("message", "Recorded " + action);
        return reply;
    }

    // ---------------------------------------------------------------- pages and images

    /** HTML: /read/<chapterId> (the page the reader scrapes), /story/<id>, /ads/app/<id>. */
    private String page(Call c, String p) {
        String id = p.substring(p.lastIndexOf('/') + 1);
        if (p.startsWith("/read/") && id.matches("\\d+") && chapters.containsKey(Integer.parseInt(id))) {
            JsonObject story = chapterStory.get(Integer.parseInt(id));
            JsonArray urls = new JsonArray();
            for (String url : pageUrls(c, Integer.parseInt(id))) {
                urls.add(url);
            }
            return html(story.get("title").getAsString() + " - " + chapters.get(Integer.parseInt(id)).get("title").getAsString(),
                    "<script>var slides_page_url_path = " + GSON.toJson(urls) + ";</script>");
        }
        if (p.startsWith("/story/") && id.matches("\\d+") && stories.containsKey(Integer.parseInt(id))) {
            JsonObject story = stories.get(Integer.parseInt(id));
            StringBuilder links = new StringBuilder("<p>" + esc(story.get("description").getAsString()) + "</p><ul>");
            for (JsonElement e : story.getAsJsonArray("chapters")) {
                links.append("<li><a href=\"/read/").append(e.getAsJsonObject().get("id").getAsInt()).append("\">")
                        .append(esc(e.getAsJsonObject().get("title").getAsString())).append("</a></li>");
            }
            return html(story.get("title").getAsString(), links + "</ul>");
        }
        JsonObject ad = ad(id);
        if (p.startsWith("/ads/app/") && ad != null) {
            return html(ad.get("title").getAsString(), "<p>" + esc(ad.get("description").getAsString()) + "</p>");
        }
        return null;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    /**
     * A solid-colour PNG for /img/<kind>/.../<name>.png: the hue comes from the folder's hash plus a
     * step per number in the name, so the pages of one chapter differ. Banners are wide, pages of a
     * chapter with tall_pages 200x600 (a long strip), the rest 200x300.
     */
    private byte[] png(String path) throws IOException {
        byte[] cached = images.get(path);
        if (cached != null) {
            return cached;
        }
        String dir = path.substring(0, path.lastIndexOf('/'));
        String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        int n = name.matches("\\d{1,6}") ? Integer.parseInt(name) : name.hashCode() & 0xff;
        float hue = (((dir.hashCode() & 0x7fffffff) % 360 + n * 47) % 360) / 360f;
        boolean wide = path.startsWith("/img/banner/");
        String[] parts = dir.split("/");
        JsonObject chapter = parts.length == 5 && parts[2].equals("page") && parts[4].matches("\\d+")
                ? chapters.get(Integer.parseInt(parts[4])) : null;
        boolean tall = chapter != null && chapter.has("tall_pages") && chapter.get("tall_pages").getAsBoolean();
        BufferedImage image = new BufferedImage(wide ? 640 : 200, wide ? 280 : tall ? 600 : 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor(hue, 0.6f, 0.85f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        images.put(path, out.toByteArray());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private List<String> pageUrls(Call c, int chapterId) {
        JsonObject story = chapterStory.get(chapterId);
        List<String> urls = new ArrayList<>();
        for (int i = 1; i <= chapters.get(chapterId).get("pages").getAsInt(); i++) {
            urls.add(c.base + "/img/page/" + story.get("id").getAsInt() + "/" + chapterId + "/" + i + ".png");
        }
        return urls;
    }

    /** The stories of the request's source that its x-adult setting lets through. */
    private List<JsonObject> storiesOf(Call c) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject story : stories.values()) {
            if (story.get("source_id").getAsInt() == c.sourceId() && c.shows(story)) {
                list.add(story);
            }
        }
        return list;
    }

    /** The story fields the home lists, collections and search read. */
    private JsonObject item(Call c, JsonObject story) {
        JsonObject it = new JsonObject();
        it.addProperty("id", story.get("id").getAsInt());
        it.addProperty("title", story.get("title").getAsString());
        it.addProperty("link_thumbnail", cover(c, story));
        it.addProperty("authors", story.get("authors").getAsString());
        it.addProperty("status", story.get("status").getAsString());
        it.addProperty("total_chap", story.getAsJsonArray("chapters").size());
        it.addProperty("chap_latest", latestChapter(story));
        return it;
    }

    private static String cover(Call c, JsonObject story) {
        return c.base + "/img/cover/" + story.get("id").getAsInt() + ".png";
    }

    private static String latestChapter(JsonObject story) {
        JsonArray list = story.getAsJsonArray("chapters");
        return list.size() == 0 ? "" : list.get(list.size() - 1).getAsJsonObject().get("title").getAsString();
    }

    private JsonObject source(int id) {
        for (JsonElement e : data.getAsJsonArray("sources")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private String categoryName(int sourceId, int id) {
        for (JsonElement e : data.getAsJsonObject("categories").getAsJsonArray(String.valueOf(sourceId))) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "";
    }

    private JsonObject ad(String id) {
        for (JsonElement e : data.getAsJsonArray("ads")) {
            if (e.getAsJsonObject().get("id_ads").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** "yyyy-MM-dd HH:mm:ss" to unix seconds in the default zone, as the app's Utils.convertPubDate does. */
    private static long seconds(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime() / 1000L;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** Lower case without accents (đ -> d), like the app's Utils.normalize. */
    private static String normalize(String text) {
        String s = Normalizer.normalize(text.toLowerCase(Locale.US), Normalizer.Form.NFD);
        return s.replaceAll("\\p{InCombiningDiacriticalMarks}+", "").replace('\u0111', 'd');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A shallow copy (Gson 2.8.0 has no public deepCopy); callers only change top-level keys. */
    private static JsonObject copy(JsonObject o) {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            c.add(e.getKey(), e.getValue());
        }
        return c;
    }

    private static JsonObject wrap(JsonElement d) {
        JsonObject o = new JsonObject();
        o.add("data", d);
        return o;
    }

    private static JsonObject ok(JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        o.add("data", d);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", false);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, String.valueOf(value));
        }
        return o;
    }

    /** One request: method, path, query and form/JSON body, the source and adult headers, and the base URL for links. */
    private static class Call {
        final HttpExchange ex;
        final boolean post;
        final String path;
        final String base;
        final Map<String, String> query = new HashMap<>();
        final String body;
        JsonObject error;
        private JsonObject json;

        Call(HttpExchange ex, String fallbackBase) throws IOException {
            this.ex = ex;
            post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            base = host != null && !host.isEmpty() ? "http://" + host : fallbackBase;
            parse(ex.getRequestURI().getRawQuery());
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            if (post && !body.startsWith("{")) {
                parse(body);
            }
        }

        private void parse(String s) throws UnsupportedEncodingException {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String param(String key, String fallback) {
            String v = query.get(key);
            return v != null ? v : fallback;
        }

        int intParam(String key) {
            String v = param(key, "");
            return v.matches("-?\\d{1,9}") ? Integer.parseInt(v) : 0;
        }

        /** The raw JSON body (empty object when there is none). */
        JsonObject json() {
            if (json == null) {
                json = body.startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : new JsonObject();
            }
            return json;
        }

        /** source_id from the query or form, else the x-source-id header. */
        int sourceId() {
            String v = param("source_id", ex.getRequestHeaders().getFirst("x-source-id"));
            return v != null && v.trim().matches("\\d{1,9}") ? Integer.parseInt(v.trim()) : 0;
        }

        /** x-adult: 0 hides stories flagged adult; 1 (the app's default) or no header shows them. */
        boolean shows(JsonObject story) {
            boolean adult = story.has("adult") && story.get("adult").getAsBoolean();
            return !adult || !"0".equals(ex.getRequestHeaders().getFirst("x-adult"));
        }

        void send(int code, String type, byte[] bytes) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        }
    }
}
