// Stand-in for the app's content server: in-memory JSON over HTTP on 127.0.0.1, catalogue from content.json beside it.
package com.cyrito.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes (JSON bodies in and out; member routes take ?token= from sign-in or sign-up):
 * GET /books, /books/{id}, /books/{id}/content, /stories, /stories/{id}, /stories/{id}/content,
 * /articles/{id} (free articles only), /news, /media/{name};
 * POST /signup, /signin; GET /member/books, /member/words, /member/scores, /member/notes,
 * /member/note_articles, /teacher/notes; POST /member/words, /member/words/delete, /member/scores,
 * /member/buy, /member/subscribe, /member/code, /member/notes, /member/notes/delete.
 * Errors answer 4xx with {"error": message}.
 */
public class ContentServer {

    /**
     * Serves a fixed catalogue parsed from content.json, plus member accounts kept only in memory,
     * over HTTP on loopback; everything members add is lost when the process ends. serve decodes
     * each request and calls route under this object's lock, so accounts, nextId and every
     * Account's lists change one request at a time. route answers catalogue paths from builders
     * such as titles, info, content and article, and hands /member paths to member once their
     * token is resolved to an Account. Handlers signal an error answer by throwing Reply, which
     * serve turns into its status and an error body. Construct, then call start; stop also ends
     * the worker threads.
     */
    private final HttpServer server;
    /**
     * Each exchange runs on its own pooled thread, so one answer sleeping in pause does not hold
     * up the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Handlers read this catalogue; titles copies entries before adding fields, so the catalogue
     * keeps the form loaded from content.json.
     */
    private final JSONObject data;
    /**
     * Keyed by the trimmed, lowercased email. Insertion order is kept, and member(token) scans the
     * values in that order.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /**
     * One counter shared by account, word and note ids, so ids stay unique across all three kinds
     * within a run, starting at 1.
     */
    private int nextId = 1;
    /** Milliseconds a POST's answer waits once its change is made, as over a slow network. */
    public volatile int postAnswerDelay;
    /** Milliseconds the answer to a path waits, as over a slow network; in place of postAnswerDelay. */
    public final Map<String, Integer> answerDelays = new ConcurrentHashMap<String, Integer>();

    /**
     * Mutable member state. It is only read or changed inside route, and therefore always under
     * the server's lock.
     */
    private static class Account {
        int id;
        String name, email, password, nationality, token;
        // the teachers of every school code the account redeemed, as a pupil of each class
        Set<String> teacherIds = new LinkedHashSet<String>();
        /**
         * Defaults that hold until a school code replaces type and model.
         */
        int type = 1;
        String model = "-1";
        /**
         * Null means no subscription and no code. user then reports end_date as null and expired
         * as false.
         */
        LocalDate endDate;
        /**
         * signUp sets english and pinyin to 1. Redeeming a code replaces this object with the
         * school's view_setting.
         */
        JSONObject viewSetting = new JSONObject();
        Set<Integer> books = new LinkedHashSet<Integer>();
        Set<Integer> stories = new LinkedHashSet<Integer>();
        /**
         * Newest word first, because POST /member/words inserts at index 0.
         */
        List<JSONObject> words = new ArrayList<JSONObject>();
        // article id -> {score, create_time}
        Map<Integer, JSONObject> scores = new LinkedHashMap<Integer, JSONObject>();
        /**
         * Kept in the order they were added. GET /member/notes filters them by article and note
         * type.
         */
        List<JSONObject> notes = new ArrayList<JSONObject>();
    }

    /**
     * Thrown by handlers to end a request with the given HTTP status and message. serve catches it
     * and writes {"error": message}.
     */
    private static class Reply extends Exception {
        final int status;
        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The catalogue loads before the socket is bound, so a missing or malformed content.json fails
     * here with an IOException. Port 0 picks a free port, which getPort then reports. A backlog of
     * 0 leaves the queue length to the system default.
     */
    public ContentServer(int port) throws IOException {
        data = loadData();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        // Every path reaches serve through this single context; route does the dispatching.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // Waits for no exchange to finish. shutdownNow then interrupts the workers, which cuts
        // short any pause in progress.
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        // With no argument the server uses 8080; a non-numeric argument throws
        // NumberFormatException before anything is bound.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ContentServer s = new ContentServer(port);
        s.start();
        System.out.println("Content server on http://127.0.0.1:" + s.getPort() + "/");
    }

