/*
 * Runs the native sign-in round trip against a local HTTPS server in a separate process, started
 * once for the class. A tap on the staff sign-in link starts a browser intent carrying a state.
 * browse() plays that browser by fetching the URL and turning the 302 Location into the callback
 * intent, which is then handed to the activity. The activity's exchange thread answers on the main
 * looper, which await() idles until the answer shows. Pending login data lives in the
 * "pending-login" preferences, and each test checks that they end up empty.
 */
package world.infinitystudio.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.infinitystudio.players.MainActivityTest.launch;
import static world.infinitystudio.players.MainActivityTest.loaded;
import static world.infinitystudio.players.MainActivityTest.recreate;
import static world.infinitystudio.players.MainActivityTest.tap;
import static world.infinitystudio.players.MainActivityTest.view;
import static world.infinitystudio.players.MainActivityTest.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeLoginTest {
  /**
   * return_to decodes to "/android/index.html#staff", the page the app must show once the session
   * is set.
   */
  private static final String STAFF =
      PackagedSite.ORIGIN + "/signin-with-chatgpt?return_to=%2Fandroid%2Findex.html%23staff";
  /**
   * Shared by every test in the class and destroyed after the last one.
   */
  private static Process portal;

  /** Starts the server's stand-in in its own JVM, as Conscrypt in this one can't serve TLS. */
  @BeforeClass
  public static void startPortal() throws Exception {
    // Runs the source file with the JDK running these tests; the keystore and keystore.password
    // system properties must be set, and the server's output goes to target/arcade-portal.log.
    portal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/ArcadePortal.java", System.getProperty("keystore"),
        System.getProperty("keystore.password"))
        .redirectErrorStream(true).redirectOutput(new File("target/arcade-portal.log")).start();
    for (int tries = 0; ; tries++) {
      try (Socket ignored = new Socket("127.0.0.1", 443)) {
        return;
      } catch (java.io.IOException notYet) {
        if (tries == 300) {
          throw notYet;
        }
        Thread.sleep(100);
      }
    }
  }

  @AfterClass
  public static void stopPortal() {
    portal.destroy();
  }

  /** Idles the main looper until the exchange thread has posted its answer. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // The condition is checked before each wait; at most 300 waits of 50 ms (about 15 s), each
    // followed by idling the looper so the posted answer can run.
    for (int tries = 0; !done.getAsBoolean(); tries++) {
      assertTrue("timed out", tries < 300);
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Plays the browser at the sign-in link: it follows the service's redirect to the app. */
  static Intent browse(String url) throws Exception {
    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
    // The Location points at the app's own link scheme, which HttpURLConnection cannot follow, and
    // the test needs it as an intent.
    http.setInstanceFollowRedirects(false);
    assertEquals(302, http.getResponseCode());
    return view(http.getHeaderField("Location"));
  }

  private static SharedPreferences pending(MainActivity activity) {
    // The keys used below are "state" and "started".
    return activity.getSharedPreferences("pending-login", Context.MODE_PRIVATE);
  }

  @Test
  public void staffSignInSetsSessionAndReturns() throws Exception {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    MainActivity activity = controller.get();
    assertTrue(tap(activity, STAFF, true));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The browser is sent to the staff link with the app's state appended.
    assertTrue(browser.getDataString().startsWith(STAFF + "&state="));

    controller.newIntent(browse(browser.getDataString()));
    await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("已登录青岚游厅", ShadowToast.getTextOfLatestToast());
    // The exchange's session cookie ends up in the WebView's cookie store for the packaged origin.
    assertTrue(CookieManager.getInstance().getCookie(PackagedSite.ORIGIN)
        .startsWith("__Host-infinity_session="));
    assertTrue(shadowOf(web(activity)).getLastEvaluatedJavascript()
        .contains("infinity-session-changed"));
    // The page's answer to the session script, here null, lets the app go on to the return_to
    // page.
    shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    assertEquals(PackagedSite.HOME + "#staff", loaded(activity));
    assertTrue(pending(activity).getAll().isEmpty());

    // The handled callback is not received again when the screen turns.
    recreate(controller);
    // Still the single notice from the first sign-in.
    assertEquals(1, ShadowToast.shownToastCount());
  }

  @Test
  public void sessionArrivingAfterRecreationIsKept() throws Exception {
    MainActivity before = launch(new Intent(Intent.ACTION_MAIN)).get();
    tap(before, STAFF, true);
    Intent callback = browse(shadowOf(before).getNextStartedActivity().getDataString());
    // The browser's redirect starts the app anew, and the screen turns while the exchange runs:
    // its answer waits in the main looper, which create() doesn't idle.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, callback).create();
    recreate(controller);
    // The session set by the answer that was queued before recreation still arrives.
    await(() -> CookieManager.getInstance().getCookie(PackagedSite.ORIGIN) != null);
    recreate(controller);
    // The recreated activity shows no notice and leaves no pending login behind.
    assertEquals(0, ShadowToast.shownToastCount());
    assertTrue(pending(controller.get()).getAll().isEmpty());
  }

  @Test
  public void badCallbacksAndRefusedExchangeEachSayWhy() throws Exception {
    ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
    MainActivity activity = controller.get();
    tap(activity, STAFF, true);
    Intent callback = browse(shadowOf(activity).getNextStartedActivity().getDataString());
    String code = callback.getData().getQueryParameter("code");
    // 43 characters is the length of 32 random bytes in unpadded base64url, so this looks like a
    // code or state but matches none.
    String other = "x".repeat(43);

    // The wrong state is refused by the app itself with a notice, before any exchange.
    controller.newIntent(view("infinitystudio://login/callback?state=" + other + "&code=" + code));
    assertEquals("此登录链接无效或已使用。请在 App 内重新登录。", ShadowToast.getTextOfLatestToast());

    // The stand-in knows no such code and refuses the exchange.
    String state = pending(activity).getString("state", null);
    // Correct state but a code the server never issued, so the exchange answers 400 and the app
    // shows a dialog.
    controller.newIntent(view("infinitystudio://login/callback?state=" + state + "&code=" + other));
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("登录尚未完成", shadowOf(dialog).getTitle().toString());
    // The neutral button takes the page to the email login and clears the pending login.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PackagedSite.HOME + "#login", loaded(activity));
    assertTrue(pending(activity).getAll().isEmpty());

    tap(activity, STAFF, true);
    state = pending(activity).getString("state", null);
    // Backdates the start by 901 seconds, beyond the accepted age, so the callback is refused as
    // expired and no cookie is ever set.
    pending(activity).edit().putLong("started", System.currentTimeMillis() - 901_000L).commit();
    controller.newIntent(view("infinitystudio://login/callback?state=" + state + "&code=" + code));
    assertEquals("登录请求已过期，请重新登录。", ShadowToast.getTextOfLatestToast());
    assertTrue(pending(activity).getAll().isEmpty());
    assertNull(CookieManager.getInstance().getCookie(PackagedSite.ORIGIN));
  }
}
