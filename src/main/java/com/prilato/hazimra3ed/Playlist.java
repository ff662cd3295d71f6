/*
 * Holds a playlist's metadata and tracks. PlaylistLoader round-trips a playlist through a JSON
 * file in the app's private storage, and PlaylistExpander builds one from parallel string arrays.
 * Both nested classes keep volatile state, so another thread can watch their progress or stop them
 * while they run. A loader built with a playlist can save it, and one built without can load a
 * file and then hand out the result through readPlaylist.
 */
package com.prilato.hazimra3ed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its metadata and its tracks. Stored as JSON in the app's private files. */
public class Playlist
{
	public String id;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	/**
	 * The reference is final but the list is mutable: loaders and expanders fill it in place.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/** Loads a playlist file or saves a playlist to one. Setting state to CANCELLED cancels it. */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a running load or save sees a CANCELLED written by another thread. load and
		 * save reset it to LOADING or SAVING on entry, so only a cancel made during the call
		 * counts.
		 */
		public volatile LoadState state = LoadState.IDLE;

		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		/**
		 * Replaced by load, read by save and readPlaylist; it is null after the no-argument
		 * constructor until a load reaches the parse step.
		 */
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException. */
		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.LOADING;
			// Stays FAILED unless parsing finishes; the finally block copies it into state, also
			// when opening the file throws.
			LoadState result = LoadState.FAILED;

			try (InputStream in = context.openFileInput(filename))
			{
				// The whole file is gathered before decoding, so UTF-8 characters split across two
				// buffer reads still decode correctly.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer))!=-1; )
				{
					bytes.write(buffer, 0, n);
				}

				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp and tracks are required and throw when absent; the other keys fall
				// back to null.
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.optString("id", null), json.optString("title", null));
				playlist.creator = json.optString("creator", null);
				playlist.info = json.optString("info", null);
				playlist.annotation = json.optString("annotation", null);
				playlist.image = json.optString("image", null);

				JSONArray items = json.getJSONArray("tracks");
				// A cancel stops adding tracks, but the method still returns normally with a
				// partial list and state CANCELLED. Example: a cancel after 3 of 10 tracks leaves
				// 3.
				for (int i = 0; i<items.length() && state!=LoadState.CANCELLED; i++)
				{
					JSONObject item = items.getJSONObject(i);
					playlist.tracks.add(new AudioItem(item.optString("title", null),
						item.optString("location", null), item.optString("description", null),
						item.optString("trackType", null)));
				}
				result = LoadState.DONE;
			}
			catch (JSONException e)
			{
				// Callers see only IOException. The playlist may already have been replaced by a
				// partly built one.
				throw new IOException(e);
			}
			finally
			{
				// Keeps a CANCELLED set by another thread instead of overwriting it with DONE or
				// FAILED.
				if (state!=LoadState.CANCELLED)
				{
					state = result;
				}
			}
		}

		/** Returns the playlist read by load, or the one given to the constructor. */
		public Playlist readPlaylist(Context context)
		{
			// The context is unused. The result is partial after a cancelled load and null if
			// nothing was loaded or given.
			return playlist;
		}

		/** Writes the playlist with the time of saving as its timestamp. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.SAVING;
			LoadState result = LoadState.FAILED;

			try
			{
				JSONArray items = new JSONArray();
				// Needs a playlist, given to the constructor or read by an earlier load.
				for (AudioItem track : playlist.tracks)
				{
					// JSONObject.put with a null value leaves the key out, so null fields are
					// omitted and come back as null through load's optString fallbacks.
					items.put(new JSONObject().put("title", track.title).put("location", track.location)
						.put("description", track.description).put("trackType", track.trackType));
				}

				// Set before writing, so timestamp changes even when the write fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
					.put("title", playlist.title).put("creator", playlist.creator)
					.put("info", playlist.info).put("annotation", playlist.annotation)
					.put("image", playlist.image).put("tracks", items);

				// MODE_PRIVATE replaces any earlier contents of the file.
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					out.write(json.toString().getBytes("UTF-8"));
				}
				// Saving never checks for a cancel; a CANCELLED set meanwhile only survives in
				// state.
				result = LoadState.DONE;
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				if (state!=LoadState.CANCELLED)
				{
					state = result;
				}
			}
		}

		/**
		 * IDLE and DONE have no query method of their own, so callers compare state directly for
		 * them.
		 */
		public boolean isLoading()
		{
			return state==LoadState.LOADING;
		}

		public boolean isSaving()
		{
			return state==LoadState.SAVING;
		}

		public boolean isFailed()
		{
			return state==LoadState.FAILED;
		}

		public boolean isCancelled()
		{
			return state==LoadState.CANCELLED;
		}
	}

	/** Builds a new playlist with one track per entry of four string arrays. */
	public static class PlaylistExpander
	{
		public String creator;
		public String info;
		public String annotation;
		public String image;

		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * Volatile, so another thread can poll progress and cancel a running expand.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/** Adds one track per entry: files are the locations; stops early once cancelled. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
			String[] trackTypes)
		{
			started = true;
			// The length of files sets the count, so titles, descriptions and trackTypes must be
			// at least as long. A cancel is checked before each entry, and a second expand
			// appends.
			for (int i = 0; i<files.length && !cancelled; i++)
			{
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			// Set even after a cancel; isRunning then turns on cancelled.
			finished = true;

			return this;
		}

		public Playlist build()
		{
			// Builds a fresh Playlist on each call. addAll copies the current track references
			// into the new list, so a later expand leaves it unchanged; before any expand the list
			// is empty.
			Playlist playlist = new Playlist(id, title);
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.tracks.addAll(tracks);

			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isPending()
		{
			// Once cancelled, the expander is neither pending nor running, even if expand never
			// ran.
			return !started && !cancelled;
		}

		public boolean isRunning()
		{
			return started && !finished && !cancelled;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}
	}
}
