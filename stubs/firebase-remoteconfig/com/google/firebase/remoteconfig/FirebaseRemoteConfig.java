// Stand-in for the Firebase Remote Config client (com.google.firebase:firebase-config), which no
// registry here serves. It has only the members the app calls. It keeps the defaults the app sets
// and fetches nothing: fetch completes at once and the stored values stay in force. A test's own
// call (setDefaultsAsync) may set a value.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<String, String>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() { }

    /**
     * Created without any FirebaseApp, unlike the real getInstance, which needs the default
     * FirebaseApp initialized.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Stored but never read here; the real client applies these settings to its fetches.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        if (settings != null) this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Values are kept as strings, as the real client does. */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        synchronized (defaults) {
            defaults.clear();
            if (defaultsMap != null) {
                for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) defaults.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
        }
        return Tasks.forResult(null);
    }

    /** Nothing is fetched; the task succeeds and the stored values stay. */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return Tasks.forResult(null);
    }

    /** No fetched values exist, so nothing new is activated (false). */
    public Task<Boolean> activate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** The stored value, or "" for an unknown key (the real client's default for strings). */
    public String getString(String key) {
        synchronized (defaults) {
            String v = key != null ? defaults.get(key) : null;
            return v != null ? v : "";
        }
    }
}
