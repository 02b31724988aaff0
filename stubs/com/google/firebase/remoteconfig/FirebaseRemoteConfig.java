/*
 * Stand-in for Firebase Remote Config: a small working replacement of the config server.
 * Setting: remoteconfig.file = path of a properties file (key=value lines) that plays the server's values.
 * h() fetches that file and activates its values (result true when the active values changed);
 * a fetch within the minimum fetch interval of the last successful one answers false without reading;
 * an unset or unreadable file fails the task. The getters read the active values: an unknown key
 * gives 0, "" or false; a value that is not a number (or a boolean) throws IllegalArgumentException.
 * The interval is measured on SystemClock.elapsedRealtime() and kept in memory only.
 */
package com.google.firebase.remoteconfig;

import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance = null;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> active = new HashMap<>();
    private long lastFetchMs = -1;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    // fetch and activate
    public synchronized Task<Boolean> h() {
        long now = SystemClock.elapsedRealtime();
        if (lastFetchMs >= 0 && now - lastFetchMs < settings.getMinimumFetchIntervalInSeconds() * 1000L) {
            return Tasks.forResult(false);
        }

        String file = System.getProperty("remoteconfig.file");
        if (file == null) return Tasks.forException(new IOException("remoteconfig.file is not set"));

        Properties values = new Properties();
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(file)), StandardCharsets.UTF_8)) {
            values.load(reader);
        } catch (IOException | IllegalArgumentException e) {
            return Tasks.forException(new IOException("cannot read " + file, e));
        }

        Map<String, String> fetched = new HashMap<>();
        for (String key : values.stringPropertyNames()) fetched.put(key, values.getProperty(key).trim());

        lastFetchMs = now;
        boolean changed = !fetched.equals(active);
        active = fetched;
        return Tasks.forResult(changed);
    }

    public synchronized double getDouble(String key) {
        String value = active.get(key);
        if (value == null) return 0;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + value + "] of " + key + " is not a double", e);
        }
    }

    public synchronized long getLong(String key) {
        String value = active.get(key);
        if (value == null) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[" + value + "] of " + key + " is not a long", e);
        }
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }

    public synchronized boolean getBoolean(String key) {
        String value = active.get(key);
        if (value == null) return false;
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        throw new IllegalArgumentException("[" + value + "] of " + key + " is not a boolean");
    }
}
