/*
 * Tests the playlist manager service: loading with a freshness limit, expanding from resource
 * arrays, saving, cancelling a queued load, and the status helpers that read shared preferences.
 * Five broadcasts are recorded. send() clears them, starts the intent, runs the device and returns
 * the last broadcast as its short action plus its STATUS extra, such as "PLAYLIST_NOT_LOADED
 * STALE".
 */
package net.talvivex.mlandma.adam;

import static net.talvivex.mlandma.adam.Audioplayer_1577434232_4eee301152_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.OutputStream;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  static final String A = "net.talvivex.mlandma.adam.Audioplayer_1577434232_4eee301152.PlaylistManager.";
  /**
   * Actions use the manager's long prefix A, while extras use the shorter "PlaylistManager.extra."
   * names.
   */
  static final String X = "net.talvivex.mlandma.adam.PlaylistManager.extra.", B = A + "broadcast.";
  final Device device = new Device();
  final List<Intent> got = device.record(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED",
      B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED", B + "ERROR");

  void write(String file, long timestamp) throws Exception {
    try (OutputStream out = device.app.openFileOutput(file, 0)) {
      // Unquoted keys and single quotes; "track3.mp3" gets its details from the resource arrays,
      // and "x.mp3" has its own title.
      out.write(("{timestamp:" + timestamp + ",id:p1,entries:[{file:'track3.mp3'},{file:'x.mp3',title:'Mine'}]}").getBytes());
    }
  }

  Intent act(String action, String file) {
    return new Intent(A + "action." + action, null, device.app, Audioplayer_1577434232_4eee301152_PlaylistManager.class)
        .putExtra(X + "FILENAME", file);
  }

  /** Runs the intent; gives the last broadcast's action and status. */
  String send(Intent intent) {
    got.clear();
    device.start(intent);
    return last();
  }

  String last() {
    device.run();
    // Throws when no broadcast arrived, since the index is then -1.
    Intent b = got.get(got.size() - 1);
    return b.getAction().substring(B.length()) + " " + b.getStringExtra(X + "STATUS");
  }

  Playlist read(String file) throws Exception {
    // Reads a saved file with Playlist's own loader, without going through the service.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(device.app, file);
    return new Playlist(loader, device.app);
  }

  @Test
  public void loadsSavedPlaylist() throws Exception {
    write("p.json", System.currentTimeMillis());
    assertEquals("PLAYLIST_LOADED null", send(createLoadIntent(device.app, "p.json")));
    assertEquals("p1", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
    assertEquals("p1", getSharedPlaylist().id);
    assertEquals(PlaylistStatus.FRESH, readStatus(device.app));
  }

  @Test
  public void reportsWhyLoadingFailed() throws Exception {
    long now = System.currentTimeMillis();
    write("new.json", now);
    write("old.json", now - 90000);
    write("future.json", now + 3600000);
    try (OutputStream out = device.app.openFileOutput("bad.json", 0)) {
      out.write("{id:".getBytes());
    }
    // The limit is 60000 ms: "old" at 90000 ms and "future" an hour ahead are both STALE; the same
    // intent is reused, and each putExtra replaces FILENAME.
    Intent load = createLoadIntent(device.app, "x").putExtra(X + "MAX_AGE_MILLISECS", 60000L);
    assertEquals("PLAYLIST_LOADED null", send(load.putExtra(X + "FILENAME", "new.json")));
    // Cleared so the final null check shows that none of the failed loads set a playlist.
    setSharedPlaylist(null);
    assertEquals("PLAYLIST_NOT_LOADED STALE", send(load.putExtra(X + "FILENAME", "old.json")));
    assertEquals("PLAYLIST_NOT_LOADED STALE", send(load.putExtra(X + "FILENAME", "future.json")));
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(load.putExtra(X + "FILENAME", "none.json")));
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load.putExtra(X + "FILENAME", "bad.json")));
    // An empty file name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
    assertEquals("ERROR ERROR_LOADING", send(load.putExtra(X + "FILENAME", "")));
    assertNull(getSharedPlaylist());
  }

  @Test
  public void expandsAndSaves() throws Exception {
    write("p.json", System.currentTimeMillis());
    send(createLoadIntent(device.app, "p.json"));
    assertEquals("PLAYLIST_SAVED null", send(act("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
        .putExtra(X + "FILES_RES_ID", R.array.track_files).putExtra(X + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)));
    // EXPANDED comes before the SAVED that send() returned.
    assertEquals(B + "PLAYLIST_EXPANDED", got.get(0).getAction());
    Playlist.Entry a = read("e.json").entries.get(0), b = read("e.json").entries.get(1);
    // The entry for track3.mp3 takes its title, description and type from the arrays; x.mp3 keeps
    // "Mine" and has no type.
    assertEquals("Track three The third track speech x.mp3 Mine null", a.title + " " + a.description + " "
        + a.trackType + " " + b.file + " " + b.title + " " + b.trackType);
    // Expanding also hands the same playlist object to AudioService.
    assertSame(getSharedPlaylist(), AudioService.playlist);
  }

  @Test
  public void savesSharedPlaylistAndReportsWhatCannotBeDone() throws Exception {
    // Expand and save fail while no playlist is loaded; a save with no file name fails even after
    // one is loaded.
    assertEquals("ERROR ERROR_EXPANDING", send(act("EXPAND", "e.json")));
    assertEquals("ERROR ERROR_SAVING", send(act("SAVE", "s.json")));
    write("p.json", System.currentTimeMillis());
    send(createLoadIntent(device.app, "p.json"));
    assertEquals("PLAYLIST_SAVED null", send(act("SAVE", "s.json")));
    assertEquals("ERROR ERROR_SAVING", send(act("SAVE", null)));
    assertEquals("p1", read("s.json").id);
  }

  @Test
  public void cancelDiscardsQueuedLoad() throws Exception {
    write("p.json", System.currentTimeMillis());
    // Built directly instead of through Device, so both commands are queued before the service's
    // looper runs and CANCEL can drop the load.
    Audioplayer_1577434232_4eee301152_PlaylistManager m =
        Robolectric.buildService(Audioplayer_1577434232_4eee301152_PlaylistManager.class).create().get();
    m.onStartCommand(createLoadIntent(device.app, "p.json"), 0, 1);
    m.onStartCommand(act("CANCEL", null), 0, 2);
    // Idling the service's own looper processes the queue; last() then runs the main looper to
    // deliver the broadcast.
    shadowOf((Looper) ReflectionHelpers.getField(m, "mServiceLooper")).idle();
    assertEquals("ERROR CANCELLED_LOADING", last());
    assertNull(getSharedPlaylist());
    assertNull(AudioService.playlist);
  }

  @Test
  public void statusHelpersFollowSavedStatus() {
    for (PlaylistStatus s : PlaylistStatus.values()) {
      // The preferences are named after A without its trailing dot; commit() writes synchronously,
      // so the helpers read the new status at once.
      device.app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit().putString("STATUS", s.name()).commit();
      // The truth each helper should give for this status.
      boolean e = s == PlaylistStatus.EXPANDING;
      assertEquals(s + "", e, isExpanding(device.app));
      assertEquals(s + "", e || s == PlaylistStatus.LOADING, isLoadingOrExpanding(device.app));
      assertEquals(s + "", e || s == PlaylistStatus.SAVING, isSavingOrExpanding(device.app));
    }
  }
}
