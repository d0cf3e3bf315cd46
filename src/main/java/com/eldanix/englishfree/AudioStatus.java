/*
 * States of one cached audio file; CacheItem starts at NONE.
 */
package com.eldanix.englishfree;

public enum AudioStatus {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
