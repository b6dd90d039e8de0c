// Stand-in for the WordPress.com REST API (public-api.wordpress.com), the part the app's
// WordPressApi calls: POST /rest/v1.1/sites/{id}/posts/new with a form body (title, content,
// status) keeps the post on that site and answers 200 with it. An unknown site gets 404, a bearer
// token that is not the site's 403. A test makes sites with addSite.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WordPressStandIn implements HttpHandler {

    public static final String HOST = "public-api.wordpress.com";

    private static final Pattern NEW_POST = Pattern.compile("/rest/v1\\.1/sites/([^/]+)/posts/new");
    private static final Map<String, Site> SITES = new ConcurrentHashMap<>();

    public static final class Site {
        public final String id;
        public final String url;
        final String token;
        /** The posts received, each as its form fields. */
        public final List<Map<String, String>> posts = new CopyOnWriteArrayList<>();

        Site(String id, String url, String token) {
            this.id = id;
            this.url = url;
            this.token = token;
        }
    }

    /** Registers this stand-in with the server, starts it and makes a site that the token may post to. */
    public static Site addSite(String token, String blogId, String url) throws Exception {
        StandInServer.register(HOST, new WordPressStandIn());
        StandInServer.start();
        Site site = new Site(blogId, url, token);
        SITES.put(blogId, site);
        return site;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher newPost = NEW_POST.matcher(exchange.getRequestURI().getPath());
        if (!exchange.getRequestMethod().equals("POST") || !newPost.matches()) {
            error(exchange, 404, "unknown_path", "Invalid path.");
            return;
        }
        Site site = SITES.get(newPost.group(1));
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (site == null) {
            error(exchange, 404, "unknown_blog", "Unknown blog.");
        } else if (!auth.equals("Bearer " + site.token)) {
            error(exchange, 403, "unauthorized", "User cannot publish posts.");
        } else {
            Map<String, String> post = new HashMap<>();
            for (String pair : StandInServer.body(exchange).split("&")) {
                String[] nameValue = pair.split("=", 2);
                post.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            post.putIfAbsent("status", "publish");
            site.posts.add(post);
            JsonObject answer = new JsonObject();
            answer.addProperty("ID", site.posts.size());
            answer.addProperty("site_ID", site.id);
            answer.addProperty("title", post.get("title"));
            answer.addProperty("content", post.get("content"));
            answer.addProperty("status", post.get("status"));
            answer.addProperty("URL", site.url + "/?p=" + site.posts.size());
            StandInServer.send(exchange, 200, "application/json", answer.toString());
        }
    }

    private static void error(HttpExchange exchange, int status, String error, String message) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("message", message);
        StandInServer.send(exchange, status, "application/json", body.toString());
    }
}
