package net.talvivex.mlandma.adam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles loading, saving and updating AudioCache files and downloading cached audio items.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Local LocalBroadcastManager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Local cache of the current audio playlist.
     */
    AudioCacheMap cache;

    /**
     * Filename of the currently active file.
     * <p>
     * Also set if only starting to load this file.
     */
    String currentFilename = "";

    /**
     * Set of keys currently being downloaded
     */
    private Set<String> pendingDownloads;

    /**
     * Filename of the pending file (if any).
     * <p>
     * The pending file (if any) is loaded automatically once the current save
     * operation has finished.
     */
    private String pendingFilename = "";

    /**
     * Filename of the file being saved.
     */
    private String savingFilename;

    /**
     * Filename of the file being loaded.
     */
    private String loadingFilename;

    /**
     * Broadcast receiver for downloader broadcasts (any incoming broadcasts).
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver for AudioCacheSaver broadcasts
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver for AudioCacheLoader broadcasts
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcast receiver for AudioCacheUpdater broadcasts
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Callback for item state changes.
     */
    private AudioCacheControl.ItemStatusListener itemListener;

    /**
     * NotificationManager for this service
     */
    private NotificationManager notificationManager;

    /**
     * Builder for the notification icon
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of currently active downloads
     */
    private int activeDownloadCount;

    /**
     * Timestamp when last used
     */
    private long lastActivityTime;

    /**
     * Timestamp when last saved
     */
    private long lastSaveTime;

    /**
     * Timestamp when the running save started
     */
    private long saveStartTime;

    /**
     * Delete listener
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {

        /**
         * Called when a cache item has been deleted
         *
         * @param key
         *            key of deleted cache item
         * @param path
         *            permanent storage path of deleted cache item
         * @param success
         *            whether the operation was successful
         */
        @Override
        public final void onItemDeleted(final String key, final String path, final boolean success)
        {
            // A failed deletion is reported through the ERROR broadcast, with a message naming the
            // path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Listener for cache item state change events
     */
    private AudioCacheControl.ItemStatusListener cacheItemListener = new AudioCacheControl.ItemStatusListener() {

        /**
         * Called when a cache item state change occurs.
         *
         * @param key AudioCache key
         * @param state Cache item state
         */
        @Override
        public final void onItemStatusChanged(final String key, final CacheItem.CacheItemState state)
        {
            // Any item state change marks the cache as changed for hasUnsavedChanges.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();

            // Broadcast change to any listeners
            Intent intent = new Intent();
            intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the enum constant name, which receivers can turn back into a
            // CacheItemState with valueOf.
            intent.putExtra("net.talvivex.mlandma.adam.extra.STATUS", state.name());
            intent.putExtra("net.talvivex.mlandma.adam.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Inform the assigned listener
            if (itemListener != null) {
                itemListener.onItemStatusChanged(key, state);
            }
        }
    };

    /**
     * Show foreground notification for downloading
     */
    private void showForegroundNotification(final Notification notification)
    {
        // The count rises once per call and falls once per downloaded, cancelled or error
        // broadcast for a download this service owns. The foreground notification stays up until
        // it returns to zero.
        this.activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Get the capacity used for new caches.
     *
     * @return cache capacity
     */
    static int getCacheSize()
    {
        // Fixed capacity passed to every new AudioCacheMap.
        return 1024;
    }

    /**
     * Registered audio cache objects
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * Register a new cache
     * @param key cache key
     * @param cache cache object
     */
    public static void registerCache(final String key, final AudioCacheMap cache)
    {
        if (key == null || key.length() == 0) {
            return;
        }
        // Created lazily on first registration. It is static, so every service instance and other
        // code in this process share one registry. ConcurrentHashMap rejects null keys and values,
        // which the checks here avoid.
        if (cacheRegistry == null) {
            //ConcurrentHashMap is thread-safe
            cacheRegistry = new ConcurrentHashMap<>();
        }
        // Passing a null cache unregisters the key.
        if (cache != null) {
            cacheRegistry.put(key, cache);
        } else {
            cacheRegistry.remove(key);
        }
    }

    /**
     * Mark a filename as 'not found'.
     *
     * @param context context used to store the data
     * @param filename filename
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }
        // The key is "notfound_" plus the filename, in the "AudioCacheService" preferences.
        // apply() writes to disk asynchronously.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Start saving the cache for the given file (if not already saving).
     *
     * @param filename name of the file associated with the cache
     * @param cache the cache object to be saved
     */
    private void startSaving(final String filename, final AudioCacheMap cache)
    {
        // savingFilename blocks a second save of the same file while one runs. A different
        // filename replaces it, and only results for the latest savingFilename are acted on.
        if (filename != null && filename.length() > 0 &&
                cache != null &&
                !filename.equals(savingFilename)) {
            // This file is not being saved yet
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Register the cache
            AudioCacheService.registerCache(filename, cache);

            // Start the save
            intent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Get an associated cache object.
     *
     * @param key cache key
     * @return cache object or null if none associated with the given key
     */
    public static AudioCacheMap getCache(final String key)
    {
        // The registry is null until the first registerCache call, so lookups before then return
        // null.
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * Save the cache if there are changes to be saved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Broadcast already downloaded
     */
    private void broadcastAlreadyInCache(final String url, final String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FROM_URI", url);
        intent.putExtra("net.talvivex.mlandma.adam.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * AudioCacheUpdaterReceiver receives any status change broadcasts
     * about finished or cancelled audio download updates from AudioCacheUpdater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Update saved
                String key = intent.getStringExtra("net.talvivex.mlandma.adam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("net.talvivex.mlandma.adam.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The PendingIntent is fired before the bookkeeping. A CanceledException
                        // means its creator cancelled it, and the download still counts as done.
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Downloads not in pendingDownloads still produce a DOWNLOADED broadcast but
                    // leave activeDownloadCount alone.
                    if (isPendingDownload(key)) {
                        // This was ours
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // pendingDownloads is null whenever no download is pending; every
                                // reader checks for null first.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloadCount--;
                        // Clamped at zero so a surplus terminal broadcast cannot drive the count
                        // negative. The save runs only once the last owned download has ended, so
                        // one save covers a whole batch of downloads.
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Not one of our pending downloads
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Update cancelled
                String key = intent.getStringExtra("net.talvivex.mlandma.adam.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    // This was ours
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Update failed
                String key = intent.getStringExtra("net.talvivex.mlandma.adam.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    // This was ours
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver receives any status change broadcasts
     * about saved audio cache from AudioCacheSaver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // File save completed
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
                // Results for any other filename are ignored, and savingFilename is cleared only
                // by the matching result.
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the save ran may be missing from it
                    lastSaveTime = saveStartTime;
                    // Broadcast
                    Intent localIntent = new Intent();
                    localIntent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // Clearing here allows the next save of this file. A load queued in
                    // pendingFilename then starts, whatever the outcome of the save; the CANCELLED
                    // and ERROR branches do the same.
                    savingFilename = "";

                    // Check pending load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Pending load is set
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // File save cancelled
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Check pending load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Pending load is set
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error occurred while saving
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    // Check pending load
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Pending load is set
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoaderReceiver receives any status change broadcasts
     * about loaded audio cache from AudioCacheLoader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // File loading completed
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean success = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // This file was to be merged and deleted instead
                        if (!filename.equals(currentFilename)) {
                            // And was not merged and loaded yet
                            AudioCacheMap newCache = AudioCacheService.getCache(filename);
                            if (newCache != null) {
                                // Merge the current cache into the loaded one
                                newCache.deleteListener = deleteListener;
                                newCache.statusListener = cacheItemListener;
                                // The current cache is merged into the loaded one, and the loaded
                                // map then becomes the active cache under currentFilename. The
                                // merged file's entries thus continue under the active file's
                                // name. The identity check keeps a map from being merged into
                                // itself.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                AudioCacheService.registerCache(currentFilename, cache);

                                // Delete from disk
                                File audioCacheFile = getFileStreamPath(filename);
                                final String filePath = audioCacheFile.getAbsolutePath();
                                if (audioCacheFile.exists()) {
                                    // Delete in the background, the result is not needed here
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(final boolean success)
                                        {
                                        }

                                    });
                                    deleteTask.execute(filePath);
                                }

                                // After the merge, the source file is removed from disk, recorded
                                // as not found and dropped from the registry. A later
                                // getCache(filename) returns null, and setActiveFile would then
                                // create a fresh cache for that name.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }

                                success = true;
                            }
                        }
                    } else {
                        // A normal load is accepted only for the file that is active now.
                        // setActiveFile sets currentFilename before the loader finishes, so a load
                        // it started matches here. Results for any other file are not broadcast.
                        if (filename.equals(currentFilename)) {
                            setActiveFile(filename, true);

                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            success = true;
                        }
                    }

                    if (success) {
                        lastActivityTime = System.currentTimeMillis();

                        // Broadcast
                        broadcastLoaded(filename);
                        // A merge-and-delete completion leaves loadingFilename unchanged.
                        if (!mergeAndDelete) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // File loading cancelled
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File was not found
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");

                // For merge-and-delete, a missing file is only recorded, with no error broadcast.
                if (intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.MERGE_AND_DELETE", false)) {
                    // Remember that this file does not exist
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error occurred while loading
                String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
                // Errors during merge-and-delete end without any broadcast.
                if (!intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.MERGE_AND_DELETE", false)) {
                    // Other than merge and delete
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * FileDownloaderReceiver receives any status change broadcasts
     * about audio downloads from FileDownloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.AUDIO_CACHE_FILENAME");
            // A broadcast belongs to the active file when its AUDIO_CACHE_FILENAME equals
            // currentFilename; downloadWithOptions stamps that extra with currentFilename at
            // start. Events for other files are still applied when the active cache happens to
            // hold the URL.
            boolean isActive = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("net.talvivex.mlandma.adam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // File download started
                String url = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI");
                // Recording the URL as pending here lets later results for it lower
                // activeDownloadCount.
                if (url != null && url.length() > 0 &&
                        (isActive || cache.containsItem(url))) {
                    String filePath = intent.getStringExtra("net.talvivex.mlandma.adam.extra.TO_PATH");

                    // Update state in our cache
                    cache.setItemState(url, CacheItem.CacheItemState.DOWNLOADING);

                    // Update associated pending download filter
                    addPendingDownload(url);

                    // Broadcast
                    Intent localIntent = new Intent();
                    localIntent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("net.talvivex.mlandma.adam.extra.FROM_URI", url);
                    localIntent.putExtra("net.talvivex.mlandma.adam.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }

            if ("net.talvivex.mlandma.adam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File download completed
                String url = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isActive || cache.containsItem(url)) {
                        String filePath = intent.getStringExtra("net.talvivex.mlandma.adam.extra.TO_PATH");

                        // Update state in our cache
                        cache.setItemFlag(url, true);
                        cache.setItemState(url, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be computed before the URL is removed from pendingDownloads below.
                        // Removing it first would make isPendingDownload(url) false, so a finished
                        // download for another file would never lower activeDownloadCount.
                        boolean isOurDownload = (isActive || isPendingDownload(url));
                        if (pendingDownloads != null) {
                            // Update download filter
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast
                        broadcastDownloaded(url, filePath);

                        if (isOurDownload) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started for another cache file is written into that file's saved
                    // cache by AudioCacheUpdater. Its SAVED broadcast then reaches
                    // AudioCacheUpdaterReceiver, which sends DOWNLOADED. If the active cache also
                    // holds the URL, both the local update above and this one take place.
                    if (!isActive) {
                        // Download belongs to another cache file - update it using AudioCacheUpdater
                        String filePath = intent.getStringExtra("net.talvivex.mlandma.adam.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 && filePath != null && filePath.length() > 0) {
                            Intent serviceIntent = new Intent("net.talvivex.mlandma.adam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied first so AUTOPLAY and AUTOPLAY_INTENT
                            // travel along. The extras set afterwards then take precedence over
                            // any copied value of the same name.
                            if (intent != null) {
                                // Bring in other key/value pairs
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("net.talvivex.mlandma.adam.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            serviceIntent.putExtra("net.talvivex.mlandma.adam.extra.KEY", url);
                            serviceIntent.putExtra("net.talvivex.mlandma.adam.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("net.talvivex.mlandma.adam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // File download progress
                String url = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActive || cache.containsItem(url))) {
                    long progress = intent.getLongExtra("net.talvivex.mlandma.adam.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.talvivex.mlandma.adam.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra("net.talvivex.mlandma.adam.extra.TO_PATH");
                    int filePathSeparatorPos;
                    // Only the last path segment is shown, e.g. "/storage/cache/track.mp3" becomes
                    // "track.mp3". A backslash is tried when no slash is present, and a path with
                    // neither separator is shown whole.
                    String simplePath = (filePath != null ? filePath : "");
                    if (filePath != null) {
                        filePathSeparatorPos = filePath.lastIndexOf('/');
                        if (filePathSeparatorPos < 0) {
                            filePathSeparatorPos = filePath.lastIndexOf('\\');
                        }
                        if (filePathSeparatorPos >= 0) {
                            simplePath = filePath.substring(filePathSeparatorPos + 1);
                        }
                    }

                    // The shared builder is changed and rebuilt on every progress event. The int
                    // casts assume both byte counts stay below 2,147,483,648. A missing
                    // TOTAL_BYTES reads as 0 and gives a bar with a zero maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(simplePath)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("net.talvivex.mlandma.adam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File download cancelled
                String url = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActive || cache.containsItem(url))) {
                    cache.setItemState(url, CacheItem.CacheItemState.CANCELLED);

                    // Only downloads this service owns lower the counter; the item state is
                    // updated either way.
                    if (isActive || isPendingDownload(url)) {
                        // This was a download we wanted
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.talvivex.mlandma.adam.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error occurred while downloading
                String url = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI");
                if (url != null && url.length() > 0 && (isActive || cache.containsItem(url))) {
                    cache.setItemState(url, CacheItem.CacheItemState.ERROR);

                    String errorMessage = intent.getStringExtra("net.talvivex.mlandma.adam.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast with the specific error message
                        Intent localIntent = new Intent();
                        localIntent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.ERROR");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("net.talvivex.mlandma.adam.extra.ERROR_MESSAGE", errorMessage);
                        localIntent.putExtra("net.talvivex.mlandma.adam.extra.FILE", url);
                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        // Broadcast the error only (no specific error message)
                        broadcastError();
                    }

                    if (isActive || isPendingDownload(url)) {
                        // This was a download we wanted
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast downloaded
     *  @param url item URL
     * @param filePath local file path for the stored file
     */
    final void broadcastDownloaded(final String url, final String filePath)
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FROM_URI", url);
        intent.putExtra("net.talvivex.mlandma.adam.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that loading has finished
     *
     * @param filename filename
     */
    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that deletion is completed
     *
     * @param key cache key of deleted item 
     * @param path file path of deleted item
     */
    final void broadcastDeleted(final String key, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FROM_URI", key);
        intent.putExtra("net.talvivex.mlandma.adam.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that loading or saving has been cancelled
     *
     * @param filename filename
     */
    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that an error has occurred
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that error has occurred
     * @param key cache key for the operation that caused the error
     * @param errorMessage error message
     */
    final void broadcastErrorMessage(final String key, final String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("net.talvivex.mlandma.adam.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.talvivex.mlandma.adam.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.talvivex.mlandma.adam.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the NotificationCompat.Builder for the download notification.
     *
     * @return NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            // Built once and reused; each caller sets its own content text before build().
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Add an item to the pending download "filter"
     * @param key cache key
     */
    private void addPendingDownload(final String key)
    {
        if (pendingDownloads == null) {
            // Created lazily, on the first pending download.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Constructor
     */
    public AudioCacheService() {
        // No Context is usable yet, so broadcastManager, the notification manager and the status
        // listener are set up in onCreate.
        super();

        // Create cache
        cache = new AudioCacheMap(getCacheSize(), deleteListener);
    }

    /**
     * Save cache for a specific file
     *
     * @param filename cached playlist
     */
    final void saveCache(final String filename)
    {
        startSaving(filename, cache);
    }

    /**
     * Load cache for a specific file
     *
     * @param filename cached playlist
     */
    final void startLoading(final String filename)
    {
        // A second request for the file already loading is ignored. loadingFilename is what the
        // CANCELLED, FILE_NOT_FOUND and ERROR results are matched against.
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFilename)) {

            // Start loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                // Not pending anymore
                pendingFilename = "";
            }
        }
    }

    /**
     * Set currently active file or generate cache for it if none.
     *
     * @param filename filename of the file to be set active
     * @param preserveExisting whether to preserve existing cache contents (ignored if no existing cache to preserve)
     */
    final void setActiveFile(final String filename, final boolean preserveExisting)
    {
        // See if cache exists
        AudioCacheMap newCache = AudioCacheService.getCache(filename);

        // With no registered cache, an empty one is created and registered under the name before
        // loading starts. getCache(filename) therefore no longer returns null while the load runs.
        if (newCache == null) {
            // No cache found - must create a new one for this file
            cache = new AudioCacheMap(getCacheSize(), deleteListener);

            cache.statusListener = cacheItemListener;
            AudioCacheService.registerCache(filename, cache);

            // And start loading the previous state (if any exists)
            startLoading(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheItemListener;
            // preserveExisting carries items added to the current cache over into the registered
            // one. It is skipped when the registered map is already the active one.
            if (preserveExisting && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }

        // And advance to the current filename (even before loader finishes)
        currentFilename = filename;
    }

    /**
     * Check if there have been cache modifications or loading since
     * the last save.
     *
     * @return true if there have been modifications since last save
     */
    private boolean hasUnsavedChanges()
    {
        // Both values are wall-clock milliseconds. lastActivityTime moves on every item state
        // change and on each accepted load; lastSaveTime moves only when the saver confirms a save
        // of savingFilename, to the time that save started. A save that is cancelled or fails
        // therefore leaves the cache counted as changed.
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Get full path
     *
     * @return full path of this Audiocache
     */
    @Override
    public final String getCacheDirectory()
    {
        String path = "";
        if (cache != null) {
            path = cache.getDirectory();
        }
        return path;
    }

    /**
     * Set a value for an existing cache item
     *
     * @param key cache item key
     * @param value value to set
     */
    @Override
    public final void setItemValue(final String key, final int value)
    {
        if (cache != null) {
            cache.setItemValue(key, value);
        }
    }

    /**
     * Set a value and the state for an existing cache item
     *
     * @param key cache item key
     * @param value value to set
     * @param state state to set
     */
    @Override
    public final void setItemValueWithState(final String key, final int value, final CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setItemValueWithState(key, value, state);
        }
    }

    /**
     * Set state of an existing cache item
     *
     * @param key cache item key
     * @param state state of the item
     */
    @Override
    public final void setItemState(final String key, final CacheItem.CacheItemState state)
    {
        if (cache != null) {
            cache.setItemState(key, state);
        }
    }


    /**
     * Sets the flag of an existing item; ignored while there is no cache.
     */
    @Override
    public final void setItemFlag(final String key, final boolean flagValue)
    {
        if (cache != null) {
            cache.setItemFlag(key, flagValue);
        }
    }

    /**
     * Check if there is a cache entry for the given key
     *
     * @param key cache item key
     * @return true if a cache entry exists, false if not
     */
    @Override
    public final boolean isItemPresent(final String key)
    {
        if (cache != null) {
            return cache.containsItem(key);
        }
        return false;
    }

    /**
     * Check if there is a cached file for the given file
     *
     * @param key cache item key
     * @return true if a cached file exists, false if not
     */
    @Override
    public final boolean isItemCached(final String key)
    {
        if (cache != null) {
            return cache.isItemCached(key);
        }
        return false;
    }

    /**
     * Get file system path.
     *
     * @param key cache item key
     * @return path for this URL or empty string if no cache is available
     */
    @Override
    public final String getItemPath(final String key)
    {
        if (cache != null) {
            return cache.getItemPath(key);
        }
        return "";
    }

    /**
     * Get filename for the given key.
     *
     * @param key cache item key
     * @return filename for this URL or empty string if the cache is not found
     */
    @Override
    public final String getItemFileName(final String key)
    {
        if (cache != null) {
            return cache.getItemFileName(key);
        }
        return "";
    }

    /**
     * Get cache item.
     * <p>
     * Returns an empty item if no cache is available
     *
     * @param key cache item key
     */
    @Override
    public final CacheItem getCacheItem(final String key)
    {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Generate filename and start downloading the given URL.
     * <p>
     * Downloaded files will be stored in the cache directory with an automatically generated
     * filename assigned to them.
     *
     * @param key cache item key
     * @return true if download started, false if unable to download
     */
    @Override
    public final boolean startDownload(final String key)
    {
        return downloadWithOptions(key, false, false, null);
    }

    /**
     * Generate filename and start downloading the given URL.
     * <p>
     * Downloaded files will be stored in the cache directory with an automatically generated
     * filename assigned to them.
     *
     * @param key cache item key
     * @param overwrite whether to download again if already cached
     * @param autoplay whether to automatically play if downloaded
     * @param autoplayStartIntent PendingIntent to execute when the download is finished
     * @return true if download started, false if unable to download
     */
    @Override
    public final boolean downloadWithOptions(String key,
                                             boolean overwrite,
                                             boolean autoplay,
                                             PendingIntent autoplayStartIntent)
    {
        boolean success = false;

        // A URL already in pendingDownloads is reported as started without a second downloader
        // request.
        if (isPendingDownload(key)) {
            // Already downloading -> no operation required
            success = true;
        } else {
            if (cache != null && key != null && key.length() > 0) {
                // Do not download if already in cache (unless overwrite is specified)
                if (!overwrite && cache.isItemCached(key)) {
                    String filePath = cache.getItemPath(key);
                    if (new File(filePath).exists()) {
                        // OK to skip
                        cache.setItemState(key, CacheItem.CacheItemState.READY);

                        // Broadcast result
                        broadcastAlreadyInCache(key, filePath);

                        // Report success
                        return true;
                    }
                }

                // When storage is reported unavailable, nothing is queued and false is returned.
                if (StorageChecker.isStorageAvailable()) {
                    // Storage is available
                    cache.setItemState(key, CacheItem.CacheItemState.QUEUED);

                    // Create the cache directory
                    File cacheDir = new File(cache.getDirectory());
                    // The result is ignored; mkdirs also returns false when the directory already
                    // exists.
                    cacheDir.mkdirs();

                    // Get new filename
                    String relativeFilePath = cache.generateFileName(key);
                    cache.setItemFileName(key, relativeFilePath);

                    // Start the downloader service
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("net.talvivex.mlandma.adam.extra.FROM_URI", key);
                    intent.putExtra("net.talvivex.mlandma.adam.extra.TO_PATH", cache.getItemPath(key));
                    intent.putExtra("net.talvivex.mlandma.adam.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY", autoplay);
                    // Stamps the download with the file active now. FileDownloaderReceiver
                    // compares it with currentFilename to decide whether the result goes into the
                    // active cache or through AudioCacheUpdater.
                    intent.putExtra("net.talvivex.mlandma.adam.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("net.talvivex.mlandma.adam.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayStartIntent != null) {
                        // Set autoplay start intent
                        intent.putExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY_INTENT", autoplayStartIntent);
                    }
                    // Do not overwrite existing files
                    intent.putExtra("net.talvivex.mlandma.adam.extra.OVERWRITE", false);
                    // Reject HTML responses
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("net.talvivex.mlandma.adam.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    // Initialize foreground notification, only for a download that is started:
                    // its result brings the count back down.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);

                    success = true;

                    // Once recorded, the URL's later broadcasts count against activeDownloadCount
                    // even after the active file has changed.
                    addPendingDownload(key);
                }
            }
        }

        return success;
    }

    /**
     * Check whether a given URL is currently being downloaded
     *
     * @param url
     *            url to be checked
     * @return true if this item is being downloaded, false if not
     */
    final boolean isPendingDownload(final String url)
    {
        // False for a null URL and whenever no download is pending.
        return (pendingDownloads != null &&
                url != null &&
                pendingDownloads.contains(url));
    }


    /**
     * Delete a given cache item
     *
     * @param key
     *          key of the item to be deleted
     * @return true if deleting, false if not found
     */
    @Override
    public final boolean deleteCacheItem(final String key)
    {
        // True means the deletion was accepted, not finished. The file is removed in the
        // background and the outcome arrives as a DELETED or ERROR broadcast. The result stays
        // false when storage is unavailable or the item is not marked cached.
        boolean success = false;
        if (cache != null &&
                key != null &&
                key.length() > 0 &&
                StorageChecker.isStorageAvailable()) {
            if (cache.isItemCached(key)) {
                // Entry exists - also delete file (if any)
                final String path = cache.getItemPath(key);
                // An item with an empty path is left as it is but still reported as true.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Delete the file in the background
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleteFinished(final boolean success)
                            {
                                if (success) {
                                    cache.setItemFlag(key, false);
                                    // Reset entry state
                                    cache.setItemState(key, CacheItem.CacheItemState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    // Broadcast result
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // No file -> only reset cache
                        cache.setItemFlag(key, false);
                        cache.setItemState(key, CacheItem.CacheItemState.READY);
                    }
                }
                // All is good
                success = true;
            }
        }
        return success;
    }

    /**
     * 
     * @return IBinder object for this Service
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Called when this Service is created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get NotificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id given to the builder in
            // getNotificationBuilder. Channels exist only from Android O on. Low importance keeps
            // the download notification silent.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create initial cache if none exists
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        // Set item state listener
        cache.statusListener = cacheItemListener;

        if (downloaderReceiver == null) {
            // Create Intent filter
            IntentFilter filter = new IntentFilter("net.talvivex.mlandma.adam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.talvivex.mlandma.adam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.talvivex.mlandma.adam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.talvivex.mlandma.adam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.talvivex.mlandma.adam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new persistent receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Register the broadcast receiver to receive status updates
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            // Create Intent filter
            IntentFilter filter = new IntentFilter("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new persistent receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Register the broadcast receiver to receive status updates
            broadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            // Create Intent filter
            IntentFilter filter = new IntentFilter("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new persistent receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Register the broadcast receiver to receive status updates
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            // Create Intent filter
            IntentFilter filter = new IntentFilter("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new persistent receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Register the broadcast receiver to receive status updates
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
        
    }

    /**
     * Called to destroy or finish this service.
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so results that arrive while the final save runs are
        // no longer handled here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache contents if changed
        saveIfChanged();

        // Clear the cache listeners
        if (cache != null) {
            // Listeners are detached because the map stays reachable through the static registry
            // after this service is gone.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Nulled only after saveIfChanged above has handed the cache to the saver.
        cache = null;

        super.onDestroy();
    }

    /**
     * Called when the system is starved of memory
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Callback method called when the service is started with an Intent.
     *
     * @param intent intent with the requested action
     * @param flags additional flags
     * @param startId ID of this start request
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Use action to identify the call
        String actionName = intent.getAction();
        // Every start request must carry an action. Actions not listed here are ignored.
        if (actionName.equals("net.talvivex.mlandma.adam.AudioCache.action.START")) {
            // Nothing to do
        } else if (actionName.equals("net.talvivex.mlandma.adam.AudioCache.action.SAVE_CACHE")) {
            // Save cache
            String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
            // An empty or missing FILENAME falls back to the active file. If there is none,
            // startSaving ignores the empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                // Save the currently active cache instead
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save is unconditional.
            if (!intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (actionName.equals("net.talvivex.mlandma.adam.AudioCache.action.LOAD_CACHE")) {
            // Load cache
            String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                // Load the currently active cache instead
                filename = currentFilename;
            }
            startLoading(filename);
        } else if (actionName.equals("net.talvivex.mlandma.adam.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (actionName.equals("net.talvivex.mlandma.adam.AudioCache.action.DOWNLOAD")) {
            // Demand download start
            downloadWithOptions(intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI"),
                    intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.OVERWRITE", false),
                    intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY_INTENT"));
        } else if (actionName.equals("net.talvivex.mlandma.adam.AudioCache.action.DELETE")) {
            // Demand cache item deletion
            deleteCacheItem(intent.getStringExtra("net.talvivex.mlandma.adam.extra.FROM_URI"));
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called when all clients have unbound from this service.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(final Intent intent)
    {
        super.onTaskRemoved(intent);
    }
}
