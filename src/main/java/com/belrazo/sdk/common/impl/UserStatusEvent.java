/*
 * Immutable holder that pairs an event type code with the presence data it concerns.
 */
package com.belrazo.sdk.common.impl;

import app.callback.PresenceInteractor;

public class UserStatusEvent {
    /**
     * The only event type defined here; the constructor does not check eventType against it.
     */
    public static final int USER_STATUS_SUBSCRIBED = 0;

    private final int eventType;
    private final PresenceInteractor.PresenceData data;

    public UserStatusEvent(int eventType, PresenceInteractor.PresenceData data) {
        this.eventType = eventType;
        this.data = data;
    }

    public PresenceInteractor.PresenceData getData() {
        return data;
    }

    public int getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "UserStatusEvent{" +
                "eventType=" + eventType +
                ", data=" + data +
                '}';
    }
}
