/*
 * Drives MainActivity under Robolectric and checks, by calling the WebView's client callbacks
 * directly, what it loads, what it serves from packaged assets, what it hands to other apps and
 * what it tells the user. The static helpers (launch, view, web, loaded, request, tap, recreate)
 * are also used by NativeLoginTest and Start, so a change to them changes those runs too. web()
 * relies on the activity's view tree having a fixed shape, and tap and serve call the client the
 * activity installed, so they only work after launch has run setup(). BrokenAssets and Documents
 * replace the asset manager and a content provider so that failure paths can be reached.
 */
package world.infinitystudio.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Every expected load is compared as an exact string: HOME, or HOME followed by "#route" or
   * "?query".
   */
  private static final String HOME = PackagedSite.HOME;

  static ActivityController<MainActivity> launch(Intent intent) {
    // setup() runs create, start, resume and visible, so the WebView exists and has been given its
    // first URL before a test reads it.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Android relaunches with the activity's current intent; Robolectric keeps the first one. */
  static void recreate(ActivityController<MainActivity> controller) {
    Intent current = controller.get().getIntent();
    // Only the action and data are copied. MainActivity rewrites its intent after handling a link
    // (the deep-link test sees ACTION_MAIN afterwards), so without this copy a recreated activity
    // would handle the first link again.
    controller.getIntent().setAction(current.getAction()).setData(current.getData());
    controller.recreate();
  }

  static Intent view(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  static WebView web(Activity activity) {
    FrameLayout content = activity.findViewById(android.R.id.content);
    // Assumes the content view holds a FrameLayout whose first child is the WebView; any other
    // layout makes this throw and breaks every test that uses it.
    return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
  }

  static String loaded(Activity activity) {
    // The last URL passed to loadUrl, as recorded by the shadow.
    return shadowOf(web(activity)).getLastLoadedUrl();
  }

  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    // isRedirect is always false, hasGesture always true and the headers always empty, so no test
    // here can reach a branch that depends on them.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** A link in the page; true means the app took it and the WebView does not load it. */
  static boolean tap(Activity activity, String url, boolean mainFrame) {
    WebView web = web(activity);
    // Always a GET request.
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, "GET", mainFrame));
  }

  private static WebResourceResponse serve(Activity activity, String url, String method) {
    WebView web = web(activity);
    // Always a main-frame request; null means the app leaves the request to the WebView, which
    // would fetch it from the network.
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, method, true));
  }

  /** Makes one asset unreadable, as in a broken install. */
  @Implements(AssetManager.class)
  public static class BrokenAssets extends ShadowArscAssetManager14 {
    /**
     * Set by a test before launch and compared exactly with the asset path, e.g.
     * "site/android/index.html"; only tests configured with this shadow read it.
     */
    static String missing;

    @Implementation
    protected static long nativeOpenAsset(long ptr, String name, int mode) throws FileNotFoundException {
      // While missing is null, equals is false and every asset opens normally.
      if (name.equals(missing)) {
        throw new FileNotFoundException(name);
      }
      return ShadowArscAssetManager14.nativeOpenAsset(ptr, name, mode);
    }
  }

  /** The document picker's provider: the last path segment is the type, "locked" can't be read. */
  public static class Documents extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
      if ("locked".equals(uri.getLastPathSegment())) {
        throw new SecurityException("no grant");
      }
      return uri.getLastPathSegment().replace('.', '/');
    }
    /**
     * Only getType is used by these tests; the other operations return empty results.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void launcherOpensHomeServedFromPackagedSite() throws Exception {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    assertEquals(HOME, loaded(activity));
    // The fragment is not part of the asset lookup, so HOME with "#lobby" still comes back as the
    // packaged page, 200, text/html and not cached.
    WebResourceResponse page = serve(activity, HOME + "#lobby", "GET");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("青岚游厅"));
    // A directory path ending in a slash is served as well, while "/android" without the slash is
    // not (see the list below).
    assertEquals(200, serve(activity, PackagedSite.ORIGIN + "/android/", "GET").getStatusCode());

    // Each URL differs from a served one in exactly one way: another host, plain http, an explicit
    // port, user info, an asset not in the package, and a directory without its trailing slash;
    // all must be left to the network.
    String[] network = {"https://other.example/android/index.html",
        "http://arcade-portal.example/android/index.html",
        "https://arcade-portal.example:8443/android/index.html",
        "https://user@arcade-portal.example/android/index.html",
        PackagedSite.ORIGIN + "/android/missing.js", PackagedSite.ORIGIN + "/android"};
    for (String url : network) {
      assertNull(url, serve(activity, url, "GET"));
    }
    // Only GET is served from the package; a POST to the very same URL is not.
    assertNull(serve(activity, HOME, "POST"));
  }

  @Test
  @Config(shadows = BrokenAssets.class)
  public void listedFileThatCannotOpenIs500() {
    // The file is still among the listed packaged paths, so failing to open it answers 500 instead
    // of handing the request to the network.
    BrokenAssets.missing = "site/android/index.html";
    assertEquals(500, serve(launch(new Intent(Intent.ACTION_MAIN)).get(), HOME, "GET").getStatusCode());
  }

  @Test
  @Config(shadows = BrokenAssets.class)
  public void unreadableAssetListShowsDialogThatCloses() {
    // With the asset list unreadable at launch, the app shows a dialog instead of a page.
    BrokenAssets.missing = "site-paths.txt";
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("未能读取安装包资源，请重新安装青岚游厅。", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The click's effects run on the main looper, which has to be idled before isFinishing is
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(activity.isFinishing());
    // Later callbacks find no WebView and return.
    activity.onNewIntent(view("infinitystudio://open/lobby"));
    activity.onBackPressed();
  }

  @Test
  public void deepLinksOpenAcceptedRoutesAtStartAndWhileRunning() {
    ActivityController<MainActivity> controller = launch(view("infinitystudio://open/lobby"));
    assertEquals(HOME + "#lobby", loaded(controller.get()));
    // The handled link is replaced by ACTION_MAIN on the activity's intent.
    assertEquals(Intent.ACTION_MAIN, controller.get().getIntent().getAction());
    // "admin" is not an accepted route, so a link to it at launch only opens HOME.
    assertEquals(HOME, loaded(launch(view("infinitystudio://open/admin")).get()));

    // The longest accepted id is 80 characters; the reply id is lower-case hex in 8-4-4-4-12
    // groups.
    String reply = "topic/" + "A".repeat(80) + "?reply=0123abcd-0000-1111-2222-0123456789ab";
    String[] accepted = {"news/" + "a".repeat(80), "discussion?mine=1", reply};
    for (String route : accepted) {
      controller.newIntent(view("infinitystudio://open/" + route));
      assertEquals(HOME + "#" + route, loaded(controller.get()));
    }
    // Each refused route breaks one rule: 81 characters, a trailing slash, a fragment, a query
    // value other than 1, a non-hex "z" in the reply id, and an empty route.
    String[] refused = {"news/" + "a".repeat(81), "lobby/", "lobby#x", "discussion?mine=2",
        reply.replace("ab", "az"), ""};
    for (String route : refused) {
      controller.newIntent(view("infinitystudio://open/" + route));
      // A refused link to a running app leaves the page alone, so the last load is still the reply
      // route accepted above.
      assertEquals(route, HOME + "#" + reply, loaded(controller.get()));
    }
  }

  @Test
  public void pageLinksStayOpenExternallyOrDrop() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    // A same-origin "/android" link with a query is loaded by the app itself as HOME with that
    // query, so the WebView must not load it too.
    assertTrue(tap(activity, PackagedSite.ORIGIN + "/android?x=1", true));
    assertEquals(HOME + "?x=1", loaded(activity));
    // A link to HOME with a fragment, or any subframe request for the packaged origin, is left to
    // the WebView.
    assertFalse(tap(activity, HOME + "#shop", true));
    assertFalse(tap(activity, HOME, false));

    assertTrue(tap(activity, "https://help.example/faq", true));
    // getNextStartedActivity pops one intent at a time; after the browser intent is taken, the
    // null check below proves the intent: link and the external subframe link started nothing.
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://help.example/faq", browser.getDataString());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertTrue(tap(activity, "intent://scan/#Intent;end", true));
    assertTrue(tap(activity, "https://help.example/faq", false));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // With activity checking on, starting an intent that no installed activity answers throws, and
    // the app shows the browser notice instead.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertTrue(tap(activity, "https://help.example/faq", true));
    assertEquals("请安装支持 HTTPS 的浏览器后重试。", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void signInLinksOtherThanStaffOpenEmailLogin() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    assertTrue(tap(activity, PackagedSite.ORIGIN + "/android/login", true));
    assertEquals(HOME + "#login", loaded(activity));
    // Resets the last load, so the next assertion proves the second tap loaded HOME#login again.
    web(activity).loadUrl(HOME);
    // A sign-in link whose return_to is not the staff page opens the email login in the page, and
    // no browser is started.
    assertTrue(tap(activity, PackagedSite.ORIGIN + "/signin-with-chatgpt?return_to=%2Fshop", true));
    assertEquals(HOME + "#login", loaded(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void filePickerReturnsReadableContentImagesOnly() {
    // Registers Documents for the "documents" authority used by the picks below.
    Robolectric.setupContentProvider(Documents.class, "documents");
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    WebView web = web(activity);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    // A one-element array, so the lambdas can store the URIs they receive.
    Uri[][] answer = new Uri[1][];
    String[] picks = {"content://documents/image.png", "content://documents/text.plain",
        "content://documents/locked", "file:///sdcard/image.png", null};
    for (String pick : picks) {
      chrome.onShowFileChooser(web, uris -> answer[0] = uris, null);
      Intent picker = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
      assertEquals("image/*", picker.getType());
      // A non-null placeholder, so that a null written by the refused second request can be seen.
      answer[0] = new Uri[0];
      // A second request while one is pending is refused.
      chrome.onShowFileChooser(web, uris -> answer[0] = uris, null);
      assertNull(answer[0]);
      shadowOf(activity).receiveResult(picker, pick == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
          pick == null ? null : new Intent().setData(Uri.parse(pick)));
      // Only the first pick, a readable image/png, reaches the page; text/plain, the unreadable
      // "locked" document, a file: URI and a cancelled picker all answer null.
      assertEquals(pick, pick == picks[0] ? Uri.parse(pick) : null, answer[0] == null ? null : answer[0][0]);
    }

    // On a packaged page other than HOME, the page's file input starts no picker.
    web.loadUrl(PackagedSite.ORIGIN + "/community/rules");
    chrome.onShowFileChooser(web, uris -> answer[0] = uris, null);
    assertNull(shadowOf(activity).getNextStartedActivity());
    web.loadUrl(HOME);
    // No picker activity is installed now, so starting one fails and a notice is shown.
    shadowOf(activity.getApplication()).checkActivities(true);
    chrome.onShowFileChooser(web, uris -> answer[0] = uris, null);
    assertEquals("未找到可用的图片选择器。", ShadowToast.getTextOfLatestToast());
    answer[0] = new Uri[0];
    chrome.onShowFileChooser(web, uris -> answer[0] = uris, null);
    assertNull("the failed launch released the pending pick", answer[0]);
  }

  @Test
  public void backClosesDialogThenHistoryThenHomeThenFinishes() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    WebView web = web(activity);
    // The test plays the engine, which records each page in the history.
    shadowOf(web).pushEntryToHistory(HOME);
    web.loadUrl(HOME + "#shop");
    shadowOf(web).pushEntryToHistory(HOME + "#shop");
    // The first back press only asks the page, by script, whether a dialog is open.
    activity.onBackPressed();
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("dialog[open]"));
    // "true" means the page had a dialog open, so the WebView does not go back.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, shadowOf(web).getGoBackInvocations());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    // On another packaged page, back loads HOME directly, without asking the page.
    web.loadUrl(PackagedSite.ORIGIN + "/community/rules");
    activity.onBackPressed();
    assertEquals(HOME, loaded(activity));
    activity.onBackPressed();
    // With no earlier history entry left, the page's "false" answer finishes the activity.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void historySurvivesRecreationAndPausesReachTheWebView() {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    shadowOf(web(controller.get())).pushEntryToHistory(HOME);
    shadowOf(web(controller.get())).pushEntryToHistory(HOME + "#shop");
    // Pause and resume of the activity reach the WebView's onPause and onResume.
    controller.pause();
    assertTrue(shadowOf(web(controller.get())).wasOnPauseCalled());
    controller.resume();
    assertTrue(shadowOf(web(controller.get())).wasOnResumeCalled());

    // The launcher intent needs no copying, so the controller's own recreate is enough here.
    controller.recreate();
    // The new WebView shows the last history entry and can still go back to the earlier one.
    assertEquals(HOME + "#shop", loaded(controller.get()));
    assertTrue(web(controller.get()).canGoBack());
  }
}
