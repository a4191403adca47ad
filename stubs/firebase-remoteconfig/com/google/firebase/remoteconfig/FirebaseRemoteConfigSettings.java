// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which no
// registry here serves. It has only the members the app calls; the settings hold nothing because
// the stand-in never fetches. A test's own call (FirebaseRemoteConfig.setDefaultsAsync) may set a
// value.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() { }

    public static class Builder {
        public Builder() { }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
