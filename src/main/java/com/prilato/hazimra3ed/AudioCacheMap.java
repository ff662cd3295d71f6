/*
 * Keeps cache items per key in an access-ordered LinkedHashMap with a cap, so every get or put
 * counts as a use, and eviction deletes the file of the entry used longest ago. The setters create
 * a missing item, change one field and report the new status through statusCallback. The getters
 * fall back to an empty item without storing it. save and load round-trip the map as a JSON array
 * of objects with key, path, status, flag and value in the app's private files.
 */
package com.prilato.hazimra3ed;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache file by key (the URI of the audio). It holds at most 'size' items:
 * past that, the least recently used item is dropped and its file deleted. The map is used from
 * the main thread and from the cache services' worker threads, so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /**
     * Holds no items: with a size of 0 each new item is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * statusCallback is called from inside the synchronized setters, so it runs on the caller's
     * thread while the map is locked.
     */
    public AudioCacheApi.StatusListener statusCallback;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, selects access order: get and put move an entry to the end, so
        // the eldest entry is the one used longest ago.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each insertion. With size 2, storing a third distinct key makes
                // size() 3, which is more than 2, so one eldest entry is removed.
                if(size() <= size) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                if(path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if(AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Inserting a missing item can evict another one. With size 0 the new item is evicted at once,
     * and the setter then changes an object that is no longer in the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if(statusCallback != null) {
            statusCallback.onStatusChanged(key, item.status);
        }
    }

    public synchronized boolean has(String key) {
        return items.containsKey(key);
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = item(key);
        item.flag = flag;
        changed(key, item);
    }

    public synchronized void setInt(String key, int value) {
        CacheItem item = item(key);
        item.value = value;
        changed(key, item);
    }

    public synchronized void setIntWithStatus(String key, int value, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        item.value = value;
        item.status = status;
        changed(key, item);
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        changed(key, item);
    }

    /**
     * Copies the other map's items into this one; an item of the other map replaces this map's
     * item with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Locks the other map first, then this one. putAll copies references, so both maps then
        // share the same CacheItem objects, and a later setter on either map changes both. No
        // status callback fires. Entries are inserted in the other map's order, oldest first, so
        // if this map is smaller, the other map's most recent items are the ones kept.
        synchronized(other) {
            synchronized(this) {
                items.putAll(other.items);
            }
        }
    }

    /**
     * @return 'true' if the key's file was downloaded and not deleted since.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).flag;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * @return the directory the downloaded files are written to.
     */
    public String getDirectory() {
        // Reads ConnectivityUtils.context, which AudioplayerApplication sets in onCreate. The
        // directory is not created here.
        return new File(ConnectivityUtils.context.getCacheDir(), "audio").getPath();
    }

    /**
     * @return the path a download of the key is written to: the directory, a hash of the key and
     * the last segment of the URI, e.g. ".../audio/1a2b3c4d_song.mp3".
     */
    public String createPartialPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        String name = Integer.toHexString(key.hashCode()) + "_" + (segment == null ? "" : segment);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * @return the path of a download of the key that has not finished, or "".
     */
    public synchronized String getPartialPath(String key) {
        CacheItem item = getItem(key);
        // The flag marks a finished download, so while it is false the stored path is the file
        // still being written.
        return item.flag ? "" : item.path;
    }

    /**
     * @return the key's item, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Writes the items to the app's private file as a JSON array.
     */
    public synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Entries are written in access order, oldest use first. load puts them back in that
        // order, so the eviction order survives a save and load.
        for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("path", item.path);
            object.put("status", item.status.name());
            object.put("flag", item.flag);
            object.put("value", item.value);
            array.put(object);
        }
        try(Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
            writer.write(array.toString());
        }
    }

    /**
     * Reads a map that {@link #save(Context, String)} wrote; a missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            String line;
            while((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        JSONArray array = new JSONArray(text.toString());
        // The loaded map takes the service's default size, not the size of the map that was saved.
        // Its callbacks stay null until a caller sets them.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for(int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            item.path = object.getString("path");
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.flag = object.getBoolean("flag");
            item.value = object.getInt("value");
            // If the file holds more items than the size allows, each put here evicts the oldest
            // item and deletes its file on disk.
            map.items.put(object.getString("key"), item);
        }
        return map;
    }
}
