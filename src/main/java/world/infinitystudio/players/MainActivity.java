/*
 * Hosts one full-screen WebView that shows the bundled player site, with PackagedSite serving its
 * files and other https links sent to the external browser. onCreate builds the view and its
 * clients, then picks the first page from a sign-in callback, a deep link, saved history or the
 * home page. onNewIntent makes the same choice for intents that arrive later. NativeLogin calls
 * back into openBrowser, notice, isAlive, openEmailLogin and signedIn. The pendingImage field
 * holds the one open file chooser, and a back press first tries to close an open page dialog
 * before it walks history.
 */
package world.infinitystudio.players;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
  /**
   * Bundle key set only when saveState succeeded; onCreate calls restoreState only when it is
   * true.
   */
  private static final String APP_HISTORY = "infinity-app-pages-v3";
  private static final int PICK_SCREENSHOT = 401;
  /**
   * The whole route must match: for example "orders/" plus a 36-character hex-and-dash id, or
   * "topic/abc?reply=" plus a dashed UUID.
   */
  private static final Pattern PLAYER_ROUTE = Pattern.compile(
      "(?:news(?:/[a-z0-9-]{1,80})?|discussion(?:\\?mine=1)?|lobby|chat|shop|"
          + "account|work|support|member|beta|certification|backers|redeem|refund-rules|orders(?:/[a-f0-9-]{36})?|"
          + "achievement/[a-z0-9][a-z0-9_-]{0,63}|"
          + "compose|topic/[A-Za-z0-9-]{1,80}(?:\\?reply=[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12})?)");

  private WebView web;
  /**
   * While this is non-null, any further file chooser request is answered with null straight away.
   */
  private ValueCallback<Uri[]> pendingImage;
  private PackagedSite site;
  private NativeLogin login;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // If the asset index cannot be read, onCreate returns early and leaves login and web null,
    // which is why later lifecycle methods check them.
    try {
      site = new PackagedSite(getAssets());
    } catch (IOException error) {
      new AlertDialog.Builder(this)
          .setMessage("未能读取安装包资源，请重新安装青岚游厅。")
          .setPositiveButton("关闭", (dialog, button) -> finish())
          .show();
      return;
    }
    login = new NativeLogin(this);
    FrameLayout root = new FrameLayout(this);
    int surface = Color.rgb(8, 10, 11);
    root.setBackgroundColor(surface);
    // On API 30 and later the window draws edge to edge, so the root pads itself by the bar,
    // cutout and keyboard insets; returning CONSUMED keeps children from applying them a second
    // time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, inset) -> {
        Insets safe = inset.getInsets(
            WindowInsets.Type.systemBars()
                | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return WindowInsets.CONSUMED;
      });
    }

    web = new WebView(this);
    web.setBackgroundColor(surface);
    WebSettings settings = web.getSettings();
    settings.setUserAgentString(settings.getUserAgentString() + " InfinityStudioApp/3.1");
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // File and content URLs are refused, mixed content is blocked and pages cannot open new
    // windows.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(
          WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        String current = view.getUrl();
        // The chooser is offered only on the bundled content page and one at a time; returning
        // true after answering null cancels the request.
        if (current == null || !PackagedSite.isContentPage(Uri.parse(current)) || pendingImage != null) {
          callback.onReceiveValue(null);
          return true;
        }
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.setType("image/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        pendingImage = callback;
        try {
          startActivityForResult(picker, PICK_SCREENSHOT);
        } catch (ActivityNotFoundException error) {
          finishImage(null);
          notice("未找到可用的图片选择器。");
        }
        return true;
      }
    });

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A null result lets the WebView fetch the request from the network.
        return site.intercept(request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri target = request.getUrl();
        // Subframes may load only content-page URLs; anything else is blocked without opening a
        // browser.
        if (!request.isForMainFrame()) {
          return !PackagedSite.isContentPage(target);
        }
        // On the official origin, bare /android is rewritten to index.html, the sign-in path whose
        // return_to is "/android/index.html#staff" starts native sign-in, and every other sign-in
        // or /android/login link opens the page's email login route.
        if (PackagedSite.isOfficial(target)) {
          String path = target.getEncodedPath();
          if ("/android".equals(path)) {
            view.loadUrl(target.buildUpon().encodedPath("/android/index.html").build().toString());
            return true;
          }
          if ("/signin-with-chatgpt".equals(path)
              && "/android/index.html#staff".equals(target.getQueryParameter("return_to"))) {
            login.start(target);
            return true;
          }
          if ("/android/login".equals(path) || "/signin-with-chatgpt".equals(path)) {
            openEmailLogin();
            return true;
          }
        }
        if (PackagedSite.isContentPage(target)) {
          return false;
        }
        // Non-content links leave the app only as https with a host and no user info; anything
        // else is dropped without notice.
        if ("https".equalsIgnoreCase(target.getScheme())
            && target.getHost() != null
            && target.getUserInfo() == null) {
          openBrowser(target);
        }
        return true;
      }
    });

    root.addView(web);
    setContentView(root);
    // A sign-in callback takes precedence over a deep link. Otherwise saved history is restored,
    // and only when nothing was restored is the stored return page (callback) or HOME loaded.
    boolean callback = login.isCallback(getIntent());
    String route = callback ? null : playerPage(getIntent());
    if (route != null) {
      web.loadUrl(route);
      // Replaced by a plain MAIN intent so a recreated activity does not open the same deep link
      // again.
      setIntent(new Intent(Intent.ACTION_MAIN));
    } else if (state == null || !state.getBoolean(APP_HISTORY) || web.restoreState(state) == null) {
      web.loadUrl(callback ? login.returnPage() : PackagedSite.HOME);
    }
    if (callback) {
      login.receive(getIntent());
      // Replaced like a deep link, so that a recreated activity does not receive it again.
      setIntent(new Intent(Intent.ACTION_MAIN));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // Both are null when onCreate stopped on unreadable assets.
    if (login == null || web == null) {
      return;
    }
    if (login.isCallback(intent)) {
      login.receive(intent);
      setIntent(new Intent(Intent.ACTION_MAIN));
      return;
    }
    String route = playerPage(intent);
    if (route != null) {
      web.loadUrl(route);
      setIntent(new Intent(Intent.ACTION_MAIN));
    }
  }

  private static String playerPage(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
      return null;
    }
    Uri uri = intent.getData();
    if (uri == null
        || !uri.isHierarchical()
        || !"infinitystudio".equals(uri.getScheme())
        || !"open".equals(uri.getEncodedAuthority())
        || uri.getEncodedFragment() != null) {
      return null;
    }
    String path = uri.getEncodedPath();
    // 87 characters is "/topic/" plus the 80-character topic id, the longest route the pattern
    // allows.
    if (path == null || path.length() < 2 || path.length() > 87 || !path.startsWith("/")) {
      return null;
    }
    String route = path.substring(1);
    String query = uri.getEncodedQuery();
    if (query != null) {
      // 42 characters is "reply=" plus a 36-character UUID. The length test only rejects early,
      // and PLAYER_ROUTE makes the final decision.
      if (query.length() != 42 && !"mine=1".equals(query)) {
        return null;
      }
      route += "?" + query;
    }
    return PLAYER_ROUTE.matcher(route).matches()
        ? PackagedSite.HOME + "#" + route
        : null;
  }

  void openBrowser(Uri uri) {
    try {
      Intent browser = new Intent(Intent.ACTION_VIEW, uri);
      browser.addCategory(Intent.CATEGORY_BROWSABLE);
      startActivity(browser);
    } catch (ActivityNotFoundException error) {
      notice("请安装支持 HTTPS 的浏览器后重试。");
    }
  }

  void openEmailLogin() {
    web.loadUrl(PackagedSite.HOME + "#login");
  }

  /**
   * Guards callbacks that can arrive after the activity started finishing.
   */
  boolean isAlive() {
    return !isFinishing() && !isDestroyed();
  }

  void notice(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Called by NativeLogin once the session cookie is saved. On the content page, the page is told
   * through an event to reread its session, and afterwards it is sent to returnPage unless it is
   * already there; otherwise the page reloads if it is already returnPage and loads it if not.
   */
  void signedIn(String returnPage) {
    String current = web.getUrl();
    if (current != null && PackagedSite.isContentPage(Uri.parse(current))) {
      web.evaluateJavascript(
          "window.dispatchEvent(new Event('infinity-session-changed'))",
          ignored -> {
            if (isAlive() && !returnPage.equals(web.getUrl())) {
              web.loadUrl(returnPage);
            }
          });
    } else if (returnPage.equals(current)) {
      web.reload();
    } else {
      web.loadUrl(returnPage);
    }
    notice("已登录青岚游厅");
  }

  @Override
  public void onBackPressed() {
    if (web == null) {
      super.onBackPressed();
      return;
    }
    String current = web.getUrl();
    if (current == null || !PackagedSite.isContentPage(Uri.parse(current))) {
      goBack();
      return;
    }
    // The script closes the first open dialog element and returns true. evaluateJavascript passes
    // the result as JSON text, so only "true" means a dialog was closed.
    web.evaluateJavascript(
        "(function(){var d=document.querySelector('dialog[open]');"
            + "if(d){d.close();return true;}return false;})()",
        result -> {
          if (isAlive() && !"true".equals(result)) {
            goBack();
          }
        });
  }

  /**
   * WebView history is used first. An off-site page with no history returns to HOME, and the
   * activity closes only from the content page.
   */
  private void goBack() {
    if (web.canGoBack()) {
      web.goBack();
      return;
    }
    String current = web.getUrl();
    if (current != null && !PackagedSite.isContentPage(Uri.parse(current))) {
      web.loadUrl(PackagedSite.HOME);
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (web != null && web.saveState(state) != null) {
      state.putBoolean(APP_HISTORY, true);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (web != null) {
      web.onPause();
      // Flushing here keeps the session cookie on disk if the paused process is killed.
      CookieManager.getInstance().flush();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) {
      web.onResume();
    }
  }

  private void finishImage(Uri uri) {
    // The field is cleared before the callback is called, so a callback is answered at most once
    // even if finishImage runs again.
    ValueCallback<Uri[]> callback = pendingImage;
    pendingImage = null;
    if (callback != null) {
      callback.onReceiveValue(uri == null ? null : new Uri[] {uri});
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_SCREENSHOT) {
      return;
    }
    // Only a content URI whose resolver type starts with "image/" is returned. A cancel, another
    // scheme, another type or a SecurityException all answer null.
    Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
    if (selected != null && "content".equals(selected.getScheme())) {
      try {
        String type = getContentResolver().getType(selected);
        if (type != null && type.startsWith("image/")) {
          finishImage(selected);
          return;
        }
      } catch (SecurityException ignored) {
        // An unreadable document is treated as no selection.
      }
    }
    finishImage(null);
  }

  @Override
  protected void onDestroy() {
    // Releases a pending chooser, then detaches the WebView from its parent before destroying it.
    finishImage(null);
    if (web != null) {
      FrameLayout parent = (FrameLayout) web.getParent();
      if (parent != null) {
        parent.removeView(web);
      }
      web.destroy();
      web = null;
    }
    super.onDestroy();
  }
}
