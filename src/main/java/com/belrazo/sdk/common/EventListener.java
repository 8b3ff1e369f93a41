package com.belrazo.sdk.common;

/**
 * Told of an SDK event, with the event's data.
 */
public interface EventListener<T> {

    void onEvent(T data);
}
