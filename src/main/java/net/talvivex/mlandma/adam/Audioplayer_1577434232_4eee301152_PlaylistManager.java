/*
 * Runs playlist loading, expanding and saving as an IntentService, so onHandleIntent takes one
 * queued intent at a time on a worker thread. Each step records its progress through setStatus,
 * which keeps it in a field and also commits it to shared preferences, so the static readStatus
 * helpers can query it from any context. Results go out as local broadcasts. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which is what expand and save work on, so a load
 * (or a setSharedPlaylist call) has to come before either. Cancel requests are acted on in
 * onStartCommand on the main thread, which flips flags that the worker checks after its long
 * steps.
 */
package net.talvivex.mlandma.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in background.
 */
public class Audioplayer_1577434232_4eee301152_PlaylistManager extends IntentService {

  /**
   * Playlist manager actions
   */
  private static final String ACTION_PREFIX = "net.talvivex.mlandma.adam.Audioplayer_1577434232_4eee301152.PlaylistManager.";
  /**
   * onHandleIntent compares the intent action against these strings with equals; only the load
   * intent has a builder here.
   */
  private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * Local broadcasts sent by the playlist manager
   */
  private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Both PLAYLIST_NOT_LOADED and ERROR carry the current status name under EXTRA_PLAYLIST_STATUS,
   * so receivers learn why the step failed.
   */
  private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  /**
   * Intent extras
   */
  private static final String EXTRA_PREFIX = "net.talvivex.mlandma.adam.PlaylistManager.extra.";
  /**
   * EXPAND reads the four resource id extras with a default of 0, and SAVE and EXPAND read
   * FILENAME as the target file.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Used only when a load intent has no max-age extra; createLoadIntent always puts 0L, which
   * turns the age check off.
   */
  private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

