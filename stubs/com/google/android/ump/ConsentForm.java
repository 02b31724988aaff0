// Stand-in for Google's User Messaging Platform (UMP) ConsentForm. A shown form plays the user: it
// writes the answer its driver gave beforehand with setNextAnswer (a test or an example; the
// IABTCF_TCString, IABTCF_VendorConsents and IABTCF_AddtlConsent values) into the app's default
// preferences (package name + "_preferences"), sets the consent status to 3 (obtained) and reports
// dismissed with no error. Each answer is used by one form. With no answer given, or for a form
// already shown, it reports a FormError and changes nothing. Reports come on the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private static String[] nextAnswer = null;

    /** Test-side: the answer the user gives on the next shown form; a null tcString means none. */
    public static synchronized void setNextAnswer(String tcString, String vendorConsents, String addtlConsent) {
        nextAnswer = tcString == null ? null : new String[] { tcString, vendorConsents, addtlConsent };
    }

    private static synchronized String[] takeAnswer() {
        String[] answer = nextAnswer;
        nextAnswer = null;
        return answer;
    }

    private boolean shown = false;

    ConsentForm() {
    }

    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
        final FormError error;

        if (shown) {
            error = new FormError(3, "this form was already shown");
        } else {
            shown = true;
            String[] answer = takeAnswer();

            if (answer == null) {
                error = new FormError(1, "the user gave no answer");
            } else {
                Context app = activity.getApplicationContext();
                app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                        .putString("IABTCF_TCString", answer[0])
                        .putString("IABTCF_VendorConsents", answer[1])
                        .putString("IABTCF_AddtlConsent", answer[2])
                        .commit();
                ConsentInformation.store(app).edit().putInt(ConsentInformation.KEY_STATUS, 3).commit();
                error = null;
            }
        }

        UserMessagingPlatform.post(new Runnable() {
            public void run() {
                listener.onConsentFormDismissed(error);
            }
        });
    }
}
