/*
 * Records each asset callback with its arguments in NativeGame instead of handing it to the native
 * game.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the native game's stand-in: routes the native methods of IxriDor.BCAssetManager to NativeGame.
 */
@Implements(className = "IxriDor.BCAssetManager")
public class ShadowBCAssetManager {
    @Implementation
    protected static void jniCallbackAssetDidLoadInfo(String packName, long totalBytes, long bytesDownloaded) {
        NativeGame.record("jniCallbackAssetDidLoadInfo", packName, totalBytes, bytesDownloaded);
    }

    @Implementation
    protected static void jniCallbackAssetUpdated(String packName, int status, long totalBytes, long bytesDownloaded, int errorCode, String errorMessage) {
        NativeGame.record("jniCallbackAssetUpdated", packName, status, totalBytes, bytesDownloaded, errorCode, errorMessage);
    }

    @Implementation
    protected static void jniCallbackAssetCompleted(String packName, String filePath, int status, long totalBytes, long bytesDownloaded) {
        NativeGame.record("jniCallbackAssetCompleted", packName, filePath, status, totalBytes, bytesDownloaded);
    }
}
