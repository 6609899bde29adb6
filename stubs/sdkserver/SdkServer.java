// Stand-in for the SDK's server (stubs/, see README): a small HTTP server on this machine that the
// SDK's base-URL setting points at. It issues and remembers tokens, refuses unknown ones and forgets
// a token on logout.
package sdkserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkServer implements AutoCloseable {
    /** A request: method, path, its query and form fields together, and its cookies. */
    public record Request(String method, String path, Map<String, String> params, Map<String, String> cookies) {
        public String param(String name) { return params.getOrDefault(name, ""); }
    }

    /** An answer: status, body, content type and extra headers (Set-Cookie, Location). */
    public record Reply(int status, String body, String type, Map<String, String> headers) {
        public static Reply json(int status, Map<String, ?> fields) {
            return new Reply(status, new Gson().toJson(fields), "application/json", new LinkedHashMap<>());
        }
        /** A refusal as the SDK reads it: an answer whose body is {"error": code}. */
        public static Reply error(String code) { return json(200, Map.of("error", code)); }
        public Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    /** One route's work. */
    public interface Route { Reply handle(Request request) throws Exception; }

    /** What an access token stands for. */
    public record Grant(String openId, int platform, String refreshToken) {}

    public static final int GUEST = 4;
    public static final String GUEST_COOKIE = "guest_id";
    static final long TOKEN_SECONDS = 30L * 24 * 3600;

    private final HttpServer http;
    private final Map<String, String> apps = new ConcurrentHashMap<>();      // client id -> secret
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();     // access token -> grant
    private final Map<String, String> guests = new ConcurrentHashMap<>();    // guest cookie -> open id

    private SdkServer(String appId, String appKey) throws IOException {
        apps.put(appId, appKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The routes. Later parts add theirs here: the token exchanges (Google, Play Games, Twitter,
        // web login code), the web login pages, the registration form's requirement calls.
        route("/oauth/guest/token/grant", this::guestLogin);
        route("/oauth/logout", this::logout);
        // Web login: each page answers with a redirect to redirect_uri carrying a fresh code for a new
        // account (of the e-mail page 13, else of the "platform" parameter, else 1); the code
        // exchange gives a token once per code.
        Map<String, Integer> codes = new ConcurrentHashMap<>();
        for (String page : List.of("/oauth/login", "/universal/oauth", "/universal/email/login")) {
            route(page, request -> {
                String code = UUID.randomUUID().toString().replace("-", "");
                String platform = page.contains("email") ? "13" : request.param("platform");
                codes.put(code, platform.isEmpty() ? 1 : Integer.parseInt(platform));
                String uri = request.param("redirect_uri");
                return new Reply(302, "", "text/plain", new LinkedHashMap<>())
                        .header("Location", uri + (uri.contains("?") ? "&" : "?") + "code=" + code);
            });
        }
        route("/oauth/token/code/exchange", request -> {
            if (!knowsClient(request)) return Reply.error("invalid_client");
            Integer platform = codes.remove(request.param("code"));
            if (platform == null) return Reply.error("invalid_grant");
            return Reply.json(200, issueToken("w" + UUID.randomUUID().toString().replace("-", "").substring(0, 16), platform));
        });
        // Play Games: a player's one-time server code (redeemed at Google's side, the Play Games
        // stand-in) becomes a token; the same player stays the same account.
        Map<String, String> playGamesPlayers = new ConcurrentHashMap<>();
        route("/oauth/token/google_play_games/exchange", request -> {
            if (!knowsClient(request)) return Reply.error("invalid_client");
            String player = com.google.android.gms.games.GamesSignInClient.redeemServerAuthCode(request.param("server_auth_code"));
            if (player == null) return Reply.error("invalid_grant");
            return Reply.json(200, issueToken(playGamesPlayers.computeIfAbsent(player, p -> "p" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)), 14));
        });

        // Google token exchange (GoogleLoginApi): google_access_token is a Google ID token, a JWT whose
        // payload's "sub" names the Google user (its signature is Google's and is not checked here);
        // each Google user keeps one open id.
        Map<String, String> googleUsers = new ConcurrentHashMap<>();
        route("/oauth/token/google/exchange", request -> {
            if (!knowsClient(request)) return Reply.error("invalid_client");
            String[] jwt = request.param("google_access_token").split("\\.");
            if (jwt.length != 3 || request.param("device_id").isEmpty()) return Reply.error("invalid_request");
            Object sub = new Gson().fromJson(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8), Map.class).get("sub");
            if (sub == null) return Reply.error("invalid_token");
            return Reply.json(200, issueToken(googleUsers.computeIfAbsent(sub.toString(), s -> "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 16)), 8));
        });

        // Registration form: the two requirement calls (their block is below).
        route("/registration/game_requirement", this::gameRequirement);
        route("/registration/user_requirement", this::userRequirement);

        // Twitter: the token exchange (its block is below).
        route("/oauth/token/twitter/exchange", this::twitterExchange);
        http.start();
    }

    /** Starts a server on a free loopback port that knows one app (its id and key). */
    public static SdkServer start(String appId, String appKey) throws IOException {
        return new SdkServer(appId, appKey);
    }

    /** The base URL to put in the SDK's setting, e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    /** Serves path (and what lies under it) with route; an error thrown by it answers 500. */
    public void route(String path, Route route) {
        http.createContext(path, exchange -> serve(exchange, route));
    }

    /** True when the request names a known app with its key (client_id, client_secret). */
    public boolean knowsClient(Request request) {
        return request.param("client_secret").equals(apps.get(request.param("client_id")));
    }

    /** Issues a new token for openId on platform and remembers it; the answer's fields. */
    public Map<String, Object> issueToken(String openId, int platform) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, new Grant(openId, platform, refresh));
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("access_token", access);
        fields.put("refresh_token", refresh);
        fields.put("open_id", openId);
        fields.put("platform", platform);
        fields.put("primary_platform", platform);
        fields.put("expiry_time", now + TOKEN_SECONDS);
        fields.put("refresh_expiry_time", now + 2 * TOKEN_SECONDS);
        return fields;
    }

    /** The grant of a token this server issued and has not forgotten, else null. */
    public Grant grant(String accessToken) { return tokens.get(accessToken); }

    @Override
    public void close() { http.stop(0); }

    // Guest login: the guest cookie names the guest; without one (or with an unknown one) a new
    // guest is made and its cookie set, so the same device stays the same guest.
    private Reply guestLogin(Request request) {
        if (!knowsClient(request)) return Reply.error("invalid_client");
        String guest = request.cookies().get(GUEST_COOKIE);
        String openId = guest == null ? null : guests.get(guest);
        if (openId == null) {
            guest = UUID.randomUUID().toString();
            openId = "g" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            guests.put(guest, openId);
        }
        return Reply.json(200, issueToken(openId, GUEST))
                .header("Set-Cookie", GUEST_COOKIE + "=" + guest + "; Path=/; Max-Age=315360000");
    }

    // Logout: forgets the token; an unknown one is refused.
    private Reply logout(Request request) {
        if (tokens.remove(request.param("access_token")) == null) return Reply.error("error_token");
        return Reply.json(200, Map.of("result", 0));
    }

    // Registration form: whether a region requires the form (and lets it be skipped), from a small
    // table, and the page's path at this server; a region not in it does not require the form. Each
    // user's answers are kept by open id (a test may set them, as the form's page would).
    public record FormRegion(boolean required, boolean skippable, String page) {}
    public record FormUser(boolean skipped, boolean identified) {}
    public final Map<String, FormRegion> formRegions = new ConcurrentHashMap<>(Map.of(
            "MY", new FormRegion(true, false, "/registration/form"),
            "TH", new FormRegion(true, true, "/registration/form")));
    public final Map<String, FormUser> formUsers = new ConcurrentHashMap<>();

    private Reply gameRequirement(Request request) {
        if (!apps.containsKey(request.param("app_id"))) return Reply.error("invalid_client");
        FormRegion region = formRegions.getOrDefault(request.param("region"), new FormRegion(false, false, ""));
        return Reply.json(200, Map.of("is_required", region.required(), "is_skippable", region.skippable(),
                "web_url", region.page().isEmpty() ? "" : baseUrl() + region.page()));
    }

    private Reply userRequirement(Request request) {
        Grant grant = grant(request.param("access_token"));
        if (grant == null) return Reply.error("error_token");
        FormUser user = formUsers.getOrDefault(grant.openId(), new FormUser(false, false));
        return Reply.json(200, Map.of("has_skipped", user.skipped(), "has_identified", user.identified()));
    }

    // Twitter: a Twitter user token ("<user id>-<key>", as Twitter makes them) with its secret gives
    // a token for that Twitter user; a token that names no user, or no secret, is refused.
    private Reply twitterExchange(Request request) {
        if (!knowsClient(request)) return Reply.error("invalid_client");
        String token = request.param("twitter_access_token");
        int dash = token.indexOf('-');
        if (dash <= 0 || request.param("twitter_token_secret").isEmpty()) return Reply.error("error_token");
        return Reply.json(200, issueToken("t" + token.substring(0, dash), 11));
    }

    private static void serve(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), "&", params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&", params);
            Map<String, String> cookies = new LinkedHashMap<>();
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                parse(header, ";", cookies);
            }
            reply = route.handle(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, cookies));
        } catch (Exception e) {
            reply = new Reply(500, "", "text/plain", new LinkedHashMap<>());
        }
        reply.headers().forEach(exchange.getResponseHeaders()::add);
        exchange.getResponseHeaders().set("Content-Type", reply.type() + "; charset=utf-8");
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void parse(String text, String separator, Map<String, String> into) {
        if (text == null || text.isBlank()) return;
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq).trim(), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1).trim(), StandardCharsets.UTF_8));
        }
    }
}
