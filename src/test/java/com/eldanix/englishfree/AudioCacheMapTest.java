/*
 * Unit tests for AudioCacheMap's reads, writes and Parcel round trip, plus one test that binds to
 * AudioCacheService through AudioCacheStart and checks that a status change reaches both the
 * broadcast and the client's listener.
 */
package com.eldanix.englishfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String URI = "http://127.0.0.1/lesson1.mp3";

    /**
     * The binder hands back the very same service instance, and one setStatus yields exactly one
     * STATUS_CHANGE broadcast and one listener call.
     */
    @Test
    public void boundClientReachesServiceAndHearsStatusChanges() {
        AudioCacheService created = new AudioCacheStart().create();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((LocalBinder<AudioCacheService>) created.onBind(new Intent())).getService();
        assertSame(created, service);
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        service.setStatus(URI, AudioStatus.QUEUED);
        // Runs the work queued on the main looper before the broadcasts are counted.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> changes = AudioCacheStart.broadcasts(AudioCacheStart.BROADCAST + "STATUS_CHANGE");
        assertEquals(1, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra("com.eldanix.englishfree.extra.STATUS"));
        assertEquals(URI, changes.get(0).getStringExtra("com.eldanix.englishfree.extra.FILE"));
        assertEquals(List.of(URI + " QUEUED"), heard);
    }

    /**
     * Reads of an unknown URI return CacheItem defaults without adding an entry; setPath then adds
     * one while cached stays false.
     */
    @Test
    public void gettersFollowTheIndex() {
        AudioCacheMap map = new AudioCacheMap();
        assertEquals(AudioStatus.NONE, map.getStatus(URI));
        assertEquals("", map.getPath(URI));
        assertEquals(AudioStatus.NONE, map.getItem(URI).status);
        assertFalse(map.isLoaded(URI));
        assertFalse(map.isCached(URI));

        String path = map.createPath(URI);
        assertEquals(map.getAudioCacheDir(), new File(path).getParent());
        // The whole URI is hashed, so a changed query gives a different file name.
        assertNotEquals(path, map.createPath(URI + "?v=2"));
        map.setPath(URI, path);
        assertTrue(map.isLoaded(URI));
        assertFalse(map.isCached(URI));
        assertEquals(URI, map.getUrl(path));
        map.setCached(URI, true);
        assertTrue(map.isCached(URI));
    }

    /**
     * Writes two entries, one fully set and one made by setStatus alone, and checks that every
     * field survives CREATOR.
     */
    @Test
    public void parcelKeepsEveryItem() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(URI, "/cache/a.mp3");
        map.setItemProgress(URI, 40, AudioStatus.DOWNLOADED);
        map.setCached(URI, true);
        map.setStatus("http://127.0.0.1/b.mp3", AudioStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds so that CREATOR starts at the first int written.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem(URI);
        assertEquals("/cache/a.mp3", item.path);
        assertEquals(AudioStatus.DOWNLOADED, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.cached);
        assertEquals(AudioStatus.ERROR, copy.getStatus("http://127.0.0.1/b.mp3"));
    }
}
