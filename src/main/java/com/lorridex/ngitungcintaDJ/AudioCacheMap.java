package com.lorridex.ngitungcintaDJ;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem a key (the track's url), oldest first. It holds at most
 * maxSize entries: a new entry pushes out the oldest entry that is not kept, and deletes its file.
 * The loader, saver and updater threads share maps with the service, so every member locks the map.
 */
public class AudioCacheMap {
    /**
     * A shared map with a size limit of 0. Any entry added to it first pushes out the oldest
     * unkept one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    CacheMapListener listener;
    CacheServiceApi.StatusListener statusListener;
    private final int maxSize;
    // Insertion order, so the first unkept entry is the oldest one.
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, CacheMapListener listener) {
        this.maxSize = maxSize;
        this.listener = listener;
    }

    /**
     * Reads the app's private index file of that name; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            JSONArray entries = new JSONArray(Playlist.readText(in));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.keep = entry.getBoolean("keep");
                item.fileName = entry.getString("fileName");
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.position = entry.getInt("position");
                map.add(entry.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + fileName, e);
        }
    }

    /**
     * Writes the entries, oldest first, to the app's private file of that name.
     */
    void save(Context context, String fileName) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("key", entry.getKey()).put("keep", item.keep)
                        .put("fileName", item.fileName).put("state", item.state.name()).put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache file " + fileName, e);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    /**
     * Takes in the other map's entries. The other map is the one in use, so its entries win over
     * this map's entries for the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            if (items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            } else {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The limit is checked before the put, so a map holding maxSize entries drops one first and
     * then stays at maxSize.
     */
    private CacheItem add(String key, CacheItem item) {
        if (items.size() >= maxSize) {
            removeOldestUnkept();
        }
        items.put(key, item);
        return item;
    }

    // Kept downloads are never pushed out: with only kept entries, the map grows past maxSize.
    private void removeOldestUnkept() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep) {
                iterator.remove();
                String path = pathOf(entry.getValue());
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted. An entry with no file name is
                    // dropped without a callback.
                    boolean success = !file.exists() || file.delete();
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), path, success);
                    }
                }
                return;
            }
        }
    }

    /**
     * Reading a key through obtain creates its entry, so setters on an unknown key add it and may
     * push out another entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : add(key, new CacheItem());
    }

    /**
     * Listeners hear only real changes. Setting the same state again sends nothing.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setKeep(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A kept entry is one whose download finished and has not been deleted since.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    /**
     * Returns "" both for an unknown key and for an entry that has no file yet.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : pathOf(item);
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() == 0 ? "" : new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Android points java.io.tmpdir at the app's cache folder in every app process, so the map
     * finds its folder without a Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * A file in the cache folder named after the url's last segment, after the key's hash so that
     * two urls ending alike get two files.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Only the file's name is kept, so the index stays right if the app's cache folder moves.
     */
    public synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = new File(path).getName();
    }

    public synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized void setPositionState(String key, int position, CacheItem.CacheState state) {
        obtain(key).position = position;
        setState(key, state);
    }

    /**
     * Never null: an unknown key gives the shared empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null ? "" : item.fileName;
    }
}
