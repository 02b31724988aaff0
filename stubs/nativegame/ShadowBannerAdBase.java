package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native game's stand-in: routes the native methods of adcore.BannerAdBase to NativeGame.
 */
@Implements(className = "adcore.BannerAdBase")
public class ShadowBannerAdBase {
    @Implementation
    protected static void jniCallbackBannerEvent(boolean shown, float heightPx) {
        NativeGame.record("jniCallbackBannerEvent", shown, heightPx);
    }
}
