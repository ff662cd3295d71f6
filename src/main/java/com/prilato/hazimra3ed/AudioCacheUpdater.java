/*
 * Marks one key as downloaded in a cache file, in the foreground on the IntentService worker
 * thread. It prefers the map AudioCacheService has registered, so the open cache sees the change
 * at once. Otherwise it works on a copy read from the file, or on a new empty map when the file
 * does not exist yet. Either way the map is written back, and a local broadcast carries the result
 * with the request's extras.
 */
package com.prilato.hazimra3ed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (in its
 * registered map when there is one, else in the map read from the file) and saves that file.
 * Answers SAVED, CANCELLED or ERROR with the extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set when the service is stopped; an update that has not been saved yet answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started through startForegroundService, so it shows its notification at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if(cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch(FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // These are three separate setters, so a listener on a registered map is called three
            // times. Only the last call reports DOWNLOADED, with the path and flag already set.
            cache.setPath(key, intent.getStringExtra("com.prilato.hazimra3ed.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // A stop at this point leaves a registered map changed in memory but the file not
            // saved.
            if(cancelled) {
                result = "CANCELLED";
            } else {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch(IOException | JSONException ignore) { }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
