/*
 * Stand-in for the ThinkingAnalytics SDK's configuration: the app's context, the project's app id
 * and the server URL that ThinkingAnalyticsSDK is created with (the stand-in sends nothing there).
 */
package cn.thinkingdata.android;

import android.content.Context;

public class TDConfig {
    final Context context;
    final String appId;
    final String serverUrl;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("TDConfig needs a context and an app id");
        }
        return new TDConfig(context, appId, serverUrl);
    }
}
