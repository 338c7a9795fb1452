// Stand-in for the venue presence API, which can't be had here: a small working replacement written from what the
// app sends and reads. It knows the venues and beacon tokens given to it and keeps presence sessions in memory.
// Run alone on 127.0.0.1:3000: java stubs/PresenceServer.java VENUE=TOKENHEX ...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PresenceServer {
  static final Duration LIFETIME = Duration.ofMinutes(5);
  final Map<String, String> tokens;
  final Map<String, Session> sessions = new ConcurrentHashMap<>();
  final HttpServer server;

  record Session(String venueId, Instant expiresAt) {}

  public PresenceServer(int port, Map<String, String> tokens) throws IOException {
    this.tokens = tokens;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/v1/presence/verify", this::verify);
    server.createContext("/api/v1/presence/refresh", this::refresh);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  void verify(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String venueId = field(body, "venueId");
    String token = field(body, "token");
    if (venueId == null || token == null || !token.equalsIgnoreCase(tokens.get(venueId))) {
      send(exchange, 401, "{\"error\":\"unknown venue or token\"}");
      return;
    }
    byte[] random = new byte[16];
    new SecureRandom().nextBytes(random);
    String sessionToken = HexFormat.of().formatHex(random);
    Instant expiresAt = Instant.now().plus(LIFETIME);
    sessions.put(sessionToken, new Session(venueId, expiresAt));
    send(exchange, 200, "{\"presenceSessionToken\":\"" + sessionToken + "\",\"expiresAt\":\"" + expiresAt + "\"}");
  }

  void refresh(HttpExchange exchange) throws IOException {
    String venueId = exchange.getRequestHeaders().getFirst("X-Venue-Id");
    String token = exchange.getRequestHeaders().getFirst("X-Presence-Token");
    Session session = token == null ? null : sessions.get(token);
    if (session == null || !session.venueId().equals(venueId) || session.expiresAt().isBefore(Instant.now())) {
      send(exchange, 401, "{\"error\":\"no live presence session\"}");
      return;
    }
    Instant expiresAt = Instant.now().plus(LIFETIME);
    sessions.put(token, new Session(venueId, expiresAt));
    send(exchange, 200, "{\"expiresAt\":\"" + expiresAt + "\"}");
  }

  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return m.find() ? m.group(1) : null;
  }

  static void send(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  public static void main(String[] args) throws IOException {
    Map<String, String> tokens = new ConcurrentHashMap<>();
    for (String arg : args) {
      String[] pair = arg.split("=", 2);
      tokens.put(pair[0], pair[1]);
    }
    new PresenceServer(3000, tokens);
    System.out.println("Presence API stand-in on http://127.0.0.1:3000 for " + tokens.keySet());
  }
}
