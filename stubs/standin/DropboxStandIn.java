// Stand-in for the Dropbox API v2, which can't be had here: the RPC host api.dropboxapi.com
// (files/list_folder, get_metadata, create_folder, delete, move, list_revisions, restore,
// search_v2), the content host content.dropboxapi.com (files/upload and files/download, argument
// in the Dropbox-API-Arg header) and the OAuth 2 token endpoint (PKCE code exchange and refresh).
// It keeps one account's folder tree with every file's revisions, built from the requests it gets;
// approve stands in for the consent page in the browser, which hands out the code.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Keeps the whole account in memory and answers each route in one page, so has_more is always
 * false and no route takes a cursor back. Paths are read only as paths, so the id: and rev: forms
 * that Dropbox also accepts are looked up as literal paths and are not found.
 */
public final class DropboxStandIn implements HttpHandler {

    private static final long TOKEN_LIFE_S = 4 * 3600;

    /** A file or folder; deleted entries keep their revisions for list_revisions and restore. */
    private static final class Entry {
        String path;
        String id;
        boolean folder;
        boolean deleted;
        final List<String[]> revisions = new ArrayList<>(); // rev, text, server time (ms), newest last
    }

    private final Map<String, Entry> tree = new TreeMap<>(); // by lower-case path
    private final Map<String, String[]> codes = new HashMap<>(); // code -> app key, challenge, scope
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> app key
    private final Map<String, Long> accessTokens = new HashMap<>(); // token -> expiry (ms)
    private long counter = 0x10000000L;

    /** Starts the stand-in server (once) and routes both Dropbox API hosts to a new, empty account. */
    public static DropboxStandIn start() throws Exception {
        StandInServer.start();
        DropboxStandIn dropbox = new DropboxStandIn();
        StandInServer.register("api.dropboxapi.com", dropbox);
        StandInServer.register("content.dropboxapi.com", dropbox);
        return dropbox;
    }

