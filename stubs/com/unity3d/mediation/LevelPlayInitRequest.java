// Stand-in for LevelPlay's init request (com.unity3d.mediation.LevelPlayInitRequest): it carries the app key.
package com.unity3d.mediation;

/**
 * Only the app key; LevelPlay's builder also takes userId.
 */
public class LevelPlayInitRequest {
    private final String appKey;

    private LevelPlayInitRequest(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(appKey);
        }
    }
}
