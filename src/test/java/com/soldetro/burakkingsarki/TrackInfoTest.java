/*
 * Tests the track-info lookup chosen from a row's context menu. A progress dialog shows while tags
 * are read; then an info dialog shows title, artist, album, year, stream status and description,
 * and any field with no value is hidden. Asset tags come from Robolectric's metadata-retriever
 * shadow, remote-file tags are keyed by URL, and live-stream status comes from a local HTTP server
 * whose page a test can change. A managed dialog is prepared only once, so a second lookup in a
 * test reopens the screen and redoes the item edits; the last test parses status lines directly.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;
    private Audio235865 screen;
    private HttpServer server;
    /**
     * Status line the server returns: 12 listeners, status 1, peak 40, max 100, 9 unique, 128
     * kbps, and everything after the sixth comma as the song title, commas included.
     */
    private String page = "<html><body>12,1,40,100,9,128,Song, With Commas</body></html>";

    @Before
    public void open() throws IOException {
        this.host = new Host();
        this.screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
        // Port 0 lets the system pick a free port, read back later through getAddress().
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served; the live-stream item points at /stream on this port and still
        // gets the status, so the lookup asks the stream's server for this page.
        this.server.createContext("/7.html", exchange -> {
            byte[] body = this.page.getBytes("UTF-8");
            // A page that doesn't start with "<" is answered with 404, which the failing-server
            // case uses.
            exchange.sendResponseHeaders(this.page.startsWith("<") ? 200 : 404, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        // Keys descriptor-based data sources by offset alone, so the source registered from the
        // asset here matches the one built when the screen opens the same asset through another
        // descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void close() {
        // stop(0) closes the server at once, so the next test can bind its own.
        this.server.stop(0);
    }

    /** Robolectric prepares a managed dialog only when it first creates it, so a second lookup needs a new screen. */
    private void reopen() {
        this.screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItemAt(row);
    }

    /** Picks "track info" in the row's menu and gives the dialog on screen once the lookup is done. */
    private Dialog showInfo(int row) {
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, row, 6));
        // The progress dialog must be up before settling; after settle() the latest dialog is the
        // info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        this.host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as null, so a null in the asserts means that field was not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTagsAreShown() throws IOException {
        try(AssetFileDescriptor fd = this.host.app.getAssets().openFd("track3.wav")) {
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Tags are registered against the data source of track3.wav, the file behind row 2.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Real Title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist X");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        }

        Dialog dialog = this.showInfo(2);
        assertTrue(dialog.isShowing());
        assertEquals("Real Title", text(dialog, R.id.title_text));
        assertEquals("Artist X", text(dialog, R.id.artist_text));
        // No album tag was given, so that field is hidden, while the description comes from the
        // playlist.
        assertEquals(null, text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second tone at 659 Hz.", text(dialog, R.id.description_text));
    }

    @Test
    public void remoteFileWithoutTagsFallsBackToThePlaylistTitle() {
        AudioItem item = this.item(1);
        // Remote files are looked up by URL; with no tags registered for it, the title falls back
        // to the playlist's.
        item.sourceType = AudioItem.SourceType.REMOTE_FILE;
        item.path = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/c.wav";
        Dialog dialog = this.showInfo(1);
        assertEquals("Placeholder Tone C", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.artist_text));

        // Tags are now registered under the URL, and the screen is reopened because the info
        // dialog is prepared only once.
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album Y");
        String path = item.path;
        this.reopen();
        // Reopening rebuilds the playlist, so the edits are applied again.
        this.item(1).sourceType = AudioItem.SourceType.REMOTE_FILE;
        this.item(1).path = path;
        dialog = this.showInfo(1);
        assertEquals("Album Y", text(dialog, R.id.album_text));
    }

    @Test
    public void liveStreamShowsTheServersStatus() {
        AudioItem item = this.item(0);
        item.sourceType = AudioItem.SourceType.LIVE_STREAM;
        item.title = "Radio";
        item.path = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
        String nl = System.getProperty("line.separator");
        Dialog dialog = this.showInfo(0);
        // The title field shows the item title, a blank line, then the song title from the status
        // page.
        assertEquals("Radio" + nl + nl + "Song, With Commas", text(dialog, R.id.title_text));
        // Status 1 reads as Online, and listeners show the current count with the unique count in
        // brackets.
        assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.year_text));

        // The page is now answered with 404, so only the item title is shown, with no status.
        this.page = "not found";
        this.reopen();
        this.item(0).sourceType = AudioItem.SourceType.LIVE_STREAM;
        this.item(0).title = "Radio";
        this.item(0).path = item.path;
        dialog = this.showInfo(0);
        assertEquals("a failing server gives the title only", "Radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals("A one-second tone at 440 Hz.", text(dialog, R.id.description_text));
    }

    @Test
    public void missingAssetOrCancelClosesTheProgress() {
        // A missing asset ends the lookup with neither managed dialog checked below left on
        // screen.
        this.item(0).path = "missing.wav";
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 0, 6));
        this.host.settle();
        assertNull(shadowOf(this.screen).getDialogById(3));
        assertNull(shadowOf(this.screen).getDialogById(2));

        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 1, 6));
        // Cancelling the progress dialog must stop the lookup before any info is shown.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        this.host.settle();
        assertNull(shadowOf(this.screen).getDialogById(3));
        assertNull("a cancelled lookup shows no info", shadowOf(this.screen).getDialogById(2));
    }

    @Test
    public void statusLineParsing() throws IOException {
        // The page tags are dropped before the fields are read, and commas after the sixth field
        // stay in the title.
        StreamMetadata metadata = StreamMetadata.parse("<body>1,0,2,3,4,64,A, B, C</body>");
        assertEquals("A, B, C", metadata.getSongTitle());
        assertEquals(0, metadata.status);
        assertEquals(64, metadata.bitrate);
        // A trailing comma with nothing after it gives an empty title.
        assertEquals("", StreamMetadata.parse("1,1,2,3,4,64,").getSongTitle());
        // Six fields with no title part, a non-number status, or an empty line each throw
        // IOException with the same message start.
        for(String bad : new String[]{"1,1,2,3,4,64", "1,x,2,3,4,64,Song", ""}) {
            try {
                StreamMetadata.parse(bad);
                throw new AssertionError("parsed " + bad);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Not a stream status line"));
            }
        }
    }
}
