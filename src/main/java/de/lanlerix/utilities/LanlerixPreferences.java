/*
 * Keeps the app's persisted state in one private SharedPreferences store. Primitives are written
 * directly, while messages, lots, parking spaces, the user, the camera target and the car position
 * go through putJsonObject and getJsonObject as JSON made by the shared Jackson mapper. Writes
 * made here end in commit, which commits synchronously inside one synchronized method. The stored
 * community lot is tied to the stored FlowState: restoreFromMyLots derives a new flow state from
 * the lot's LotState, and storeCommunityLot checks the lot against the current one. The lot id is
 * kept under its own key beside the lot JSON, so removeCommunityLot clears both.
 */
package de.lanlerix.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;

import de.lanlerix.backend.dto.lot.CommunityLot;
import de.lanlerix.backend.dto.lot.LotState;
import de.lanlerix.backend.dto.lot.MyLots;
import de.lanlerix.backend.dto.maps.CommunityLotInfo;
import de.lanlerix.backend.dto.maps.ParkingSpace;
import de.lanlerix.backend.dto.maps.Position;
import de.lanlerix.backend.dto.user.User;
import de.lanlerix.event.LanlerixEvent;
import de.lanlerix.event.LanlerixEventPoster2;
import de.lanlerix.gcm.InfoMessage;
import de.lanlerix.gcm.ListOfMessages;
import de.lanlerix.ui.FlowState;
import de.lanlerix.ui.car.StoredCar;
import de.lanlerix.ui.map.navigation.NavigationContext;

import java.io.IOException;

/**
 * Process-wide wrapper around the "lanlerix" shared preferences. Complex values are stored as
 * JSON strings.
 */
public final class LanlerixPreferences {

    private static final String TAG = "LanlerixPreferences";
    private static final String STORE_NAME = "lanlerix";

    public static final String  KEY_ADS_BOUGHT = "yWSgo7ebekdb";
    public static final String KEY_COMMUNITY_RECOMMENDATION = "recomendation";
    public static final String KEY_COMMUNITY_LOT = "offer";
    public static final String KEY_PARKING_SPACE = "space";
    public static final String KEY_LOT_ID = "lotId";
    public static final String KEY_MESSAGES = "messages";

    /**
     * Kept only so storeCommunityLot can build a StoredCar for a provided lot.
     */
    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile LanlerixPreferences instance;

