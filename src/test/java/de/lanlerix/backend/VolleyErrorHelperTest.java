/*
 * Builds Volley errors with and without response bodies and checks how
 * VolleyErrorHelper.getErrorCode ranks them. A known errorCode in the JSON body comes first.
 * Otherwise the error's class decides: a timeout or no connection map to their own codes, a
 * ServerError and an AuthFailureError give SERVER_ERROR, and a plain VolleyError or null gives
 * INTERNAL_ERROR. An ExecutionException is judged by its cause.
 */
package de.lanlerix.backend;

import static org.junit.Assert.assertEquals;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.lanlerix.backend.dto.ErrorCode;

/** The error shown for a failed call: the server's error body first, else the kind of failure. */
@RunWith(RobolectricTestRunner.class)
public class VolleyErrorHelperTest {

    /**
     * A null json gives a response with null data, so the no-body cases can still carry a status
     * code.
     */
    private static NetworkResponse body(int status, String json) {
        return new NetworkResponse(status, json == null ? null : json.getBytes(StandardCharsets.UTF_8),
                Collections.<String, String>emptyMap(), false);
    }

    @Test
    public void errorCodeInTheBodyWins() {
        // Although the error is a ServerError, the body's TIMEOUT code decides.
        assertEquals(ErrorCode.TIMEOUT,
                VolleyErrorHelper.getErrorCode(new ServerError(body(409, "{\"errorCode\":\"TIMEOUT\",\"message\":\"x\"}"))));
        // The body also wins on a plain VolleyError, which without a body would give
        // INTERNAL_ERROR.
        assertEquals(ErrorCode.NO_CONNECTION,
                VolleyErrorHelper.getErrorCode(new VolleyError(body(400, "{\"errorCode\":\"NO_CONNECTION\"}"))));
        // A body that names no code, or one the app doesn't know, leaves it to the kind of failure.
        assertEquals(ErrorCode.SERVER_ERROR, VolleyErrorHelper.getErrorCode(new ServerError(body(500, "{}"))));
        // An unknown code in the body is ignored, and the ServerError class gives SERVER_ERROR.
        assertEquals(ErrorCode.SERVER_ERROR,
                VolleyErrorHelper.getErrorCode(new ServerError(body(409, "{\"errorCode\":\"NOT_A_CODE\"}"))));
        // An HTML body can't be read as an error, and an authentication failure falls under
        // SERVER_ERROR.
        assertEquals(ErrorCode.SERVER_ERROR, VolleyErrorHelper.getErrorCode(new AuthFailureError(body(401, "<html/>"))));
    }

    @Test
    public void withoutBodyTheKindOfFailureDecides() {
        assertEquals(ErrorCode.TIMEOUT, VolleyErrorHelper.getErrorCode(new TimeoutError()));
        assertEquals(ErrorCode.NO_CONNECTION, VolleyErrorHelper.getErrorCode(new NoConnectionError()));
        assertEquals(ErrorCode.SERVER_ERROR, VolleyErrorHelper.getErrorCode(new ServerError(body(503, null))));
        assertEquals(ErrorCode.SERVER_ERROR, VolleyErrorHelper.getErrorCode(new AuthFailureError()));
        // A VolleyError with no response and no specific subclass gives INTERNAL_ERROR, the same
        // as null.
        assertEquals(ErrorCode.INTERNAL_ERROR, VolleyErrorHelper.getErrorCode(new VolleyError()));
        assertEquals(ErrorCode.INTERNAL_ERROR, VolleyErrorHelper.getErrorCode(null));
        // The blocking calls fail with an ExecutionException: its cause decides.
        assertEquals(ErrorCode.NO_CONNECTION, VolleyErrorHelper.getErrorCode(new ExecutionException(new NoConnectionError())));
        assertEquals(ErrorCode.TIMEOUT, VolleyErrorHelper.getErrorCode(new ExecutionException(new TimeoutError())));
    }
}
