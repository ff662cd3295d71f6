/*
 * Runs playlist work on the IntentService worker thread. A load reads a file through a
 * PlaylistLoader and may reject it as stale, an expand builds a new playlist from string-array
 * resources through a PlaylistExpander, and a save writes the shared playlist back to a file.
 * Results reach the app only as local broadcasts carrying a file name, playlist id or status name.
 * Each status change is kept in a field and committed to private SharedPreferences, so the static
 * helpers can read it from any context. Expand and save work on the static current playlist, so a
 * load or setCurrentPlaylist must come first, while cancel requests are handled on the main thread
 * in onStartCommand.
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

// Loads, expands and saves playlists in the background and reports the results through local broadcasts.
public class Audioplayer_1588467389_a9437be3f7_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError reports this field, so callers set
	 * the status before broadcasting. It is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; expand and save read it, and successful loads
	 * and expands replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader and expander in use are kept in fields so the main thread can cancel them;
	 * readers copy them to a local first because the worker thread may replace them at any time.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never reset, so once a cancel arrives every later load or
	 * expand on this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;  //local broadcast manager
	static final String ACTION_LOAD = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.prilato.hazimra3ed.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID";

	static Intent createLoadIntent(Context context, String fileName)
	{	Intent intent=new Intent(ACTION_LOAD, null, context, Audioplayer_1588467389_a9437be3f7_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME,fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAge > 0; a load intent without this extra uses one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	public Audioplayer_1588467389_a9437be3f7_PlaylistManager()
	{
		super("Audioplayer_1588467389_a9437be3f7_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// stop a running load and expansion
				Playlist.PlaylistLoader loader = playlistLoader;
				if (loader != null) {
					loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				Playlist.PlaylistExpander expander = playlistExpander;
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service whatever else was started, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a save in progress is not cancelled
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader loader = playlistLoader;
			if (loader != null) {
				// Only a loader still loading or saving is flagged; a finished one is left as it
				// is.
				if (loader.isLoading() || loader.isSaving()) {
					loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		Playlist.PlaylistExpander expander = playlistExpander;
		if (expander != null) {
			// Likewise only an expander that is pending or running is cancelled.
			if (expander.isPending() || expander.isRunning()) {

				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms, one day, applies only when the extra is absent;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAge);
				}
				else {
					// we cannot load a null or empty file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
				// The expander checked here is the one left from an earlier expand on this
				// instance, if any, so its cancel also aborts this load. Any cancel drops the
				// result, even a playlist that did load.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName,null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent intentResponse = new Intent();
						intentResponse.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						intentResponse.addCategory(Intent.CATEGORY_DEFAULT);

						// The loaded playlist becomes the shared one only on success; a failed or
						// cancelled load keeps the previous one.
						currentPlaylist = playlist;   // shared playlist
						intentResponse.putExtra(EXTRA_FILENAME, fileName);
						intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentResponse);
					}
					return;
				}
				// Reached when no playlist came back, for example with status STALE, NOT_FOUND or
				// ERROR_LOADING, which receivers read from EXTRA_STATUS.
				Intent intentResponse = new Intent();
				intentResponse.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
				intentResponse.putExtra(EXTRA_STATUS, status.name());
				intentResponse.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intentResponse);
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist,newPlaylist;
				if (playlist != null) {
					// Kept so the error broadcasts below can name the source playlist even when
					// expansion produced nothing.
					String playlistID = playlist.id;
					// Each id must name a string-array resource; the 0 default used for a missing
					// extra names none.
					int filesID = intent.getIntExtra(EXTRA_FILES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null file name passes this test, because "".equals(null) is false, so
					// saveAfterExpanding can be true with no name; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
					}
					else if(playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so onStartCommand can cancel
							// it mid-run.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (playlistExpander != null) {
								String[] fileNames = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								fileNames = res.getStringArray(filesID);
								titles = res.getStringArray(titlesID);
								descriptions = res.getStringArray(descriptionsID);
								trackTypes = res.getStringArray(trackTypesID);
								// The source playlist's metadata is copied so the built playlist
								// keeps it; the four arrays supply only the tracks.
								playlistExpander.creator = playlist.creator;
								playlistExpander.info = playlist.info;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.image = playlist.image;
								newPlaylist = playlistExpander.expand(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancelled expansion is reported as cancelled
					// even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// execution was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistID);
					}
					else if(newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast and before the shared playlist
						// is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent intentResponse = new Intent();
							intentResponse.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intentResponse.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(intentResponse);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// receivers get EXPANDED first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							// save the expanded playlist when requested
							savePlaylist(newPlaylist, fileName);
						}
					}
					// a cancel before expanding is reported above
					else if (!cancelled) {   // expanding did not produce a playlist

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistID);
					}
				}
				else {   // currentPlaylist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// onDestroy relies on SAVING to leave the loader alone; savePlaylist sets it again
				// once its checks pass.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, fileName);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished, the file was not stale and readPlaylist
	 * ran; all other paths return null with the status set to say why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Stored in the field before loading, so a cancel from the main thread can reach it.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this,fileName);
				// If the loader ends cancelled, null is returned and the status stays LOADING; if
				// it ends failed, the status is ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long lastUpdate = playlistLoader.timestamp;
					long age = now - lastUpdate;
					// Example: maxAge 86400000 and a file saved 25 hours ago give age 90000000,
					// so STALE; a negative age means a saved time after now. A stale
					// playlist is never read.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// the file is too old or its time lies in the future
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.isFailed()) {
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
	 * Each path ends in exactly one broadcast: SAVED on success, or ERROR with ERROR_SAVING for a
	 * null playlist, a null or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}
	
	/**
	 * Shared prefix of the ACTION_ and BROADCAST_ACTION_ strings only; the extra keys use a
	 * shorter prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any service instance, and
	 * returns UNKNOWN if none was saved. valueOf throws if the stored name is not a constant of
	 * PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// >> Persistence support for current status: >>>>>>>>>>>>>>>>>>>>>>>
		SharedPreferences playlistManagerPreferences;
		playlistManagerPreferences = ctx.getSharedPreferences("com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			if (playlistManagerPreferences.contains("STATUS")) {
				String statusName = playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		// << Persistence support for current status: <<<<<<<<<<<<<<<<<<<<<<<
		return result;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * The field and the preference are updated together, so broadcasts and getStatus agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences playlistManagerPreferences;
		SharedPreferences.Editor editor;
		playlistManagerPreferences = getSharedPreferences("com.prilato.hazimra3ed.Audioplayer_1588467389_a9437be3f7.PlaylistManager", MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			editor = playlistManagerPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() blocks until written, so the value is stored before the broadcast that
				// usually follows; setStatus is called only from onHandleIntent and its helpers,
				// which run on the worker thread.
				editor.commit();
			}
		}
	}


	private void broadcastPlaylistSaved(String fileName)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Required to receive this local broadcast!
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The status name is always included, but the file name and playlist id only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String fileName, String playlistID)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);  // Required to receive this local broadcast!
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName!=null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID!=null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		// Broadcasts the Intent to receivers in this app.
		broadcastManager.sendBroadcast(localIntent);
	}
}
