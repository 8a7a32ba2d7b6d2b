/*
 * Reads a cache file on a background thread, hands the parsed map to
 * AudioCacheService.registerCache, and reports the outcome as a local broadcast whose action ends
 * in LOADED, FILE_NOT_FOUND, ERROR or CANCELLED. The broadcast carries the file name and echoes
 * the start intent's MERGE_AND_DELETE flag, so its receiver decides what to do with the loaded
 * map.
 */
package net.talvivex.mlandma.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCache file and registers the cache in background.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when this service is destroyed; work then in progress is reported as cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.readFrom(this, filename);
            result = "LOADED";
            // A map parsed after the service was destroyed is not registered.
            if (!destroyed) {
                AudioCacheService.registerCache(filename, cache);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // tell a missing file from an unreadable one.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Destruction overrides every result, even a successful load.
        if (destroyed) {
            result = "CANCELLED";
        }
        Intent localIntent = new Intent("net.talvivex.mlandma.adam.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
        localIntent.putExtra("net.talvivex.mlandma.adam.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("net.talvivex.mlandma.adam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
