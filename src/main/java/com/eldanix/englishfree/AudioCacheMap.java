/*
 * Keeps the cache index in memory as a URI-to-CacheItem map and moves it to and from a Parcel.
 * Getters never add entries; every setter goes through item(), which creates the entry on first
 * touch, so isLoaded turns true once any field of a URI is set. Only setStatus calls the listener,
 * and only when the status really changes. The listener is not parcelled, so a copy made by
 * CREATOR starts without one.
 */
package com.eldanix.englishfree;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: each online URI mapped to its CacheItem.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order fixes the order of the parcelled records and which URI getUrl finds first.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheCallback listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: the only place entries are added.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public String createPath(String fromUri) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(fromUri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
            if (extension != null && extension.length() > 0) {
                name.append('.').append(extension);
            }
            return new File(getAudioCacheDir(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getAudioCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "com.eldanix.englishfree").getPath();
    }

    @Override
    public AudioStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh default item that is not stored, so reading never changes
        // isLoaded and writes to that item are lost.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getUrl(String path) {
        // Linear scan: the first entry in insertion order with an equal path wins, and "" means no
        // match.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public boolean isLoaded(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public void setListener(AudioCacheCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setItemProgress(String fromUri, int progress, AudioStatus status) {
        // Progress is stored before the status, so a listener that reads the item back during the
        // callback already finds the new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, AudioStatus status) {
        CacheItem item = item(fromUri);
        // Repeating the current status still creates the entry but calls no listener.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setCached(String fromUri, boolean cached) {
        item(fromUri).cached = cached;
    }

    @Override
    public void setPath(String fromUri, String toPath) {
        item(fromUri).path = toPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first, so CREATOR knows how many five-field records follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            // The status goes out by name and is read back with valueOf, so renaming a constant
            // makes older saved files fail to load.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.cached ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less yields an empty map.
            for (int count = source.readInt(); count > 0; count--) {
                // Fields are read in exactly the order writeToParcel wrote them.
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.status = AudioStatus.valueOf(source.readString());
                item.progress = source.readInt();
                item.cached = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
