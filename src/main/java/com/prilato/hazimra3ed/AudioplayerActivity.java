/*
 * On creation it registers for the playlist service's local broadcasts and asks the service to
 * load the saved playlist. If none loads, it makes an empty playlist current and asks for the
 * shipped one to be expanded and saved. Either success then refreshes the list. A tap starts
 * AudioService with the track's resolved address, or first downloads a remote playlist and plays
 * its first entry. A long tap shows progress dialog 3 and reads metadata on a background executor,
 * skipped for http and https. Then, on the main thread, it fills the info fields and view and
 * rebuilds dialog 2.
 */
package com.prilato.hazimra3ed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the tracks of the current playlist, plays a track on a tap and shows
 * its track info on a long tap.
 */
public class AudioplayerActivity extends Activity
{
	/** The file of the playlist, also its id. */
	static final String PLAYLIST_FILENAME = "playlist";

	/** The common prefix of the playlist service's extras. */
	private static final String EXTRA_PREFIX = AudioplayerPlaylistManager.FILENAME_EXTRA.substring(0,
		AudioplayerPlaylistManager.FILENAME_EXTRA.lastIndexOf('.') + 1);

	/** The common prefix of the playlist service's broadcasts. */
	private static final String BROADCAST_PREFIX = AudioplayerPlaylistManager.getActionPrefix() +
		"broadcast.";

	/** The address of the remote playlist that could not be loaded. */
	String failedFilename;

	/** The track info that dialog 2 shows. */
	String infoTitle;
	/**
	 * Only fillInfoView reads these fields, copying them into infoView. onCreateDialog builds
	 * dialog 2 from that view.
	 */
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;

	/** Whether the info fields hold a track's info, so that dialog 2 can be built. */
	boolean infoAvailable;

	/** The track-info view of dialog 2. */
	private View infoView;

