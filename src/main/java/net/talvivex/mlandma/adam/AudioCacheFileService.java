package net.talvivex.mlandma.adam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * A foreground IntentService that writes a cache file in background.
 */
public abstract class AudioCacheFileService extends IntentService {

    /**
     * Set when this service is destroyed; work then in progress is reported as cancelled.
     */
    protected volatile boolean destroyed;

    private final int notificationId;

    protected AudioCacheFileService(final String name, final int notificationId)
    {
        super(name);
        this.notificationId = notificationId;
    }

    /**
     * Started as a foreground service, so it must show a notification.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        startForeground(notificationId, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }
}
