/*
 * Contract for the index of cached audio files keyed by online URI: getters read a URI's status,
 * path and cached flag, setters write them, createPath derives a storage path for a URI, getUrl
 * maps a stored path back to its URI, and setListener takes the status callback.
 */
package com.eldanix.englishfree;

/**
 * The index of cached audio files, keyed by their online URI.
 */
public interface AudioCache {
    String createPath(String fromUri);

    String getAudioCacheDir();

    AudioStatus getStatus(String fromUri);

    CacheItem getItem(String fromUri);

    String getPath(String fromUri);

    String getUrl(String path);

    boolean isLoaded(String fromUri);

    boolean isCached(String fromUri);

    void setListener(AudioCacheCallback listener);

    void setProgress(String fromUri, int progress);

    void setItemProgress(String fromUri, int progress, AudioStatus status);

    void setStatus(String fromUri, AudioStatus status);

    void setCached(String fromUri, boolean cached);

    void setPath(String fromUri, String toPath);
}
