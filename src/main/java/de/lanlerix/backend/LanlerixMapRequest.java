/*
 * A low-priority GET whose reply is parsed into a MapResult. It passes apiKey and lanlerixToken to
 * LanlerixTokenRequest, then resets retries to one with a 30-second timeout.
 */
package de.lanlerix.backend;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import de.lanlerix.backend.dto.maps.MapResult;

public class LanlerixMapRequest extends LanlerixTokenRequest<MapResult> {


    public LanlerixMapRequest(String url, Response.Listener<MapResult> listener, Response.ErrorListener errorListener, String apiKey, String lanlerixToken) {
        super(Method.GET, url, listener, errorListener, null, MapResult.class, apiKey, lanlerixToken);
        setRetryPolicy(new DefaultRetryPolicy(
                30000, 1, 1f
        ));
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }
}
