/*
 * Drives AudioCacheService through its start intents and its bound API under Robolectric, against
 * a local HTTP server that serves a 6000-byte body. Robolectric does not run the services the
 * cache starts, so each test takes them from the app's started-service queue with runNext, in
 * start order, and runs them. Every local broadcast of the listed actions is collected in
 * received, and await takes one matching intent at a time. The release latch holds a /slow
 * download halfway; tearDown releases it, stops the server and destroys every service that was
 * built.
 */
package com.prilato.hazimra3ed;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the extra keys, the cache's actions and broadcasts, and FileDownloader's
     * broadcasts.
     */
    private static final String X = "com.prilato.hazimra3ed.extra.";
    private static final String CACHE = "com.prilato.hazimra3ed.AudioCache.";
    private static final String DOWNLOADER = "com.prilato.hazimra3ed.FileDownloader.broadcast.";
    /**
     * Half of each response body; the server sends it twice, so every download is 6000 bytes.
     */
    private static final byte[] PART = new byte[3000];

    private Application app;
    private HttpServer server;
    /** Paths starting with /slow send half of the body, then wait for this. */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(PART, (byte)7);
        // Port 0 picks a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only .html paths get text/html, with a charset parameter, which the tests expect the
            // download to reject; every other path is audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The length is declared up front, so the downloader sees 6000 as its total.
            exchange.sendResponseHeaders(200, 2 * PART.length);
            try(OutputStream body = exchange.getResponseBody()) {
                body.write(PART);
                // Flushing the first half lets a PROGRESS arrive while a /slow handler is still
                // waiting.
                body.flush();
                if(path.startsWith("/slow")) {
                    // Waits at most 10 s, so a test that never releases still finishes.
                    release.await(10, TimeUnit.SECONDS);
                }
                body.write(PART);
            } catch(Exception ignore) { }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // The cache's broadcasts that the tests await.
        for(String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(CACHE + "broadcast." + action);
        }
        // FileDownloader's own broadcasts, awaited to follow a download step by step.
        for(String action : new String[] {"PROGRESS", "DOWNLOADED", "CANCELLED"}) {
            filter.addAction(DOWNLOADER + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Released first, so a handler parked on the latch returns before the server stops.
        release.countDown();
        server.stop(0);
        for(ServiceController<?> controller : controllers) {
            // Destroys every service the test built, so none outlives its test.
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheApi api(ServiceController<AudioCacheService> controller) {
        // onBind returns a ServiceBinder, and its getService gives the service itself, used as the
        // API.
        return ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent())).getService();
    }

    private void send(ServiceController<AudioCacheService> controller, Intent intent) {
        // Flags 0 and start id 1; the intent reaches onStartCommand as if it came from
        // startService.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The next service of the given class that the app started; others started before it are passed over. */
    private Intent nextStarted(Class<? extends Service> cls) {
        // Takes intents off the queue: those for other classes ahead of the one sought are lost,
        // and an empty queue fails the test.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no " + cls.getSimpleName() + " started", intent);
        } while(!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Runs the next started service as Android does. */
    private <T extends Service> ServiceController<T> runNext(Class<T> cls) {
        // The controller is kept for tearDown, and it can take later intents, as the cancel test
        // does.
        ServiceController<T> controller = Robolectric.buildService(cls, nextStarted(cls)).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    /** Delivers broadcasts until one with this action arrives (within 10 s) and takes it. */
    private Intent await(String action) throws InterruptedException {
        // Each round idles the main looper so queued local broadcasts reach the receiver, then
        // scans for the action. A match is removed, so two awaits for one action need two
        // broadcasts; other actions stay for later awaits. The test fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while(true) {
            shadowOf(Looper.getMainLooper()).idle();
            for(Iterator<Intent> i = received.iterator(); i.hasNext(); ) {
                Intent intent = i.next();
                if(action.equals(intent.getAction())) {
                    i.remove();
                    return intent;
                }
            }
            assertTrue("no " + action, System.currentTimeMillis() < end);
            // Gives background threads, such as the downloader's worker, time to move on.
            Thread.sleep(10);
        }
    }

    @Test
    public void downloadIsCachedThenAlreadyInCacheThenDeleted() throws Exception {
        // A /slow download is held after its first half so the notification can be checked
        // mid-download, then let finish. A second request for the same URI is served from the
        // cache, and DELETE removes the file.
        ServiceController<AudioCacheService> service = startCache();
        AudioCacheApi api = api(service);
        String uri = url("/slow/song.mp3");
        // AUTOPLAY is a global broadcast, so it is checked among the shadow's sent broadcasts, not
        // in received.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(service, new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        runNext(FileDownloader.class);

        assertEquals(uri, await(CACHE + "broadcast.DOWNLOADING").getStringExtra(X + "FROM_URI"));
        // The cache chooses TO_PATH, and the downloader's PROGRESS carries it because answers copy
        // the request's extras.
        String path = await(DOWNLOADER + "PROGRESS").getStringExtra(X + "TO_PATH");
        Notification notification = shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The progress maximum is the declared total, 2 × 3000 = 6000.
        assertEquals(2 * PART.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Lets the server send the second half, so the download completes.
        release.countDown();

        Intent downloaded = await(CACHE + "broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        assertEquals(2 * PART.length, Files.readAllBytes(new File(path).toPath()).length);
        assertTrue(api.isCached(uri));
        assertEquals(path, api.getFilePath(uri));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        send(service, new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri));
        assertEquals(path, await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No FileDownloader is started for a cached URI, and the cache leaves the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        send(service, new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", uri));
        assertEquals(path, await(CACHE + "broadcast.DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isCached(uri));
    }

    @Test
    public void noNetworkStartsNothingAndHtmlReplyEndsInError() throws Exception {
        ServiceController<AudioCacheService> service = startCache();
        ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the DOWNLOAD must start no downloader and must drop the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uri = url("/page.html");
        send(service, new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // A connected Wi-Fi network lets the same request through to the downloader.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(service, new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", uri));
        runNext(FileDownloader.class);
        Intent error = await(CACHE + "broadcast.ERROR");
        // The cache's ERROR names the item by FILE, which is the URI.
        assertEquals(uri, error.getStringExtra(X + "FILE"));
        // The message quotes the full content type with its charset, because the downloader
        // formats the header before splitting it.
        assertEquals(app.getString(R.string.unacceptable_mime_type, "text/html; charset=utf-8"), error.getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheStatus.ERROR, api(service).getCacheItem(uri).status);
        assertFalse(api(service).isCached(uri));
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        ServiceController<AudioCacheService> service = startCache();
        AudioCacheApi api = api(service);
        String uri = url("/slow/cancelled.mp3");
        // downloadFile starts FileDownloader, which runNext runs. Awaiting PROGRESS puts its
        // worker in the read loop, blocked on the held second half.
        api.downloadFile(uri);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(DOWNLOADER + "PROGRESS");

        api.cancelDownload(uri);
        // The CANCEL must reach this same downloader instance, as start id 2, because cancel times
        // live in that instance's map; a new instance would not stop the running download.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
        // Unblocks the read, so the loop reaches its cancel check before it writes the second
        // half.
        release.countDown();
        await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, api.getCacheItem(uri).status);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // Cancelling also removes the download notification.
        assertNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void savedCacheIsLoadedByAFreshService() throws Exception {
        ServiceController<AudioCacheService> first = startCache();
        AudioCacheApi api = api(first);
        // switchToFile selects the cache file the following items belong to.
        api.switchToFile("saved");
        api.setItemIntWithStatus("k", 7, CacheItem.CacheStatus.DOWNLOADED);
        api.setItemFlag("k", true);
        send(first, new Intent(CACHE + "action.SAVE_CACHE"));
        runNext(AudioCacheSaver.class);
        assertEquals("saved", await(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));
        // destroy returns its controller, which is removed so tearDown does not destroy it twice.
        controllers.remove(first.destroy());
        // A new process holds no registered maps.
        AudioCacheService.registerCache("saved", null);

        ServiceController<AudioCacheService> fresh = startCache();
        // Because the registry was cleared, the fresh service has to read the file saved above.
        send(fresh, new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "saved"));
        api = api(fresh);
        api.switchToFile("saved");
        runNext(AudioCacheLoader.class);
        assertEquals("saved", await(CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        CacheItem item = api.getCacheItem("k");
        assertEquals(7, item.value);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        // The flag set before saving comes back as cached.
        assertTrue(api.isCached("k"));
    }

    @Test
    public void downloadForAnEarlierFileIsRecordedThereAndMergedBack() throws Exception {
        ServiceController<AudioCacheService> service = startCache();
        AudioCacheApi api = api(service);
        // kept belongs to earlier, and the download is requested while earlier is current.
        api.switchToFile("earlier");
        api.setItemInt("kept", 3);
        String uri = url("/song.mp3");
        api.downloadFile(uri);
        // The switch comes before the downloader runs, so the download's result belongs to a file
        // that is no longer current.
        api.switchToFile("current");
        runNext(FileDownloader.class);
        // The test expects the saver to have been started after the downloader, since nextStarted
        // drops the services ahead of the one it seeks.
        runNext(AudioCacheSaver.class);
        assertEquals("earlier", await(CACHE + "broadcast.SAVED").getStringExtra(X + "FILENAME"));

        String path = await(DOWNLOADER + "DOWNLOADED").getStringExtra(X + "TO_PATH");
        // The finished download is not recorded in current.
        assertFalse(api.isCached(uri));
        // The updater records the download for earlier, and the cache then announces DOWNLOADED.
        runNext(AudioCacheUpdater.class);
        assertEquals(path, await(CACHE + "broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));

        api.setItemInt("present", 4);
        // Merging earlier into current must bring in both the download and kept while leaving
        // present in place.
        api.loadAndMerge("earlier");
        runNext(AudioCacheLoader.class);
        assertEquals("earlier", await(CACHE + "broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isCached(uri));
        assertEquals(path, api.getFilePath(uri));
        assertEquals(3, api.getCacheItem("kept").value);
        assertEquals(4, api.getCacheItem("present").value);
        File merged = app.getFileStreamPath("earlier");
        // Waits up to 10 s for the merged file to be removed, idling the main looper on each
        // round.
        for(long end = System.currentTimeMillis() + 10000; merged.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(merged.exists());
    }

    @Test
    public void itemSettersBroadcastStatusAndGettersReturnIt() throws Exception {
        // Each setter sends one STATUS_CHANGE for key k, carrying the item's status name after the
        // change.
        AudioCacheApi api = api(startCache());
        api.setItemInt("k", 5);
        assertStatusChange("READY");
        assertEquals(5, api.getCacheItem("k").value);
        api.setItemStatus("k", CacheItem.CacheStatus.QUEUED);
        assertStatusChange("QUEUED");
        assertEquals(CacheItem.CacheStatus.QUEUED, api.getCacheItem("k").status);
        api.setItemIntWithStatus("k", 9, CacheItem.CacheStatus.ERROR);
        assertStatusChange("ERROR");
        assertEquals(9, api.getCacheItem("k").value);
        assertEquals(CacheItem.CacheStatus.ERROR, api.getCacheItem("k").status);
        // The flag leaves the status at ERROR.
        api.setItemFlag("k", true);
        assertStatusChange("ERROR");
        assertTrue(api.isCached("k"));
    }

    /**
     * Takes the next STATUS_CHANGE and checks that it is for key k.
     */
    private void assertStatusChange(String status) throws InterruptedException {
        Intent change = await(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("k", change.getStringExtra(X + "FILE"));
        assertEquals(status, change.getStringExtra(X + "STATUS"));
    }
}
