/*
 * An IntentService that loads, expands and saves playlists on one worker thread, persisting each
 * step's status in a private SharedPreferences file so other components can query it through
 * readStatus and the is* helpers. Outcomes go out as local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than the requested age, and stores the result
 * in the static currentPlaylist. An expand builds a new playlist from string-array resources plus
 * the metadata of currentPlaylist, so a playlist must be loaded or set first; save writes
 * currentPlaylist. Cancellation is handled in onStartCommand on the main thread, which flags the
 * running loader or expander and stops the service.
 */
package com.prilato.hazimra3ed;

import static com.prilato.hazimra3ed.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * File handling service for loading, expanding and saving Playlists
 * Support for this service is in the Playlist class
 */
public class Audioplayer_1588467389_676fd49aa1_PlaylistManager extends IntentService {
    // action requests sent to this service
    private static final String PREFIX = "com.prilato.hazimra3ed.Audioplayer_1588467389_676fd49aa1" + ".PlaylistManager.";
    /**
     * onHandleIntent matches these with equals. CANCEL is acted on in onStartCommand before the
     * intent is queued.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // preferences file and key holding the last status
    private static final String PREFS_NAME = "com.prilato.hazimra3ed.Audioplayer_1588467389_676fd49aa1.PlaylistManager";
    /**
     * setStatus stores the enum's name under this key, and readStatus turns it back into the enum
     * with valueOf.
     */
    private static final String STATUS = "STATUS";

    // extra data carried in an intent sent to this service
    private static final String EXTRA_PREFIX = "com.prilato.hazimra3ed.PlaylistManager.extra.";
    /**
     * Package-visible, so receivers of the loaded, saved and error broadcasts can read the
     * filename extra.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only for expand; together with a non-empty filename it makes the expanded playlist be
     * saved straight away.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // intent broadcasts sent from this service
    static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * LOADED, SAVED and ERROR are package-visible so receivers can register for them; EXPANDED and
     * NOT_LOADED are private.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value persisted by setStatus. It is volatile because the worker thread
     * writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Set to true on the main thread by a cancel intent and read by the worker. The shown code
     * never resets it, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist. It is replaced after a successful load or expand, or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit load intent for this service. Its max age of 0 turns off the staleness
     * check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588467389_676fd49aa1_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // zero disables the age check
        long maxAge = 0;
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

        return load;
    }

    /**
     * Returns null after a cancel, a failure, a stale file, a missing file or an IOException,
     * setting the matching status in each case except cancel. After a cancel the status stays
     * LOADING and onHandleIntent reports the cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage == null)
            return null;

        try {
            // The age is measured from when the load starts, so the time spent reading the file is
            // not counted.
            long timeNow = System.currentTimeMillis();
            playlistStorage.load(this, filename);

            // the file load may be cancelled while reading the file; a failed one is an error
            if (playlistStorage.isFailed())
                this.setStatus(ERROR_LOADING);
            if (playlistStorage.isCancelled() || playlistStorage.isFailed())
                return null;

            // Example: maxAge 86400000 and a timestamp two days old gives fileAge 172800000, which
            // is more than maxAge, so the status is STALE. A timestamp in the future gives a
            // negative age and is also STALE.
            long fileAge = timeNow - playlistStorage.timestamp;
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                this.setStatus(STALE);
                return null;
            }
            playlist = playlistStorage.readPlaylist(this);
            this.setStatus(FRESH);
            // AudioService hears of the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            this.setStatus(NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusValue = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename sets ERROR_SAVING and broadcasts an error; a
     * null filename leaves out the filename extra.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        this.setStatus(SAVING);
        // Wraps the playlist in a new loader, replacing any loader kept from an earlier load, so a
        // later cancel targets this save.
        playlistStorage = new Playlist.PlaylistLoader(playlist);

        if (playlistStorage == null)
            return;

        try {
            playlistStorage.save(this, filename);
            this.setStatus(SAVED);
            this.broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status goes into the error intent so a receiver can tell which step failed;
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistNotLoaded = new Intent();
        playlistNotLoaded.setAction(BROADCAST_ERROR);
        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            playlistNotLoaded.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistNotLoaded);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        // EXPANDING counts as loading.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        // EXPANDING also counts as saving, because an expand may end in a save.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == SAVING || status == EXPANDING);
    }

    public Audioplayer_1588467389_676fd49aa1_PlaylistManager() {
        // The name given to the IntentService's worker thread.
        super("Audioplayer_1588467389_676fd49aa1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when the status is not SAVING, so an active save is
        // not flagged.
        if (status != SAVING && playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving()))
            playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * IntentService queues intents, so this handles one at a time on its worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // called on background thread
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            this.setStatus(LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing; intents from
            // createLoadIntent always carry 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                this.setStatus(ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked after the load returns, including an expander left from an
            // earlier expand, and is reported as an error with CANCELLED_LOADING.
            if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                this.setStatus(CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Intent playlistLoaded = null;

            // status here is whatever loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                // post a playlist not loaded message
                playlistLoaded = new Intent();
                playlistLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                playlistLoaded.putExtra(EXTRA_STATUS, status.name());
                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistLoaded);
                return;
            }

            // post a playlist loaded message
            playlistLoaded = new Intent();
            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;
            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
            playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(playlistLoaded);
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(EXPANDING);
            int filesResId, titlesResId, trackTypesResId, descriptionsResId;
            boolean saveAfter;
            String filename;
            Playlist playlist = null;
            // Expansion builds on the current playlist; its id goes into the error broadcasts that
            // follow.
            Playlist original = currentPlaylist;

            if(original == null) {
                this.setStatus(ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = original.id;

            // Each id names a string-array resource; an id missing from the intent is read as 0.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            saveAfter = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if(cancelled) {
                this.setStatus(CANCELLED_EXPANDING);
                this.broadcastError(null, original.id);
                return;
            } else if (original != null) {
                Resources res = this.getResources();
                if (res != null) {
                    // The expander gets the original's id and title, so the expanded playlist
                    // keeps the same identity.
                    this.playlistExpander = new Playlist.PlaylistExpander(original.id,
                            original.title);
                    if (this.playlistExpander != null) {
                        String[] resFiles = res.getStringArray(filesResId);
                        String[] resTitles = res.getStringArray(titlesResId);
                        String[] resDescriptions = res.getStringArray(descriptionsResId);
                        String[] resTrackTypes = res.getStringArray(trackTypesResId);
                        // The original's descriptive fields are copied so they carry over to the
                        // expanded playlist.
                        playlistExpander.creator = original.creator;
                        playlistExpander.info = original.info;
                        playlistExpander.annotation = original.annotation;
                        playlistExpander.image = original.image;
                        playlist = playlistExpander.expand(resFiles, resTitles,
                                resDescriptions, resTrackTypes).build();
                    }
                }
            }

            // A cancel from onStartCommand during expand() is reported here, before the null
            // check, as CANCELLED_EXPANDING.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                this.setStatus(CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            if(playlist == null) {
                this.setStatus(ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            // EXPANDED is stored and AudioService is told before the broadcast. A save that
            // follows then moves the status on to SAVING and SAVED or ERROR_SAVING.
            this.setStatus(EXPANDED);
            AudioService.onPlaylistExpanded(playlist);

            if(playlist != null) {
                Intent expandedMessage = new Intent();
                expandedMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                expandedMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedMessage);
            }
            if (saveAfter)
                savePlaylist(playlist, filename);
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(SAVING);
            // Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
     * waiting behind the intent being handled. super still queues the intent, and onHandleIntent's
     * cancel branch then does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // called on UI thread
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
