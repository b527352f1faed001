// Stands in for Clusterkraf's MarkerOptionsChooser (com.twotoasters.clusterkraf): the app decides each cluster's marker.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

    /**
     * Sets up the options of the marker that shows clusterPoint; its position is already set.
     */
    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
