// Stand-in for Unity Ads' metadata (com.unity3d.ads.metadata.MetaData): set keeps a value on this object,
// commit hands the set values to the SDK, where they stay and a caller can read them (committed).
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committedValues = new HashMap<>();

    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        // the values are the SDK's, not the context's
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void commit() {
        synchronized (committedValues) {
            committedValues.putAll(values);
        }
    }

    /** The value last committed for the key, null when none was. */
    public static Object committed(String key) {
        synchronized (committedValues) {
            return committedValues.get(key);
        }
    }
}
