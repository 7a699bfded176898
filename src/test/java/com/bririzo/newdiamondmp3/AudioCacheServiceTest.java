/*
 * Exercises AudioCacheService under Robolectric against an HttpServer on a loopback port that
 * serves a small fake mp3, an HTML page and a slow stream. The service is taken from the
 * ServiceBinder its onBind returns, and actions reach it through direct onStartCommand calls. The
 * services it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver) do not run by themselves:
 * tests pull each intent from the application's started-service queue and run it. A receiver
 * gathers the cache broadcasts into a list that await polls while idling the main looper.
 */
package com.bririzo.newdiamondmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.bririzo.newdiamondmp3.AudioCache.action.";
    private static final String BROADCAST = "com.bririzo.newdiamondmp3.AudioCache.broadcast.";
    private static final String EXTRA = "com.bririzo.newdiamondmp3.extra.";
    /**
     * Not real audio; the bytes are only served as audio/mpeg and compared after download.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private int startId;
    /**
     * A copy-on-write list lets await and the loop in cancelStopsADownloadUnderWay remove or
     * iterate while the receiver adds, without ConcurrentModificationException.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<Intent>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps the slow handler from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", (HttpExchange ex) -> reply(ex, "audio/mpeg", AUDIO));
        server.createContext("/page.mp3", (HttpExchange ex) -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Sends 1 KB every 50 ms, 10 s at most or until the client goes away
        server.createContext("/slow.mp3", (HttpExchange ex) -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked body of unknown length.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // 200 writes of 1 KB with 50 ms pauses: 200 KB over about 10 s.
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // client closed
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "STATUS_CHANGE", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // Bound as Audio249810 binds it
        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, start).create();
        // The field keeps a strong reference, so the binder's weak reference cannot lose the
        // service during a test.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).service.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends an action to the cache service as the app's startService does. */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value);
        // Each call gets a new start id, as repeated startService calls would.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** Runs the next service the cache service started, as Android would, and returns it. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // Pops the next intent the app started; assertNotNull in run fails when nothing was
        // started.
        return run(type, shadowOf(app).getNextStartedService());
    }

    private <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Creating the service and delivering the intent runs it as a started service with start
        // id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits (10 s at most) for a broadcast of the cache service and takes it. */
    private Intent await(String name, String status) throws InterruptedException {
        // 1000 passes of 10 ms give about 10 s; idling the main looper each pass lets queued
        // broadcasts reach the receiver, and a null status matches any.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (intent.getAction().equals(BROADCAST + name)
                        && (status == null || status.equals(intent.getStringExtra(EXTRA + "STATUS")))) {
                    // Taking the match out makes a later await for the same name wait for a new
                    // broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + name + " " + status);
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        Intent done = await("DOWNLOADED", null);
        File file = new File(done.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(file.toPath())));
        assertTrue(service.isCached(uri));

        // A second request for a cached URI is answered at once with the same path, and no
        // downloader is started.
        send("DOWNLOAD", "FROM_URI", uri);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE", null).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());

        send("DELETE", "FROM_URI", uri);
        assertEquals(uri, await("DELETED", null).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteWorksOfflineAndAfterTheServiceIsGone() throws Exception {
        String uri = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        File file = new File(await("DOWNLOADED", null).getStringExtra(EXTRA + "TO_PATH"));
        // With no active network the deletion below must still go through.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // As Audio249810 deletes it; the service ends before the deletion reports back
        assertTrue(service.deleteCachedFile(uri));
        service.onDestroy();
        assertEquals(uri, await("DELETED", null).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = base + "/page.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        runStarted(FileDownloader.class);
        Intent error = await("ERROR", null);
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        // The reply's content type reaches the error message, the file is counted as ERROR and
        // nothing is left at its path.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsADownloadUnderWay() throws Exception {
        String uri = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", uri);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        // Waiting for DOWNLOADING makes the cancel arrive while the slow body is still streaming.
        await("DOWNLOADING", null);
        // As Audio249810 cancels it
        Intent cancel = new Intent("com.bririzo.newdiamondmp3.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The cancel is delivered to the same FileDownloader instance as start id 2.
        downloader.withIntent(cancel.putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        await("STATUS_CHANGE", "CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Broadcasts already awaited were removed, so any DOWNLOADED here would have come from the
        // cancelled download.
        for (Intent intent : received) {
            assertNotEquals(BROADCAST + "DOWNLOADED", intent.getAction());
        }
    }

    @Test
    public void saveThenLoadRestoresItemsAndALoadWaitsForTheSave() throws Exception {
        String uri = base + "/song.mp3";
        // The file is not there yet: an empty map, and a name to save under
        send("LOAD_CACHE", "FILENAME", "a.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED", null);
        // Item fields are set directly so the save has known values to write.
        service.setPath(uri, "/cached/song.mp3");
        service.setDownloaded(uri, true);
        service.setItemState(uri, 42, CacheItem.CacheStatus.READY);

        // A load asked for while the open cache is being saved waits for the save
        send("SAVE_CACHE", "FILENAME", "a.dat");
        send("LOAD_CACHE", "FILENAME", "b.dat");
        Intent save = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        run(AudioCacheSaver.class, save);
        assertEquals("a.dat", await("SAVED", null).getStringExtra(EXTRA + "FILENAME"));
        // The loader for b.dat starts only once the save has reported SAVED.
        runStarted(AudioCacheLoader.class);
        assertEquals("b.dat", await("LOADED", null).getStringExtra(EXTRA + "FILENAME"));
        // b.dat was never written, so loading it leaves the item out.
        assertFalse(service.hasItem(uri));

        // Reloading a.dat restores path, cached flag, progress and status as set before the save.
        send("LOAD_CACHE", "FILENAME", "a.dat");
        runStarted(AudioCacheLoader.class);
        await("LOADED", null);
        CacheItem item = service.getCacheItem(uri);
        assertEquals("/cached/song.mp3", item.path);
        assertTrue(item.cached);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheStatus.READY, item.status);
    }
}
