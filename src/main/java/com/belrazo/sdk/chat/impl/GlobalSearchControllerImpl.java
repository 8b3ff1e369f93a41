/*
 * Global search controller that registers itself with ActionListenerManager under the key
 * "GlobalSearchController" when built and removes that entry in cleanup. It makes a new search
 * fragment on each request and holds a create-chat listener that other code can read through the
 * getter.
 */
package com.belrazo.sdk.chat.impl;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.sdk.chat.controller.GlobalSearchController;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

/**
 * Implementation of {@link GlobalSearchController}
 */
public class GlobalSearchControllerImpl extends BaseSearchControllerImpl implements GlobalSearchController {
    private static final String logTag = "GlobalSearchControllerImpl";

    private EventListener<String[]> onCreateChatListener;

    public GlobalSearchControllerImpl() {
        // The key must match the one in cleanup, or the entry stays behind.
        ActionListenerManager.getInstance().putObject(null, "GlobalSearchController", this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Cleared after the base cleanup so the stored listener is not kept alive.
        setOnCreateChatListener(null);
        ActionListenerManager.getInstance().removeObject(null, "GlobalSearchController");
    }

    @Override
    public Fragment createSearchFragment() {
        Log.i(logTag, "createGlobalSearchFragment() called");
        Fragment fragment;
        // Each call returns a new fragment; none is cached.
        fragment = GlobalSearchFragment.newInstance();
        Log.i(logTag, "createGlobalSearchFragment() returned: " + fragment);
        return fragment;
    }

    public EventListener<String[]> getOnCreateChatListener() {
        return onCreateChatListener;
    }

    public void setOnCreateChatListener(EventListener<String[]> onCreateChatListener) {
        this.onCreateChatListener = onCreateChatListener;
    }

}
