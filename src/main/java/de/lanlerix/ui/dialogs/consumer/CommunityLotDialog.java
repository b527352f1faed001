/*
 * Shows a community lot in a dialog that counts down to the lot's expiry and lets the user take
 * the lot or cancel. newInstance packs the lot into the fragment arguments, and onCreateDialog
 * reads it back. onCreateDialog then compares the expiry time with TimeService's clock and builds
 * either an expired notice or a live countdown. A CountDownTimer updates the text once per
 * INTERVAL; when it runs out it closes the dialog and posts an expired event. The buttons cancel
 * the timer, and onDestroyView also cancels it through the stored timer field.
 */
package de.lanlerix.ui.dialogs.consumer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.utilities.TimeService;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class CommunityLotDialog extends SherlockDialogFragment {

    /**
     * Bundle key used by both newInstance and onCreateDialog, so the lot is still available when
     * the fragment is re-created from its arguments.
     */
    private final static String LOT_KEY = "lot";

    /**
     * Zero-padded minutes and seconds, e.g. 125 seconds gives "02:05"; the padding is only a
     * minimum width, so 6000 seconds gives "100:00".
     */
    private static final String FORMAT = "%1$02d:%2$02d";
    private static final long INTERVAL = 1000;

    private TextView countDownText;
    private TextView pointsText;

    private TextView additionalFeeText;

    private CommunityLotInfo lot;

    /**
     * Set only in the countdown branch and stays null for an expired lot, which is why
     * onDestroyView checks it before cancelling.
     */
    private CountDownTimer timer;

    public static CommunityLotDialog newInstance(final CommunityLotInfo communityLot) {
        CommunityLotDialog frag = new CommunityLotDialog();
        Bundle args = new Bundle();
        args.putParcelable(LOT_KEY, communityLot);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        lot = getArguments().getParcelable(LOT_KEY);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.community_lot_info, null, false);

        countDownText = (TextView) rootView.findViewById(R.id.communityLotInfoTimer);
        pointsText = (TextView) rootView.findViewById(R.id.communityLotInfoPoints);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.community_lot_dialog_title);
        builder.setIcon(R.drawable.f_car_share);
        builder.setView(rootView);

        // Remaining time in milliseconds. A negative value means the lot has already expired,
        // while exactly zero still takes the countdown branch.
        final long expires = lot.getExpires().getTime();
        long currentTime = TimeService.getInstance().currentTimeMillis();

        long startTime = expires - currentTime;


        if (startTime < 0) {
            countDownText.setText(R.string.community_lot_dialog_text_expired);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    LanlerixEventPoster2.postCommunityLotExpiredEvent(lot.getId());
                }
            });
        } else {

            // The fee notice keeps the visibility the layout gives it unless the lot has a fee.
            if (lot.isFee()) {
                additionalFeeText = (TextView) rootView.findViewById(R.id.communityLotInfoAdditionalFee);
                additionalFeeText.setVisibility(View.VISIBLE);
            }

            pointsText.setText(getString(R.string.community_lot_dialog_text_points, lot.getPrice()));
            // Integer division drops the partial second, so 61,999 ms left shows "01:01".
            countDownText.setText(getString(R.string.community_lot_dialog_text_countdown) + getFormatedValue(startTime / 1000));

            // Resolved once here so that each tick only concatenates strings.
            final String prefix = getString(R.string.community_lot_dialog_text_countdown);

            final CountDownTimer countDown = new CountDownTimer(expires - currentTime, INTERVAL) {

                public void onTick(long millisUntilFinished) {
                    // A tick can arrive after the fragment is detached; the view update is then
                    // skipped.
                    if (isAdded()) {
                        countDownText.setText(prefix + getFormatedValue(millisUntilFinished / 1000));
                    }
                }

                public void onFinish() {
                    // When the fragment is no longer attached, neither the dismiss nor the expired
                    // event happens.
                    if (isAdded()) {
                        dismiss();
                        LanlerixEventPoster2.postCommunityLotExpiredEvent(lot.getId());
                    }
                }
            };

            builder.setPositiveButton(R.string.community_lot_dialog_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The timer is stopped first so that onFinish cannot also post an expired
                    // event for a lot that was just selected.
                    countDown.cancel();
                    LanlerixEventPoster2.postCommunityLotSelectedEvent(lot.getId());
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    countDown.cancel();
                }
            });

            countDown.start();
            timer = countDown;

        }

        // Create the AlertDialog object and return it
        return builder.create();

    }

    /**
     * Stops the countdown when the dialog's view goes, however the dialog was closed.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Splits a second count into whole minutes and the remainder for FORMAT, e.g. 3725 gives 62
     * and 5, shown as "62:05".
     */
    private String getFormatedValue(long seconds) {
        return String.format(FORMAT, seconds / 60, seconds % 60);
    }
}
