// Stand-in for LevelPlay's impression listener (com.unity3d.mediation.impression.LevelPlayImpressionDataListener).
package com.unity3d.mediation.impression;

public interface LevelPlayImpressionDataListener {
    void onImpressionSuccess(LevelPlayImpressionData data);
}
