package net.torleza.sdk;

public interface FlexGetPointListener {
    void onSuccess(String rewardKey, int points);
    /**
     * Failure passes only the error code, with no points.
     */
    void onFail(String errorCode);
}
