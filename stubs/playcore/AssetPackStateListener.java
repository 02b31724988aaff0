// Stand-in for Play Asset Delivery's AssetPackStateListener (Play Core), under the package the
// program imports: told each state change of a pack the manager downloads.
package playcore;

import com.google.android.play.core.assetpacks.AssetPackState;

public interface AssetPackStateListener {
    void onStateUpdate(AssetPackState state);
}
