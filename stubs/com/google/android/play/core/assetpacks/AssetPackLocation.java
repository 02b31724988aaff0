// Stand-in for Play Asset Delivery's AssetPackLocation (Play Core): where an installed asset pack is kept.
// Storage method 0: the pack is stored as files in the folder b() names.
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {
    private final int storageMethod;
    private final String path;

    public AssetPackLocation(int storageMethod, String path) {
        this.storageMethod = storageMethod;
        this.path = path;
    }

    public int packStorageMethod() {
        return storageMethod;
    }

    // The pack's folder.
    public String b() {
        return path;
    }
}
