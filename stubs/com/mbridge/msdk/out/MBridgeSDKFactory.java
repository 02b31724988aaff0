// Stand-in for Mintegral's SDK factory (com.mbridge.msdk.out.MBridgeSDKFactory) and the SDK object it
// gives: the SDK keeps the consent status given, so a caller can read it.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sdk = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }

    public static class MBridgeSDK {
        private volatile Integer consentStatus = null;

        public void setConsentStatus(Context context, int status) {
            consentStatus = status;
        }

        /** The status last given, null when none was. */
        public Integer getConsentStatus() {
            return consentStatus;
        }
    }
}
