// Stands in for Clusterkraf's OnMarkerClickDownstreamListener (com.twotoasters.clusterkraf): hears marker clicks first.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {

    /**
     * Called for each clicked marker, with the cluster it shows (null for a marker the clusterer
     * did not add). Returning true consumes the click.
     */
    boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