  /**
   * Status is persisted in these shared preferences
   */
  private static final String PREFS_NAME = "net.talvivex.mlandma.adam.Audioplayer_1577434232_4eee301152.PlaylistManager";
  /**
   * Key under which setStatus commits the status enum name and readStatus reads it back.
   */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set on the main thread by a cancel intent and read by the worker; nothing in this class sets
   * it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Replaced for every load and every save; onStartCommand and onDestroy mark it CANCELLED from
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Last loaded or expanded playlist.
   */
  private static Playlist sharedPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an intent to load a playlist to sharedPlaylist from specified filename.
   *
   * @param filename Filename of the playlist to be loaded.
   * @return prepared intent
   */
  static Intent createLoadIntent(Context context, String filename) {
    // Explicit intent, so it is delivered to this service class whatever the action string.
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1577434232_4eee301152_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L ); // no age limit
    return intent;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public Audioplayer_1577434232_4eee301152_PlaylistManager() {
    super("Audioplayer_1577434232_4eee301152_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this instance, so only receivers registered with
    // LocalBroadcastManager in the same process receive them.
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy() {
    // While a save is in progress the loader is not marked cancelled, so a running save is left
    // alone; a pending or running expander is cancelled in every case.
    if ( status != PlaylistStatus.SAVING && loader != null &&
            ( loader.state == Playlist.PlaylistLoader.LoaderState.PENDING ||
              loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING ) ) {
      // cancel
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( expander != null &&
            ( expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
              expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ) ) {
      // cancel
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if ( intent == null ) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action)) {
      setStatus( PlaylistStatus.LOADING );

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing extra means one day (MAX_AGE_MILLISECS_DEFAULT); the value 0L from
      // createLoadIntent skips the age check.
      final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

      // Fail if no filename is given.
      if ( filename == null || "".equals( filename ) ) {
        setStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError(filename, null);
        return;
      }

      // Returns null for a stale, missing, unreadable or cancelled playlist; loadPlaylist has
      // already set the status that the else branch reports.
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Checked after the blocking load, because a cancel can arrive meanwhile; an expander left
      // from an earlier expand intent that was cancelled also makes this load count as cancelled.
      if ( cancelled ||
            (loader != null && loader.isCancelled() ) ||
            (expander != null && expander.isCancelled() ) ) {
        // cancelled!
        setStatus( PlaylistStatus.CANCELLED_LOADING );
        broadcastError(filename, null);
        return;
      }

      if ( playlist != null ) {
        // we loaded the playlist, set it as shared and notify receivers!
        Intent loadedIntent = new Intent();
        loadedIntent.setAction( BROADCAST_ACTION_PLAYLIST_LOADED );
        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // The shared playlist is set before the broadcast is sent, so a receiver calling
        // getSharedPlaylist sees the new playlist.
        setSharedPlaylist( playlist );
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast( loadedIntent );
      } else {
        // oh noes, failure to load playlist
        Intent notloadedIntent = new Intent();
        notloadedIntent.setAction( BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
        notloadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or still LOADING when the
        // loader ended in its ERROR state.
        notloadedIntent.putExtra( EXTRA_PLAYLIST_STATUS, status.name() );
        notloadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast( notloadedIntent );
      }
    } // / load playlist
    else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
      setStatus( PlaylistStatus.EXPANDING );

      // Expanding works on whatever was last loaded or expanded; with nothing shared yet it ends
      // in ERROR_EXPANDING.
      final Playlist playlist = getSharedPlaylist();
      if ( playlist == null ) {
        // nothing to expand
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      Playlist expanded = null;

      // All four ids are required: getStringArray throws Resources.NotFoundException for an id it
      // cannot resolve, such as the default 0.
      int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
      int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
      int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
      int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test when the flag is true; savePlaylist then rejects it with
      // ERROR_SAVING.
      final boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        // cancelled!
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
      } else {
        // expand the tracks

        // Resolve resources

        Resources resources = getResources();
        if (resources != null) {
          // A fresh expander for each intent, built from the shared playlist's id and entries; the
          // four fields copied below carry source, metadata, options and extras into the built
          // playlist.
          expander = new Playlist.PlaylistExpander( playlist.id, playlist.entries);
          String[] files = resources.getStringArray( filesResId );
          String[] titles = resources.getStringArray( titlesResId );
          String[] descriptions = resources.getStringArray( descriptionsResId );
          String[] trackTypes = resources.getStringArray( trackTypesResId );

          expander.source = playlist.source;
          expander.metadata = playlist.metadata;
          expander.options = playlist.options;
          expander.extras = playlist.extras;
          expanded = expander.expand( files, titles, descriptions, trackTypes ).build();
        }
      }

      // Checked after expand returns, because onStartCommand can call expander.cancel() from the
      // main thread while expand runs.
      if ( expander != null &&
              expander.isCancelled() ) {
        // cancelled!
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      if ( expanded != null ) {
        // all done, notify and save if requested
        setStatus( PlaylistStatus.EXPANDED );

        // Called with the expanded playlist, before sharedPlaylist is switched to it.
        AudioService.onPlaylistExpanded(expanded);

        // notify everyone interested that playlist was expanded
        Intent expandedIntent = new Intent();
        expandedIntent.setAction( BROADCAST_ACTION_PLAYLIST_EXPANDED );
        expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );

        // Same order as for loading: shared playlist first, then the broadcast.
        setSharedPlaylist( expanded );
        expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id);
        broadcastManager.sendBroadcast( expandedIntent );

        // Saving runs inside this same call, so the status goes from EXPANDED to SAVING and then
        // to SAVED or ERROR_SAVING.
        if ( shouldSaveAfterExpanding ) {
          // enter saving directly
          savePlaylist( expanded, filename );
        }
      } else {
        // oh noes, failure to expand playlist
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError(null, playlistId);
      }
    } // end expand playlist
    else if (ACTION_SAVE_PLAYLIST.equals(action)) {
      setStatus( PlaylistStatus.SAVING );

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Saves the shared playlist; the intent supplies only the filename.
      final Playlist playlist = getSharedPlaylist();

      savePlaylist( playlist, filename );
    } // / save playlist
    else if (ACTION_CANCEL.equals(action)) {
      // handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // onStartCommand runs on the main thread for each start, before the intent is queued, so a
    // cancel takes effect while the worker is still busy with an earlier intent.
    final String action = intent != null ? intent.getAction() : null;
    if ( action != null && action.equals( ACTION_CANCEL ) ) {
      // cancel service, don't process the intent's action
      cancelled = true;
      if ( loader != null ) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( expander != null ) {
        expander.cancel();
      }
      // stopSelf() without a start id stops the service even when other intents are still queued;
      // super.onStartCommand still receives the cancel intent, and onHandleIntent does nothing
      // with it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    try {
      // Taken before the load, so the age is measured from the moment loading started and not from
      // when it finished.
      long loadStartMillis = System.currentTimeMillis();
      loader.load(this, filename);
      if ( cancelled || loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoaderState.ERROR ) {
        return null;
      }

      long playlistAgeMillis = loadStartMillis - loader.timestampMillis;
      // A maxAgeMillis of 0 or less disables the age check. A negative age, meaning the stored
      // timestamp is later than the load start, also counts as stale. With the default of
      // one day, a playlist that is 25 hours old is STALE.
      if ( maxAgeMillis > 0 &&
              ( playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis ) ) {
        // playlist is too old, bail out
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // AudioService is notified inside loadPlaylist, before onHandleIntent makes this playlist
      // the shared one.
      playlist = new Playlist( loader, this );
      setStatus( PlaylistStatus.FRESH );
      AudioService.onPlaylistLoaded( playlist );
    } catch (FileNotFoundException e) {
      setStatus( PlaylistStatus.NOT_FOUND );
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
      return null;
    }
    return playlist;
  }

  /**
   * Needs no running service: it reads what setStatus last committed and returns UNKNOWN when
   * nothing was stored; valueOf throws IllegalArgumentException if the stored name matches no
   * constant.
   */
  static PlaylistStatus readStatus( ContextWrapper context ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if (prefs != null ) {
      if ( prefs.contains( PREF_STATUS ) ) {
        status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
      }
    }
    return status;
  }

  private void savePlaylist(Playlist playlist, String filename ) {
    // Rejects a null playlist or a null or empty filename with ERROR_SAVING before anything is
    // written.
    if ( playlist == null || filename == null || "".equals( filename ) ) {
      // nothing to save or bad filename
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Wraps the playlist so the loader can write it; with status SAVING, onDestroy leaves this
    // loader alone.
    loader = new Playlist.PlaylistLoader(playlist);
    try {
      loader.save( this, filename );
      // all done!
      setStatus( PlaylistStatus.SAVED );
      // notify everyone interested that playlist was saved
      broadcastPlaylistSaved(filename);
      // Skips the error path, so only an IOException from save reaches ERROR_SAVING below.
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved( String filename ) {
    Intent savedIntent = new Intent();
    savedIntent.setAction( BROADCAST_ACTION_PLAYLIST_SAVED );
    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );

    savedIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast( savedIntent );
  }

  /**
   * The status extra is always present; the filename and playlist id are added only when non-null,
   * so receivers must handle their absence.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent errorIntent = new Intent();
    errorIntent.setAction( BROADCAST_ACTION_ERROR );
    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );

    errorIntent.putExtra( EXTRA_PLAYLIST_STATUS, status.name() );

    if ( filename != null ) {
      errorIntent.putExtra( EXTRA_FILENAME, filename );
    }
    if ( playlistId != null ) {
      errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }

    broadcastManager.sendBroadcast( errorIntent );
  }

  private void saveStatusPref( String preference, PlaylistStatus playlistStatus ) {
    SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString( preference, playlistStatus.name() );
        // commit writes the change before returning, so readStatus in another component sees the
        // new status as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  static void setSharedPlaylist( Playlist playlist ) {
    sharedPlaylist = playlist;
  }

  private void setStatus( PlaylistStatus playlistStatus ) {
    this.status = playlistStatus;

    // The committed value outlives the service, so readStatus keeps reporting the last status
    // written even after the service has stopped.
    saveStatusPref( PREF_STATUS, playlistStatus );
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * These three helpers judge busy states from the persisted status, not from the field, so they
   * work without a reference to the service.
   */
  static boolean isExpanding( ContextWrapper context ) {
    PlaylistStatus status = Audioplayer_1577434232_4eee301152_PlaylistManager.readStatus( context );
    return ( status == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding( ContextWrapper context ) {
    PlaylistStatus status = Audioplayer_1577434232_4eee301152_PlaylistManager.readStatus( context );
    return ( status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding( ContextWrapper context ) {
    PlaylistStatus status = Audioplayer_1577434232_4eee301152_PlaylistManager.readStatus( context );
    return ( status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING );
  }
}