    /**
     * Looks for content.json beside the class on the classpath first. If it is absent, reads the
     * file relative to the working directory, which suits a run from the project root. Invalid
     * JSON is rethrown as an IOException.
     */
    private static JSONObject loadData() throws IOException {
        byte[] bytes;
        InputStream in = ContentServer.class.getResourceAsStream("content.json");
        if (in != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            bytes = out.toByteArray();
        } else {
            bytes = Files.readAllBytes(new File("stubs/server/com/cyrito/stubserver/content.json").toPath());
        }
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Media paths skip body parsing, the lock and the delay. For JSON paths, only a POST body is
     * read, and a blank body counts as {}. The delay runs after route has finished and released
     * the lock, so the change is already visible to other requests while this answer waits. Errors
     * skip the delay, because the throw comes before pause.
     */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        int status = 200;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        try {
            if (path.startsWith("/media/")) {
                body = media(path.substring("/media/".length()));
                contentType = path.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else {
                JSONObject in = new JSONObject();
                if (ex.getRequestMethod().equals("POST")) {
                    String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                    // A whitespace-only body stays an empty object. Malformed JSON throws
                    // JSONException, which is answered with 400.
                    if (text.trim().length() > 0)
                        in = new JSONObject(text);
                }
                JSONObject out;
                // The account maps, lists and nextId are plain collections and fields, and
                // requests run concurrently, so every route call is serialized on this object.
                synchronized (this) {
                    out = route(ex.getRequestMethod(), path, query, in, baseUrl(ex));
                }
                body = out.toString().getBytes(StandardCharsets.UTF_8);
                // An entry for the exact request path wins, even when it is 0. Otherwise a POST
                // waits postAnswerDelay and a GET waits nothing. Example: with answerDelays
                // {"/member/words": 500} and postAnswerDelay 200, POST /member/words waits 500 ms,
                // POST /member/notes 200 ms and GET /books 0 ms. Keys must match the path exactly,
                // including any trailing slash.
                pause(answerDelays.getOrDefault(path, ex.getRequestMethod().equals("POST") ? postAnswerDelay : 0));
            }
        } catch (Reply r) {
            status = r.status;
            body = error(r.getMessage());
        } catch (JSONException e) {
            status = 400;
            body = error("Bad request.");
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        // A length of 0 here would mean a chunked body. Every body sent is non-empty, either JSON
        // text or media bytes.
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /**
     * Interruption, for example from stop, ends the sleep early and restores the thread's
     * interrupt flag. A delay of 0 returns at once.
     */
    private static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The JSONException is wrapped as unchecked so that serve's catch blocks need not handle it.
     */
    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Built from the port this connection arrived on, so cover URLs point back to this server
     * whatever port was chosen.
     */
    private static String baseUrl(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject in, String base)
            throws Reply, JSONException {
        // Leading and trailing slashes are stripped before splitting. "/books/3/content/" gives
        // ["books", "3", "content"], and "/" gives [""], which falls through to 404.
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        boolean get = method.equals("GET");
        if (get && p.length == 1 && p[0].equals("books"))
            return bookLists(base);
        if (get && p.length == 1 && p[0].equals("stories"))
            return new JSONObject().put("stories", titles("stories", base));
        if (get && p.length == 1 && p[0].equals("news"))
            return new JSONObject().put("news", data.getJSONArray("news"));
        // A non-numeric id is answered with 404 by parseId, the same as an unknown id.
        if (get && (p[0].equals("books") || p[0].equals("stories")) && p.length == 2)
            return info(p[0], parseId(p[1]), base);
        if (get && (p[0].equals("books") || p[0].equals("stories")) && p.length == 3 && p[2].equals("content"))
            return content(p[0], parseId(p[1]));
        if (get && p[0].equals("articles") && p.length == 2) {
            JSONObject article = find("articles", parseId(p[1]));
            // A missing "freeing" reads as 0, so only articles marked with 1 are served.
            if (article.optInt("freeing") != 1)
                throw new Reply(403, "This article is not free.");
            return article(article);
        }
        // These compare the raw path, so "/signup/" does not match and answers 404.
        if (!get && path.equals("/signup"))
            return signUp(in);
        if (!get && path.equals("/signin"))
            return signIn(in);
        if (p[0].equals("teacher") && get)
            return teacherNotes(q.get("teacher_id"), q.get("article_id"), q.get("note_type"));
        // The token is resolved before the sub-path is matched, so a bad or missing token answers
        // 401 even for an unknown /member path. "/member/words/delete" is passed on as
        // "/words/delete".
        if (p[0].equals("member"))
            return member(method, path.substring("/member".length()), member(q.get("token")), q, in);
        throw new Reply(404, "Not found.");
    }

    /**
     * Sub-paths must match exactly, and each one is tied to a single method. Any other combination
     * answers 404.
     */
    private JSONObject member(String method, String path, Account a, Map<String, String> q, JSONObject in)
            throws Reply, JSONException {
        boolean get = method.equals("GET");
        if (get && path.equals("/books")) {
            JSONObject out = new JSONObject();
            out.put("books", idList(a.books));
            out.put("stories", idList(a.stories));
            return out;
        }
        if (get && path.equals("/words"))
            return new JSONObject().put("words", new JSONArray(a.words));
        if (!get && path.equals("/words")) {
            String contents = in.optString("contents");
            if (contents.length() == 0)
                throw new Reply(400, "No word given.");
            // Duplicate contents are allowed. Each word gets a fresh shared id and is returned
            // exactly as stored.
            JSONObject w = new JSONObject().put("id", nextId++).put("contents", contents);
            a.words.add(0, w);
            return w;
        }
        // Deletes by id when the body has "id", otherwise by contents, and removes every match. It
        // walks backwards so a removal does not shift entries not yet visited. Example: words [{id
        // 5, "ni"}, {id 3, "ni"}] with body {"contents": "ni"} removes both. A non-numeric id
        // reads as 0 and matches nothing, because ids start at 1.
        if (!get && path.equals("/words/delete")) {
            boolean removed = false;
            for (int i = a.words.size() - 1; i >= 0; i--) {
                JSONObject w = a.words.get(i);
                boolean match = in.has("id") ? w.optInt("id") == in.optInt("id")
                        : w.optString("contents").equals(in.optString("contents"));
                if (match) {
                    a.words.remove(i);
                    removed = true;
                }
            }
            if (!removed)
                throw new Reply(404, "No such word.");
            return new JSONObject().put("deleted", true);
        }
        if (get && path.equals("/scores"))
            return new JSONObject().put("scores", scores(a));
        if (!get && path.equals("/scores")) {
            // An unknown or missing article_id answers 404. A missing score is saved as 0.
            JSONObject article = find("articles", in.optInt("article_id"));
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // Removing the key first moves a re-scored article to the end of the map, because put
            // alone would keep its old position. The scores list therefore follows the order of
            // the latest saves.
            a.scores.remove(article.getInt("id"));
            a.scores.put(article.getInt("id"), new JSONObject().put("scores", in.optInt("score")).put("create_time", now));
            return new JSONObject().put("saved", true);
        }
        if (!get && path.equals("/buy")) {
            boolean story = in.optBoolean("is_story");
            // Checks that the id exists in the chosen catalogue list. Buying the same title again
            // leaves the set unchanged.
            int id = find(story ? "stories" : "books", in.optInt("id")).getInt("id");
            (story ? a.stories : a.books).add(id);
            return new JSONObject().put("bought", id);
        }
        if (!get && path.equals("/subscribe")) {
            int months = in.optInt("months");
            if (months <= 0)
                throw new Reply(400, "Invalid subscription.");
            // A subscription that has not yet ended is extended from its end date; otherwise the
            // new term starts today. Example: months 3 with an end date ten days away gives that
            // end date plus three months. An expired or absent end date gives today plus three
            // months.
            LocalDate from = a.endDate != null && a.endDate.isAfter(LocalDate.now()) ? a.endDate : LocalDate.now();
            a.endDate = from.plusMonths(months);
            return user(a);
        }
        // The first matching code replaces type, model, end date and view settings outright, even
        // if the current end date is later. Teacher ids accumulate across redeemed codes.
        if (!get && path.equals("/code")) {
            JSONArray codes = data.getJSONArray("school_codes");
            for (int i = 0; i < codes.length(); i++) {
                JSONObject c = codes.getJSONObject(i);
                if (c.getString("code").equals(in.optString("code"))) {
                    a.type = c.getInt("type");
                    a.model = c.getString("model");
                    a.teacherIds.add(c.getString("teacher_id"));
                    a.endDate = LocalDate.parse(c.getString("end_date"));
                    a.viewSetting = c.getJSONObject("view_setting");
                    return user(a);
                }
            }
            throw new Reply(400, "The code is not valid.");
        }
        if (get && path.equals("/notes")) {
            JSONArray notes = new JSONArray();
            for (JSONObject n : a.notes)
                if (n.optString("article_id").equals(q.get("article_id")) && n.optString("note_type").equals(q.get("note_type")))
                    notes.put(n);
            return new JSONObject().put("notes", notes);
        }
        if (!get && path.equals("/notes")) {
            if (in.optString("note_text").length() == 0)
                throw new Reply(400, "The note has no text.");
            JSONObject n = new JSONObject();
            n.put("id", nextId++);
            // All five fields are stored as strings, with missing ones stored as empty strings.
            for (String k : new String[] {"article_id", "note_type", "note_text", "note_explain", "color_code"})
                n.put(k, in.optString(k));
            a.notes.add(n);
            return n;
        }
        if (!get && path.equals("/notes/delete")) {
            for (int i = 0; i < a.notes.size(); i++) {
                // Both sides are compared as strings, so an id sent as 7 or as "7" matches the
                // stored 7. Ids are unique, so stopping at the first match is enough.
                if (a.notes.get(i).optString("id").equals(in.optString("id"))) {
                    a.notes.remove(i);
                    return new JSONObject().put("deleted", true);
                }
            }
            throw new Reply(404, "No such note.");
        }
        if (get && path.equals("/note_articles")) {
            JSONArray out = new JSONArray();
            Set<String> seen = new LinkedHashSet<String>();
            JSONArray notes = data.getJSONArray("teacher_notes");
            for (int i = 0; i < notes.length(); i++) {
                JSONObject n = notes.getJSONObject(i);
                // Only notes by teachers linked through a redeemed code count. Each
                // teacher/article pair appears once, in catalogue order; two notes by one teacher
                // on the same article give a single entry.
                if (a.teacherIds.contains(n.getString("teacher_id")) && seen.add(n.getString("teacher_id") + "/" + n.getString("article_id")))
                    out.put(new JSONObject().put("books_articles_id", n.getInt("article_id")).put("teacher_id", n.getString("teacher_id")));
            }
            return new JSONObject().put("data", out);
        }
        throw new Reply(404, "Not found.");
    }

    /**
     * No token is needed. All three parameters must equal the note's fields as strings, so an
     * omitted parameter gives an empty list.
     */
    private JSONObject teacherNotes(String teacherId, String articleId, String noteType) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray notes = data.getJSONArray("teacher_notes");
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.getJSONObject(i);
            if (n.getString("teacher_id").equals(teacherId) && n.getString("article_id").equals(articleId)
                    && n.getString("note_type").equals(noteType))
                out.put(new JSONObject().put("id", n.getInt("id")).put("note_text", n.getString("note_text"))
                        .put("note_explain", n.getString("note_explain")).put("color_code", n.getString("color_code")));
        }
        return new JSONObject().put("notes", out);
    }

    private JSONObject signUp(JSONObject in) throws Reply, JSONException {
        String email = in.optString("email").trim().toLowerCase();
        if (email.length() == 0 || in.optString("password").length() == 0 || in.optString("name").length() == 0)
            throw new Reply(400, "Please enter all information.");
        if (accounts.containsKey(email))
            throw new Reply(409, "This email is already registered.");
        Account a = new Account();
        a.id = nextId++;
        a.name = in.optString("name");
        a.email = email;
        a.password = in.optString("password");
        a.nationality = in.optString("nationality", null);
        a.viewSetting.put("english", 1).put("pinyin", 1);
        a.token = UUID.randomUUID().toString();
        accounts.put(email, a);
        return user(a);
    }

    private JSONObject signIn(JSONObject in) throws Reply, JSONException {
        Account a = accounts.get(in.optString("email").trim().toLowerCase());
        if (a == null || !a.password.equals(in.optString("password")))
            throw new Reply(401, "Wrong email or password.");
        // Each sign-in issues a new token, so the account's previous token stops resolving in
        // member.
        a.token = UUID.randomUUID().toString();
        return user(a);
    }

    /**
     * A linear scan over accounts. A null or unknown token answers 401.
     */
    private Account member(String token) throws Reply {
        for (Account a : accounts.values())
            if (token != null && token.equals(a.token))
                return a;
        throw new Reply(401, "Please sign in again.");
    }

    private JSONObject user(Account a) throws JSONException {
        JSONObject u = new JSONObject();
        u.put("member_id", a.id);
        u.put("name", a.name);
        u.put("email", a.email);
        u.put("token", a.token);
        u.put("type", a.type);
        u.put("model", a.model);
        u.put("end_date", a.endDate == null ? JSONObject.NULL : a.endDate.toString());
        // Expired only when the end date is strictly before today; an account whose end date is
        // today is not expired.
        u.put("expired", a.endDate != null && a.endDate.isBefore(LocalDate.now()));
        u.put("view_setting", a.viewSetting);
        return u;
    }

    private static JSONArray idList(Set<Integer> ids) throws JSONException {
        JSONArray out = new JSONArray();
        for (Integer id : ids)
            out.put(new JSONObject().put("id", id));
        return out;
    }

    /**
     * One entry per book with a score: each article's latest score, then the book's other articles
     * with "-1", as the app's score lists read them.
     */
    private JSONArray scores(Account a) throws Reply, JSONException {
        // Books appear in the order of their first scored article in a.scores, which is the order
        // of the latest saves.
        Map<Integer, JSONObject> byBook = new LinkedHashMap<Integer, JSONObject>();
        for (Map.Entry<Integer, JSONObject> e : a.scores.entrySet()) {
            JSONObject article = find("articles", e.getKey());
            int bookId = article.getInt("book");
            JSONObject entry = byBook.get(bookId);
            if (entry == null) {
                JSONObject book = bookOrStory(bookId);
                entry = new JSONObject();
                entry.put("books_id", bookId);
                entry.put("chinese_names", book.getString("chinese_names"));
                entry.put("english_names", book.getString("english_names"));
                entry.put("charset", book.getString("charset"));
                entry.put("chukan_date", book.optString("chukan_date"));
                entry.put("score", new JSONArray());
                byBook.put(bookId, entry);
            }
            JSONObject s = new JSONObject();
            s.put("chinese_names", article.getString("chinese_names"));
            s.put("english_names", article.getString("english_names"));
            // Score and ids are sent as strings, which is the form the -1 entries below also use.
            s.put("scores", String.valueOf(e.getValue().getInt("scores")));
            s.put("articleId", String.valueOf(e.getKey()));
            s.put("books_id", String.valueOf(bookId));
            s.put("create_time", e.getValue().getString("create_time"));
            entry.getJSONArray("score").put(s);
        }
        // Unscored articles are appended after the scored ones, in articlesOf order (last first).
        // Example: a book with articles 10, 11 and 12 where only 11 has a score lists 11's score,
        // then 12 with "-1", then 10 with "-1".
        for (Map.Entry<Integer, JSONObject> e : byBook.entrySet())
            for (JSONObject article : articlesOf(e.getKey()))
                if (!a.scores.containsKey(article.getInt("id")))
                    e.getValue().getJSONArray("score").put(new JSONObject()
                            .put("chinese_names", article.getString("chinese_names"))
                            .put("english_names", article.getString("english_names")).put("scores", "-1")
                            .put("articleId", String.valueOf(article.getInt("id"))).put("books_id", String.valueOf(e.getKey())));
        return new JSONArray(byBook.values());
    }

    /**
     * Groups each charset's books: "free" costs nothing, "new" is the latest paid issue month and
     * "old" the other paid issues, newest first.
     */
    private JSONObject bookLists(String base) throws JSONException {
        JSONArray books = titles("books", base);
        Map<String, String> newest = new HashMap<String, String>();
        for (int i = 0; i < books.length(); i++) {
            JSONObject b = books.getJSONObject(i);
            // The first seven characters of chukan_date serve as the issue month. Because the
            // dates are zero-padded, comparing these strings orders months correctly, so newest
            // ends up holding each charset's latest paid month.
            String month = b.getString("chukan_date").substring(0, 7);
            String c = b.getString("charset");
            if (b.getDouble("unit_price") > 0 && (newest.get(c) == null || month.compareTo(newest.get(c)) > 0))
                newest.put(c, month);
        }
        JSONObject out = new JSONObject();
        // Only these two charsets are listed; books with any other charset value are left out.
        for (String c : new String[] {"tradition", "simple"}) {
            List<JSONObject> sorted = new ArrayList<JSONObject>();
            for (int i = 0; i < books.length(); i++)
                if (books.getJSONObject(i).getString("charset").equals(c))
                    sorted.add(books.getJSONObject(i));
            java.util.Collections.sort(sorted, new java.util.Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    // Sorts newest first by comparing the full chukan_date strings.
                    return b.optString("chukan_date").compareTo(a.optString("chukan_date"));
                }
            });
            JSONObject lists = new JSONObject().put("free", new JSONArray()).put("new", new JSONArray()).put("old", new JSONArray());
            for (JSONObject b : sorted) {
                // Price 0 means free. Otherwise, a paid book is new when its date falls in its
                // charset's newest paid month and old when it does not. newest.get(c) is always
                // set by this point, because a paid book of that charset set it in the first pass.
                String key = b.getDouble("unit_price") == 0 ? "free"
                        : b.getString("chukan_date").startsWith(newest.get(c)) ? "new" : "old";
                lists.getJSONArray(key).put(b);
            }
            out.put(c, lists);
        }
        return out;
    }

