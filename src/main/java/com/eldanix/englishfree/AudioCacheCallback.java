package com.eldanix.englishfree;

/**
 * Told of each change of an audio file's status.
 */
public interface AudioCacheCallback {
    /**
     * AudioCacheMap calls it only when the status actually changes.
     */
    void onStatusChanged(String fromUri, AudioStatus status);
}
