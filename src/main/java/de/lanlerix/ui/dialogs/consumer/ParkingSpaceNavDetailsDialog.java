package de.lanlerix.ui.dialogs.consumer;

import android.os.Bundle;

import de.lanlerix.backend.dto.maps.ParkingSpace;

import org.holoeverywhere.app.AlertDialog;

/**
 * The details of the parking space the user is navigating to. Unlike the parking space dialog it
 * only closes, as the space is already chosen.
 */
public class ParkingSpaceNavDetailsDialog extends ParkingSpaceDialog {

    public static ParkingSpaceNavDetailsDialog newInstance(final ParkingSpace space) {
        ParkingSpaceNavDetailsDialog frag = new ParkingSpaceNavDetailsDialog();
        Bundle args = new Bundle();
        args.putParcelable(SPACE_KEY, space);
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void addButtons(AlertDialog.Builder builder) {
        builder.setPositiveButton(android.R.string.ok, null);
    }
}
