package com.belrazo.sdk.common;

/**
 * Result of an SDK call: onCompleted with the result, or onError with the error code and message.
 */
public interface ApiCallback<T> {

    void onCompleted(T result);

    void onError(int errorCode, String errorMsg);
}
