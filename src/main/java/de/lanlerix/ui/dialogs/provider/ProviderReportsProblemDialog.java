/*
 * Lets a provider report a problem with a lot's consumer by picking one entry from a list. The
 * tapped label's position selects a fixed message key, which is posted with the lot id as a
 * provider-reports-problem event. Cancel posts nothing.
 */
package de.lanlerix.ui.dialogs.provider;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.LanlerixEventPoster2;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * Dialog letting the provider report a problem with the consumer of a lot
 */
public class ProviderReportsProblemDialog extends SherlockDialogFragment {

    private static final String KEY_LOT = "lot";

    private CommunityLot lot;

    /**
     * Indexed by the tapped list position, so the labels in provider_problems_labels must keep
     * this order: position 0 sends NoConsumer, position 1 WrongConsumer.
     */
    private String[] messageKeys = { "NoConsumer", "WrongConsumer" };

    public static ProviderReportsProblemDialog newInstance(final CommunityLot lot) {
        ProviderReportsProblemDialog frag = new ProviderReportsProblemDialog();
        Bundle args = new Bundle();
        args.putParcelable(KEY_LOT, lot);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        this.lot = getArguments().getParcelable(KEY_LOT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.provider_reports_problem_dialog_title);
        // Tapping an item posts the event at once; an AlertDialog item list closes the dialog on
        // tap, so no confirm step follows.
        builder.setItems(R.array.provider_problems_labels, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final String messageKey = messageKeys[which];
                LanlerixEventPoster2.postProviderReportsProblemEvent(messageKey, lot.getId());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // nothing to do
            }
        });

        return builder.create();
    }

}
