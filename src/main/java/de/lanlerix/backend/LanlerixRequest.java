package de.lanlerix.backend;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import de.lanlerix.utilities.TimeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds the Api-Key header and updates TimeService from the LanlerixTime header of every
 * successful response.
 */
public class LanlerixRequest<R> extends JsonRequest<R> {

    private String apiKey;


    /**
     * Constructor
     *
     * @param method        the method, can be Method.GET, Method.POST, ...
     * @param url           the api call
     * @param listener      for handling the response
     * @param errorListener for handling errors
     * @param requestBody   the request DTO
     * @param responseClass the response DTO-class
     * @param apiKey        sent in the Api-Key header
     */
    public LanlerixRequest(int method, String url, Response.Listener<R> listener,
                            Response.ErrorListener errorListener, Object requestBody, Class<R> responseClass, String apiKey) {
        super(method, url, listener, errorListener, requestBody, responseClass);
        this.apiKey = apiKey;
        // Three retries with doubling timeouts: 30, 60, 120 and 240 s, four attempts in total.
        setRetryPolicy(new DefaultRetryPolicy(
                30000, 3, 1f
        ));
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        // May be null when the header is missing. The time is updated before JSON parsing, so it
        // changes even if parsing then throws.
        String serverTime = response.headers.get("LanlerixTime");
        TimeService.getInstance().updateFromServerTime(serverTime);
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        // Same empty-map replacement as in JsonRequest, so put does not hit an immutable map.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        headers.put("Api-Key", apiKey);

        return headers;
    }

}
