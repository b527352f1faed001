/*
 * Shows an error message in a dialog fragment with the app name as title and an OK button. The
 * message resource id and the leave flag travel in the fragment arguments, so they survive when
 * the system recreates the fragment. Create it through newInstance, because onCreateDialog and
 * leaveActivityIfRequested both read those arguments. The OK button and a cancel both lead to
 * leaveActivityIfRequested.
 */
package de.lanlerix.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;
import de.lanlerix.backend.dto.ErrorCode;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * Shows an error message with an OK button. With leaveActivity, confirming or cancelling the
 * dialog also finishes the activity showing it.
 */
public class ErrorDialog extends SherlockDialogFragment {

    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_LEAVE_ACTIVITY = "leaveActivity";

    public static ErrorDialog newInstance(int messageId, boolean leaveActivity) {
        ErrorDialog frag = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, messageId);
        args.putBoolean(KEY_LEAVE_ACTIVITY, leaveActivity);
        frag.setArguments(args);
        return frag;
    }

    public static ErrorDialog newInstance(ErrorCode errorCode, boolean leaveActivity) {
        // Shows the message resource that the error code maps to.
        return newInstance(errorCode.getMessageId(), leaveActivity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                .setMessage(getArguments().getInt(KEY_MESSAGE_ID))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveActivityIfRequested();
                    }
                }).create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        leaveActivityIfRequested();
    }

    private void leaveActivityIfRequested() {
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached, and then nothing is finished; without
        // the flag, the dialog only closes.
        if (getArguments().getBoolean(KEY_LEAVE_ACTIVITY) && activity != null) {
            activity.finish();
        }
    }
}
