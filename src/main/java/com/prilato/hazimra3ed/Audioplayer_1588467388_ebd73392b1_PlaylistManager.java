/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by local broadcast. Progress is kept as a status, both in a volatile field and in
 * private SharedPreferences, so other components can read it through the static
 * getStatus/isLoading/isExpanding/isSaving helpers. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and, on success, stores the result in the static
 * currentPlaylist. An expand builds a new playlist from that current one plus four string-array
 * resources and can go straight on to a save. Cancel intents are acted on in onStartCommand, so
 * they reach the job that is already running instead of waiting behind it in the queue.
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

public class Audioplayer_1588467388_ebd73392b1_PlaylistManager extends IntentService
{
  /**
   * Leading part of every action and broadcast name below, returned by getActionPrefix; the extra
   * keys use a shorter prefix that does not start with it.
   */
  private static final String PREFIX = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.";
  private static final String ACTION_LOAD = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.action.LOAD";
  private static final String ACTION_CANCEL = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.action.SAVE";
  private static final String EXTRA_FILENAME = "com.prilato.hazimra3ed.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.prilato.hazimra3ed.PlaylistManager.extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.hazimra3ed.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.hazimra3ed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.hazimra3ed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager.broadcast.ERROR";
  /**
   * Name of the private preferences file that holds the persisted status under STATUS_PREF_STATUS.
   */
  private static final String STATUS_PREFERENCE = "com.prilato.hazimra3ed.Audioplayer_1588467388_ebd73392b1.PlaylistManager";
  private static final String STATUS_PREF_STATUS = "STATUS";
  /**
   * Static, so it outlives each service instance within the process; a successful load or expand
   * sets it, as does setCurrentPlaylist, and expand and save read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Kept in a field so onStartCommand and onDestroy, on the main thread, can mark the loader
   * cancelled while the worker thread uses it; volatile makes that write visible across threads.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel intent and never cleared, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS from this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * A max age of 0 turns the age check in loadPlaylist off; an intent without this extra defaults
   * to one day instead.
   */
  static Intent createLoadIntent(Context paramContext, String filename)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audioplayer_1588467388_ebd73392b1_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
   * load leaves the status unchanged; a failed one is an ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // Stored in the field before loading starts, so a cancel arriving mid-load can set its state.
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.playlistFile != null) {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // Taken before load runs, so the time spent reading does not count toward the file's age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
        {
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is 90000000
          // > maxAge, so the load ends as STALE.
          long age = now - this.playlistFile.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.playlistFile.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent publishes the playlist and broadcasts it.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.playlistFile.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must come first or
        // missing files would be reported as ERROR_LOADING.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  public static String getActionPrefix()
  {
    return PREFIX;
  }
  
  /**
   * Reads the persisted status rather than the field, so it works from any component even when no
   * service instance exists; it returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(STATUS_PREFERENCE, MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(STATUS_PREF_STATUS))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
   * broadcast, as does an IOException while writing.
   */
  private void savePlaylist(Playlist paramPlaylist, String filename)
  {
    if ((paramPlaylist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Held in the shared field, like a load, so cancel and onDestroy can see the loader that is
      // saving.
      this.playlistFile = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistFile == null) {
        return;
      }
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Carries the current status, so callers set the specific failure status first and receivers can
   * tell, for example, CANCELLED_LOADING from ERROR_SAVING.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      localIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * commit writes synchronously, so a getStatus call elsewhere sees the new value once this
   * returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatusPreference(STATUS_PREF_STATUS, paramPlaylistStatus);
  }
  
  private void saveStatusPreference(String key, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(STATUS_PREFERENCE, MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These read only the persisted status; EXPANDING counts as loading and also as saving, since an
   * expand may end in a save.
   */
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Runs on the IntentService worker thread, one intent at a time; a cancel intent also arrives
   * here after onStartCommand and matches no branch.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String localAction = paramIntent.getAction();
    if (ACTION_LOAD.equals(localAction))
    {
      // Set before the filename is checked, so a missing filename moves the status from LOADING to
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String localFileName = paramIntent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
      long localMaxAge = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((localFileName != null) && (!"".equals(localFileName)))
      {
        Playlist localPlaylist = loadPlaylist(localFileName, localMaxAge);
        // A cancel seen through any of the three flags wins even when a playlist was read, giving
        // CANCELLED_LOADING and an error broadcast.
        if ((!this.cancelled) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localLoadedIntent = new Intent();
              localLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              localLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Only a load that is both successful and not cancelled replaces the shared current
              // playlist.
              currentPlaylist = localPlaylist;
              localLoadedIntent.putExtra(EXTRA_FILENAME, localFileName);
              localLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
              this.broadcaster.sendBroadcast(localLoadedIntent);
            }
            return;
          }
          // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS then holds the
          // reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
          Intent localNotLoadedIntent = new Intent();
          localNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          localNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
          localNotLoadedIntent.putExtra(EXTRA_FILENAME, localFileName);
          this.broadcaster.sendBroadcast(localNotLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(localFileName, null);
        return;
      }
      // Null or empty filename.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(localFileName, null);
      return;
    }
    if (ACTION_EXPAND.equals(localAction))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion always starts from the playlist published by the last load or expand, or by
      // setCurrentPlaylist.
      Playlist localSource = currentPlaylist;
      if (localSource != null)
      {
        String localPlaylistId = localSource.id;
        boolean localSaveAfterExpanding = false;
        // Each resource id defaults to 0 when the extra is missing.
        int localFilesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int localTitlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int localDescriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int localTrackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String localFileName = paramIntent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, enables the save and is then rejected by savePlaylist
        // with ERROR_SAVING.
        if ((!"".equals(localFileName)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
          localSaveAfterExpanding = true;
        }
        Playlist localPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localSource.id);
          localPlaylist = null;
        }
        else if (localSource != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            // The expander takes the source's id and title, and the lines after it copy creator,
            // info, annotation and image, so only the tracks come from the resources.
            this.expander = new Playlist.PlaylistExpander(localSource.id, localSource.title);
            if (this.expander != null)
            {
              String[] localFiles = localResources.getStringArray(localFilesResId);
              String[] localTitles = localResources.getStringArray(localTitlesResId);
              String[] localDescriptions = localResources.getStringArray(localDescriptionsResId);
              String[] localTrackTypes = localResources.getStringArray(localTrackTypesResId);
              this.expander.creator = localSource.creator;
              this.expander.info = localSource.info;
              this.expander.annotation = localSource.annotation;
              this.expander.image = localSource.image;
              // The four arrays are passed in the order files, titles, descriptions, track types.
              localPlaylist = this.expander.expand(localFiles, localTitles, localDescriptions, localTrackTypes).build();
            }
            else
            {
              localPlaylist = null;
            }
          }
          else
          {
            localPlaylist = null;
          }
        }
        else
        {
          localPlaylist = null;
        }
        // Catches a cancel that arrived while expand was running, after the earlier cancelled
        // check had passed.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylistId);
          return;
        }
        if (localPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // As with a load, AudioService gets the expanded playlist before it becomes current and
          // is broadcast.
          AudioService.onPlaylistExpanded(localPlaylist);
          if (localPlaylist != null)
          {
            Intent localExpandedIntent = new Intent();
            localExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = localPlaylist;
            localExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
            this.broadcaster.sendBroadcast(localExpandedIntent);
          }
          // The save runs in the same worker call, so the status goes EXPANDED, then SAVING, then
          // SAVED or ERROR_SAVING.
          if (localSaveAfterExpanding)
          {
            savePlaylist(localPlaylist, localFileName);
            return;
          }
        }
        // A cancel that came before expansion started has been reported above.
        else if (!this.cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, localPlaylistId);
        }
        return;
      }
      // No current playlist to expand from.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if (ACTION_SAVE.equals(localAction))
    {
      // savePlaylist sets SAVING again itself when its arguments are valid; an invalid filename
      // goes straight on to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    // Cancellation is handled in onStartCommand
  }
  
  public Audioplayer_1588467388_ebd73392b1_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Audioplayer_1588467388_ebd73392b1_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast in this class goes through
    // it.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    // Runs on the main thread while the worker may be busy, so setting these flags lets the
    // running load, expand or save notice the cancel.
    if ((paramIntent != null) && (ACTION_CANCEL.equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, flags, startId);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is loading or saving is marked cancelled unless the status is SAVING, so a
    // save in progress is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving()))) {
      this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
}
