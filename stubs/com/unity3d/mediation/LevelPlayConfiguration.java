// Stand-in for the configuration LevelPlay hands over on a successful init (com.unity3d.mediation.LevelPlayConfiguration).
package com.unity3d.mediation;

public class LevelPlayConfiguration {
    private final String appKey;

    public LevelPlayConfiguration(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String toString() {
        return "LevelPlayConfiguration{appKey=" + appKey + "}";
    }
}
