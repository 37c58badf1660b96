package com.soldetro.burakkingsarki;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    public enum SourceType {
        ASSET,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

    public String path;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType sourceType;

    public AudioItem(String path, String title, String description, SourceType sourceType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType;
    }

    /** The placeholder that matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.sourceType == SourceType.ASSET;
    }

    public boolean isRemote() {
        return this.sourceType != SourceType.ASSET;
    }

    /** The asset's path in the assets: relative to folder, or to the assets' root when it is null or empty. */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + this.path : this.path;
    }

    /** Only a remote file can be downloaded; an asset is already here and a stream never ends. */
    public boolean isDownloadable() {
        return this.sourceType == SourceType.REMOTE_FILE;
    }

    /** The path with its surrounding blanks and any trailing slash removed. */
    static String normalizePath(String path) {
        String trimmed = path.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /** True when both are the same track: the same source and path. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.sourceType == b.sourceType && ObjectUtils.equal(a.path, b.path);
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem)o;
        return isSameTrack(this, other) && ObjectUtils.equal(this.title, other.title)
                && ObjectUtils.equal(this.description, other.description) && ObjectUtils.equal(this.artist, other.artist)
                && ObjectUtils.equal(this.album, other.album) && ObjectUtils.equal(this.year, other.year);
    }

    @Override
    public int hashCode() {
        return this.path != null ? this.path.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String path = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(path, title, description, SourceType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
