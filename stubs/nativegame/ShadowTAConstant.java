package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native game's stand-in: routes the native methods of Analysis.ThinkingAnalytics.TAConstant to NativeGame.
 */
@Implements(className = "Analysis.ThinkingAnalytics.TAConstant")
public class ShadowTAConstant {
    /** The channel comes from the setting game.channel (a number; 0 when unset). */
    @Implementation
    protected static int jniGetChannel() {
        int channel = Integer.getInteger("game.channel", 0);
        NativeGame.record("jniGetChannel", channel);
        return channel;
    }
}
