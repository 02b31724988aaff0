// Stand-in for LevelPlay's ad error (com.unity3d.mediation.LevelPlayAdError): the ad unit, a code and a message.
package com.unity3d.mediation;

public class LevelPlayAdError {
    private final String adUnitId;
    private final int errorCode;
    private final String errorMessage;

    public LevelPlayAdError(String adUnitId, int errorCode, String errorMessage) {
        this.adUnitId = adUnitId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "LevelPlayAdError{adUnitId=" + adUnitId + ", code=" + errorCode + ", message=" + errorMessage + "}";
    }
}
