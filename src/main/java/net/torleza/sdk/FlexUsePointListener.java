package net.torleza.sdk;

public interface FlexUsePointListener {
    void onSuccess(String discountType, String extraData, int callKey, int usedPoint, int balance);
    /**
     * Unlike FlexGetPointListener, failure here still reports callKey and extraData.
     */
    void onFail(String error, int callKey, String extraData);
}
