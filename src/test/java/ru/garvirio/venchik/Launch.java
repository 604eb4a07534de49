package ru.garvirio.venchik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpsServer;

import example.site.UpdateSite;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: runs the app under Robolectric against the stand-in site in stubs/site, as
 * {@code mvn -q test -Dtest=Launch}, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void run() throws Exception {
    HttpsServer site = UpdateSite.start(Paths.get("stubs/site"));
    try {
      MainActivity activity = MainActivityTest.launch().get();
      System.out.println("Страница: " + shadowOf(MainActivityTest.web(activity)).getLastLoadedUrl());
      UpdaterTest.finish("update-check");
      AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
      if (offer == null) {
        System.out.println("Обновлений нет");
      } else {
        System.out.println(shadowOf(offer).getTitle() + "\n" + shadowOf(offer).getMessage());
      }
    } finally {
      site.stop(0);
    }
  }
}
