/*
 * Keeps one CacheItem per URI in an insertion-ordered map, writes it to a stream for the saver
 * service, reads it back for the loader service, and parcels it so it can travel between them in
 * intents. Every setter goes through item, which creates the entry on first use, so setting
 * anything on an unknown URI adds that URI. Getters fall back to a fresh empty item without adding
 * it. Only status changes reach the listener.
 */
package com.soldetro.burakkingsarki;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache's items in memory, keyed by URI; its files live on shared storage. */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so write and writeToParcel emit entries in the order their URIs
     * were first touched, and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        // An unknown URI gets a new empty item on each call, so changes made to the returned
        // object are not kept in the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.soldetro.burakkingsarki/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemInt(String fromUri, int msec) {
        // Stores msec as the item's position and, unlike a status change, does not notify the
        // listener.
        this.item(fromUri).position = msec;
    }

    @Override
    public void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status) {
        // The position is set before the status, so a listener reacting to the status change
        // already sees the new position.
        this.item(fromUri).position = position;
        this.setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        this.item(fromUri).state = status;
        if(this.listener != null) {
            this.listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        this.item(fromUri).path = path;
    }

    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        this.item(fromUri).pinned = flag;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return this.items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // An item that exists but is not pinned counts as not cached.
        return this.hasItem(fromUri) && this.items.get(fromUri).pinned;
    }

    @Override
    public CacheItem.CacheState getItemStatus(String fromUri) {
        return this.getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return this.getItem(fromUri).path;
    }

    /** The URI's last segment behind its hash, so two URIs never share a file. */
    @Override
    public String getItemFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // For a URI ending in "/a b.mp3", the name is the URI's hashCode in hex, an underscore,
        // then "a_b.mp3", because the space is replaced. A URI with no path segment leaves only
        // the hash and the underscore.
        return Integer.toHexString(fromUri.hashCode()) + "_" + (name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
    }

    @Override
    public String createItemPath(String fromUri) {
        return new File(this.getCacheDirectory(), this.getItemFileName(fromUri)).getPath();
    }

    private CacheItem item(String fromUri) {
        CacheItem item = this.items.get(fromUri);
        if(item == null) {
            item = new CacheItem();
            this.items.put(fromUri, item);
        }

        return item;
    }

    /** Writes the items, for AudioCacheSaver. */
    void write(DataOutputStream out) throws IOException {
        // The count goes first so that read knows how many records follow. Each record is key,
        // state name, path, pinned and position, and read must take them in exactly this order.
        out.writeInt(this.items.size());
        for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // The state is stored by its enum name, so renaming or removing a CacheState constant
            // makes valueOf in read throw on files written earlier.
            out.writeUTF(item.state.name());
            out.writeUTF(item.path);
            out.writeBoolean(item.pinned);
            out.writeInt(item.position);
        }
    }

    /** Reads items written by write, for AudioCacheLoader. */
    void read(DataInputStream in) throws IOException {
        // A zero or negative count reads nothing. Records pass through item, so a repeated key
        // overwrites the earlier record, and entries already in this map are kept.
        for(int count = in.readInt(); count > 0; count--) {
            CacheItem item = this.item(in.readUTF());
            // An unknown name throws IllegalArgumentException, which AudioCacheLoader catches as a
            // RuntimeException and reports as ERROR.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.path = in.readUTF();
            item.pinned = in.readBoolean();
            item.position = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses the same field order as write, with pinned as 1 or 0. createFromParcel below must
        // read the fields in this same order.
        dest.writeInt(this.items.size());
        for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.pinned ? 1 : 0);
            dest.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for(int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.pinned = in.readInt() != 0;
                item.position = in.readInt();
            }

            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
