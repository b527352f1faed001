/*
 * Dialog fragment that shows the first info message of a ListOfMessages as an alert with title,
 * text and an OK button. newInstance stores the list in the fragment arguments, and onCreateDialog
 * reads it back, so the fragment must be created through newInstance. Pressing OK posts a
 * "removeInfoMessage" event carrying the shown message.
 */
package de.lanlerix.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.gcm.InfoMessage;
import de.lanlerix.gcm.ListOfMessages;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

public class ShowInfoMessageDialog extends SherlockDialogFragment {

	private static final String KEY_MESSAGES = "messages";

	private ListOfMessages messages;


	/**
	 * Factory method to pass the messages as an argument.
	 */
	public static ShowInfoMessageDialog newInstance(ListOfMessages messages) {
		ShowInfoMessageDialog frag = new ShowInfoMessageDialog();
		// Supply as argument.
		Bundle args = new Bundle();
		// Arguments, unlike plain fields, are restored by the framework when the fragment is
		// recreated.
		args.putParcelable(KEY_MESSAGES, messages);
		frag.setArguments(args);
		return frag;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		messages = getArguments().getParcelable(KEY_MESSAGES);
		// Only the first message is displayed; later entries in the list are not shown by this
		// dialog.
		final InfoMessage message = messages.get(0);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// inform that the message has been read
				Bundle arg = new Bundle();
				arg.putParcelable("message", message);
				// The event carries the message itself, so its receiver can tell which entry to
				// remove.
				LanlerixEventPoster2.postEvent("removeInfoMessage", arg);
			}
		});

		alert.setMessage(message.getMessage());
		alert.setTitle(message.getTitle());
		return alert.create();
	}
}
