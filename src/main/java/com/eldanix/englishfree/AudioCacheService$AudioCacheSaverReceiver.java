package com.eldanix.englishfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.eldanix.englishfree.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFilename)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFilename = "";
                if (service.lastFile != null && service.lastFile.length() > 0) {
                    service.loadCache(service.lastFile);
                    service.lastFile = "";
                }
            }
        } else if ("com.eldanix.englishfree.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFilename)) {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFilename = "";
                if (service.lastFile != null && service.lastFile.length() > 0) {
                    service.loadCache(service.lastFile);
                    service.lastFile = "";
                }
            }
        } else if ("com.eldanix.englishfree.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFilename)) {
                service.broadcastError();
                service.saving = false;
                service.savingFilename = "";
                if (service.lastFile != null && service.lastFile.length() > 0) {
                    service.loadCache(service.lastFile);
                    service.lastFile = "";
                }
            }
        }
    }
}
