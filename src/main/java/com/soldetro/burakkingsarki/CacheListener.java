package com.soldetro.burakkingsarki;

/** Told of every change of a cache item's state. */
public interface CacheListener {
    void onStatusChanged(String toPath, CacheItem.CacheState status);
}
