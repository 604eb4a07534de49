/*
 * Fetches a JSON manifest on a background thread and offers any newer build in a dialog. It then
 * downloads the APK with a progress bar, hashing it as it goes, and hands the file to the system
 * installer only if the SHA-256 matches. check reads at most 64 KiB of JSON and filters by version
 * code, URL prefix and hash length before posting offer to the UI thread. The download runs on its
 * own thread and reports progress, success or failure back through runOnUiThread. Each UI step
 * first checks that the activity is neither finishing nor destroyed.
 */
package ru.garvirio.venchik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class Updater {

  private static final String HOST = "https://site.example/";
  /**
   * Hard cap of 104,857,600 bytes, enforced while reading whatever size the manifest declares.
   */
  private static final int MAX_BYTES = 100 * 1024 * 1024;

  private Updater() {}

  static void check(Activity activity) {
    new Thread(
            () -> {
              try {
                // A missing or mistyped versionCode, versionName, url or sha256 throws and ends
                // the check with no message. size is optional; its default of 0 later gives an
                // indeterminate bar and "0.0" in the text.
                JSONObject latest =
                    new JSONObject(new String(read(BuildConfig.UPDATE_URL, 64 * 1024), StandardCharsets.UTF_8));
                int versionCode = latest.getInt("versionCode");
                String versionName = latest.getString("versionName");
                String url = latest.getString("url");
                String sha256 = latest.getString("sha256");
                long size = latest.optLong("size", 0);
                // The offer appears only for a strictly higher versionCode (11 or more against
                // 10), a URL under HOST, and a 64-character hash, the hex length of a SHA-256.
                if (versionCode <= BuildConfig.VERSION_CODE
                    || !url.startsWith(HOST)
                    || sha256.length() != 64) {
                  return;
                }
                // The thread holds the activity, so offer checks that it is still alive before
                // building the dialog.
                activity.runOnUiThread(() -> offer(activity, versionName, url, sha256, size));
              } catch (Exception ignored) {
                // Нет сети или хостинг недоступен: обычный запуск не мешаем.
              }
            },
            "update-check")
        .start();
  }

  private static void offer(
      Activity activity, String versionName, String url, String sha256, long size) {
    if (!alive(activity)) return;
    String current = BuildConfig.VERSION_NAME;
    // Converts bytes to MiB with one decimal in the user's locale; for example, 15728640 becomes
    // "15.0", or "15,0" where the comma is the decimal mark.
    String sizeInMib = String.format(Locale.getDefault(), "%.1f", size / 1_048_576d);
    new AlertDialog.Builder(activity)
        .setTitle(activity.getString(R.string.update_title, versionName))
        .setMessage(activity.getString(R.string.update_text, current, sizeInMib))
        .setPositiveButton(R.string.update_yes, (dialog, which) -> download(activity, url, sha256, size))
        .setNegativeButton(R.string.update_later, null)
        .show();
  }

  private static void download(
      Activity activity, String url, String sha256, long size) {
    ProgressBar bar =
        new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    int horizontalPadding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
    int verticalPadding = horizontalPadding / 2;
    bar.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    bar.setMax(100);
    // Without a declared size no percentage can be computed, so the bar runs indeterminate.
    bar.setIndeterminate(size <= 0);
    // The dialog cannot be cancelled, so it stays until the worker thread dismisses it on success
    // or failure.
    AlertDialog dialog =
        new AlertDialog.Builder(activity)
            .setTitle(R.string.update_loading)
            .setView(bar)
            .setCancelable(false)
            .show();

    new Thread(
            () -> {
              File apk = null;
              try {
                // The file name is fixed, so each download overwrites the previous one in the
                // cache's update folder.
                File directory = new File(activity.getCacheDir(), "update");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                  throw new IllegalStateException("нет папки для обновления");
                }
                apk = new File(directory, "venchik.apk");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                HttpURLConnection connection = open(url);
                try (InputStream input = connection.getInputStream();
                    OutputStream output = new FileOutputStream(apk)) {
                  byte[] buffer = new byte[64 * 1024];
                  long received = 0;
                  // Starting at -1 makes the first chunk always post. After that, progress is
                  // posted only when the whole percentage changes.
                  int lastPercent = -1;
                  for (int read; (read = input.read(buffer)) > 0; ) {
                    received += read;
                    // Checked before writing, so the chunk that crosses the cap is never written.
                    if (received > MAX_BYTES) {
                      throw new IllegalStateException("файл слишком большой");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    // Integer math truncates and Math.min caps at 100 if the server sends more
                    // than declared; for example, size 20,000,000 with 6,553,600 bytes received
                    // gives 32.
                    int percent =
                        size > 0 ? (int) Math.min(100, received * 100 / size) : 0;
                    if (percent != lastPercent) {
                      lastPercent = percent;
                      activity.runOnUiThread(() -> bar.setProgress(percent));
                    }
                  }
                } finally {
                  // Runs after both streams close, on success or error.
                  connection.disconnect();
                }
                // Проверяем хеш до появления системного окна установки:
                // недокачанный или подменённый файл пользователю показывать нельзя.
                if (!hex(digest.digest()).equalsIgnoreCase(sha256)) {
                  throw new IllegalStateException("контрольная сумма не сошлась");
                }
                // A separate variable is needed because apk is reassigned and cannot be captured
                // by the lambda.
                File downloaded = apk;
                activity.runOnUiThread(
                    () -> {
                      dismiss(activity, dialog);
                      install(activity, downloaded);
                    });
                return;
              } catch (Exception ignored) {
                // On any failure the partial or mismatched file is removed; if deletion fails, it
                // is scheduled for deletion at VM exit.
                if (apk != null && apk.exists() && !apk.delete()) {
                  apk.deleteOnExit();
                }
              }
              // Reached only after the catch, because the success path returns.
              activity.runOnUiThread(
                  () -> {
                    dismiss(activity, dialog);
                    // dismiss already skips a dead activity; this check also keeps the error
                    // dialog off one.
                    if (!alive(activity)) return;
                    new AlertDialog.Builder(activity)
                        .setMessage(R.string.update_failed)
                        .setPositiveButton(R.string.update_ok, null)
                        .show();
                  });
            },
            "update-download")
        .start();
  }

  private static void install(Activity activity, File apk) {
    // The authority is the application id plus ".update". getUriForFile throws if no provider with
    // that authority covers the file, and that exception falls outside the download thread's
    // catch.
    Uri uri =
        FileProvider.getUriForFile(
            activity, BuildConfig.APPLICATION_ID + ".update", apk);
    // The read grant lets the installer open the content URI.
    activity.startActivity(
        new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
  }

  private static void dismiss(Activity activity, AlertDialog dialog) {
    // Does nothing if the activity is finishing or destroyed, or if the dialog is no longer
    // showing.
    if (!alive(activity) || !dialog.isShowing()) return;
    dialog.dismiss();
  }

  private static boolean alive(Activity activity) {
    return !activity.isFinishing() && !activity.isDestroyed();
  }

  private static HttpURLConnection open(String url) throws Exception {
    // Allows 10 s to connect and 20 s per read, and bypasses caches so both the manifest and the
    // APK come from the server.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Cache-Control", "no-cache");
    // Any status other than 200, including 206 or 304, disconnects and throws.
    int status = connection.getResponseCode();
    if (status != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IllegalStateException("ответ сервера " + status);
    }
    return connection;
  }

  /**
   * Buffers the whole body. The size check runs after each write, so with a 64 KiB limit the
   * method throws once 65,537 bytes are held, after at most one buffer past the cap.
   */
  private static byte[] read(String url, int limit) throws Exception {
    HttpURLConnection connection = open(url);
    try (InputStream input = connection.getInputStream();
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = input.read(buffer)) > 0; ) {
        output.write(buffer, 0, read);
        if (output.size() > limit) {
          throw new IllegalStateException("ответ слишком большой");
        }
      }
      return output.toByteArray();
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Turns each byte into two lowercase hex digits, with negative bytes formatted as their unsigned
   * value (-1 gives ff), so a 32-byte digest becomes 64 characters.
   */
  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte oneByte : bytes) {
      builder.append(String.format("%02x", oneByte));
    }
    return builder.toString();
  }
}
