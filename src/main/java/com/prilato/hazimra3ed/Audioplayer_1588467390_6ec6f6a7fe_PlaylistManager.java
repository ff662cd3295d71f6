/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Cancel intents are handled first in
 * onStartCommand on the main thread, which sets flags and cancels the active loader or expander.
 * Every status change goes through setStatus. It updates the volatile field and mirrors it to
 * SharedPreferences, so the static readStatus helpers can query progress without a service
 * reference. Save and expand both read the static currentPlaylist, so a playlist must be loaded or
 * set with setCurrentPlaylist first.
 */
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager extends IntentService {
	// Actions this service handles.
	private static final String ACTION_LOAD = getPrefix()
			+ "action.LOAD";

	/**
	 * Rebuilds the current playlist from four string-array resources whose IDs arrive as extras.
	 */
	private static final String ACTION_EXPAND = getPrefix()
			+ "action.EXPAND";
	
	private static final String ACTION_SAVE = getPrefix()
			+ "action.SAVE";

    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while a queued load
     * or expand is still running on the worker thread.
     */
    private static final String ACTION_CANCEL = getPrefix()
            + "action.CANCEL";

	private static final String EXTRA_FILENAME =
			"com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME";

	/**
	 * createLoadIntent puts 0, which turns off the staleness check in loadPlaylist. If the extra
	 * is absent, onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  	
  	private static final String EXTRA_FILES_RES_ID =
            "com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
            "com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  	
    /**
     * Carries the status name, so receivers of error and not-loaded broadcasts can tell which
     * operation failed and why.
     */
    public static final String EXTRA_STATUS =
			"com.prilato.hazimra3ed.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =
			"com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance. It is written when a load or expand succeeds
     * and read as the input for save and expand.
     */
    private static Playlist currentPlaylist = null;
  	
    private LocalBroadcastManager broadcastManager = null;
    
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;

    private volatile Playlist.PlaylistExpander expander = null;
    
    /**
     * Set only by a cancel intent. It is checked after a load and before an expansion is built.
     */
    private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 means the saved file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so any component holding a context can ask
	 * without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Yields UNKNOWN when no status has been stored. The preferences name must match the one in
	 * saveStatus. Enum.valueOf throws IllegalArgumentException if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.prilato.hazimra3ed.Audioplayer_1588467390_6ec6f6a7fe.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    /**
     * The name passed to super becomes the worker thread's name.
     */
    public Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager() {
        super("Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager");
    }

    /**
     * Sends the current status, plus the filename and playlist ID only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
        
        broadcast.setAction(getPrefix() + "broadcast.ERROR");
       	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       	
       	broadcast.putExtra(EXTRA_STATUS, status.name());
       	
       	if(filename != null) {
       		broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
        
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcast);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();

    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    public void onDestroy() {
    	// A save in progress is left alone here; only loading or saving loaders outside the SAVING
    	// status, and pending or running expanders, are cancelled.
    	if(status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
	 * loader. Otherwise it replaces the shared loader with a saving one, so onDestroy can see it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if(playlist == null || filename == null ||
                "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	boolean result = false;
    	
    	loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		// A save counts as successful only when PlaylistLoader.save returned without an
		// IOException.
		if(result == true) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
    	}
    	else {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
    
	/**
	 * The field is updated before the preferences, so the in-process value is never behind the
	 * persisted one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.prilato.hazimra3ed.Audioplayer_1588467390_6ec6f6a7fe.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        
        broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");

       	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       	
       	broadcast.putExtra(EXTRA_FILENAME, filename);
        
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns null on cancel, interrupt, stale header or error. A cancel leaves the status at
	 * LOADING; an interrupt sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before loading, so age is measured from when the load started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			boolean cancelledLoad = loader.isCancelled();
			boolean interrupted = loader.isFailed();

			if(cancelledLoad || interrupted) {
				if(interrupted) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			long then = loader.timestamp;
			long age = now - then;
			// Example: maxAge 86400000 with a timestamp 90000000 ms old gives age 90000000, which
			// is greater than maxAge, so the status becomes STALE. A timestamp in the future gives
			// a negative age and is stale too. When maxAge is 0 the check is skipped.
			if(maxAge > 0L && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// The playlist body is read only after the header passed the cancel and age checks.
			// AudioService is told before the broadcast goes out.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	// Static accessor methods.
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getPrefix() {
		return "com.prilato.hazimra3ed.Audioplayer_1588467390_6ec6f6a7fe.PlaylistManager.";
	}

	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			Playlist playlist = null;
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Any cancellation seen after loading overrides the status loadPlaylist set and
				// reports CANCELLED_LOADING instead of a result.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// The receiver reads the STATUS extra to learn the reason: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_EXPAND.equals(action)) {
			// EXPANDING is stored before the current-playlist check, so a null playlist still
			// passes through this status before ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			String playlistID = null;
			if (playlist != null) {
				playlistID = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,
					0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
					0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: an empty filename forces false. A null filename still takes the extra, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding =
					"".equals(filename)
							? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander keeps the playlist ID and title. The creator, info, annotation
					// and image are copied from the current playlist before expand receives the
					// four resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

					if (expander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources
								.getStringArray(descriptionsResID);
						String[] trackTypes = resources
								.getStringArray(trackTypesResID);
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.image = playlist.image;
						playlist = expander.expand(files, titles, descriptions,
								trackTypes)
								.build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}

			// Cancellation is checked before success, so a cancelled expansion is never reported
			// as EXPANDED.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist, as the broadcast and currentPlaylist do.
				AudioService.onPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			// The broadcast replaces currentPlaylist with the expanded one before the optional
			// save, so later saves and expands use the expanded playlist.
			if (playlist != null) {
				broadcastPlaylistExpanded(playlist);
			}
			if (saveAfterExpanding == true) {
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Assigns currentPlaylist before sending, so receivers calling getCurrentPlaylist get this
	 * playlist; only its ID travels in the intent.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();

		broadcast.setAction(getPrefix()
				+ "broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Like the expanded broadcast, it sets currentPlaylist first and sends only the filename and
	 * playlist ID.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		
		broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager.currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status extra tells receivers why no playlist came back, such as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
       
        broadcast.setAction(getPrefix()
        		+ "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);            
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcast);
	}
}
