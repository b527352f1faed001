package de.lanlerix.backend;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import de.lanlerix.utilities.Constants;

import java.util.Map;

/**
 * Adds the user token in the Lanlerix-Token header to what LanlerixRequest sends. An empty or
 * null token (the external calls) sends no such header.
 */
public class LanlerixTokenRequest<T> extends LanlerixRequest<T> {

    private String lanlerixToken;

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
     * @param lanlerixToken sent in the Lanlerix-Token header
     */
    public LanlerixTokenRequest(int method, String url, Response.Listener<T> listener,
                                Response.ErrorListener errorListener, Object requestBody, Class<T> responseClass,
                                String apiKey, String lanlerixToken) {
        super(method, url, listener, errorListener, requestBody, responseClass, apiKey);
        this.lanlerixToken = lanlerixToken;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // LanlerixRequest already hands back a mutable map holding the Api-Key.
        Map<String, String> headers = super.getHeaders();
        if (lanlerixToken != null && lanlerixToken.length() > 0) {
            headers.put(Constants.LANLERIX_HEADER, lanlerixToken);
        }

        return headers;
    }

}
