package de.lanlerix.legacy;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.ParkingSpace;

/**
 * There are several possibilities in the ConsumerFlow.
 * 
 */
public interface ConsumerFlow {

	/**
	 * Called with R.string resource ids, for example when a countdown runs out.
	 */
	void displayMessage(int id);

	/**
	 * the consumer wants to see the lots and space and switches into the search
	 * mode.
	 */
	void showSpacesAndLots();

	/**
	 * the consumer selects a space he want to use.
	 * 
	 * @param space
	 */
	void parkingSpaceSelected(ParkingSpace space);

	/**
	 * the consumer selects a community parking lot he wants to use.
	 * 
	 * @param communityLotId
	 */
	void communityLotSelected(String communityLotId);

	/**
	 * a message is going to be sent for the consumer.
	 * 
	 * @param messageKey
	 * @param lotId
	 * @param withToast
	 */
	void sendMessageForConsumer(String messageKey, String lotId,
			boolean withToast);

	/**
	 * the consumer has canceled the reservation.
	 */
	void consumerCanceledOffer();

	/**
	 * the consumer finished parking behavior with a success.
	 */
	void consumerFinalizes();

	/**
	 * the consumer reports a problem with a parking space.
	 * 
	 * @param messageKey
	 * @param lotId
	 */
	void consumerReportsProblem(String messageKey, String lotId);

	/**
	 * the consumer's reserved community lot has expired.
	 **/
	void communityLotExpired(String lotId);

	/**
	 * the consumer is approaching the parking lot
	 */
	void sendArrivedMessageForConsumer();

	void displayMessageToConsumerAfterProviderCanceledTheOffer();

	/**
	 * Called from the nearby tab on both select and reselect, so it can run more than once.
	 */
	void iAmNearBy();

	/**
	 * Called on both select and reselect of the message tab, so repeated taps call it again.
	 */
	void openConsumerSendMessageDialog();

	/**
	 * Called on both select and reselect of the problem tab, so repeated taps call it again.
	 */
	void openConsumerReportsProblemDialog();

	void openParkingSpaceDialog(ParkingSpace selected);

	void openCommunityLotDialog(CommunityLotInfo info);

}
