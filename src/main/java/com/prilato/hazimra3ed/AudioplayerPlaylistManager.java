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

/** IntentService for loading, expanding and saving playlists. */
public class AudioplayerPlaylistManager extends IntentService
{
	/** (non-API) Filename extra. */
	static final String FILENAME_EXTRA =
		"com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME";

	/** (non-API) Current playlist. */
	private static Playlist currentPlaylist;

	/** Default maximum age of the cached playlist (one day). Used when the intent
	 * specifies no value. */
	private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 24L*3600L*1000L;

	/** The current status, also persisted in the preferences. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Non-API status extra. */
	private static final String
		STATUS_EXTRA = "com.prilato.hazimra3ed.PlaylistManager.extra.STATUS";

	/** The current playlist loader instance. Can be cancelled. */
	private volatile Playlist.PlaylistLoader mLoader;

	/** The current playlist expander instance. Can be cancelled. */
	private volatile Playlist.PlaylistExpander mExpander;

	/** Local broadcast manager instance. Needed to notify status. */
	private LocalBroadcastManager mBroadcastManager;

	/** Signal the PlaylistManager to stop working as soon as possible. */
	private volatile boolean mCancelled;

	/** Non-API extra. */
	private static final String
		PLAYLIST_ID_EXTRA = "com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID";

	/** Non-API broadcast. */
	private static final String PLAYLIST_EXPANDED_BROADCAST =
		"com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Non-API action extra. */
	private static final String
		FILES_RES_ID_EXTRA = "com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID";

	/** Non-API action extra. */
	private static final String
		TITLES_RES_ID_EXTRA = "com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID";

	/** Non-API action extra. */
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		"com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Non-API action extra. */
	private static final String TRACK_TYPES_RES_ID_EXTRA =
		"com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Non-API action extra. */
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		"com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Non-API broadcast. */
	private static final String PLAYLIST_SAVED_BROADCAST =
		"com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Non-API broadcast. */
	static final String
		PLAYLIST_LOADED_BROADCAST = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Non-API broadcast. */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
		"com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Non-API broadcast. */
	private static final String
		ERROR_BROADCAST = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.broadcast.ERROR";

	/** Non-API action. */
	private static final String
		CANCEL_ACTION = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.action.CANCEL";

	/** Maximum age extra for the cached playlist. */
	private static final String
		MAX_AGE_IN_MILLISECS_EXTRA = "com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Non-API action. */
	private static final String
		EXPAND_ACTION = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.action.EXPAND";

	/** Non-API action. */
	private static final String
		SAVE_ACTION = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.action.SAVE";

	/** Non-API action. */
	private static final String
		LOAD_ACTION = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager.action.LOAD";

	/** Non-API preferences. (Used for persting status between sessions) */
	private static final String PERSISTENCE_STORE = "com.prilato.hazimra3ed.Audioplayer_1588467388_b50274dea4.PlaylistManager";

	/** Non-API preference. (Used for persting status) */
	private static final String
		STATUS_KEY = "STATUS";

	/** Non-API intent factory. */
	static Intent newLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the age check in loadPlaylist, so a cached playlist of any age
		// is accepted.
		Intent cIntent = new Intent(LOAD_ACTION, null,
			context, AudioplayerPlaylistManager.class);
		cIntent.putExtra(FILENAME_EXTRA, filename);
		cIntent.putExtra(MAX_AGE_IN_MILLISECS_EXTRA, 0L);

