/*
 * Drives the playlist manager service and the song screen through Robolectric, covering the
 * file-backed playlist cycle: expanding from resource arrays, saving, loading against an age
 * limit, cancelling, and writing and reading back every field. Tests forge saved files with
 * writeSaved, which serializes a playlist as the manager does and then overrides its timestamp, so
 * a file's age is set without waiting. run() starts one manager intent, waits on host.settle() and
 * returns only the broadcasts sent after the start, and assertAnswer expects exactly one of them.
 * The manager's current playlist is read and set through static methods, so a test sets it before
 * it relies on it.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the saved playlist in the app's private files; the screen reads and writes this same
     * file, as the first test checks by its existence.
     */
    private static final String FILE = "Audio235865_playlist.json";
    /**
     * Prefix shared by manager requests and answers: requests add "action.X" and answers arrive as
     * "broadcast.X".
     */
    private static final String ACTION = "com.soldetro.burakkingsarki.Audio235865.PlaylistManager.";
    /**
     * Prefix for every extra key, including STATUS on answers; a null STATUS is what the
     * successful answers carry in these asserts.
     */
    private static final String EXTRA = "com.soldetro.burakkingsarki.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; for example, a file dated 2 * DAY back is past
     * a one-day MAX_AGE.
     */
    private static final long DAY = 86400000L;
    private Host host;

    @Before
    public void start() {
        this.host = new Host();
    }

    /**
     * Two-track playlist whose current index is 1, so its current item is "Saved E"; the empty
     * description and type arrays leave the tracks with only files and titles.
     */
    private static Playlist twoTracks() {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio235865/playlist_718923_686881_235865", "Saved").addTracks(
                new String[]{"track2.wav", "track3.wav"}, new String[]{"Saved C", "Saved E"}, new String[0], new String[0]).build();
        playlist.setCurrentIndex(1);
        return playlist;
    }

    /** Writes the playlist as the manager would, then dates the file at timestamp. */
    private void writeSaved(Playlist playlist, long timestamp) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PlaylistFile.write produces the JSON text the manager saves, so the forged file matches
        // that format except for the timestamp set next.
        new Playlist.PlaylistFile(playlist).write(new DataOutputStream(bytes));
        // The timestamp key sets the file's age on load, which lets a test date the file in the
        // past or the future.
        JSONObject json = new JSONObject(bytes.toString("UTF-8")).put("timestamp", timestamp);
        // Mode 0 is MODE_PRIVATE, so the file replaces any earlier copy of the same name in the
        // app's files directory.
        try(FileOutputStream out = this.host.app.openFileOutput(FILE, 0)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    /** Runs one manager intent and gives the broadcasts it answered with. */
    private List<Intent> run(Intent intent) {
        // Broadcasts pile up for the whole test, so the count taken before the start marks where
        // this intent's answers begin; with 2 earlier broadcasts, sent.subList(2, size) holds only
        // the new ones.
        int before = shadowOf(this.host.app).getBroadcastIntents().size();
        // setClass makes the intent explicit, pointing it at the manager service whatever its
        // action.
        this.host.app.startService(intent.setClass(this.host.app, Audio235865_PlaylistManager.class));
        this.host.settle();
        List<Intent> sent = shadowOf(this.host.app).getBroadcastIntents();
        // Copied because subList is a view backed by the shadow's list.
        return new ArrayList<>(sent.subList(before, sent.size()));
    }

    private List<Intent> load(String fileName, long maxAge) {
        // MAX_AGE_MILLISECS is checked against the file's timestamp; loadChecksAgeAndFile shows
        // that 0 accepts a two-day-old file.
        return this.run(new Intent(ACTION + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Pass null as status for a success, since the successful answers carry no STATUS extra.
     */
    private static void assertAnswer(List<Intent> answers, String action, String status) {
        assertEquals(1, answers.size());
        assertEquals(ACTION + "broadcast." + action, answers.get(0).getAction());
        assertEquals(status, answers.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expand() {
        // EXPAND takes the resource ids of four parallel arrays (files, titles, descriptions,
        // track types) rather than the arrays themselves; with the app's arrays it yields the
        // three placeholder tones.
        return new Intent(ACTION + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio235865_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio235865_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio235865_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio235865_track_types);
    }

    private static List<String> rows(Audio235865 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Reads only the rows laid out as child views, which covers the short lists used here.
        for(int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }

        return rows;
    }

    private static Playlist shown(Audio235865 screen) {
        // Reaches the adapter's playlist field directly to check state the rows don't show, such
        // as the current index.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void firstRunExpandsSavesAndReloadsOnRestart() throws Exception {
        // No saved file exists yet, so setup() leads to an expansion from resources and a save.
        ActivityController<Audio235865> controller = Robolectric.buildActivity(Audio235865.class).setup();
        this.host.settle();
        assertEquals(Arrays.asList("Placeholder Tone A", "Placeholder Tone C", "Placeholder Tone E"), rows(controller.get()));
        assertTrue(new File(this.host.app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio235865_PlaylistManager.readStatus(this.host.app));

        // Overwrites the saved file with a fresh two-track playlist, so a reload can be told apart
        // from a re-expansion.
        this.writeSaved(twoTracks(), System.currentTimeMillis());
        controller.pause().stop();
        // Stopping the screen starts a SAVE; peeking checks it, getNextStartedService takes it off
        // the queue, and the restart is expected to show the file written above.
        assertEquals(ACTION + "action.SAVE", shadowOf(this.host.app).peekNextStartedService().getAction());
        shadowOf(this.host.app).getNextStartedService();
        controller.restart().resume();
        this.host.settle();
        assertEquals("onRestart reloads a saved playlist", Arrays.asList("Saved C", "Saved E"), rows(controller.get()));
    }

    @Test
    public void freshFileIsShownWithItsCurrentTrackAndStaleOneExpanded() throws Exception {
        // 3600000 ms is one hour, which the screen accepts, so the saved file is shown and its
        // current index 1 survives.
        this.writeSaved(twoTracks(), System.currentTimeMillis() - 3600000L);
        Audio235865 screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
        assertEquals(Arrays.asList("Saved C", "Saved E"), rows(screen));
        assertEquals(1, shown(screen).getCurrentIndex());

        // A file two days old is not accepted, so the screen expands the three tones instead.
        this.writeSaved(twoTracks(), System.currentTimeMillis() - 2 * DAY);
        screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
        assertEquals(3, rows(screen).size());
    }

    @Test
    public void refreshExpandsAgainWithProgressShowing() throws Exception {
        this.writeSaved(twoTracks(), System.currentTimeMillis());
        Audio235865 screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
        // The refresh item's action view stays expanded, showing progress, until the expansion
        // finishes in settle().
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        this.host.settle();
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Placeholder Tone A", "Placeholder Tone C", "Placeholder Tone E"), rows(screen));
    }

    @Test
    public void managerIntentsAnswer() throws Exception {
        // Seeds the manager's current playlist, which SAVE writes out.
        Audio235865_PlaylistManager.setCurrentPlaylist(twoTracks());
        List<Intent> answers = this.run(new Intent(ACTION + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertAnswer(answers, "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, Audio235865_PlaylistManager.readStatus(this.host.app));

        // Cleared, so the following asserts can only pass if LOAD set the playlist from the file.
        Audio235865_PlaylistManager.setCurrentPlaylist(null);
        assertAnswer(this.load(FILE, DAY), "PLAYLIST_LOADED", null);
        // The loaded playlist keeps current index 1, which makes "Saved E" the current item.
        assertEquals("Saved E", Audio235865_PlaylistManager.getCurrentPlaylist().getCurrentItem().title);

        // With SAVE_AFTER_EXPANDING, one request gives two answers, EXPANDED then SAVED, and
        // writes to the FILENAME given, here expanded.json.
        answers = this.run(this.expand().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(ACTION + "broadcast.PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertEquals(ACTION + "broadcast.PLAYLIST_SAVED", answers.get(1).getAction());
        assertEquals(2, answers.size());
        assertEquals(3, Audio235865_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Audio235865/playlist_718923_686881_235865", Audio235865_PlaylistManager.getCurrentPlaylist().key);
        assertTrue(new File(this.host.app.getFilesDir(), "expanded.json").exists());

        // Without the flag only EXPANDED arrives and no save is left running.
        assertAnswer(this.run(this.expand()), "PLAYLIST_EXPANDED", null);
        assertFalse("no save without SAVE_AFTER_EXPANDING", Audio235865_PlaylistManager.isSavingOrExpanding(this.host.app));
    }

    @Test
    public void loadChecksAgeAndFile() throws Exception {
        long now = System.currentTimeMillis();
        // A file dated two days back against a one-day limit answers STALE.
        this.writeSaved(twoTracks(), now - 2 * DAY);
        assertAnswer(this.load(FILE, DAY), "PLAYLIST_NOT_LOADED", "STALE");
        // A max age of 0 accepts the same two-day-old file.
        assertAnswer(this.load(FILE, 0), "PLAYLIST_LOADED", null);
        // A timestamp a day ahead of now is also refused as STALE, so a file dated in the future
        // does not count as fresh.
        this.writeSaved(twoTracks(), now + DAY);
        assertAnswer(this.load(FILE, DAY), "PLAYLIST_NOT_LOADED", "STALE");
        // A file one second old loads, and the status then reads FRESH rather than SAVED.
        this.writeSaved(twoTracks(), now - 1000);
        assertAnswer(this.load(FILE, DAY), "PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Audio235865_PlaylistManager.readStatus(this.host.app));
        // A missing file answers PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertAnswer(this.load("missing.json", DAY), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // An empty name answers the separate ERROR broadcast, not PLAYLIST_NOT_LOADED.
        assertAnswer(this.load("", DAY), "ERROR", "ERROR_LOADING");
        try(FileOutputStream out = this.host.app.openFileOutput("broken.json", 0)) {
            // Truncated JSON that cannot be parsed.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        // Unparseable content answers PLAYLIST_NOT_LOADED with ERROR_LOADING, not the ERROR
        // broadcast the empty name gets.
        assertAnswer(this.load("broken.json", DAY), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    @Test
    public void cancelStopsTheWork() throws Exception {
        this.writeSaved(twoTracks(), System.currentTimeMillis());
        // CANCEL is started without settling; the load and the expand that follow both answer
        // ERROR with a cancelled status, so the cancel still holds for later requests.
        this.host.app.startService(new Intent(ACTION + "action.CANCEL").setClass(this.host.app, Audio235865_PlaylistManager.class));
        assertAnswer(this.load(FILE, DAY), "ERROR", "CANCELLED_LOADING");
        Audio235865_PlaylistManager.setCurrentPlaylist(twoTracks());
        List<Intent> answers = this.run(this.expand());
        assertEquals(ACTION + "broadcast.ERROR", answers.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", answers.get(0).getStringExtra(EXTRA + "STATUS"));
        // The expansion was cut off, so the current playlist keeps its two tracks.
        assertEquals("nothing expanded", 2, Audio235865_PlaylistManager.getCurrentPlaylist().size());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("k", "t");
        // A builder cancelled before adding ignores the tracks it is given and builds an empty
        // playlist.
        builder.cancel();
        assertEquals(0, builder.addTracks(new String[]{"a"}, new String[0], new String[0], new String[0]).build().size());
    }

    @Test
    public void savedFileKeepsEveryField() throws Exception {
        Playlist playlist = twoTracks();
        playlist.description = "d";
        playlist.author = "au";
        playlist.created = 5;
        playlist.modified = 6;
        playlist.className = "c";
        playlist.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlist.folder = "f";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffledTracks = Arrays.asList(1, 0);
        AudioItem item = playlist.getItemAt(0);
        item.artist = "ar";
        item.album = "al";
        item.year = "1999";
        item.description = "about";
        playlist.getItemAt(1).sourceType = AudioItem.SourceType.LIVE_STREAM;
        // Read back through PlaylistFile.load rather than the manager's LOAD, and 42 is only
        // checked to come back unchanged.
        this.writeSaved(playlist, 42);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(this.host.app, FILE);
        Playlist back = new Playlist(file, this.host.app);
        assertEquals(42, file.timestamp);
        assertTrue(back.isSameContent(playlist));
        // Compares the fields pairwise as two lists, so a mismatch shows every value at once; the
        // expected current index 1 comes from twoTracks, and created and modified are the 5 and 6
        // set above.
        assertEquals(Arrays.asList(playlist.id, playlist.title, playlist.description, playlist.author, playlist.className, playlist.folder,
                        playlist.origin, playlist.sourceType, playlist.shuffleMode, playlist.repeatMode, playlist.shuffledTracks, 1, 5L, 6L),
                Arrays.asList(back.id, back.title, back.description, back.author, back.className, back.folder,
                        back.origin, back.sourceType, back.shuffleMode, back.repeatMode, back.shuffledTracks, back.getCurrentIndex(), back.created, back.modified));
        // fileName records the name the playlist was loaded from.
        assertEquals(FILE, back.fileName);
        // Only item 0 was given an artist, so item 1's artist is still null after the write and
        // reload.
        assertNull(back.getItemAt(1).artist);
        try {
            // A missing file must throw FileNotFoundException; reaching the next line fails the
            // test.
            new Playlist.PlaylistFile().load(this.host.app, "missing.json");
            throw new AssertionError("a missing file loads");
        } catch (FileNotFoundException expected) {
            assertNotNull(expected);
        }
    }
}
