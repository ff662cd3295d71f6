package com.prilato.hazimra3ed;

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
 * IntentService: Allows loading, expanding and saving of playlists in the background.
 *
 * Uses the preferences file name = "com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager".
 *
 * Broadcasts:
 *
 * com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager.broadcast.ERROR
 * Action: PlaylistManager.broadcast.ERROR
 * Category: Intent.CATEGORY_DEFAULT
 * Extras:
 * PlaylistManager.extra.STATUS = PlaylistStatus.name()
 * PlaylistManager.extra.FILENAME = "string"
 * PlaylistManager.extra.PLAYLIST_ID = "string"
 *
 * com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * Action: PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * Category: Intent.CATEGORY_DEFAULT
 * Extras:
 * PlaylistManager.extra.PLAYLIST_ID = "string"
 *
 * com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager.broadcast.PLAYLIST_LOADED
 * Action: PlaylistManager.broadcast.PLAYLIST_LOADED
 * Category: Intent.CATEGORY_DEFAULT
 * Extras:
 * PlaylistManager.extra.FILENAME = "string"
 * PlaylistManager.extra.PLAYLIST_ID = "string"
 *
 * com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * Action: PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * Category: Intent.CATEGORY_DEFAULT
 * Extras:
 * PlaylistManager.extra.STATUS = PlaylistStatus.name()
 * PlaylistManager.extra.FILENAME = "string"
 *
 * com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager.broadcast.PLAYLIST_SAVED
 * Action: PlaylistManager.broadcast.PLAYLIST_SAVED
 * Category: Intent.CATEGORY_DEFAULT
 * Extras:
 * PlaylistManager.extra.FILENAME = "string"
 */
public class Audioplayer_1588467384_83155bbef1_PlaylistManager extends IntentService {

    /** Set once a cancel request has been received */
    private volatile boolean cancelled;

    /** The Playlist that is currently loaded in PlaylistManager and memory; Used when saving a playlist */
    private static Playlist currentPlaylist;

    /** The current status of PlaylistManager's task */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The PlaylistLoader that is currently executing; can be cancelled */
    private volatile Playlist.PlaylistLoader loader;

    /** The PlaylistExpander that is currently executing; can be cancelled */
    private volatile Playlist.PlaylistExpander expander;

    /** Intent Broadcast Manager */
    private LocalBroadcastManager broadcastManager;

    /** Preferences file name */
    private static final String PREFS_NAME = "com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager";

    /** Prefix of actions and broadcasts */
    private static final String PREF_FILE = "com.prilato.hazimra3ed.Audioplayer_1588467384_83155bbef1.PlaylistManager.";

    /** Prefix of extras */
    private static final String EXTRA_PREFIX = "com.prilato.hazimra3ed.PlaylistManager.";

    /* Broadcasts */
    private static final String BROADCAST_ERROR = PREF_FILE + "broadcast.ERROR";
    /**
     * Broadcast and action names are built on PREF_FILE, which getPrefix() returns. Extras use
     * EXTRA_PREFIX instead, so receivers must read them through the EXTRA_ constants and not
     * through getPrefix().
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PREF_FILE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREF_FILE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_FILE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREF_FILE + "broadcast.PLAYLIST_EXPANDED";

    /* Actions */
    private static final String ACTION_CANCEL = PREF_FILE + "action.CANCEL";
    /**
     * ACTION_CANCEL is acted on in onStartCommand(); the other actions are processed one at a time
     * in onHandleIntent().
     */
    private static final String ACTION_SAVE = PREF_FILE + "action.SAVE";
    private static final String ACTION_EXPAND = PREF_FILE + "action.EXPAND";
    private static final String ACTION_LOAD = PREF_FILE + "action.LOAD";

    /* Extras: Service-bound Intent type */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * These three are public because broadcast receivers read them. The rest are only put on
     * intents sent to this service.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * If ACTION_LOAD carries no max age, onHandleIntent uses 86400000 ms (24 h). A value of 0 or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /* Preferences Constants */
    private static final String PREF_STATUS = "STATUS";


    /**
     * Static constructor for ACTION_LOAD intents.
     *
     * @param context ApplicationContext
     * @param filename Filename of the playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The filename must be non-null and non-empty, or onHandleIntent sets ERROR_LOADING and
        // sends an error broadcast.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467384_83155bbef1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 accepts a saved version of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Constructor
     */
    public Audioplayer_1588467384_83155bbef1_PlaylistManager() {
        super("Audioplayer_1588467384_83155bbef1_PlaylistManager");
    }

    /**
     * @param filename The filename of the playlist we want to load
     * @param maxAgeMilliseconds The saved version of the selected playlist must have been generated within
     *                           the last <maxAgeMilliseconds> milliseconds from now; otherwise the status
     *                           is set to STALE and null is returned; a value of 0 or less disables this
     *                           check; if not specified in the intent, it defaults to 24 hours
     * @return The loaded Playlist object, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Note: Loading of the given playlist may be cancelled via onStartCommand() or onDestroy()
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // This is read before load(), so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If load() is cancelled, no status is set here and null is returned. The caller
                // then decides between CANCELLED_LOADING and PLAYLIST_NOT_LOADED. A load that fails
                // without throwing is an ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a max age of 86400000, a timestamp 1000 ms old passes. A
                    // timestamp in the future gives a negative age and counts as STALE.
                    long age = now - loader.timestamp;
                    if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before currentPlaylist changes;
                    // sendPlaylistLoadedBroadcast() sets currentPlaylist later.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return The current PlaylistManager status as saved in SharedPreferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN until setStatus() has written a value. A stored name that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusName);
        }
        return value;
    }

    /**
     * @return The prefix used by PlaylistManager's actions and broadcasts
     */
    public static String getPrefix() {
        return PREF_FILE;
    }

