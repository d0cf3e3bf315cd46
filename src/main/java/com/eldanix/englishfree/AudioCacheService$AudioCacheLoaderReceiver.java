package com.eldanix.englishfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.eldanix.englishfree.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFilename)) {
                service.cacheFileName = fileName;
                service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.eldanix.englishfree.extra.AUDIO_CACHE");
                if (fileName.equals(service.lastFile)) {
                    service.lastFile = "";
                }
                service.cacheMap.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFilename = "";
            }
        } else if ("com.eldanix.englishfree.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFilename)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFilename = "";
            }
        } else if ("com.eldanix.englishfree.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFilename)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFilename = "";
            }
        }
    }
}
