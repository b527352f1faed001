/*
 * Stores parking spaces as one JSON file per cell key in a "spaces" folder under the app's cache
 * directory, reading and writing through the shared mapper from JsonMapperUtil. One instance
 * exists per process, created from the application context. get and put synchronize on that
 * instance, so reads and writes through it do not interleave. Read and write failures are logged
 * and then treated like a missing entry.
 */
package de.lanlerix.cache;

import android.content.Context;
import android.util.Log;

import de.lanlerix.backend.dto.maps.ParkingSpaces;
import de.lanlerix.utilities.JsonMapperUtil;

import java.io.File;
import java.io.IOException;

/**
 * Keeps parking spaces per cell key as JSON files in the app's cache folder.
 */
public class LanlerixDiskCache {

    private static final String TAG = "LanlerixDiskCache";
    private static final String FOLDER = "spaces";

    private static LanlerixDiskCache instance;

    private final File folder;

    private LanlerixDiskCache(Context context) {
        this.folder = new File(context.getCacheDir(), FOLDER);
    }

    public static synchronized LanlerixDiskCache getInstance(Context context) {
        if (instance == null) {
            // Only the cache folder is derived from the context, so the first caller fixes the
            // folder for the life of the process.
            instance = new LanlerixDiskCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the spaces stored under the key, or null when there are none
     */
    public synchronized Object get(String key) {
        File file = new File(folder, key);
        if (!file.exists()) {
            // A missing file means the cell was never written; WriteCacheForSpacesTask stores an
            // empty list for a cell without spaces, so a loaded empty cell does not land here.
            return null;
        }
        try {
            return JsonMapperUtil.getObjectMapper().readValue(file, ParkingSpaces.class);
        } catch (IOException e) {
            Log.w(TAG, "unable to read cache entry " + key, e);
            return null;
        }
    }

    public synchronized void put(String key, ParkingSpaces value) {
        // Creates the folder on the first write; the result is not checked, and a folder that
        // still cannot be written shows up as the IOException below.
        folder.mkdirs();
        try {
            JsonMapperUtil.getObjectMapper().writeValue(new File(folder, key), value);
        } catch (IOException e) {
            Log.w(TAG, "unable to write cache entry " + key, e);
        }
    }
}
