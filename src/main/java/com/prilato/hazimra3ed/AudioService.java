/*
 * Plays one location at a time with a MediaPlayer that prepares asynchronously and starts itself
 * once ready. The playlist is a static field set by the playlist services, so it belongs to no
 * particular service instance. When a track completes, the service looks for the finished location
 * among the playlist's resolved addresses and plays the next one, or stops itself.
 */
package com.prilato.hazimra3ed;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/** The playback service. It keeps the playlist that the playlist services hand it, plays the
 * location it is sent and, when a track ends, goes on with the next track of that playlist. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener
{
	/** The location of the track to play. */
	static final String LOCATION_EXTRA = "com.prilato.hazimra3ed.AudioService.extra.LOCATION";

	/** The playlist handed over by the last load or expansion. */
	private static volatile Playlist playlist;

	private MediaPlayer player;

	/** The location being played. */
	private String location;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command replaces what is playing. START_NOT_STICKY means a killed service is
		// not restarted until a new command comes.
		play(intent.getStringExtra(LOCATION_EXTRA));

		return START_NOT_STICKY;
	}

	/** Plays the location in place of what is playing. */
	private void play(String location)
	{
		if (player!=null)
		{
			// The old player is released before a new one is made, so only one player holds media
			// resources at a time.
			player.release();
		}
		this.location = location;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try
		{
			player.setDataSource(location);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		List<AudioItem> tracks = getPlaylist().tracks;
		for (int i = 0; i<tracks.size() - 1; i++)
		{
			// Tracks are matched by resolved address. If an address appears twice, the first match
			// decides which track comes next.
			if (tracks.get(i).address(this).equals(location))
			{
				play(tracks.get(i + 1).address(this));

				return;
			}
		}
		// The last track (or one that is not in the playlist) ended
		stopSelf();
	}

	@Override
	public void onDestroy()
	{
		if (player!=null)
		{
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
