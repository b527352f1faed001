package de.lanlerix.cache;

import android.os.AsyncTask;

import de.lanlerix.backend.dto.maps.MapResult;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.ParkingSpaces;
import de.lanlerix.backend.dto.maps.Position;
import de.lanlerix.backend.dto.maps.PositionAware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the parking spaces of a map result to the disk cache, one entry per requested cell. A
 * cell without spaces gets an empty entry, so it counts as loaded.
 */
public class WriteCacheForSpacesTask extends AsyncTask<MapResult, Void, Void> {

    private final Set<String> cacheKeys;
    private final LanlerixDiskCache cache;

    public WriteCacheForSpacesTask(Set<String> cacheKeys, LanlerixDiskCache cache) {
        this.cacheKeys = cacheKeys;
        this.cache = cache;
    }

    @Override
    protected Void doInBackground(MapResult... results) {
        Map<String, List<ParkingSpace>> spacesForKey = new HashMap<String, List<ParkingSpace>>();
        groupForKeys(spacesForKey, Arrays.asList(results[0].getSpaces()));
        for (String key : cacheKeys) {
            List<ParkingSpace> list = spacesForKey.get(key);
            if (list == null) {
                list = new ArrayList<ParkingSpace>();
            }
            cache.put(key, new ParkingSpaces(list));
        }
        return null;
    }

    /**
     * Adds each item to the list of its cell in lotsForKey. The cell comes from the ceiling of the
     * position times 100, as in the providers' look-ups by marker.
     */
    public static <T extends PositionAware> void groupForKeys(Map<String, List<T>> lotsForKey, List<T> items) {
        for (T item : items) {
            Position pos = item.getLoc();
            int lat = (int) Math.ceil(pos.getLat() * 100);
            int lon = (int) Math.ceil(pos.getLon() * 100);
            String key = Util.createKeyPart(lat) + Util.createKeyPart(lon);
            List<T> list = lotsForKey.get(key);
            if (list == null) {
                list = new ArrayList<T>();
                lotsForKey.put(key, list);
            }
            list.add(item);
        }
    }
}
