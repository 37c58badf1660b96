/*
 * Plays the main screen's tracks through AudioService and checks the controls, the end of track
 * handling and errors. Host gives every source a length of 3000 ms, so endTrack moves the main
 * looper 3100 ms to get past a track's end. The screen's rows hold Placeholder Tone A, C and E at
 * indices 0, 1 and 2. click and playOnService settle after acting, so each assertion sees the
 * finished state.
 */
package com.soldetro.burakkingsarki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio235865 screen;
    private AudioService service;

    @Before
    public void open() {
        this.host = new Host();
        this.screen = Robolectric.buildActivity(Audio235865.class).setup().get();
        this.host.settle();
        this.service = this.host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        this.screen.findViewById(id).performClick();
        this.host.settle();
    }

    private void playOnService(int index) {
        this.host.app.startService(new Intent(AudioService.ACTION_PLAY, null, this.host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        this.host.settle();
    }

    private void endTrack() {
        // Moving time by 100 ms more than the 3000 ms length makes sure the completion falls
        // inside the idled span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        this.host.settle();
    }

    @Test
    public void rowTapPlaysAndControlsFollow() {
        ((RecyclerView) this.screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        this.host.settle();
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        assertEquals("Placeholder Tone C", this.service.getCurrentItem().title);
        assertEquals(View.GONE, this.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Placeholder Tone C", this.text(R.id.track_title));
        // The 3000 ms length gives 3 whole seconds, which formats as "0:03".
        assertEquals("0:03", this.text(R.id.time_total));
        SeekBar bar = this.screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());

        // A move made by the user seeks the service, and the current time shows 1500 ms as 1 whole
        // second, "0:01".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        this.host.settle();
        assertEquals(1500, this.service.getPlayPosition());
        assertEquals("0:01", this.text(R.id.time_current));

        this.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, this.service.getPlaybackState());
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks; after 600 ms it is in its hidden phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("the time blinks while paused", View.INVISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        this.click(R.id.play);
        assertEquals(View.VISIBLE, this.screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(AudioService.PlaybackState.Playing, this.service.getPlaybackState());
        // A window of 100 ms leaves room for the position to move a little past the seek point
        // after resuming.
        assertTrue("resumes where it paused", this.service.getPlayPosition() >= 1500 && this.service.getPlayPosition() < 1600);

        shadowOf(this.screen).clickMenuItem(R.id.stop);
        this.host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertEquals("", this.text(R.id.track_title));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        // Index 2 is the last of the three tracks, so with repeat OFF playback stops when it ends.
        this.playOnService(2);
        this.endTrack();
        assertEquals("OFF stops after the last track", AudioService.PlaybackState.Stopped, this.service.getPlaybackState());

        // From index 0 with repeat OFF, the end of a track moves on to index 1 and keeps playing.
        this.playOnService(0);
        this.endTrack();
        assertEquals("OFF goes on", 1, this.service.getPlaylist().getCurrentIndex());
        assertTrue(this.service.isPlaying());

        // ONE_TRACK replays index 1 instead of moving on.
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        this.endTrack();
        assertEquals(1, this.service.getPlaylist().getCurrentIndex());
        assertTrue(this.service.isPlaying());

        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        this.playOnService(2);
        this.endTrack();
        assertEquals(0, this.service.getPlaylist().getCurrentIndex());

        // A fixed order replaces the random one so the steps can be checked: 0 goes to 2, 2 goes
        // to 1, and 1 wraps back to 0.
        Playlist list = this.service.getPlaylist();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffledTracks = java.util.Arrays.asList(0, 2, 1);
        this.endTrack();
        assertEquals(2, list.getCurrentIndex());
        this.endTrack();
        assertEquals(1, list.getCurrentIndex());
        this.endTrack();
        assertEquals("ALL_TRACKS wraps in shuffled order", 0, list.getCurrentIndex());
    }

    @Test
    public void prevAndNextMoveOnlyTheLocalCursorWhileAnotherListPlays() {
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(
                new String[]{"track3.wav", "track1.wav"}, new String[]{"X", "Y"}, new String[0], new String[0]).build();
        this.service.setPlaylist(other);
        this.playOnService(0);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) this.screen.findViewById(R.id.recycler)).getAdapter();

        // The service is playing the other list, so next and prev only move the screen's own
        // cursor: next goes from 0 to 1, and two prevs go to 0 and then wrap to 2.
        this.click(R.id.next);
        assertEquals(1, adapter.playlist.getCurrentIndex());
        this.click(R.id.prev);
        this.click(R.id.prev);
        assertEquals("prev wraps to the last track", 2, adapter.playlist.getCurrentIndex());
        assertEquals(0, other.getCurrentIndex());
        assertEquals("X", this.service.getCurrentItem().title);
        assertEquals("the other list's playback leaves the play button", View.VISIBLE, this.screen.findViewById(R.id.play).getVisibility());

        // Once the service plays the screen's list, next is sent to the service, which moves from
        // Tone A at index 0 to Tone C.
        this.service.setPlaylist(adapter.playlist);
        this.playOnService(0);
        this.click(R.id.next);
        assertEquals("while this list plays, next goes to the service", "Placeholder Tone C", this.service.getCurrentItem().title);
    }

    @Test
    public void failingSourceShowsTheError() {
        // A null media info makes every source fail, so the tap ends Stopped with the error in the
        // title, the player not prepared and a duration of -1.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ((RecyclerView) this.screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        this.host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, this.service.getPlaybackState());
        assertEquals("Unable to play Placeholder Tone A", this.text(R.id.track_title));
        assertFalse(this.service.isPrepared());
        assertEquals(-1, this.service.getDuration());
    }
}
