// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging), which is
// not served here. A message is made from a Bundle: its string entries are the data, apart from the
// entries named by the constants below.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_SENT_TIME = "sent_time";
    public static final String KEY_TTL = "ttl";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !KEY_MESSAGE_ID.equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString(KEY_MESSAGE_ID);
    }

    public long getSentTime() {
        return bundle.getLong(KEY_SENT_TIME);
    }

    public int getTtl() {
        return bundle.getInt(KEY_TTL);
    }
}