	/**
	 * Posts to the main thread, where the info runnables do all their view and dialog work.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The adapter starts with an empty list, so no rows show until a playlist broadcast arrives.
	 */
	private final TrackAdapter adapter = new TrackAdapter();
	private final PlaylistReceiver receiver = new PlaylistReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);

		RecyclerView tracks = findViewById(R.id.tracks);
		tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		tracks.setAdapter(adapter);

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
		filter.addAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
		// Registering before the load request means an answer that comes quickly is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		startService(AudioplayerPlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		// After this, a load or expansion that finishes later is not delivered to the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// onCreateDialog runs only the first time showDialog is called for an id, or after
		// removeDialog. That is why the info runnables remove dialog 2 before showing it.
		if (id==2)
		{
			// A restored activity has no track info to show
			if (!infoAvailable)
			{
				return null;
			}
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
				.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id==3)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** Plays the first entry of a remote playlist, or tells that it could not be loaded. */
	static void playRemotePlaylist(AudioplayerActivity activity, AudioItem item, PlaylistResult result)
	{
		// The toast names failedFilename as onError last stored it.
		if (result.entries.isEmpty())
		{
			Toast.makeText(activity, activity.getString(R.string.unable_to_load_playlist,
				activity.failedFilename), Toast.LENGTH_LONG).show();
		}
		else
		{
			// Only the first entry is played.
			activity.play(result.entries.get(0));
		}
	}

	/** Resets the track-info view: a new, empty one. */
	static void resetInfoView(AudioplayerActivity activity)
	{
		// A new view is made each time, because the previous one can still be attached to the old
		// dialog 2 and a view can have only one parent.
		activity.infoView = activity.getLayoutInflater().inflate(R.layout.track_info, null);
	}

	/** Puts the info fields into the track-info view. */
	static void fillInfoView(AudioplayerActivity activity)
	{
		// Must run after resetInfoView, because setInfo looks up the text views in the current
		// infoView.
		activity.setInfo(R.id.info_title, activity.infoTitle);
		activity.setInfo(R.id.info_artist, activity.infoArtist);
		activity.setInfo(R.id.info_album, activity.infoAlbum);
		activity.setInfo(R.id.info_year, activity.infoYear);
		activity.setInfo(R.id.info_comment, activity.infoComment);
		activity.setInfo(R.id.info_location, activity.infoLocation);
	}

	/** Prepares dialog 2: the one shown before holds the old track-info view, so it is dropped
	 * and showDialog(2) builds it anew. */
	static void removeInfoDialog(AudioplayerActivity activity)
	{
		activity.removeDialog(2);
	}

	private void setInfo(int id, String text)
	{
		((TextView)infoView.findViewById(id)).setText(text);
	}

	/** Shows the current playlist's tracks. */
	private void showPlaylist()
	{
		// The adapter gets the playlist's own track list by reference, and every row is rebound.
		adapter.tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
		adapter.notifyDataSetChanged();
	}

	/** Sets a new empty playlist current and asks for it to be expanded from the shipped
	 * playlist and saved. */
	private void expandPlaylist()
	{
		// The empty playlist is made current before the expansion starts, so showPlaylist shows no
		// tracks until PLAYLIST_EXPANDED arrives.
		AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME,
			getString(R.string.playlist_title)));

		// The extra names are built from EXTRA_PREFIX, the part of FILENAME_EXTRA up to and
		// including its last dot; for "a.b.FILENAME" that is "a.b.". The four array resources hold
		// the shipped tracks' files, titles, descriptions and track types.
		Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND",
			null, this, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(AudioplayerPlaylistManager.FILENAME_EXTRA, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	/** Plays a track, a remote playlist through its first entry. */
	private void play(AudioItem item)
	{
		// equals is called on the constant, so a track with a null trackType is played directly.
		if (AudioItem.PLAYLIST.equals(item.trackType))
		{
			// The remote playlist is fetched from its resolved address, and its result comes back
			// through RemotePlaylistListener.
			new Downloader(item.address(this), new RemotePlaylistListener(this, item)).start();
		}
		else
		{
			play(item.address(this));
		}
	}

	private void play(String location)
	{
		// Every play is a startService call, so a running AudioService drops its current track and
		// prepares this one.
		startService(new Intent(this, AudioService.class).putExtra(AudioService.LOCATION_EXTRA,
			location));
	}

	/** Shows dialog 3 while the track info is read, then dialog 2 with it. */
	private void showTrackInfo(AudioItem item)
	{
		showDialog(3);

		// A stream has no metadata to read
		String scheme = Uri.parse(item.address(this)).getScheme();
		// Each outcome runnable removes dialog 3, whichever path is taken.
		if ("http".equals(scheme) || "https".equals(scheme))
		{
			// The runnable is posted, not run here, so it is handled like the reader's answer: as
			// a later message on the main thread.
			handler.post(new PlainTrackInfo(this, item));
		}
		else
		{
			// SERIAL_EXECUTOR runs readers one after another, so two long taps are read, and
			// answered, in order.
			AsyncTask.SERIAL_EXECUTOR.execute(new TrackInfoReader(item));
		}
	}

	/** Reads the metadata of a track off the main thread and posts the answer to it. */
	final class TrackInfoReader implements Runnable
	{
		private final AudioItem item;

		TrackInfoReader(AudioItem item)
		{
			this.item = item;
		}

		@Override
		public void run()
		{
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try
			{
				// setDataSource can throw IllegalArgumentException, which is a RuntimeException,
				// so a bad address leads to TrackInfoFailure.
				retriever.setDataSource(item.address(AudioplayerActivity.this));
				// extractMetadata returns null when a key is missing, so artist, album or year can
				// each be null in TrackInfo.
				handler.post(new TrackInfoPost(new TrackInfoListener(AudioplayerActivity.this,
					item), new TrackInfo(
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))));
			}
			catch (RuntimeException e)
			{
				handler.post(new TrackInfoFailure(AudioplayerActivity.this));
			}
			finally
			{
				try
				{
					// Runs on both outcomes, so the retriever's native resources are always freed.
					retriever.release();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/** Hands track info to its callback on the main thread. */
	static final class TrackInfoPost implements Runnable
	{
		private final TrackInfoCallback callback;
		private final TrackInfo info;

		TrackInfoPost(TrackInfoCallback callback, TrackInfo info)
		{
			this.callback = callback;
			this.info = info;
		}

		@Override
		public void run()
		{
			// The reader posts this runnable through the main-thread handler, so the callback runs
			// on the main thread.
			callback.onTrackInfo(info);
		}
	}

	/** Follows the playlist service: expands the shipped playlist when none was loaded and shows
	 * what was loaded or expanded. */
	final class PlaylistReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Removing BROADCAST_PREFIX leaves the bare result word. Both PLAYLIST_LOADED and
			// PLAYLIST_EXPANDED refresh the list.
			String broadcast = intent.getAction().substring(BROADCAST_PREFIX.length());
			if ("PLAYLIST_NOT_LOADED".equals(broadcast))
			{
				expandPlaylist();
			}
			else
			{
				showPlaylist();
			}
		}
	}

	/** The rows of the track list. */
	final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		List<AudioItem> tracks = Collections.emptyList();

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			// The holder keeps its item so the click handlers act on the row's current track after
			// recycling.
			holder.item = tracks.get(position);
			holder.title.setText(holder.item.title);
			holder.description.setText(holder.item.description);
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}

	/** A row: a tap plays its track, a long tap shows its track info. */
	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
		View.OnLongClickListener
	{
		final TextView title;
		final TextView description;
		AudioItem item;

		TrackHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.title);
			description = view.findViewById(R.id.description);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View view)
		{
			play(item);
		}

		@Override
		public boolean onLongClick(View view)
		{
			showTrackInfo(item);
			// Returning true consumes the long tap, so no click follows it.
			return true;
		}
	}

	/**
	 * Forwards the download result together with the audio item captured at creation.
	 */
	static final class RemotePlaylistListener implements Downloader.LoadListener
	{
		final AudioplayerActivity outer;
		final AudioItem item;

		RemotePlaylistListener(AudioplayerActivity outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onLoaded(PlaylistResult result)
		{
			AudioplayerActivity.playRemotePlaylist(this.outer, this.item, result);
		}

		/**
		 * Only stores the filename; the toast that names it comes from playRemotePlaylist.
		 */
		@Override
		public final void onError(String filename, int error)
		{
			// Remember the filename only for error codes -3 and -1
			if (error==-3 || error==-1)
			{
				// Other error codes leave failedFilename unchanged.
				outer.failedFilename = filename;
			}
		}
	}

	static final class TrackInfoListener implements TrackInfoCallback
	{
		final AudioplayerActivity outer;
		final AudioItem item;

		TrackInfoListener(AudioplayerActivity outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
			outer.removeDialog(3);

			// A new view is inflated before filling, so no view from an earlier track is reused.
			AudioplayerActivity.resetInfoView(outer);

			// Title and location always come from the playlist item. Only artist, album and year
			// come from the metadata.
			outer.infoTitle = this.item.title;
			// Without track info the fields are shown empty
			if (info!=null)
			{
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoYear = info.year;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoYear = "";
			}
			// The comment field is always cleared, whether or not track info arrived.
			outer.infoComment = "";
			outer.infoLocation = this.item.location;

			AudioplayerActivity.fillInfoView(outer);

			// Every info field and infoAvailable is set before showDialog(2) is called.
			outer.infoAvailable = true;

			// Removing dialog 2 after infoView is filled makes onCreateDialog build it again
			// around the new view, instead of showing the cached dialog again.
			AudioplayerActivity.removeInfoDialog(outer);

			outer.showDialog(2);
		}
	}

	/**
	 * Used when no track info is available: only title and location are kept, and the other fields are
	 * cleared.
	 */
	static final class PlainTrackInfo implements Runnable
	{
		final AudioplayerActivity outer;
		final AudioItem item;

		PlainTrackInfo(AudioplayerActivity outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);

			AudioplayerActivity.resetInfoView(outer);

			// Unlike TrackInfoListener, this call runs before the info fields are filled.
			AudioplayerActivity.removeInfoDialog(outer);
			// Removing the dialog before the fields are filled gives the same result:
			// onCreateDialog reads only infoView and infoAvailable, and it runs no earlier than
			// showDialog(2) below.
			outer.infoTitle = this.item.title;
			// No track info available: show empty fields
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
			outer.infoLocation = this.item.location;

			AudioplayerActivity.fillInfoView(outer);

			// Set before showDialog so that onCreateDialog does not return null.
			outer.infoAvailable = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Failure path: it closes dialog 3 and shows a long toast, and no info dialog follows.
	 */
	static final class TrackInfoFailure implements Runnable
	{
		final AudioplayerActivity outer;

		TrackInfoFailure(AudioplayerActivity outer)
		{
			this.outer = outer;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);

			// The info fields and infoAvailable keep the values they had from any earlier track.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
