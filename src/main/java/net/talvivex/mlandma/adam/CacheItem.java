package net.talvivex.mlandma.adam;

/**
 * One cached URL.
 */
public class CacheItem {

    /**
     * States of a cache item
     */
    public enum CacheItemState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * File name relative to the cache directory, "" if none
     */
    public String fileName = "";

    /**
     * Whether the file is downloaded
     */
    public boolean cached;

    /**
     * Item state
     */
    public CacheItemState state = CacheItemState.READY;

    /**
     * Item value
     */
    public int value;

    /**
     * Get the item answered where there is none.
     *
     * @return a new empty item
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
