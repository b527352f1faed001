/*
 * Receives map data for the visible area, either from the cache through loadSpaces or from a
 * backend response; parking spaces and lots arrive in separate calls.
 */
package de.lanlerix.ui.map.dataprovider;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;

import java.util.List;

public interface MapDataProviderCallback {
    void onNewCommunityLots(List<CommunityLotInfo> communityLots);

    void onNewParkingSpaces(List<ParkingSpace> spaces);

    void onNewEphemeralAndCommunityLots(List<CommunityLotInfo> communityLots, List<EphemeralLot> ephemeralLots);
}
