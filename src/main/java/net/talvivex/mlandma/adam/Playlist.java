/*
 * Holds a playlist's id, track entries and JSON side data, together with two helpers that produce
 * playlists. PlaylistLoader reads or writes the playlist as one JSON object in the app's files
 * folder and tracks its progress in a volatile state. PlaylistExpander copies an entry list, fills
 * in titles, descriptions and track types from parallel arrays, and builds a new Playlist from it.
 * Both helpers move from PENDING through RUNNING, and only reach DONE if nothing set another state
 * meanwhile.
 */
package net.talvivex.mlandma.adam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its id, its track entries and what came with them.
 */
public class Playlist {

  /**
   * One track: the file it names, and what expanding adds.
   */
  public static class Entry {
    /**
     * Required in the file; the other three may be null and are omitted from saved JSON when null.
     */
    public String file;
    public String title;
    public String description;
    public String trackType;
  }

  public final String id;
  public final List<Entry> entries;
  public final String source;
  public final JSONObject metadata;
  public final JSONObject options;
  public final JSONObject extras;

  /**
   * Creates the playlist that a loader read.
   */
  Playlist(PlaylistLoader loader, Context context) {
    // The context parameter is not used.
    this(loader.id, loader.entries, loader.source, loader.metadata, loader.options, loader.extras);
  }

  private Playlist(String id, List<Entry> entries, String source,
                   JSONObject metadata, JSONObject options, JSONObject extras) {
    this.id = id;
    this.entries = entries;
    this.source = source;
    this.metadata = metadata;
    this.options = options;
    this.extras = extras;
  }

  /**
   * Reads a playlist from, or writes one to, a file in the app's files folder.
   */
  public static class PlaylistLoader {

    public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

    /**
     * Volatile so another thread can read progress, or set CANCELLED, while load or save runs.
     */
    public volatile LoaderState state = LoaderState.PENDING;

    /**
     * When the playlist file was saved.
     */
    public long timestampMillis;

    private String id;
    private List<Entry> entries = new ArrayList<>();
    private String source;
    private JSONObject metadata;
    private JSONObject options;
    private JSONObject extras;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.id = playlist.id;
      // The loader shares the playlist's entry list; load appends to whatever list the loader
      // holds.
      this.entries = playlist.entries;
      this.source = playlist.source;
      this.metadata = playlist.metadata;
      this.options = playlist.options;
      this.extras = playlist.extras;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the file cannot be read or parsed
     */
    public void load(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      // The \A delimiter makes next() return the whole file at once; an empty file yields "",
      // which fails to parse and sets ERROR.
      Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8").useDelimiter("\\A");
      String text = scanner.hasNext() ? scanner.next() : "";
      scanner.close();
      try {
        JSONObject json = new JSONObject(text);
        // optLong gives 0 when the file has no timestamp.
        timestampMillis = json.optLong("timestamp");
        id = json.getString("id");
        // optString with a null fallback keeps absent fields null instead of turning them into "".
        source = json.optString("source", null);
        metadata = json.optJSONObject("metadata");
        options = json.optJSONObject("options");
        extras = json.optJSONObject("extras");
        JSONArray array = json.getJSONArray("entries");
        for (int i = 0; i < array.length(); i++) {
          JSONObject item = array.getJSONObject(i);
          Entry entry = new Entry();
          entry.file = item.getString("file");
          entry.title = item.optString("title", null);
          entry.description = item.optString("description", null);
          entry.trackType = item.optString("trackType", null);
          entries.add(entry);
        }
      } catch (JSONException e) {
        state = LoaderState.ERROR;
        throw new IOException(e);
      }
      // A state changed by another thread during the read, such as CANCELLED, is kept.
      if (state == LoaderState.RUNNING) {
        state = LoaderState.DONE;
      }
    }

    /**
     * Writes the playlist, stamped with the current time.
     */
    public void save(Context context, String filename) throws IOException {
      state = LoaderState.RUNNING;
      timestampMillis = System.currentTimeMillis();
      String text;
      try {
        JSONArray array = new JSONArray();
        for (Entry entry : entries) {
          // JSONObject.put with a null value leaves the key out, so null fields round-trip through
          // load as null.
          array.put(new JSONObject()
                  .put("file", entry.file)
                  .put("title", entry.title)
                  .put("description", entry.description)
                  .put("trackType", entry.trackType));
        }
        text = new JSONObject()
                .put("timestamp", timestampMillis)
                .put("id", id)
                .put("source", source)
                .put("metadata", metadata)
                .put("options", options)
                .put("extras", extras)
                .put("entries", array)
                .toString();
      } catch (JSONException e) {
        state = LoaderState.ERROR;
        throw new IOException(e);
      }
      // MODE_PRIVATE replaces any existing file.
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(text.getBytes("UTF-8"));
      } finally {
        out.close();
      }
      state = LoaderState.DONE;
    }
  }

  /**
   * Adds titles, descriptions and track types to a playlist's entries.
   */
  public static class PlaylistExpander {

    public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

    public volatile ExpanderState state = ExpanderState.PENDING;

    public String source;
    public JSONObject metadata;
    public JSONObject options;
    public JSONObject extras;

    private final String id;
    /**
     * Replaced by a new list only when expand runs to the end.
     */
    private List<Entry> entries;

    public PlaylistExpander(String id, List<Entry> entries) {
      this.id = id;
      this.entries = entries;
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    /**
     * Takes four parallel arrays, index i describing one track: each entry whose file is files[i]
     * gets the title, description and track type at i. Stops when cancelled.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // Builds a new list rather than editing in place, so entries shared with an existing
      // Playlist stay unchanged.
      state = ExpanderState.RUNNING;
      List<Entry> expanded = new ArrayList<>();
      for (Entry entry : entries) {
        // Cancellation is checked once per entry; returning here keeps the unexpanded list, so
        // build still gives the original entries.
        if (isCancelled()) {
          return this;
        }
        Entry result = entry;
        // Every index is scanned, so when a file appears twice in files the last match wins;
        // titles, descriptions and trackTypes must be at least as long as files.
        for (int i = 0; i < files.length; i++) {
          if (files[i].equals(entry.file)) {
            result = new Entry();
            result.file = entry.file;
            result.title = titles[i];
            result.description = descriptions[i];
            result.trackType = trackTypes[i];
          }
        }
        // An entry with no match is kept as the same object.
        expanded.add(result);
      }
      entries = expanded;
      if (state == ExpanderState.RUNNING) {
        state = ExpanderState.DONE;
      }
      return this;
    }

    public Playlist build() {
      // source, metadata, options and extras are whatever the caller set on the public fields,
      // null otherwise.
      return new Playlist(id, entries, source, metadata, options, extras);
    }
  }
}
