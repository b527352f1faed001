/*
 * The token is saved before the parent's parsing runs, so it is stored even if the JSON body later
 * fails to map to User. The context is kept only to reach LanlerixPreferences.
 */
package de.lanlerix.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import de.lanlerix.backend.dto.user.User;
import de.lanlerix.utilities.Constants;
import de.lanlerix.utilities.LanlerixPreferences;

import java.util.Map;

/**
 * PUT registration returning a User; stores the Lanlerix-Token response header in preferences.
 */
public class RegistrationRequest extends LanlerixRequest<User> {

    private Context context;

    public RegistrationRequest(String url, Response.Listener<User> listener, Response.ErrorListener errorListener, Object requestBody, Context context, String apiKey) {
        super(Method.PUT, url, listener, errorListener, requestBody, User.class, apiKey);
        this.context = context;
    }


    @Override
    protected Response<User> parseNetworkResponse(NetworkResponse response) {
        // This must run before super, because a mapping failure there throws and would skip the
        // save.
        extractLanlerixToken(response.headers);
        return super.parseNetworkResponse(response);
    }


    private void extractLanlerixToken(Map<String, String> headers) {
        String lanlerixToken = headers.get(Constants.LANLERIX_HEADER);
        // Without the header, preferences stay untouched and any earlier token remains.
        if (lanlerixToken != null) {
            LanlerixPreferences appPreferences = LanlerixPreferences.getInstance(context);
            SharedPreferences.Editor prefEditor = appPreferences.edit();
            prefEditor.putString(Constants.LANLERIX_TOKEN, lanlerixToken);
            appPreferences.commit(prefEditor);
        }
    }
}
