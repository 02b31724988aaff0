// Stand-in for Google's User Messaging Platform (UMP) ConsentInformation: the device's consent
// status (0 unknown, 1 not required, 2 required, 3 obtained) and whether a consent form is
// available. See UserMessagingPlatform.java for the settings and the threading.
//
// The status and the form's availability are kept in the app's own storage (SharedPreferences
// "ump_stand_in"), so they outlive the process like the real ones. An info update finds the device
// in the EEA when the request's debug geography is 1 or the setting ump.eea is true: status 2
// (required) with a form available; elsewhere status 1 (not required) and no form. A status of 3
// (obtained, written by a shown form) stays 3. With ump.offline true the update fails and changes
// nothing.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String STORE = "ump_stand_in";
    static final String KEY_STATUS = "consent_status";
    static final String KEY_FORM_AVAILABLE = "form_available";

    private final SharedPreferences store;

    ConsentInformation(Context context) {
        store = store(context);
    }

    static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public int getConsentStatus() {
        return store.getInt(KEY_STATUS, 0);
    }

    public boolean isConsentFormAvailable() {
        return store.getBoolean(KEY_FORM_AVAILABLE, false);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            final OnConsentInfoUpdateSuccessListener onSuccess,
            final OnConsentInfoUpdateFailureListener onFailure) {
        if (Boolean.getBoolean("ump.offline")) {
            UserMessagingPlatform.post(new Runnable() {
                public void run() {
                    onFailure.onConsentInfoUpdateFailure(new FormError(2, "no network (ump.offline)"));
                }
            });
            return;
        }

        boolean eea = Boolean.getBoolean("ump.eea") || (params.debugSettings != null
                && params.debugSettings.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA);

        // The answer is taken when the request is answered, as a server would: the status read
        // right after this call is still the one held before.
        UserMessagingPlatform.post(new Runnable() {
            public void run() {
                int status = getConsentStatus() == 3 ? 3 : (eea ? 2 : 1);
                store.edit().putInt(KEY_STATUS, status).putBoolean(KEY_FORM_AVAILABLE, eea).commit();
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }
}
