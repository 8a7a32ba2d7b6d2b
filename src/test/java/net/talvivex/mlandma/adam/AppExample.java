/*
 * Drives the app's services end to end under Robolectric and prints what they broadcast, with no
 * assertions, so it fails only when something throws. A receiver for every broadcast action built
 * from BROADCASTS is registered first. The cache service is then started, with a download of the
 * url property if one is given. If a playlist property is given, that file is copied into the
 * app's files, loaded, expanded from the track resource arrays and saved. Last, each recorded
 * broadcast is printed as a short line, followed by the saved playlist.
 */
package net.talvivex.mlandma.adam;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start example: runs the app's services from intents, as a device would, and prints every
 * local broadcast. `mvn test` leaves it out by its name; run it with
 * mvn -q test -Dtest=AppExample [-Durl=URL] [-Dplaylist=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

  /**
   * Prefix of every action and extra name; it is cut off again when broadcasts are printed.
   */
  private static final String P = "net.talvivex.mlandma.adam.";

  /**
   * Every local broadcast that the app sends: a sender, then its broadcast names.
   */
  private static final String[][] BROADCASTS = {
    {"AudioCache", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "LOADED", "DELETED", "CANCELLED", "ERROR", "SAVED"},
    {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
    {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
    {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
    {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"},
    {"Audioplayer_1577434232_4eee301152.PlaylistManager", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
  };

  @Test
  public void run() throws Exception {
    Device device = new Device();
    List<String> actions = new ArrayList<>();
    // Index 0 of each row is the sender, so names start at 1; "FileDownloader" and "PROGRESS" give
    // P + "FileDownloader.broadcast.PROGRESS".
    for (String[] sender : BROADCASTS) {
      for (int i = 1; i < sender.length; i++) {
        actions.add(P + sender[0] + ".broadcast." + sender[i]);
      }
    }
    // Registered before any service starts, so no broadcast is missed; the list fills while the
    // loopers run.
    List<Intent> broadcasts = device.record(actions.toArray(new String[0]));

    // START comes first so the cache service instance exists before a download is asked of it.
    device.start(new Intent(P + "AudioCache.action.START", null, device.app, AudioCacheService.class));
    // The empty default skips the download.
    String url = System.getProperty("url", "");
    if (url.length() > 0) {
      device.start(new Intent(P + "AudioCache.action.DOWNLOAD", null, device.app, AudioCacheService.class)
              .putExtra(P + "extra.FROM_URI", url));
    }
    // Drains the main looper and every service started meanwhile, such as the downloader.
    device.run();

    String playlist = System.getProperty("playlist", "");
    String name = new File(playlist).getName();
    if (playlist.length() > 0) {
      // The load intent names the file only, so the file is copied into the app's own files under
      // that name.
      Files.copy(new File(playlist).toPath(), device.app.getFileStreamPath(name).toPath());
      // Loaded before EXPAND, since expanding with no shared playlist ends in ERROR_EXPANDING.
      device.start(Audioplayer_1577434232_4eee301152_PlaylistManager.createLoadIntent(device.app, name));
      device.run();
      String extra = P + "PlaylistManager.extra.";
      // The action takes the manager's prefix, but its extras use the shorter
      // "PlaylistManager.extra." names.
      device.start(new Intent(Audioplayer_1577434232_4eee301152_PlaylistManager.getActionPrefix() + "action.EXPAND",
              null, device.app, Audioplayer_1577434232_4eee301152_PlaylistManager.class)
              .putExtra(extra + "FILES_RES_ID", R.array.track_files)
              .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
              .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
              .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
              .putExtra(extra + "FILENAME", name)
              .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
      device.run();
    }

    for (Intent broadcast : broadcasts) {
      // "net.talvivex.mlandma.adam.AudioCache.broadcast.SAVED" prints as
      // "AudioCache.broadcast.SAVED".
      StringBuilder line = new StringBuilder(broadcast.getAction().substring(P.length()));
      Bundle extras = broadcast.getExtras();
      // A broadcast without extras gives null here, and the empty list then adds nothing; each key
      // is cut to its last dotted part, so an extra ending in "extra.FROM_URI" prints as
      // "FROM_URI=...".
      for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
      }
      System.out.println(line);
    }
    // Printed only when saving has left the file in place.
    if (playlist.length() > 0 && device.app.getFileStreamPath(name).exists()) {
      System.out.println("Saved playlist " + name + ": "
              + new String(Files.readAllBytes(device.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8));
    }
  }
}
