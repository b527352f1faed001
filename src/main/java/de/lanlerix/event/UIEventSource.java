/*
 * Sources for UIEvent. Renaming a constant changes the event type string that UIEvent stores and
 * reads back.
 */
package de.lanlerix.event;

public enum UIEventSource {

    SEARCH_MODE,
    CAR_MODE,
    OFFER_LOT,
    NEW_POSITION,
    CHOOSE_POSITION,
    CONSUMER_CANCEL_OFFER,
    CONSUMER_CANCEL_OFFER_CONFIRMATION,
    CONSUMER_MESSAGE,
    CONSUMER_NEARBY,
    PARKING_SPACE_CANCEL,
    PROVIDER_CANCELS_OFFER,
    PROVIDER_CANCELS_OFFER_CONFIRMATION,
    CONSUMER_FINALIZES,
    PROVIDER_FINALIZES
}
