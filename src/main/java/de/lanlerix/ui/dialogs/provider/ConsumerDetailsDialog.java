/*
 * Shows a provider the consumer who bought their lot: that consumer's vehicle summary and colour,
 * plus the route distance and travel time from the consumer's reported location to the lot.
 * newInstance stores the lot in the fragment arguments, and onCreateDialog reads it and fills the
 * vehicle views. Only when the buyer has a known location does onCreateDialog call
 * determineDistance to fetch directions asynchronously. The directions listeners write into the
 * TextViews created in onCreateDialog, guarded against an activity that is gone or finishing. The
 * OK button merely closes the dialog.
 */
package de.lanlerix.ui.dialogs.provider;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.R;
import de.lanlerix.backend.Backend;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.directions.DirectionsResponse;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.user.Vehicle;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * Dialog presenting details about the current consumer
 */
public class ConsumerDetailsDialog extends SherlockDialogFragment {

    /**
     * Whole minutes, minutes label, leftover seconds, seconds label, numbers padded to two digits;
     * 61 seconds becomes 01, the minutes label, 01, the seconds label.
     */
    private static final String FORMAT = "%1$02d %3$s %2$02d %4$s";
    private static final String LOT_KEY = "lot";

    /**
     * Only the lot is stored; onCreateDialog expects it to carry a bought record holding the
     * consumer's vehicle and, optionally, position.
     */
    public static ConsumerDetailsDialog newInstance(final CommunityLot communityLot) {
        ConsumerDetailsDialog frag = new ConsumerDetailsDialog();
        Bundle args = new Bundle();
        args.putParcelable(LOT_KEY, communityLot);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        CommunityLot lot = getArguments().getParcelable(LOT_KEY);

        View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.consumer_details_for_provider,
                        null, false);
        final TextView vehicleDetails =
                (TextView) rootView.findViewById(R.id.consumer_vehicle_details);
        final TextView vehicleColor =
                (TextView) rootView.findViewById(R.id.consumer_vehicle_details_color);
        final TextView distanceDetails =
                (TextView) rootView.findViewById(R.id.consumer_distance_details);
        final TextView durationDetails =
                (TextView) rootView.findViewById(R.id.consumer_duration_details);

        // Placeholders shown until determineDistance's request answers, or replaced right below
        // when no location is known.
        distanceDetails.setText(R.string.consumer_details_dialog_direction_response_in_progress);
        durationDetails.setText(R.string.consumer_details_dialog_direction_response_in_progress);

        // Both the position record and its location must exist because the location is the route
        // origin; otherwise no request is sent and the no-response text appears immediately.
        if (lot.getBought().getPos() != null && lot.getBought().getPos().getLoc() != null) {
            determineDistance(lot, distanceDetails, durationDetails);
        } else {
            distanceDetails.setText(R.string.consumer_details_dialog_no_direction_response);
            durationDetails.setText(R.string.consumer_details_dialog_no_direction_response);
        }

        Vehicle consumerVehicle = lot.getBought().getVehicle();

        vehicleDetails.setText(consumerVehicle.getSummary());
        // The colour view serves as a swatch through its background colour.
        vehicleColor.setBackgroundColor(consumerVehicle.getColorValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle(R.string.consumer_details_dialog_title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // nothing to do
            }
        });

        return builder.create();
    }

    /**
     * Requests the route from the consumer's location to the lot and fills the two views when an
     * answer arrives; the caller has already checked that the location exists.
     */
    private void
            determineDistance(final CommunityLot lot, final TextView distanceDetails, final TextView durationDetails) {
        LatLng pos = lot.getBought().getPos().getLoc();

        Backend.getInstance(getSherlockActivity().getApplicationContext()).getDirections(pos,
                lot.getLoc().toLatLng(), new Response.Listener<DirectionsResponse>() {

                    @Override
                    public void onResponse(final DirectionsResponse directionsResponse) {
                        // Values come from the first route only; getFormatedValue treats the
                        // duration as seconds.
                        long distance = directionsResponse.getFirstRoute().getDistance();
                        long duration = directionsResponse.getFirstRoute().getDuration();

                        // only update the views while the fragment is still attached to a live activity
                        if (!isDetached() && getSherlockActivity() != null
                                && !getSherlockActivity().isFinishing()) {
                            // Shown as label, raw number and unit string, e.g. the distance label,
                            // 850, then the unit text.
                            distanceDetails.setText(getString(R.string.consumer_details_dialog_distance)
                                    + " "
                                    + distance
                                    + " "
                                    + getString(R.string.consumer_details_dialog_unit_of_length));
                            durationDetails.setText(getString(R.string.consumer_details_dialog_duration)
                                    + " "
                                    + getFormatedValue(duration, getString(R.string.consumer_details_dialog_minutes), getString(R.string.consumer_details_dialog_seconds)));
                        }
                    }
                }, new BackendErrorListener() {

                    @Override
                    public void onErrorCode(final ErrorCode code) {
                        // only update the views while the fragment is still attached to a live activity
                        if (!isDetached() && getSherlockActivity() != null
                                && !getSherlockActivity().isFinishing()) {
                            // Every error code leads to the same text; the code itself is not
                            // displayed.
                            distanceDetails.setText(R.string.consumer_details_dialog_no_direction_response);
                            durationDetails.setText(R.string.consumer_details_dialog_no_direction_response);
                        }
                    }
                }, false);
    }

    /**
     * Integer division and remainder split the total, e.g. 3725 gives 62 minutes and 5 seconds;
     * there is no hour part.
     */
    private static String getFormatedValue(final long seconds, final String min, final String sec) {
        return String.format(FORMAT, seconds / 60, seconds % 60, min, sec);
    }
}
