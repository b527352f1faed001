/*
 * Turns UI and flow actions into named events on the app-wide greenrobot EventBus. Each public
 * method builds one event and fills it with keyed extras such as "lot", "lotId" or "messageKey".
 * Most events are a LanlerixEvent named by a fixed string, and a few are a UIEvent or
 * LanlerixLocationEvent. Every method ends in the single postEvent, which posts the event sticky.
 * Subscribers tell events apart by name and read extras by the same keys, so renaming a key or an
 * event name here must be matched on the reading side. The class holds no state.
 */
package de.lanlerix.legacy;

import com.google.android.gms.maps.model.LatLng;

import de.greenrobot.event.EventBus;
import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.maps.EphemeralLot;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.event.AbstractLanlerixEvent;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.event.LanlerixLocationEvent;
import de.lanlerix.event.UIEvent;
import de.lanlerix.event.UIEventSource;

public final class LanlerixEventPoster {

    /**
     * Event names meant for postSimpleLocationEvent or postSimpleEvent; nothing in this class
     * posts them itself.
     */
    public static final String LOCATION_FOUND = "location_found";
    public static final String FINE_LOCATION_FOUND = "fine_location_found";

    /**
     * Private so the class is used only through its static methods.
     */
    private LanlerixEventPoster() {

    }

    /**
     * Shared builder for events that carry a whole CommunityLot under "lot";
     * postEphemeralLotSelectedEvent reuses that key for an EphemeralLot, so readers must go by the
     * event name to know which type to expect.
     */
    private static LanlerixEvent createLanlerixEventWithLot(String eventName, CommunityLot lot) {
        LanlerixEvent event = new LanlerixEvent(eventName);
        event.putParcelable("lot", lot);
        return event;

    }

    /**
     * Counterpart that carries only the id under "lotId"; callers add further extras to the
     * returned event before posting it.
     */
    private static LanlerixEvent createLanlerixEventWithLotId(String eventName, String lotId) {
        LanlerixEvent event = new LanlerixEvent(eventName);
        event.putString("lotId", lotId);
        return event;
    }

    /**
     * Posts a UIEvent rather than a LanlerixEvent; sticky storage is kept per event class, so this
     * does not replace the last kept LanlerixEvent.
     */
    public static void postUIEvent(UIEventSource eventSource) {
        postEvent(new UIEvent(eventSource));

    }

    /**
     * Notifies all corresponding UI elements that a LanlerixEvent has occurred
     */
    private static synchronized void postEvent(AbstractLanlerixEvent event) {
        // Sticky posting keeps the last event of each class and hands it to every later
        // registerSticky. Most events here share the LanlerixEvent class, so each post replaces
        // the one kept before. synchronized serializes posts coming from different threads.
        EventBus.getDefault().postSticky(event);
    }

    /**
     * Notifies all corresponding UI elements that a location has been scanned
     */
    public static void postSimpleLocationEvent(String eventName) {
        // LanlerixLocationEvent is its own class, so its sticky copy is kept apart from the
        // LanlerixEvent one and a late subscriber still receives the last location event.
        LanlerixLocationEvent event = new LanlerixLocationEvent(eventName);
        postEvent(event);
    }


    /**
     * Notifies all corresponding UI elements that an event has occurred
     */
    public static void postSimpleEvent(String eventName) {
        // No extras are added; subscribers can act on the name alone, and passing LOCATION_FOUND
        // here sends a plain LanlerixEvent, not a location event.
        LanlerixEvent event = new LanlerixEvent(eventName);
        postEvent(event);
    }

    public static void postShowHornViewEvent() {
        LanlerixEvent event = new LanlerixEvent("showHornView");
        postEvent(event);
    }

    public static void postProgressEvent() {
        LanlerixEvent event = new LanlerixEvent("progress");
        postEvent(event);
    }

    public static void postHideProgressEvent() {
        LanlerixEvent event = new LanlerixEvent("hideProgress");
        postEvent(event);
    }

    public static void postHideHornViewEvent() {
        LanlerixEvent event = new LanlerixEvent("hideHornView");
        postEvent(event);
    }

    public static void postShowCrosshairEvent() {
        LanlerixEvent event = new LanlerixEvent("showCrosshair");
        postEvent(event);
    }

    public static void postHideCrosshairEvent() {
        LanlerixEvent event = new LanlerixEvent("hideCrosshair");
        postEvent(event);
    }

