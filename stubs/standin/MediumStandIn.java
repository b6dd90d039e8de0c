// Stand-in for the Medium API (api.medium.com), the part the app's MediumApi calls: GET /v1/me
// answers the user who owns the bearer token, POST /v1/users/{id}/posts keeps the post it is sent
// and answers 201 with it. An unknown token gets 401, a post for another user 403. A test makes
// users with addUser and the next answer a server error with failNext.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds users and posts in memory. A post keeps only title, content, contentFormat and
 * publishStatus, so tags, canonicalUrl, license and notifyFollowers sent with it are dropped, and
 * the answer lacks the tags, canonicalUrl, license and publishedAt fields that the Medium API
 * returns.
 */
public final class MediumStandIn implements HttpHandler {

    public static final String HOST = "api.medium.com";

    private static final Pattern POSTS = Pattern.compile("/v1/users/([^/]+)/posts");
    private static final Map<String, User> USERS = new ConcurrentHashMap<>();
    private static volatile int failure;

    public static final class User {
        public final String id;
        public final String username;
        public final String name;
        public final List<JsonObject> posts = new CopyOnWriteArrayList<>();

        User(String id, String username, String name) {
            this.id = id;
            this.username = username;
            this.name = name;
        }
    }

    /** Registers this stand-in with the server, starts it and makes a user who owns the token. */
    public static User addUser(String token, String username, String name) throws Exception {
        StandInServer.register(HOST, new MediumStandIn());
        StandInServer.start();
        User user = new User(Integer.toHexString((token + username).hashCode()), username, name);
        USERS.put(token, user);
        return user;
    }

    /** The next request gets this status (a server error) and changes nothing. */
    public static void failNext(int status) {
        failure = status;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (failure != 0) {
            int status = failure;
            failure = 0;
            error(exchange, status, "Server error");
            return;
        }
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        User user = USERS.get(auth.replaceFirst("^Bearer ", ""));
        String path = exchange.getRequestURI().getPath();
        Matcher posts = POSTS.matcher(path);
        if (user == null) {
            error(exchange, 401, "Token was invalid.");
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/v1/me")) {
            JsonObject data = new JsonObject();
            data.addProperty("id", user.id);
            data.addProperty("username", user.username);
            data.addProperty("name", user.name);
            data.addProperty("url", "https://medium.com/@" + user.username);
            data.addProperty("imageUrl", "https://cdn-images-1.medium.com/fit/c/400/400/" + user.id);
            answer(exchange, 200, data);
        } else if (exchange.getRequestMethod().equals("POST") && posts.matches()) {
            if (!posts.group(1).equals(user.id)) {
                error(exchange, 403, "You are not allowed to publish for this user.");
                return;
            }
            JsonObject sent = JsonParser.parseString(StandInServer.body(exchange)).getAsJsonObject();
            if (!sent.has("title") || !sent.has("content") || !sent.has("contentFormat")) {
                error(exchange, 400, "title, content and contentFormat are required.");
                return;
            }
            JsonObject post = new JsonObject();
            post.addProperty("id", Integer.toHexString(user.posts.size() + 1) + user.id);
            post.addProperty("authorId", user.id);
            for (String field : new String[]{"title", "content", "contentFormat"}) {
                post.add(field, sent.get(field));
            }
            post.addProperty("publishStatus", sent.has("publishStatus") ? sent.get("publishStatus").getAsString() : "public");
            post.addProperty("url", "https://medium.com/@" + user.username + "/" + post.get("id").getAsString());
            user.posts.add(post);
            answer(exchange, 201, post);
        } else {
            error(exchange, 404, "Not found.");
        }
    }

    private static void answer(HttpExchange exchange, int status, JsonObject data) throws IOException {
        JsonObject body = new JsonObject();
        body.add("data", data);
        StandInServer.send(exchange, status, "application/json", body.toString());
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        StandInServer.send(exchange, status, "application/json", body.toString());
    }
}
