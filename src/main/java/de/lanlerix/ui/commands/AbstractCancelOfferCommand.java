/*
 * Cancels the community lot saved in preferences on the backend and then hands control back to the
 * caller's PostAction. The subclass decides whether the cancel counts as system-initiated and what
 * happens afterwards. This class handles the progress dialog, clearing the stored lot and the user
 * feedback.
 */
package de.lanlerix.ui.commands;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.DealCancellation;
import de.lanlerix.ui.map.MapActivity2;
import de.lanlerix.utilities.PostAction;

public abstract class AbstractCancelOfferCommand extends AbstractLanlerixCommand {

	private static final String TAG = "AbstractCancelCommand";

	/**
	 * With no stored lot the method returns at once: no dialog, no request, and action.afterAction
	 * does not run. Otherwise afterAction runs once, from whichever backend callback fires.
	 */
	protected void cancelOffer(boolean systemInitiated, final PostAction action) {

		CommunityLot offer = app.getPreferences().readCommunityLot();

		if (offer != null) {
			Log.i(TAG, "lot canceled " + systemInitiated + " " + offer.getId());
			showProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);

			DealCancellation cancellation = new DealCancellation();
			cancellation.setSystemInitiated(systemInitiated);
			// The cancellation carries the last known position.
			cancellation.setLoc(locationProvider.getLastLatLng());

			app.getBackend().cancelLot(offer.getId(), cancellation, new Response.Listener<CommunityLot>() {

				@Override
				public void onResponse(CommunityLot communityLot) {
					hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
					app.getPreferences().removeCommunityLot();
					// The map may have been left while the cancel was under way.
					MapActivity2 mapActivity = getMapActivity();
					if (mapActivity != null) {
						mapActivity.showCancelationFeedback();
					}
					action.afterAction();
				}
			}, new BackendErrorListener() {

				@Override
				public void onErrorCode(ErrorCode errorCode) {
					hideProgressDialog(R.string.progress_dialog_title, R.string.progress_dialog_message_send_data);
					// The stored lot is cleared on failure as well, so the app leaves the offer
					// state either way. The toast puts the generic failure text and the error
					// code's own message on two lines.
					app.getPreferences().removeCommunityLot();
					Toast.makeText(app.getApplicationContext(),
					        getString(R.string.error_unable_to_cancel) + "\n" + getString(errorCode.getMessageId()),
					        Toast.LENGTH_LONG).show();
					action.afterAction();
				}
			});
		}

	}

}
