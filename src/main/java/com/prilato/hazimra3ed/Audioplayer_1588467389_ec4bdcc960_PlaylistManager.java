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
 * An IntentService that loads, expands, and saves the audio playlist off of the main thread.
 */
public class Audioplayer_1588467389_ec4bdcc960_PlaylistManager extends IntentService {
	
	// Static variables
	private static final String PACKAGE_NAME = "com.prilato.hazimra3ed.Audioplayer_1588467389_ec4bdcc960";
	/**
	 * Last started operation's status is stored in this preferences file under the key "STATUS".
	 * getStatus reads it from here, so renaming the file loses the stored status.
	 */
	private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	
	// Actions
	private static final String ACTION_LOAD = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.prilato.hazimra3ed.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The current playlist, kept in memory only. It can be reloaded via a new intent for the LOAD action.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread and read or
	 * cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile; 
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Reports status of playlist load, expand, or save.
	 * The status is also saved to persistent storage so the status of the last operation that was started can be tracked.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set once a cancel intent has been received */
	private volatile boolean cancelled;
	
	/** Used to broadcast intents locally in this app */
	private LocalBroadcastManager broadcastManager;


	/**
	 * IntentService gives its worker thread this name.
	 */
	public Audioplayer_1588467389_ec4bdcc960_PlaylistManager() {
		super("Audioplayer_1588467389_ec4bdcc960_PlaylistManager");
	}
	
	/*
	 * INTENT CREATION HELPER METHODS
	 */
	
	/**
	 * Creates an intent to load a playlist. The filename with the playlist to load is passed
	 * as an extra through the intent. As per the superconstructor, 
     * this will create a worker thread and carry the actions on the worker thread.
     * 
     * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1588467389_ec4bdcc960_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. Without this extra,
		// onHandleIntent falls back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/*
	 * ACTIONS TO PERFORM ASYNCHRONOUSLY
	 */
	
