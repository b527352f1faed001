/*
 * Shows a consumer the details of an offered community lot: the provider's vehicle summary and
 * colour, the lot address, and the route distance and travel time from the consumer's position to
 * the lot. newInstance packs the lot and the position into the fragment arguments, and
 * onCreateDialog reads them back. onCreateDialog then fills the vehicle and address views at once
 * and starts an asynchronous directions request. That request's listeners later overwrite the
 * distance and duration placeholders. The only button is OK, which just closes the dialog.
 */
package de.lanlerix.ui.dialogs.consumer;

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
 * Dialog presenting details about an offered lot and its provider's vehicle
 */
public class ProviderDetailsDialog extends SherlockDialogFragment {

    private static final String TAG = ProviderDetailsDialog.class.getSimpleName();

    /**
     * Arguments are whole minutes, leftover seconds, the minutes label and the seconds label; each
     * label follows its number and numbers get two digits, so 125 seconds with labels min and sec
     * gives 02 min 05 sec.
     */
    private static final String FORMAT = "%1$02d %3$s %2$02d %4$s";

    private static final String LOT_KEY = "lot";
    private static final String POS_KEY = "pos";
    /**
     * Set from the argument bundle in onCreateDialog; pos is the route origin and the lot's
     * location the destination.
     */
    private CommunityLot lot;
    private LatLng pos;

    /**
     * The values travel in the arguments bundle, which the fragment keeps when it is recreated, so
     * onCreateDialog can read them back instead of relying on constructor state.
     */
    public static ProviderDetailsDialog newInstance(final CommunityLot communityLot,
            final LatLng currentPos) {
        ProviderDetailsDialog frag = new ProviderDetailsDialog();
        Bundle args = new Bundle();
        args.putParcelable(LOT_KEY, communityLot);
        args.putParcelable(POS_KEY, currentPos);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        lot = getArguments().getParcelable(LOT_KEY);
        pos = getArguments().getParcelable(POS_KEY);

        View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.lot_details_for_consumer, null,
                        false);
        final TextView vehicleDetails =
                (TextView) rootView.findViewById(R.id.lot_details_for_consumer_vehicle);
        final TextView vehicleColor =
                (TextView) rootView.findViewById(R.id.lot_details_for_consumer_vehicle_color);
        final TextView addressDetails =
                (TextView) rootView.findViewById(R.id.lot_details_for_consumer_address);
        final TextView distanceDetails =
                (TextView) rootView.findViewById(R.id.lot_details_for_consumer_distance);
        final TextView durationDetails =
                (TextView) rootView.findViewById(R.id.lot_details_for_consumer_duration);

        // Placeholders that stay until the directions request below answers; the success and error
        // listeners both replace them.
        distanceDetails.setText(R.string.lot_details_for_consumer_dialog_direction_response_in_progress);
        durationDetails.setText(R.string.lot_details_for_consumer_dialog_direction_response_in_progress);

        // The request runs asynchronously, so the rest of the dialog is built and returned without
        // waiting for the route.
        Backend.getInstance(getSherlockActivity().getApplicationContext()).getDirections(pos,
                lot.getLoc().toLatLng(), new Response.Listener<DirectionsResponse>() {

                    @Override
                    public void onResponse(final DirectionsResponse directionsResponse) {
                        // The dialog may have been closed meanwhile; getString needs the activity.
                        if (!isAdded()) {
                            return;
                        }
                        // Only the first route is used; distance is shown as a raw number followed
                        // by the unit string, and duration is split into minutes and seconds by
                        // getFormatedValue.
                        long distance = directionsResponse.getFirstRoute().getDistance();
                        long duration = directionsResponse.getFirstRoute().getDuration();
                        distanceDetails.setText(getString(R.string.lot_details_for_consumer_dialog_distance) + " " + distance + " " + getString(R.string.lot_details_for_consumer_dialog_unit_of_length));
                        durationDetails.setText(getString(R.string.lot_details_for_consumer_dialog_duration) + " " + getFormatedValue(duration,
                                getString(R.string.lot_details_for_consumer_dialog_minutes), getString(R.string.lot_details_for_consumer_dialog_seconds)));
                    }
                }, new BackendErrorListener() {

                    @Override
                    public void onErrorCode(final ErrorCode code) {
                        distanceDetails.setText(R.string.lot_details_for_consumer_dialog_no_direction_response);
                        durationDetails.setText(R.string.lot_details_for_consumer_dialog_no_direction_response);
                    }
                }, false);

        // Vehicle and address come straight from the lot and need no network call.
        Vehicle providerVehicle = lot.getVehicle();

        vehicleDetails.setText(providerVehicle.getSummary());
        addressDetails.setText(lot.getAddress());

        // This TextView acts only as a colour swatch: the vehicle's colour value becomes its
        // background.
        vehicleColor.setBackgroundColor(providerVehicle.getColorValue());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);
        builder.setTitle(R.string.lot_details_for_consumer_dialog_title);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // nothing to do
            }
        });

        return builder.create();
    }

    /**
     * Integer division gives whole minutes and the remainder the seconds, e.g. 59 gives 00 and 59,
     * 3600 gives 60 and 00; minutes are not folded into hours.
     */
    private static String getFormatedValue(final long seconds, final String min, final String sec) {
        return String.format(FORMAT, seconds / 60, seconds % 60, min, sec);
    }

}
