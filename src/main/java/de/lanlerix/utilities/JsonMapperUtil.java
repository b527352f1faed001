/*
 * Holds one shared Jackson ObjectMapper used for the app's DTOs, and reads objects from the JSON
 * string stored under "params" in a Bundle.
 */
package de.lanlerix.utilities;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;

import java.io.IOException;

public class JsonMapperUtil {

    private static final String TAG = "JsonMapperUtil";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Unknown JSON properties are ignored; properties are mapped from fields of any
        // visibility, not from getters or setters; dates use ISO-8601.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        MAPPER.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        MAPPER.setDateFormat(new ISO8601DateFormat());
    }

    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    /**
     * Returns null when the bundle has no "params" string or the JSON cannot be read as clazz;
     * both cases are logged, not thrown.
     */
    public static <T extends Object> T fromBundle(Bundle b, Class<T> clazz) {
        String data = b.getString("params");
        T ret = null;

        if (data == null) {
            Log.w(TAG, "unable to read params value");
        } else {
            try {
                ret = JsonMapperUtil.getObjectMapper().readValue(data, clazz);
            } catch (IOException e) {
                Log.w(TAG, "unable to parse data for class " + clazz.getSimpleName(), e);
            }
        }
        return ret;
    }

}
