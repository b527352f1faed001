/*
 * Serves parking spaces, community lots and ephemeral lots for a map area from a per-cell cache
 * kept by subclasses, and falls back to a backend request. The area is split into cells a
 * hundredth of a degree wide, each named by a cache key. loadSpaces collects the keys, reads every
 * cell through the subclass lookups and reports cached data through the callback. When cells are
 * missing, the response listener supplied by the subclass delivers the fresh data and stores it.
 * Marker lookups find an item by its id in the marker's own cell.
 */
package de.lanlerix.ui.map.dataprovider;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.MapResult;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.ParkingSpaces;
import de.lanlerix.cache.Util;
import de.lanlerix.utilities.TimeService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractMapDataProvider {
    /**
     * Time to live that subclasses give community and ephemeral lot cache entries.
     */
    protected static final int TTL_COMMUNITY_LOTS = 30;
    private static final String TAG = "AbstractMapDataProvider";

    private final Backend backend;
    protected final Context context;
    protected final MapDataProviderCallback callback;

    public AbstractMapDataProvider(Context context, MapDataProviderCallback callback) {
        this.callback = callback;
        this.context = context;
        backend = Backend.getInstance(context);
    }

    /**
     * There are three outcomes. If any cell lacks parking spaces, everything is reloaded. If the
     * spaces are cached but the community lots are missing, the cached spaces are shown and only
     * the community and ephemeral lots are reloaded. Otherwise everything comes from the cache and
     * no request is made.
     */
    public void loadSpaces(LatLngBounds bounds) {
        Set<String> cacheKeys = getCacheKeys(bounds);
        Log.d(TAG, "cache keys " + cacheKeys);

        List<ParkingSpace> spaces = getParkingSpacesForKeys(cacheKeys);
        if (spaces == null) {
            // load everything
            loadSpaces(bounds, cacheKeys, false);
            Log.i(TAG, "no cache hit");
        } else {
            List<CommunityLotInfo> communityLotInfos = getCommunityLotInfos(cacheKeys);
            List<EphemeralLot> ephemeralLots = getEphemeralLotInfos(cacheKeys);
            if (communityLotInfos == null) {
                callback.onNewParkingSpaces(spaces);

                // load only community and ephemeral lots
                loadSpaces(bounds, cacheKeys, true);
                Log.i(TAG, "no cache hit for community lots");
            } else {
                callback.onNewParkingSpaces(spaces);
                callback.onNewEphemeralAndCommunityLots(communityLotInfos, ephemeralLots);
                Log.i(TAG, "cache hit");
            }
        }
    }


    public CommunityLotInfo getCommunityLotInfo(Marker marker) {
        CommunityLotInfo info;
        // The snippet carries the item id; a marker without one gives null with no cache lookup.
        if (marker.getSnippet() == null) {
            info = null;
        } else {
            LatLng pos = marker.getPosition();
            info = getCommunityLotInfo(marker.getSnippet(), pos);
        }
        return info;
    }

    public CommunityLotInfo getCommunityLotInfo(String id, LatLng pos) {
        // Uses the same rounding as getCacheKeys, so the position falls in the cell it was stored
        // under. For example, 52.5123/13.3812 gives 5252 and 1339.
        int lat = (int) Math.ceil(pos.latitude * 100);
        int lon = (int) Math.ceil(pos.longitude * 100);
        String cacheKey = Util.createKeyPart(lat) + Util.createKeyPart(lon);
        // No expiry check happens here, unlike in the set-based getCommunityLotInfos.
        List<CommunityLotInfo> infos = getCommunityLotInfos(cacheKey);
        if (infos != null) {
            Iterator<CommunityLotInfo> iterator = infos.iterator();
            while (iterator.hasNext()) {
                CommunityLotInfo info = iterator.next();
                if (id.equals(info.getId())) {
                    return info;
                }
            }
        }
        // Null when the cell is not cached or holds no lot with this id.
        return null;
    }

    public ParkingSpace getParkingSpaceForMarker(Marker marker) {
        // Only the marker's own cell is searched, so a cell no longer in the cache gives null.
        if (marker.getSnippet() != null) {
            LatLng pos = marker.getPosition();
            int lat = (int) Math.ceil(pos.latitude * 100);
            int lon = (int) Math.ceil(pos.longitude * 100);
            String cacheKey = Util.createKeyPart(lat) + Util.createKeyPart(lon);
            ParkingSpaces p = getParkingSpaces(cacheKey);
            if (p != null) {
                for (ParkingSpace space : p.getSpaces()) {
                    if (marker.getSnippet().equals(space.getId())) {
                        return space;
                    }
                }
            }
        }
        return null;
    }

    protected abstract ParkingSpaces getParkingSpaces(String cacheKey);

    protected abstract List<CommunityLotInfo> getCommunityLotInfos(String cacheKey);

    protected abstract List<EphemeralLot> getEphemeralLotInfos(String cacheKey);

    /**
     * The subclass builds the success listener for a request covering these keys; the flag tells
     * it that parking spaces were not requested.
     */
    protected abstract Response.Listener<MapResult> getResponseListenerForMapResult(Set<String> cacheKeys, boolean onlyCommunityAndEphemeralLots);


    protected void loadSpaces(LatLngBounds bounds, Set<String> cacheKeys, boolean onlyCommunityAndEphemeralLots) {
        // On a backend error only a long toast with the code's message is shown. The callback is
        // not called and nothing is cached, so the next loadSpaces for these keys requests again.
        backend.requestMapData(bounds, onlyCommunityAndEphemeralLots, getResponseListenerForMapResult(cacheKeys, onlyCommunityAndEphemeralLots), new BackendErrorListener() {
            @Override
            public void onErrorCode(ErrorCode code) {
                Toast.makeText(context, context.getString(code.getMessageId()), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Parking spaces are stored by the rounded-up coordinates of the latitude/longitude (latitude/longitude times 100).
     * Generates the keys for all cells covered by the given bounds.
     *
     * @param bound the visible map area
     * @return the cache keys covering the bounds
     */
    protected Set<String> getCacheKeys(LatLngBounds bound) {
        // Rounded up like the cells the items are grouped in, so every point within the bounds
        // has its cell here. Example: southwest 52.504/13.371 and northeast 52.521/13.392 round up
        // to latitudes 5251..5253 and longitudes 1338..1340, giving 9 keys. If the southwest
        // longitude exceeds the northeast one, as across the 180th meridian, no keys result.
        int lat1 = (int) Math.ceil(bound.southwest.latitude * 100);
        int lat2 = (int) Math.ceil(bound.northeast.latitude * 100);
        int lon1 = (int) Math.ceil(bound.southwest.longitude * 100);
        int lon2 = (int) Math.ceil(bound.northeast.longitude * 100);
        Set<String> result = new HashSet<String>();
        // Both ranges are inclusive, so the key count is (lat2-lat1+1)*(lon2-lon1+1).
        for (int lat = lat1; lat <= lat2; lat++) {
            for (int lon = lon1; lon <= lon2; lon++) {
                result.add(Util.createKeyPart(lat) + Util.createKeyPart(lon));
            }
        }
        return result;
    }

    /**
     * All or nothing: one missing cell makes the whole result null, so the caller reloads the area
     * rather than showing a partial set. An empty key set gives an empty list, which loadSpaces
     * treats as a hit.
     */
    public List<ParkingSpace> getParkingSpacesForKeys(Set<String> cacheKeys) {
        List<ParkingSpace> spaces = new ArrayList<ParkingSpace>();
        for (String key : cacheKeys) {
            ParkingSpaces p = getParkingSpaces(key);
            if (p == null) {
                Log.d(TAG, "no cached parking spaces for key " + key);
                spaces = null;
                break;
            }
            for (ParkingSpace parkingSpace : p.getSpaces()) {
                spaces.add(parkingSpace);
            }
        }
        return spaces;
    }

    /**
     * Follows the same all-or-nothing rule: the result is null as soon as one cell has no cached
     * list.
     */
    public List<EphemeralLot> getEphemeralLotInfos(Set<String> cacheKeys) {
        List<EphemeralLot> lots = new ArrayList<EphemeralLot>();
        for (String key : cacheKeys) {
            List<EphemeralLot> cacheHit = getEphemeralLotInfos(key);
            if (cacheHit == null) {
                Log.d(TAG, "no cached ephemeral lots for key " + key);
                lots = null;
                break;
            }
            for (EphemeralLot l : cacheHit) {
                lots.add(l);
            }
        }
        return lots;
    }

    /**
     * Null if any cell is uncached. Lots whose expiry is not after now are dropped, so a cell
     * cached with only expired lots still counts as a hit but adds nothing.
     */
    public List<CommunityLotInfo> getCommunityLotInfos(Set<String> cacheKeys) {
        List<CommunityLotInfo> lots = new ArrayList<CommunityLotInfo>();
        for (String key : cacheKeys) {

            List<CommunityLotInfo> cacheHit = getCommunityLotInfos(key);
            if (cacheHit == null) {
                Log.d(TAG, "no cached community lots for key " + key);
                lots = null;
                break;
            }
            // The current time is read through TimeService once per cell.
            Date now = new Date(TimeService.getInstance().currentTimeMillis());
            for (CommunityLotInfo l : cacheHit) {
                if (l.getExpires().after(now)) {
                    lots.add(l);
                }
            }
        }
        return lots;
    }
}
