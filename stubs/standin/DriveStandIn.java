// Stand-in for the Google Drive API v3 on www.googleapis.com, which can't be had here: files list
// (the q query language's and/not terms on name, mimeType, trashed, fullText, 'id' in parents and
// 'me' in owners; orderBy, pageSize and pageToken), get (metadata with fields, or alt=media),
// create and update (metadata only, or with content through the resumable upload on
// /upload/drive/v3/files), addParents/removeParents and delete, with gzipped request bodies and
// the X-HTTP-Method-Override header the client sends for PATCH. It keeps one account's files and
// folders with their parents, trash state and every content revision, built from the requests it
// gets, and refuses requests that lack that account's bearer token as the Play services stand-in
// (GoogleAuthUtil) gives it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveStandIn implements HttpHandler {

    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** A file or folder; a file's content revisions are kept, the newest last. */
    private static final class Item {
        String id;
        String name;
        String mimeType;
        List<String> parents = new ArrayList<>();
        boolean trashed;
        long modified;
        final List<String> revisionIds = new ArrayList<>();
        final List<byte[]> revisions = new ArrayList<>();
    }

    private final String account;
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, String[]> uploads = new HashMap<>(); // upload id -> file id or null, metadata, fields
    private final String rootId;
    private long counter;
    private long lastModified;

    private DriveStandIn(String account) {
        this.account = account;
        Item root = new Item();
        root.name = "My Drive";
        root.mimeType = FOLDER;
        rootId = add(root);
    }

    /** Starts the stand-in server (once) and routes the Drive API host to a new, empty drive. */
    public static DriveStandIn start(String account) throws Exception {
        StandInServer.start();
        DriveStandIn drive = new DriveStandIn(account);
        StandInServer.register("www.googleapis.com", drive);
        return drive;
    }

    /** Puts a file with the text (a folder when null) at the path, making the folders on the way. */
    public synchronized void put(String path, String text) {
        Item parent = items.get(rootId);
        String[] names = path.substring(1).split("/");
        for (int i = 0; i < names.length; i++) {
            Item item = child(parent, names[i]);
            if (item == null) {
                item = new Item();
                item.name = names[i];
                item.mimeType = i < names.length - 1 || text == null ? FOLDER : "text/plain";
                item.parents.add(parent.id);
                add(item);
            }
            parent = item;
        }
        if (text != null) {
            revise(parent, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The text of the file at the path that is not in the trash, or null. */
    public synchronized String text(String path) {
        Item item = find(path);
        return item == null || trashed(item) || item.revisions.isEmpty() ? null
                : new String(head(item), StandardCharsets.UTF_8);
    }

    /** Whether a file or folder is at the path, in the trash or not. */
    public synchronized boolean exists(String path) {
        return find(path) != null;
    }

    /** Whether the file or folder at the path is in the trash. */
    public synchronized boolean inTrash(String path) {
        Item item = find(path);
        return item != null && trashed(item);
    }

    private Item find(String path) {
        Item item = items.get(rootId);
        for (String name : path.substring(1).split("/")) {
            item = item == null ? null : child(item, name);
        }
        return item;
    }

    /** The child of that name, one out of the trash first. */
    private Item child(Item parent, String name) {
        Item found = null;
        for (Item item : items.values()) {
            if (item.parents.contains(parent.id) && item.name.equals(name) && (found == null || trashed(found))) {
                found = item;
            }
        }
        return found;
    }

    private String add(Item item) {
        item.id = "1d" + Long.toString(++counter, 36) + "rv";
        item.modified = tick();
        items.put(item.id, item);
        return item.id;
    }

    private long tick() {
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        return lastModified;
    }

    private void revise(Item item, byte[] content) {
        item.revisionIds.add("0B" + Long.toString(++counter, 36) + "r");
        item.revisions.add(content);
        item.modified = tick();
    }

    private static byte[] head(Item item) {
        return item.revisions.get(item.revisions.size() - 1);
    }

    /** In the trash itself or inside a folder that is. */
    private boolean trashed(Item item) {
        if (item.trashed) {
            return true;
        }
        for (String parent : item.parents) {
            if (items.containsKey(parent) && trashed(items.get(parent))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : exchange.getRequestMethod();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        }
        String body = new String(bytes, StandardCharsets.UTF_8);
        if (!("Bearer token-" + account).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            error(exchange, 401, "Request is missing required authentication credential.", "required");
            return;
        }
        synchronized (this) {
            try {
                if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")) {
                    finishUpload(exchange, query.get("upload_id"), bytes);
                } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                    String upload = Long.toString(++counter, 36);
                    uploads.put(upload, new String[] {path.length() > 23 ? path.substring(23) : null, body, query.get("fields")});
                    exchange.getResponseHeaders().set("Location", "https://www.googleapis.com" + path + "?uploadType=resumable&upload_id=" + upload);
                    StandInServer.send(exchange, 200, "text/plain", "");
                } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                    list(exchange, query);
                } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                    send(exchange, create(body, null), query.get("fields"));
                } else if (path.startsWith("/drive/v3/files/")) {
                    Item item = items.get(path.substring(16).equals("root") ? rootId : path.substring(16));
                    if (item == null) {
                        error(exchange, 404, "File not found: " + path.substring(16) + ".", "notFound");
                    } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                        // A folder or a file never given content answers with an empty body here,
                        // whereas Drive refuses to download a folder's media.
                        byte[] media = item.revisions.isEmpty() ? new byte[0] : head(item);
                        exchange.getResponseHeaders().set("Content-Type", item.mimeType);
                        exchange.sendResponseHeaders(200, media.length == 0 ? -1 : media.length);
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(media);
                        }
                    } else if (method.equals("GET")) {
                        send(exchange, item, query.get("fields"));
                    } else if (method.equals("PATCH")) {
                        update(item, body, query);
                        send(exchange, item, query.get("fields"));
                    } else if (method.equals("DELETE")) {
                        delete(item);
                        StandInServer.send(exchange, 204, "text/plain", "");
                    } else {
                        error(exchange, 405, "Method not allowed", "methodNotAllowed");
                    }
                } else {
                    error(exchange, 404, "Not Found", "notFound");
                }
            } catch (IllegalArgumentException e) {
                error(exchange, 400, "Invalid Value: " + e.getMessage(), "invalid");
            }
        }
    }

    /** The second step of a resumable upload: the content, in one piece. */
    private void finishUpload(HttpExchange exchange, String upload, byte[] content) throws IOException {
        // The content must come in one request: Drive's chunked uploads with Content-Range and 308
        // answers are not imitated, and a session ends at its first content request.
        String[] session = uploads.remove(upload);
        if (session == null) {
            error(exchange, 404, "No such upload session", "notFound");
            return;
        }
        Item item;
        if (session[0] == null) {
            item = create(session[1], content);
        } else {
            item = items.get(session[0]);
            if (item == null || item.mimeType.equals(FOLDER)) {
                error(exchange, item == null ? 404 : 400, item == null ? "File not found: " + session[0] + "."
                        : "A folder has no content.", item == null ? "notFound" : "badContent");
                return;
            }
            // Only the metadata kept from the first request applies. addParents and removeParents
            // on an upload update are not stored in the session, so they are ignored here, unlike
            // Drive.
            update(item, session[1], new HashMap<>());
            revise(item, content);
        }
        send(exchange, item, session[2]);
    }

    private Item create(String metadata, byte[] content) {
        JsonObject json = metadata.isEmpty() ? new JsonObject() : JsonParser.parseString(metadata).getAsJsonObject();
        Item item = new Item();
        item.name = json.has("name") ? json.get("name").getAsString() : "Untitled";
        item.mimeType = json.has("mimeType") ? json.get("mimeType").getAsString() : "application/octet-stream";
        if (json.has("parents")) {
            for (JsonElement parent : json.getAsJsonArray("parents")) {
                item.parents.add(parentId(parent.getAsString()));
            }
        } else {
            item.parents.add(rootId);
        }
        add(item);
        if (content != null) {
            revise(item, content);
        }
        return item;
    }

    private String parentId(String id) {
        String real = id.equals("root") ? rootId : id;
        if (!items.containsKey(real)) {
            throw new IllegalArgumentException("parent " + id);
        }
        return real;
    }

    private void update(Item item, String metadata, Map<String, String> query) {
        JsonObject json = metadata.isEmpty() ? new JsonObject() : JsonParser.parseString(metadata).getAsJsonObject();
        if (json.has("name")) {
            item.name = json.get("name").getAsString();
        }
        if (json.has("trashed")) {
            item.trashed = json.get("trashed").getAsBoolean();
        }
        for (String id : query.getOrDefault("removeParents", "").split(",")) {
            item.parents.remove(id.equals("root") ? rootId : id);
        }
        for (String id : query.getOrDefault("addParents", "").split(",")) {
            if (!id.isEmpty()) {
                item.parents.add(parentId(id));
            }
        }
        item.modified = tick();
    }

    /** Deletes for good, with everything inside a folder. */
    private void delete(Item item) {
        items.remove(item.id);
        for (Item child : new ArrayList<>(items.values())) {
            if (child.parents.contains(item.id)) {
                delete(child);
            }
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        Predicate<Item> match = parse(query.getOrDefault("q", ""));
        List<Item> found = new ArrayList<>();
        for (Item item : items.values()) {
            if (!item.id.equals(rootId) && match.test(item)) {
                found.add(item);
            }
        }
        // Each listed key re-sorts the whole list with a stable sort, so the last key listed ends
        // up primary, the reverse of Drive, where the first key leads. Keys other than
        // modifiedTime and name are ignored rather than refused.
        for (String key : query.getOrDefault("orderBy", "").split(",")) {
            String[] parts = key.trim().split("\\s+");
            Comparator<Item> order = parts[0].equals("modifiedTime") ? Comparator.comparingLong(i -> i.modified)
                    : parts[0].equals("name") ? Comparator.comparing(i -> i.name.toLowerCase(Locale.ROOT)) : null;
            if (order != null) {
                found.sort(parts.length > 1 && parts[1].equals("desc") ? order.reversed() : order);
            }
        }
        // Page tokens are plain offsets into the sorted matches, not Drive's opaque tokens.
        // pageSize is not held to Drive's range of 1 to 1000, and a non-numeric token or size is
        // not turned into a 400 answer.
        int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        int to = Math.min(found.size(), from + Integer.parseInt(query.getOrDefault("pageSize", "100")));
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < found.size()) {
            result.addProperty("nextPageToken", Integer.toString(to));
        }
        result.addProperty("incompleteSearch", false);
        JsonArray files = new JsonArray();
        for (Item item : found.subList(Math.min(from, to), to)) {
            files.add(json(item));
        }
        result.add("files", files);
        String fields = query.getOrDefault("fields", "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)");
        StandInServer.send(exchange, 200, "application/json; charset=UTF-8", select(result, fields).toString());
    }

    // --- the q language: terms joined by "and", each maybe under "not"

    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|!=|=|[A-Za-z]+)");

    private Predicate<Item> parse(String q) {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(q);
        int at = 0;
        while (m.find() && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (!q.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException(q);
        }
        Predicate<Item> all = item -> true;
        int[] pos = {0};
        while (pos[0] < tokens.size()) {
            all = all.and(term(tokens, pos, q));
            if (pos[0] < tokens.size() && !tokens.get(pos[0]++).equalsIgnoreCase("and")) {
                throw new IllegalArgumentException(q);
            }
        }
        return all;
    }

    private Predicate<Item> term(List<String> t, int[] pos, String q) {
        if (pos[0] + (t.get(pos[0]).equalsIgnoreCase("not") ? 1 : 2) >= t.size()) {
            throw new IllegalArgumentException(q);
        }
        String first = t.get(pos[0]++);
        if (first.equalsIgnoreCase("not")) {
            return term(t, pos, q).negate();
        }
        String op = t.get(pos[0]++);
        String value = t.get(pos[0]++);
        if (first.startsWith("'") && op.equals("in")) {
            String id = literal(first);
            if (value.equals("parents")) {
                String real = id.equals("root") ? rootId : id;
                return item -> item.parents.contains(real);
            } else if (value.equals("owners") && (id.equals("me") || id.equals(account))) {
                return item -> true;
            }
            throw new IllegalArgumentException(q);
        }
        String text = value.startsWith("'") ? literal(value) : value;
        // Terms Drive accepts on other fields, or with operators such as < or >, are refused here
        // with a 400. An "or" or parentheses already fail in parse.
        switch (first + " " + op) {
            case "name =": return item -> item.name.equals(text);
            case "name !=": return item -> !item.name.equals(text);
            case "name contains": return item -> wordPrefix(item.name, text);
            case "mimeType =": return item -> item.mimeType.equals(text);
            case "mimeType !=": return item -> !item.mimeType.equals(text);
            case "trashed =": return item -> trashed(item) == Boolean.parseBoolean(text);
            case "trashed !=": return item -> trashed(item) != Boolean.parseBoolean(text);
            case "fullText contains": return item -> wordPrefix(item.name, text) || !item.revisions.isEmpty()
                    && wordPrefix(new String(head(item), StandardCharsets.UTF_8), text);
            default: throw new IllegalArgumentException(q);
        }
    }

    private static String literal(String quoted) {
        return quoted.substring(1, quoted.length() - 1).replaceAll("\\\\(.)", "$1");
    }

    /** Drive matches the start of words, in any case. */
    private static boolean wordPrefix(String text, String words) {
        return Pattern.compile("(^|[^\\p{L}\\p{N}])" + Pattern.quote(words), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                .matcher(text).find();
    }

    // --- answers

    private JsonObject json(Item item) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", item.id);
        json.addProperty("name", item.name);
        json.addProperty("mimeType", item.mimeType);
        JsonArray parents = new JsonArray();
        item.parents.forEach(parents::add);
        json.add("parents", parents);
        json.addProperty("trashed", trashed(item));
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("modifiedTime", rfc3339.format(new Date(item.modified)));
        if (!item.mimeType.equals(FOLDER)) {
            json.addProperty("size", Long.toString(item.revisions.isEmpty() ? 0 : head(item).length));
            if (!item.revisions.isEmpty()) {
                json.addProperty("headRevisionId", item.revisionIds.get(item.revisionIds.size() - 1));
            }
        }
        return json;
    }

    private void send(HttpExchange exchange, Item item, String fields) throws IOException {
        JsonObject json = select(json(item), fields == null ? "kind,id,name,mimeType" : fields);
        StandInServer.send(exchange, 200, "application/json; charset=UTF-8", json.toString());
    }

    /** Keeps only the fields asked for, as "a, b, files(c, d)" names them; "*" keeps all. */
    private static JsonObject select(JsonObject json, String fields) {
        // Drive also accepts the a/b form for nested fields. Here only parentheses nest, and a
        // name with a slash matches nothing, so it is dropped.
        JsonObject out = new JsonObject();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                start = i + 1;
                int open = field.indexOf('(');
                String name = open < 0 ? field : field.substring(0, open).trim();
                if (field.equals("*")) {
                    return json;
                } else if (open >= 0 && json.get(name) instanceof JsonArray) {
                    JsonArray each = new JsonArray();
                    for (JsonElement e : json.getAsJsonArray(name)) {
                        each.add(select(e.getAsJsonObject(), field.substring(open + 1, field.lastIndexOf(')'))));
                    }
                    out.add(name, each);
                } else if (json.has(name)) {
                    out.add(name, json.get(name));
                }
            }
        }
        return out;
    }

    private static void error(HttpExchange exchange, int code, String message, String reason) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("domain", "global");
        detail.addProperty("reason", reason);
        detail.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(detail);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject json = new JsonObject();
        json.add("error", error);
        StandInServer.send(exchange, code, "application/json; charset=UTF-8", json.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
