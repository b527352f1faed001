/*
 * Builds a marker clusterer on the given map the first time a non-empty point list arrives, and
 * afterwards swaps the whole point set in place. clear empties the clusterer but keeps the
 * instance for the next replace. Marker clicks and camera changes are forwarded to the listeners
 * passed at construction, and cluster distances come from the screen density read once there.
 */
package de.lanlerix.ui.map;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import java.util.ArrayList;

/**
 * Wraps the Clusterkraf library and hides it from other components.
 */
public class ClusterManager {

    private OnMarkerClickDownstreamListener markerClickListener;
    private GoogleMap.OnCameraChangeListener cameraChangeListener;
    private Context context;
    private Clusterkraf clusterkraf;
    private DisplayMetrics displayMetrics;
    private GoogleMap map;

    public ClusterManager(GoogleMap map, Context context, OnMarkerClickDownstreamListener markerClickListener, GoogleMap.OnCameraChangeListener cameraChangeListener) {
        this.map = map;
        this.context = context;
        this.markerClickListener = markerClickListener;
        this.cameraChangeListener = cameraChangeListener;
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }


    public void clear() {
        if (clusterkraf != null) {
            clusterkraf.clear();
        }
    }

    public synchronized void cluster(ArrayList<InputPoint> allPoints) {
        // inits the clusterer on first call, afterwards replaces all contained points

        if (clusterkraf == null) {
            // A null map or an empty or null first list leaves clusterkraf null, so the next call
            // tries to create it again.
            initClusterkraf(allPoints);
        } else {
            clusterkraf.replace(allPoints);
        }
    }

    private void initClusterkraf(ArrayList<InputPoint> allPoints) {
        if (map != null) {
            if (allPoints != null && allPoints.size() > 0) {
                Options options = new Options();

                options.setMarkerOptionsChooser(new ClustercraftMarkerOptionsChooser(context));
                options.setCameraChangeListener(cameraChangeListener);

                // densityDpi / 2 is half an inch in pixels: at 480 dpi, markers within 240 px join
                // one cluster, and zooming to a cluster's bounds pads by the same 240 px.
                options.setPixelDistanceToJoinCluster(displayMetrics.densityDpi / 2);
                options.setOnMarkerClickDownstreamListener(markerClickListener);
                // Clicking a single unclustered marker triggers no library action.
                options.setSinglePointClickBehavior(Options.SinglePointClickBehavior.NO_OP);
                options.setZoomToBoundsPadding(displayMetrics.densityDpi / 2);

                clusterkraf = new Clusterkraf(map, options, allPoints);
            }
        }
    }


}
