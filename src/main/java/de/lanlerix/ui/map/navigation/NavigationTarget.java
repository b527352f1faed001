/*
 * A map destination with a position, supplying its marker's title and icon resource.
 */
package de.lanlerix.ui.map.navigation;

import android.content.Context;

import de.lanlerix.backend.dto.maps.PositionAware;

public interface NavigationTarget extends PositionAware {

    String getMarkerTitle(Context context);

    int getMarkerResourceId();

}
