// Stand-in for Google's User Messaging Platform (UMP) entry point: the consent information and the
// consent form. Nothing goes over the network; the device's region comes from settings.
// Settings (Java system properties):
//   ump.eea      true puts the device in the EEA (consent required), as debug geography 1 does
//   ump.offline  true makes every consent info update fail (no network)
// Every callback is posted to the main looper, as the real one answers later on the main thread
// (under Robolectric the main looper is paused: tests idle it).
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** A form loads only while the last info update made one available (the device is in the EEA). */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener onSuccess,
            final OnConsentFormLoadFailureListener onFailure) {
        final boolean available = new ConsentInformation(context).isConsentFormAvailable();

        post(new Runnable() {
            public void run() {
                if (available) onSuccess.onConsentFormLoadSuccess(new ConsentForm());
                else onFailure.onConsentFormLoadFailure(new FormError(3, "no consent form is available"));
            }
        });
    }
}
