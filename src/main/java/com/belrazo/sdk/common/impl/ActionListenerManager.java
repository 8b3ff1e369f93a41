/*
 * Keeps one process-wide registry of arbitrary objects, such as listeners and controllers, keyed
 * by a pair of tags. Callers reach the single instance through getInstance. They then store, look
 * up and drop objects using the same tab tag and tag pair, which buildKey joins into one string
 * key. The backing map is a ConcurrentHashMap, so single puts, gets and removes may come from
 * different threads.
 */
package com.belrazo.sdk.common.impl;

import android.text.TextUtils;

import app.util.UrlUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class ActionListenerManager {
    public static final String TAG_MEET_SESSION_CONTROLLER = "MeetSessionController";
    public static final String TAG_MEET_SESSION = "MeetSession";
    public static final String TAG_MEET_INFO_CONTROLLER = "MeetInfoController";
    public static final String TAG_MEET_EDIT_LISTENER = "MeetEditListener";
    public static final String TAG_MEET_VIEW_LISTENER = "MeetViewListener";
    public static final String TAG_MEET_JOIN_LISTENER = "MeetJoinListener";
    /**
     * Holds the same string as TAG_MEET_SESSION_CONTROLLER, so both constants address one registry
     * slot.
     */
    public static final String TAG_MEET_CONTROLLER = "MeetSessionController";
    public static final String TAG_MEET_RING_CONTROLLER = "MeetRingController";
    public static final String TAG_CHAT_CONTROLLER = "ChatController";
    public static final String TAG_CHAT_SEARCH_CONTROLLER = "ChatSearchController";
    public static final String TAG_CHAT_SETTINGS_CONTROLLER = "ChatSettingsController";
    public static final String TAG_CALL_TAP_LISTENER = "CallTapListener";
    public static final String TAG_TODO_CONTROLLER = "TodoController";
    public static final String TAG_MENTIONS_CONTROLLER = "MentionsController";
    public static final String TAG_GLOBAL_SEARCH_CONTROLLER = "GlobalSearchController";
    public static final String TAG_MY_TODOS_CONTROLLER = "MyTodosController";
    public static final String TAG_MYFAVORITES_CONTROLLER = "MyFavoritesController";
    public static final String TAG_CONTACT_CONTROLLER = "ContactController";
    public static final String TAG_USER_PROFILE_CONTROLLER = "UserProfileController";
    private static ActionListenerManager instance = null;
    /**
     * Maps combined tag keys to stored objects; it is created once, in the private constructor.
     */
    private ConcurrentHashMap<String, Object> listeners;


    private ActionListenerManager() {
        if (this.listeners == null) {
            this.listeners = new ConcurrentHashMap();
        }

    }

    /**
     * Creates the instance lazily under a class-level lock, so concurrent first calls still share
     * one registry.
     */
    public static ActionListenerManager getInstance() {
        synchronized (ActionListenerManager.class) {
            if (instance == null) {
                instance = new ActionListenerManager();
            }
            return instance;
        }
    }

    /**
     * Returns null when nothing is stored under the combined key.
     */
    public Object getObject(String tabTag, String tag) {
        String key = this.buildKey(tabTag, tag);
        if (this.listeners.containsKey(key)) {
            return this.listeners.get(key);
        } else {
            return null;
        }
    }

    /**
     * Ignores a null object or an empty combined key without reporting it; an existing entry under
     * the same key is replaced.
     */
    public void putObject(String tabTag, String tag, Object obj) {
        String key = this.buildKey(tabTag, tag);
        if (!TextUtils.isEmpty(key) && obj != null) {
            this.listeners.put(key, obj);
        }

    }

    /**
     * Removing a key that is absent does nothing.
     */
    public void removeObject(String tabTag, String tag) {
        String key = this.buildKey(tabTag, tag);
        if (this.listeners.containsKey(key)) {
            this.listeners.remove(key);
        }
    }

    /**
     * Joins the two normalized tags with no separator, so different pairs whose pieces concatenate
     * to the same text, such as ("ab", "c") and ("a", "bc"), share one slot.
     */
    private String buildKey(String tabTag, String tag) {
        return UrlUtils.emptyIfBlank(tabTag) + UrlUtils.emptyIfBlank(tag);
    }
}
