/*
 * Runs each download request on the IntentService worker thread. It checks for an earlier cancel,
 * announces DOWNLOADING and opens an HTTP connection, then rejects listed MIME types or copies the
 * body to TO_PATH chunk by chunk while broadcasting PROGRESS. Cancels come in through
 * onStartCommand on the main thread and are kept in cancelTimes, the only state the two threads
 * share; the worker polls it before each chunk. A request that gets past the queue check ends in
 * one final broadcast: CANCELLED, ERROR or DOWNLOADED.
 */
package com.prilato.hazimra3ed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and answers through local
 * broadcasts. Every answer carries the extras of its request (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class FileDownloader extends IntentService {

    /**
     * The time of the last CANCEL by URI. It stops the downloads of that URI requested before it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, on the main thread, so that the download running on the worker
     * thread sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if("com.prilato.hazimra3ed.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only the newest cancel time per URI is kept, and it stays in the map, so any later
            // request for that URI with an older or equal timestamp is cancelled too.
            cancelTimes.put(intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI")
                    , intent.getLongExtra("com.prilato.hazimra3ed.extra.TIMESTAMP", 0));
        }
        // The CANCEL is still queued for the worker, and onHandleIntent drops it there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request counts as cancelled when a cancel for its URI carries a time at or after the
     * request's own. Example: a request at 100 with a cancel at 150 gives true, while a later
     * request at 200 gives false and downloads normally. A missing TIMESTAMP extra counts as 0.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Copies every request extra into the broadcast, so receivers can match an answer to its
     * request by FROM_URI or TO_PATH.
     */
    private Intent answer(Intent request, String name) {
        return new Intent("com.prilato.hazimra3ed.FileDownloader.broadcast." + name).putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Its work was done in onStartCommand.
        if("com.prilato.hazimra3ed.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String uri = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.prilato.hazimra3ed.extra.TIMESTAMP", 0);
        Intent result;
        // A request still queued behind others when its cancel came is answered without any
        // network use.
        if(isCancelled(uri, timestamp)) {
            result = answer(intent, "CANCELLED");
        } else {
            broadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection)new URL(uri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.prilato.hazimra3ed.extra.ACCEPT_HEADER"));
                // getContentType connects and reads the response headers, so the Accept header has
                // to be set before it.
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.prilato.hazimra3ed.extra.UNACCEPTABLE_MIME_TYPES");
                // "text/html; charset=utf-8" is compared as "text/html".
                if(type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                    result = answer(intent, "ERROR");
                    // The message quotes the full header, parameters included.
                    result.putExtra("com.prilato.hazimra3ed.extra.ERROR_MESSAGE", getString(R.string.unacceptable_mime_type, type));
                } else {
                    // Starting result: a break replaces it with CANCELLED, and the catch replaces
                    // it with ERROR if reading or writing throws.
                    result = answer(intent, "DOWNLOADED");
                    // Content-Length as reported, or -1 when the server sends none, and it is
                    // passed on unchanged as TOTAL_BYTES.
                    long total = connection.getContentLength();
                    long progress = 0;
                    try(InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(intent.getStringExtra("com.prilato.hazimra3ed.extra.TO_PATH"))) {
                        byte[] buffer = new byte[8192];
                        int count;
                        // Chunks are at most 8192 bytes. A cancel takes effect only once the
                        // current blocking read returns.
                        while((count = in.read(buffer)) != -1) {
                            if(isCancelled(uri, timestamp)) {
                                result = answer(intent, "CANCELLED");
                                break;
                            }
                            out.write(buffer, 0, count);
                            // Running total: a 6000-byte body read as 3000 and 3000 gives PROGRESS
                            // 3000 and then 6000, with TOTAL_BYTES 6000 each time.
                            progress += count;
                            Intent progressIntent = answer(intent, "PROGRESS");
                            progressIntent.putExtra("com.prilato.hazimra3ed.extra.PROGRESS_BYTES", progress);
                            progressIntent.putExtra("com.prilato.hazimra3ed.extra.TOTAL_BYTES", total);
                            broadcastManager.sendBroadcast(progressIntent);
                        }
                    }
                }
            } catch(IOException e) {
                // Catches malformed URLs, failed connects and file errors alike, and passes the
                // exception's toString as the message.
                result = answer(intent, "ERROR");
                result.putExtra("com.prilato.hazimra3ed.extra.ERROR_MESSAGE", e.toString());
            } finally {
                if(connection != null) {
                    // Runs on every path, cancel and error included.
                    connection.disconnect();
                }
            }
        }
        // Sent after the streams are closed, so a DOWNLOADED file is complete on disk.
        broadcastManager.sendBroadcast(result);
    }
}
