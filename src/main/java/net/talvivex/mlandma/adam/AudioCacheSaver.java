/*
 * Writes the map registered under a file name back to that file on a foreground background thread,
 * then broadcasts SAVED, ERROR or CANCELLED with the file name.
 */
package net.talvivex.mlandma.adam;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered AudioCache to its file in background.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver()
    {
        super("AudioCacheSaver", 1);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
        String result = "ERROR";
        // A file name with no registered map ends as ERROR without touching the file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // CANCELLED replaces even SAVED when the service was destroyed during the write.
        if (destroyed) {
            result = "CANCELLED";
        }
        Intent localIntent = new Intent("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
