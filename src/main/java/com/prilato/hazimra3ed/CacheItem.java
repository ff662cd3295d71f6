/*
 * Plain mutable holder for one cache entry; every field is public and is set without checks.
 */
package com.prilato.hazimra3ed;

/**
 * One entry of an {@link AudioCacheMap}: where the file of a key is, whether it is cached (the
 * flag), its status and an int value.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Starts as an empty string, not null.
     */
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean flag;
    public int value;

    /**
     * @return a new item with no path, status READY, not cached.
     */
    public static CacheItem empty() {
        // Same as new CacheItem(); each call returns a fresh object.
        return new CacheItem();
    }
}
