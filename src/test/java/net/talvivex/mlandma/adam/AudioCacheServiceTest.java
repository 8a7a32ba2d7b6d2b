/*
 * Tests AudioCacheMap directly, covering least-recently-used eviction, merging, free file names
 * and the JSON round trip. It also tests AudioCacheService through its binder, covering queueing,
 * the DELETED broadcast and the single STATUS_CHANGE. bind() starts the service with START, calls
 * onBind in this process and unwraps the ServiceBinder to reach the control interface.
 */
package net.talvivex.mlandma.adam;

import static net.talvivex.mlandma.adam.CacheItem.CacheItemState.*;
import static org.junit.Assert.*;

import android.content.Intent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String P = "net.talvivex.mlandma.adam.";
  private final Device device = new Device();

  @SuppressWarnings("unchecked")
  private AudioCacheControl bind() {
    Intent intent = new Intent(device.app, AudioCacheService.class);
    // resolveService gives null unless the manifest declares the service.
    assertNotNull(device.app.getPackageManager().resolveService(intent, 0));
    AudioCacheService service = device.start(new Intent(intent).setAction(P + "AudioCache.action.START"));
    // The cast is unchecked because onBind returns a plain IBinder and the binder's type argument
    // is erased.
    return ((ServiceBinder<AudioCacheControl>) service.onBind(intent)).getService();
  }

  @Test
  public void startDownloadQueuesItemInCacheDirectory() {
    AudioCacheControl control = bind();
    // The device is never run here, so the item only gets queued and nothing connects to this
    // address.
    String url = "http://127.0.0.1:1/music/song.mp3";
    assertTrue(control.startDownload(url));
    assertEquals(QUEUED, control.getCacheItem(url).state);
    File file = new File(control.getItemPath(url));
    assertEquals(new File(control.getCacheDirectory()), file.getParentFile());
    assertTrue(file.getName().endsWith(".mp3"));
  }

  @Test
  public void leastRecentlyUsedItemIsDroppedPastCapacity() throws IOException {
    final List<String> deleted = new ArrayList<>();
    // Capacity 2; the listener records key, path and whether deleting the file succeeded.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    map.setItemFileName("a", "a.mp3");
    map.setItemFileName("b", "b.mp3");
    File b = new File(dir, "b.mp3");
    assertTrue(b.createNewFile());
    // Reading "a" makes it recently used, so "b" is the eldest when "c" pushes the size to 3.
    map.getItem("a");
    map.setItemFileName("c", "c.mp3");
    // Evicting "b" deleted its existing file and reported true.
    assertEquals("[b " + b.getPath() + " true]", deleted.toString());
    assertFalse(b.exists());
    assertFalse(map.containsItem("b"));
    assertTrue(map.containsItem("a") && map.containsItem("c"));

    // A file that cannot be deleted (a non-empty folder) is reported as failed
    File a = new File(dir, "a.mp3");
    // a.mp3 is now a non-empty directory, so deleting it fails.
    assertTrue(new File(a, "x").mkdirs());
    // Touching "c" leaves "a" as the eldest when "d" is added.
    map.getItem("c");
    map.setItemFileName("d", "d.mp3");
    // substring(1) drops the list's opening bracket, leaving the closing one.
    assertEquals("b " + b.getPath() + " true, a " + a.getPath() + " false]",
        deleted.toString().substring(1));
  }

  @Test
  public void serviceBroadcastsDeletedForEldestPastCapacity() {
    AudioCacheControl control = bind();
    List<Intent> deleted = device.record(P + "AudioCache.broadcast.DELETED");
    // Fills the cache exactly to capacity, which evicts nothing.
    for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
      control.setItemFlag("k" + i, false);
    }
    device.run();
    assertTrue(deleted.isEmpty());
    // One more key evicts "k0", the first added and never read again.
    control.setItemFlag("new", false);
    device.run();
    assertEquals(1, deleted.size());
    // The evicted key travels in the FROM_URI extra.
    assertEquals("k0", deleted.get(0).getStringExtra(P + "extra.FROM_URI"));
    assertFalse(control.isItemPresent("k0"));
  }

  @Test
  public void mergeBringsInOtherItemsAndOtherWins() {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setItemFileName("a", "a.mp3");
    map.setItemFileName("both", "mine.mp3");
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setItemFileName("both", "theirs.mp3");
    // Every field of "both" is set on the other map, and each one must win after the merge.
    other.setItemValueWithState("both", 7, DOWNLOADED);
    other.setItemFlag("both", true);
    other.setItemFileName("c", "c.mp3");
    map.merge(other);
    assertEquals("a.mp3", map.getItemFileName("a"));
    assertEquals("c.mp3", map.getItemFileName("c"));
    CacheItem both = map.getItem("both");
    assertEquals("theirs.mp3", both.fileName);
    assertTrue(both.cached);
    assertEquals(DOWNLOADED, both.state);
    assertEquals(7, both.value);
  }

  @Test
  public void stateChangeIsBroadcastOnce() {
    AudioCacheControl control = bind();
    List<Intent> changes = device.record(P + "AudioCache.broadcast.STATUS_CHANGE");
    control.setItemState("k", DOWNLOADING);
    // Setting the same state again must not broadcast a second time.
    control.setItemState("k", DOWNLOADING);
    device.run();
    assertEquals(1, changes.size());
    // The state arrives as its enum name and the key arrives under FILE.
    assertEquals("DOWNLOADING", changes.get(0).getStringExtra(P + "extra.STATUS"));
    assertEquals("k", changes.get(0).getStringExtra(P + "extra.FILE"));
  }

  @Test
  public void generatedFileNameIsFree() throws IOException {
    AudioCacheMap map = new AudioCacheMap(10, null);
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    Set<String> taken = new HashSet<>();
    // Even names are taken by map items and odd ones by files on disk, so each new name must avoid
    // both kinds; a repeat fails taken.add and reports the name.
    for (int i = 0; i < 4; i++) {
      String name = map.generateFileName("http://h/" + i + ".ogg");
      assertTrue(name, name.endsWith(".ogg") && taken.add(name));
      if (i % 2 == 0) {
        map.setItemFileName("k" + i, name);
      } else {
        assertTrue(new File(dir, name).createNewFile());
      }
    }
  }

  @Test
  public void writeToAndReadFromRoundTrip() throws IOException {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setItemFileName("k", "f.mp3");
    map.setItemFlag("k", true);
    map.setItemValueWithState("k", 42, ERROR);
    // "plain" has a state but no file name or flag, so it reads back as present but not cached.
    map.setItemState("plain", READY);
    map.writeTo(device.app, "saved");
    AudioCacheMap read = AudioCacheMap.readFrom(device.app, "saved");
    CacheItem item = read.getItem("k");
    assertEquals("f.mp3", item.fileName);
    assertTrue(item.cached);
    assertEquals(ERROR, item.state);
    assertEquals(42, item.value);
    assertTrue(read.containsItem("plain"));
    assertFalse(read.isItemCached("plain"));
    try {
      // readFrom throws on a missing file, while the service's LOAD_CACHE reports an ERROR
      // broadcast instead.
      AudioCacheMap.readFrom(device.app, "missing");
      fail();
    } catch (FileNotFoundException expected) {
    }
  }
}
