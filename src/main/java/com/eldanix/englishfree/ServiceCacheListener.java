package com.eldanix.englishfree;

/**
 * The cache map's listener until a cache is loaded: broadcasts each status change and hands it on
 * to the service's client.
 */
public class ServiceCacheListener implements AudioCacheCallback {
    private final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, AudioStatus status) {
        // Broadcasts first, then tells the bound client if there is one. The listener is read
        // again on each change.
        service.broadcastStatus(fromUri, status);
        if (service.listener != null) {
            service.listener.onStatusChanged(fromUri, status);
        }
    }
}
