package net.talvivex.mlandma.adam;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Cache items by key (the URL) for one cache file, kept within a capacity.
 */
public class AudioCacheMap {

    /**
     * Listener for items dropped from the cache.
     */
    public interface CacheDeleteListener
    {
        /**
         * Called when a cache item has been deleted
         *
         * @param key key of deleted cache item
         * @param path permanent storage path of deleted cache item
         * @param success whether the operation was successful
         */
        void onItemDeleted(String key, String path, boolean success);
    }

    /**
     * Placeholder for no cache
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of items dropped past the capacity
     */
    public CacheDeleteListener deleteListener;

    /**
     * Told of item state changes
     */
    public AudioCacheControl.ItemStatusListener statusListener;

    private final int capacity;

    /**
     * Items in access order, least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= capacity) {
                return false;
            }
            // Past the capacity: drop the least recently used item and its file
            String path = pathOf(eldest.getValue());
            File file = new File(path);
            boolean success = !file.exists() || file.delete();
            if (deleteListener != null) {
                deleteListener.onItemDeleted(eldest.getKey(), path, success);
            }
            return true;
        }
    };

    /**
     * Constructor
     *
     * @param capacity number of items kept
     * @param deleteListener listener for dropped items
     */
    public AudioCacheMap(final int capacity, final CacheDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Get the item for a key, adding it if new.
     */
    private CacheItem obtain(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(final CacheItem item)
    {
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    public synchronized void setItemState(final String key, final CacheItem.CacheItemState state)
    {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onItemStatusChanged(key, state);
            }
        }
    }

    public synchronized void setItemFlag(final String key, final boolean flagValue)
    {
        obtain(key).cached = flagValue;
    }

    public synchronized void setItemValue(final String key, final int value)
    {
        obtain(key).value = value;
    }

    public synchronized void setItemValueWithState(final String key, final int value, final CacheItem.CacheItemState state)
    {
        setItemValue(key, value);
        setItemState(key, state);
    }

    public synchronized void setItemFileName(final String key, final String fileName)
    {
        obtain(key).fileName = fileName;
    }

    /**
     * Copy the items of another cache into this one; its items replace those of the same key.
     *
     * @param other the cache to merge in
     */
    public synchronized void merge(final AudioCacheMap other)
    {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem copy = new CacheItem();
                copy.fileName = item.fileName;
                copy.cached = item.cached;
                copy.state = item.state;
                copy.value = item.value;
                items.put(entry.getKey(), copy);
            }
        }
    }

    /**
     * @return the folder of downloaded files
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Generate a new file name, relative to the directory, that no item uses and no file has.
     *
     * @param key cache item key (URL), whose extension is kept
     * @return relative file name
     */
    public synchronized String generateFileName(final String key)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String suffix = (extension.length() > 0 ? "." + extension : "");
        Set<String> used = new HashSet<>();
        for (CacheItem item : items.values()) {
            used.add(item.fileName);
        }
        File directory = new File(getDirectory());
        for (int n = 0; ; n++) {
            String name = "audio" + n + suffix;
            if (!used.contains(name) && !new File(directory, name).exists()) {
                return name;
            }
        }
    }

    public synchronized String getItemPath(final String key)
    {
        return pathOf(items.get(key));
    }

    public synchronized String getItemFileName(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item.fileName : "");
    }

    public synchronized boolean containsItem(final String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isItemCached(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    public synchronized CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * Write the items to a file in the app's files folder.
     *
     * @param context context of the files folder
     * @param filename cache file name
     * @throws IOException if writing fails
     */
    public synchronized void writeTo(final Context context, final String filename) throws IOException
    {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("value", item.value));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Read a cache from a file in the app's files folder.
     *
     * @param context context of the files folder
     * @param filename cache file name
     * @return the cache read
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if the file cannot be read
     */
    public static AudioCacheMap readFrom(final Context context, final String filename) throws IOException
    {
        Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8").useDelimiter("\\A");
        String text = (scanner.hasNext() ? scanner.next() : "");
        scanner.close();
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.cached = object.getBoolean("cached");
                item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
                item.value = object.getInt("value");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
