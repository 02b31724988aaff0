// Stand-in for LevelPlay's ad info (com.unity3d.mediation.LevelPlayAdInfo): the ad unit and its format.
package com.unity3d.mediation;

public class LevelPlayAdInfo {
    private final String adUnitId;
    private final String adFormat;

    public LevelPlayAdInfo(String adUnitId, String adFormat) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    @Override
    public String toString() {
        return "LevelPlayAdInfo{adUnitId=" + adUnitId + ", format=" + adFormat + "}";
    }
}
