// Stand-in for Play Asset Delivery's AssetPackManagerFactory (Play Core): gives the replacement
// manager AssetPackManager (its settings are described there), one per call.
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {
    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context.getApplicationContext());
    }
}
