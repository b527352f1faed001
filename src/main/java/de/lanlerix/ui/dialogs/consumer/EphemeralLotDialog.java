/*
 * Shows an ephemeral lot in a dialog with its source, a fee notice and a clock that counts up the
 * time since the lot was created. A java.util.Timer fires once per INTERVAL on its own thread.
 * Each tick posts the text update to a Handler bound to the thread that built the dialog, so the
 * TextView is changed only on that thread. Choosing the lot cancels the timer and posts a selected
 * event; cancel and onDestroyView also cancel the timer.
 */
package de.lanlerix.ui.dialogs.consumer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.utilities.TimeService;

import java.util.Timer;
import java.util.TimerTask;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class EphemeralLotDialog extends SherlockDialogFragment {

    private final static String LOT_KEY = "lot";

    private static final String FORMAT = "%1$02d:%2$02d";
    private static final long INTERVAL = 1000;


    /**
     * Kept in a field so the button listeners and onDestroyView stop the same timer that
     * onCreateDialog started.
     */
    private Timer timer;

    public static EphemeralLotDialog newInstance(final EphemeralLot lot) {
        EphemeralLotDialog frag = new EphemeralLotDialog();
        Bundle args = new Bundle();
        args.putParcelable(LOT_KEY, lot);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final EphemeralLot lot = getArguments().getParcelable(LOT_KEY);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.ephemeral_lot, null, false);
        final TextView countDownText = (TextView) rootView.findViewById(R.id.ephemeralLotInfoTimer);
        TextView sourceText = (TextView) rootView.findViewById(R.id.ephemeralLotSource);
        TextView feeText = (TextView) rootView.findViewById(R.id.ephemeralLotFee);

        // Only the exact source string "CarSharing" shows the car-sharing line; any other value,
        // including null, hides it.
        if ("CarSharing".equals(lot.getSource())) {
            sourceText.setText(R.string.ephemeral_lot_dialog_source_carsharing);
            sourceText.setVisibility(View.VISIBLE);
        } else {
            sourceText.setVisibility(View.GONE);
        }

        // Comparing with Boolean.TRUE treats a null fee as no fee instead of failing when the
        // value is unboxed.
        if (Boolean.TRUE.equals(lot.getFee())) {
            feeText.setVisibility(View.VISIBLE);
            feeText.setText(R.string.ephemeral_lot_dialog_fee);
        } else {
            feeText.setVisibility(View.GONE);
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.ephemeral_lot_dialog_title);
        builder.setIcon(R.drawable.f_ephemeral_lot);
        builder.setView(rootView);

        countDownText.setText(getString(R.string.ephemeral_lot_dialog_created, ""));
        // Created on the thread that runs onCreateDialog, so the runnables posted to it run on
        // that thread's looper and not on the Timer thread.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // The elapsed time is recomputed from the creation time on each tick
                        // instead of being added up, so a late tick does not make the clock drift.
                        // For example, 90,500 ms elapsed shows "01:30".
                        long created = lot.getCreated().getTime();
                        long currentTime = TimeService.getInstance().currentTimeMillis();
                        long elapsedTime = currentTime - created;
                        if (isAdded()) {
                            countDownText.setText(getString(R.string.ephemeral_lot_dialog_created, getFormatedValue(elapsedTime / 1000)));
                        }
                    }
                });
            }
        };
        // The first run waits one INTERVAL and then repeats every INTERVAL; until then the text
        // set above shows no elapsed time.
        timer.scheduleAtFixedRate(doAsynchronousTask, INTERVAL, INTERVAL);

        builder.setPositiveButton(R.string.parking_space_dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                timer.cancel();
                LanlerixEventPoster2.postEphemeralLotSelectedEvent(lot);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                timer.cancel();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();

    }

    /**
     * Stops the timer when the dialog's view goes; a cancelled java.util.Timer cannot run tasks
     * again, and this class only creates one in onCreateDialog.
     */
    @Override
    public void onDestroyView() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Splits seconds into minutes and the remainder for FORMAT, e.g. 3725 seconds gives "62:05".
     */
    private String getFormatedValue(long seconds) {
        return String.format(FORMAT, seconds / 60, seconds % 60);
    }
}
