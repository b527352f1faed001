/*
 * Lists the provider-side actions of a lot offer. These run from placing or moving the stored car
 * and offering the lot to cancelling, finalizing and reporting problems. The map fragment hands
 * out its FlowController as this type.
 */
package de.lanlerix.legacy;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public interface ProviderFlow {

    void onNewPositionForStoredCar(LatLng latLng);

    void setNewPositionForStoredCar();

    void openOfferLotDialog();

    void providerCancelsOffer();

    void providerFinalizes();

    void providerOffersLot(String vehicleId, boolean additionalFee, boolean narrow, LatLng latLng, Date expirationTime);

    void providerInformsViaSocialNetwork();

    void consumerIsNearby();

    void consumerFound();

    void enableCrosshair();

    void displayMessageToProviderThatConsumerHasCanceledTheOffer();

    void noConsumerFound();

    void openProviderReportsProblemDialog();

    void providerReportsProblem(String messageKey, String lotId);

    void displayMessageToProviderThatConsumerDidNotReachLotInGivenTime();

    void enterSearchMyCarMode();

}
