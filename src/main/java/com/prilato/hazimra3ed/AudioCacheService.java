/*
 * Runs the audio cache as a bound and started service: callers ask it, through intents to
 * onStartCommand or the AudioCacheApi methods, to download, cancel, delete, load, merge, save or
 * switch cache files. Each job goes to another service started by intent (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) or to FileDeleteTask. Results come back as
 * local broadcasts. Four inner receivers match them against the filename fields and the pending
 * set, update currentCache and re-announce them as AudioCache broadcasts. A static registry keyed
 * by cache filename holds AudioCacheMap objects across switches and saves. Downloads keep the
 * service in the foreground while activeOperations is above zero, and the operation that brings it
 * to zero saves any unsaved changes.
 */
package com.prilato.hazimra3ed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache: it downloads and deletes cached files,
 * loads and saves the cache files and broadcasts its state through the
 * local broadcast manager.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Hears FileDownloader broadcasts for every download, not only the ones this instance queued.
     * An event is acted on when its cache filename is the current one or its URI key is already in
     * currentCache, so a download started under the current file still updates the map that holds
     * the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.AUDIO_CACHE_FILENAME");
            // A missing filename extra makes isCurrentFile false, which leaves
            // currentCache.has(key) as the only way for an event to be handled.
            final boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if("com.prilato.hazimra3ed.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
                // Empty or missing keys are dropped. Adding the key to pendingDownloads here makes
                // the later DOWNLOADED, CANCELLED or ERROR branch treat the download as counted
                // and lower activeOperations for it; those branches clamp the count at zero.
                if(key != null && key.length() > 0 && (isCurrentFile || currentCache.has(key))) {
                    String path = intent.getStringExtra("com.prilato.hazimra3ed.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            if("com.prilato.hazimra3ed.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrentFile || currentCache.has(key)) {
                        String path = intent.getStringExtra("com.prilato.hazimra3ed.extra.TO_PATH");
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only after the item is flagged and
                        // marked DOWNLOADED. A cancelled PendingIntent is ignored, and the rest of
                        // the branch still runs.
                        if(intent.getBooleanExtra("com.prilato.hazimra3ed.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.hazimra3ed.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ignore) { }
                            }
                        }
                        // wasPending must be read before the key is removed from pendingDownloads
                        // below, because isPending returns false once the key is gone.
                        boolean wasPending = isCurrentFile || isPending(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // An emptied set is dropped to null. isPending and addPendingDownload
                            // both accept null, so null and empty mean the same thing.
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Only counted operations lower activeOperations. With two queued
                        // downloads the count is 2: the first DOWNLOADED leaves 1 and the service
                        // stays in the foreground, and the second reaches 0, which starts a save
                        // if changes are pending and removes the notification.
                        if(wasPending) {
                            activeOperations--;
                            if(activeOperations <= 0) {
                                activeOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Only the filename check decides this branch, so it runs whether or not the
                    // block above handled the key. A non-empty cache filename and a non-empty
                    // destination path are both needed before AudioCacheUpdater is started.
                    if(!isCurrentFile) {
                        // Downloaded for another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.prilato.hazimra3ed.extra.TO_PATH");
                        if(filename != null && filename.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.prilato.hazimra3ed.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                Bundle bundle = intent.getExtras();
                                // All of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied over, and then the filename, KEY and
                                // PATH extras are set explicitly on top of them.
                                updateIntent.putExtras(bundle);
                            }
                            updateIntent.putExtra("com.prilato.hazimra3ed.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.prilato.hazimra3ed.extra.KEY", key);
                            updateIntent.putExtra("com.prilato.hazimra3ed.extra.PATH", path);
                            // ContextCompat calls startForegroundService on Android 8.0 and later,
                            // and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if("com.prilato.hazimra3ed.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || currentCache.has(key))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.prilato.hazimra3ed.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.prilato.hazimra3ed.extra.TOTAL_BYTES", 0);
                    String filenameTitle;
                    String path = intent.getStringExtra("com.prilato.hazimra3ed.extra.TO_PATH");
                    // The notification text is the last path segment. For a TO_PATH of
                    // /data/cache/a.mp3 the last slash is at index 11, which leaves a.mp3. A path
                    // with only backslashes splits on the last backslash, and a path with neither
                    // separator is shown whole.
                    if(path == null) {
                        filenameTitle = "";
                    } else {
                        filenameTitle = path;
                        int slashIndex = filenameTitle.lastIndexOf('/');
                        if(slashIndex < 0) {
                            slashIndex = filenameTitle.lastIndexOf('\\');
                        }
                        if(slashIndex >= 0) {
                            filenameTitle = filenameTitle.substring(slashIndex + 1);
                        }
                    }
                    // The shared builder keeps the text and progress set here for later
                    // notifications built from it; enqueueDownload resets only the text. Both byte
                    // counts are narrowed to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameTitle)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id that showForegroundNotification passes to startForeground,
                    // so the foreground notification is replaced instead of a second one being
                    // added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.prilato.hazimra3ed.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || currentCache.has(key))) {
                    // Unlike DOWNLOADED, a cancel leaves the key in currentCache with CANCELLED
                    // status and sends no DOWNLOADED broadcast. The pending set and the counter
                    // are unwound the same way.
                    currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // The count drops only for the current file's downloads or for pending keys. A
                    // cancel for a key that is merely present in currentCache leaves
                    // activeOperations alone.
                    if(isCurrentFile || isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeOperations--;
                        if(activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.prilato.hazimra3ed.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
                if(key != null && key.length() > 0 && (isCurrentFile || currentCache.has(key))) {
                    currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.prilato.hazimra3ed.extra.ERROR_MESSAGE");
                    // With a message, the error is re-broadcast with that text and the key in
                    // FILE. Without one, broadcastError sends an empty FILE extra instead of the
                    // key.
                    if(message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.prilato.hazimra3ed.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.prilato.hazimra3ed.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if(isCurrentFile || isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeOperations--;
                        if(activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Ends a save started by startSaving. Only a result whose filename equals savingFilename is
     * handled, so results of older or foreign saves are ignored. On success, cancel or error,
     * savingFilename is cleared so startSaving will accept that file again, and a load waiting in
     * queuedFilename is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.prilato.hazimra3ed.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only on success. A cancelled or failed save therefore
                    // leaves hasUnsavedChanges true, and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // loadCache clears queuedFilename itself when the names match. The assignment
                    // after the call covers the case where loadCache skipped the request because
                    // that file was already loading.
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles two kinds of load. Plain loads, started by loadCache, set loadingFilename.
     * Merge-and-delete loads, started by loadAndMerge, carry MERGE_AND_DELETE and leave
     * loadingFilename alone. The loaded map is looked up with getCache under the broadcast's
     * filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.hazimra3ed.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        boolean merged = false;
                        if(filename.length() > 0
                            && !filename.equals(currentFilename)) {
                            // Merge this cache into the current cache...
                            AudioCacheMap mergedCache = AudioCacheService.getCache(filename);
                            // When no map is registered under the merged file's name, nothing
                            // changes: merged stays false and no LOADED broadcast goes out.
                            if(mergedCache != null) {
                                if(mergedCache != null) {
                                    // The callbacks are moved over first so that status changes
                                    // and deletions in the merged map are reported by this
                                    // service. Then currentCache's items go into it through
                                    // mergeFrom.
                                    mergedCache.deleteCallback = deleteCallback;
                                    mergedCache.statusCallback = statusCallback;
                                    if (mergedCache != currentCache && currentCache != null) {
                                        mergedCache.mergeFrom(currentCache);
                                    }
                                    currentCache = mergedCache;
                                    // Registering under currentFilename makes the combined map the
                                    // one that file owns and saves. The other file's entry is
                                    // removed from the registry below.
                                    registerCache(currentFilename, currentCache);
                                }
                                // Attempt to delete file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged-away cache file there is handed to
                                // FileDeleteTask only if it exists.
                                String filePath = file.getAbsolutePath();
                                if(file.exists()) {
                                    FileDeleteTask.FileDeleteListener listener
                                            = new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // Result is ignored
                                        }
                                    };
                                    new FileDeleteTask(listener).execute(filePath);
                                }
                                // The file is marked not-found in preferences whether or not it
                                // existed on disk, so loadAndMerge will not ask for it again.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename.length() > 0) {
                                    if(cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }
                        if(merged) {
                            // A merge counts as a change. Moving lastChangeTime forward makes
                            // hasUnsavedChanges true, so the next saveIfChanged writes the
                            // combined cache under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if(filename.equals(currentFilename)) {
                        // isLoaded true makes selectCache merge currentCache into the loaded map
                        // through mergeFrom. If nothing is registered, selectCache registers a
                        // fresh empty map. Its loadCache call is then skipped, because
                        // loadingFilename still names this file until it is cleared a few lines
                        // down.
                        selectCache(filename, true);
                        if(filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                // A cancelled, missing or failed plain load only clears loadingFilename and
                // announces the outcome; currentCache stays the map it was.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.hazimra3ed.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences so that later loadAndMerge
                // calls skip it. Missing and failed merge loads send no broadcast.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra("com.prilato.hazimra3ed.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete) {
                    String filename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results from the AudioCacheUpdater that the DOWNLOADED branch starts for downloads
     * belonging to another cache file. SAVED with a non-empty key announces DOWNLOADED whether or
     * not the key is pending. CANCELLED and ERROR only unwind the pending set and
     * activeOperations, and only for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prilato.hazimra3ed.extra.PATH");
                    if(intent.getBooleanExtra("com.prilato.hazimra3ed.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.hazimra3ed.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ignore) { }
                        }
                    }
                    // Pending keys are removed and counted down as in the downloader receiver.
                    // broadcastDownloaded is sent in both branches, before any save the count-down
                    // may start.
                    if(isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeOperations--;
                        if(activeOperations <= 0) {
                            activeOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeOperations--;
                    if(activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeOperations--;
                    if(activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Size argument given to every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }


    // Cache maps registered by their cache filename.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Static, so registrations outlive a service instance and are visible to anything in the
     * process that calls getCache. ConcurrentHashMap rejects null keys and values; the checks here
     * keep them out, and a null map removes the entry. A null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(audioCache != null) {
                    cacheMaps.put(filename, audioCache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty filename, before anything has been registered, or when
     * nothing is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores notfound_<filename> as true in the AudioCacheService preferences, the same key
     * loadAndMerge reads to skip files. apply() writes to disk later, but the in-memory
     * preferences show the value at once. Nothing in this class clears the mark.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            String preferenceKey = "notfound_"+filename;
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(preferenceKey, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * AudioCacheMap deletion callback: broadcasts deletion events, and on
     * deletion failures broadcasts an error for the deleted key.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            // Used for deletions the map performs itself. deleteCachedFile reports its own
            // deletions through a separate FileDeleteTask listener instead.
            if(success) {
                broadcastDeleted(key, filePath);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(key, errorMessage);
            }
        }
    };

    /**
     * AudioCacheMap status callback which records the time of the last change,
     * broadcasts the status change and forwards it to the listener.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Every status change that the map reports moves lastChangeTime forward, and
            // hasUnsavedChanges compares that time with lastSaveTime. For example, the QUEUED
            // status set in enqueueDownload marks the cache as changed.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };


    /**
     * Receives each status change after it has been broadcast; when null it is skipped.
     */
    private AudioCacheApi.StatusListener listener;


    /**
     * Name of the cache file that currentCache belongs to, empty until switchToFile or a load
     * selects one. SAVE_CACHE and LOAD_CACHE requests without a filename fall back to it.
     */
    private String currentFilename = "";
    /**
     * Name of the plain load in progress, empty when none. loadCache refuses a second request for
     * the same name, and the loader receiver accepts cancel and error results only when they
     * match.
     */
    private String loadingFilename = "";
    /**
     * Name of the save in progress, empty when none. startSaving refuses to start the same file
     * twice, and the saver receiver ignores results for other names.
     */
    private String savingFilename = "";
    private String queuedFilename = ""; // Like loading, a queued-loading filename which will be load when current saving is done.
    /**
     * Wall-clock milliseconds of the last change, set by the status callback, by merges and by
     * loads.
     */
    private long lastChangeTime;
    /**
     * Wall-clock milliseconds when the last successful save was reported. Both times start at 0,
     * so a fresh instance has no unsaved changes until something changes.
     */
    private long lastSaveTime;
    /**
     * Number of download operations holding the service in the foreground. Every decrement clamps
     * it at zero.
     */
    private int activeOperations;


    /**
     * Holds a list of URIs which are still pending download by this service
     * instance.
     */
    private Set<String> pendingDownloads;

    /**
     * Adds a URI to {@link AudioCacheService#pendingDownloads} list.
     * @param uri the URI that is now pending download.
     */
    private void addPendingDownload(final String uri) {
        // Created on first use. The receivers set it back to null once it empties.
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // The DOWNLOADING broadcast adds keys again that enqueueDownload already added, and the
        // set keeps one entry for each.
        pendingDownloads.add(uri);
    }

    /**
     * Returns whether this AudioCacheService instance has the uri
     * in its pending-download list.
     * @param uri the URI to test
     * @return 'true' if it's currently in the pending download list.
     */
    final boolean isPending(final String uri) {
        // Accepts a null set and a null uri, returning false for both.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }


    /**
     * The notification manager of the service, obtained in
     * {@link AudioCacheService#onCreate()}.
     */
    private NotificationManager notificationManager;


    /**
     * The NotificationBuilder used for {@link AudioCacheService#showForegroundNotification(Notification)}.
     * Null until the builder is first needed for creating a notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so every notification from it shares the audio_cache channel created
     * in onCreate, the downloading title and the download icon. Callers change only the content
     * text and progress before build(). setOnlyAlertOnce keeps repeated progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                                        .setContentTitle(getString(R.string.status_downloading))
                                                        .setCategory(Notification.CATEGORY_SERVICE)
                                                        .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true)
                                                        .setOngoing(true)
                                                        .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }


    /**
     * Set in onCreate. Every broadcast method and receiver registration here uses it, so these
     * events stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * Internally-maintained audio cache map, which represents this service
     * instance's cache. See {@link AudioCacheService#switchToFile(String)}
     * to select, save and load the appropriate file.
     * See {@link AudioCacheService#registerCache(String, AudioCacheMap)} and
     * {@link AudioCacheService#getCache(String)} for caching references to the
     * processed AudioCacheMaps.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);


    private void showForegroundNotification(Notification notification)
    {
        // Counts one operation for every call that gets past the pending check in enqueueDownload.
        // Each completion, cancel or error handler subtracts one, as do enqueueDownload's returns
        // that start no download. When the count reaches zero, the handler saves and leaves the
        // foreground.
        activeOperations++;
        // Calling startForeground again with the same id updates the existing notification, so
        // each enqueue replaces it rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveCache(String filename)
    {
        startSaving(filename, currentCache);
    }

    private void startSaving(String filename, AudioCacheMap audioCache)
    {
        // Skips a null or empty name, a null map, and a file that is already being saved. A
        // different file can start while another save runs; savingFilename then names only the
        // newest, so the saver receiver ignores the older result.
        if(filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFilename))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // The cache map is passed by registration, not through the intent:
            registerCache(filename, audioCache);
            saverIntent.putExtra("com.prilato.hazimra3ed.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts loading the cache file with the given name.
     * @param filename the cache filename
     */
    void loadCache(String filename)
    {
        // A second request for the name that is already loading is dropped. The loader is started
        // with plain startService, whereas the saver goes through
        // ContextCompat.startForegroundService.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.prilato.hazimra3ed.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The broadcast helpers below all send through broadcastManager with CATEGORY_DEFAULT, so a
     * receiver must list that category in its filter to get them. Keys travel in FROM_URI or FILE,
     * and cache names in FILENAME, depending on the event.
     */
    void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FROM_URI", key);
        intent.putExtra("com.prilato.hazimra3ed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prilato.hazimra3ed.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error that is not tied to one key.
        intent.putExtra("com.prilato.hazimra3ed.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FROM_URI", key);
        intent.putExtra("com.prilato.hazimra3ed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FROM_URI", key);
        intent.putExtra("com.prilato.hazimra3ed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload in place of a download when overwrite is false and the cached file
     * still exists.
     */
    void broadcastAlreadyInCache(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FROM_URI", key);
        intent.putExtra("com.prilato.hazimra3ed.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastStatus(String key, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name(), which CacheItem.CacheStatus.valueOf
        // can turn back into the constant.
        intent.putExtra("com.prilato.hazimra3ed.extra.STATUS", status.name());
        intent.putExtra("com.prilato.hazimra3ed.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled loads alike, with the affected cache name.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prilato.hazimra3ed.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prilato.hazimra3ed.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Each field is non-null only while its receiver is registered. onCreate registers a receiver
     * only when its field is null, and onDestroy unregisters it and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receiver registrations below and every broadcast method use
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification-channel for Oreo/8.0+
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one getNotificationBuilder uses. Low importance, no
            // lights, vibration or badge, and a secret lock-screen visibility keep download
            // progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache"
                    , getString(R.string.audio_manager_notification_channel)
                    , NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map. It is replaced only when it is null or
        // the shared AudioCacheMap.EMPTY instance.
        if(currentCache == null || AudioCacheMap.EMPTY == currentCache) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }

        // The constructor takes only the delete callback, so the status callback is attached here.
        // Without it, status changes would neither move lastChangeTime nor be broadcast.
        currentCache.statusCallback = statusCallback;

        // Create downloader receiver
        if(downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.prilato.hazimra3ed.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.prilato.hazimra3ed.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.prilato.hazimra3ed.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.prilato.hazimra3ed.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.prilato.hazimra3ed.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
            }
        }

        // Create cache-saver receiver
        if(saverReceiver == null)
        {
            IntentFilter saverReceiverFilter = new IntentFilter("com.prilato.hazimra3ed.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                savingFilename = "";
            }
        }

        // Create cache-loader receiver
        if(loaderReceiver == null)
        {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                loadingFilename = "";
            }
        }

        // Create cache-updater receiver
        if(updaterReceiver == null)
        {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.prilato.hazimra3ed.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Stop receiving broadcasts
        if(downloaderReceiver != null) {
            // The receivers are unregistered first, so no later broadcast reaches them while the
            // cache is being detached below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers currentCache under currentFilename before it starts the saver, so
        // the map can still be reached through getCache after currentCache is set to null below.
        // With an empty currentFilename nothing is saved, and no saver receiver remains to hear
        // the result.
        if(hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }

        // The callbacks are detached so that a map kept in the static registry no longer calls
        // into this destroyed instance.
        if(currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        // So are the maps that switchToFile left in the registry with this instance's callbacks.
        if(cacheMaps != null) {
            for(AudioCacheMap cache : cacheMaps.values()) {
                // The comparison is by identity: only maps holding this instance's own callback
                // objects are cleared, and callbacks installed by any other instance are left in
                // place.
                if(cache.statusCallback == statusCallback) {
                    cache.statusCallback = null;
                }
                if(cache.deleteCallback == deleteCallback) {
                    cache.deleteCallback = null;
                }
            }
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if(action.equals("com.prilato.hazimra3ed.AudioCache.action.START")) {
            // Nothing additionally required
        }
        else if(action.equals("com.prilato.hazimra3ed.AudioCache.action.SAVE_CACHE")) {
            final String intentFilename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
            // An absent or empty FILENAME falls back to currentFilename. With currentFilename
            // a.cache and no extra, a.cache is saved. If both are empty, filename keeps the
            // intent's null or empty value and startSaving does nothing.
            String filename = (intentFilename == null || intentFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                    ? currentFilename : intentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.prilato.hazimra3ed.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save unless lastChangeTime is newer than lastSaveTime.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.prilato.hazimra3ed.AudioCache.action.LOAD_CACHE")) {
            final String intentFilename = intent.getStringExtra("com.prilato.hazimra3ed.extra.FILENAME");
            String filename = (intentFilename == null || intentFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                    ? currentFilename : intentFilename;
            // Uses the same filename fallback as SAVE_CACHE, and loadCache drops an empty or
            // already-loading name.
            loadCache(filename);
        }
        else if(action.equals("com.prilato.hazimra3ed.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if(action.equals("com.prilato.hazimra3ed.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.prilato.hazimra3ed.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.prilato.hazimra3ed.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.hazimra3ed.extra.AUTOPLAY_INTENT");
            // A missing AUTOPLAY_INTENT extra gives null, which enqueueDownload accepts.
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.prilato.hazimra3ed.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.prilato.hazimra3ed.extra.FROM_URI");
            deleteCachedFile(key);
        }

        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service only to deliver a null intent.
        return START_NOT_STICKY;
    }


    /**
     * @return 'true' if the cache changed after it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // For example, a change at 1000 with the last save reported at 900 gives true, and after
        // SAVED sets lastSaveTime to 1200 it gives false.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Called whenever activeOperations reaches zero. It saves under currentFilename, so
        // nothing is written while that name is empty.
        if(hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }


    @Override
    public void setItemInt(String key, int value) {
        // These setters forward to currentCache and do nothing once onDestroy has cleared it.
        // Their changes move lastChangeTime only when the map reports them to statusCallback.
        if(currentCache != null) {
            currentCache.setInt(key, value);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public void setItemIntWithStatus(String key, int value, CacheItem.CacheStatus status) {
        if(currentCache != null) {
            currentCache.setIntWithStatus(key, value, status);
        }
    }

    @Override
    public void setItemFlag(String key, boolean flag) {
        if(currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    @Override
    public boolean downloadFile(String key) {
        // No overwrite and no autoplay. Returns true when the key is already pending, already on
        // disk, or newly queued, and false for an empty key or no network.
        return enqueueDownload(key, false, false, null);
    }

    @Override
    public boolean enqueueDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending key returns before the count is raised, so enqueuing the same URI
        // twice counts one operation.
        if(isPending(key)) {
            // Already enqueued...
            return true;
        }
        // The foreground notification is started, and the count raised, before the checks below.
        // The returns that start no download, the cached and no-network ones, lower it again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        if(currentCache != null && key != null && key.length() > 0) {
            // A cached entry whose file still exists returns early: status READY, an
            // ALREADY_IN_CACHE broadcast, and the count lowered again, which may leave the
            // foreground at once. If the recorded file is gone, the code falls through and
            // downloads it again.
            if(!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    activeOperations--;
                    if(activeOperations <= 0) {
                        activeOperations = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // Without a network nothing is queued and the key's status is left as it was. Control
            // falls through to undo the count and return false.
            if(ConnectivityUtils.isNetworkAvailable()) {
                currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                // The cache directory is created first. TO_PATH is then read from getFilePath
                // after setPath has stored the partial path for the key.
                File fileDir = new File(currentCache.getDirectory());
                fileDir.mkdirs();
                String tempPath = currentCache.createPartialPath(key);
                currentCache.setPath(key, tempPath);
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.TO_PATH", currentCache.getFilePath(key));
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.AUTOPLAY", autoplay);
                // The current cache filename travels with the download. When DOWNLOADED comes
                // back, it tells the receiver whether the file still belongs to the current cache
                // or must be handed to AudioCacheUpdater.
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent as false. The caller's overwrite flag only controls the
                // already-cached check above.
                downloaderIntent.putExtra("com.prilato.hazimra3ed.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.prilato.hazimra3ed.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderIntent);
                // The key becomes pending only after the downloader has been started. The count
                // raised at the top stays until a DOWNLOADED, CANCELLED or ERROR result for this
                // key arrives.
                addPendingDownload(key);
                return true;
            }
        }
        // Reached for an empty key, a null cache, or no network. The operation counted at the top
        // is undone here.
        activeOperations--;
        if(activeOperations <= 0) {
            activeOperations = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    @Override
    public void cancelDownload(String key) {
        if(currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(key);
            // Only QUEUED or DOWNLOADING items are cancelled. The status change and count-down are
            // left to the downloader's CANCELLED broadcast, which FileDownloaderReceiver handles.
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.prilato.hazimra3ed.FileDownloader.action.CANCEL", null
                        , getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.prilato.hazimra3ed.extra.FROM_URI", key);
                cancelIntent.putExtra("com.prilato.hazimra3ed.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.prilato.hazimra3ed.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public String getCacheDirectory() {
        if(currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public boolean deleteCachedFile(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            // Returns true for any cached key before the deletion finishes, and the outcome
            // arrives later as DELETED or ERROR. Null, empty or uncached keys return false.
            if (currentCache.isCached(key)) {
                final String filePath = currentCache.getFilePath(key);
                // An item cached with an empty path still returns true without touching the disk.
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    // An existing file is handed to FileDeleteTask, and the item is reset only on
                    // success. A file already missing from disk resets the item at once, with no
                    // broadcast.
                    if (file.exists()) {
                        FileDeleteTask.FileDeleteListener listener
                                = new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The listener runs later and reads currentCache at that
                                    // moment, so after a switchToFile it updates whichever map is
                                    // current by then.
                                    currentCache.setFlag(key, false);
                                    currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, filePath);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(key, errorMessage);
                                }
                            }
                        };
                        new FileDeleteTask(listener).execute(filePath);
                    } else {
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // The read methods here fall back to an empty item, false or an empty string when
        // currentCache is null, which happens only after onDestroy.
        if(currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key)
    {
        if(currentCache != null) {
            return currentCache.has(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if(currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if(currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getPartialPath(String key) {
        if(currentCache != null) {
            return currentCache.getPartialPath(key);
        }
        return "";
    }

    @Override
    public void loadAndMerge(String filename) {
        // Asks for another cache file to be loaded so the loader receiver can merge currentCache
        // into it and delete the file. Files already marked not-found, and the current file
        // itself, are skipped.
        if(filename.length() > 0) {
            // Load this cache and merge it back with the current...
            boolean cacheNotFound = false;
            if (filename.length() > 0) {
                String preferenceKey = "notfound_"+filename;
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    cacheNotFound = preferences.getBoolean(preferenceKey, false);
                }
            }
            if(!cacheNotFound && !filename.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.prilato.hazimra3ed.extra.FILENAME", filename);
                loaderIntent.putExtra("com.prilato.hazimra3ed.extra.MERGE_AND_DELETE", true);
                // loadingFilename is not set for this load, so it can run alongside a plain load.
                // Its result is told apart only by the MERGE_AND_DELETE extra.
                startService(loaderIntent);
            }
        }
    }


    /**
     * Makes the map registered for filename current, or registers a new empty one and requests its
     * load when none is registered. Either way, currentFilename becomes filename.
     */
    private void selectCache(String filename, boolean isLoaded) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            currentCache.statusCallback = statusCallback;
            registerCache(filename, currentCache);
            // loadCache skips this when the file is already loading, as it is when the loader
            // receiver calls here.
            loadCache(filename);
        } else {
            // The callbacks are set again because onDestroy may have cleared them on a registered
            // map.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            // With isLoaded true and a different map, currentCache's items are merged into the
            // registered map through mergeFrom before it takes currentCache's place.
            if (isLoaded && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    @Override
    public void switchToFile(String filename) {

        if(filename.length() > 0) {
            // After onDestroy, currentCache is null and the target file becomes current without
            // any merge.
            if(currentCache == null) {
                selectCache(filename, false);
            }
            else if(!filename.equals(currentFilename)) {
                // With a current name, the old cache is registered and saved, and the new file is
                // selected without merging, so the two caches stay separate. Switching from
                // a.cache to b.cache saves a.cache and makes b.cache's registered map current, or
                // a fresh map whose load is requested. Without a current name, the current items
                // are merged into the target.
                if (currentFilename != null && currentFilename.length() > 0) {
                    // Save the current cache, then switch to the next one:
                    registerCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                    selectCache(filename, false);
                } else {
                    // No current filename: carry the current items over to the next cache
                    selectCache(filename, true);
                }
            }

        }
    }


}
