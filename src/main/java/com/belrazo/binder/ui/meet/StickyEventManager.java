/*
 * Wraps the default EventBus: postSticky and removeSticky register and unregister subscriber
 * objects while tracking the ones registered here, postEvent posts any object, and the nested
 * classes are event payloads carrying an int type plus untyped fields.
 */
package com.belrazo.binder.ui.meet;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import app.binder.model.RosterParticipant;

public final class StickyEventManager {
    private static final EventBus eventBus = EventBus.getDefault();
    /**
     * Objects registered through postSticky; removeSticky unregisters only objects found here, so
     * subscribers registered elsewhere are left alone.
     */
    private static ArrayList<Object> stickyEvents = new ArrayList<>();

    public static void postSticky(Object paramObject) {
        if (!stickyEvents.contains(paramObject) && !getEventBus().isRegistered(paramObject)) {
            getEventBus().register(paramObject);
            stickyEvents.add(paramObject);
        }
    }

    public static void removeSticky(Object paramObject) {
        if (stickyEvents.contains(paramObject)) {
            getEventBus().unregister(paramObject);
            stickyEvents.remove(paramObject);
        }
    }

    private static EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Delivered to subscribers whose parameter type matches the event's class.
     */
    public static void postEvent(Object o) {
        getEventBus().post(o);
    }

    /**
     * Event with no parameter
     */
    public static class EmptyEvent extends BaseEvent {
        public EmptyEvent(int event) {
            super(event);
        }
    }

    /**
     * Event with object parameter
     */
    public static class ObjectEvent extends BaseEvent {
        public Object value;

        public ObjectEvent(int event) {
            super(event);
        }
    }

    public static class FlagEvent extends BaseEvent {
        public FlagEvent(int event) {
            super(event);
        }
    }

    /**
     * Event with one parameter
     */
    public static class ValueEvent extends BaseEvent {
        public Object value;

        public ValueEvent(int event) {
            super(event);
        }
    }

    /**
     * Event with two parameters
     */
    public static class PairEvent extends BaseEvent {
        public Object first;
        public Object second;

        protected PairEvent(int event) {
            super(event);
        }
    }

    /**
     * Event with four parameters
     */
    public static class QuadEvent extends BaseEvent {
        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public QuadEvent(int event) {
            super(event);
        }
    }

    /**
     * Event with one parameter
     */
    public static class DataEvent extends BaseEvent {
        public Object value;

        public DataEvent(int event) {
            super(event);
        }
    }

    public static class BinderPageEvent extends BaseEvent {
        public RosterParticipant page;
        public Object extra;

        public BinderPageEvent(int event) {
            super(event);
        }
    }

    /**
     * Base event holding an integer event id and optional data
     */
    private static class BaseEvent {
        /**
         * Fixed at construction; the data slot is separate from the public fields that subclasses
         * add.
         */
        private int type;
        private Object data;

        protected BaseEvent(int eventId) {
            this.type = eventId;
        }

        public int getType() {
            return this.type;
        }

        public Object getData() {
            return this.data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }
}
