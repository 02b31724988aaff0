/*
 * Passes a consent choice to the MBridge SDK: 1 sets status 1, 2 sets status 0, and any other
 * value changes nothing.
 */
package app.ads;

import com.mbridge.msdk.out.MBridgeSDKFactory;

import org.cocos2dx.cpp.AppActivity;

public abstract class MintegralConsent {
    public static void setConsent(int consentStatus) {
        if (consentStatus == 1) {
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(AppActivity.sharedInstance(), 1);

        } else if (consentStatus == 2) {
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(AppActivity.sharedInstance(), 0);
        }
    }
}
