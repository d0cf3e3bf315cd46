/*
 * Saves the cache index on the IntentService worker thread. The AudioCacheMap from the intent
 * extra is written into a Parcel, and its marshalled bytes replace the named private file. The
 * broadcast action is SAVED or, on any I/O or runtime failure, ERROR, and it carries the file name
 * either way.
 */
package com.eldanix.englishfree;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap, in its Parcelable form, to a file among the app's private files.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cacheMap = intent.getParcelableExtra("com.eldanix.englishfree.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("com.eldanix.englishfree.extra.FILENAME");
        String action = "com.eldanix.englishfree.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        // MODE_PRIVATE overwrites an existing file of the same name instead of appending to it.
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            cacheMap.writeToParcel(parcel, 0);
            // These bytes are what AudioCacheLoader reads and unmarshalls.
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // RuntimeException also catches a missing map extra, which fails at writeToParcel.
            action = "com.eldanix.englishfree.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.eldanix.englishfree.extra.FILENAME", fileName);
        sendBroadcast(broadcastIntent);
    }
}
