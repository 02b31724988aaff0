package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Part of the native game's stand-in: routes the native methods of org.cocos2dx.cpp.AppActivity to NativeGame (an
 * Activity's shadow extends ShadowActivity).
 */
@Implements(className = "org.cocos2dx.cpp.AppActivity")
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void jniCallbackBillingEvent(String event, String productID, int responseCode, String[] purchases) {
        NativeGame.record("jniCallbackBillingEvent", event, productID, responseCode, purchases);
    }
}
