package com.soltazo.weapon;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's index: URL to entry, oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted. Index files live in the app's files folder.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String file, boolean deleted);
    }

    /**
     * With capacity 0, any entry added is evicted at once, so this map always stays empty. It only
     * serves for createFilePath.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The folder that cached audio files go to; AudioCacheService sets it.
    static String directory = "";

    // The cache folder's audio folder; whoever reads a cached file sets it first, in case no cache service runs.
    static void setDirectory(Context context) {
        directory = new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order is the age order. An existing URL never moves, even when merge replaces its
     * value.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so setting anything on an unknown URL creates its entry.
     * Only one entry is evicted per new URL.
     */
    private synchronized CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            if (items.size() > capacity) {
                evictOldest();
            }
        }
        return item;
    }

    /**
     * Runs with the map's lock held and only while the map is over capacity, so there is always an
     * oldest entry. The listener hears only of files that existed, with whether the delete worked.
     */
    private void evictOldest() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        Map.Entry<String, CacheItem> entry = oldest.next();
        oldest.remove();
        String file = entry.getValue().fileName;
        if (file.length() > 0 && new File(file).exists()) {
            boolean deleted = new File(file).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(entry.getKey(), file, deleted);
            }
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets an empty item that is not added to the map, so the getters never
        // create entries.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public boolean isCached(String url) {
        return getItem(url).cached;
    }

    public String getFilePath(String url) {
        return getItem(url).fileName;
    }

    // Where a download in progress is written before it becomes the file.
    public String getPartialPath(String url) {
        return DownloadQueue.partialPath(getFilePath(url));
    }

    public String getDirectory() {
        return directory;
    }

    // A file in the cache folder named after the URL, keeping the URL's extension.
    public String createFilePath(String url) {
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            // The digest is written as 40 hex digits, zero-padded because BigInteger drops leading
            // zeros.
            name = String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1.
            throw new IllegalStateException(e);
        }
        String path = url.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
            name += path.substring(dot);
        }
        return new File(directory, name).getPath();
    }

    public void setFilePath(String url, String path) {
        entry(url).fileName = path;
    }

    // A change of the cached flag is a change of the index, told like a status change.
    public void setCached(String url, boolean cached) {
        // The listener is given the unchanged status; it is the cached flag that changed.
        CacheItem item = entry(url);
        if (item.cached != cached) {
            item.cached = cached;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, item.state);
            }
        }
    }

    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setProgress(String url, int progress, CacheItem.CacheState status) {
        // Progress is set first, so a listener told of the status change already sees the new
        // progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = entry(url);
        // Setting the same status again tells no one.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    // Adds the other map's entries; an entry both hold keeps this map's unless only the other's is cached.
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, then added under this one. The two
        // locks are never held together. Merged items are the same objects in both maps.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            synchronized (this) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                    if (items.size() > capacity) {
                        evictOldest();
                    }
                }
            }
        }
    }

    // Reads the index file of that name; FileNotFoundException when there is none.
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // Only the URL, file name and cached flag are stored, so every entry loads as READY.
        // Entries are put without a capacity check, so a longer file loads whole.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.READY;
                map.items.put(url, item);
            }
        }
        return map;
    }

    // Writes the index file of that name whole, or leaves the old one in place.
    synchronized void writeTo(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The write goes to a .tmp file that is renamed over the index, so a failed write never
        // truncates the old file. The field order must match readFrom.
        File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().cached);
            }
        }
        // When the rename fails, the .tmp file stays behind and the old index is kept.
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
