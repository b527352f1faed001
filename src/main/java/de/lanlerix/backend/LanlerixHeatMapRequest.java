/*
 * A low-priority GET whose JSON array reply is parsed into a WeightedPoints array. It passes
 * apiKey and lanlerixToken to LanlerixTokenRequest, then resets retries to one with a 30-second
 * timeout.
 */
package de.lanlerix.backend;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import de.lanlerix.backend.dto.maps.WeightedPoints;

public class LanlerixHeatMapRequest extends LanlerixTokenRequest<WeightedPoints[]> {

    public LanlerixHeatMapRequest(String url, Response.Listener<WeightedPoints[]> listener, Response.ErrorListener errorListener, String apiKey, String lanlerixToken) {
        super(Method.GET, url, listener, errorListener, null, WeightedPoints[].class, apiKey, lanlerixToken);
        setRetryPolicy(new DefaultRetryPolicy(
                30000, 1, 1f
        ));
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }
}
