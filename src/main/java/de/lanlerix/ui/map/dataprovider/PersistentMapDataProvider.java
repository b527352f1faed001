/*
 * Serves map data per cache key from two caches: parking spaces from the shared disk cache, and
 * community lots from an in-memory cache with a time limit. Ephemeral lots are not served. The
 * listener built for a MapResult hands the spaces and community lots to the callback. It writes
 * the spaces to disk for the requested keys and then refills the community-lot cache, so later
 * lookups for those keys can be answered without a request.
 */
package de.lanlerix.ui.map.dataprovider;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.MapResult;
import de.lanlerix.backend.dto.maps.ParkingSpaces;
import de.lanlerix.cache.LanlerixDiskCache;
import de.lanlerix.cache.TtlLruCache;
import de.lanlerix.cache.WriteCacheForSpacesTask;
import de.lanlerix.utilities.ParcelableArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistentMapDataProvider extends AbstractMapDataProvider {

    private static final String TAG = "PersistentMapDataProvider";

    private static final int CACHE_SIZE_COMMUNITY_LOTS = 100;

    private final LanlerixDiskCache diskCacheSpaces;
    /**
     * Holds up to CACHE_SIZE_COMMUNITY_LOTS keys, and 30000 ms is passed as the entry lifetime.
     */
    private final TtlLruCache<String, ParcelableArrayList<CommunityLotInfo>> communityLotCache = new
            TtlLruCache<>(CACHE_SIZE_COMMUNITY_LOTS, 30000 /* half minute*/);

    public PersistentMapDataProvider(Context context, MapDataProviderCallback callback) {
        super(context, callback);
        diskCacheSpaces = LanlerixDiskCache.getInstance(context);
    }

    /**
     * Always returns null, so callers must cope with a null list here.
     */
    @Override
    protected List<EphemeralLot> getEphemeralLotInfos(String cacheKey) {
        // not supported!
        return null;
    }

    @Override
    protected ParkingSpaces getParkingSpaces(String cacheKey) {
        // The disk cache returns untyped values, so the entry is cast to ParkingSpaces.
        return (ParkingSpaces) diskCacheSpaces.get(cacheKey);
    }

    @Override
    protected List<CommunityLotInfo> getCommunityLotInfos(String cacheKey) {
        return communityLotCache.get(cacheKey);
    }

    @Override
    protected Response.Listener<MapResult> getResponseListenerForMapResult(final Set<String> cacheKeys,
                                                                           final boolean onlyCommunityLots) {
        return new Response.Listener<MapResult>() {
            @Override
            public void onResponse(MapResult response) {
                // For community-only requests, spaces are neither reported nor written to disk,
                // but community lots always are.
                if (!onlyCommunityLots) {
                    //FIXME spaces als Array bei Callback?
                    callback.onNewParkingSpaces(Arrays.asList(response.getSpaces()));
                    Log.d(TAG, "starting cache write task");
                    new WriteCacheForSpacesTask(cacheKeys, diskCacheSpaces).execute(response);
                }
                List<CommunityLotInfo> communityLots = Arrays.asList(response.getCommunity());
                //FIXME community lots als Array bei Callback?
                callback.onNewCommunityLots(communityLots);
                updateCommunityLotCache(response.getCommunity(), cacheKeys);
            }
        };
    }

    /**
     * Every requested key receives an entry, even one with no lots. With keys {a, b} and lots
     * grouped only under a, b caches an empty list, so a later lookup returns an empty list rather
     * than a miss.
     */
    private void updateCommunityLotCache(CommunityLotInfo[] response, Set<String> cacheKeys) {
        Map<String, List<CommunityLotInfo>> lotsForKey = new HashMap<>();
        // Groups the lots by their keys into lotsForKey; groups under keys outside cacheKeys are
        // ignored by the loop.
        WriteCacheForSpacesTask.groupForKeys(lotsForKey, Arrays.asList(response));
        for (String key : cacheKeys) {
            List<CommunityLotInfo> list = lotsForKey.get(key);
            if (null == list) {
                list = new ArrayList<>();
            }
            communityLotCache.put(key, new ParcelableArrayList<>(list));
        }
    }

}
