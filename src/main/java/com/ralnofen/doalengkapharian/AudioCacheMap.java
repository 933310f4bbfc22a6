/*
 * Tracks, for each track uri, where its cached audio file lives and its download state, and
 * persists that table to a private tab-separated file. The service changes items through the
 * setters while AudioCacheSaver and AudioCacheUpdater call save and load on worker threads, each
 * with a CancelToken that is checked between lines. Setters create missing items on demand;
 * getters never create them and return CacheItem.empty() instead. Replacing a path deletes the old
 * file and reports it to deleteListener, and every status that is set goes to statusListener.
 */
package com.ralnofen.doalengkapharian;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of the tracks, keyed by track uri. Saved in the app's files directory as
 * plain text, one item a line: key, path, cached, status and progress separated by tabs.
 * Concurrent, because the loader and saver threads read it while the service changes it.
 */
public class AudioCacheMap {

    /**
     * Told when the map deletes the file of an item whose path was replaced.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Placeholder for no map; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Set by the owner after construction; while it is null, status changes go unreported.
     */
    public AudioCacheHost.StatusListener statusListener;

    public DeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so the setters need a non-null key; getItem and
     * contains check for null themselves.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the items saved under filename; stops between lines once the token is cancelled.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(final Context context, final String filename, final CancelToken cancelToken) throws IOException {
        // openFileInput throws FileNotFoundException when the file is missing, and
        // AudioCacheUpdater treats that as an empty map.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            // The cancel check comes before each read, so a cancelled load leaves the lines read
            // so far in the map.
            while (!cancelToken.isCancelled() && ((line = reader.readLine()) != null)) {
                // Limit -1 keeps trailing empty fields, so a line whose path is empty, such as
                // key, empty, true, DOWNLOADED, 100, still splits into 5 fields.
                String[] fields = line.split("\t", -1);
                // Lines with any other number of fields are skipped silently.
                if (fields.length == 5) {
                    CacheItem item = new CacheItem();
                    item.fileName = fields[1];
                    // parseBoolean never throws: anything other than true, in any letter case,
                    // reads as false.
                    item.cached = Boolean.parseBoolean(fields[2]);
                    // valueOf and parseInt throw IllegalArgumentException subclasses on bad text,
                    // which are caught below and rethrown as an IOException; items already put
                    // stay in the map.
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                    // A later line with the same key replaces the earlier item.
                    items.put(fields[0], item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the items under filename in the format that load reads; stops between items once the
     * token is cancelled.
     */
    public void save(final Context context, final String filename, final CancelToken cancelToken) throws IOException {
        // MODE_PRIVATE truncates the file, so a cancelled save leaves only the items written
        // before the check.
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancelToken.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                // Fields are separated by tabs with one item per line, so keys and paths must not
                // contain tabs or newlines for load to read them back.
                writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t"
                        + item.status.name() + "\t" + item.progress + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /**
     * Takes in every item of the other map; on a shared key the other map's item wins.
     */
    public void merge(final AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects for the
        // merged keys.
        items.putAll(other.items);
    }

    /**
     * The app's own folder on external storage (Android/data/&lt;package&gt;/cache/audio).
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ralnofen.doalengkapharian/cache/audio").getAbsolutePath();
    }

    /**
     * A new path in the cache folder for each call: a time stamp followed by the file name guessed
     * from the key.
     */
    public String createPath(final String key) {
        return new File(getDirectory(), System.currentTimeMillis() + "_" + URLUtil.guessFileName(key, null, null))
                .getAbsolutePath();
    }

    /**
     * Replacing a path deletes the file at the old one, if there is one, and tells deleteListener.
     */
    public void setPath(final String key, final String path) {
        CacheItem item = obtain(key);
        String oldPath = item.fileName;
        item.fileName = path;
        // The old file is deleted only when its path is non-empty, differs from the new one and
        // still exists on disk; setting the same path twice deletes nothing.
        if ((oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean success = new File(oldPath).delete();
            // success is false when File.delete fails, and the path has been replaced either way.
            if (deleteListener != null) deleteListener.onDeleted(key, oldPath, success);
        }
    }

    /**
     * "" for an unknown key.
     */
    public String getPath(final String key) {
        return getItem(key).fileName;
    }

    public void setCached(final String key, final boolean cached) {
        obtain(key).cached = cached;
    }

    public boolean isCached(final String key) {
        return getItem(key).cached;
    }

    /**
     * Every call is passed on to statusListener, even when the status stays the same.
     */
    public void setStatus(final String key, final CacheItem.Status status) {
        obtain(key).status = status;
        // Called after the item is updated, so the listener can read the new status from the map.
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public CacheItem.Status getStatus(final String key) {
        return getItem(key).status;
    }

    public void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    /**
     * CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(final String key) {
        // A null key reads as unknown instead of reaching ConcurrentHashMap.get, which would
        // throw.
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean contains(final String key) {
        return (key != null) && items.containsKey(key);
    }

    /**
     * The setters create the item of a key that the map does not hold yet.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
