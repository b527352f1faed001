/*
 * Lets a provider offer their parking spot to the community for a chosen number of minutes, with
 * options for an additional fee and a narrow spot. newInstance stores the position and car id as
 * arguments, and onCreateDialog sets up the minute picker and the two checkboxes. The submit
 * button turns the picked minutes into an absolute expiry time and posts a provider-offers-lot
 * event carrying all these values. Cancelling posts nothing.
 */
package de.lanlerix.ui.dialogs.provider;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.R;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.utilities.TimeService;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.NumberPicker;

public class OfferCommunitySpotDialog extends SherlockDialogFragment {

    private static final String KEY_POS = "pos";
    private static final String KEY_CAR_ID = "carId";
    /**
     * Restored from the arguments in onCreateDialog and read later by the submit listener.
     */
    private LatLng latLng;
    private String carId;

    public static OfferCommunitySpotDialog newInstance(final LatLng pos, final String carId) {
        OfferCommunitySpotDialog frag = new OfferCommunitySpotDialog();
        Bundle args = new Bundle();
        args.putParcelable(KEY_POS, pos);
        args.putString(KEY_CAR_ID, carId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        this.latLng = getArguments().getParcelable(KEY_POS);
        this.carId = getArguments().getString(KEY_CAR_ID);
        final Context ctx = getSherlockActivity().getApplicationContext();

        View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.offer_lot, null, false);
        final NumberPicker np = (NumberPicker) rootView.findViewById(R.id.offerLotNumberPicker);
        // Bounds and default come from integer resources; the range is set before the value so the
        // default is applied against the configured bounds.
        np.setMinValue(ctx.getResources().getInteger(R.integer.min_minutes_for_offer));
        np.setMaxValue(ctx.getResources().getInteger(R.integer.max_minutes_for_offer));
        np.setValue(ctx.getResources().getInteger(R.integer.default_minutes_for_offer));

        final CheckBox addFeeBox = (CheckBox) rootView.findViewById(R.id.offerLotAdditionalFee);
        final CheckBox narrowBox = (CheckBox) rootView.findViewById(R.id.offerLotNarrow);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        int orientation = getResources().getConfiguration().orientation;
        // The title is shown in every orientation but landscape.
        if (Configuration.ORIENTATION_LANDSCAPE != orientation) {
            builder.setTitle(R.string.offer_community_lot_dialog_title);
        }
        builder.setView(rootView);

        builder.setPositiveButton(R.string.offer_community_lot_dialog_submit,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {

                        // Checkbox and picker states are read at click time, not when the dialog
                        // is built. Expiry is the TimeService time plus the picked minutes in
                        // milliseconds: picking 15 adds 1000 * 60 * 15 = 900000 ms.
                        LanlerixEventPoster2.postProviderOffersLotEvent(carId,
                                addFeeBox.isChecked(), narrowBox.isChecked(), latLng,
                                TimeService.getInstance().currentTimeMillis() + 1000 * 60
                                        * np.getValue());
                    }
                });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // do nothing, just hide the dialog window
            }
        });

        return builder.create();
    }

}
