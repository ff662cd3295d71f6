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
 * An {@link IntentService} subclass for handling playlist loading, playlist
 * expanding and playlist saving requests as a background task so they can be
 * processed in sequence.
 * <p>
 * The operations are selected by setting the <code>action</code> property of
 * the calling intent to one of the following:
 * {@link #ACTION_LOAD ACTION_LOAD},
 * {@link #ACTION_SAVE ACTION_SAVE},
 * {@link #ACTION_EXPAND ACTION_EXPAND}, or
 * {@link #ACTION_CANCEL ACTION_CANCEL}.
 * <p>
 * The {@link #ACTION_LOAD ACTION_LOAD} and {@link #ACTION_SAVE ACTION_SAVE}
 * operations also require the caller to provide a "filename" string argument under
 * {@link #EXTRA_FILENAME EXTRA_FILENAME}, containing the path to the file from
 * which we should load the playlist, or to which we should save the playlist
 * (respectively).
 * <p>
 * The {@link #ACTION_EXPAND ACTION_EXPAND} operation expands the current in-memory
 * playlist using the string array resources passed under
 * {@link #EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID},
 * {@link #EXTRA_TITLES_RES_ID EXTRA_TITLES_RES_ID},
 * {@link #EXTRA_DESCRIPTIONS_RES_ID EXTRA_DESCRIPTIONS_RES_ID} and
 * {@link #EXTRA_TRACK_TYPES_RES_ID EXTRA_TRACK_TYPES_RES_ID}.
 * <p>
 * The {@link #ACTION_CANCEL ACTION_CANCEL} operation cancels any running operation
 * and stops the service.
 *
 * @see AudioItem
 * @see IntentService
 */
public class Audioplayer_1588467388_a9b488402e_PlaylistManager extends IntentService
{
	/**
	 * The prefix for all the intents and broadcasts associated with this service.
	 */
	private static final String ACTION_PREFIX = "com.prilato.hazimra3ed.Audioplayer_1588467388_a9b488402e.PlaylistManager.";

	/**
	 * Action code for loading a playlist.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action code for saving a playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action code for cancelling running operations.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Action code for expanding the current playlist from string array resources.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The name of the shared preference (config file) that will be used
	 * to store the exit status, so that it can be read synchronously.
	 */
	private static final String PREF_FILE = "com.prilato.hazimra3ed.Audioplayer_1588467388_a9b488402e.PlaylistManager";

	/**
	 * Parameter for a filename.
	 */
	public static final String EXTRA_FILENAME = "com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME";

	/**
	 * Flag for the {@link #ACTION_EXPAND ACTION_EXPAND} action. When set to <code>true</code>,
	 * the playlist is saved to disk immediately after expanding it.  Default value: <code>false</code>.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Parameter for a maximum playlist age, in milliseconds,
	 * beyond which the loaded playlist is deemed stale. A value of 0
	 * disables the check; if absent, one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Parameter: The resource ID of an array of string resources
	 * containing the files corresponding to the entries in a playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Parameter: The resource ID of an array of string resources
	 * containing the titles of the entries in a playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Parameter: The resource ID of an array of string resources
	 * containing the descriptions of the entries in a playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Parameter: The resource ID of an array of string resources
	 * containing the track types of the entries in a playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preference keyword that maps to the last exit status of this service.
	 */
	private static final String PREF_EXIT_STATUS = "STATUS";

	/**
	 * Broadcaster that we use to report back when the playlist is loaded,
	 * expanded, saved, or fails.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Broadcast message sent out once a playlist has been successfully loaded.
	 */
	public static final String NOTIFY_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast message sent out once a playlist has been successfully expanded.
	 */
	public static final String NOTIFY_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast message sent out when a playlist fails to load (e.g. if the file is missing).
	 */
	public static final String NOTIFY_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast message sent out when an error occurs (e.g. during loading,
	 * or during expanding, or during saving).  The status at the time of the
	 * error can be read under {@link #PARAM_PLAYLIST_STATUS PARAM_PLAYLIST_STATUS}.
	 */
	public static final String NOTIFY_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Broadcast message sent out when a playlist has been successfully saved.
	 */
	public static final String NOTIFY_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * String parameter: The name of the current status (e.g. "LOADING", "NOT_FOUND").
	 */
	public static final String PARAM_PLAYLIST_STATUS = "com.prilato.hazimra3ed.PlaylistManager.extra.STATUS";

	/**
	 * Parameter: Unique identifier for a specific playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Static (in-memory) copy of the current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status.  Defaults to {@link PlaylistStatus#UNKNOWN UNKNOWN}.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Loader used by the current load or save operation, if any.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Expander used by the current expand operation, if any.
	 */
	private volatile Playlist.PlaylistExpander builder;

	/**
	 * Flag set when the {@link #ACTION_CANCEL ACTION_CANCEL} operation
	 * is processed.  When this flag is set to <code>true</code>,
	 * {@link #ACTION_LOAD ACTION_LOAD} and {@link #ACTION_EXPAND ACTION_EXPAND}
	 * requests end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the IntentService.
	 */
	public Audioplayer_1588467388_a9b488402e_PlaylistManager()
	{
		super( "Audioplayer_1588467388_a9b488402e_PlaylistManager" );

		// Only the in-memory status starts as UNKNOWN. The persisted value read by readStatus
		// keeps whatever an earlier instance last wrote.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that can be used to load a playlist from a file.
	 *
	 * @param context the {@link Context Context} in which we're running.
	 * @param filename the full string path of the file containing the "to be loaded" playlist.
	 * @return an {@link Intent Intent} that can be used to load a playlist.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		// Explicit component intent, so only this service receives it.
		Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1588467388_a9b488402e_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A max age of 0 turns the staleness check off, so loads started through this helper never
		// end as STALE. An intent without this extra gets the 24-hour default in onHandleIntent
		// instead.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * The default implementation of {@link IntentService IntentService} doesn't
	 * cancel currently running operations when the (intent) service is deleted.
	 * We override this default behavior and issue an explicit cancellation of
	 * any running operations (except a running save).
	 */
	@Override
	public void onDestroy()
	{
		// A running save is left alone, and only loads and expands are cancelled here. This relies
		// on savePlaylist setting SAVING before it creates its loader.
		if ( this.status != PlaylistStatus.SAVING )
		{
			if ( this.loader != null && ( this.loader.isLoading() || this.loader.isSaving() ) )
			{
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Only a builder that is still running or pending is cancelled. A finished builder keeps
		// its state, so onHandleIntent still sees its real result.
		if ( this.builder != null )
		{
			if ( this.builder.isRunning() || this.builder.isPending() )
			{
				this.builder.cancel();
			}
		}

		// The cancellation flags are set before the base class shuts down its worker.
		super.onDestroy();
	}

	/**
	 * Loads a serialized playlist from storage.
	 *
	 * @param filename the full string path of the file containing the playlist.
	 * @param maxAgeMillisecs maximum age of the (encoded) playlist in milliseconds; 0 disables the check.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		// Each load replaces the loader field, so onStartCommand and onDestroy always cancel the
		// most recent operation.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if ( this.loader != null )
		{
			try
			{
				// The time is taken before reading the file, so the time spent loading does not
				// count toward the playlist's age.
				final long now = System.currentTimeMillis();
				// Check the age of the encoded playlist: if it's older than "maxAgeMillisecs", then
				// return "stale".
				this.loader.load( this, filename );
				// A cancelled load returns null and sets no status here. One that fails without
				// throwing returns null as ERROR_LOADING.
				if ( !this.loader.isCancelled() && !this.loader.isFailed() )
				{
					long ageOfData = now - this.loader.timestamp;
					// Example: with maxAge 86,400,000 (24h) and a timestamp 90,000,000 ms old, the
					// playlist is STALE. A timestamp in the future gives a negative age and is
					// also treated as STALE.
					if ( maxAgeMillisecs > 0 && ( ageOfData < 0 || ageOfData > maxAgeMillisecs ) )
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}

					// The playlist was loaded, and is up to date.
					playlist = this.loader.readPlaylist( this );
					setStatus( PlaylistStatus.FRESH );

					// The audio service is told before onHandleIntent sends the LOADED broadcast
					// and updates currentPlaylist.
					AudioService.onPlaylistLoaded( playlist );
				}
				else if ( this.loader.isFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e )
			{
				// Missing file.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				// Error during load.
				e.printStackTrace();
				// The FileNotFoundException catch must stay before this one. It is a subclass of
				// IOException, and Java rejects the reverse order.
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		// Null covers missing, stale, unreadable and cancelled loads. The status set above tells
		// them apart.
		return playlist;
	}

	/**
	 * Reads the last persisted status of this service, so the caller can tell
	 * whether a playlist is loading, expanding, saving, etc.
	 *
	 * @param context the {@link Context Context} in the context of which we're running.
	 * @return the service's last exit status, or {@link PlaylistStatus#UNKNOWN UNKNOWN} if not stored.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE. Reading the preference file lets any component query the status
		// without binding to the service.
		SharedPreferences prefs = context.getSharedPreferences( PREF_FILE, 0 );
		if ( prefs != null )
		{
			if ( prefs.contains( PREF_EXIT_STATUS ) )
				status = PlaylistStatus.valueOf( prefs.getString( PREF_EXIT_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	/**
	 * Get the prefix for all the actions of this service.
	 * See <code>ACTION_xxx</code> constants here for a complete list of actions.
	 *
	 * @return the prefix shared among all the actions of this service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the in-memory copy of the current playlist.
	 *
	 * @param playlist the current playlist.  Can be <code>null</code>.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to a file.
	 *
	 * @param playlist the {@link Playlist Playlist} to be saved.
	 * @param filename filename to save the playlist to (cannot be <code>null</code> or empty).
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		// A null or empty filename, or no playlist, reports ERROR_SAVING without touching storage.
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}

		// SAVING is set before the loader exists, so onDestroy will not cancel this save at any
		// point.
		setStatus( PlaylistStatus.SAVING );
		this.loader = new Playlist.PlaylistLoader( playlist );
		if ( loader == null )
			return;

		try
		{
			this.loader.save( this, filename );
			// SAVED is reached only when save returns without throwing.
			setStatus( PlaylistStatus.SAVED );
			broadcastPlaylistSaved( filename );
			return;
		}
		catch ( IOException e )
		{
			// Error during save.
			e.printStackTrace();
		}

		// If we end up here, something went wrong...
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * Updates the status of this service and persists it in the
	 * Shared Preferences, so it can be read later.
	 *
	 * @param status the new status.
	 *
	 * @see #readStatus(ContextWrapper)
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		// Every transition is persisted, including in-progress ones such as LOADING. If the
		// process dies mid-operation, readStatus keeps returning that in-progress value.
		persistStatus( PREF_EXIT_STATUS, status );
	}

	/**
	 * Send out a "Playlist Saved" broadcast to let any concerned parties know that
	 * the current playlist was successfully saved to disk.
	 *
	 * @param filename the file the playlist was saved to.
	 */
	private void broadcastPlaylistSaved( String filename )
	{
		Intent intent = new Intent();
		intent.setAction( NOTIFY_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		this.broadcaster.sendBroadcast( intent );
	}

	/**
	 * Saves the playlist status to the Shared Preferences.
	 *
	 * @param key the key for the value to be stored.
	 * @param value the status to be associated with the specified key.
	 */
	private void persistStatus( String key, PlaylistStatus value )
	{
		SharedPreferences prefs = getSharedPreferences( PREF_FILE, 0 );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( key, value.name() );
				// commit writes synchronously on the worker thread, so the status is stored before
				// the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error, together with the current status.
	 *
	 * @param filename the name of the playlist file, if applicable.
	 * @param playlistId the identifier of the current playlist, if applicable.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent intent = new Intent();
		intent.setAction( NOTIFY_PLAYLIST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// Receivers use the status name to tell failures apart, e.g. ERROR_SAVING versus
		// CANCELLED_LOADING.
		intent.putExtra( PARAM_PLAYLIST_STATUS, this.status.name() );
		if ( filename != null )
			intent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		this.broadcaster.sendBroadcast( intent );
	}

	/**
	 * Accessor: Gets the current playlist, if any.
	 *
	 * @return the current playlist, or <code>null</code> if none was loaded yet.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Checks whether the playlist is expanding.
	 *
	 * @param context the {@link Context Context} in which we're running.
	 *
	 * @return <code>true</code> if the playlist is in the process of expanding.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		// These checks read the persisted status, so they still answer after the service has
		// stopped.
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the playlist is loading or expanding.
	 *
	 * @param context the {@link Context Context} in which we're running.
	 *
	 * @return <code>true</code> if the playlist is either in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether the playlist is saving or expanding.
	 *
	 * @param context the {@link Context Context} in which we're running.
	 *
	 * @return <code>true</code> if the playlist is either in the process of saving or expanding.
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Obtains the local broadcast manager used to report results.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// All broadcasts use this instance. It is set here, before any intent reaches
		// onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Handle the playlist requests in the background.
	 *
	 * @param intent containing the instructions passed through the action (e.g. {@link #ACTION_LOAD ACTION_LOAD}).
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				// LOADING is persisted before the filename is validated. An invalid filename then
				// overwrites it with ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// 86,400,000 ms is 24h. An explicit 0 disables the age check.
				final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );	// Default: 24h.
				if ( filename == null || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				else
				{
					Audioplayer_1588467388_a9b488402e_PlaylistManager_load:
					{
					}
					Playlist playlist = loadPlaylist( filename, maxAge );
					// Check whether the operation was cancelled while loading.
					if ( cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.builder != null && this.builder.isCancelled() ) )
					{
						// Cancellation wins over a successful load: the loaded playlist is dropped
						// and an error is broadcast instead.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						return;
					}
					else if ( playlist != null )
					{
						// We were able to load the playlist from disk.
						if ( playlist != null )
						{
							Intent intent2 = new Intent();
							intent2.setAction( NOTIFY_PLAYLIST_LOADED );
							intent2.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							intent2.putExtra( EXTRA_FILENAME, filename );
							intent2.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							this.broadcaster.sendBroadcast( intent2 );
						}
						return;
					}
					else
					{
						// The playlist could not be loaded (missing, stale or unreadable).
						Intent intent2 = new Intent();
						intent2.setAction( NOTIFY_PLAYLIST_NOT_LOADED );
						intent2.addCategory( Intent.CATEGORY_DEFAULT );
						// The status tells receivers whether the file was missing (NOT_FOUND),
						// STALE, or unreadable (ERROR_LOADING).
						intent2.putExtra( PARAM_PLAYLIST_STATUS, this.status.name() );
						intent2.putExtra( EXTRA_FILENAME, filename );
						this.broadcaster.sendBroadcast( intent2 );
						return;
					}
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// Note: "currentPlaylist" holds the latest playlist in memory.
				Playlist playlist = currentPlaylist;
				// This saves whatever is in memory when the request is handled, not when it was
				// queued.
				savePlaylist( playlist, filename );
				return;
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );
				// This snapshot is used for the whole expand, even if currentPlaylist is replaced
				// meanwhile.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				final String playlistId;

				if ( playlist != null )
				{
					playlistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource ID, so getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( EXTRA_FILENAME );
					// This saves only when the flag is true and the filename is not empty. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !( "".equals( filename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// The flag is checked once before building. Later cancellation arrives through
					// the builder.
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
					}
					else if ( playlist != null )
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// The builder keeps the id and title, and the attributes below, from
							// the existing playlist.
							this.builder = new Playlist.PlaylistExpander( playlist.id, playlist.title );
							if ( this.builder != null )
							{
								// Initialize playlist attributes.
								this.builder.creator = playlist.creator;
								this.builder.info = playlist.info;
								this.builder.annotation = playlist.annotation;
								this.builder.image = playlist.image;

								// Get the arrays of files, titles, descriptions and track types.
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );

								expandedPlaylist = this.builder.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expand never
					// replaces currentPlaylist.
					if ( this.builder != null && this.builder.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}

					if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

						// Notify the audio service.
						AudioService.onPlaylistExpanded( expandedPlaylist );

						if ( expandedPlaylist != null )
						{
							Intent intent2 = new Intent();
							intent2.setAction( NOTIFY_PLAYLIST_EXPANDED );
							intent2.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							intent2.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							this.broadcaster.sendBroadcast( intent2 );
						}

						// The save happens after the EXPANDED broadcast. A failed save sets
						// ERROR_SAVING, but the expanded playlist stays current.
						if ( saveAfterExpanding )
						{
							savePlaylist( expandedPlaylist, filename );
						}
					}
					// A cancel that came before building has been reported above.
					else if ( !cancelled )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
						return;
					}
				}
				else
				{
					// No playlist in memory to expand.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					// No playlist id is sent because there is no playlist in memory.
					broadcastError( null, null );
					return;
				}
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles a "cancel" order as soon as it arrives, before it is queued:
	 * running operations are cancelled and the service is stopped.
	 *
	 * @return the result of the default implementation.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on arrival. In onHandleIntent it
			// would wait behind the queued work.
			if ( ACTION_CANCEL.equals( action ) )
			{
				// The load and expand handlers read this flag once their turn in the queue comes.
				this.cancelled = true;

				// If a loader is running a load / save operation, stop it.
				if ( this.loader != null )
				{
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// If a builder is running an expand operation, stop it.
				if ( this.builder != null )
				{
					this.builder.cancel();
				}

				// Stopping leads to onDestroy, which cancels the running work once more.
				stopSelf();
			}
		}

		// The base class still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand( intent, flags, startId );
	}

}
