/*
 * Runs the main playlist manager service and each listed hashed variant under Robolectric, then
 * checks their local broadcasts, persisted status and current playlist. Every run builds an
 * intent, starts the service, drains the service's worker looper, destroys the service and idles
 * the main looper so that queued broadcasts reach one shared recorder. The recorder turns each
 * broadcast into a short string, and take() hands these out and clears them, so each assertion
 * sees only what arrived since the previous take. The current playlist is set and read through
 * static methods on each service class, so tests set it before every run. PausingManager holds the
 * worker at its first file or resource read so that CANCEL can arrive while work is still in
 * progress.
 */
package com.prilato.hazimra3ed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The playlist services run as Android runs them: intents in; local broadcasts, status and current playlist out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras use this one fixed prefix for every service, hashed ones included; only action names
	 * use the per-service prefix from prefix().
	 */
	private static final String EXTRA = "com.prilato.hazimra3ed.PlaylistManager.extra.";
	private static final Class<AudioplayerPlaylistManager> MAIN = AudioplayerPlaylistManager.class;
	private static final List<Class<? extends IntentService>> HASHED = Arrays.asList(
		Audioplayer_1588467384_83155bbef1_PlaylistManager.class, Audioplayer_1588467388_13543307b4_PlaylistManager.class,
		Audioplayer_1588467388_a9b488402e_PlaylistManager.class, Audioplayer_1588467388_ebd73392b1_PlaylistManager.class,
		Audioplayer_1588467389_22cc5e9560_PlaylistManager.class, Audioplayer_1588467389_676fd49aa1_PlaylistManager.class,
		Audioplayer_1588467389_a9437be3f7_PlaylistManager.class, Audioplayer_1588467389_ec4bdcc960_PlaylistManager.class,
		Audioplayer_1588467390_6ec6f6a7fe_PlaylistManager.class);

	private Application app;
	/**
	 * Filled by recorder as broadcasts are delivered on the main looper, and emptied only by
	 * take().
	 */
	private final List<String> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The text is the action's last dot-separated part, then STATUS, FILENAME and
			// PLAYLIST_ID in that order, with absent extras skipped. For example, PLAYLIST_LOADED
			// with FILENAME list.json and PLAYLIST_ID main gives "PLAYLIST_LOADED list.json main".
			// An empty filename still adds a space, which is why one expected string ends with a
			// space.
			String text = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"})
			{
				if (intent.hasExtra(EXTRA + extra))
				{
					text += " " + intent.getStringExtra(EXTRA + extra);
				}
			}
			received.add(text);
		}
	};

	@Before
	public void listen()
	{
		app = RuntimeEnvironment.getApplication();
		List<Class<?>> services = new ArrayList<Class<?>>(HASHED);
		services.add(MAIN);
		for (Class<?> service : services)
		{
			IntentFilter filter = new IntentFilter();
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"})
			{
				filter.addAction(prefix(service) + "broadcast." + name);
			}
			// The same receiver is registered once per service filter, so it hears every service's
			// broadcasts; the single unregisterReceiver in stopListening removes all of these
			// registrations.
			LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		}
	}

	@After
	public void stopListening()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	@Test
	public void saveAndLoadReportFreshStaleNotFoundAndError() throws InterruptedException
	{
		Playlist playlist = new Playlist("main", "Main");
		playlist.tracks.add(new AudioItem("One", "one.mp3", "first", "audio"));
		playlist.tracks.add(new AudioItem("Two", "two.mp3", "second", "audio"));
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
		// SAVE writes the static current playlist to list.json and reports the file name.
		run(MAIN, intent(MAIN, "SAVE", "list.json"));
		assertEquals(Arrays.asList("PLAYLIST_SAVED list.json"), take());
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));

		// The current playlist is cleared first, so the asserted contents can only come from the
		// file.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		run(MAIN, AudioplayerPlaylistManager.newLoadIntent(app, "list.json"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED list.json main"), take());
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
		Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
		assertEquals("Main", loaded.title);
		assertEquals(Arrays.asList("One", "Two"), titles(loaded));
		assertEquals("two.mp3", loaded.tracks.get(1).location);
		// A successful load also hands the same instance to AudioService.
		assertSame(loaded, AudioService.getPlaylist());

		Thread.sleep(10); // the saved timestamp is wall-clock time: the file is now older than 1 ms
		// A maximum age of 1 ms, after the 10 ms sleep, makes the saved file stale.
		run(MAIN, intent(MAIN, "LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		run(MAIN, AudioplayerPlaylistManager.newLoadIntent(app, "missing.json"));
		run(MAIN, AudioplayerPlaylistManager.newLoadIntent(app, ""));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE list.json", "PLAYLIST_NOT_LOADED NOT_FOUND missing.json",
			"ERROR ERROR_LOADING "), take());
		assertEquals(PlaylistStatus.ERROR_LOADING, AudioplayerPlaylistManager.readStatus(app));
		// None of the three failed loads replaces the playlist that was loaded before them.
		assertSame(loaded, AudioplayerPlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandBuildsTheCurrentPlaylistFromTheArraysAndSavesIt()
	{
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		// With no current playlist, EXPAND has nothing to fill and SAVE has nothing to write, so
		// each run reports an error.
		run(MAIN, expandIntent(MAIN, "list.json"));
		run(MAIN, intent(MAIN, "SAVE", "list.json"));
		assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING list.json"), take());

		Playlist empty = new Playlist("main", "Main");
		// The creator is set so the test can check that expansion keeps the playlist's own fields
		// and fills in only its tracks.
		empty.creator = "creator";
		AudioplayerPlaylistManager.setCurrentPlaylist(empty);
		run(MAIN, expandIntent(MAIN, "list.json"));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED main", "PLAYLIST_SAVED list.json"), take());
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
		Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(expanded));
		assertEquals("creator", expanded.creator);
		assertSame(expanded, AudioService.getPlaylist());

		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		// Reloading from the file confirms that the expanded tracks were saved and not just held
		// in memory.
		run(MAIN, AudioplayerPlaylistManager.newLoadIntent(app, "list.json"));
		assertEquals(Arrays.asList("PLAYLIST_LOADED list.json main"), take());
		assertEquals(titles(expanded), titles(AudioplayerPlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void cancelEndsARunningLoadOrExpandAndTheHelpersReadThePersistedStatus() throws InterruptedException
	{
		Playlist saved = new Playlist("saved", "Saved");
		AudioplayerPlaylistManager.setCurrentPlaylist(saved);
		run(MAIN, intent(MAIN, "SAVE", "saved.json"));
		take();

		// The LOAD is held inside its file read, so the persisted status is already LOADING while
		// the worker is blocked.
		ServiceController<PausingManager> load = startPaused(intent(MAIN, "LOAD", "saved.json"));
		assertEquals(PlaylistStatus.LOADING, AudioplayerPlaylistManager.readStatus(app));
		assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(app));
		assertFalse(AudioplayerPlaylistManager.isSavingOrExpanding(app));
		assertFalse(AudioplayerPlaylistManager.isExpanding(app));
		cancelAndFinish(load);
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING saved.json"), take());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, AudioplayerPlaylistManager.readStatus(app));
		assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(app));
		assertSame(saved, AudioplayerPlaylistManager.getCurrentPlaylist());

		ServiceController<PausingManager> expand = startPaused(expandIntent(MAIN, "expanded.json"));
		assertTrue(AudioplayerPlaylistManager.isExpanding(app));
		assertTrue(AudioplayerPlaylistManager.isSavingOrExpanding(app));
		cancelAndFinish(expand);
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING saved"), take());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(app));
		assertSame(saved, AudioplayerPlaylistManager.getCurrentPlaylist());
		assertFalse(app.getFileStreamPath("expanded.json").exists());
	}

	@Test
	public void eachHashedServiceExpandsSavesAndLoadsUnderItsOwnActions()
	{
		List<String> titles = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
		for (Class<? extends IntentService> service : HASHED)
		{
			String name = service.getSimpleName();
			setCurrent(service, new Playlist(name, "Title"));
			run(service, expandIntent(service, name));
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + name, "PLAYLIST_SAVED " + name), take());
			// Each hashed service shares AudioService with the main one, so its current playlist
			// must be the one AudioService holds.
			assertSame(name, ReflectionHelpers.callStaticMethod(service, "getCurrentPlaylist"), AudioService.getPlaylist());

			setCurrent(service, null);
			run(service, intent(service, "LOAD", name));
			assertEquals(Arrays.asList("PLAYLIST_LOADED " + name + " " + name), take());
			// The status store is the prefix without its trailing dot, for example
			// "com.prilato.hazimra3ed.Foo.PlaylistManager" for a service named
			// Foo_PlaylistManager.
			String store = prefix(service).substring(0, prefix(service).length() - 1);
			assertEquals(name, "FRESH", app.getSharedPreferences(store, 0).getString("STATUS", null));
			Playlist loaded = ReflectionHelpers.callStaticMethod(service, "getCurrentPlaylist");
			assertEquals(name, titles, titles(loaded));
		}
	}

	/** The main service, paused at its first file read or resource read until the test lets it go on. */
	public static class PausingManager extends AudioplayerPlaylistManager
	{
		/**
		 * Both latches are replaced by every startPaused call. reached tells the test that the
		 * worker has arrived at a pause point, and resume lets it go on.
		 */
		static CountDownLatch reached;
		static CountDownLatch resume;

		static void pause()
		{
			reached.countDown();
			try
			{
				// The wait is bounded, so a run that is never released fails instead of hanging
				// the test.
				assertTrue(resume.await(10, TimeUnit.SECONDS));
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}

		@Override
		public FileInputStream openFileInput(String name) throws FileNotFoundException
		{
			pause();
			return super.openFileInput(name);
		}

		@Override
		public Resources getResources()
		{
			final Resources resources = super.getResources();
			// A new Resources over the same assets, metrics and configuration, overriding only
			// getStringArray, so that expansion pauses at its first array read.
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					pause();
					return resources.getStringArray(id);
				}
			};
		}
	}

	private ServiceController<PausingManager> startPaused(Intent intent) throws InterruptedException
	{
		PausingManager.reached = new CountDownLatch(1);
		PausingManager.resume = new CountDownLatch(1);
		ServiceController<PausingManager> controller =
			Robolectric.buildService(PausingManager.class, intent).create().startCommand(0, 1);
		// Returns only once the worker is blocked in pause(), so the status checks that follow see
		// work still in progress.
		assertTrue(PausingManager.reached.await(10, TimeUnit.SECONDS));
		return controller;
	}

	/** Sends CANCEL as Android does (onStartCommand on the main thread) while the work is paused. */
	private void cancelAndFinish(ServiceController<PausingManager> controller)
	{
		// Cancel is sent first and the work is released only afterwards. If the order were
		// reversed, the paused work could finish before the cancel arrived.
		controller.get().onStartCommand(intent(MAIN, "CANCEL", null), 0, 2);
		PausingManager.resume.countDown();
		finish(controller);
	}

	private void run(Class<? extends IntentService> service, Intent intent)
	{
		finish(Robolectric.buildService(service, intent).create().startCommand(0, 1));
	}

	/** Waits until the service's worker looper has handled every intent, then delivers the broadcasts. */
	private void finish(ServiceController<? extends IntentService> controller)
	{
		// mServiceLooper is IntentService's worker looper. Idling it runs every queued intent
		// before the service is destroyed, and the main-looper idle then delivers the broadcasts
		// that LocalBroadcastManager queued.
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		shadowOf(worker).idle();
		controller.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> take()
	{
		List<String> taken = new ArrayList<>(received);
		received.clear();
		return taken;
	}

	private static String prefix(Class<?> service)
	{
		// The main service supplies its own prefix. A hashed name "Foo_PlaylistManager" becomes
		// "com.prilato.hazimra3ed.Foo.PlaylistManager.".
		return service==MAIN ? AudioplayerPlaylistManager.getActionPrefix()
			: "com.prilato.hazimra3ed." + service.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
	}

	private Intent intent(Class<?> service, String action, String filename)
	{
		// The FILENAME extra is always put on the intent, and is null for CANCEL.
		return new Intent(prefix(service) + "action." + action, null, app, service).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent expandIntent(Class<?> service, String filename)
	{
		// SAVE_AFTER_EXPANDING makes one EXPAND run emit both PLAYLIST_EXPANDED and
		// PLAYLIST_SAVED. The four array ids name the resources that the tracks are built from.
		return intent(service, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	private static void setCurrent(Class<?> service, Playlist playlist)
	{
		// Reflection lets the same code reach the static method on any service class given as a
		// Class.
		ReflectionHelpers.callStaticMethod(service, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
	}

	private static List<String> titles(Playlist playlist)
	{
		List<String> titles = new ArrayList<>();
		for (AudioItem track : playlist.tracks)
		{
			titles.add(track.title);
		}
		return titles;
	}
}
