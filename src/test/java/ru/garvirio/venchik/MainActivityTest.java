/*
 * Drives MainActivity under Robolectric through the manifest's launch intent and inspects it
 * through the WebView at the root of its content view and the WebViewClient registered on that
 * WebView. Hand-built requests sent to the client check that pages on the app host come from
 * assets and which links stay in the WebView or go to an ACTION_VIEW intent. Other tests cover
 * window setup, per-page orientation and gesture exclusion, lifecycle forwarding and back
 * handling. launch() and web() are package-visible so the other test classes start and read the
 * activity the same way.
 */
package ru.garvirio.venchik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Origin the activity is expected to load its pages from; requests to this host are answered
   * from the APK's assets.
   */
  private static final String APP = "https://appassets.androidplatform.net";

  /** Starts MainActivity the way the launcher does, through the manifest's launch intent. */
  static ActivityController<MainActivity> launch() {
    Intent intent =
        RuntimeEnvironment.getApplication()
            .getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
    // setup() moves the activity through create, start, post-create and resume and makes it
    // visible, so the returned controller holds an activity that is fully on screen.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView web(Activity activity) {
    // Relies on the WebView being the first child of android.R.id.content; if the layout wraps it
    // in another view, this cast fails in every test.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static WebResourceRequest request(String url) {
    // Only the URL varies: each request is a main-frame GET with a user gesture and no headers.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private static boolean barsVisible(Activity activity) {
    WindowInsetsController bars = activity.getWindow().getInsetsController();
    // The result is true if any system bar type is still requested visible, so false means the
    // status and navigation bars are all hidden.
    return (bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) != 0;
  }

  @Test
  public void launcherOpensRunnerFullScreenAtFastestRefresh() {
    Display.Mode current =
        RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
            .getDisplay(Display.DEFAULT_DISPLAY).getMode();
    int width = current.getPhysicalWidth();
    int height = current.getPhysicalHeight();
    float rate = current.getRefreshRate();
    // If the current rate is r, modes 90 and 91 run at 2r at the current size and 92 runs at 3r at
    // double size; the assertion on 90 means a larger size loses even at a faster rate, and the
    // earlier of two equal modes wins.
    ShadowDisplayManager.setSupportedModes(
        Display.DEFAULT_DISPLAY,
        current,
        new Display.Mode(90, width, height, rate * 2),
        new Display.Mode(91, width, height, rate * 2),
        new Display.Mode(92, width * 2, height * 2, rate * 3));

    MainActivity activity = launch().get();

    assertEquals(APP + "/index.html", shadowOf(web(activity)).getLastLoadedUrl());
    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
    assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(90, attrs.preferredDisplayModeId);
    assertFalse(barsVisible(activity));
  }

  @Test
  public void appHostIsAnsweredFromAssets() throws Exception {
    WebView web = web(launch().get());
    WebViewClient client = shadowOf(web).getWebViewClient();

    // The body must match the asset byte for byte, so the client streams the file unchanged.
    WebResourceResponse page = client.shouldInterceptRequest(web, request(APP + "/index.html"));
    try (InputStream body = page.getData();
        InputStream asset = web.getContext().getAssets().open("index.html")) {
      assertArrayEquals(asset.readAllBytes(), body.readAllBytes());
    }
    // A null answer for any other host leaves the WebView to fetch it over the network.
    assertNull(client.shouldInterceptRequest(web, request("https://site.example/index.html")));
  }

  @Test
  public void linksStayOrOpenOutside() {
    MainActivity activity = launch().get();
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();

    // A page that exists among the assets stays in the WebView, and no intent is started.
    assertFalse(client.shouldOverrideUrlLoading(web, request(APP + "/plat.html")));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // An app-host path that is not a bundled page is consumed and reopened on site.example,
    // keeping its path and query.
    assertTrue(client.shouldOverrideUrlLoading(web, request(APP + "/news?id=3")));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://site.example/news?id=3", opened.getDataString());

    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/a")));
    assertEquals("https://example.org/a", shadowOf(activity).getNextStartedActivity().getDataString());

    // Plain http links are consumed as well but start nothing.
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://example.org/a")));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // With no browser installed the link is dropped quietly.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
    // this checks that the throw is caught and the link still counts as handled.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/b")));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void platformerTurnsLandscapeAndGuardsBottomCorners() {
    MainActivity activity = launch().get();
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();

    // Starting the platformer page is enough to request sensor landscape before any content loads.
    client.onPageStarted(web, APP + "/plat.html", null);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    // WebView takes no size from layout here, so the size is set by hand before a layout pass.
    web.setRight(800);
    web.setBottom(400);
    web.requestLayout();
    web.measure(800, 400);
    web.layout(0, 0, 800, 400);
    float density = activity.getResources().getDisplayMetrics().density;
    // Guard bands are 200 dp high and 64 dp wide at each bottom corner; at density 1 on the
    // 800x400 view they are (0,200,64,400) and (736,200,800,400).
    int band = Math.round(200 * density);
    int side = Math.round(64 * density);
    assertEquals(
        Arrays.asList(new Rect(0, 400 - band, side, 400), new Rect(800 - side, 400 - band, 800, 400)),
        web.getSystemGestureExclusionRects());

    // Going back to the start page restores portrait and clears every exclusion rect.
    client.onPageStarted(web, APP + "/index.html", null);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    assertTrue(web.getSystemGestureExclusionRects().isEmpty());
  }

  @Test
  public void lifecycleReachesPageAndWebView() {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    ShadowWebView web = shadowOf(web(activity));

    // Pausing must both run script that calls g.hush() on the page and pause the WebView itself.
    controller.pause();
    assertTrue(web.getLastEvaluatedJavascript().contains("g.hush()"));
    assertTrue(web.wasOnPauseCalled());
    controller.resume();
    assertTrue(web.wasOnResumeCalled());

    // Bars are shown on purpose, so the assertion proves that regaining focus hides them again.
    activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    activity.onWindowFocusChanged(true);
    assertFalse(barsVisible(activity));

    // The pushed history entry is what the saved instance state carries, so the recreated activity
    // reopens plat.html instead of the start page.
    web.pushEntryToHistory(APP + "/plat.html");
    controller.recreate();
    WebView restored = web(controller.get());
    assertEquals(APP + "/plat.html", restored.getUrl());

    // Destroying the activity must destroy the WebView it created after recreation.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(restored).wasDestroyCalled());
  }

  @Test
  public void backFinishesOnlyWhenThePageSaysExit() {
    // Answers are in the JSON-encoded form evaluateJavascript delivers: "exit" and a null answer
    // both finish the activity, while "runner" keeps it open.
    for (String answer : new String[] {"\"exit\"", null, "\"runner\""}) {
      MainActivity activity = launch().get();
      // Back does nothing by itself; it only asks the page, and the decision waits for the script
      // callback fired on the next line.
      activity.onBackPressed();
      shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
      assertEquals(answer, !"\"runner\"".equals(answer), activity.isFinishing());
    }
  }
}
