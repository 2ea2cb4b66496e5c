package com.teldedor.laguwaliband;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The URI to CacheItem map of one cache file, eldest first. Past its capacity the eldest item is
 * dropped, and its downloaded file deleted and reported to deleteCallback. The cache file holds
 * one line an item: URI, file name and downloaded flag, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String from_uri, String to_path, boolean deleted);
    }

    /**
     * Shared placeholder for "no map yet"; it holds nothing.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheStatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    /**
     * Insertion order: a URI put again keeps its place, so the eldest is the one added first, not
     * the one used least recently.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after every put, also each entry of putAll. With capacity 3 the fourth new URI
            // drops the first; with capacity 0, as in EMPTY, each new entry is dropped at once.
            if (size() <= capacity) {
                return false;
            }
            dropItem(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void dropItem(String from_uri, CacheItem item) {
        // Only a downloaded item with a file name has a file; other items are dropped without a
        // callback.
        if (item.downloaded && item.filename.length() > 0) {
            File file = new File(getDirectory(), item.filename);
            // A file that is already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(from_uri, file.getPath(), deleted);
            }
        }
    }

    /**
     * The item of the URI, added when the map does not hold it yet.
     */
    private CacheItem item(String from_uri) {
        CacheItem item = items.get(from_uri);
        if (item == null) {
            item = new CacheItem();
            items.put(from_uri, item);
        }
        return item;
    }

    synchronized boolean hasItem(String from_uri) {
        return items.containsKey(from_uri);
    }

    synchronized CacheItem getItem(String from_uri) {
        CacheItem item = items.get(from_uri);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getItemStatus(String from_uri) {
        return getItem(from_uri).status;
    }

    void setItemStatus(String from_uri, CacheItem.Status status) {
        synchronized (this) {
            item(from_uri).status = status;
        }
        // The listener runs after the lock is released, so it does not hold this map's lock.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(from_uri, status);
        }
    }

    synchronized void setItemProgress(String from_uri, int progress) {
        item(from_uri).progress = progress;
    }

    void setItemProgressAndStatus(String from_uri, int progress, CacheItem.Status status) {
        setItemProgress(from_uri, progress);
        setItemStatus(from_uri, status);
    }

    boolean isDownloaded(String from_uri) {
        return getItem(from_uri).downloaded;
    }

    synchronized void setDownloaded(String from_uri, boolean downloaded) {
        item(from_uri).downloaded = downloaded;
    }

    String getItemFilename(String from_uri) {
        return getItem(from_uri).filename;
    }

    synchronized void setItemFilename(String from_uri, String filename) {
        item(from_uri).filename = filename;
    }

    /**
     * The path of the item's file in the cache directory, or "" while it has no file name.
     */
    String getItemPath(String from_uri) {
        String filename = getItemFilename(from_uri);
        return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
    }

    /**
     * The last segment of the URI, made safe for a file name, behind the URI's hash so that two
     * URIs ending alike get two files.
     */
    String createItemFilename(String from_uri) {
        String name = from_uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(from_uri.hashCode()) + "_" + name;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "laguwaliband").getPath();
    }

    /**
     * Takes in the other map's items; where both hold a URI, the other map's item wins.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copied under the other's lock, then put under this one's; never holding both, two maps
        // merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Entries past capacity drop this map's eldest items, deleting their files as usual.
            items.putAll(copy);
        }
    }

    /**
     * Reads the cache file of that name from the app's private files; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // No delete callback: a file with more lines than the capacity deletes the files of its
        // eldest downloaded items unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps empty fields, so "uri\t\tfalse" still has three.
                String[] fields = line.split("\t", -1);
                if (fields.length != 3) {
                    throw new IOException("Bad line in cache file " + filename + ": " + line);
                }
                // A URI repeated in the file updates its first item, which keeps its place.
                CacheItem item = map.item(fields[0]);
                item.filename = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                // Status is rebuilt from the flag; progress is not stored.
                item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
            }
        }
        return map;
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.filename + "\t" + item.downloaded + "\n");
            }
        }
    }
}
