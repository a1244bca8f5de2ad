// Stand-in for the Amplitude analytics SDK (com.amplitude:android-sdk is not served, and its service can't be
// reached here). Called members only: getInstance() hands out the one client.
package com.amplitude.api;

public final class Amplitude {
    private static final AmplitudeClient INSTANCE = new AmplitudeClient();

    private Amplitude() {
    }

    public static AmplitudeClient getInstance() {
        return INSTANCE;
    }
}
