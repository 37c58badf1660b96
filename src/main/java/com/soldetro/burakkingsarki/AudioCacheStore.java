package com.soldetro.burakkingsarki;

/** A cache of downloaded audio files, its items keyed by the remote file's URI. */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setItemInt(String fromUri, int msec);

    void setItemStatusAt(String fromUri, int position, CacheItem.CacheState status);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    void setItemPath(String fromUri, String path);

    void setItemFlag(String fromUri, boolean flag);

    boolean hasItem(String fromUri);

    /** True when the URI's file was downloaded and is kept. */
    boolean isCached(String fromUri);

    CacheItem.CacheState getItemStatus(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    String createItemPath(String fromUri);
}
