package net.torleza.sdk;

public interface FlexGetPointListener {
    void onSuccess(String signature, int callKey);
    /**
     * Failure passes only a message, with no callKey.
     */
    void onFail(String error);
}
