/*
 * Records, for each test, every MediaPlayer the shadow creates, the action suffix of every service
 * started and every screen built; closeScreens takes the screens down afterwards. Tests start the
 * screen, then call runServices to run what it started and finishBackgroundWork to wait for its
 * AsyncTasks and deliver their results. row measures the list so a row exists before it is
 * clicked. Playlists come from the shipped resources on a first start or from a file saved by
 * startWith, and remote playlists come from a local HTTP server.
 */
package com.prilato.hazimra3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player screen started as Android starts it, with the services it starts run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<MediaPlayer> players = new ArrayList<>();
	private final List<String> actions = new ArrayList<>();
	private final List<ActivityController<AudioplayerActivity>> screens = new ArrayList<>();

	@Before
	public void recordPlayers()
	{
		// Players are kept in creation order, and assertPlaying checks the newest.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void closeScreens()
	{
		for (ActivityController<AudioplayerActivity> screen : screens)
		{
			// Each screen is paused, stopped and destroyed in the order Android uses.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void firstStartExpandsAndSavesTheShippedPlaylistAndTheNextStartLoadsIt() throws Exception
	{
		// Shipped titles come from resources; the same list must appear whether it was expanded on
		// the first start or loaded on the second.
		List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		assertEquals(titles, titles(start()));
		// On the first start LOAD finds no saved file, so EXPAND follows; that expansion is saved,
		// so the second start only loads.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), actions);

		actions.clear();
		assertEquals(titles, titles(start()));
		assertEquals(Arrays.asList("LOAD"), actions);
	}

	@Test
	public void tapPlaysTheTrackAndTheNextOneFollowsWhenItEnds() throws Exception
	{
		AudioplayerActivity activity = start();
		List<AudioItem> tracks = AudioplayerPlaylistManager.getCurrentPlaylist().tracks;
		for (AudioItem item : tracks)
		{
			// Every track gets 1000 ms of media info, so the shadow player can prepare it and
			// later complete it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.address(app)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// A relative location is resolved against base_address; the second shipped track is
		// track2.mp3.
		assertEquals(app.getString(R.string.base_address) + "track2.mp3", tracks.get(1).address(app));

		row(activity, 1).performClick();
		// The tap starts a service, and runServices runs it.
		runServices();
		assertPlaying(tracks.get(1).address(app));

		// Advancing 1000 ms lets the player reach its end, and the next idle runs what the
		// completion posted, which starts the following track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shadowOf(Looper.getMainLooper()).idle();
		assertPlaying(tracks.get(2).address(app));
	}

	@Test
	public void remotePlaylistPlaysItsFirstEntryOrToastsItsAddress() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 picks a free port, and every address below is built from it.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Two entries, of which only the first is expected to play.
		serve(server, "radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio\n" + base + "m3u.mp3\n" + base + "other.mp3\n");
		serve(server, "radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + "pls.mp3\nTitle1=Radio\n");
		// A playlist with no entries; below it, an address on port 1 that no server answers. Both
		// must fail.
		serve(server, "empty.m3u", "#EXTM3U\n");
		server.start();
		try
		{
			AudioplayerActivity activity = startWith(remote(base + "radio.m3u"), remote(base + "radio.pls"),
				remote(base + "empty.m3u"), remote("http://127.0.0.1:1/radio.m3u"));
			for (String entry : new String[] {"m3u.mp3", "pls.mp3"})
			{
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + entry), new ShadowMediaPlayer.MediaInfo(1000, 0));
			}

			// Rows 0 and 1: the tap fetches the playlist in the background, then the started
			// service plays its first entry.
			for (int i = 0; i<2; i++)
			{
				row(activity, i).performClick();
				finishBackgroundWork();
				runServices();
			}
			// One player each for m3u.mp3 and pls.mp3, in that order.
			assertEquals(2, players.size());
			assertPlaying(base + "pls.mp3");
			assertEquals(DataSource.toDataSource(base + "m3u.mp3"), shadowOf(players.get(0)).getDataSource());

			for (int i = 2; i<4; i++)
			{
				// remote stores the address as the location.
				String address = AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(i).location;
				row(activity, i).performClick();
				finishBackgroundWork();
				// A failure creates no player, sets failedFilename and shows a toast naming the
				// address.
				assertEquals(address, activity.failedFilename);
				assertEquals(app.getString(R.string.unable_to_load_playlist, address), ShadowToast.getTextOfLatestToast());
			}
			assertEquals(2, players.size());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void longTapShowsTrackInfoReadFromMetadataOrOnlyTitleAndLocationForAStream() throws Exception
	{
		String song = "file:///music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AudioplayerActivity activity = startWith(new AudioItem("Song", song, "", "audio"),
			new AudioItem("Stream", "https://127.0.0.1/stream", "", "audio"));

		row(activity, 0).performLongClick();
		// Dialog 3 is the progress dialog shown while metadata is read off the main thread, and it
		// is removed when the read is done.
		Dialog progress = shadowOf(activity).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		finishBackgroundWork();
		assertNull(shadowOf(activity).getDialogById(3));
		// Title, artist, album, year, an empty comment and the location.
		assertEquals(Arrays.asList("Song", "Artist", "Album", "1999", "", song), info());

		row(activity, 1).performLongClick();
		finishBackgroundWork();
		// For an https stream, only the title and location are filled.
		assertEquals(Arrays.asList("Stream", "", "", "", "", "https://127.0.0.1/stream"), info());
	}

	@Test
	public void whenReadingTrackInfoFailsTheProgressDialogClosesAndAToastTells() throws Exception
	{
		String broken = "file:///music/broken.mp3";
		// The shadow retriever throws for this source, so the read fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		AudioplayerActivity activity = startWith(new AudioItem("Broken", broken, "", "audio"));

		row(activity, 0).performLongClick();
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		finishBackgroundWork();
		assertNull(shadowOf(activity).getDialogById(3));
		// Dialog 2 never appears after a failure.
		assertNull(shadowOf(activity).getDialogById(2));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inLandscapeOnlyAListMuchWiderThanTheScreenGetsMoreColumns()
	{
		// In portrait, even a list three screens wide keeps one column.
		assertEquals(1, spanCount(3));
		RuntimeEnvironment.setQualifiers("+land");
		// In landscape, a list one screen wide gives 1 column and one three screens wide gives 3.
		assertEquals(1, spanCount(1));
		assertEquals(3, spanCount(3));

		// A list laid out with no width leaves the grid's listener pending: it must not touch a later manager
		assertEquals(1, spanCount(0));
		RecyclerView list = screens.get(screens.size() - 1).get().findViewById(R.id.tracks);
		// Swapping in a linear manager and firing the layout callback must not throw; the test
		// passes by completing.
		list.setLayoutManager(new LinearLayoutManager(app));
		list.getViewTreeObserver().dispatchOnGlobalLayout();
	}

	/** Starts the screen on a window whose list is widthFactor times as wide as the screen. */
	private int spanCount(int widthFactor)
	{
		ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).create();
		screens.add(controller);
		RecyclerView list = controller.get().findViewById(R.id.tracks);
		// Set before the screen starts, so the first layout uses this width.
		list.getLayoutParams().width = widthFactor * ScreenUtils.getScreenWidth(app);
		controller.start().postCreate(null).resume().visible();
		// Runs the layout and any listener that sets the column count.
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridLayoutManager)list.getLayoutManager()).getSpanCount();
	}

	private static AudioItem remote(String address)
	{
		// Title and location are both the address, and the type marks the item as a remote
		// playlist.
		return new AudioItem(address, address, "", AudioItem.PLAYLIST);
	}

	private static void serve(HttpServer server, String name, String reply)
	{
		server.createContext("/" + name, exchange -> {
			// The content length is exact, and close ends the exchange so the client receives the
			// whole body.
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	private AudioplayerActivity startWith(AudioItem... tracks) throws Exception
	{
		// Saved under the activity's own file name before the start, so start loads this playlist
		// instead of the shipped one.
		Playlist playlist = new Playlist(AudioplayerActivity.PLAYLIST_FILENAME, "Test");
		playlist.tracks.addAll(Arrays.asList(tracks));
		new Playlist.PlaylistLoader(playlist).save(app, AudioplayerActivity.PLAYLIST_FILENAME);
		return start();
	}

	AudioplayerActivity start()
	{
		// setup runs create, start, postCreate, resume and visible.
		screens.add(Robolectric.buildActivity(AudioplayerActivity.class).setup());
		runServices();
		return screens.get(screens.size() - 1).get();
	}

	/** Runs the services the app started, as Android does, until it starts none. */
	private void runServices()
	{
		// Running a service may start more, so the queue is read until it is empty; each action is
		// recorded as the text after its last dot.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService())!=null; )
		{
			if (intent.getAction()!=null)
			{
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
			// The class is loaded from the component name, so any started service can be run.
			ServiceController<? extends Service> controller = Robolectric.buildService(
				ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName())
					.asSubclass(Service.class), intent).create().startCommand(0, 1);
			if (controller.get() instanceof IntentService)
			{
				// An IntentService handles its intent on its own looper, read from this field.
				// Idling that looper runs onHandleIntent now, and the service is then destroyed.
				shadowOf((Looper)ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
				controller.destroy();
			}
			// Delivers what the service posted to the main thread, such as broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for what the app queued off the main thread, then runs what it posted back. */
	private static void finishBackgroundWork() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one after another, so once this countDown runs, every
		// AsyncTask queued earlier on it has finished its background step. Idling the main looper
		// then runs their onPostExecute.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertPlaying(String location)
	{
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(location), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	private static View row(AudioplayerActivity activity, int position)
	{
		RecyclerView list = activity.findViewById(R.id.tracks);
		// A fixed 480 × 2000 px layout binds the rows that fit, so
		// findViewHolderForAdapterPosition returns a holder for them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static List<String> titles(AudioplayerActivity activity)
	{
		List<String> titles = new ArrayList<>();
		// Reads every adapter position, each one through row.
		for (int i = 0; i<((RecyclerView)activity.findViewById(R.id.tracks)).getAdapter().getItemCount(); i++)
		{
			titles.add(((TextView)row(activity, i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** The texts of the track-info dialog shown last. */
	private static List<String> info()
	{
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		List<String> texts = new ArrayList<>();
		for (int id : new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_comment,
			R.id.info_location})
		{
			texts.add(((TextView)dialog.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
