// Stand-in for Play Asset Delivery's AssetPackState (Play Core): one pack's download state as the
// replacement manager (AssetPackManager) reports it.
// Status: 0 unknown, 1 pending, 2 downloading, 3 transferring, 4 completed, 5 failed, 6 canceled,
// 7 waiting for Wi-Fi, 8 not installed, 9 requires user confirmation. Error code 0: no error, else negative.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public AssetPackState(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }
}
