// Stand-in for Google's User Messaging Platform (UMP) ConsentDebugSettings: the debug geography a
// test device pretends to be in (1 is the EEA) and the hashed ids of the test devices.
// The stand-in treats the device it runs on as a test device, so the geography always applies.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public @interface DebugGeography {
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    final int debugGeography;
    final List<String> testDeviceHashedIds;

    private ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
        testDeviceHashedIds = new ArrayList<>(builder.testDeviceHashedIds);
    }

    public static class Builder {
        private int debugGeography = 0;
        private final List<String> testDeviceHashedIds = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("context is null");
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            testDeviceHashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(this);
        }
    }
}
