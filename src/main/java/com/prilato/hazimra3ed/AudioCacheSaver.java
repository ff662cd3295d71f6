/*
 * Runs in the foreground on the IntentService worker thread. Each request looks up the map
 * AudioCacheService has registered under the filename, writes it with AudioCacheMap.save and
 * broadcasts the result locally with the request's extras copied. A filename with no registered
 * map, or a failed write, ends as ERROR.
 */
package com.prilato.hazimra3ed;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME ({@link AudioCacheService#getCache(String)}) to that
 * file in the app's private files. Answers SAVED, CANCELLED or ERROR with the extras of the
 * request (FILENAME).
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is stopped; a save that has not started writing answers CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started through startForegroundService, so it shows its notification at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater uses the same notification id, so the two services show as one
        // notification.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    /**
     * The notification of the saver and AudioCacheUpdater while they run in the foreground, on the
     * channel that AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // "audio_cache" must match the id of the channel AudioCacheService creates.
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // Cancellation is checked before the map lookup is used, so a stopped service answers
        // CANCELLED even for a filename that has no map.
        if(cancelled) {
            result = "CANCELLED";
        } else if(cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch(IOException | JSONException ignore) { }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.prilato.hazimra3ed.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
