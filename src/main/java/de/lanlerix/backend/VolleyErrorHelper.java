/*
 * Reduces any Throwable to one ErrorCode, and can show that code in an ErrorDialog added to an
 * activity. getErrorCode checks in a fixed order: null, then timeout, then an ErrorResponse JSON
 * body in the Volley response, then the Volley error class, then the cause chain, falling back to
 * INTERNAL_ERROR. A code from the body takes precedence over the error class.
 */
package de.lanlerix.backend;

import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.lanlerix.backend.dto.ErrorCode;
import de.lanlerix.backend.dto.ErrorResponse;
import de.lanlerix.ui.ErrorDialog;
import de.lanlerix.utilities.JsonMapperUtil;

import java.io.IOException;

public class VolleyErrorHelper {

    private static final String TAG = "VolleyErrorHelper";

    public static void showErrorDialog(ErrorCode errorCode, SherlockFragmentActivity activity, boolean leaveActivity) {
        // A missing or finishing activity gets no dialog and no fragment transaction.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ErrorDialog newFragment = ErrorDialog.newInstance(errorCode, leaveActivity);
        activity.getSupportFragmentManager().beginTransaction()
                .add(newFragment, "errorDialog").commit();
    }

    public static void showErrorDialog(ErrorCode errorCode, SherlockFragmentActivity activity) {
        showErrorDialog(errorCode, activity, false);
    }

    public static ErrorCode getErrorCode(Throwable error) {

        ErrorCode code = null;
        if (error == null) {
            Log.e(TAG, "error is null");
            code = ErrorCode.INTERNAL_ERROR;
        } else {
            Log.e(TAG, "Error " + error.getMessage());

            if (error instanceof TimeoutError) {
                code = ErrorCode.TIMEOUT;
            } else {
                if (error instanceof VolleyError) {
                    // If the body holds no parsable ErrorResponse, or its code is null, control
                    // falls through to the class checks below.
                    code = getCodeFromResponse((VolleyError) error);
                    if (code != null) {
                        return code;
                    }
                }

                // ServerError and AuthFailureError are checked before NetworkError.
                // NoConnectionError extends NetworkError and so maps to NO_CONNECTION.
                if (isServerProblem(error)) {
                    code = ErrorCode.SERVER_ERROR;
                } else if (error instanceof NetworkError) {
                    code = ErrorCode.NO_CONNECTION;
                } else if (error.getCause() != null) {
                    // Recursion walks the cause chain: a RuntimeException wrapping a TimeoutError
                    // yields TIMEOUT, while one wrapping a JsonParseException with no cause ends
                    // at INTERNAL_ERROR.
                    code = getErrorCode(error.getCause());
                } else {
                    code = ErrorCode.INTERNAL_ERROR;
                }
            }
        }

        return code;
    }

    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError
                || error instanceof AuthFailureError);
    }

    private static ErrorCode getCodeFromResponse(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            Log.e(TAG, "network response code: " + response.statusCode);
            ErrorResponse errorResponse = getErrorResponse(response);
            if (errorResponse != null) {
                return errorResponse.getErrorCode();
            }
        }

        return null;
    }

    private static ErrorResponse getErrorResponse(NetworkResponse response) {
        if (response.data != null) {
            try {
                // Bytes are decoded with the platform charset; for JsonRequest errors,
                // parseNetworkError has already inflated gzip bodies. A body that fails to parse
                // is logged and gives null, so getErrorCode falls back to the class checks.
                String body = new String(response.data);
                Log.e(TAG, "body: " + body);
                return JsonMapperUtil.getObjectMapper().readValue(body, ErrorResponse.class);
            } catch (IOException e) {
                Log.w(TAG, "unable to parse error response", e);
            }
        }
        return null;
    }
}
