package com.soldetro.burakkingsarki;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, the order it plays in and what it does at a track's
 * end. Built by PlaylistBuilder, kept on disk by PlaylistFile.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    /** Why the playlist moves on: a user's request, or the end of the track that played. */
    public enum PlaylistAdvanceCause {
        MANUAL,
        TRACK_ENDED
    }

    public String id;
    public String key;
    public String title;
    public String description;
    public String author;
    public long created;
    public long modified;
    public String className;
    public PlaylistOrigin origin;
    /** Assets folder that asset paths are relative to; null or empty for the assets' root. */
    public String folder;
    /** Name of the file the playlist was last loaded from. */
    public String fileName;
    public PlaylistBuilder.SourceType sourceType;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> tracks = new ArrayList<>();
    /** Track indices in the order they play while shuffling. */
    public List<Integer> shuffledTracks;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context) {
        Playlist source = file.playlist;
        this.id = source.id;
        this.key = source.key;
        this.title = source.title;
        this.description = source.description;
        this.author = source.author;
        this.created = source.created;
        this.modified = source.modified;
        this.className = source.className;
        this.origin = source.origin;
        this.folder = source.folder;
        this.fileName = source.fileName;
        this.sourceType = source.sourceType;
        this.shuffleMode = source.shuffleMode;
        this.repeatMode = source.repeatMode;
        this.tracks = source.tracks;
        this.shuffledTracks = source.shuffledTracks;
        this.currentIndex = source.currentIndex;
    }

    /** Playlists are changed on the main thread only; true when the caller is on it. */
    static boolean checkState() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Whether the app's playlist is kept in a saved file (a setting in the resources). */
    static boolean hasSavedPlaylist(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_is_saved);
    }

    public int size() {
        return this.tracks != null ? this.tracks.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.size();
    }

    public boolean isEnabledIndex(int index) {
        return this.isValidIndex(index) && this.tracks.get(index) != null;
    }

    public AudioItem getItemAt(int index) {
        return this.isValidIndex(index) ? this.tracks.get(index) : null;
    }

    public String getItemPath(int index) {
        AudioItem item = this.getItemAt(index);
        return item != null ? item.path : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** An index out of range leaves the current one as it is. */
    public void setCurrentIndex(int index) {
        if(this.isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return this.getItemAt(this.currentIndex);
    }

    /** Same tracks under the same key. */
    public boolean isSameContent(Playlist other) {
        return other != null && ObjectUtils.equal(this.key, other.key) && ObjectUtils.equal(this.tracks, other.tracks);
    }

    /** Fills shuffledTracks with a new random order of all track indices. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for(int i = 0; i < this.size(); i++) {
            order.add(i);
        }

        Collections.shuffle(order);
        this.shuffledTracks = order;
    }

    /**
     * Moves to the next track in playing order. At a track's end ONE_TRACK stays on it, and past
     * the last track only ALL_TRACKS wraps around; a manual move always wraps. False when there
     * is nothing to move to.
     */
    public boolean advance(PlaylistAdvanceCause cause) {
        int count = this.size();
        if(count == 0) {
            return false;
        }

        if(cause == PlaylistAdvanceCause.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
            return true;
        }

        int position = this.orderPosition(this.currentIndex) + 1;
        if(position >= count) {
            if(cause == PlaylistAdvanceCause.TRACK_ENDED && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = 0;
        }

        this.currentIndex = this.trackAt(position);
        return true;
    }

    /** Moves to the previous track in playing order, from the first to the last. */
    public void moveToPrevious() {
        int count = this.size();
        if(count > 0) {
            int position = this.orderPosition(this.currentIndex) - 1;
            this.currentIndex = this.trackAt(position < 0 ? count - 1 : position);
        }
    }

    private boolean isShuffled() {
        return this.shuffleMode == ShuffleMode.SHUFFLE && this.shuffledTracks != null && this.shuffledTracks.size() == this.size();
    }

    private int orderPosition(int index) {
        return this.isShuffled() ? this.shuffledTracks.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return this.isShuffled() ? this.shuffledTracks.get(position) : position;
    }

    /** Builds a playlist, from the four resource arrays of a screen among other things. */
    public static class PlaylistBuilder {

        public enum SourceType {
            RESOURCE_ARRAYS
        }

        /** The builder's progress; cancel() may set CANCELLED from another thread. */
        public enum BuildState {
            PENDING,
            ADDING,
            DONE,
            CANCELLED
        }

        public String key;
        public String title;
        public String description;
        public String author;
        public long created;
        public long modified;
        public String className;
        public PlaylistOrigin origin;
        public SourceType sourceType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile BuildState state = BuildState.PENDING;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** A playlist titled with the app's name. */
        public PlaylistBuilder(Context context) {
            this.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Replaces the tracks with those of the four arrays. */
        public PlaylistBuilder setSources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.tracks.clear();
            return this.addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index; a
         * type that is no AudioItem.SourceType name is taken from the path.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.sourceType = SourceType.RESOURCE_ARRAYS;
            if(this.state != BuildState.CANCELLED) {
                this.state = BuildState.ADDING;
            }

            for(int i = 0; i < files.length && this.state != BuildState.CANCELLED; i++) {
                String type = i < types.length ? types[i] : "";
                AudioItem.SourceType sourceType = files[i].startsWith("http") ? AudioItem.SourceType.REMOTE_FILE : AudioItem.SourceType.ASSET;
                for(AudioItem.SourceType each : AudioItem.SourceType.values()) {
                    if(each.name().equals(type)) {
                        sourceType = each;
                    }
                }

                this.tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null, sourceType));
            }

            if(this.state != BuildState.CANCELLED) {
                this.state = BuildState.DONE;
            }

            return this;
        }

        public void cancel() {
            this.state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == BuildState.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.key;
            playlist.key = this.key;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.author = this.author;
            playlist.created = this.created;
            playlist.modified = this.modified;
            playlist.className = this.className;
            playlist.origin = this.origin;
            playlist.sourceType = this.sourceType;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.tracks = new ArrayList<>(this.tracks);
            playlist.setCurrentIndex(0);
            if(playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            return playlist;
        }
    }

    /** A playlist's saved file: JSON in the app's files folder. */
    public static class PlaylistFile {

        public enum FileState {
            NEW,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /** May be set to CANCELLED from another thread, which stops a load. */
        public volatile FileState state = FileState.NEW;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            Playlist p = this.playlist;
            this.timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                for(AudioItem item : p.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("sourceType", item.sourceType.name()));
                }

                JSONObject json = new JSONObject().put("timestamp", this.timestamp).put("id", p.id).put("key", p.key).put("title", p.title)
                        .put("description", p.description).put("author", p.author).put("created", p.created).put("modified", p.modified)
                        .put("className", p.className).put("origin", p.origin != null ? p.origin.name() : null).put("folder", p.folder)
                        .put("sourceType", p.sourceType != null ? p.sourceType.name() : null).put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex).put("tracks", tracks)
                        .put("shuffledTracks", p.shuffledTracks != null ? new JSONArray(p.shuffledTracks) : null);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            this.state = FileState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for(int n; (n = in.read(buffer)) > 0 && !this.isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                JSONArray tracks = json.getJSONArray("tracks");
                for(int i = 0; i < tracks.length() && !this.isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(t, "path"), string(t, "title"), string(t, "description"),
                            AudioItem.SourceType.valueOf(t.getString("sourceType")));
                    item.artist = string(t, "artist");
                    item.album = string(t, "album");
                    item.year = string(t, "year");
                    p.tracks.add(item);
                }

                if(this.isCancelled()) {
                    return;
                }

                JSONArray order = json.optJSONArray("shuffledTracks");
                if(order != null) {
                    p.shuffledTracks = new ArrayList<>();
                    for(int i = 0; i < order.length(); i++) {
                        p.shuffledTracks.add(order.getInt(i));
                    }
                }

                p.id = string(json, "id");
                p.key = string(json, "key");
                p.title = string(json, "title");
                p.description = string(json, "description");
                p.author = string(json, "author");
                p.created = json.optLong("created");
                p.modified = json.optLong("modified");
                p.className = string(json, "className");
                p.origin = json.isNull("origin") ? null : PlaylistOrigin.valueOf(json.getString("origin"));
                p.folder = string(json, "folder");
                p.fileName = filename;
                p.sourceType = json.isNull("sourceType") ? null : PlaylistBuilder.SourceType.valueOf(json.getString("sourceType"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.setCurrentIndex(json.getInt("currentIndex"));
                this.timestamp = json.getLong("timestamp");
                this.playlist = p;
                this.state = FileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        private static String string(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
