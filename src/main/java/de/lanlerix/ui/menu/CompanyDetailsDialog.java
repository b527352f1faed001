/*
 * Shows the imprint text in an alert dialog with a title and a single OK button that only closes
 * it.
 */
package de.lanlerix.ui.menu;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import de.lanlerix.R;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

/**
 * The imprint: the details of the company behind the app.
 */
public class CompanyDetailsDialog extends SherlockDialogFragment {

    /**
     * The arguments bundle stays empty, since onCreateDialog takes its title and text from string
     * resources and reads nothing from it.
     */
    public static CompanyDetailsDialog newInstance() {
        CompanyDetailsDialog frag = new CompanyDetailsDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_imprint)
                .setMessage(R.string.company_details_text)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
