/*
 * Shows one nearby community lot on the map as a recommendation and runs a countdown for it,
 * driven by the application's flow state changes. start() reads from the default shared
 * preferences whether recommendations are enabled and their range, registers as a listener and
 * replays the current flow state; stop() unregisters and clears the marker and timer.
 * findNearestCommunityLotForRecommendation() picks a candidate from a list. onFlowStateChange()
 * displays the recommendation stored in the app preferences when the state is
 * COMMUNITY_LOT_RECOMMENDED and tears it down for any other state. start() must run before the
 * first state change, because the display metrics it stores are used when framing the camera.
 */
package de.lanlerix.ui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.location.position.LocationProvider;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.LanlerixApplication;
import de.lanlerix.ui.map.animation.MapAnimator;
import de.lanlerix.utilities.MapUtil;
import de.lanlerix.utilities.TimeService;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommunityRecommendationManager implements FlowStateChangeListener {


    /**
     * Preference keys for the enabled switch and for the range, which is stored as a string.
     */
    public static final String KEY_COMMUNITY_RECOMMENDATION = "auto_search_community_enabled";
    public static final String KEY_COMMUNITY_RECOMMENDATION_RANGE = "auto_search_community_range";
    private LanlerixApplication app;
    private GoogleMap map;
    private LocationProvider locationProvider;
    private Marker recommendationMarker;
    private CountDownTimer countDownTimer;
    private DisplayMetrics displayMetrics;
    /**
     * Null means recommendations are off; findNearestCommunityLotForRecommendation() then returns
     * null at once.
     */
    private Integer communityRecommendationRange;

    // Remember community lots for the session, that were already recommend so they don't pop up over and over again.
    private Set<String> recommendedCommunityLots = Collections.synchronizedSet(new HashSet<String>());

    public CommunityRecommendationManager(GoogleMap map, LanlerixApplication app, LocationProvider locationProvider) {
        this.app = app;
        this.map = map;
        this.locationProvider = locationProvider;
    }

    public synchronized void start(Context context) {
        // Reset first, so that turning the preference off takes effect on the next start.
        this.communityRecommendationRange = null;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean communityRecommendation = sharedPreferences.getBoolean(KEY_COMMUNITY_RECOMMENDATION, false);
        if (communityRecommendation) {
            String range = sharedPreferences.getString(KEY_COMMUNITY_RECOMMENDATION_RANGE, "500");
            // "500" is used when the key is missing; the stored string must parse as an integer.
            this.communityRecommendationRange = Integer.parseInt(range);
        }
        this.app.registerFlowStateChangeListener(this);
        this.displayMetrics = context.getResources().getDisplayMetrics();
        // Applies the current state right away, so a recommendation that is already active is
        // shown without waiting for a change.
        onFlowStateChange(this.app.getFlowState());
    }

    public synchronized void stop() {
        this.app.unregisterFlowStateChangeListener(this);
        // Marker and timer are cleared here because, once unregistered, no later state change will
        // remove them.
        if (this.recommendationMarker != null)
            this.recommendationMarker.remove();
        if (this.countDownTimer != null)
            this.countDownTimer.cancel();
    }

    @Override
    public void onFlowStateChange(FlowState flowState) {
        if (flowState == FlowState.COMMUNITY_LOT_RECOMMENDED) {
            // Runs 20 seconds with a tick every second; each tick posts the remaining millis as a
            // "rec_community_timer" event, and finishing recentres on the user and switches to
            // SEARCH_FOR_LOTS, which runs the cleanup branch below.
            countDownTimer = new CountDownTimer(20000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Bundle b = new Bundle();
                    b.putLong("millis", millisUntilFinished);
                    LanlerixEventPoster2.postEvent("rec_community_timer", b);
                }

                @Override
                public void onFinish() {
                    MapAnimator.animateCamera(map, CameraUpdateFactory.newLatLng(locationProvider.getLastLatLngWithMapFallback()));
                    app.changeFlowState(FlowState.SEARCH_FOR_LOTS);
                }
            };
            countDownTimer.start();

            // The lot to show comes from the app preferences, not from the flow state itself.
            CommunityLotInfo info = app.getPreferences().readCommunityLotInfoRecommendation();

            this.recommendationMarker = MapUtil.drawCommunityLot(info, map);

            // xdpi is horizontal pixels per inch and an inch is 2.54 cm; for example, 320 dpi
            // gives 125 px per centimetre, which makes the bounds padding below 187 px.
            int oneCentimeter = (int) (this.displayMetrics.xdpi / 2.54f);


            // The bounds cover both the lot and the user, so both are visible after the camera
            // move.
            LatLngBounds b = LatLngBounds.builder()
                    .include(info.getLoc().toLatLng())
                    .include(this.locationProvider.getLastLatLngWithMapFallback())
                    .build();

            MapAnimator.animateCamera(map, CameraUpdateFactory.newLatLngBounds(b, (int) (oneCentimeter * 1.5)));
            // A bottom padding of 300 px shifts the map's usable area up; the other branch resets
            // it to zero.
            map.setPadding(0, 0, 0, 300);
        } else {
            // Any state other than the recommendation discards the stored lot and resets the
            // padding, marker and timer, so leaving that state clears the display.
            app.getPreferences().removeCommunityLotInfoRecommendation();
            map.setPadding(0, 0, 0, 0);
            if (recommendationMarker != null) {
                this.recommendationMarker.remove();
            }
            if (this.countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    public CommunityLotInfo findNearestCommunityLotForRecommendation(List<CommunityLotInfo> communityLots) {
        if (this.communityRecommendationRange == null)
            return null;

        LatLng currentLocation = this.locationProvider.getLastLatLngWithMapFallback();
        // Starting at the largest float lets the first qualifying lot in range replace it.
        float nearestDistance = Float.MAX_VALUE;
        CommunityLotInfo nearestCommunityLot = null;

        // Skip community lots that expire within the next 20 seconds
        Date validFor20Seconds = new Date(TimeService.getInstance().currentTimeMillis() + 20 * 1000);

        // Lots already recommended this session, and lots that expire before a 20-second countdown
        // could finish, are skipped.
        for (CommunityLotInfo c : communityLots) {
            if (recommendedCommunityLots.contains(c.getId())
                    || c.getExpires().before(validFor20Seconds))
                continue;
            float distance = MapUtil.distance(currentLocation, c.getLoc().toLatLng());
            // A lot must be strictly inside the range and nearer than the best so far; with range
            // 500, lots at 300 and 450 yield the one at 300, and a lot at exactly 500 is rejected.
            if (distance < this.communityRecommendationRange && distance < nearestDistance) {
                nearestDistance = distance;
                nearestCommunityLot = c;
            }
        }
        // Now we found our recommended CommunityLot, lets add it
        if (nearestCommunityLot != null)
            recommendedCommunityLots.add(nearestCommunityLot.getId());
        // Null when nothing qualifies; a returned lot is already in the session set, so later
        // calls skip it.
        return nearestCommunityLot;
    }

    @Override
    public int getPriorityOfFlowChangeListener() {
        // Ordering key among flow state listeners; the comparator in this package sorts smaller
        // values first.
        return 7777;
    }
}