    public static void postStateMissmatchEvent() {
        LanlerixEvent event = new LanlerixEvent("stateMissmatch");
        postEvent(event);
    }

    public static void postOpenCarDialogEvent() {
        LanlerixEvent event = new LanlerixEvent("openCarDialog");
        postEvent(event);
    }

    /**
     * The array goes into the bundle under "items" exactly as passed; what each index means is
     * agreed between caller and reader.
     */
    public static void postFilterHasBeenChangedEvent(boolean[] selectedItems) {
        LanlerixEvent event = new LanlerixEvent("filterHasBeenChanged");
        event.getBundle().putBooleanArray("items", selectedItems);
        postEvent(event);
    }

    /**
     * Starts from the "lotId" event and adds "withToast" and "messageKey", the same message key
     * used by the problem reports below.
     */
    public static void postSendMessageForConsumerEvent(String messageKey, String lotId, boolean withToast) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLotId("sendMessageForConsumer", lotId);
        event.putBoolean("withToast", withToast);
        event.putString("messageKey", messageKey);
        postEvent(event);
    }

    public static void postCommunityLotExpiredEvent(String lotId) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLotId("communityLotExpired", lotId);
        postEvent(event);
    }

    public static void postCommunityLotSelectedEvent(String lotId) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLotId("communityLotSelected", lotId);
        postEvent(event);
    }


    public static void postNavigateToCommunityLot(CommunityLot lot) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLot("startNavigationToCommunityLot", lot);
        postEvent(event);
    }

    public static void postOpenConsumerReportsProblemDialogEvent(CommunityLot lot) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLot("openConsumerReportsProblemDialog", lot);
        postEvent(event);
    }

    public static void postProviderReportsProblemEvent(String messageKey, String lotId) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLotId("providerReportsProblem", lotId);
        event.putString("messageKey", messageKey);
        postEvent(event);
    }

    public static void postConsumerReportsProblemEvent(String messageKey, String lotId) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLotId("consumerReportsProblem", lotId);
        event.putString("messageKey", messageKey);
        postEvent(event);
    }

    public static void postOpenProviderFinalizeDialogEvent(CommunityLot lot) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLot("openProviderFinalizeDialog", lot);
        postEvent(event);
    }

    public static void postOpenConsumerFinalizeDialogEvent(CommunityLot lot) {
        LanlerixEvent event = LanlerixEventPoster.createLanlerixEventWithLot("openConsumerFinalizeDialog", lot);
        postEvent(event);
    }

    public static void postEphemeralLotSelectedEvent(EphemeralLot l) {
        LanlerixEvent event = new LanlerixEvent("ephemeralLotSelected");
        event.putParcelable("lot", l);
        LanlerixEventPoster.postEvent(event);
    }

    public static void postParkingSpaceSelectedEvent(ParkingSpace p) {
        LanlerixEvent event = new LanlerixEvent("parkingSpaceSelected");
        event.putParcelable("space", p);
        LanlerixEventPoster.postEvent(event);
    }

    /**
     * Both ints are passed on unchecked under "titleId" and "messageId".
     */
    public static void postShowProgressDialog(int title, int message) {
        LanlerixEvent event = new LanlerixEvent("showProgressDialog");
        event.putInt("titleId", title);
        event.putInt("messageId", message);
        postEvent(event);
    }

    public static void postHideProgressDialog() {
        LanlerixEvent event = new LanlerixEvent("hideProgressDialog");
        postEvent(event);
    }

    /**
     * Packs every offer parameter into one event: latLng as a Parcelable, the flags as booleans
     * and expirationTime as a long under "expires", so readers must fetch each with the matching
     * type and key.
     */
    public static void postProviderOffersLotEvent(String vehicleId, boolean addFee, boolean narrow, LatLng latLng, long expirationTime) {
        LanlerixEvent event = new LanlerixEvent("providerOffersLot");
        event.putParcelable("latLng", latLng);
        event.putString("vehicleId", vehicleId);
        event.putBoolean("addFee", addFee);
        event.putBoolean("narrow", narrow);
        event.putLong("expires", expirationTime);
        postEvent(event);
    }

    /**
     * Like the other name-only posts, a later post of any LanlerixEvent replaces this one as the
     * kept sticky event.
     */
    public static void postRefreshMapData() {
        LanlerixEvent event = new LanlerixEvent("refreshMapData");
        postEvent(event);

    }

}