    /** Catalogue entries without their contents, with cover URLs on this server. */
    private JSONArray titles(String kind, String base) throws JSONException {
        JSONArray src = data.getJSONArray(kind);
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            // The entry is copied through its JSON text, so the fields added below never reach the
            // loaded catalogue.
            JSONObject b = new JSONObject(src.getJSONObject(i).toString());
            b.put("image_file", base + "/media/" + cover(b.getInt("id")));
            if (kind.equals("stories"))
                b.put("isStory", true);
            out.put(b);
        }
        return out;
    }

    /**
     * Looks the title up in titles' copies, so the answer carries the cover URL. Article summaries
     * are added last first.
     */
    private JSONObject info(String kind, int id, String base) throws Reply, JSONException {
        JSONObject b = null;
        JSONArray all = titles(kind, base);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("id") == id)
                b = all.getJSONObject(i);
        if (b == null)
            throw new Reply(404, "No such title.");
        JSONArray articles = new JSONArray();
        for (JSONObject a : articlesOf(id))
            articles.put(new JSONObject().put("id", a.getInt("id")).put("chinese_names", a.getString("chinese_names"))
                    .put("english_names", a.getString("english_names")).put("freeing", a.optInt("freeing")));
        b.put("articles", articles);
        return b;
    }

    private JSONObject content(String kind, int id) throws Reply, JSONException {
        JSONObject b = find(kind, id);
        JSONObject out = new JSONObject();
        out.put("id", id);
        // Unlike titles, which gives a full URL, this is the bare media name.
        out.put("image_name", cover(id));
        out.put("audio_duration", b.optInt("audio_duration"));
        JSONArray articles = new JSONArray();
        for (JSONObject a : articlesOf(id))
            articles.put(article(a));
        out.put("articles", articles);
        JSONArray vocabularies = new JSONArray();
        JSONArray v = data.getJSONArray("vocabularies");
        // Vocabularies are matched on their "book" field, for stories as well as books.
        for (int i = 0; i < v.length(); i++)
            if (v.getJSONObject(i).getInt("book") == id)
                vocabularies.put(new JSONObject().put("content", v.getJSONObject(i).getString("content")));
        out.put("vocabularies", vocabularies);
        return out;
    }

    /** Articles of a title, last first: the app lists what it stores in reverse. */
    private List<JSONObject> articlesOf(int bookId) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("articles");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("book") == bookId)
                out.add(0, all.getJSONObject(i));
        return out;
    }

    /** An article with its paragraphs (last first, like articles) and media names. */
    private JSONObject article(JSONObject a) throws JSONException {
        int id = a.getInt("id");
        JSONObject out = new JSONObject();
        out.put("id", id);
        out.put("chinese_names", a.getString("chinese_names"));
        out.put("english_names", a.getString("english_names"));
        out.put("freeing", a.optInt("freeing"));
        // Every media name is derived from the article id. grammar_pic is set only when the
        // article has grammar text.
        out.put("image_name", "a" + id + ".png");
        out.put("audio_name", "a" + id + ".mp3");
        out.put("grammar", a.optString("grammar"));
        out.put("grammar_sentence", a.optString("grammar_sentence"));
        out.put("grammar_pic", a.optString("grammar").length() > 0 ? "g" + id + ".png" : "");
        // The quiz is sent as JSON text inside a string, not as an array.
        out.put("quiz", a.getJSONArray("quiz").toString());
        JSONArray paragraphs = new JSONArray();
        JSONArray src = a.getJSONArray("paragraphs");
        // Each source paragraph is an array of [contents, English, pinyin, more]. Example: article
        // 7 with three paragraphs sends p7_2, p7_1 and p7_0 in that order; all three get audio,
        // and the first paragraph (index 0) gets no image.
        for (int i = src.length() - 1; i >= 0; i--) {
            JSONArray t = src.getJSONArray(i);
            JSONObject p = new JSONObject();
            p.put("contents", t.getString(0));
            p.put("eng_contents", t.getString(1));
            p.put("pinyin_contents", t.getString(2));
            p.put("more", t.getString(3));
            p.put("image_name", i == 0 ? "" : "p" + id + "_" + i + ".png");
            p.put("audio_name", "p" + id + "_" + i + ".mp3");
            paragraphs.put(p);
        }
        out.put("paragraphs", paragraphs);
        return out;
    }

    private static String cover(int id) {
        return "b" + id + ".png";
    }

    /**
     * Books are tried before stories. If neither holds the id, an empty object is returned instead
     * of a 404.
     */
    private JSONObject bookOrStory(int id) throws JSONException {
        try {
            return find("books", id);
        } catch (Reply r) {
            try {
                return find("stories", id);
            } catch (Reply r2) {
                return new JSONObject();
            }
        }
    }

    /**
     * Returns the catalogue object itself rather than a copy; every caller here only reads it.
     */
    private JSONObject find(String kind, int id) throws Reply, JSONException {
        JSONArray all = data.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("id") == id)
                return all.getJSONObject(i);
        throw new Reply(404, "Not found.");
    }

    private static int parseId(String s) throws Reply {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new Reply(404, "Not found.");
        }
    }

    /** Placeholder media: a small generated PNG (wider than tall) for images, filler bytes otherwise. */
    private static byte[] media(String name) throws IOException, Reply {
        // Only names of one letter from a, b, g, p, then digits or underscores, then .png or .mp3
        // are accepted, so "p7_2.png" is served and "x1.png" or any name containing a slash
        // answers 404.
        if (!name.matches("[abgp][0-9_]+\\.(png|mp3)"))
            throw new Reply(404, "Not found.");
        if (name.endsWith(".png")) {
            BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
            // Only the top-left pixel varies, taking its colour from the name's hash; the rest
            // stay black.
            image.setRGB(0, 0, name.hashCode() & 0xffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        return ("placeholder audio " + name).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream, and 0 cannot occur with a non-empty buffer, so the
        // loop stops only at the end.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null)
            return q;
        // A pair without "=", or with an empty name, is skipped, and a repeated name keeps its
        // last value. Example: "token=ab%2Bc&x" gives {token: "ab+c"}. A "+" decodes to a space.
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
