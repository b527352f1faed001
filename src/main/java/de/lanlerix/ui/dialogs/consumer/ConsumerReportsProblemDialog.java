/*
 * Lets the user report a problem with a community lot by picking one labelled reason from a list.
 * The tapped position selects a fixed message key, which is posted with the lot's id through
 * LanlerixEventPoster2. Cancel closes the dialog without posting anything.
 */
package de.lanlerix.ui.dialogs.consumer;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.LanlerixEventPoster2;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class ConsumerReportsProblemDialog extends SherlockDialogFragment {

    private final static String KEY_LOT = "lot";

    private CommunityLot lot;

    /**
     * Aligned by position with R.array.consumer_problems_labels: tapping label i sends entry i.
     * Both must keep the same order and length, or a tap maps to the wrong key or runs past the
     * end of this array.
     */
    private String[] messageKeys = {"NoSpot", "SpotTooSmall", "UnexpectedTimeLimit"};

    public static ConsumerReportsProblemDialog newInstance(final CommunityLot lot) {
        ConsumerReportsProblemDialog frag = new ConsumerReportsProblemDialog();

        Bundle args = new Bundle();
        args.putParcelable(KEY_LOT, lot);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Read back from the arguments that newInstance set; the item listener needs it for the
        // lot id it posts.
        lot = getArguments().getParcelable(KEY_LOT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.consumer_reports_problem_dialog_title);
        builder.setItems(R.array.consumer_problems_labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The position "which" counts from zero in the order the label array lists its
                // items.
                String messageKey = messageKeys[which];
                LanlerixEventPoster2.postConsumerReportsProblemEvent(messageKey, lot.getId());
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing
            }
        });

        return builder.create();

    }
}
