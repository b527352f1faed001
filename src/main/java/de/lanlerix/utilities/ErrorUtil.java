/*
 * Logs exceptions and Volley errors, and parses a Volley error's response body into an
 * ErrorResponse using the shared mapper from JsonMapperUtil. logException unwraps one level of
 * cause, so a VolleyError wrapped in, for example, an ExecutionException still has its status code
 * and body logged. Other exceptions are logged with their message and stack trace.
 */
package de.lanlerix.utilities;

import android.util.Log;

import com.android.volley.VolleyError;

import de.lanlerix.backend.dto.ErrorResponse;

import java.io.IOException;

public final class ErrorUtil {

    private static final String TAG = "ErrorUtil";

    private ErrorUtil() {
    }

    public static void logException(Exception e) {
        Throwable e2 = e;
        if (e.getCause() instanceof VolleyError) {
            e2 = e.getCause();
        }

        if (e2 instanceof VolleyError) {
            logVolleyError((VolleyError) e2);
        } else {
            Log.e(TAG, "exception: " + e.getMessage(), e);
        }
    }

    /**
     * Returns null for a null error, a missing network response, a missing body or a body that is
     * not valid ErrorResponse JSON; the body is decoded with the platform default charset.
     */
    public static ErrorResponse getErrorResponse(VolleyError ve) {
        if (ve == null) {
            return null;
        }
        Log.e(TAG, "VolleyError " + ve.getMessage());
        if (ve.networkResponse == null) {
            return null;
        }
        Log.e(TAG, "network response code: " + ve.networkResponse.statusCode);

        if (ve.networkResponse.data != null) {
            try {
                String data = new String(ve.networkResponse.data);
                Log.e(TAG, "body: " + data);
                return JsonMapperUtil.getObjectMapper().readValue(data, ErrorResponse.class);
            } catch (IOException e) {
                Log.w(TAG, "unable to parse error response", e);
            }
        }
        return null;
    }

    public static void logVolleyError(VolleyError ve) {
        Log.e(TAG, "VolleyError");
        if (ve.networkResponse != null) {
            Log.e(TAG, "\tnetwork response: " + ve.networkResponse.statusCode + "\n" + new String(ve.networkResponse.data));
        }
        Log.e(TAG, "\tmessage: " + ve.getMessage());
    }
}
