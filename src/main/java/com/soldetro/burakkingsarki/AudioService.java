/*
 * Keeps one MediaPlayer at a time for the playlist that a bound client hands it. The start actions
 * move through the playlist and call play. play releases the old player, sets up a new one from an
 * asset descriptor or a URL, and prepares it asynchronously. onPrepared starts playback, and
 * onCompletion either advances or stops. Every state change goes through setState, which copies
 * the state into the playlist and broadcasts it. Play, previous and next do nothing until
 * setPlaylist has been called.
 */
package com.soldetro.burakkingsarki;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer. Clients bind to it (START only binds) and start it with
 * the play, pause, stop, prev and next actions; it reports what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts until the player reports it is prepared. Paused is reached only from Playing
     * through PAUSE. Stopped is the state at start, after stop and after errors.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.soldetro.burakkingsarki.audio.action.START";
    static final String ACTION_PLAY = "com.soldetro.burakkingsarki.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.soldetro.burakkingsarki.audio.action.PAUSE";
    static final String ACTION_STOP = "com.soldetro.burakkingsarki.audio.action.STOP";
    static final String ACTION_PREV = "com.soldetro.burakkingsarki.audio.action.PREV";
    static final String ACTION_NEXT = "com.soldetro.burakkingsarki.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.soldetro.burakkingsarki.extra.TRACK_INDEX";
    static final String BROADCAST_STATE_CHANGED = "com.soldetro.burakkingsarki.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soldetro.burakkingsarki.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.soldetro.burakkingsarki.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.soldetro.burakkingsarki.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.soldetro.burakkingsarki.broadcast.ERROR";

    /** Which of the playlists handed to the service plays; this app hands it one, so 0. */
    public int playIndex;
    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared by release. Position, duration and seek touch the player
     * only while this is set.
     */
    private boolean prepared;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not handled below such as START, changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if(ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the playlist's current index is played, which resumes a paused
            // track. Without a playlist, 0 is passed and play ignores it.
            this.play(intent.getIntExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : 0));
        } else if(ACTION_PAUSE.equals(action)) {
            // PAUSE outside Playing, for example while Preparing, is ignored, so a track being
            // prepared still starts once it is ready.
            if(this.state == PlaybackState.Playing) {
                this.player.pause();
                this.setState(PlaybackState.Paused);
            }
        } else if(ACTION_STOP.equals(action)) {
            this.stop();
        } else if(ACTION_PREV.equals(action)) {
            // PREV always plays after moving, whereas NEXT plays only when advance reports a track
            // to go to.
            if(this.playlist != null && this.playlist.size() > 0) {
                this.playlist.moveToPrevious();
                this.play(this.playlist.getCurrentIndex());
            }
        } else if(ACTION_NEXT.equals(action)) {
            if(this.playlist != null && this.playlist.advance(Playlist.PlaylistAdvanceCause.MANUAL)) {
                this.play(this.playlist.getCurrentIndex());
            }
        }

        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player so that no MediaPlayer outlives the service.
        this.release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** With auto-play on, the new list's current track starts at once. */
    public void setPlaylist(Playlist playlist) {
        // Copies the current state into the new list so its playbackState is correct before any
        // further change.
        this.playlist = playlist;
        if(playlist != null) {
            playlist.playbackState = this.state;
            // autoPlay must be set before setPlaylist is called for this to start anything.
            if(this.autoPlay) {
                this.play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while a remote file or a stream plays. */
    public boolean isStreaming() {
        // Live streams count as streaming too, because isRemote is true for every source except
        // ASSET.
        return this.currentItem != null && this.currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The playing track's title, or its path when it has none, or "no track". */
    public String getNowPlayingText() {
        if(this.currentItem == null) {
            return this.getString(R.string.no_track);
        }

        String title = this.currentItem.title;
        // An empty title falls back to the path, just as a null title does.
        return title != null && title.length() > 0 ? title : this.currentItem.path;
    }

    /** In milliseconds, or -1 while nothing is prepared. */
    public int getPlayPosition() {
        // -1 lets callers tell "no prepared track" apart from position 0.
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** In milliseconds, or -1 while nothing is prepared. */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if(this.prepared) {
            this.player.seekTo(millis);
            // The broadcast carries the requested time, not the position the player actually
            // reaches.
            Intent broadcast = this.broadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra("com.soldetro.burakkingsarki.extra.SEEK_POSITION", millis);
            this.sendBroadcast(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode below does
        // nothing.
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index; a paused track at the current index resumes where it was. */
    private void play(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItemAt(index) : null;
        if(item == null) {
            return;
        }

        // Resumes only when paused at the same index with the same source and path. For example,
        // paused at index 2, PLAY with 2 resumes, while PLAY with 3 releases the player and
        // prepares track 3 from the start.
        if(this.state == PlaybackState.Paused && index == this.playlist.getCurrentIndex() && AudioItem.isSameTrack(item, this.currentItem)) {
            this.player.start();
            this.setState(PlaybackState.Playing);
            return;
        }

        // release clears prepared, so position and duration report -1 until the new track is
        // prepared.
        this.release();
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if(item.isAsset()) {
                // The asset's path is joined to the playlist's folder.
                AssetFileDescriptor fd = this.getAssets().openFd(item.assetPath(this.playlist.folder));
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                this.player.setDataSource(item.path);
            }

            // The Preparing state, TRACK_CHANGED and the now-playing text all go out before
            // prepareAsync, so listeners learn about the track before onPrepared can fire.
            this.setState(PlaybackState.Preparing);
            Intent trackChanged = this.broadcast(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            this.sendBroadcast(trackChanged);
            Intent text = this.broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra("com.soldetro.burakkingsarki.extra.NOW_PLAYING_TEXT", this.getNowPlayingText());
            this.sendBroadcast(text);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, such as a missing asset or a bad URL, goes through fail, which
            // stops playback and broadcasts an error naming the track.
            this.fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        mp.start();
        this.setState(PlaybackState.Playing);
    }

    /** Goes on as the repeat mode says, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With TRACK_ENDED the playlist decides from its own modes whether there is a next track
        // to go to.
        if(this.playlist != null && this.playlist.advance(Playlist.PlaylistAdvanceCause.TRACK_ENDED)) {
            this.play(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read before stop, because stop clears currentItem and the text would become
        // "no track".
        String title = this.getNowPlayingText();
        this.stop();
        Intent error = this.broadcast(BROADCAST_ERROR);
        error.putExtra("com.soldetro.burakkingsarki.extra.ERROR_MESSAGE", this.getString(R.string.unable_to_play, title));
        this.sendBroadcast(error);
    }

    private void stop() {
        this.release();
        this.currentItem = null;
        this.setState(PlaybackState.Stopped);
    }

    private void release() {
        if(this.player != null) {
            this.player.release();
            this.player = null;
        }

        this.prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if(this.playlist != null) {
            // Keeps the playlist's copy in step with the service, so readers of the list see the
            // same state.
            this.playlist.playbackState = state;
        }

        Intent broadcast = this.broadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra("com.soldetro.burakkingsarki.extra.STATE", state.name());
        this.sendBroadcast(broadcast);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
