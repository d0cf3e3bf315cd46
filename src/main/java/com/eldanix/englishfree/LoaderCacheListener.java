package com.eldanix.englishfree;

/**
 * The listener of a cache map that was loaded from a file.
 */
public class LoaderCacheListener extends ServiceCacheListener {
    public LoaderCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        // Behaves as ServiceCacheListener for the service that the receiver holds.
        super(receiver.service);
    }
}
