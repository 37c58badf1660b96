/*
 * Drives AudioCacheService through intents against a local HTTP server and checks the broadcasts
 * it sends and the files it leaves behind. Each test starts a fresh Host and server in start and
 * stops the server in stop. run turns one service action into the list of broadcast names it
 * caused. The server can hold its reply on the answer latch, which lets the cancel case land while
 * a download is still in flight. requestArrived signals the first request that reaches the server.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EXTRA = "com.soldetro.burakkingsarki.extra.";
    /**
     * The body every request gets, 40000 zero bytes, so the first test can compare the cached
     * file's length with it.
     */
    private static final byte[] AUDIO = new byte[40000];
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    private String contentType = "audio/wav";
    /**
     * A latch of one counts only the first request; later requests count it down again with no
     * effect.
     */
    private final CountDownLatch requestArrived = new CountDownLatch(1);
    /**
     * Starts at zero so the handler's await returns at once; the cancel case swaps in a latch of
     * one to hold the reply back.
     */
    private CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void start() throws IOException {
        this.host = new Host();
        this.cache = this.host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.requestArrived.countDown();
            try {
                // Waits at most five seconds, so a test that never releases answer still gets its
                // reply and ends.
                this.answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", this.contentType);
            exchange.sendResponseHeaders(200, AUDIO.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            } catch (IOException ignored) {
                // The client went away.
            }
        });
        this.server.start();
    }

    @After
    public void stop() {
        this.server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + name;
    }

    /**
     * Counts the broadcasts sent so far, starts the service and settles, then keeps only the
     * broadcasts sent after that count. STATUS_CHANGE broadcasts are dropped because they are not
     * asserted.
     */
    private List<String> run(String action, String extra, String value) {
        int before = shadowOf(this.host.app).getBroadcastIntents().size();
        this.host.app.startService(new Intent("com.soldetro.burakkingsarki.AudioCache.action." + action, null, this.host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value).putExtra(EXTRA + "AUTOPLAY", true));
        this.host.settle();
        List<String> actions = new ArrayList<>();
        for(Intent sent : shadowOf(this.host.app).getBroadcastIntents().subList(before, shadowOf(this.host.app).getBroadcastIntents().size())) {
            if(sent.getAction().startsWith("com.soldetro.burakkingsarki.AudioCache.broadcast.")
                    && !sent.getAction().endsWith("STATUS_CHANGE")) {
                // The prefix "com.soldetro.burakkingsarki.AudioCache.broadcast." is 49 characters
                // long, so cutting it off turns it into the bare action name. An AUTOPLAY extra is
                // appended, so a DOWNLOADED broadcast carrying true reads "DOWNLOADED:true".
                actions.add(sent.getAction().substring(49) + (sent.hasExtra(EXTRA + "AUTOPLAY") ? ":" + sent.getBooleanExtra(EXTRA + "AUTOPLAY", false) : ""));
            }
        }

        return actions;
    }

    @Test
    public void downloadDeleteSaveAndLoad() {
        String url = this.url("a.wav");
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED:true"), this.run("DOWNLOAD", "FROM_URI", url));
        File file = new File(this.cache.getItemPath(url));
        assertEquals(AUDIO.length, file.length());
        assertTrue(this.cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, this.cache.getItemStatus(url));
        // A second download of a URL that is already cached sends no DOWNLOADING, and the item's
        // state moves to READY.
        assertEquals("a cached file is served at once", java.util.Arrays.asList("ALREADY_IN_CACHE:true"), this.run("DOWNLOAD", "FROM_URI", url));
        assertEquals(CacheItem.CacheState.READY, this.cache.getItemStatus(url));

        assertEquals(java.util.Arrays.asList("SAVED"), this.run("SAVE_CACHE", "FILENAME", "kept.dat"));
        assertEquals(java.util.Arrays.asList("DELETED"), this.run("DELETE", "FROM_URI", url));
        assertFalse(file.exists());
        assertFalse(this.cache.isCached(url));

        assertEquals(java.util.Arrays.asList("LOADED"), this.run("LOAD_CACHE", "FILENAME", "kept.dat"));
        assertTrue("the saved items come back", this.cache.isCached(url));
        assertEquals(file.getPath(), this.cache.getItemPath(url));
        // Loading a file that was never saved still reports LOADED, and the check after it shows
        // that the deleted item does not come back.
        assertEquals(java.util.Arrays.asList("LOADED"), this.run("LOAD_CACHE", "FILENAME", "never-saved.dat"));
        assertFalse(this.cache.hasItem(url));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedDoesNotCrash() {
        String url = this.url("c.wav");
        this.run("DOWNLOAD", "FROM_URI", url);
        File file = new File(this.cache.getItemPath(url));
        // The delete is requested before onDestroy and the following settle runs the queued work
        // after the service is destroyed. The test passes when the file is gone and nothing
        // throws.
        assertTrue(this.cache.deleteCachedFile(url));
        this.cache.onDestroy();
        this.host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void refusedTypeCancelAndNoNetworkDownloadNothing() throws Exception {
        this.contentType = "text/html; charset=utf-8";
        String page = this.url("page.wav");
        assertEquals(java.util.Arrays.asList("DOWNLOADING", "ERROR"), this.run("DOWNLOAD", "FROM_URI", page));
        assertEquals(CacheItem.CacheState.ERROR, this.cache.getItemStatus(page));
        assertFalse(new File(this.cache.getItemPath(page)).exists());

        this.contentType = "audio/wav";
        // From here on the server holds each reply until answer is counted down.
        this.answer = new CountDownLatch(1);
        String slow = this.url("slow.wav");
        this.cache.download(slow, false, false);
        FileDownloader downloader = this.host.service(FileDownloader.class);
        // Takes the FileDownloader intent that download started and delivers it by hand. The later
        // settle then cannot deliver it a second time, and the cancel can be sent while the
        // request is still held.
        downloader.onStartCommand(shadowOf(this.host.app).getNextStartedService(), 0, 1);
        assertTrue(this.requestArrived.await(5, TimeUnit.SECONDS));
        // The cancel reaches the downloader before the server answers, so neither the finished
        // file nor its ".part" file may exist afterwards.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(EXTRA + "FROM_URI", slow), 0, 2);
        this.answer.countDown();
        this.host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, this.cache.getItemStatus(slow));
        assertFalse(new File(this.cache.getItemPath(slow)).exists());
        assertFalse(new File(this.cache.getItemPath(slow) + ".part").exists());

        // With no active network, download returns false before it adds any item.
        shadowOf((ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(this.cache.download(this.url("b.wav"), false, false));
        assertFalse(this.cache.hasItem(this.url("b.wav")));
    }

    @Test
    public void screenBindsTheCacheAndSyncsItsTracks() {
        // Makes it look as if another cache file is loaded and an item is pending, so that opening
        // the screen has to save that file before it loads its own.
        this.cache.loadedFileName = "other.dat";
        this.cache.setItemFlag("track2.wav", true);
        ActivityController<Audio235865> controller = Robolectric.buildActivity(Audio235865.class).setup();
        this.host.settle();
        // After settling, the screen's own cache file is the one that is loaded and the earlier
        // file exists on disk, so the save happened before the load.
        assertEquals("the pending load follows the save of the other file", "Audio235865_cache.dat", this.cache.loadedFileName);
        assertTrue(new File(this.host.app.getFilesDir(), "other.dat").exists());

        controller.get().findViewById(R.id.play).performClick();
        this.host.settle();
        // Sets the flag again after playback starts, so the resume below has to check it against
        // the file on disk.
        this.cache.setItemFlag("track2.wav", true);
        controller.pause().stop();
        this.host.settle();
        controller.restart().start().resume();
        this.host.settle();
        assertEquals(CacheItem.CacheState.PLAYING, this.cache.getItemStatus("track1.wav"));
        // track2.wav has no cached file, so the sync on resume clears its pinned flag while
        // track1.wav keeps playing.
        assertFalse("a pinned track whose file is gone is unpinned", this.cache.getItem("track2.wav").pinned);
    }
}
