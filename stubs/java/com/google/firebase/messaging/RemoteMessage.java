package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage: no push service here. Built, as the real one, from the
 * message's extras: "from" is the sender and every other string entry is the data payload.
 */
public class RemoteMessage {
    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    public String getFrom() {
        return mBundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (!key.equals("from") && value instanceof String)
                data.put(key, (String) value);
        }
        return data;
    }
}