		return cIntent;
	}

	/** Load a playlist synchronously and persist the resulting status (FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING). Returns null for playlists older than the given maximum
	 * age (if positive), and on errors. */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		this.mLoader = new Playlist.PlaylistLoader();
		long now;

		if (this.mLoader!=null)
		{
			try
			{
				// The time is taken before loading, so the age counts from the start of the load
				// and not from its end.
				now = System.currentTimeMillis();
				this.mLoader.load(this, filename);

				// A cancelled load persists no status here: onHandleIntent reports the
				// cancellation afterwards. A failed one is an ERROR_LOADING.
				if (this.mLoader.isCancelled() || this.mLoader.isFailed())
				{
					if (this.mLoader.isFailed())
					{
						this.updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: a file stamped 90,000,000 ms before now has age 90,000,000. That
				// exceeds the one-day default of 86,400,000, so it is STALE. A negative age means
				// the clock moved back.
				long age = now - this.mLoader.timestamp;

				if (maxAgeInMillisecs>0 && (age<0 || age>maxAgeInMillisecs))
				{
					// It's either too old or the System time has been set to the past
					// after the cached file was written.
					this.updateStatus(PlaylistStatus.STALE);

					return null;
				}

				playlist = this.mLoader.readPlaylist(this);

				// FRESH is persisted before the audio service is told about the playlist.
				this.updateStatus(PlaylistStatus.FRESH);

				// Notify the audio service of the newly loaded playlist
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first. A missing file maps to NOT_FOUND and not to ERROR_LOADING.
				this.updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/** Non-API static method. Returns PlaylistStatus.UNKNOWN by default. */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PERSISTENCE_STORE,
			MODE_PRIVATE);

		if (preferences!=null && preferences.contains(STATUS_KEY))
		{
			// The stored string must be a PlaylistStatus name, because valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(preferences.getString(
				STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/** Returns the common prefix of the actions and broadcasts. */
	public static String getActionPrefix()
	{
		// Cuts before "action", keeping the trailing dot. The broadcasts share this prefix, but
		// the extras use a shorter one and do not match it.
		return CANCEL_ACTION.substring(0, CANCEL_ACTION.indexOf("action"));
	}

	/** Sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/** Non-API method for saving the playlist.
	 * Persists the SAVED/ERROR_SAVING status before sending the broadcast, so
	 * that the status is effective when the broadcast is delivered. */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips saving and ends in
		// ERROR_SAVING.
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			this.updateStatus(PlaylistStatus.SAVING);
			this.mLoader = new Playlist.PlaylistLoader(playlist);

			if (this.mLoader==null)
			{
				return;
			}

			try
			{
				this.mLoader.save(this, filename);
				this.updateStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		this.updateStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/** Non-API method used for updating the status. */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		// Uses commit(), which writes synchronously, so readers see the new status once this
		// returns.
		this.persistStatus(STATUS_KEY, status);
	}

	/** Non-API method used for notifying the waiting services that everything went ok. */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);

		mBroadcastManager.sendBroadcast(intent);
	}

	/** Non-API method persisting a single status. */
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = this.getSharedPreferences(
			PERSISTENCE_STORE, MODE_PRIVATE);
		if (preferences!=null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor!=null)
			{
				editor.putString(key, status.name());
				editor.commit();

				return;
			}
		}
	}

	/** Non-API method used for notifying the waiting services that something went wrong. */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name, so callers must update the status before calling this.
		intent.putExtra(STATUS_EXTRA, this.status.name());

		// filename/playlistId are only set if non-null
		if (filename!=null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId!=null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		mBroadcastManager.sendBroadcast(intent);
	}

	/** Returns the current playlist. */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/** Checks whether the persisted status is EXPANDING. */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	/** Checks whether the persisted status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/** Checks whether the persisted status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

    public AudioplayerPlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1588467388_b50274dea4_PlaylistManager");
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
		// Created in onCreate, which runs before any intent is delivered, so every handler can use
		// it.
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Stop a running loader unless the playlist is being saved
		if (this.status!=PlaylistStatus.SAVING && this.mLoader!=null && (this.mLoader.isLoading() ||
			this.mLoader.isSaving()))
		{
			// Cancels the loader by setting its state directly.
			this.mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (this.mExpander!=null && (this.mExpander.isRunning() || this.mExpander.isPending()))
		{
			this.mExpander.cancel();
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent!=null)
		{
	        final String action = intent.getAction();

	        if (LOAD_ACTION.equals(action))
	        {
				// LOADING is persisted first, so isLoadingOrExpanding() is true for the whole
				// load.
				this.updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A missing extra means one day. newLoadIntent always sends 0, which disables the
				// check.
				final long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_IN_MILLISECS_EXTRA,
					DEFAULT_MAX_AGE_IN_MILLISECS);

				if (filename==null || "".equals(filename))
				{
					this.updateStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				Playlist playlist = this.loadPlaylist(filename, maxAgeInMillisecs);
				// Report a cancellation requested while loading
				if (this.mCancelled || (this.mLoader!=null && this.mLoader.isCancelled()) ||
					this.mExpander!=null && this.mExpander.isCancelled())
				{
					// Cancellation wins even over a successful load. The playlist is dropped and
					// currentPlaylist stays unchanged.
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}

				if (playlist!=null)
				{
					if (playlist!=null)
					{
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist() see the new playlist.
						Intent iIntent = new Intent();
						iIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						iIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Update the current playlist
						currentPlaylist = playlist;
						iIntent.putExtra(FILENAME_EXTRA, filename);
						iIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

						this.mBroadcastManager.sendBroadcast(iIntent);
					}
				}
				else
				{
					// The status extra tells receivers which outcome loadPlaylist recorded, for
					// example STALE or NOT_FOUND.
					Intent iIntent = new Intent();
					iIntent.setAction(AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
					iIntent.addCategory(Intent.CATEGORY_DEFAULT);
					iIntent.putExtra(STATUS_EXTRA, this.status.name());
					iIntent.putExtra(FILENAME_EXTRA, filename);

					this.mBroadcastManager.sendBroadcast(iIntent);
				}
	        }
			else if (EXPAND_ACTION.equals(action))
            {
				this.updateStatus(PlaylistStatus.EXPANDING);
				// Only the current playlist is expanded
				Playlist source = getCurrentPlaylist();

				if (source!=null)
				{
					final String playlistId = source.id;
					// The resource ids default to 0, which names no resource, so all four extras
					// must be supplied before getStringArray is reached.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving needs the flag and a non-empty filename. A null filename passes this
					// test and then fails in savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						SAVE_AFTER_EXPANDING_EXTRA, false);

					Playlist playlist = null;

					// This is a cancel that arrived before expansion began. No resources are read
					// in that case.
					if (mCancelled)
					{
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
					}
					else if (source!=null)
					{
						Resources resources = getResources();

						if (resources!=null)
						{
							this.mExpander = new Playlist.PlaylistExpander(
								source.id, source.title);
							if (this.mExpander!=null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(
									descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist inherits the source metadata. The id and
								// title come through the constructor.
								this.mExpander.creator = source.creator;
								this.mExpander.info = source.info;
								this.mExpander.annotation = source.annotation;
								this.mExpander.image = source.image;

								playlist = this.mExpander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a playlist produced just before cancellation
					// is discarded.
					if (this.mExpander!=null && this.mExpander.isCancelled())
					{
						this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

						this.broadcastError(null, playlistId);
					}
					else if (playlist!=null)
					{
						this.updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist!=null)
						{
							Intent iIntent = new Intent();
							iIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							iIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							iIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

							this.mBroadcastManager.sendBroadcast(iIntent);
						}

						// Saving runs only after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							this.savePlaylist(playlist, filename);
						}
					}
					// A cancel that came before expansion began has been reported above
					else if (!mCancelled)
					{
						this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, null);
				}
            }
            else if (SAVE_ACTION.equals(action))
            {
				// savePlaylist sets SAVING again. With no current playlist it ends in
				// ERROR_SAVING.
				this.updateStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
            }
            // Cancellation is handled in onStartCommand
            else if (CANCEL_ACTION.equals(action))
            {
				// Nothing is left to do here. onStartCommand already flagged cancellation before
				// this intent was queued.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it reaches work already in
		// progress.
		if (intent!=null && CANCEL_ACTION.equals(intent.getAction()))
		{
			this.mCancelled = true;

			if (this.mLoader!=null)
			{
				// Just cancel it
				this.mLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (this.mExpander!=null)
			{
				// Just cancel it
				this.mExpander.cancel();
			}

			// stopSelf() without a start id ends the service even with intents still queued.
			// onDestroy then cancels any expander that is still running.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