    /** The consent page: the user lets the app in; returns the code the redirect back carries. */
    public synchronized String approve(String appKey, String codeChallenge, String scope) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {appKey, codeChallenge, scope});
        return code;
    }

    /** The text of the file now at the path, or null. */
    public synchronized String text(String path) {
        Entry e = tree.get(path.toLowerCase(Locale.ROOT));
        return e == null || e.deleted || e.folder ? null : last(e)[1];
    }

    /** Whether a file or folder is at the path. */
    public synchronized boolean exists(String path) {
        Entry e = tree.get(path.toLowerCase(Locale.ROOT));
        return e != null && !e.deleted;
    }

    /** Writes a file as another device of the account would. */
    public synchronized void put(String path, String text) {
        write(path, text);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath();
        if (route.equals("/oauth2/token")) {
            token(exchange, form(StandInServer.body(exchange)));
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long expiry = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            String tag = expiry == null ? "invalid_access_token" : "expired_access_token";
            JsonObject error = new JsonObject();
            error.addProperty(".tag", tag);
            reply(exchange, 401, summary(tag, error));
            return;
        }
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String body = StandInServer.body(exchange);
        JsonObject a = JsonParser.parseString(arg != null ? arg : body.isEmpty() ? "{}" : body).getAsJsonObject();
        switch (route) {
            case "/2/files/list_folder": listFolder(exchange, a); break;
            case "/2/files/get_metadata": getMetadata(exchange, a); break;
            case "/2/files/create_folder": createFolder(exchange, a); break;
            case "/2/files/delete": delete(exchange, a); break;
            case "/2/files/move": move(exchange, a); break;
            case "/2/files/list_revisions": listRevisions(exchange, a); break;
            case "/2/files/restore": restore(exchange, a); break;
            case "/2/files/search_v2": search(exchange, a); break;
            case "/2/files/upload": upload(exchange, a, body); break;
            case "/2/files/download": download(exchange, a); break;
            default: StandInServer.send(exchange, 400, "text/plain", "Unknown API function: " + route);
        }
    }

    // ------------------------------------------------------------------ OAuth

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String appKey = form.get("client_id");
        JsonObject result = new JsonObject();
        if ("authorization_code".equals(form.get("grant_type"))) {
            String[] grant = codes.remove(String.valueOf(form.get("code")));
            if (grant == null || !grant[0].equals(appKey) || !grant[1].equals(challenge(form.get("code_verifier")))) {
                oauthError(exchange, "invalid_grant", "code doesn't exist or has expired");
                return;
            }
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, appKey);
            result.addProperty("access_token", newAccessToken());
            result.addProperty("token_type", "bearer");
            result.addProperty("expires_in", TOKEN_LIFE_S);
            result.addProperty("refresh_token", refresh);
            result.addProperty("scope", grant[2]);
            // uid and account_id are fixed here for every grant, where Dropbox answers with the
            // ids of the account that gave consent.
            result.addProperty("uid", "1001");
            result.addProperty("account_id", "dbid:standin-account-1001");
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            if (appKey == null || !appKey.equals(refreshTokens.get(form.get("refresh_token")))) {
                oauthError(exchange, "invalid_grant", "refresh token is malformed");
                return;
            }
            result.addProperty("access_token", newAccessToken());
            result.addProperty("token_type", "bearer");
            result.addProperty("expires_in", TOKEN_LIFE_S);
        } else {
            oauthError(exchange, "unsupported_grant_type", "grant_type is not supported");
            return;
        }
        reply(exchange, 200, result);
    }

    private String newAccessToken() {
        String token = "sl." + UUID.randomUUID();
        accessTokens.put(token, System.currentTimeMillis() + TOKEN_LIFE_S * 1000);
        return token;
    }

    private static String challenge(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(verifier).getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void oauthError(HttpExchange exchange, String error, String description) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        reply(exchange, 400, o);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // ------------------------------------------------------------------ files

    private void listFolder(HttpExchange exchange, JsonObject a) throws IOException {
        String path = key(a.get("path").getAsString());
        Entry dir = tree.get(path);
        if (!path.isEmpty() && (dir == null || dir.deleted || !dir.folder)) {
            error(exchange, "path", lookup(dir == null || dir.deleted ? "not_found" : "not_folder"));
            return;
        }
        // Only path and recursive are read, so include_deleted, limit and the other list_folder
        // options are ignored. The cursor is never accepted back, since no list_folder/continue
        // route exists here, unlike Dropbox.
        boolean recursive = a.has("recursive") && a.get("recursive").getAsBoolean();
        JsonArray entries = new JsonArray();
        for (Entry e : tree.values()) {
            String parent = parent(key(e.path));
            if (!e.deleted && (parent.equals(path) || recursive && parent.startsWith(path + "/"))) {
                entries.add(metadata(e));
            }
        }
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "cursor-" + path + "-" + counter);
        result.addProperty("has_more", false);
        reply(exchange, 200, result);
    }

    private void getMetadata(HttpExchange exchange, JsonObject a) throws IOException {
        Entry e = live(a.get("path").getAsString());
        if (e == null) {
            error(exchange, "path", lookup("not_found"));
        } else {
            reply(exchange, 200, metadata(e));
        }
    }

    private void createFolder(HttpExchange exchange, JsonObject a) throws IOException {
        String path = a.get("path").getAsString();
        Entry e = live(path);
        if (e != null) {
            error(exchange, "path", conflict(e.folder ? "folder" : "file"));
        } else {
            reply(exchange, 200, metadata(folder(path)));
        }
    }

    private void delete(HttpExchange exchange, JsonObject a) throws IOException {
        Entry e = live(a.get("path").getAsString());
        if (e == null) {
            error(exchange, "path_lookup", lookup("not_found"));
            return;
        }
        JsonObject result = metadata(e);
        String prefix = key(e.path) + "/";
        for (Entry d : tree.values()) {
            if (d == e || key(d.path).startsWith(prefix)) {
                d.deleted = true;
            }
        }
        reply(exchange, 200, result);
    }

    private void move(HttpExchange exchange, JsonObject a) throws IOException {
        Entry from = live(a.get("from_path").getAsString());
        String to = a.get("to_path").getAsString();
        Entry target = live(to);
        if (from == null) {
            error(exchange, "from_lookup", lookup("not_found"));
            return;
        }
        if (target != null && target != from) {
            error(exchange, "to", conflict(target.folder ? "folder" : "file"));
            return;
        }
        String fromKey = key(from.path);
        // autorename and the other move options are ignored, so a target that is taken always
        // gives the to/conflict error, where Dropbox would rename when asked.
        folder(to.substring(0, to.lastIndexOf('/')));
        List<Entry> moved = new ArrayList<>();
        for (Entry e : new ArrayList<>(tree.values())) {
            String k = key(e.path);
            if (!e.deleted && (k.equals(fromKey) || k.startsWith(fromKey + "/"))) {
                tree.remove(k);
                e.path = to + e.path.substring(from.path.length());
                moved.add(e);
            }
        }
        for (Entry e : moved) {
            tree.put(key(e.path), e);
        }
        reply(exchange, 200, metadata(from));
    }

    private void listRevisions(HttpExchange exchange, JsonObject a) throws IOException {
        Entry e = tree.get(key(a.get("path").getAsString()));
        if (e == null || e.folder) {
            error(exchange, "path", lookup(e == null ? "not_found" : "not_file"));
            return;
        }
        JsonArray entries = new JsonArray();
        // limit and mode are ignored, so every kept revision is listed newest first, where Dropbox
        // returns at most limit entries, ten by default.
        for (int i = e.revisions.size() - 1; i >= 0; i--) {
            entries.add(fileMetadata(e, e.revisions.get(i)));
        }
        JsonObject result = new JsonObject();
        result.addProperty("is_deleted", e.deleted);
        if (e.deleted) {
            // server_deleted here is the time of the last write, because deleting records no time;
            // Dropbox gives the time the file was deleted.
            result.addProperty("server_deleted", date(Long.parseLong(last(e)[2])));
        }
        result.add("entries", entries);
        reply(exchange, 200, result);
    }

    private void restore(HttpExchange exchange, JsonObject a) throws IOException {
        String path = a.get("path").getAsString();
        Entry e = tree.get(key(path));
        String[] found = null;
        for (int i = 0; e != null && i < e.revisions.size(); i++) {
            if (e.revisions.get(i)[0].equals(a.get("rev").getAsString())) {
                found = e.revisions.get(i);
            }
        }
        if (e == null) {
            error(exchange, "path_lookup", lookup("not_found"));
        } else if (found == null) {
            JsonObject invalid = new JsonObject();
            invalid.addProperty(".tag", "invalid_revision");
            reply(exchange, 409, summary("invalid_revision", invalid));
        } else {
            reply(exchange, 200, metadata(write(e.path, found[1])));
        }
    }

    private void search(HttpExchange exchange, JsonObject a) throws IOException {
        // Only query is read, so options such as path, max_results and file_status are ignored.
        // Any undeleted file or folder whose name contains the query as a substring matches at
        // once, where Dropbox matches through its own search index.
        String query = a.get("query").getAsString().toLowerCase(Locale.ROOT);
        JsonArray matches = new JsonArray();
        for (Entry e : tree.values()) {
            String name = e.path.substring(e.path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            if (!e.deleted && name.contains(query)) {
                JsonObject metadata = new JsonObject();
                metadata.addProperty(".tag", "metadata");
                metadata.add("metadata", metadata(e));
                JsonObject match = new JsonObject();
                match.add("metadata", metadata);
                matches.add(match);
            }
        }
        JsonObject result = new JsonObject();
        result.add("matches", matches);
        result.addProperty("has_more", false);
        reply(exchange, 200, result);
    }

    /**
     * mute and client_modified are ignored, and the body arrives already decoded as UTF-8 text, so
     * bytes that are not valid UTF-8 are not kept as sent, unlike Dropbox, which stores the bytes.
     */
    private void upload(HttpExchange exchange, JsonObject a, String text) throws IOException {
        String path = a.get("path").getAsString();
        JsonElement mode = a.get("mode");
        String modeTag = mode == null ? "add" : mode.isJsonPrimitive() ? mode.getAsString() : mode.getAsJsonObject().get(".tag").getAsString();
        boolean strict = a.has("strict_conflict") && a.get("strict_conflict").getAsBoolean();
        Entry e = live(path);
        boolean clash = e != null && (e.folder
                || modeTag.equals("add") && (strict || !last(e)[1].equals(text))
                || modeTag.equals("update") && !last(e)[0].equals(mode.getAsJsonObject().get("update").getAsString()));
        if (clash && a.has("autorename") && a.get("autorename").getAsBoolean()) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            for (int n = 1; live(path) != null; n++) {
                path = path.substring(0, dot).replaceFirst(" \\(\\d+\\)$", "") + " (" + n + ")" + path.substring(dot);
                dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            }
        } else if (clash) {
            JsonObject failed = new JsonObject();
            failed.addProperty(".tag", "path");
            failed.add("reason", conflict(e.folder ? "folder" : "file"));
            failed.addProperty("upload_session_id", "");
            reply(exchange, 409, summary("path/conflict", failed));
            return;
        }
        reply(exchange, 200, metadata(e != null && !clash && modeTag.equals("add") ? e : write(path, text)));
    }

    private void download(HttpExchange exchange, JsonObject a) throws IOException {
        Entry e = live(a.get("path").getAsString());
        if (e == null || e.folder) {
            error(exchange, "path", lookup(e == null ? "not_found" : "not_file"));
            return;
        }
        byte[] bytes = last(e)[1].getBytes(StandardCharsets.UTF_8);
        // Dropbox names this header in lower case, and the SDK looks it up so; the JDK's server
        // capitalises names it is given, so the name goes into its header map as it is.
        rawHeaders(exchange.getResponseHeaders()).put("dropbox-api-result", List.of(ascii(metadata(e).toString())));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ------------------------------------------------------------------ tree

    private Entry live(String path) {
        Entry e = tree.get(key(path));
        return e == null || e.deleted ? null : e;
    }

    /** Makes the folder and its parents, as Dropbox does for any write below them. */
    private Entry folder(String path) {
        if (key(path).isEmpty()) {
            return null;
        }
        folder(path.substring(0, path.lastIndexOf('/')));
        Entry e = tree.get(key(path));
        if (e == null || !e.folder) {
            e = newEntry(path);
            e.folder = true;
        }
        e.deleted = false;
        return e;
    }

    private Entry write(String path, String text) {
        folder(path.substring(0, path.lastIndexOf('/')));
        Entry e = tree.get(key(path));
        if (e == null || e.folder) {
            e = newEntry(path);
        }
        e.deleted = false;
        e.revisions.add(new String[] {Long.toHexString(++counter) + "0", text, String.valueOf(System.currentTimeMillis())});
        return e;
    }

    private Entry newEntry(String path) {
        Entry e = new Entry();
        e.path = path;
        e.id = "id:" + UUID.randomUUID();
        tree.put(key(path), e);
        return e;
    }

    private static String key(String path) {
        String k = path.toLowerCase(Locale.ROOT);
        return k.equals("/") ? "" : k;
    }

    private static String parent(String key) {
        return key.substring(0, Math.max(0, key.lastIndexOf('/')));
    }

    private static String[] last(Entry e) {
        return e.revisions.get(e.revisions.size() - 1);
    }

    // ------------------------------------------------------------------ JSON

    private static JsonObject metadata(Entry e) {
        return e.folder ? folderMetadata(e) : fileMetadata(e, last(e));
    }

    private static JsonObject folderMetadata(Entry e) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", "folder");
        names(o, e);
        return o;
    }

    /**
     * client_modified always equals server_modified here, and content_hash, which Dropbox includes
     * in file metadata, is left out.
     */
    private static JsonObject fileMetadata(Entry e, String[] revision) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", "file");
        names(o, e);
        String time = date(Long.parseLong(revision[2]));
        o.addProperty("client_modified", time);
        o.addProperty("server_modified", time);
        o.addProperty("rev", revision[0]);
        o.addProperty("size", revision[1].getBytes(StandardCharsets.UTF_8).length);
        o.addProperty("is_downloadable", true);
        return o;
    }

    private static void names(JsonObject o, Entry e) {
        o.addProperty("name", e.path.substring(e.path.lastIndexOf('/') + 1));
        o.addProperty("path_lower", key(e.path));
        o.addProperty("path_display", e.path);
        o.addProperty("id", e.id);
    }

    private static String date(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private static JsonObject lookup(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static JsonObject conflict(String what) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", "conflict");
        o.add("conflict", lookup(what));
        return o;
    }

    /** A route's error: {".tag": tag, tag: inner}, answered with 409 as Dropbox does. */
    private void error(HttpExchange exchange, String tag, JsonObject inner) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty(".tag", tag);
        error.add(tag, inner);
        reply(exchange, 409, summary(tag + "/" + inner.get(".tag").getAsString(), error));
    }

    private static JsonObject summary(String summary, JsonObject error) {
        JsonObject o = new JsonObject();
        o.addProperty("error_summary", summary + "/");
        o.add("error", error);
        return o;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
        StandInServer.send(exchange, status, "application/json", json.toString());
    }

    private static String ascii(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> rawHeaders(Headers headers) {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            return (Map<String, List<String>>) unsafe.getObject(headers,
                    unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
