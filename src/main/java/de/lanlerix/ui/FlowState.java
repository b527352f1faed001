package de.lanlerix.ui;

import de.lanlerix.location.position.LocationAccuracy;

/**
 * The states of a deal, for the provider (the driver leaving a spot) and the consumer (the driver
 * looking for one). The name is stored in the preferences and read back with valueOf, so a
 * constant must keep its name.
 */
public enum FlowState {

    // provider, requiresLot, withTimer, useNavigationView, doMapRequests, showRoute,
    // showStoredCar, locationAccuracy
    SEARCH_FOR_LOTS(false, false, false, false, true, false, false, LocationAccuracy.LOW),
    COMMUNITY_LOT_RECOMMENDED(false, false, false, false, false, false, false, LocationAccuracy.LOW),
    SEARCH_CAR(true, false, false, false, false, true, true, LocationAccuracy.LOW),
    NEW_POSITION_FOR_CAR(true, false, false, false, false, false, false, LocationAccuracy.NO_LOCATION),
    OFFERED_LOT(true, true, true, false, false, true, true, LocationAccuracy.LOW),
    CONSUMER_FOUND(true, true, true, false, false, true, true, LocationAccuracy.LOW),
    CONSUMER_IS_NEARBY(true, true, true, false, false, true, true, LocationAccuracy.LOW),
    CANCELED_BY_CONSUMER(true, true, false, false, false, true, true, LocationAccuracy.LOW),
    COMMUNITY_LOT_CHOSEN(false, true, true, true, false, false, false, LocationAccuracy.FINE),
    I_AM_NEARBY(false, true, true, true, false, false, false, LocationAccuracy.FINE),
    CANCELED_BY_PROVIDER(false, true, false, true, false, false, false, LocationAccuracy.FINE),
    PARKING_SPACE_CHOSEN(false, false, false, true, false, false, false, LocationAccuracy.FINE);

    private final boolean provider;
    private final boolean requiresLot;
    private final boolean withTimer;
    private final boolean useNavigationView;
    private final boolean doMapRequests;
    private final boolean showRoute;
    private final boolean showStoredCar;
    private final LocationAccuracy locationAccuracy;

    FlowState(boolean provider, boolean requiresLot, boolean withTimer, boolean useNavigationView,
              boolean doMapRequests, boolean showRoute, boolean showStoredCar, LocationAccuracy locationAccuracy) {
        this.provider = provider;
        this.requiresLot = requiresLot;
        this.withTimer = withTimer;
        this.useNavigationView = useNavigationView;
        this.doMapRequests = doMapRequests;
        this.showRoute = showRoute;
        this.showStoredCar = showStoredCar;
        this.locationAccuracy = locationAccuracy;
    }

    /**
     * The accuracy the state waits for before the map is set up; never null.
     */
    public LocationAccuracy getLocationAccuracy() {
        return this.locationAccuracy;
    }

    public boolean isLocationRequired() {
        return this.locationAccuracy != LocationAccuracy.NO_LOCATION;
    }

    /**
     * True when the state needs the stored community lot of the deal.
     */
    public boolean isRequiresLot() {
        return this.requiresLot;
    }

    /**
     * True when the map shows the navigation to a target.
     */
    public boolean isUseNavigationView() {
        return this.useNavigationView;
    }

    /**
     * True when parking spaces and lots are loaded for the visible map.
     */
    public boolean isDoMapRequests() {
        return this.doMapRequests;
    }

    /**
     * True when an alarm runs until the stored lot expires.
     */
    public boolean isWithTimer() {
        return this.withTimer;
    }

    /**
     * True when the route to the stored car is shown.
     */
    public boolean isShowRoute() {
        return this.showRoute;
    }

    public boolean isShowStoredCar() {
        return this.showStoredCar;
    }

    /**
     * The state a flow starts from: SEARCH_CAR for the provider's states, SEARCH_FOR_LOTS for the
     * consumer's. Never null.
     */
    public static FlowState getInitialFallback(FlowState state) {
        return state.provider ? SEARCH_CAR : SEARCH_FOR_LOTS;
    }
}
