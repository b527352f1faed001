// Stand-in for Google Play services' cloud messaging (not served): registers in memory and reads message types.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Pushes reach the app as the broadcast intent the platform delivers; its "message_type" extra
 * tells the kind, a plain message has none.
 */
public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    /** registration id per joined sender ids, kept until unregister() */
    private final Map<String, String> registrationIds = new HashMap<String, String>();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        final String senders = TextUtils.join(",", senderIds);
        String id = registrationIds.get(senders);
        if (id == null) {
            id = senders + ":" + UUID.randomUUID();
            registrationIds.put(senders, id);
        }
        return id;
    }

    public synchronized void unregister() throws IOException {
        registrationIds.clear();
    }

    public String getMessageType(Intent intent) {
        final String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
