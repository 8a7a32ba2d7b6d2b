/*
 * Checks how AudioCacheService writes, loads and merges cache files, and which file a finished
 * download is written into. Each test gets a fresh Device, a recorder for SAVED, LOADED, ERROR and
 * DOWNLOADED, and a service already started with START by the field initializers. got() turns what
 * was recorded into text such as "SAVED a;" and clears it, so each check sees only the broadcasts
 * since the last one.
 */
package net.talvivex.mlandma.adam;

import static net.talvivex.mlandma.adam.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;

import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
  private static final String P = "net.talvivex.mlandma.adam.";
  private static final String FILENAME = P + "extra.FILENAME";
  /**
   * Holds the source file that the download test fetches through a file URI, with no network.
   */
  @Rule public final TemporaryFolder temp = new TemporaryFolder();
  private final Device device = new Device();
  /**
   * Field order matters: Device resets static state first, and the recorder is registered before
   * START runs.
   */
  private final List<Intent> got = device.record(P + "AudioCache.broadcast.SAVED",
      P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR",
      P + "AudioCache.broadcast.DOWNLOADED");
  private final AudioCacheService service = device.start(action("START"));

  private Intent action(String name) {
    return new Intent(P + "AudioCache.action." + name).setClass(device.app, AudioCacheService.class);
  }

  /**
   * Builds a capacity-10 map with one item and no eviction listener, then writes it to the app's
   * files.
   */
  private void write(String filename, String key, CacheItem.CacheItemState state) throws IOException {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setItemState(key, state);
    map.writeTo(device.app, filename);
  }

  private String got() {
    StringBuilder text = new StringBuilder();
    for (Intent intent : got) {
      String file = intent.getStringExtra(FILENAME);
      // P.length() + 21 also skips "AudioCache.broadcast." (10 + 11 characters), leaving e.g.
      // "SAVED"; the file name is used, else FROM_URI, and "null" if both are absent.
      text.append(intent.getAction().substring(P.length() + 21)).append(' ')
          .append(file != null ? file : intent.getStringExtra(P + "extra.FROM_URI")).append(';');
    }
    got.clear();
    return text.toString();
  }

  @Test
  public void saveCacheWritesActiveCache() throws IOException {
    service.setItemState("k", DOWNLOADING);
    device.app.startService(action("SAVE_CACHE").putExtra(FILENAME, "a"));
    device.run();
    assertEquals("SAVED a;", got());
    assertEquals(DOWNLOADING, AudioCacheMap.readFrom(device.app, "a").getItem("k").state);
  }

  @Test
  public void setActiveFileLoadsItKeepingItemsAddedMeanwhile() throws IOException {
    write("a", "saved", DOWNLOADED);
    // The true flag makes the service load file "a"; the item set before the load runs must
    // survive it.
    service.setActiveFile("a", true);
    service.setItemState("meanwhile", QUEUED);
    device.run();
    assertEquals("LOADED a;", got());
    assertEquals(DOWNLOADED, service.getCacheItem("saved").state);
    assertEquals(QUEUED, service.getCacheItem("meanwhile").state);
  }

  @Test
  public void loadingMissingOrBrokenFileIsAnError() throws IOException {
    // Mode 0 is a private file; "{" is JSON that cannot be parsed.
    try (OutputStream out = device.app.openFileOutput("broken", 0)) {
      out.write("{".getBytes());
    }
    device.app.startService(action("LOAD_CACHE").putExtra(FILENAME, "missing"));
    device.run();
    device.app.startService(action("LOAD_CACHE").putExtra(FILENAME, "broken"));
    device.run();
    // Neither error carries FILENAME or FROM_URI, so both print "null".
    assertEquals("ERROR null;ERROR null;", got());
  }

  @Test
  public void mergeAndDeleteMovesItemsIntoActiveCache() throws IOException {
    service.setActiveFile("a", false);
    service.setItemState("mine", QUEUED);
    write("b", "theirs", DOWNLOADED);
    device.run();
    // The loader is started directly with MERGE_AND_DELETE; the clear drops broadcasts recorded
    // before it runs.
    device.app.startService(new Intent(device.app, AudioCacheLoader.class)
        .putExtra(FILENAME, "b").putExtra(P + "extra.MERGE_AND_DELETE", true));
    got.clear();
    device.run();
    assertEquals("LOADED b;", got());
    assertEquals(DOWNLOADED, service.getCacheItem("theirs").state);
    assertEquals(QUEUED, service.getCacheItem("mine").state);
    // Merging deletes file "b" and its registered cache, and moves its items into "a".
    assertFalse(device.app.getFileStreamPath("b").exists());
    assertNull(AudioCacheService.getCache("b"));
    assertTrue(AudioCacheService.getCache("a").containsItem("theirs"));
  }

  @Test
  public void downloadForAnotherFileUpdatesThatFile() throws IOException {
    File source = temp.newFile("song.mp3");
    Files.write(source.toPath(), new byte[] {1, 2, 3});
    String url = source.toURI().toString();
    service.setActiveFile("a", false);
    assertTrue(service.startDownload(url));
    String path = service.getItemPath(url);
    service.setActiveFile("b", false);
    device.run();
    assertTrue(got().contains("DOWNLOADED " + url + ";"));
    CacheItem item = AudioCacheMap.readFrom(device.app, "a").getItem(url);
    assertTrue(item.cached);
    assertEquals(DOWNLOADED, item.state);
    assertEquals(new File(path).getName(), item.fileName);
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
    assertFalse(service.isItemPresent(url));
  }
}
