/*
 * Stand-in for the ThinkingAnalytics SDK: one instance per app id; it records every call (track with
 * its event and properties, user_set, user_setOnce, user_add) in order, keeps the user profile they
 * build (user_set overwrites, user_setOnce keeps an existing value, user_add adds to a number), and
 * logs each call. It sends nothing. The distinct id is made once and kept in the app's storage
 * (SharedPreferences "ta_distinct_id"). calls() and userProfile() let a test read what was recorded.
 */
package cn.thinkingdata.android;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    private static final String TAG = "ThinkingAnalytics";
    private static final Map<String, ThinkingAnalyticsSDK> sInstances = new HashMap<>();

    /** One recorded call: the method ("track", "user_set", "user_setOnce", "user_add"), the event of a track, the properties. */
    public static class Call {
        public final String method;
        public final String event;
        public final JSONObject properties;

        Call(String method, String event, JSONObject properties) {
            this.method = method;
            this.event = event;
            this.properties = properties;
        }
    }

    private final TDConfig config;
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, Object> profile = new LinkedHashMap<>();

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public static ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        synchronized (sInstances) {
            ThinkingAnalyticsSDK instance = sInstances.get(config.appId);
            if (instance == null) {
                instance = new ThinkingAnalyticsSDK(config);
                sInstances.put(config.appId, instance);
                Log.i(TAG, "instance for " + config.appId + " (server " + config.serverUrl + ", nothing is sent)");
            }
            return instance;
        }
    }

    public synchronized String getDistinctId() {
        SharedPreferences preferences = config.context.getSharedPreferences("ta_distinct_id", 0);
        String id = preferences.getString(config.appId, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(config.appId, id).commit();
        }
        return id;
    }

    public synchronized void track(String event, JSONObject properties) {
        record("track", event, properties);
    }

    public synchronized void user_set(JSONObject properties) {
        record("user_set", null, properties);
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            profile.put(key, properties.opt(key));
        }
    }

    public synchronized void user_setOnce(JSONObject properties) {
        record("user_setOnce", null, properties);
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!profile.containsKey(key)) profile.put(key, properties.opt(key));
        }
    }

    // adds numbers; a value that is not a number is left out
    public synchronized void user_add(JSONObject properties) {
        record("user_add", null, properties);
        for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = properties.opt(key);
            if (!(value instanceof Number)) continue;
            Object old = profile.get(key);
            double sum = ((Number) value).doubleValue() + (old instanceof Number ? ((Number) old).doubleValue() : 0);
            profile.put(key, sum);
        }
    }

    private void record(String method, String event, JSONObject properties) {
        if (properties == null) properties = new JSONObject();
        calls.add(new Call(method, event, properties));
        Log.i(TAG, method + (event != null ? " " + event : "") + " " + properties);
    }

    // for tests: every call so far, in order
    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    // for tests: the user profile built so far
    public synchronized Map<String, Object> userProfile() {
        return new LinkedHashMap<>(profile);
    }
}
