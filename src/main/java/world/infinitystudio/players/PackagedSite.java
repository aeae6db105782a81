/*
 * Serves the app's bundled web files in place of network responses for the official origin. The
 * constructor reads site-paths.txt, one asset path per line, into a set. intercept answers a GET
 * whose path is in that set from assets under "site" and returns null otherwise, so the WebView
 * uses the network. The static checks isOfficial and isContentPage decide which URLs MainActivity
 * and NativeLogin treat as the app's own.
 */
package world.infinitystudio.players;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class PackagedSite {
  static final String ORIGIN = "https://arcade-portal.example";
  static final String HOME = ORIGIN + "/android/index.html";

  private final AssetManager assets;
  private final Set<String> entries = new HashSet<>();

  PackagedSite(AssetManager assets) throws IOException {
    this.assets = assets;
    try (BufferedReader reader =
        new BufferedReader(new InputStreamReader(assets.open("site-paths.txt"), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        // A leading slash makes lines comparable with URL paths: "android/index.html" becomes
        // "/android/index.html".
        entries.add("/" + line);
      }
    }
  }

  /**
   * Requires https, the exact host ignoring case, no user info, and the default or 443 port.
   */
  static boolean isOfficial(Uri uri) {
    return uri != null
        && "https".equalsIgnoreCase(uri.getScheme())
        && "arcade-portal.example".equalsIgnoreCase(uri.getHost())
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  static boolean isContentPage(Uri uri) {
    if (!isOfficial(uri)) {
      return false;
    }
    String path = uri.getEncodedPath();
    // Query and fragment are ignored, so HOME#login also counts as the content page.
    return "/android".equals(path)
        || "/android/".equals(path)
        || "/android/index.html".equals(path);
  }

  private static String mime(String path) {
    // The text after the last dot picks the type; for example "/android/app.MJS" gives "mjs",
    // which is text/javascript. A path with no dot uses the whole path and usually falls to
    // octet-stream.
    String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    switch (extension) {
      case "html":
        return "text/html";
      case "js":
      case "mjs":
        return "text/javascript";
      case "json":
        return "application/json";
      case "webmanifest":
        return "application/manifest+json";
      case "css":
        return "text/css";
      case "svg":
        return "image/svg+xml";
      case "woff2":
        return "font/woff2";
      case "png":
        return "image/png";
      case "jpg":
      case "jpeg":
        return "image/jpeg";
      case "webp":
        return "image/webp";
      default:
        return "application/octet-stream";
    }
  }

  WebResourceResponse intercept(WebResourceRequest request) {
    Uri uri = request.getUrl();
    if (!isOfficial(uri) || !"GET".equals(request.getMethod())) {
      return null;
    }
    String path = uri.getEncodedPath();
    // "/android/" is served as index.html. Bare "/android" is not mapped here, but MainActivity
    // rewrites it for main-frame loads.
    if ("/android/".equals(path)) {
      path = "/android/index.html";
    }
    if (!entries.contains(path)) {
      return null;
    }
    try {
      String type = mime(path);
      // Text types get a utf-8 charset, and no-store keeps the WebView from caching bundled files.
      return new WebResourceResponse(type, type.startsWith("text/") ? "utf-8" : null,
          HttpURLConnection.HTTP_OK, "OK", Collections.singletonMap("Cache-Control", "no-store"),
          assets.open("site" + path));
    } catch (IOException error) {
      // A listed asset that cannot be opened gets a 500 text reply instead of a network fetch.
      return new WebResourceResponse("text/plain", "utf-8",
          HttpURLConnection.HTTP_INTERNAL_ERROR, "Asset unavailable", Collections.emptyMap(),
          new ByteArrayInputStream("安装文件不完整".getBytes(StandardCharsets.UTF_8)));
    }
  }
}
