/*
 * Shows the credits text in an alert dialog whose single OK button closes it, built the same way
 * as the imprint dialog.
 */
package de.lanlerix.ui.menu;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * Credits and licences of the libraries the app uses.
 */
public class CreditsDialog extends SherlockDialogFragment {

    public static CreditsDialog newInstance() {
        CreditsDialog frag = new CreditsDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener on the OK button means a tap just dismisses the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_credits)
                .setMessage(R.string.credits_text)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