	// Business methods
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns null when the load is cancelled or the file is empty, too old, missing or
		// unreadable. Callers tell these cases apart by the status.
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}

		try {
			
			// The time is taken before load(), so time spent loading does not count toward the
			// file's age.
			long timeNow = System.currentTimeMillis();
			playlistFile.load(this, filename);
					
			// A cancelled load sets no status here, so the stored status stays LOADING and null
			// is returned. A failed one returns null as ERROR_LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				// Load playlist details if not cancelled and the load did not fail
				long deltaModifiedAtnowMillis = timeNow - playlistFile.timestamp;
					
				// A max age of 0 or less skips the check. A negative delta means the file was
				// saved in the future and counts as stale. Example: with a max age of
				// 86,400,000 ms, a file saved 90,000,000 ms ago is STALE.
				if ((maxAgeMilliSecs <= 0) || (deltaModifiedAtnowMillis >= 0 && deltaModifiedAtnowMillis <= maxAgeMilliSecs)) {
					// Load playlist if no maximum-age in millisecs has been specified or if file not too old
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
									
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// Do not load playlist if there is a maximum-age and the file is too old or has an invalid saved-time
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			} else if (playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException one, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/*
	 * ALLOWS FOR PERSISTING AND RETRIEVING THE CURRENT STATUS OF PLAYLIST ACTIONS.
	 */
	
	/**
	 * Returns the status of playlist load, expand, or save.
	 * This status is retrieved from persistent storage.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant, so
			// renaming PlaylistStatus constants breaks reading statuses saved earlier.
			returnStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnStatus;		
	}
	
	/**
	 * Every broadcast action starts with this prefix, for example prefix +
	 * "broadcast.PLAYLIST_SAVED". Receivers must use the same prefix.
	 */
	public static final String getActionPrefix() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {    	
				
		if (playlist != null) {
			// save playlist
			if (filename != null && !"".equals(filename)) {

				setStatus(PlaylistStatus.SAVING);
				
				playlistFile = new Playlist.PlaylistLoader(playlist);
				if (playlistFile == null) {
					return;
				}
				try {
					this.playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		}		
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the stored value in step. broadcastError reads the field, so the status
	 * must be set before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;	
		putStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {

		SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// This runs on the worker thread, so the blocking write does not stall the UI, and
				// getStatus sees the new value as soon as setStatus returns.
				editor.commit(); // Synchronous write
			}
		}
    }

	private void broadcastError(String filename, String playlistId) { 
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return NULL if no playlist has been saved, loaded, or expanded, otherwise the currently stored playlist 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/*
	 * HELPER METHODS TO CHECK THE STATE OF THE PLAYLIST MANAGER  
	 */
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}
		
	/**
	 * Reads the stored status, so this reflects the last operation started, not whether a worker
	 * is running now.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * ASYNCHRONOUS LIFE CYCLE
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Clean-up
		
		if ( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading()|| playlistFile.isSaving() )) {
			// onDestroy runs on the main thread while the worker may still be inside the loader.
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Interrupt in-progress loading unless a save is running
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/*
	 * ASYNCHRONOUS OPERATION
	 */
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to once a day
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}		
			
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation is checked only after loading returns. A playlist loaded before the
			// cancel is dropped and not made current.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before sending the broadcast, so receivers
					// calling getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING for
				// a failed or cancelled load.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlistToExpand = Audioplayer_1588467389_ec4bdcc960_PlaylistManager.getCurrentPlaylist();
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistToExpand.id;
			Playlist playlistToSave = null;
			// Each id must name a string-array resource. getStringArray throws
			// Resources.NotFoundException for an id it cannot find, such as the default 0.
			int fileNamesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so saving is still flagged, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveFlaggedForLater = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
			} else if (playlistToExpand != null) {
				Resources res = getResources();
				if (res != null) {
					
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (playlistExpander != null) {
						String[] fileNamesArray = res.getStringArray(fileNamesArrayResId);
						String[] trackTitlesArray = res.getStringArray(trackTitlesArrayResId);
						String[] trackDescArray = res.getStringArray(trackDescriptionsArrayResId);
						String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
						playlistExpander.creator = playlistToExpand.creator;
						playlistExpander.info = playlistToExpand.info;
						playlistExpander.annotation = playlistToExpand.annotation;
						playlistExpander.image = playlistToExpand.image;
						
						playlistToSave = playlistExpander.expand(
								fileNamesArray, 
								trackTitlesArray, 
								trackDescArray, 
								trackTypesArray
								). // returns PlaylistExpander so can chain calls
							build(); // Return expanded playlist
					}
				}
			}
			
			if (this.playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlistToSave != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(playlistToSave);
				
				if (playlistToSave != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one, so a later SAVE writes the
					// expanded tracks.
					setCurrentPlaylist(playlistToSave);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (saveFlaggedForLater) {
					savePlaylist(playlistToSave, filename);
				}
			} else if (!this.cancelled) { // a cancel before expansion is reported above
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			// Intents are handled one at a time in order, so a SAVE queued after an EXPAND saves
			// the expanded playlist.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlistToSave = Audioplayer_1588467389_ec4bdcc960_PlaylistManager.getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}	    
	}
	
    /**
     * This runs on the main thread before the intent is queued, which lets a cancel take effect
     * while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	if (intent != null) {
    		// If a cancel intent is sent through then the service stops immediately, otherwise it continues running until the backlog of intents is cleared
	    	String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action)) {
	    		// The flag stays set for the rest of this service instance, so later LOAD and
	    		// EXPAND intents handled by it report cancellation.
	    		this.cancelled = true;
	    		// Cancel in progress
	    		if (this.playlistFile != null) {
	    			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Interrupt in-progress loading
	    		}
	    		if (this.playlistExpander != null) {
	    			playlistExpander.cancel(); // Interrupt in-progress expansion
	    		}
	    		stopSelf(); // Stop service immediately if it is running, instead of waiting for the end of the IntentService intent queue
	    	}
    	}
    	
    	// Cancel intents are queued as well, and onHandleIntent ignores them.
    	return super.onStartCommand(intent, flags, startId);
    }
}