    /**
     * @return TRUE if PlaylistManager is currently expanding a playlist; FALSE otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean value = false;
        // This reports the last status written by setStatus(), not whether the service is running.
        PlaylistStatus status = getStatus(context);
        if ((status != null) && (status == PlaylistStatus.EXPANDING)) {
            value = true;
        }
        return value;
    }

    /**
     * @return TRUE if PlaylistManager is currently loading or expanding a playlist; FALSE otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean value = false;
        PlaylistStatus status = getStatus(context);
        if ((status != null) && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))) {
            value = true;
        }
        return value;
    }

    /**
     * @return TRUE if PlaylistManager is currently saving or expanding a playlist; FALSE otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean value = false;
        PlaylistStatus status = getStatus(context);
        if ((status != null) && ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))) {
            value = true;
        }
        return value;
    }

    /** Sets the playlist held in memory by PlaylistManager */
    static void setCurrentPlaylist(Playlist playlist) {
        // The playlist is static and shared across service instances. The loaded and expanded
        // broadcasts also replace it, and ACTION_SAVE and ACTION_EXPAND read it.
        currentPlaylist = playlist;
    }

    /**
     * @return The currently loaded Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves a playlist object to disk
     *
     * @param playlist The playlist object will be saved to the specified filename
     * @param filename The filename used for the save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field, so a cancel in onStartCommand() also reaches a
            // running save. onDestroy() leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // The success path returns early, so the error status below only happens after a
                // failure.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; sendErrorBroadcast() then leaves out the extra.
        sendErrorBroadcast(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread. Cancel flags are set on the main thread in
        // onStartCommand(), which is why those fields are volatile.
        if (intent != null) {
            final String action = intent.getAction();

            // Load playlist
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so isLoadingOrExpanding() is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check if loading was cancelled during loadPlaylist()
                    if (cancelled || (loader != null) && loader.isCancelled()
                            || (expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            sendPlaylistLoadedBroadcast(playlist, filename);
                        } else {
                            sendPlaylistNotLoadedBroadcast(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            // Expand playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is copied to a local because sendPlaylistExpandedBroadcast()
                // replaces it with the expanded playlist.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String existingPlaylistID = existingPlaylist.id;
                    // A missing extra defaults to 0, which is never a valid resource ID, so
                    // getStringArray() would throw Resources.NotFoundException.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than "". A null filename
                    // passes this test, but savePlaylist() then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // Check if expanding was cancelled before PlaylistExpander was created
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, existingPlaylist.id);
                    } else {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Expand the playlist
                                expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                                        existingPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    expander.creator = existingPlaylist.creator;
                                    expander.info = existingPlaylist.info;
                                    expander.annotation = existingPlaylist.annotation;
                                    expander.image = existingPlaylist.image;
                                    expandedPlaylist = expander.expand(files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // Check if expanding was cancelled during expansion
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, existingPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // currentPlaylist becomes the expanded one in the next call.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        sendPlaylistExpandedBroadcast(expandedPlaylist);

                        // The save runs after EXPANDED is broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) { // a cancel before expansion is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, existingPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            // Save playlist
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again. It saves whichever playlist the last load,
                // expand or setCurrentPlaylist() left in currentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            // Cancelling is handled in onStartCommand()
            else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Loads are cancelled by setting the loader state
        // directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. onHandleIntent() runs queued intents one at a
        // time and would only see the cancel after the current task ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel all pending work
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the PlaylistManager task status to SharedPreferences.
     *
     * @param status Status of current PlaylistManager task
     */
    private void setStatus(PlaylistStatus status) {
        // Broadcasts read this.status, so the status must be set before sending any broadcast.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Saves the current status in SharedPreferences
     *
     * @param key Status keyword used in SharedPreferences
     * @param status Status of current PlaylistManager task
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so getStatus() called from elsewhere sees the new
                // value as soon as this returns.
                ed.commit();
            }
        }
    }

    /**
     * Sends a broadcast to indicate that a playlist has been expanded
     *
     * @param playlist Used to access playlist ID# for status updating
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sending this broadcast also makes the expanded playlist the current one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sends a broadcast to indicate that an error has occurred
     *
     * @param filename If a filename was associated with the error, this value should be set; otherwise,
     *                 it may be null
     * @param playlistID If an error occurred while working with a Playlist object, the playlist's ID can
     *                   be passed in; otherwise, it may be null
     */
    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that a Playlist has been successfully saved to disk
     *
     * @param filename Filename used when saving the playlist
     */
    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that a Playlist has been successfully loaded from disk
     *
     * @param filename Filename used during loading
     */
    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a broadcast to indicate that a Playlist could not be loaded from disk
     *
     * @param filename Filename used during loading
     */
    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
        // ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
