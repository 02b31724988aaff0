// Stand-in for Google's User Messaging Platform (UMP) FormError: the error a consent info update,
// a form load or a form show reports. See UserMessagingPlatform.java for what the stand-in does.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FormError " + errorCode + ": " + message;
    }
}
