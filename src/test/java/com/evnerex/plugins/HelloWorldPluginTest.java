/*
 * Tests the plugin's "lgecho" action end to end under Robolectric. exec sends an action through a
 * real Cordova PluginManager built from the app's plugin config, then returns the last result the
 * mocked web view received. open launches the activity that the action started, sets the fake
 * download's status and byte counts, and advances the main looper one second so the activity's
 * delayed progress check runs. The download id stored under key "7" links the activity, the shadow
 * download manager and the assertions.
 */
package com.evnerex.plugins;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.*;
import androidx.appcompat.app.AppCompatActivity;
import com.evnerex.sesmobile.*;
import java.time.Duration;
import org.apache.cordova.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class HelloWorldPluginTest {

  final AppCompatActivity app = Robolectric.buildActivity(AppCompatActivity.class).get();
  final CordovaWebView webView = mock(CordovaWebView.class);
  final DownloadManager manager = app.getSystemService(DownloadManager.class);
  DownloadActivity screen;

  // Runs an action as Cordova does.
  String exec(String action, String args) {
    ConfigXmlParser parser = new ConfigXmlParser();
    parser.parse(app);
    new PluginManager(webView, new CordovaInterfaceImpl(app), parser.getPluginEntries())
        .exec("HelloWorldPlugin", action, "cb", args);
    ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
    // atLeastOnce lets several results build up on the shared mock within one test, and getValue
    // returns the most recent one.
    verify(webView, atLeastOnce()).sendPluginResult(result.capture(), eq("cb"));
    return result.getValue().getStrMessage();
  }

  void open(int status, long soFar) {
    assertEquals("success", exec("lgecho", "[\"7\",\"http://localhost/a.pdf\",\"a.pdf\",\"2 MB\"]"));
    // setup() runs onCreate, which enqueues the download or reuses the one stored for "7".
    screen = Robolectric.buildActivity(DownloadActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    var request = shadowOf(shadowOf(manager).getRequest(id()));
    request.setStatus(status);
    request.setTotalSize(2000);
    request.setBytesSoFar(soFar);
    // The first progress check ran during setup, before these values were set, so only the delayed
    // check sees them.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  long id() {
    return screen.getPreferences(0).getLong("7", -1);
  }

  String text(int id) {
    return screen.<TextView>findViewById(id).getText().toString();
  }

  @Test
  public void lgechoDownloadsOnceWithProgress() {
    open(DownloadManager.STATUS_RUNNING, 1000);
    // 1000 of the 2000 total bytes shows as 50%.
    assertEquals("a.pdf 2 MB 50%", text(R.id.file_name) + " " + text(R.id.file_size) + " " + text(R.id.download_precent));
    assertEquals(50, screen.<ProgressBar>findViewById(R.id.download_progress).getProgress());
    var request = shadowOf(shadowOf(manager).getRequest(id()));
    assertEquals("http://localhost/a.pdf", request.getUri().toString());
    assertTrue(request.getDestination().getPath().endsWith("/Download/a.pdf"));

    // Opening again with the same key reuses the stored id, so the request count stays at 1.
    open(DownloadManager.STATUS_FAILED, 0);
    assertEquals("Download failed", text(R.id.download_precent));
    assertEquals(1, shadowOf(manager).getRequestCount());
  }

  @Test
  public void opensAndCancels() {
    open(DownloadManager.STATUS_SUCCESSFUL, 2000);
    var openButton = screen.findViewById(R.id.open_button);
    assertTrue(openButton.isShown());
    openButton.performClick();
    Intent view = shadowOf(screen).getNextStartedActivity();
    // filterEquals compares action and data but not flags.
    assertTrue(view.filterEquals(new Intent(Intent.ACTION_VIEW, manager.getUriForDownloadedFile(id()))));

    screen.findViewById(R.id.download_cancel).performClick();
    assertEquals(0, shadowOf(manager).getRequestCount());
    // Cancelling removed the preference, so the lookup falls back to -1.
    assertEquals(-1, id());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void lgechoErrors() {
    // An empty URL argument is expected to be rejected without starting any activity.
    assertEquals("Expected one non-empty string argument.", exec("lgecho", "[\"7\",\"\",\"a\",\"1\"]"));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("Invalid action", exec("other", "[]"));
    assertEquals("JSON error", exec("lgecho", "[\"7\"]"));
  }
}
