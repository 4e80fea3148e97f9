/*
 * Holds one CacheItem per source URI in a concurrent map. Setters create an item on first use, and
 * readers fall back to an empty path or a fresh empty item. setStatus tells itemListener, and
 * mergeFrom tells mapListener of each file it deletes. write and read share one layout: an entry
 * count, then for each entry the key, path, saved flag, status name and progress.
 */
package com.teldatro.mrajih.androapp2020;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of an audio cache keyed by URI. AudioCacheSaver writes it to a cache file and
 * AudioCacheLoader reads it back.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /**
     * Concurrent, since the saver and the updater read and write it off the main thread.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Each is read once into a local before it is called, so a listener cleared by another thread
     * is never called on null.
     */
    volatile ItemListener itemListener;
    volatile CacheMapListener mapListener;

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Creates the entry on first use, so any setter for an unknown URI adds it with the CacheItem
     * defaults.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved && item.path.length() > 0;
    }

    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    public void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    /**
     * A file in the cache folder named after the URI's last segment, numbered when a file of that
     * name is there already.
     */
    public String createPath(String uri) {
        // Example: a URI ending in /song.mp3 gives song.mp3. If that file exists, the loop tries
        // 1_song.mp3, 2_song.mp3 and so on. A URI with no last segment is named audio.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "audio";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists(); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    public String getDirectory() {
        // The AudioCache folder inside the shared public Music directory, not the app's private
        // storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    public void setStatus(String uri, CacheItem.Status status) {
        itemFor(uri).status = status;
        ItemListener listener = itemListener;
        if (listener != null)
            listener.onItemStatus(uri, status);
    }

    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    public void setSaved(String uri, boolean saved) {
        itemFor(uri).saved = saved;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets a new empty item that is not added to the map, so changing that item
        // changes nothing here.
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        // Null is checked first because the concurrent map rejects null keys.
        return uri != null && items.containsKey(uri);
    }

    /**
     * Other's items replace those of the same key. Where a replaced item's file stood at another
     * path, that file is deleted and mapListener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem replaced = items.put(entry.getKey(), entry.getValue());
            // Example: a key at a.mp3 here and at b.mp3 in other ends up at b.mp3, and a.mp3 is
            // deleted if it exists. Equal paths delete nothing.
            if (replaced != null && !replaced.path.equals(entry.getValue().path)) {
                File file = new File(replaced.path);
                if (file.exists()) {
                    boolean success = file.delete();
                    CacheMapListener listener = mapListener;
                    if (listener != null)
                        listener.onFileDeleted(entry.getKey(), replaced.path, success);
                }
            }
        }
    }

    void write(DataOutputStream out) throws IOException {
        // Copied first so the count written matches the entries written, even if another thread
        // changes the map meanwhile.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.saved);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * A foreign file gives an IOException, or an IllegalArgumentException for an unknown status.
     */
    void read(DataInputStream in) throws IOException {
        // Entries are added to what the map already holds. Keys already present are replaced and
        // nothing is cleared.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.path = in.readUTF();
            item.saved = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
