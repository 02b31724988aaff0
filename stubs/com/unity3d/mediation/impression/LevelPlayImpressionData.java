// Stand-in for LevelPlay's impression data (com.unity3d.mediation.impression.LevelPlayImpressionData): the shown ad's info.
package com.unity3d.mediation.impression;

import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayImpressionData {
    private final LevelPlayAdInfo adInfo;

    public LevelPlayImpressionData(LevelPlayAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    @Override
    public String toString() {
        return "LevelPlayImpressionData{" + adInfo + "}";
    }
}
