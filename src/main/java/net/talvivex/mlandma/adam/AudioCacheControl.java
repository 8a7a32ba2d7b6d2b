package net.talvivex.mlandma.adam;

import android.app.PendingIntent;

/**
 * Calls a bound client makes on the audio cache.
 */
public interface AudioCacheControl {

    /**
     * Listener for cache item state changes.
     */
    interface ItemStatusListener
    {
        /**
         * Called when a cache item state change occurs.
         *
         * @param key AudioCache key
         * @param state Cache item state
         */
        void onItemStatusChanged(String key, CacheItem.CacheItemState state);
    }

    String getCacheDirectory();

    void setItemValue(String key, int value);

    void setItemValueWithState(String key, int value, CacheItem.CacheItemState state);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemFlag(String key, boolean flagValue);

    boolean isItemPresent(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    CacheItem getCacheItem(String key);

    boolean startDownload(String key);

    boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayStartIntent);

    boolean deleteCacheItem(String key);
}
