/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist from a file, EXPAND builds a fuller playlist from string-array resources, and SAVE
 * writes the current playlist back to a file. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can poll progress through the
 * static helpers, and each outcome is announced by local broadcast. A loaded or expanded playlist
 * goes into a static field shared by all instances, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main thread,
 * ahead of the queue.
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

public class Audioplayer_1588467389_22cc5e9560_PlaylistManager extends IntentService
{
	/**
	 * Last value given to setStatus; the error and not-loaded broadcasts send its name. Volatile
	 * because the main thread and the worker thread both touch it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the load or save in progress, replaced by each loadPlaylist and savePlaylist
	 * call; the main thread cancels it by setting its state.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL and never reset, so every later LOAD or EXPAND on this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance that produced
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1588467389_22cc5e9560_PlaylistManager()
	{
		super("Audioplayer_1588467389_22cc5e9560_PlaylistManager");
	}
	
	/**
	 * Used for action and broadcast names, and with its trailing dot dropped as the shared
	 * preferences file name.
	 */
	public static String getPackagePrefix()
	{
		return "com.prilato.hazimra3ed.Audioplayer_1588467389_22cc5e9560.PlaylistManager.";
	}
	
	// intent --------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(getPackagePrefix() + "action.LOAD", null, context, Audioplayer_1588467389_22cc5e9560_PlaylistManager.class);
	    i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME", filename);
	    // A max age of 0 turns off the staleness test in loadPlaylist, since that test needs a
	    // positive age, so a load started here accepts a file of any age.
	    i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return i;
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader's state is left alone; otherwise a load or save
		// still marked as running is set to CANCELLED.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving()))
			this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;		
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// CANCEL must act here, because onHandleIntent runs intents in order and would only
			// see a CANCEL after the work it should stop; the intent still reaches
			// onHandleIntent's empty branch.
			if ((getPackagePrefix() + "action.CANCEL").equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				this.stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getPackagePrefix() + "action.LOAD").equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing.
				long maxAgeMillisecs = intent.getLongExtra("com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // one day
				// A null name sends ERROR_LOADING with no FILENAME extra; an empty name sends it
				// with the empty string.
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					final Playlist pl = this.loadPlaylist(filename, maxAgeMillisecs);
					// The loader or expander may have been cancelled from the main thread during
					// loadPlaylist, so cancellation is checked before the result.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent i = new Intent();
		    		        i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
		    		        i.addCategory(Intent.CATEGORY_DEFAULT);
		    		        // Stored before broadcasting so receivers that call getCurrentPlaylist
		    		        // get the new playlist.
		    		        Audioplayer_1588467389_22cc5e9560_PlaylistManager.currentPlaylist = pl;
		    		        i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME", filename);
		    		        i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		    		        this.broadcastManager.sendBroadcast(i);
						}
					}
					else
					{
						//pl is null
						Intent i = new Intent();
	    		        // The STATUS extra, for instance STALE or NOT_FOUND, tells receivers why
	    		        // no playlist came back.
	    		        i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    		        i.addCategory(Intent.CATEGORY_DEFAULT);
	    		        i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.STATUS", this.status.name());
	    		        i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME", filename);
	    		        this.broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if ((getPackagePrefix() + "action.EXPAND").equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = getCurrentPlaylist();
				if (pl != null)
				{
					final String plId = pl.id, playlistFilename = intent.getStringExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME");
					// All four ids must be supplied: with the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int arrayResidRES_ID_FILES = intent.getIntExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID", 0);
					final int arrayResidRES_ID_TITLES = intent.getIntExtra("com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int arrayResidRES_ID_DESCRIPTIONS = intent.getIntExtra("com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int arrayResidRES_ID_TRACK_TYPES = intent.getIntExtra("com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename)
							&& intent.getBooleanExtra("com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);  
					Playlist expandedPlaylist = null;
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, pl.id);
					}
					else if (pl != null)
					{
						final Resources res = this.getResources();
						if (res != null)
						{
							// A fresh expander per request carries the id and title; the lines
							// below copy the other metadata so the built playlist keeps it.
							this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (this.playlistExpander != null)
							{
								final String[] files = res.getStringArray(arrayResidRES_ID_FILES),
										titles = res.getStringArray(arrayResidRES_ID_TITLES),
										descriptions = res.getStringArray(arrayResidRES_ID_DESCRIPTIONS),
										trackTypes = res.getStringArray(arrayResidRES_ID_TRACK_TYPES);
								this.playlistExpander.creator = pl.creator;
								this.playlistExpander.info = pl.info;
								this.playlistExpander.annotation = pl.annotation;
								this.playlistExpander.image = pl.image;
								expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						    }
						}
					}
					// Checked before the result, so a cancel during expand is reported even if a
					// playlist was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, plId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
		    		        i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
		    		        i.addCategory(Intent.CATEGORY_DEFAULT);
		    		        Audioplayer_1588467389_22cc5e9560_PlaylistManager.currentPlaylist = expandedPlaylist;
		    		        i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    		        this.broadcastManager.sendBroadcast(i);
						}
						// Saving runs after the EXPANDED broadcast, so receivers hear of the
						// expansion before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, playlistFilename);						
					}
					// A cancel that came before expansion has been reported above.
					else if (!this.cancelled)
					{
						// Expansion produced nothing and no cancel was seen.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, plId);
		    		}
				}
				else
				{
					// No current playlist to expand; the error broadcast carries neither filename
					// nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}				
			}
			else if ((getPackagePrefix() + "action.SAVE").equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty name ends in ERROR_SAVING.
				this.savePlaylist(getCurrentPlaylist(), playlistFilename);				
			}
			else if ((getPackagePrefix() + "action.CANCEL").equals(action))
			// see onStartCommand()
			{
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// playlist & status methods -------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Both a playlist and a non-empty name are needed; anything else drops to the ERROR_SAVING
		// report at the end.
		if (playlist != null && (filename != null && !"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and CANCEL can reach the save in progress.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.save(this, filename);				
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
					// Returning skips the error report below; an IOException falls through to it.
					return;
				}
		    	catch (IOException ex)
		    	{
		    		ex.printStackTrace();
		    	}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist pl = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null)
		{
			try
			{
				// Taken before load so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A cancelled loader leaves the status at LOADING and pl null; onHandleIntent's
				// cancel check reports it.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed())
				{
					// With maxAge 86400000 and a file stamped 25 hours ago, nowAge is 90000000,
					// which exceeds it, so the status is STALE and null is returned; a stamp in
					// the future makes nowAge negative and is also stale.
					final long nowAge = now - this.playlistStore.timestamp;
					if (maxAgeMillisecs > 0 && (nowAge < 0 || nowAge > maxAgeMillisecs))
					{					
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						pl = this.playlistStore.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
					}
				}
				else if (this.playlistStore.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				// This catch must precede the IOException one, since FileNotFoundException is a
				// subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);			
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		return pl;
	}

	private void setStatus(PlaylistStatus value)
	{
		// The field serves broadcasts from this instance; the stored copy serves the static
		// readers.
		this.status = value;
		this.putStatus("STATUS", value);  
	}
		
	// broadcasts ----------------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent i = new Intent();		
   		i.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// setStatus must run first, since the STATUS extra is read from the field; FILENAME and
		// PLAYLIST_ID are added only when non-null.
		final Intent i = new Intent();		
		i.setAction(getPackagePrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(i);
	}
	
	// static stuff --------------------------------------------------------------------------------
	static PlaylistStatus getStoredStatus(ContextWrapper sharedPrefsContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file name as putStatus. valueOf throws IllegalArgumentException if the stored text
		// matches no PlaylistStatus constant.
		final SharedPreferences prefs = sharedPrefsContext.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Reads the stored value, which remains after the service stops, so these helpers report the
	 * last status written rather than whether work is running now.
	 */
	static boolean isExpanding(ContextWrapper sharedPrefsContext)
	{
		final PlaylistStatus status = getStoredStatus(sharedPrefsContext);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper sharedPrefsContext)
	{
		final PlaylistStatus status = getStoredStatus(sharedPrefsContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper sharedPrefsContext)
	{
		final PlaylistStatus status = getStoredStatus(sharedPrefsContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1588467389_22cc5e9560_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1588467389_22cc5e9560_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    private void putStatus(String key, PlaylistStatus value)
    {
    	final SharedPreferences prefs = this.getSharedPreferences(getPackagePrefix().substring(0, getPackagePrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
			    // commit writes at once on the worker thread, so the static readers see the new
			    // status as soon as setStatus returns.
			    editor.commit();
			}
		}
    }
}
