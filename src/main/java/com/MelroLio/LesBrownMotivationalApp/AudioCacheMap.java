package com.MelroLio.LesBrownMotivationalApp;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory uri to CacheItem map of one cache file. Every method may be called from any
 * thread; listeners are called outside the lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Touched only while holding this map's lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The entry of uri, created (status NONE) when absent. */
    private CacheItem item(String uri) {
        // Callers hold the lock. Reading through item() adds the uri, so it becomes tracked.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private CacheItem find(String uri) {
        CacheItem item = items.get(uri);
        // An untracked uri reads as CacheItem.empty() without adding an entry, so isTracked stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    private void statusChanged(String uri, CacheItem.CacheItemStatus status) {
        // The field is read once, so a listener swapped by another thread cannot be null-checked
        // and then turn up null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized boolean isCached(String uri) {
        // The pending flag that setDownloaded sets.
        return find(uri).pending;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /** A copy: later changes to the map do not show in it. */
    public synchronized CacheItem getItem(String uri) {
        return find(uri).copy();
    }

    public synchronized String getFilePath(String uri) {
        return find(uri).filePath;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String uri) {
        return find(uri).status;
    }

    public synchronized int getProgress(String uri) {
        return find(uri).progress;
    }

    public void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Called outside the lock, so a listener that calls back into the map cannot deadlock. By
        // then the map may already hold a newer status.
        statusChanged(uri, status);
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(uri).progress = progress;
            item(uri).status = status;
        }
        statusChanged(uri, status);
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheItemStatus status;
        synchronized (this) {
            item(uri).progress = progress;
            // Read under the same lock as the write, so the listener gets the status that went
            // with this progress.
            status = item(uri).status;
        }
        statusChanged(uri, status);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).pending = downloaded;
    }

    /** The directory the downloaded files go to. */
    public String getDirectory() {
        // Worked out on each call: the "audio" directory inside the app's files directory.
        return new File(ConnectivityChecker.context().getFilesDir(), "audio").getPath();
    }

    /** A file name for uri: its last path segment, prefixed with the uri's hash to keep names apart. */
    public String createFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return Integer.toHexString(uri.hashCode()) + "_" + (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Stores filename so that getFilePath(uri) gives its path in getDirectory(). */
    public synchronized void setFilename(String uri, String filename) {
        // The full path is stored, so a later change to getDirectory() does not move entries
        // already set.
        item(uri).filePath = new File(getDirectory(), filename).getPath();
    }

    /** Copies other's entries into this map; where both hold a uri, other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        // Copies under other's lock, then stores them under this lock. Both locks are never held
        // at once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Copies, so later changes to other do not reach this map.
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the map to the private file filename: the entry count, then per entry its uri, file
     * path, status name, progress and downloaded flag. Holding the lock keeps two writers of one
     * map from mixing their output.
     */
    public synchronized void writeTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file before writing.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The count comes first, so readFrom knows how many records follow.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                // writeUTF throws on null and on strings over 65535 encoded bytes; either one ends
                // the write.
                out.writeUTF(entry.getValue().filePath);
                // Stored by name, so a status renamed or removed later makes older files fail to
                // read.
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().progress);
                out.writeBoolean(entry.getValue().pending);
            }
        }
    }

    /** Reads what writeTo wrote; FileNotFoundException when there is no such file. */
    public synchronized void readFrom(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Read in exactly the order writeTo wrote. Entries are merged into those already held,
            // and the file's values win.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.filePath = in.readUTF();
                // valueOf throws IllegalArgumentException for a name the enum does not have.
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.pending = in.readBoolean();
            }
        }
    }
}
