/*
 * Sends a request whose body is requestBody written as JSON by the shared Jackson mapper, tells
 * the server it accepts gzip, and turns the reply into an instance of responseClass. Success and
 * error replies both pass through getData, which inflates gzip bodies, so the listener and
 * VolleyErrorHelper see plain bytes. Volley calls parseNetworkResponse on a worker thread and then
 * calls deliverResponse with its result. Caching is off, and each attempt waits 30 seconds with
 * one retry.
 */
package de.lanlerix.backend;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import de.lanlerix.utilities.IOUtils;
import de.lanlerix.utilities.JsonMapperUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class JsonRequest<R> extends Request<R> {

    private static final String TAG = JsonRequest.class.getCanonicalName();
    private static final String CONTENT_ENC_HEADER = "Content-Encoding";
    private final Response.Listener<R> mListener;
    /**
     * Null is allowed; in that case getBody sends an empty JSON object.
     */
    private final Object requestBody;
    /**
     * Target type for Jackson; Void.class also lets an empty reply body succeed.
     */
    private final Class<R> responseClass;

    /**
     * Constructor
     *
     * @param method        the method, can be Method.GET, Method.POST, ...
     * @param url           the api call
     * @param listener      for handling the response
     * @param errorListener for handling errors
     * @param requestBody   the request DTO
     * @param responseClass the response DTO-class
     */
    public JsonRequest(int method, String url, Response.Listener<R> listener,
                       Response.ErrorListener errorListener, Object requestBody, Class<R> responseClass) {
        super(method, url, errorListener);
        this.responseClass = responseClass;
        this.requestBody = requestBody;
        mListener = listener;
        // Timeout 30000 ms, one retry, backoff multiplier 1. Volley grows the timeout by itself
        // times the multiplier, so the retry waits 60000 ms. Subclasses replace this policy.
        setRetryPolicy(new DefaultRetryPolicy(
                30000, 1, 1f
        ));
        setShouldCache(false);
    }

    /**
     * Parses the server error to create a error body response
     *
     * @return body
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        VolleyError result = null;
        // Errors without a response, such as a timeout or no connection, go to the base method
        // unchanged.
        if (error != null && error.networkResponse != null) {
            NetworkResponse response = error.networkResponse;

            String contentEncoding = response.headers.get(CONTENT_ENC_HEADER);
            byte[] data = getData(contentEncoding, response.data);

            // make a new response with the unzipped data
            NetworkResponse newResponse = new NetworkResponse(
                    response.statusCode, data, response.headers,
                    response.notModified);
            // The replacement is a plain VolleyError, so a subclass such as ServerError is not
            // kept; VolleyErrorHelper then relies on the ErrorResponse in the body.
            result = new VolleyError(newResponse);
        } else {
            result = super.parseNetworkError(error);
        }
        return result;
    }

    @Override
    protected void deliverResponse(R response) {
        mListener.onResponse(response);
    }

    /**
     * Only the exact, case-sensitive value gzip triggers inflation; null or any other encoding
     * returns the input array itself. A body that is not valid gzip raises IOException, which is
     * rethrown unchecked.
     */
    private byte[] getData(String contentEncoding, byte[] originalData) {
        byte[] data = null;
        Log.d(TAG, "contentEncoding: " + contentEncoding);
        // check if the data is ziped
        if (contentEncoding != null && contentEncoding.equals("gzip")) {
            // unzip the data
            InputStream gstream = null;
            ByteArrayOutputStream baos = null;
            try {
                gstream = new GZIPInputStream(
                        new ByteArrayInputStream(originalData));
                baos = new ByteArrayOutputStream();
                IOUtils.copy(gstream, baos);
                data = baos.toByteArray();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            } finally {
                if (gstream != null) {
                    IOUtils.closeSilent(gstream);
                    IOUtils.closeSilent(baos);
                }
            }
        } else {
            data = originalData;
        }

        // Decoded with the platform charset for the debug log only; the returned bytes are
        // unchanged.
        String str = new String(data);
        Log.d(TAG, str);

        return data;
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        Log.d(TAG, "request url: " + getUrl());
        String contentEncoding = response.headers.get(CONTENT_ENC_HEADER);
        byte[] data = getData(contentEncoding, response.data);

        // Jackson cannot read an empty body, such as one from a 204 reply, so a Void request
        // parses the empty object {} instead.
        if (responseClass == Void.class) {
            if (data.length == 0) {
                data = "{}".getBytes();
            }
        }

        R result = null;
        // Any Jackson failure is rethrown unchecked, so a bad body never reaches deliverResponse.
        try {
            result = JsonMapperUtil.getObjectMapper().readValue(data, responseClass);
        } catch (JsonParseException ex) {
            throw new RuntimeException(ex);
        } catch (JsonMappingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return Response.success(result,
                getCacheEntry());
    }

    @Override
    public byte[] getBody() {
        try {
            Object request = requestBody;
            // With no body object an empty HashMap is written, which gives the two bytes {}.
            if (requestBody == null) {
                request = new HashMap();
            }
            return JsonMapperUtil.getObjectMapper().writeValueAsBytes(request);
        } catch (JsonProcessingException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Volley's base getHeaders returns the immutable empty map, which would reject put, so it
        // is swapped for a HashMap. A non-empty map from a subclass is used as is.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }

        // Pairs with getData, which inflates the gzip replies this header invites.
        headers.put("Accept-Encoding", "gzip");

        return headers;
    }

}
