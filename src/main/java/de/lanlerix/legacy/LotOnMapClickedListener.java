/*
 * Decides marker clicks on the clustered map. It returns true only while the app is in
 * SEARCH_FOR_LOTS and the tapped cluster holds exactly one point tagged as a ParkingSpace or
 * CommunityLotInfo; in every other case it returns false.
 */
package de.lanlerix.legacy;

import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;

public class LotOnMapClickedListener implements OnMarkerClickDownstreamListener {

    private LanlerixApplication app;

    public LotOnMapClickedListener(LanlerixApplication app) {
        this.app = app;
    }

    @Override
    public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
        if (app.getFlowState() == FlowState.SEARCH_FOR_LOTS &&
                (clusterPoint != null && clusterPoint.size() == 1)) {
            Object tag = clusterPoint.getPointAtOffset(0).getTag();
            return tag instanceof ParkingSpace || tag instanceof CommunityLotInfo;
        }
        return false;
    }
}
