/*
 * Lets the user send one of a fixed set of messages about a lot that is identified only by its id
 * string. newInstance stores the id in the arguments, and onCreateDialog reads it back. The tapped
 * list position is mapped to a message key and posted through LanlerixEventPoster2, while cancel
 * closes the dialog without posting.
 */
package de.lanlerix.ui.dialogs.consumer;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.event.LanlerixEventPoster2;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class ConsumerSendMessageDialog extends SherlockDialogFragment {

    private final static String KEY_LOT_ID = "lotId";

    private String id;

    /**
     * Indexed by the tapped item position, so its order and length must match
     * R.array.consumer_messages_labels.
     */
    private String[] messageKeys = {"Here2Minutes", "Late5Minutes", "Late"};

    public static ConsumerSendMessageDialog newInstance(final String lotId) {
        ConsumerSendMessageDialog frag = new ConsumerSendMessageDialog();

        Bundle args = new Bundle();
        args.putString(KEY_LOT_ID, lotId);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Taken from the arguments rather than a constructor, so the id is still there when the
        // fragment is re-created from its arguments.
        id = getArguments().getString(KEY_LOT_ID);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.consumer_messages_labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                String messageKey = messageKeys[which];
                LanlerixEventPoster2.postSendMessageForConsumerEvent(messageKey, id, true);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // nothing
            }
        });

        builder.setTitle(R.string.consumer_message_dialog_title);

        return builder.create();

    }
}
