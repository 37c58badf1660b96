/*
 * Checks the shuffle and repeat controls and the share actions on the main screen. open builds a
 * Host, opens the screen and settles before each test. The modes are read back from shared
 * preferences, from the adapter's playlist and from AudioService. Shares are read as the SEND
 * intent that the screen starts.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModesShareTest {
    private Host host;
    private Audio235865 screen;

    @Before
    public void open() {
        this.host = new Host();
        this.screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String stored(String key) {
        return this.host.app.getSharedPreferences("com.soldetro.burakkingsarki.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Sorts a copy of the order and checks that position i holds i for every index below size. For
     * example, [2, 0, 1] sorts to [0, 1, 2], which passes for size 3.
     */
    private static void assertPermutation(int size, List<Integer> order) {
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        for(int i = 0; i < size; i++) {
            assertEquals(Integer.valueOf(i), sorted.get(i));
        }

        assertEquals(size, order.size());
    }

    private String shared() {
        Intent intent = shadowOf(this.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Compares the resource id the indicator's drawable was created from, which shows the repeat
     * mode even when no toast is checked.
     */
    private int repeatIcon() {
        return shadowOf(((ImageButton) this.screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void indicatorsAndMenuSetAndStoreTheModes() {
        this.screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", this.stored("PLAYLIST_MODE"));
        assertPermutation(3, this.playlist().shuffledTracks);

        // Each tap moves the repeat mode one step from OFF: the first tap gives ONE_TRACK, the
        // second gives ALL_TRACKS. The mode is also passed on to the service.
        this.screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, this.repeatIcon());
        this.screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", this.stored("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, this.repeatIcon());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, this.host.service(AudioService.class).getRepeatMode());

        // The options menu is prepared again here so that its checked items reflect the modes the
        // indicator taps set.
        Menu menu = shadowOf(this.screen).getOptionsMenu();
        this.screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        shadowOf(this.screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", this.stored("REPEAT_MODE"));
        shadowOf(this.screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", this.stored("PLAYLIST_MODE"));
        shadowOf(this.screen).clickMenuItem(R.id.repeat_mode_single);

        shadowOf(this.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        // A second screen reads the stored modes, so the last menu choices, ONE_TRACK and
        // SEQUENTIAL, show up in its playlist.
        Audio235865 next = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
        Playlist reopened = ((PlaylistAdapter) ((RecyclerView) next.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals(Playlist.RepeatMode.ONE_TRACK, reopened.repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, reopened.shuffleMode);
    }

    @Test
    public void serviceTakesTheShuffledOrderOnlyWhenTheLengthsMatch() {
        AudioService service = this.host.service(AudioService.class);
        Playlist sameLength = new Playlist.PlaylistBuilder("other", "Other").addTracks(
                new String[]{"a.wav", "b.wav", "c.wav"}, new String[0], new String[0], new String[0]).build();
        // The service's playlist has the screen's length of 3, so turning shuffle on copies the
        // screen's order into it as an equal but separate list.
        service.setPlaylist(sameLength);
        this.screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(this.playlist().shuffledTracks, sameLength.shuffledTracks);
        assertNotSame(this.playlist().shuffledTracks, sameLength.shuffledTracks);

        Playlist shorter = new Playlist.PlaylistBuilder("other", "Other").addTracks(
                new String[]{"a.wav", "b.wav"}, new String[0], new String[0], new String[0]).build();
        service.setPlaylist(shorter);
        // Shuffle was left on, so the first tap turns it off and the second turns it back on.
        // Because the service's list has only 2 tracks, it gets shuffle mode with its own order of
        // 2 rather than the screen's order of 3.
        this.screen.findViewById(R.id.indicator_shuffle).performClick();
        this.screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shorter.shuffleMode);
        assertPermutation(2, shorter.shuffledTracks);
    }

    @Test
    public void shareTellsWhatPlays() {
        // This screen is not settled, so it has no playlist yet and the share text falls back to
        // the screen's name.
        Audio235865 early = Robolectric.buildActivity(Audio235865.class).setup().get();
        shadowOf(early).clickMenuItem(R.id.share);
        Intent intent = shadowOf(early).getNextStartedActivity();
        assertEquals("the screen's name with no playlist yet", "Listening to Songs", intent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(this.screen).clickMenuItem(R.id.share);
        // With nothing playing, the share names the playlist's current item, which is the first
        // row.
        assertEquals("the current item when nothing plays", "Listening to Placeholder Tone A", this.shared());

        ((RecyclerView) this.screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        this.host.settle();
        shadowOf(this.screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Placeholder Tone C", this.shared());

    }

    @Test
    public void rowShareBracketsWhatIsKnown() {
        AudioItem item = this.playlist().getItemAt(2);
        // Each case gives artist, album and year, then the expected text. Only values that are
        // neither null nor empty go in the brackets, separated by commas, and with none left the
        // brackets are dropped. Group 4 on row 2 is the item the row shares from.
        String[][] cases = {
                {"A", "B", "1999", "Listening to Placeholder Tone E (A, B, 1999)"},
                {null, "B", "1999", "Listening to Placeholder Tone E (B, 1999)"},
                {null, "", "1999", "Listening to Placeholder Tone E (1999)"},
                {null, null, null, "Listening to Placeholder Tone E"}};
        for(String[] c : cases) {
            item.artist = c[0];
            item.album = c[1];
            item.year = c[2];
            this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 2, 4));
            assertEquals(c[3], this.shared());
        }

        // For a remote file, the path follows the title.
        item.sourceType = AudioItem.SourceType.REMOTE_FILE;
        item.path = "http://127.0.0.1/e.mp3";
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 2, 4));
        assertEquals("Listening to Placeholder Tone E http://127.0.0.1/e.mp3", this.shared());
        // With an empty title, only the path is shared.
        item.title = "";
        this.screen.onContextItemSelected(Host.rowMenuItem(this.screen, 2, 4));
        assertEquals("a missing title gives the path", "Listening to http://127.0.0.1/e.mp3", this.shared());
    }
}
