/*
 * Declares what a client of the audio cache can do: set one key's int, status or flag, start or
 * cancel a download, ask whether a key is cached and where its full or partial file is, and switch
 * to or merge in another cache file. Every change to an item is reported for its key through
 * StatusListener.
 */
package com.prilato.hazimra3ed;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache (see {@link AudioCacheService}).
 */
public interface AudioCacheApi {

    /**
     * Told of every change of a cache item, with the item's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemInt(String key, int value);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemIntWithStatus(String key, int value, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    boolean downloadFile(String key);

    boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    String getCacheDirectory();

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getPartialPath(String key);

    void loadAndMerge(String filename);

    void switchToFile(String filename);
}
