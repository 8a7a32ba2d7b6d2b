/*
 * Runs real downloads through AudioCacheService against a local HTTP server. The server records
 * each Accept header and serves a 20000-byte body that is always the same for a given path. It
 * answers 404 for /missing.mp3 and text/html for .html paths, and for /cut.mp3 it sends 100 bytes
 * and then breaks off. The tests check files in the cache directory, the broadcasts, item states
 * and that the foreground notification is gone when downloads end.
 */
package net.talvivex.mlandma.adam;

import static net.talvivex.mlandma.adam.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private static final String P = "net.talvivex.mlandma.adam.";
  private final Device device = new Device();
  /**
   * The server's handler threads add to this list while the test thread reads it.
   */
  private final List<String> accepts = new CopyOnWriteArrayList<>();
  private HttpServer server;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      accepts.add(x.getRequestHeaders().getFirst("Accept"));
      String path = x.getRequestURI().getPath();
      if (path.equals("/missing.mp3")) {
        x.sendResponseHeaders(404, -1);
      } else {
        byte[] body = body(path);
        boolean cut = path.equals("/cut.mp3");
        x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
        // A length of 0 makes the body chunked, so the client cannot know that only 100 bytes will
        // come.
        x.sendResponseHeaders(200, cut ? 0 : body.length);
        x.getResponseBody().write(body, 0, cut ? 100 : body.length);
        if (cut) {
          x.getResponseBody().flush();
          // The response ends without its final chunk, and the client hits an early end of stream
          // that the test expects as "EOF".
          throw new IOException("cut");
        }
      }
      x.close();
    });
    server.start();
    service = send("START", null);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static byte[] body(String path) {
    byte[] body = new byte[20000];
    // Seeded by the path's hash, so calling body(path) again rebuilds the bytes expected on disk.
    new Random(path.hashCode()).nextBytes(body);
    return body;
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private AudioCacheService send(String action, String uri) {
    // FROM_URI is null for START.
    return device.start(new Intent(P + "AudioCache.action." + action, null, device.app, AudioCacheService.class)
        .putExtra(P + "extra.FROM_URI", uri));
  }

  // startForeground posts the notification, stopForeground(true) removes it
  private boolean shown() {
    return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
  }

  @Test
  public void downloadsIntoCacheAndAnswersCachedUrlFromCache() throws Exception {
    String[] paths = {"/a.mp3", "/b.mp3"};
    List<Intent> done = device.record(P + "AudioCache.broadcast.DOWNLOADED");
    for (String path : paths) {
      send("DOWNLOAD", url(path));
    }
    // The notification stays up until the last download has ended
    device.start(shadowOf(device.app).getNextStartedService());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, done.size());
    assertTrue(shown());
    device.run();

    assertEquals(2, done.size());
    for (int i = 0; i < 2; i++) {
      String uri = url(paths[i]);
      assertEquals(uri, done.get(i).getStringExtra(P + "extra.FROM_URI"));
      File file = new File(done.get(i).getStringExtra(P + "extra.TO_PATH"));
      assertEquals(service.getCacheDirectory(), file.getParent());
      assertArrayEquals(body(paths[i]), Files.readAllBytes(file.toPath()));
      assertTrue(service.isItemCached(uri));
      assertEquals(DOWNLOADED, service.getCacheItem(uri).state);
    }
    assertFalse(shown());
    assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);

    List<Intent> already = device.record(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
    send("DOWNLOAD", url(paths[0]));
    // A cached URL starts no service; ALREADY_IN_CACHE is broadcast instead.
    assertNull(shadowOf(device.app).peekNextStartedService());
    device.run();
    assertEquals(1, already.size());
    assertEquals(url(paths[0]), already.get(0).getStringExtra(P + "extra.FROM_URI"));
    assertFalse(shown());
  }

  @Test
  public void failedDownloadsEndInErrorWithoutFile() {
    // Each path is paired with text that its error message must contain.
    String[][] cases = {{"/page.html", "text/html"}, {"/missing.mp3", "404"}, {"/cut.mp3", "EOF"}};
    List<Intent> errors = device.record(P + "AudioCache.broadcast.ERROR");
    for (String[] c : cases) {
      send("DOWNLOAD", url(c[0]));
    }
    device.run();

    assertEquals(3, errors.size());
    for (int i = 0; i < 3; i++) {
      String uri = url(cases[i][0]);
      assertTrue(errors.get(i).getStringExtra(P + "extra.ERROR_MESSAGE").contains(cases[i][1]));
      assertEquals(uri, errors.get(i).getStringExtra(P + "extra.FILE"));
      assertEquals(ERROR, service.getCacheItem(uri).state);
      assertFalse(service.isItemCached(uri));
    }
    // No failed download leaves a file, not even a partial one.
    assertArrayEquals(new String[0], new File(service.getCacheDirectory()).list());
    assertFalse(shown());
  }

  @Test
  public void refusesDownloadWithoutStorage() {
    // Storage is removed after START, so the check runs on the next download request.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertFalse(service.startDownload(url("/a.mp3")));
    assertNull(shadowOf(device.app).peekNextStartedService());
    // A refused download leaves the item READY with nothing queued.
    assertEquals(READY, service.getCacheItem(url("/a.mp3")).state);
    assertFalse(shown());
  }

  @Test
  public void deleteRemovesDownloadedFile() {
    String a = url("/a.mp3");
    send("DOWNLOAD", a);
    device.run();
    File file = new File(service.getItemPath(a));
    assertTrue(file.exists());

    List<Intent> deleted = device.record(P + "AudioCache.broadcast.DELETED");
    send("DELETE", a);
    device.run();
    assertFalse(file.exists());
    assertEquals(1, deleted.size());
    assertEquals(a, deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
    // DELETED carries both the URL and the removed path.
    assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
    assertFalse(service.isItemCached(a));
  }
}
