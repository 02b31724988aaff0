// Stand-in for Play Asset Delivery's AssetPackStateListener (Play Core): told each state change of a
// pack the manager downloads.
package com.google.android.play.core.assetpacks;

public interface AssetPackStateListener {
    void onStateUpdate(AssetPackState state);
}
