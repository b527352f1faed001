package de.lanlerix.backend.dto.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocoding of a position into an address through the platform's Geocoder. The lookup
 * runs on a worker thread; the callback is always answered on the main thread, with null when no
 * address was found or the lookup failed.
 */
public class GeocoderHandler extends Handler {

    private static final String TAG = "GeocoderHandler";

    private final GeocoderHandlerCallback callback;

    public GeocoderHandler(GeocoderHandlerCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    /**
     * Looks the address up off the main thread and hands it to the handler.
     */
    public static void getAddressFromLocation(final double latitude, final double longitude,
                                              final Context context, final GeocoderHandler handler) {
        new Thread(TAG) {
            @Override
            public void run() {
                String result = null;
                try {
                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        result = toText(addresses.get(0));
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Log.w(TAG, "reverse geocoding failed", e);
                } finally {
                    Message.obtain(handler, 0, result).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * The address lines joined with ", ".
     */
    private static String toText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    @Override
    public void handleMessage(Message message) {
        callback.onAddress((String) message.obj);
    }

    public static interface GeocoderHandlerCallback {
        /**
         * @param address the address, null when none was found
         */
        void onAddress(String address);
    }
}
