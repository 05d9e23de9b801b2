// Stand-in for Splunk Mint (com.splunk.mint:mint), a crash and analytics reporter that is not served here.
// Only the members the app calls; it keeps the session values and reports nothing.
package com.splunk.mint;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Mint {

    private static String apiKey;
    private static String userIdentifier;
    private static String environment;
    private static final Map<String, String> extraData = new HashMap<>();

    private Mint() {
    }

    public static synchronized void initAndStartSession(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void addExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static synchronized void setApplicationEnvironment(String name) {
        environment = name;
    }
}
