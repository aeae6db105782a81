/*
 * Each step ends in report(), which calls show() until there is nothing more to wait for. show()
 * idles the main looper and prints only what differs from the fields it last remembered (url,
 * loaded, script, notice, dialog), so each change appears once. After a login callback, report
 * keeps polling every 50 ms, up to 300 times, until show sees a notice or dialog and clears
 * exchanging, or the activity finishes. When show forwards a browser redirect back into the app it
 * sets exchanging itself, so the following exchange is waited for in the same loop.
 */
package world.infinitystudio.players;

import static org.robolectric.Shadows.shadowOf;
import static world.infinitystudio.players.MainActivityTest.launch;
import static world.infinitystudio.players.MainActivityTest.recreate;
import static world.infinitystudio.players.MainActivityTest.request;
import static world.infinitystudio.players.MainActivityTest.tap;
import static world.infinitystudio.players.MainActivityTest.view;
import static world.infinitystudio.players.MainActivityTest.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start example: Robolectric is the app's host here. It starts MainActivity from the launcher,
 * or from the first of -Dsteps when that is an infinitystudio: link, then plays each further step:
 * an infinitystudio: link handed to the running app, an https link tapped in the page, "back",
 * "pick" (the page's file input, with the picker cancelled) or "recreate". After each it prints
 * what the WebView loaded and what the app serves for it, and any notice, dialog or started
 * activity. A browser started at the official sign-in link is played too: with stubs/ArcadePortal
 * running, it follows the redirect back into the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private ActivityController<MainActivity> controller;
  private String url;
  private String loaded;
  private ValueCallback<String> script;
  private CharSequence notice;
  private AlertDialog dialog;
  private boolean exchanging;

  @Test
  public void run() throws Exception {
    String[] steps = System.getProperty("steps", "").trim().split("\\s+");
    boolean link = steps[0].startsWith("infinitystudio:");
    System.out.println(link ? "> start " + steps[0] : "> start from the launcher");
    controller = launch(link ? view(steps[0]) : new Intent(Intent.ACTION_MAIN));
    report(steps[0]);
    // A first step that was used at launch is not played again; a first step that is not a link is
    // played after the launcher start.
    int first = link || steps[0].isEmpty() ? 1 : 0;
    for (int i = first; i < steps.length && !controller.get().isFinishing(); i++) {
      String step = steps[i];
      Activity activity = controller.get();
      System.out.println("> " + step);
      if (step.startsWith("infinitystudio:")) {
        controller.newIntent(view(step));
      } else if (step.equals("back")) {
        activity.onBackPressed();
      } else if (step.equals("recreate")) {
        // Uses the helper that copies the current action and data, so the relaunch doesn't handle
        // the first link again.
        recreate(controller);
      } else if (step.equals("pick")) {
        WebView web = web(activity);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web,
            uris -> System.out.println("  page's file input got: " + (uris == null ? null : uris[0])),
            null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // Null when the app refused the request, e.g. on a page other than HOME.
        if (picker != null) {
          System.out.println("  picker started and cancelled: " + picker);
          shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        }
      } else {
        // Any other step is tapped as a main-frame link.
        System.out.println("  app takes the link itself: " + tap(activity, step, true));
      }
      report(step);
    }
  }

  private void report(String step) throws Exception {
    // Only a sign-in exchange answers later, with a notice or a dialog.
    exchanging = step.startsWith("infinitystudio://login");
    // show() runs at least once per step; the loop also stops once the activity is finishing or
    // after about 15 s.
    for (int wait = 0; show() && exchanging && wait < 300; wait++) {
      Thread.sleep(50);
    }
  }

  /** Prints what changed; false once the activity is finishing. */
  private boolean show() throws Exception {
    // Idling first delivers any posted work before anything is compared.
    shadowOf(Looper.getMainLooper()).idle();
    Activity activity = controller.get();
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    // Comparing with the last dialog prints each one once; isShowing skips a dialog already
    // dismissed.
    if (latest != null && latest != dialog && latest.isShowing()) {
      dialog = latest;
      exchanging = false;
      System.out.println("  dialog: " + shadowOf(latest).getTitle() + " " + shadowOf(latest).getMessage());
    }
    // Objects.equals, because there is no notice text yet on a fresh run.
    if (!Objects.equals(notice, ShadowToast.getTextOfLatestToast())) {
      notice = ShadowToast.getTextOfLatestToast();
      exchanging = false;
      System.out.println("  notice: " + notice);
    }
    ShadowWebView web = shadowOf(web(activity));
    // A new callback object means the app ran a new script.
    if (web.getLastEvaluatedJavascriptCallback() != null && web.getLastEvaluatedJavascriptCallback() != script) {
      script = web.getLastEvaluatedJavascriptCallback();
      System.out.println("  page runs: " + web.getLastEvaluatedJavascript());
      // The page has no dialog open, so its answer to the back script is false.
      script.onReceiveValue("false");
    }
    if (!Objects.equals(loaded, web.getLastLoadedUrl())) {
      loaded = web.getLastLoadedUrl();
      // The engine records each page it loads in its history.
      web.pushEntryToHistory(loaded);
    }
    if (!Objects.equals(url, web(activity).getUrl())) {
      url = web(activity).getUrl();
      WebResourceResponse served =
          web.getWebViewClient().shouldInterceptRequest(web(activity), request(url, "GET", true));
      System.out.println("  page: " + url + (served == null ? ", from the network"
          : ", served " + served.getStatusCode() + " " + served.getMimeType() + " "
              + new BufferedReader(new InputStreamReader(served.getData())).readLine()));
    }
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null) {
      System.out.println("  started activity: " + started.toUri(0));
      // Only a browser started at the official sign-in path is followed; other started activities
      // are just printed.
      if (PackagedSite.isOfficial(started.getData())
          && "/signin-with-chatgpt".equals(started.getData().getPath())) {
        // The browser at the sign-in service follows its redirect back to the app.
        try {
          Intent callback = NativeLoginTest.browse(started.getDataString());
          System.out.println("  browser returns: " + callback.getData());
          controller.newIntent(callback);
          // Keeps report polling, since the exchange that follows answers later.
          exchanging = true;
        } catch (IOException error) {
          System.out.println("  browser can't reach the sign-in service: " + error);
        }
      }
    }
    if (activity.isFinishing()) {
      System.out.println("  activity finishing");
    }
    // False ends report's polling loop.
    return !activity.isFinishing();
  }
}
