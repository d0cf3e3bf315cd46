/*
 * Applies FileDeleteTask's result on the main thread. A deleted file marks the URI uncached and
 * READY before the deletion is broadcast, while a failed delete only broadcasts an error for the
 * path.
 */
package com.eldanix.englishfree;

/**
 * Updates the cache and tells the app once FileDeleteTask is done.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String fromUrl;
    private final String filePath;

    public DeleteCallback(AudioCacheService service, String fromUrl, String filePath) {
        this.service = service;
        this.fromUrl = fromUrl;
        this.filePath = filePath;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setCached(fromUrl, false);
            service.setStatus(fromUrl, AudioStatus.READY);
            service.broadcastDeleted(fromUrl, filePath);
        } else {
            service.broadcastErrorFile(filePath);
        }
    }
}
