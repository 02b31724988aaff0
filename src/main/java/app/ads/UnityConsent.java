/*
 * Writes a consent choice into the Unity Ads metadata key gdpr.consent, true for 1 and false for
 * 2, and commits it at once; any other value writes nothing.
 */
package app.ads;

import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.cpp.AppActivity;

public abstract class UnityConsent {
    public static void setConsent(int consentStatus) {
        if (consentStatus == 1) {
            MetaData metaData = new MetaData(AppActivity.sharedInstance());

            metaData.set("gdpr.consent", true);
            metaData.commit();

        } else if (consentStatus == 2) {
            MetaData metaData = new MetaData(AppActivity.sharedInstance());

            metaData.set("gdpr.consent", false);
            metaData.commit();
        }
    }
}
