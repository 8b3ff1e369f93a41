package com.belrazo.sdk.chat.repo;

import android.text.TextUtils;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.UserBinderInteractor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's chats, kept up to date.
 */
public interface ChatRepo extends BaseRepo<MEPChat> {

    void acceptChat(MEPChat chat, ApiCallback<Void> callback);

    void createGroupChat(String topic, ApiCallback<MEPChat> apiCallback);

    void declineChat(MEPChat chat, ApiCallback<Void> callback);

    void deleteOrLeaveChat(MEPChat chat, ApiCallback<Void> apiCallback);

    MEPChat getChatById(String id);

    void startIndividualChat(String userUniqueId, String userOrgId, ApiCallback<MEPChat> apiCallback);
}
