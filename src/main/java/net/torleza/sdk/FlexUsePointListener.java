package net.torleza.sdk;

public interface FlexUsePointListener {
    void onSuccess(String userKey, String itemId, int pointEach, int count, int total);
    /**
     * Unlike FlexGetPointListener, failure here still reports the item id and count.
     */
    void onFail(String itemId, int count, String errorCode);
}
