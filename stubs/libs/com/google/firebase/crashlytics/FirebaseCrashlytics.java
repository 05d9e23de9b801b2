// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not served here.
// Only the members the app calls; it keeps the collection flag and user id and reports nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;
    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String id) {
        userId = id;
    }
}
