/*
 * Static helpers that build an event, fill its Bundle under fixed string keys and post it sticky
 * on the default EventBus. Each public method picks the event class (map, billing, UI or general
 * LanlerixEvent) and the type string. The private create helpers keep the shared keys "lot",
 * "lotId" and "space" consistent across related events. Every path ends in the private postEvent,
 * so all events posted here are sticky.
 */
package de.lanlerix.event;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.utilities.ParcelableArrayList;

import java.util.Arrays;

public final class LanlerixEventPoster2 {

    /**
     * Posted as a LanlerixMapEvent, so it occupies a different sticky slot from general events.
     */
    public static void postSimpleMapEvent(String eventType) {
        final LanlerixMapEvent lanlerixEvent = new LanlerixMapEvent(eventType);

        postEvent(lanlerixEvent);
    }

    /**
     * The type is always BOUGHT, and the product id travels under PRODUCT_ID.
     */
    public static void postSimpleBillingEvent(String productId) {
        final LanlerixBillingEvent lanlerixEvent = new LanlerixBillingEvent(LanlerixBillingEvent.BOUGHT, productId);

        postEvent(lanlerixEvent);
    }

    public static void postSimpleEvent(String eventType) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        postEvent(lanlerixEvent);
    }

    /**
     * Copies four marker fields into the bundle, with the LatLng position stored as a Parcelable
     * under "position". A null marker throws on the first getter.
     */
    public static void postMarkerEvent(String eventType, Marker marker) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        lanlerixEvent.putString("snippet", marker.getSnippet());
        lanlerixEvent.putString("id", marker.getId());
        lanlerixEvent.putString("title", marker.getTitle());
        lanlerixEvent.putParcelable("position", marker.getPosition());

        postEvent(lanlerixEvent);
    }

    public static void postParkingSpaceSelectedEvent(final ParkingSpace parkingSpace) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithParkingSpace(LanlerixEvent.PARKING_SPACE_SELECTED, parkingSpace);

        postEvent(lanlerixEvent);
    }

    public static void postRecommendCommunityLotEvent(final CommunityLotInfo communityLot) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithCommunityLotInfo(LanlerixEvent.COMMUNITY_LOT_RECOMMENDATION, communityLot);

        postEvent(lanlerixEvent);
    }

    public static void postEphemeralLotSelectedEvent(final EphemeralLot ephemeralLot) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithEphemeralLot(LanlerixEvent.EPHEMERAL_LOT_SELECTED, ephemeralLot);

        postEvent(lanlerixEvent);
    }

    /**
     * The caller's bundle becomes the payload without a copy, so changes the caller makes after
     * posting show in the sticky event.
     */
    public static void postEvent(String eventType, Bundle bundle) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(bundle, eventType);

        postEvent(lanlerixEvent);
    }

    public static void postSendMessageForConsumerEvent(String messageKey, String lotId, boolean withToast) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithLotId(LanlerixEvent.SEND_MESSAGE_FOR_CONSUMER, lotId);

        lanlerixEvent.putBoolean("withToast", withToast);
        lanlerixEvent.putString("messageKey", messageKey);

        postEvent(lanlerixEvent);
    }

    /**
     * The event type is the enum constant's name.
     */
    public static void postUIEvent(UIEventSource uiEventSource) {
        postEvent(new UIEvent(uiEventSource));
    }

    public static void postProviderReportsProblemEvent(String messageKey, String lotId) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithLotId(LanlerixEvent.PROVIDER_REPORTS_PROBLEM, lotId);

        lanlerixEvent.putString("messageKey", messageKey);

        postEvent(lanlerixEvent);
    }

    public static void postNavigateToCommunityLot(CommunityLot communityLot) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithLot(LanlerixEvent.START_NAVIGATION_TO_COMMUNITY_LOT, communityLot);

        postEvent(lanlerixEvent);
    }

    /**
     * The key "lot" is also used for EphemeralLot and CommunityLotInfo, so a subscriber must check
     * the event type before casting what it reads there.
     */
    private static LanlerixEvent createLanlerixEventWithLot(String eventType, CommunityLot communityLot) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        lanlerixEvent.putParcelable("lot", communityLot);
        return lanlerixEvent;
    }

    public static void postConsumerReportsProblemEvent(String messageKey, String lotId) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithLotId(LanlerixEvent.CONSUMER_REPORTS_PROBLEM, lotId);

        lanlerixEvent.putString("messageKey", messageKey);

        postEvent(lanlerixEvent);
    }

    /**
     * Builds the payload directly rather than through a helper, because no other event uses this
     * set of keys.
     */
    public static void postProviderOffersLotEvent(String vehicleId, boolean addFee, boolean narrow, LatLng latLng, long expires) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(LanlerixEvent.PROVIDER_OFFERS_LOT);

        lanlerixEvent.putParcelable("latLng", latLng);
        lanlerixEvent.putString("vehicleId", vehicleId);
        lanlerixEvent.putBoolean("addFee", addFee);
        lanlerixEvent.putBoolean("narrow", narrow);
        lanlerixEvent.putLong("expires", expires);

        postEvent(lanlerixEvent);
    }

    /**
     * Put straight on the Bundle because the base class has no array helper. Posted as a
     * LanlerixMapEvent.
     */
    public static void postFilterHasBeenChangedEvent(boolean[] items) {
        final LanlerixMapEvent lanlerixEvent = new LanlerixMapEvent(LanlerixMapEvent.FILTER_CHANGE);

        lanlerixEvent.getBundle().putBooleanArray("items", items);

        postEvent(lanlerixEvent);
    }

    public static void postCommunityLotExpiredEvent(String communityLotId) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithLotId(LanlerixEvent.COMMUNITY_LOT_EXPIRED, communityLotId);

        postEvent(lanlerixEvent);
    }

    public static void postCommunityLotSelectedEvent(String communityLotId) {
        final LanlerixEvent lanlerixEvent = createLanlerixEventWithLotId(LanlerixEvent.COMMUNITY_LOT_SELECTED, communityLotId);

        postEvent(lanlerixEvent);
    }

    private static LanlerixEvent createLanlerixEventWithParkingSpace(String eventType, ParkingSpace parkingSpace) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        lanlerixEvent.putParcelable("space", parkingSpace);
        return lanlerixEvent;
    }

    private static LanlerixEvent createLanlerixEventWithEphemeralLot(String eventType, EphemeralLot ephemeralLot) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        lanlerixEvent.putParcelable("lot", ephemeralLot);
        return lanlerixEvent;
    }

    private static LanlerixEvent createLanlerixEventWithCommunityLotInfo(String eventType, CommunityLotInfo communityLot) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        lanlerixEvent.putParcelable("lot", communityLot);
        return lanlerixEvent;
    }

    /**
     * This is the only writer of "lotId", and LanlerixEvent.hasLotId relies on that key name.
     */
    private static LanlerixEvent createLanlerixEventWithLotId(String eventType, String communityLotId) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        lanlerixEvent.putString("lotId", communityLotId);

        return lanlerixEvent;
    }

    /**
     * With null or no arguments, the event is posted with no payload. With one argument, it is
     * stored under "parcelable". With two or more, they are wrapped in order in a
     * ParcelableArrayList under "parcelables". For example, postParcelableEvent(t, a, b) stores
     * the list [a, b].
     */
    public static void postParcelableEvent(String eventType, Parcelable... parcelables) {
        final LanlerixEvent lanlerixEvent = new LanlerixEvent(eventType);

        if(parcelables != null && parcelables.length != 0) {
            if(parcelables.length == 1) {
                lanlerixEvent.putParcelable("parcelable", parcelables[0]);
            } else {
                final ParcelableArrayList<Parcelable> items = new ParcelableArrayList<>();

                items.addAll(Arrays.asList(parcelables));

                lanlerixEvent.putParcelable("parcelables", items);
            }

            postEvent(lanlerixEvent);
        } else {
            postEvent(lanlerixEvent);
        }

    }

    /**
     * All members are static, so instances are not needed.
     */
    private LanlerixEventPoster2() {
        // prevent instantiation
    }

    /**
     * postSticky keeps only the last event of each class and hands it to subscribers that register
     * later. A newer LanlerixEvent therefore replaces the stored one, whatever its eventType.
     */
    private static void postEvent(AbstractLanlerixEvent lanlerixEvent) {
        EventBus.getDefault().postSticky(lanlerixEvent);
    }
}
