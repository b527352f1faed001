/*
 * Keeps the map data in three in-memory caches, one per item kind, keyed by cell. A backend
 * response is first passed to the callback. It is then split by cell and written under every
 * requested key, with an empty list for any cell the response left empty.
 */
package de.lanlerix.ui.map.dataprovider;

import android.content.Context;

import com.android.volley.Response;
import com.spaceprogram.kittycache.KittyCache;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.MapResult;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.ParkingSpaces;
import de.lanlerix.cache.WriteCacheForSpacesTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryMapDataProvider extends AbstractMapDataProvider {


    /**
     * 15*60 = 900, thirty times TTL_COMMUNITY_LOTS of 30 in the same unit, so parking spaces are
     * refetched far less often than lots.
     */
    private static final int TTL_NO_COMMUNITY_SPACES = 15 * 60;
    /**
     * All three caches are built with size 100. The community and ephemeral caches are always
     * written together, while the parking space cache is written only on full loads.
     */
    private KittyCache<String, List<CommunityLotInfo>> communityLotCache = new KittyCache<String, List<CommunityLotInfo>>(100);
    private KittyCache<String, List<EphemeralLot>> ephemeralLotCache = new KittyCache<String, List<EphemeralLot>>(100);
    private KittyCache<String, ParkingSpaces> parkingSpaceCache = new KittyCache<String, ParkingSpaces>(100);

    public MemoryMapDataProvider(Context context, MapDataProviderCallback callback) {
        super(context, callback);
    }

    @Override
    protected List<EphemeralLot> getEphemeralLotInfos(String cacheKey) {
        return ephemeralLotCache.get(cacheKey);
    }

    @Override
    protected ParkingSpaces getParkingSpaces(String cacheKey) {
        return parkingSpaceCache.get(cacheKey);
    }

    @Override
    protected List<CommunityLotInfo> getCommunityLotInfos(String cacheKey) {
        return communityLotCache.get(cacheKey);
    }

    @Override
    protected Response.Listener<MapResult> getResponseListenerForMapResult(final Set<String> cacheKeys, final boolean onlyCommunityAndEphemeralLots) {
        return new Response.Listener<MapResult>() {

            @Override
            public void onResponse(MapResult mapResult) {
                // With the flag set, the spaces cache is left untouched, because loadSpaces only
                // sets the flag when those spaces came from the cache.
                if (!onlyCommunityAndEphemeralLots) {
                    callback.onNewParkingSpaces(Arrays.asList(mapResult.getSpaces()));
                    // The callback runs before caching, so the map gets the spaces before the
                    // grouping work.
                    updateParkingSpaceCache(mapResult.getSpaces(), cacheKeys);
                }
                final List<CommunityLotInfo> communityLots = Arrays.asList(mapResult.getCommunity());
                final List<EphemeralLot> ephemeralLots = Arrays.asList(mapResult.getEphemeralLots());
                callback.onNewEphemeralAndCommunityLots(communityLots, ephemeralLots);
                updateCommunityLotCache(mapResult.getCommunity(), cacheKeys);
                updateEphemeralLotCache(mapResult.getEphemeralLots(), cacheKeys);
            }
        };
    }

    /**
     * Every requested key is written, with an empty list when the response had nothing for that
     * cell, so the next lookup finds a hit rather than triggering another request. Items grouped
     * under keys outside cacheKeys are not stored.
     */
    private void updateParkingSpaceCache(ParkingSpace[] response, Set<String> cacheKeys) {
        Map<String, List<ParkingSpace>> lotsForKey = new HashMap<String, List<ParkingSpace>>();
        WriteCacheForSpacesTask.groupForKeys(lotsForKey, Arrays.asList(response));
        for (String key : cacheKeys) {
            List<ParkingSpace> list = lotsForKey.get(key);
            if (list == null) {
                list = new ArrayList<ParkingSpace>();
            }
            parkingSpaceCache.put(key, new ParkingSpaces(list), TTL_NO_COMMUNITY_SPACES);
        }
    }

    /**
     * Uses the same per-key scheme with the shorter lot TTL; single expired lots are filtered only
     * on read.
     */
    private void updateCommunityLotCache(CommunityLotInfo[] response, Set<String> cacheKeys) {
        Map<String, List<CommunityLotInfo>> lotsForKey = new HashMap<String, List<CommunityLotInfo>>();
        WriteCacheForSpacesTask.groupForKeys(lotsForKey, Arrays.asList(response));
        for (String key : cacheKeys) {
            List<CommunityLotInfo> list = lotsForKey.get(key);
            if (list == null) {
                list = new ArrayList<CommunityLotInfo>();
            }
            communityLotCache.put(key, list, TTL_COMMUNITY_LOTS);
        }
    }

    /**
     * Ephemeral lots share the community lots' TTL and write time, so for a given key both caches
     * expire together.
     */
    private void updateEphemeralLotCache(EphemeralLot[] response, Set<String> cacheKeys) {
        Map<String, List<EphemeralLot>> lotsForKey = new HashMap<String, List<EphemeralLot>>();
        WriteCacheForSpacesTask.groupForKeys(lotsForKey, Arrays.asList(response));
        for (String key : cacheKeys) {
            List<EphemeralLot> list = lotsForKey.get(key);
            if (list == null) {
                list = new ArrayList<EphemeralLot>();
            }
            ephemeralLotCache.put(key, list, TTL_COMMUNITY_LOTS);
        }
    }


}
