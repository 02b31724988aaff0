package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native game's stand-in: routes the native methods of Ads.AdManager to NativeGame.
 */
@Implements(className = "Ads.AdManager")
public class ShadowAdManager {
    @Implementation
    protected static void jniCallbackAdEvent(String event, int value) {
        NativeGame.record("jniCallbackAdEvent", event, value);
    }
}
