/*
 * Sends a message to the consumer of a lot through the backend, using "messageKey" and "lotId"
 * from the event, and records a tracking event first. An ARRIVED key also plays a horn sound
 * locally before the request goes out. A successful reply shows a confirmation toast only when
 * "withToast" is set. Any backend error code shows an error toast whatever that flag says.
 */
package de.lanlerix.ui.commands.provider;

import com.android.volley.Response;

import de.lanlerix.R;
import de.lanlerix.backend.BackendErrorListener;
import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.gcm.GcmMessageType;
import de.lanlerix.ui.commands.AbstractLanlerixCommand;

public class SendMessageForConsumerCommand extends AbstractLanlerixCommand {

	@Override
	protected void executeInternal(AbstractLanlerixEvent event) {
		String lotId = event.getString("lotId");
		String messageKey = event.getString("messageKey");
		boolean withToast = event.getBoolean("withToast");

		sendMessageForConsumer(messageKey, lotId, withToast);
	}


	private void sendMessageForConsumer(String messageKey, final String lotId, final boolean withToast) {
		trackEvent("ui_user", "sendMessageForConsumer", messageKey);
		// The key is mapped to a GcmMessageType, so only a key that maps to ARRIVED plays the
		// horn.
		if (GcmMessageType.ARRIVED == GcmMessageType.fromKey(messageKey)) {
			getMapActivity().playHornSound();
		}
		backend.sendMessage(lotId, messageKey, new Response.Listener<CommunityLot>() {
			@Override
			public void onResponse(CommunityLot response) {
				if (withToast) {
					showLongToast(R.string.consumer_message_toast_confirmation);
				}
			}
		}, new BackendErrorListener() {
			@Override
			public void onErrorCode(ErrorCode errorCode) {
				showLongToast(R.string.consumer_message_toast_confirmation_error);
			}
		});
	}
}
