package world.infinitystudio.players;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Completes a sign-in whose state, verifier, start time and return page are read from the
 * "pending-login" preferences. start writes them when the sign-in leaves for the browser.
 */
final class NativeLogin {
  /**
   * 43 characters is the unpadded URL-safe Base64 length of 32 bytes (256 bits / 6, rounded up),
   * which covers randomToken output and the session value the server must return.
   */
  private static final Pattern TOKEN =
      Pattern.compile("[A-Za-z0-9_-]{43}");
  private static final String COOKIE_PREFIX = "__Host-infinity_session=";

  private final MainActivity host;
  private final SharedPreferences pending;
  /**
   * State whose exchange is in flight, or null; it keeps a repeated callback from starting a
   * second request.
   */
  private String exchanging;

  NativeLogin(MainActivity host) {
    this.host = host;
    pending = host.getSharedPreferences("pending-login", Context.MODE_PRIVATE);
  }

  boolean isCallback(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return false;
    }
    Uri uri = intent.getData();
    return uri != null
        && uri.isHierarchical()
        && "infinitystudio".equals(uri.getScheme())
        && "login".equals(uri.getEncodedAuthority())
        && "/callback".equals(uri.getEncodedPath());
  }

  String returnPage() {
    String page = pending.getString("returnPage", PackagedSite.HOME);
    // A fragment is not part of the path, so ORIGIN + "/android/index.html#staff" passes; anything
    // else falls back to HOME.
    return PackagedSite.isContentPage(Uri.parse(page)) ? page : PackagedSite.HOME;
  }

  /**
   * Stores a new pending sign-in and opens the link in the external browser with its state and the
   * S256 challenge of its verifier. The return page is the link's return_to on the origin.
   */
  void start(Uri link) {
    // A new start overwrites any earlier pending sign-in, so a callback carrying the older state
    // fails the check in receive.
    String state = randomToken();
    String verifier = randomToken();
    pending.edit()
        .putString("state", state)
        .putString("verifier", verifier)
        .putLong("started", System.currentTimeMillis())
        .putString("returnPage", PackagedSite.ORIGIN + link.getQueryParameter("return_to"))
        .apply();
    try {
      // The challenge is base64url(SHA-256(verifier as ASCII)); the verifier itself leaves the
      // device only in the exchange request.
      byte[] challenge = MessageDigest.getInstance("SHA-256")
          .digest(verifier.getBytes(StandardCharsets.US_ASCII));
      host.openBrowser(link.buildUpon()
          .appendQueryParameter("state", state)
          .appendQueryParameter("code_challenge", base64Url(challenge))
          .appendQueryParameter("code_challenge_method", "S256")
          .build());
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  /** 32 random bytes, which TOKEN accepts. */
  private static String randomToken() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return base64Url(bytes);
  }

  private static String base64Url(byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  void receive(Intent intent) {
    if (!isCallback(intent)) {
      return;
    }
    Uri uri = intent.getData();
    List<String> states = uri.getQueryParameters("state");
    List<String> codes = uri.getQueryParameters("code");
    String state = pending.getString("state", "");
    // Exactly one state and one code are required, both 43-character tokens, and the state must
    // equal the stored one.
    if (states.size() != 1
        || codes.size() != 1
        || !TOKEN.matcher(codes.get(0)).matches()
        || !TOKEN.matcher(states.get(0)).matches()
        || !state.equals(states.get(0))) {
      host.notice("此登录链接无效或已使用。请在 App 内重新登录。");
      return;
    }
    // With no stored start time, started is 0 and the age is huge, so it is treated as expired, as
    // is a negative age. Expiry clears all pending values.
    long started = pending.getLong("started", 0L);
    long age = System.currentTimeMillis() - started;
    if (age < 0 || age > 15L * 60L * 1000L) {
      pending.edit().clear().apply();
      host.notice("登录请求已过期，请重新登录。");
      return;
    }
    if (state.equals(exchanging)) {
      return;
    }
    String code = codes.get(0);
    String verifier = pending.getString("verifier", "");
    // Set before the thread starts, so a callback delivered again during the request returns at
    // the check above.
    exchanging = state;
    // Network work runs on a named background thread, and results return to the UI thread through
    // runOnUiThread.
    new Thread(() -> {
      try {
        String cookie = exchange(code, verifier, state);
        host.runOnUiThread(() -> {
          // If the pending state was cleared or replaced during the request, the result is
          // discarded. A session that arrives after the activity was recreated is still saved.
          if (!state.equals(pending.getString("state", ""))) {
            return;
          }
          CookieManager manager = CookieManager.getInstance();
          // Pending values are cleared only after the cookie is saved; a failed save keeps them.
          manager.setCookie(PackagedSite.ORIGIN + "/", cookie, saved -> {
            exchanging = null;
            if (!saved) {
              if (host.isAlive()) {
                host.notice("系统 WebView 未能保存登录状态。");
              }
              return;
            }
            manager.flush();
            // Read before clear(), which would otherwise reset it to HOME.
            String destination = returnPage();
            pending.edit().clear().apply();
            if (host.isAlive()) {
              host.signedIn(destination);
            }
          });
        });
      } catch (Exception error) {
        host.runOnUiThread(() -> {
          exchanging = null;
          if (!host.isAlive()) {
            return;
          }
          new AlertDialog.Builder(host)
              .setTitle("登录尚未完成")
              .setMessage("请检查网络后重试。如果授权链接已失效，可重新发起登录。")
              .setPositiveButton("重试", (dialog, button) -> receive(intent))
              .setNeutralButton("邮箱登录", (dialog, button) -> {
                pending.edit().clear().apply();
                host.openEmailLogin();
              })
              .setNegativeButton("取消", null)
              .show();
        });
      }
    }, "studio-session-exchange").start();
  }

  /**
   * POSTs code, verifier and state as JSON without following redirects. Any status but 200, or no
   * acceptable session cookie, throws. Only the cookie's name=value is kept, and fixed attributes
   * are added, with Max-Age of 2592000 s, which is 30 days.
   */
  private static String exchange(String code, String verifier, String state) throws Exception {
    HttpsURLConnection conn = (HttpsURLConnection)
        new URL(PackagedSite.ORIGIN + "/api/community/native/exchange").openConnection();
    conn.setConnectTimeout(12000);
    conn.setReadTimeout(15000);
    conn.setInstanceFollowRedirects(false);
    conn.setRequestMethod("POST");
    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
    conn.setRequestProperty("Origin", PackagedSite.ORIGIN);
    conn.setRequestProperty("Accept", "application/json");
    conn.setDoOutput(true);
    byte[] body = new JSONObject()
        .put("code", code)
        .put("verifier", verifier)
        .put("state", state)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
    conn.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream output = conn.getOutputStream()) {
        output.write(body);
      }
      if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
        throw new IOException("Login exchange failed");
      }
      for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(field.getKey())) {
          continue;
        }
        for (String header : field.getValue()) {
          // The prefix is 24 characters, so a valid header such as "__Host-infinity_session=<43
          // chars>; Path=/" has its semicolon at index 67. A header without ';' gives -1 and is
          // skipped.
          int semicolon = header.indexOf(';');
          if (semicolon > COOKIE_PREFIX.length()
              && header.startsWith(COOKIE_PREFIX)
              && TOKEN.matcher(header.substring(COOKIE_PREFIX.length(), semicolon)).matches()) {
            return header.substring(0, semicolon)
                + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=2592000";
          }
        }
      }
      throw new IOException("Missing session cookie");
    } finally {
      // Runs on success and on every thrown error.
      conn.disconnect();
    }
  }
}
