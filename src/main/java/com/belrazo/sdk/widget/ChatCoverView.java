/*
 * Cover view that shows a chat's avatar or a user's cover by casting each SDK interface to its
 * implementation class and passing the inner object to CoverHelper.
 */
package com.belrazo.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

public class ChatCoverView extends MXCoverView {

    public ChatCoverView(Context context) {
        super(context);
    }

    public ChatCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The cast requires chat to be an MEPChatImpl, or it throws ClassCastException.
     */
    public void render(MEPChat chat) {
        CoverHelper.showBinderAvatar(this, ((MEPChatImpl) chat).getUserBinder2());
    }

    /**
     * User must be a UserImpl, or the cast throws ClassCastException.
     */
    public void render(User user) {
        CoverHelper.showUserCover(this, ((UserImpl) user).getUserObject(), false);
    }
}
