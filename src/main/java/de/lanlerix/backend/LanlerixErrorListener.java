/*
 * Adapts Volley's error callback to the app's BackendErrorListener: each VolleyError is reduced to
 * one ErrorCode through VolleyErrorHelper.getErrorCode, and only that code is forwarded.
 */
package de.lanlerix.backend;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.lanlerix.backend.dto.ErrorCode;

public class LanlerixErrorListener implements Response.ErrorListener {

    private final BackendErrorListener errorListener;

    public LanlerixErrorListener(BackendErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        ErrorCode errorCode = VolleyErrorHelper.getErrorCode(volleyError);
        errorListener.onErrorCode(errorCode);
    }
}
