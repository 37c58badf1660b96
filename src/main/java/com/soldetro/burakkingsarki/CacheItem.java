package com.soldetro.burakkingsarki;

/** What the cache knows of one remote file. */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Where the downloaded file is, or "" before a path was made for it. */
    public String path = "";
    /** Set while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** A stored playing position, in milliseconds. */
    public int position;

    static CacheItem empty() {
        return new CacheItem();
    }
}