    private LanlerixPreferences(Context aContext) {
        this.context = aContext;
        this.sharedPreferences = aContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the context passed by the first caller is kept; contexts passed in later calls are
     * ignored once the instance exists.
     */
    public static LanlerixPreferences getInstance(Context aContext) {
        if(instance == null) {
            synchronized (LanlerixPreferences.class) {
                if(instance == null) {
                    instance = new LanlerixPreferences(aContext);
                }
            }
        }
        return instance;
    }

    /**
     * Both the cameraTarget JSON and the cameraZoom float must be present, otherwise null is
     * returned. Because of the contains check, the 13f default is not used when a pair is
     * returned.
     */
    public Pair<LatLng, Float> getCameraPositionData() {
        Position pos = getJsonObject("cameraTarget", Position.class);
        if(pos != null && sharedPreferences.contains("cameraZoom")) {
            Float zoom = getFloat("cameraZoom",13f);
            return new Pair<LatLng, Float>(pos.toLatLng(), zoom);
        } else {
            return null;
        }
    }

    /**
     * Never returns null: an absent key yields a new empty ListOfMessages.
     */
    public ListOfMessages getMessages()  {
        ListOfMessages messages = getJsonObject(KEY_MESSAGES, ListOfMessages.class);
        return messages == null ? new ListOfMessages() : messages;
    }

    /**
     * The whole list is read, checked with equals so a message already present is not added twice,
     * and written back as one JSON value.
     */
    public void addMessage(InfoMessage aNewMessage) {
        ListOfMessages messages = getMessages();
        for(InfoMessage m : messages) {
            if(m.equals(aNewMessage)) {
                // already included!
                return;
            }
        }

        messages.add(aNewMessage);
        putJsonObject(messages, KEY_MESSAGES);
    }

    /**
     * The list is written back even when no element matched.
     */
    public void removeMessage(InfoMessage aMessage) {
        ListOfMessages messages = getMessages();
        messages.remove(aMessage);
        putJsonObject(messages, KEY_MESSAGES);
    }

    /**
     * Stores the two entries that getCameraPositionData needs: the target as Position JSON and the
     * zoom as a raw float, in two separate commits.
     */
    public void storeCameraPositionData(LatLng target, float zoom) {
        Position pos = new Position();
        pos.setLat(target.latitude);
        pos.setLon(target.longitude);
        putJsonObject(pos,"cameraTarget");

        Editor edit = this.sharedPreferences.edit();
        edit.putFloat("cameraZoom", zoom);
        commit(edit);
    }

    public void storeString(String key, String value) {
        Editor edit = this.sharedPreferences.edit();
        edit.putString(key,value);
        commit(edit);
    }

    /**
     * The enum name is stored as a plain string, which getFlowState turns back with valueOf.
     */
    public void storeFlowState(FlowState aState) {
        storeString("flowState", String.valueOf(aState));
    }

    /**
     * An absent key gives SEARCH_FOR_LOTS. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    public FlowState getFlowState() {
        return FlowState.valueOf(getString("flowState", String.valueOf(FlowState.SEARCH_FOR_LOTS)));
    }

    public CommunityLot readCommunityLot() {
        return getJsonObject(KEY_COMMUNITY_LOT, CommunityLot.class);
    }

    public CommunityLotInfo readCommunityLotInfoRecommendation() {
        return getJsonObject(KEY_COMMUNITY_RECOMMENDATION, CommunityLotInfo.class);
    }

    public ParkingSpace readParkingSpace() {
        return getJsonObject(KEY_PARKING_SPACE, ParkingSpace.class);
    }

    public void removeParkingSpace(){
        remove(KEY_PARKING_SPACE);
    }

    public void removeCommunityLotInfoRecommendation(){
        remove(KEY_COMMUNITY_RECOMMENDATION);
    }


    /**
     * The lot id is removed along with the lot, so getLotId returns null afterwards.
     */
    public void removeCommunityLot() {
        remove(KEY_COMMUNITY_LOT);
        remove(KEY_LOT_ID);
    }

    public void storeParkingSpace(ParkingSpace aSpace) {
        putJsonObject(aSpace, KEY_PARKING_SPACE);
    }

    /**
     * An absent key defaults to "no" and so gives false. Any other stored value gives true.
     */
    public boolean hasAdFreeVersion() {
        return !"no".equals(getString(KEY_ADS_BOUGHT,"no"));
    }

    public String getLotId() {
        return getString(KEY_LOT_ID, null);
    }

    /**
     * Stores the lot and moves the flow state to the next one possible for it.
     */
    private void storeCommunityLot(CommunityLot myOffer, boolean isProvider) {
        if(myOffer != null) {
            // For a lot the user provides, the lot's location also becomes the stored car marker
            // position.
            if(isProvider) {
                StoredCar car = new StoredCar(context);
                car.storeMarkerPosition(myOffer.getLoc().toLatLng());
            }
            // Unlike the public storeCommunityLot, this overwrites the flow state. The new state
            // comes from the lot's state, whether the lot is nearby and whether the user is the
            // provider.
            LotState lotState = LotState.fromLabel(myOffer.getState());
            FlowState flowState = lotState.getNextPossibleFlowState(myOffer.isNearby(), isProvider);
            storeFlowState(flowState);

            storeString(KEY_LOT_ID, myOffer.getId());
            putJsonObject(myOffer, KEY_COMMUNITY_LOT);
        }
    }

    /**
     * Restores state from the server's lot list in two steps. First it repairs a
     * PARKING_SPACE_CHOSEN state that has no stored parking space. Then it stores the first lot
     * found, or clears the lot and falls back if none exists. aState is read once, before the
     * first repair. So with PARKING_SPACE_CHOSEN, no space and null myLots, the fallback is
     * stored, and the check at the else branch still tests PARKING_SPACE_CHOSEN.
     */
    public void restoreFromMyLots(MyLots myLots) {
        FlowState aState = getFlowState();
        if(aState == FlowState.PARKING_SPACE_CHOSEN && !contains(KEY_PARKING_SPACE)) {
            ////
            // we had a navigation to a parking space failed!
            ////
            FlowState fallback = FlowState.getInitialFallback(aState);
            storeFlowState(fallback);
        }

        // If hasNoLots is false but both arrays are null or empty, neither branch stores anything
        // and the previously stored lot stays.
        if(myLots != null && !myLots.hasNoLots()) {
            CommunityLot myOffer = null;

            // provided lots take precedence over bought ones
            if(myLots.getProvided() != null && 0 < myLots.getProvided().length) {
                myOffer  = myLots.getProvided()[0];
                storeCommunityLot(myOffer, true);
            } else if(myLots.getBought() != null && 0 < myLots.getBought().length) {
                myOffer = myLots.getBought()[0];
                storeCommunityLot(myOffer, false);
            }
        } else {
            removeCommunityLot();
            // The fallback runs only for states that need a lot; other states stay as they are
            // once the lot is removed.
            if(aState.isRequiresLot()) {
                FlowState fallback = FlowState.getInitialFallback(aState);
                storeFlowState(fallback);
            }
        }
    }


    /**
     * Stores the lot and checks it against the current flow state.
     */
    public boolean storeCommunityLot(CommunityLot aLot) {
        return storeCommunityLot(true, aLot);
    }

    /**
     * @return true if the stored lot's state doesn't match the current flow state
     */
    public boolean storeCommunityLot(boolean validateLotWithState, CommunityLot aLot) {
        // The method returns false for a null lot and stores nothing.
        boolean rc = false;
        if(aLot != null) {
            // The lot is stored before validation, so a lot whose state does not fit the flow
            // state is still persisted.
            storeString(LanlerixPreferences.KEY_LOT_ID, aLot.getId());
            this.putJsonObject(aLot, KEY_COMMUNITY_LOT);

            if(validateLotWithState) {
                FlowState aState = getFlowState();
                LotState aLotState = LotState.fromLabel(aLot.getState());
                // On a mismatch it only posts STATE_MISSMATCH and reports true; the stored flow
                // state is left untouched.
                if(!aLotState.isValidForFlowState(aState)) {
                    LanlerixEventPoster2.postSimpleEvent(LanlerixEvent.STATE_MISSMATCH);
                    rc = true;
                }
            }
        }
        return rc;
    }

    /**
     * Passing null clears the stored recommendation instead of keeping the old one.
     */
    public void storeCommunityLotInfoRecommendation(CommunityLotInfo lot) {
        if(lot == null){
            this.remove(KEY_COMMUNITY_RECOMMENDATION);
        } else {
            putJsonObject(lot, KEY_COMMUNITY_RECOMMENDATION);
        }
    }

    /**
     * A null object is ignored and any existing value under the key stays. A serialization failure
     * becomes an unchecked IllegalArgumentException. The elapsed milliseconds are logged at info
     * level.
     */
    public void putJsonObject(Object aObject, String key) {
        if(aObject != null) {
            long start = System.currentTimeMillis();
            String json;
            try {
                ObjectMapper objectMapper = JsonMapperUtil.getObjectMapper();
                json = objectMapper.writeValueAsString(aObject);
            } catch (JsonProcessingException e) {
                throw new IllegalArgumentException("unable to marshal json for " + aObject, e);
            }
            storeString(key, json);
            Log.i(TAG, "putJsonObjectTook " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * The contains check skips the edit and commit when the key is absent.
     */
    public void remove(String aKey) {
        if(sharedPreferences.contains(aKey)) {
            Editor edit = sharedPreferences.edit();
            edit.remove(aKey);
            commit(edit);
        }
    }

    public void storeNavigationContext(NavigationContext aContext) {
        putJsonObject(aContext, "navigationcontext");
    }


    public void storeCarPosition(Position aPosition) {
        putJsonObject(aPosition, "carposition");
    }

    /**
     * carId is written only when a current vehicle exists; otherwise any earlier carId stays
     * stored.
     */
    public void storeUser(User aUser) {
        putJsonObject(aUser, "user");
        if(aUser != null && aUser.getCurrentVehicle() != null) {
            storeString("carId", aUser.getCurrentVehicle().getId());
        }
    }

    /**
     * An absent key gives null. Text that the mapper cannot read into clazz throws
     * IllegalStateException instead, so a bad entry fails on every read until it is removed. The
     * raw JSON is logged on every call.
     */
    public <T> T getJsonObject(String key, Class<T> clazz) {
        long start = System.currentTimeMillis();
        String json = sharedPreferences.getString(key, null);
        Log.i(TAG, "getJsonObject " + key + " " + json);
        T result = null;
        if(json != null){
            try {
                ObjectMapper objectMapper = JsonMapperUtil.getObjectMapper();
                result = objectMapper.readValue(json, clazz);
            } catch (IOException e) {
                throw new IllegalStateException("unable to read json " + json, e);
            }
            Log.i(TAG, "getJsonObject " + (System.currentTimeMillis() - start));
        }
        return result;
    }

    public Position readCarPosition() {
        return getJsonObject("carposition", Position.class);
    }

    public NavigationContext readNavigationContext() {
        return getJsonObject("navigationcontext", NavigationContext.class);
    }

    public User readUser() {
        return getJsonObject("user", User.class);
    }

    public float getFloat(String aKey, float aDefVal) {
        return sharedPreferences.getFloat(aKey, aDefVal);
    }

    public int getInt(String aKey, int aDefVal) {
        return sharedPreferences.getInt(aKey, aDefVal);
    }

    public long getLong(String aKey, long aDefVal) {
        return sharedPreferences.getLong(aKey, aDefVal);
    }

    public boolean getBoolean(String aKey, boolean aDefVal) {
        return sharedPreferences.getBoolean(aKey, aDefVal);
    }

    public String getString(String aKey, String aDefVal) {
        return sharedPreferences.getString(aKey, aDefVal);
    }

    /**
     * Doubles are kept as the 64-bit pattern inside a long entry, as convertDoubleToLong produces.
     * The default is encoded the same way, so an absent key returns defValue exactly. For example,
     * 1.0 round-trips through 0x3FF0000000000000.
     */
    public double getDouble(String key, double defValue) {
        return Double.longBitsToDouble(sharedPreferences.getLong(key, Double.doubleToLongBits(defValue)));
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }


    /**
     * Gives the long bit pattern for storing a double that getDouble will read back. The raw
     * variant keeps NaN payloads as they are.
     */
    public static long convertDoubleToLong(double d) {
        return Double.doubleToRawLongBits(d);
    }
    
    /**
     * Changes made on the returned editor take effect only once it is committed or applied, for
     * example through commit.
     */
    public Editor edit(){
    	return this.sharedPreferences.edit();
    }
    

    /**
     * synchronized makes commits issued through this instance run one at a time.
     */
    public synchronized void commit(Editor aEditor) {
        aEditor.commit();
    }
    
    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep its own reference for
     * callbacks to continue.
     */
    public void registerListener(OnSharedPreferenceChangeListener listener){
    	this.sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }
}
