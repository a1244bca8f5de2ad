// Stand-in for Firebase Remote Config's fetch handler (firebase-config is not served): only the default
// minimum interval between fetches, which app.remoteconfig.RemoteConfigSettings starts from.
package com.google.firebase.remoteconfig.internal;

public class ConfigFetchHandler {
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = 43200L;
}
