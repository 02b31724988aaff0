package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native game's stand-in: routes the native methods of Analysis.Firebase.FirebaseConfig to NativeGame.
 */
@Implements(className = "Analysis.Firebase.FirebaseConfig")
public class ShadowFirebaseConfig {
    @Implementation
    protected static void jniFirebaseConfigUpdateCompleted(boolean cfgInfoUpdated) {
        NativeGame.record("jniFirebaseConfigUpdateCompleted", cfgInfoUpdated);
    }
}
