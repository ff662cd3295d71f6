/*
 * Runs on the IntentService worker thread and takes one request at a time. It reads a JSON cache
 * file, hands the parsed map to AudioCacheService and reports the outcome as a local broadcast
 * whose action ends with the result word. The broadcast copies every extra of the request, so a
 * receiver can tell which file the answer is for.
 */
package com.prilato.hazimra3ed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers its map with
 * {@link AudioCacheService#registerCache(String, AudioCacheMap)}. Answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the extras of the request (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped; a load that has not registered its map yet answers
     * CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
        String result;
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            // The flag is checked after the slow read. A stop that comes during the read keeps the
            // map from being registered, but a stop after registration does not undo it.
            if(cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.prilato.hazimra3ed.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
