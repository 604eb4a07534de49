/*
 * Runs the update flow of MainActivity against the local HTTPS file server serving a temporary
 * folder that holds the new APK bytes, with each test writing the latest.json it needs. The update
 * check and the download run on worker threads named update-check and update-download; finish()
 * joins them and drains the main looper so the dialogs and intents they post become visible. The
 * tests check that an offer appears only for an acceptable version, URL and hash, that accepting
 * downloads into the cache and hands the file to the installer, and that failures leave nothing
 * behind and say so.
 */
package ru.garvirio.venchik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import example.site.UpdateSite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

  /**
   * The URL the offer is expected to accept; a refused case swaps in another host with the same
   * file name.
   */
  private static final String APK_URL = "https://site.example/app/venchik/venchik-11.apk";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /** 1.5 MiB standing for the new APK. */
  private final byte[] apk = new byte[3 * 512 * 1024];

  private HttpsServer site;

  @Before
  public void startSite() throws Exception {
    // The server root is the folder root, so the URL path /app/venchik/venchik-11.apk maps to this
    // file.
    Path app = Files.createDirectories(folder.getRoot().toPath().resolve("app/venchik"));
    Files.write(app.resolve("venchik-11.apk"), apk);
    site = UpdateSite.start(folder.getRoot().toPath());
  }

  @After
  public void stopSite() {
    site.stop(0);
  }

  private void serve(int versionCode, String url, String sha256) throws Exception {
    // The size is always apk.length, 1572864 bytes, which the offer shows as 1.5 МиБ.
    String latest =
        String.format(
            "{\"versionCode\":%d,\"versionName\":\"1.6.0-alpha\",\"url\":\"%s\","
                + "\"sha256\":\"%s\",\"size\":%d}",
            versionCode, url, sha256, apk.length);
    Files.write(
        folder.getRoot().toPath().resolve("app/venchik/latest.json"),
        latest.getBytes(StandardCharsets.UTF_8));
  }

  private String sha256() throws Exception {
    StringBuilder hex = new StringBuilder();
    // Produces the 64 lowercase hex digits of the APK's SHA-256, which the refused cases shorten
    // or replace.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  /** Waits for the updater's worker threads, then runs what they posted to the UI thread. */
  static void finish(String thread) throws InterruptedException {
    // Threads are found by name among the live ones; a worker that already ended is skipped, and
    // each join gives up after 30 seconds instead of hanging the test.
    for (Thread worker : Thread.getAllStackTraces().keySet()) {
      if (thread.equals(worker.getName())) {
        worker.join(30_000);
      }
    }
    // Idling the main looper runs what the workers posted, such as showing or dismissing dialogs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks a dialog button; the dialog handles the click on the UI thread. */
  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void freshStartOffersOnlyAHigherVersion() throws Exception {
    // Version 11 with the real URL and hash is the accepted case.
    serve(11, APK_URL, sha256());
    ActivityController<MainActivity> controller = MainActivityTest.launch();
    finish("update-check");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(offer.isShowing());
    assertEquals("Доступна версия 1.6.0-alpha", shadowOf(offer).getTitle().toString());
    String text = shadowOf(offer).getMessage().toString();
    assertTrue(text, text.contains("1.5.2-alpha") && text.contains("1.5 МиБ"));
    click(offer, DialogInterface.BUTTON_NEGATIVE);
    assertFalse(offer.isShowing());

    // A recreated activity does not ask again.
    controller.recreate();
    finish("update-check");
    // The same dialog object as before means the recreated activity showed no new offer.
    assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());

    // Refused cases: version 10 is not higher, the APK sits on another host, and the hash is 63
    // digits.
    String[][] refused = {
      {"10", APK_URL, sha256()},
      {"11", "https://example.org/venchik-11.apk", sha256()},
      {"11", APK_URL, sha256().substring(1)},
    };
    for (String[] latest : refused) {
      // Resetting clears the last dialog, so a null answer below belongs only to this launch.
      ShadowAlertDialog.reset();
      serve(Integer.parseInt(latest[0]), latest[1], latest[2]);
      MainActivityTest.launch();
      finish("update-check");
      assertNull(latest[1] + latest[2], ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  private static MainActivity acceptOffer() throws InterruptedException {
    MainActivity activity = MainActivityTest.launch().get();
    finish("update-check");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    click(offer, DialogInterface.BUTTON_POSITIVE);
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // The progress dialog is taken as the one shown right after the offer; it cannot be cancelled
    // and must close once the download thread ends.
    Dialog progress = shown.get(shown.indexOf(offer) + 1);
    assertFalse(shadowOf(progress).isCancelable());
    finish("update-download");
    assertFalse(progress.isShowing());
    return activity;
  }

  @Test
  public void yesDownloadsAndHandsTheCheckedFileToTheInstaller() throws Exception {
    serve(11, APK_URL, sha256());
    MainActivity activity = acceptOffer();

    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The content URI must resolve to cacheDir/update/venchik.apk, the file compared with the
    // served bytes below.
    assertEquals("content://ru.garvirio.venchik.update/update/venchik.apk", install.getDataString());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "update/venchik.apk").toPath()));
  }

  @Test
  public void failedDownloadLeavesNoFileAndSaysSo() throws Exception {
    // Failures cover a hash that cannot match (64 zeros) and a URL the server answers with 404.
    String[][] failing = {
      {APK_URL, "0".repeat(64)}, {"https://site.example/app/venchik/missing.apk", sha256()},
    };
    for (String[] latest : failing) {
      ShadowAlertDialog.reset();
      serve(11, latest[0], latest[1]);
      MainActivity activity = acceptOffer();

      assertNull(shadowOf(activity).getNextStartedActivity());
      assertFalse(new File(activity.getCacheDir(), "update/venchik.apk").exists());
      AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(activity.getString(R.string.update_failed), shadowOf(failed).getMessage().toString());
      click(failed, DialogInterface.BUTTON_POSITIVE);
      assertFalse(failed.isShowing());
    }
  }
}
