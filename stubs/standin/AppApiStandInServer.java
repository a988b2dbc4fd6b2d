package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the app's API at https://service.example (the token refresh and the member card),
 * which can't be reached from here. A small working server on the JDK's com.sun.net.httpserver,
 * bound to 127.0.0.1: it keeps its own members, issues access and refresh tokens bound to the
 * device they were issued to, refuses an unknown token or one from another device (403 on the card,
 * 401 on the refresh) and an expired access token (401), and answers the card from its own data.
 * A run points the app at it with the system property app.api.baseUrl = baseUrl().
 */
public class AppApiStandInServer implements AutoCloseable {
    /** Lifetime of an access token issued by the refresh. */
    public static final long ACCESS_TOKEN_LIFETIME_MS = 30 * 60 * 1000L;

    public record Tokens(String accessToken, String refreshToken) {}

    private record Member(int point, String reflectedAt) {}

    private record Grant(String cardNo, String deviceId, long expiresAt) {}

    private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refresh_token\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    public AppApiStandInServer() throws IOException {
        members.put("4912345678904", new Member(1234567, "2024/04/01 10:00"));
        members.put("4901234567894", new Member(0, "2024/03/15 18:30"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/auth/token_refresh", this::refresh);
        server.createContext("/v1/card", this::card);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * What the member site does when a member logs in on a device: a new token pair, the access
     * token living accessLifetimeMs.
     */
    public Tokens login(String cardNo, String deviceId, long accessLifetimeMs) {
        if (!members.containsKey(cardNo)) {
            throw new IllegalArgumentException("no member " + cardNo);
        }
        String refreshToken = UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new Grant(cardNo, deviceId, Long.MAX_VALUE));
        return new Tokens(issueAccessToken(cardNo, deviceId, accessLifetimeMs), refreshToken);
    }

    /**
     * What the member site does when a member destroys the account: the member and its tokens go.
     */
    public void destroyAccount(String cardNo) {
        members.remove(cardNo);
        accessTokens.values().removeIf(grant -> grant.cardNo().equals(cardNo));
        refreshTokens.values().removeIf(grant -> grant.cardNo().equals(cardNo));
    }

    private String issueAccessToken(String cardNo, String deviceId, long lifetimeMs) {
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, new Grant(cardNo, deviceId, System.currentTimeMillis() + lifetimeMs));
        return token;
    }

    private void refresh(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher matcher = REFRESH_TOKEN.matcher(body);
        Grant grant = matcher.find() ? refreshTokens.get(matcher.group(1)) : null;
        if (grant == null || !grant.deviceId().equals(exchange.getRequestHeaders().getFirst("Device-Id"))) {
            send(exchange, 401, "{\"error\":\"invalid refresh token\"}");
            return;
        }
        String accessToken = issueAccessToken(grant.cardNo(), grant.deviceId(), ACCESS_TOKEN_LIFETIME_MS);
        send(exchange, 200, "{\"access_token\":\"" + accessToken + "\"}");
    }

    private void card(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"error\":\"method not allowed\"}");
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("Access-Token");
        Grant grant = token == null ? null : accessTokens.get(token);
        if (grant == null || !grant.deviceId().equals(exchange.getRequestHeaders().getFirst("Device-Id"))) {
            send(exchange, 403, "{\"error\":\"unknown access token\"}");
            return;
        }
        if (grant.expiresAt() <= System.currentTimeMillis()) {
            send(exchange, 401, "{\"error\":\"access token expired\"}");
            return;
        }
        Member member = members.get(grant.cardNo());
        send(exchange, 200, "{\"card_no\":\"" + grant.cardNo() + "\",\"point\":" + member.point()
                + ",\"time_stamp\":\"" + member.reflectedAt() + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
