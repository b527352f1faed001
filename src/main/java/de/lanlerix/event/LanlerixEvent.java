/*
 * General event type used by most posting helpers in LanlerixEventPoster2. It holds only string
 * constants for the type, and the payload keys come from the helper that built the event.
 * LanlerixBillingEvent and LanlerixLocationEvent extend it, while LanlerixMapEvent and UIEvent do
 * not.
 */
package de.lanlerix.event;

import android.os.Bundle;

/**
 * General event. Its type is one of the constants below, and its payload keys depend on which
 * LanlerixEventPoster2 method built it.
 */
public class LanlerixEvent extends AbstractLanlerixEvent {

    /**
     * Posted by postNavigateToCommunityLot with a CommunityLot under "lot".
     */
    public static final String START_NAVIGATION_TO_COMMUNITY_LOT = "startNavigationToCommunityLot";
    public static final String CONSUMER_IS_NEARBY = "consumerIsNearby";
    /**
     * Posted with "latLng", "vehicleId", "addFee", "narrow" and the long "expires".
     */
    public static final String PROVIDER_OFFERS_LOT = "providerOffersLot";
    public static final String REMOVE_INFO_MESSAGE = "removeInfoMessage";
    /**
     * Carries "lotId", "messageKey" and the boolean "withToast".
     */
    public static final String SEND_MESSAGE_FOR_CONSUMER = "sendMessageForConsumer";
    /**
     * Carries "lotId" and "messageKey", the same keys as PROVIDER_REPORTS_PROBLEM.
     */
    public static final String CONSUMER_REPORTS_PROBLEM = "consumerReportsProblem";
    public static final String PROVIDER_REPORTS_PROBLEM = "providerReportsProblem";
    /**
     * Carries only "lotId".
     */
    public static final String COMMUNITY_LOT_SELECTED = "communityLotSelected";
    /**
     * Mixes naming styles with the constants above it. Only the exact string matters, because it
     * is stored unchanged as the event type.
     */
    public static final String COMMUNITY_LOT_RECOMMENDATION = "community_lot_recommendation";
    public static final String SHOW_NAV_DETAILS_FOR_PARKING_SPACE = "show_nav_details_for_parking_space";
    public static final String SHOW_NAV_DETAILS_FOR_COMMUNITYLOT = "show_nav_details_for_community_lot";
    public static final String ALARM = "alarm";
    public static final String GCM = "gcm";
    /**
     * Same value as LanlerixMapEvent.FILTER_CHANGE. postFilterHasBeenChangedEvent posts it as a
     * LanlerixMapEvent, not as this class.
     */
    public static final String FILTER_CHANGE = "filterHasBeenChanged";
    public static final String STATE_MISSMATCH = "stateMissmatch";
    public static final String NEW_POSITION_FOR_STORED_CAR = "on_new_position_for_stored_car";
    public static final String PROGRESS = "progress";
    public static final String HIDE_PROGRESS = "hide_progress";
    /**
     * Posted with a ParkingSpace under "space".
     */
    public static final String PARKING_SPACE_SELECTED = "parkingSpaceSelected";
    /**
     * Posted with an EphemeralLot under "lot", the same key that community lot events use for a
     * different class.
     */
    public static final String EPHEMERAL_LOT_SELECTED = "ephemeralLotSelected";
    public static final String CANCEL_LOT_TIMEOUT = "cancel_lot_timeout";
    public static final String RECOMMENDED_COMMUNITY_TIMER = "rec_community_timer";
    public static final String RECOMMENDED_COMMUNITY_MARKER_CLICKED = "rec_community_marker_clicked";
    public static final String CONSUMER_FOUND = "consumerFound";
    public static final String OPEN_CAR_DIALOG = "openCarDialog";
    public static final String OPEN_COMMUNITY_LOT_DIALOG = "open_community_lot_dialog";
    public static final String OPEN_PARKING_SPACE_DIALOG = "open_parking_space_dialog";
    public static final String OPEN_EPHEMERAL_LOT_DIALOG = "open_ephemeral_lot_dialog";
    /**
     * Carries only "lotId".
     */
    public static final String COMMUNITY_LOT_EXPIRED = "communityLotExpired";
    public static final String OPEN_CONSUMER_DETAILS_DIALOG = "open_consumer_details_dialog";

    /**
     * Starts with no bundle, which is created lazily on first use.
     */
    public LanlerixEvent(String eventType) {
        super(eventType);
    }

    public LanlerixEvent(Bundle bundle, String eventType) {
        super(bundle, eventType);
    }

    /**
     * "lotId" must match the key written by createLanlerixEventWithLotId.
     */
    public boolean hasLotId() {
        // This also returns true when a null id was stored, because the key is still present.
        // Calling it on an event with no payload creates an empty bundle first.
        return getBundle().containsKey("lotId");
    }

}
