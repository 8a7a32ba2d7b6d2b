package net.talvivex.mlandma.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered AudioCache to its file in background.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when this service is destroyed; work then in progress is reported as cancelled.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started as a foreground service, so it must show a notification.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(1, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("net.talvivex.mlandma.adam.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (destroyed) {
            result = "CANCELLED";
        }
        Intent localIntent = new Intent("net.talvivex.mlandma.adam.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.talvivex.mlandma.adam.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
