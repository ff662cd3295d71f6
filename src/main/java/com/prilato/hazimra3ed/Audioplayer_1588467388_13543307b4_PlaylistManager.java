/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can query progress from any ContextWrapper without the service instance. A static
 * currentPlaylist is shared: a load or expansion replaces it, a save writes it out, and callers
 * can set it directly. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the worker and the active loader or expander.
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
 * PlaylistManager is an IntentService that loads, saves and expands a Playlist
 * on a background thread.
 */
public class Audioplayer_1588467388_13543307b4_PlaylistManager extends IntentService {
	/**
	 * Shared root for both the request actions and the broadcast actions; getActionPrefix exposes
	 * it to other classes.
	 */
	public static final String ACTION_PREFIX = "com.prilato.hazimra3ed.Audioplayer_1588467388_13543307b4.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Extras use a different root from the actions, so receivers must use these constants rather
	 * than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.prilato.hazimra3ed.PlaylistManager.extra.";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries the status name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance within the process; expansion reads it and both
	 * load and expansion replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and save; onDestroy and cancel requests mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The in-memory copy is what broadcasts report, while the preferences hold the copy the static
	 * helpers read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
	 * rely on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588467388_13543307b4_PlaylistManager() {
		// The name passed to super names the worker thread.
		super(Audioplayer_1588467388_13543307b4_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467388_13543307b4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check, so a load started by this intent accepts a saved
		// playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Loads the currently selected playlist, checking for staleness.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// load the playlist on the current thread
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader sets no status here; onHandleIntent sees the cancel and
				// reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from before load, so time spent reading doesn't count.
					// For example, saved at 1000 and started at 5000 gives an age of 4000.
					final long age = start - loader.timestamp;
					// With a limit of 86400000 and an age of 4000 the playlist is FRESH; a
					// negative age, where the saved timestamp is after start, is STALE unless the
					// limit is zero or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast, which onHandleIntent
						// sends after this returns.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		// Null on stale, failed, missing or cancelled loads; the caller tells these apart through
		// the status and cancel flags.
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Same preferences file and key as saveStatusPref; the two must stay in step.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.prilato.hazimra3ed.Audioplayer_1588467388_13543307b4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored text must be the name of a PlaylistStatus constant, since valueOf accepts
			// nothing else.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					playlistStatus.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return Audioplayer_1588467388_13543307b4_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist selectedPlaylist) {
		Audioplayer_1588467388_13543307b4_PlaylistManager.currentPlaylist = selectedPlaylist;
	}

	/**
	 * Saves the playlist into a file on internal storage with the supplied
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Null and empty filenames are both rejected; broadcastError then omits a null filename
		// from the intent.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// save the playlist on the current thread
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted immediately so the static helpers see it.
		saveStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(final String name, final PlaylistStatus playlistStatus) {
		final SharedPreferences prefs = getSharedPreferences(
				"com.prilato.hazimra3ed.Audioplayer_1588467388_13543307b4.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, playlistStatus.name());
				// commit writes synchronously, so the status is on disk before the next step runs.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audioplayer_1588467388_13543307b4_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so receivers learn the cause from this
		// extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if the PlaylistExpander is expanding the playlist, otherwise
	 *         false
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		isExpanding = playlistStatus == PlaylistStatus.EXPANDING;
		return isExpanding;
	}

	/**
	 * @return true if the Playlist is being loaded or expanded, otherwise false
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		isLoadingOrExpanding = (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	/**
	 * @return true if the Playlist is being saved or expanded, otherwise false
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		final PlaylistStatus playlistStatus = getStatus(contextWrapper);
		isSavingOrExpanding = (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish so the file is written out in full; in any
		// other status a loading or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent; createLoadIntent always
				// supplies zero.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a cancel can arrive while loadPlaylist runs,
					// and a cancel wins over any playlist it returned.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// signal that the playlist has been loaded
						if (playlist != null) {
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						// playlist not loaded so signal this
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Reports the status loadPlaylist left behind, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = Audioplayer_1588467388_13543307b4_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (current != null) {
					playlistId = current.id;
					// The four resource ids default to 0, which getStringArray cannot resolve and
					// answers with Resources.NotFoundException, so callers must supply all four.
					final int selectableTracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING; an empty one skips saving altogether.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
					} else if (current != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Metadata of the current playlist is copied onto the expander so the
							// built playlist keeps it.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(selectableTracksResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;
								// expand the playlist on the current thread
								playlist = expander.expand(filenames,
										titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A cancel during expansion is reported as CANCELLED_EXPANDING even when a
					// playlist was built.
					if (expander != null && expander.isCancelled()) {
						// expanding was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// signal that the playlist has been expanded
						if (playlist != null) {
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, as in the load path.
							currentPlaylist = playlist;
							playlistNotLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
						// if we're meant to save the playlist then do so on this
						// background thread
						if (saveAfterExpanding) {
							// Runs after the expanded broadcast; the status then moves to SAVING
							// and ends as SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) { // a cancel before expansion is reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy; the intent is still queued afterwards and does nothing
		// in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
