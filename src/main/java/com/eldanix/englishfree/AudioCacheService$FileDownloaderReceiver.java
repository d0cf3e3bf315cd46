package com.eldanix.englishfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                String toPath = intent.getStringExtra("com.eldanix.englishfree.extra.TO_PATH");
                service.cacheMap.setStatus(fromUrl, AudioStatus.DOWNLOADING);
                service.broadcastDownloading(fromUrl, toPath);
            }
        }
        if ("com.eldanix.englishfree.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                // the file has been cached
                String toPath = intent.getStringExtra("com.eldanix.englishfree.extra.TO_PATH");
                service.cacheMap.setFlag(fromUrl, true);
                service.cacheMap.setStatus(fromUrl, AudioStatus.DOWNLOADED);
                boolean playWhenReady = intent.getBooleanExtra("com.eldanix.englishfree.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUrl, toPath, playWhenReady);
            }
        } else if ("com.eldanix.englishfree.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                // cancelled
                service.cacheMap.setStatus(fromUrl, AudioStatus.CANCELLED);
            }
        } else if ("com.eldanix.englishfree.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUrl = intent.getStringExtra("com.eldanix.englishfree.extra.FROM_URI");
            if (fromUrl != null && fromUrl.length() > 0 && service.cacheMap.isLoaded(fromUrl)) {
                service.cacheMap.setStatus(fromUrl, AudioStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.eldanix.englishfree.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastErrorMessage(fromUrl, errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
