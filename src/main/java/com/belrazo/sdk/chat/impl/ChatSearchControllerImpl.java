/*
 * Builds a global search screen scoped to one chat's binder. The controller registers itself with
 * the shared ActionListenerManager under the chat id when constructed, and cleanup() removes that
 * registration.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class ChatSearchControllerImpl extends BaseSearchControllerImpl {

    private final Chat chat;

    public ChatSearchControllerImpl(Chat chat) {
        this.chat = chat;
        // Paired with the removal in cleanup(): both use the chat id and the same key string, so a
        // change to one must be made to the other.
        ActionListenerManager.getInstance().putObject(chat.getId(), "ChatSearchController", this);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        ActionListenerManager.getInstance().removeObject(chat.getId(), "ChatSearchController");
    }

    @Override
    public Fragment createSearchFragment() {
        // The cast requires the Chat to be a ChatImpl; any other Chat implementation throws
        // ClassCastException here.
        UserBinder binder = ((ChatImpl) chat).getUserBinder();
        Bundle args = new Bundle();
        EntityVO vo = new BinderObjectVO();
        vo.setItemId("");
        vo.setObjectId(binder.getBoardId());
        Parcelable parcelable = Parcels.wrap(vo);
        // Parceler wraps the VO so it can travel in the Bundle under the "entity" key, with the
        // binder's board id as its object id.
        args.putParcelable("entity", parcelable);

        Fragment globalSearchFragment =  new GlobalSearchFragment();
        globalSearchFragment.setArguments(args);
        return globalSearchFragment;
    }

    public Chat getChat() {
        return chat;
    }
}
