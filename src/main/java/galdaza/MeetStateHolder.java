/*
 * Holds meet-wide state objects in one lazily created instance that callers reach through static
 * getters. Only setListener and setBindingPair assign fields here, and getSettingsHolder fills its
 * own field from MeetSettingsHolder's shared instance on first use. Every other getter returns its
 * field's current value: null for object fields that are never assigned, and false for running and
 * recording.
 */
package galdaza;

import android.view.View;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;

/**
 * All of Feature configuration
 */

public class MeetStateHolder {

    private MeetSettingsHolder settingsHolder;
    private BelrazoState belrazoState;
    private PolicyState state;
    private SessionState sessionState;
    private MeetState meetState;
    private LayoutConfig layout;
    private MeetLinks meetLinks;
    private BundleListener callback;
    private MeetListener listener;
    private AccessPolicy policy;
    private SessionPair bindingPair;
    private FeatureState featureState;
    /**
     * Defaults to SYSTEM.
     */
    private ScreenSize screenSize = ScreenSize.SYSTEM;
    private boolean paused = false;
    private boolean enabled = true;
    private View.OnClickListener clickListener = null;

    private static MeetStateHolder instance;

    /**
     * Protected, so instances come from getInstance or a subclass.
     */
    protected MeetStateHolder() {
        meetLinks = null;
    }

    /**
     * The first call copies MeetSettingsHolder's shared instance into the field, and later calls
     * return that same holder.
     */
    public static MeetSettingsHolder getSettingsHolder() {
        if (getInstance().settingsHolder == null) {
            getInstance().settingsHolder = MeetSettingsHolder.getInstance();
        }
        return getInstance().settingsHolder;
    }

    protected static MeetStateHolder getInstance() {
        if (instance == null) {
            instance = new MeetStateHolder();
        }
        return instance;
    }

    public static BelrazoState getBelrazoState() {
        return getInstance().belrazoState;
    }

    public static MeetState getMeetState() {
        return getInstance().meetState;
    }

    public static MeetLinks getMeetLinks() {
        return getInstance().meetLinks;
    }

    public static FeatureState getFeatureState() {
        return getInstance().featureState;
    }

    /**
     * Returns the PolicyState stored in the field named state.
     */
    public static PolicyState getRoomState() {
        return getInstance().state;
    }

    public static SessionState getSessionState() {
        return getInstance().sessionState;
    }

    public static BundleListener getCallback() {
        return getInstance().callback;
    }

    public static AccessPolicy getPolicy() {
        return getInstance().policy;
    }

    public static MeetListener getListener() {
        return getInstance().listener;
    }

    public static LayoutConfig getLayout() {
        return getInstance().layout;
    }

    /**
     * Stays false unless running is assigned; no setter exists here.
     */
    public static boolean isRunning() {
        return getInstance().running;
    }

    public static boolean isRecording() {
        return getInstance().recording;
    }

    private boolean running;
    private boolean recording;

    /**
     * Each call replaces the stored pair with a new SessionPair holding the given objects as
     * passed.
     */
    public static void setBindingPair(Binder2 user, BinderFolder binder) {
        getInstance().bindingPair = new SessionPair(user, binder);
    }

    public static void setListener(MeetListener listener) {
        getInstance().listener = listener;
    }

    /**
     * A plain pair with package-visible fields and no behaviour.
     */
    public static class SessionPair {

        Binder2 user;
        BinderFolder binder;

        public SessionPair(Binder2 r, BinderFolder b) {
            user = r;
            binder = b;
        }

    }

    public enum ScreenSize {
        SMALL, NORMAL, LARGE, EXTRALARGE, SYSTEM;

    }

}
