package com.belrazo.sdk.common;

/**
 * The answer of a PreActionListener: handle(result) lets the waiting action go on (or not).
 */
public interface PreActionCallback<T> {

    void handle(T result);
}
