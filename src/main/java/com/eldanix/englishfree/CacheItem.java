package com.eldanix.englishfree;

/**
 * One audio file of the cache index.
 */
public class CacheItem {
    /**
     * These defaults are what an unknown URI reports: no path, NONE, 0, not cached.
     */
    String path = "";
    AudioStatus status = AudioStatus.NONE;
    int progress;
    boolean cached;

    /** The item of a URI that the cache doesn't know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
