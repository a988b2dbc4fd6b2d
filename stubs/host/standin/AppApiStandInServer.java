/*
 * STAND-IN for the app's API at https://service.example (the token refresh and the member card),
 * which can't be reached from here. A small working server on the JDK's com.sun.net.httpserver,
 * bound to 127.0.0.1: it keeps its own members, issues access and refresh tokens bound to the
 * device they were issued to, refuses an unknown token or one from another device (403 on the card,
 * 401 on the refresh) and an expired access token (401), and answers the card from its own data.
 * A run points the app at it with the system property app.api.baseUrl = baseUrl().
 * It also answers the app's other outside calls: the update API (GET /v1/app/version; a run sets
 * app.update.url = updateUrl()), from the releases published to it, and the notification image
 * hosts (GET /images/WxH/NAME.png), drawing a W x H picture in a colour of its own for each NAME.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AppApiStandInServer implements AutoCloseable {
    /** Lifetime of an access token issued by the refresh. */
    public static final long ACCESS_TOKEN_LIFETIME_MS = 30 * 60 * 1000L;

    public record Tokens(String accessToken, String refreshToken) {}

    private record Member(int point, String reflectedAt) {}

    private record Grant(String cardNo, String deviceId, long expiresAt) {}

    private record Release(String version, boolean mandatory) {}

    /** Where the store offers the app. */
    public static final String STORE_URL = "https://play.google.com/store/apps/details?id=jp.apprelation.ozeki";

    private static final Pattern IMAGE = Pattern.compile("/images/([1-9]\\d{0,3})x([1-9]\\d{0,3})/([\\w-]+)\\.png");

    private static final Pattern REFRESH_TOKEN = Pattern.compile("\"refresh_token\"\\s*:\\s*\"([^\"]*)\"");

    private final Map<String, Member> members = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    /** The releases in the order they were published; the app's own version is the first. */
    private final List<Release> releases = new CopyOnWriteArrayList<>(List.of(new Release("1.7.16", false)));
    private final HttpServer server;

    public AppApiStandInServer() throws IOException {
        members.put("4912345678904", new Member(1234567, "2024/04/01 10:00"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/auth/token_refresh", this::refresh);
        server.createContext("/v1/card", this::card);
        server.createContext("/v1/app/version", this::version);
        server.createContext("/images/", this::image);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String updateUrl() {
        return baseUrl() + "v1/app/version";
    }

    /** What the store does when a new version is published; a mandatory one must be installed. */
    public void publish(String version, boolean mandatory) {
        releases.add(new Release(version, mandatory));
    }

    /**
     * What the member site does when a member logs in on a device: a new token pair, the access
     * token living accessLifetimeMs.
     */
    public Tokens login(String cardNo, String deviceId, long accessLifetimeMs) {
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

    /** The newest release is the version required: "force" when it is mandatory, else "optional". */
    private void version(HttpExchange exchange) throws IOException {
        Release newest = releases.get(releases.size() - 1);
        send(exchange, 200, "{\"required_version\":\"" + newest.version() + "\",\"type\":\""
                + (newest.mandatory() ? "force" : "optional") + "\",\"update_url\":\"" + STORE_URL + "\"}");
    }

    private void image(HttpExchange exchange) throws IOException {
        Matcher matcher = IMAGE.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, "{\"error\":\"no such image\"}");
            return;
        }
        BufferedImage image = new BufferedImage(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                BufferedImage.TYPE_INT_RGB);
        int colour = matcher.group(3).hashCode() & 0xFFFFFF;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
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
