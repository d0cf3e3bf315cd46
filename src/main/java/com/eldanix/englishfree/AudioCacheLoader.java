/*
 * Rebuilds a saved cache index on the IntentService worker thread. The named private file is read
 * whole into memory, unmarshalled into a Parcel and turned into an AudioCacheMap through its
 * CREATOR, which travels in a LOADED broadcast. Any I/O or runtime failure switches the action to
 * ERROR, and the map extra is then absent; both broadcasts carry the file name.
 */
package com.eldanix.englishfree;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back an AudioCacheMap that AudioCacheSaver wrote.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.eldanix.englishfree.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        // A file that was never saved makes openFileInput throw FileNotFoundException, which ends
        // in the ERROR broadcast.
        try (FileInputStream in = openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the read position at the end, so it is rewound before CREATOR
            // reads the count.
            parcel.setDataPosition(0);
            broadcastIntent.putExtra("com.eldanix.englishfree.extra.AUDIO_CACHE",
                    AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // RuntimeException covers corrupt contents, such as a status name that
            // AudioStatus.valueOf rejects.
            broadcastIntent.setAction("com.eldanix.englishfree.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // The pooled Parcel is returned on success and on failure alike.
            parcel.recycle();
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
