/*
 * Hosts the game in a full-screen WebView that serves pages from the APK's assets under a fixed
 * https host, with network, file and content loads blocked. The WebViewClient sends asset requests
 * to the asset loader and keeps the runner and platformer pages inside the view. Every other link
 * goes to an outside https viewer. Page starts set the orientation through setLandscape, which
 * works with a layout listener to keep the bottom-corner gesture exclusions matched to the view's
 * size. Lifecycle callbacks pass pause, resume, save and destroy to the WebView and ask the page's
 * game object to hush or to handle Back; the update check runs only on a fresh start.
 */
package ru.garvirio.venchik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.util.Arrays;
import java.util.Collections;

public class MainActivity extends Activity {

  /**
   * This is the asset loader's default host. URLs on it are either the app's own pages or relative
   * links that get rewritten onto SITE.
   */
  private static final String APP_HOST = "appassets.androidplatform.net";
  private static final String RUNNER = "/index.html";
  private static final String PLATFORMER = "/plat.html";
  private static final String SITE = "https://site.example";

  private WebView web;

  /**
   * Written only by setLandscape and read by excludeEdgeGestures, which clears all exclusions
   * while it is false.
   */
  private boolean landscape;

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Не даём экрану погаснуть во время игры.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Remote debugging of page content is turned on only when the installed package carries the
    // debuggable flag.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(5, 7, 13)); // цвет фона игры
    // Не даём «растягивать» страницу за края.
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    setContentView(web);
    hideSystemBars();
    preferFastestRefresh();

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Страницы приходят только из APK: сеть, файлы и content:// закрыты.
    s.setBlockNetworkLoads(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // Отключаем ручной зум страницы.
    s.setSupportZoom(false);
    s.setTextZoom(100);

    // Maps every path on the default host to the APK's assets folder, so the RUNNER path resolves
    // to index.html in assets.
    WebViewAssetLoader assets =
        new WebViewAssetLoader.Builder()
            .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        // The loader returns null for URLs outside its host and paths, which leaves them to
        // WebView's own loading.
        return assets.shouldInterceptRequest(req.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // Only these two pages stay in the WebView; returning false lets it load them itself.
        if (APP_HOST.equals(uri.getHost())
            && (RUNNER.equals(uri.getPath()) || PLATFORMER.equals(uri.getPath()))) {
          return false; // своя страница
        }
        // Any other path on the app host, such as /news?id=3, becomes SITE followed by /news?id=3
        // and is opened outside instead of being looked up in assets.
        if (APP_HOST.equals(uri.getHost())) {
          // Относительная ссылка: подставляем базу сайта, сохраняя путь и
          // запрос в кодированном виде.
          String query = uri.getEncodedQuery();
          uri =
              Uri.parse(
                  SITE + uri.getEncodedPath() + (query == null ? "" : "?" + query));
        }
        // Returning true cancels the in-view navigation for every URL that reaches here, whether
        // openOutside launches it or drops it.
        openOutside(uri); // остальные ссылки — в браузер
        return true;
      }

      // Runs for every page start, including the first load and restored history. The check is a
      // substring match, so any URL containing /plat.html, even in its query, switches to
      // landscape.
      @Override
      public void onPageStarted(WebView view, String url, Bitmap icon) {
        // На платформере — альбомная ориентация, на остальных страницах — портрет.
        setLandscape(url != null && url.contains(PLATFORMER));
      }
    });
    // The rectangles depend on the view's width and height, which are 0 before the first layout
    // and change after rotation, so they are recomputed on every layout pass.
    web.addOnLayoutChangeListener(
        (View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) -> excludeEdgeGestures());

    // A fresh launch opens the runner page; after recreation, the history saved in
    // onSaveInstanceState is restored instead.
    if (saved == null) {
      web.loadUrl("https://" + APP_HOST + RUNNER);
    } else {
      web.restoreState(saved);
    }
    // Checking only on a fresh launch keeps recreations from repeating the network request and
    // dialog.
    if (saved == null) {
      Updater.check(this);
    }
  }

  /**
   * Among the modes with the same physical size as the current one, picks the highest refresh
   * rate. For example, with 1080x2400 modes at 60 and 120 Hz and a 1440-wide mode at 144 Hz, the
   * 120 Hz mode wins. The comparison is strict, so ties keep the earlier mode, and if nothing is
   * faster the current mode id is requested again.
   */
  private void preferFastestRefresh() {
    Display display = getWindowManager().getDefaultDisplay();
    Display.Mode current = display.getMode();
    Display.Mode fastest = current;
    for (Display.Mode mode : display.getSupportedModes()) {
      if (mode.getPhysicalWidth() == current.getPhysicalWidth()
          && mode.getPhysicalHeight() == current.getPhysicalHeight()
          && mode.getRefreshRate() > fastest.getRefreshRate()) {
        fastest = mode;
      }
    }
    WindowManager.LayoutParams attrs = getWindow().getAttributes();
    attrs.preferredDisplayModeId = fastest.getModeId();
    getWindow().setAttributes(attrs);
  }

  /**
   * Переключает ориентацию экрана под платформер (альбомную) или обратно
   * на портрет.
   *
   * @param wide {@code true} — альбомная ориентация по датчику,
   *             {@code false} — портрет.
   */
  private void setLandscape(boolean wide) {
    // Must be stored before excludeEdgeGestures runs below, since that method reads it.
    landscape = wide;
    setRequestedOrientation(
        wide
            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    excludeEdgeGestures();
  }

  /**
   * В альбомном режиме исключает нижние углы экрана из системных жестов
   * (Android 10 и новее); в остальных случаях снимает исключения.
   */
  private void excludeEdgeGestures() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || web == null) {
      return;
    }
    int width = web.getWidth();
    int height = web.getHeight();
    // An empty list clears earlier rectangles, so leaving landscape, or having no size yet,
    // removes them.
    if (!landscape || width == 0 || height == 0) {
      web.setSystemGestureExclusionRects(Collections.emptyList());
      return;
    }
    float density = getResources().getDisplayMetrics().density;
    // Each bottom corner gets a rectangle 200 dp tall and 64 dp wide. At density 2.75 that is 550
    // by 176 px, so on a 2400x1080 view they span x 0–176 and 2224–2400, y 530–1080.
    int band = Math.round(200 * density);
    int side = Math.round(64 * density);
    web.setSystemGestureExclusionRects(
        Arrays.asList(
            new Rect(0, height - band, side, height),
            new Rect(width - side, height - band, width, height)));
  }

  /** Ссылки наружу открываем в браузере, только https. */
  private void openOutside(Uri uri) {
    // Non-https links are dropped without any message, yet the caller still returns true, so
    // nothing opens.
    if (!"https".equals(uri.getScheme())) return;
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException ignored) {
      // браузера нет — молча
    }
  }

  /** Игра на весь экран: прячем системные панели. */
  private void hideSystemBars() {
    // On API 30 and newer, the insets controller hides both bars and lets a swipe show them
    // briefly; older versions get the same effect from the immersive sticky flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      // Устаревший путь для версий до API 30.
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    // The bars are hidden again each time the window regains focus, not only once in onCreate.
    if (focus) {
      hideSystemBars();
    }
  }

  @Override
  protected void onPause() {
    // Просим игру притихнуть, пока окно на паузе.
    web.evaluateJavascript(
        "(function(){var g=window.V4Game||window.V4Plat;"
            + "if(g&&g.hush)g.hush();})();",
        null);
    web.onPause();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    web.onResume();
  }

  /** Back: сначала обрабатывает игра, на корне — выход из приложения. */
  @Override
  public void onBackPressed() {
    // The callback receives a JSON string: 'exit' arrives as "exit" with quotes, which contains
    // matches. If back returns undefined, the value is the text null, so the activity stays open;
    // only a real null or an exit value finishes it.
    web.evaluateJavascript(
        "(function(){var g=window.V4Game||window.V4Plat;return (g&&g.back)?g.back():'exit';})()",
        value -> {
          if (value == null || value.contains("exit")) {
            finish();
          }
        });
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // Stores the WebView history in the same bundle that onCreate later passes to restoreState.
    web.saveState(out);
  }

  @Override
  protected void onDestroy() {
    web.destroy();
    super.onDestroy();
  }
}
