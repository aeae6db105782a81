/*
 * Stand-in for the server behind https://arcade-portal.example, which is not rebuilt here: its
 * sign-in service and the native exchange endpoint, served over HTTPS on this machine's port 443.
 * stubs/hosts points the host name here. Run it as its own process:
 *   java stubs/ArcadePortal.java <PKCS12 keystore> <password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs a local HTTPS sign-in flow in two steps that must happen in order. A GET to the sign-in
 * path with a state and an S256 code challenge stores a grant under a fresh random code in the
 * shared concurrent map, then redirects to the app's callback with that state and code. A POST to
 * the exchange path removes the code, so each code works once. It returns 200 with a random
 * session cookie only when the posted state matches and the verifier's base64url SHA-256 equals
 * the stored challenge.
 */
public final class ArcadePortal {
  /** An issued code's state and S256 challenge. */
  private record Grant(String state, String challenge) {}

  private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(args[0])) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/signin-with-chatgpt", ArcadePortal::signIn);
    server.createContext("/api/community/native/exchange", ArcadePortal::exchange);
    server.start();
    System.out.println("arcade-portal.example stand-in listening on 127.0.0.1:443");
  }

  /** Plays the browser that signed in: issues a one-time code and redirects to the app. */
  private static void signIn(HttpExchange http) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = http.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        query.put(pair.substring(0, equals),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    String state = query.get("state");
    String challenge = query.get("code_challenge");
    if (!"GET".equals(http.getRequestMethod()) || state == null || challenge == null
        || !"S256".equals(query.get("code_challenge_method"))) {
      send(http, 400);
      return;
    }
    String code = token();
    CODES.put(code, new Grant(state, challenge));
    http.getResponseHeaders().set("Location", "infinitystudio://login/callback?state="
        + URLEncoder.encode(state, StandardCharsets.UTF_8) + "&code=" + code);
    send(http, 302);
  }

  /** Trades a code for a session cookie once, when its state and verifier match the grant. */
  private static void exchange(HttpExchange http) throws IOException {
    String body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String code = field(body, "code");
    Grant grant = code == null ? null : CODES.remove(code);
    String verifier = field(body, "verifier");
    if (!"POST".equals(http.getRequestMethod()) || grant == null || verifier == null
        || !grant.state().equals(field(body, "state"))
        || !grant.challenge().equals(sha256(verifier))) {
      send(http, 400);
      return;
    }
    http.getResponseHeaders().add("Set-Cookie",
        "__Host-infinity_session=" + token() + "; Path=/; Secure; HttpOnly; SameSite=Strict");
    send(http, 200);
  }

  private static String field(String json, String name) {
    Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
    return value.find() ? value.group(1) : null;
  }

  private static String token() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String sha256(String verifier) {
    try {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(
          MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  private static void send(HttpExchange http, int status) throws IOException {
    http.sendResponseHeaders(status, -1);
    http.close();
  }
}
