/*
 * Records a finished download in a cache file: the registered map for that file is used, or else
 * the file is read, and the item is given its file name, cached flag and DOWNLOADED state before
 * the map is written back. A local broadcast reports SAVED, ERROR or CANCELLED with the key.
 */
package net.talvivex.mlandma.adam;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in the cache file it was started for, in background.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater", 2);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"net.talvivex.mlandma.adam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.talvivex.mlandma.adam.extra.KEY");
        String path = intent.getStringExtra("net.talvivex.mlandma.adam.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A missing file throws here and ends as ERROR.
                cache = AudioCacheMap.readFrom(this, filename);
            }
            // Only the last path segment is stored, since item paths are resolved against the
            // cache directory: "/x/AudioCache/audio3.mp3" becomes "audio3.mp3". A key new to the
            // map may push out its least recently used item and delete that item's file.
            cache.setItemFileName(key, new File(path).getName());
            cache.setItemFlag(key, true);
            // State goes last, so a status listener sees the file name and flag already set.
            cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            cache.writeTo(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (destroyed) {
            result = "CANCELLED";
        }
        Intent localIntent = new Intent("net.talvivex.mlandma.adam.AudioCacheUpdater.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.talvivex.mlandma.adam.extra.KEY", key);
        // Path and autoplay extras only accompany SAVED, so a receiver starts playback only once
        // the cache file records the download.
        if ("SAVED".equals(result)) {
            localIntent.putExtra("net.talvivex.mlandma.adam.extra.PATH", path);
            localIntent.putExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY",
                    intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY", false));
            localIntent.putExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("net.talvivex.mlandma.adam.extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
