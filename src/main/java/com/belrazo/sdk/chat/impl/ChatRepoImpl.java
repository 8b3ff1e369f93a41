package com.belrazo.sdk.chat.impl;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.repo.ChatRepo;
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

public class ChatRepoImpl implements ChatRepo {

    private static final String logTag = ChatRepoImpl.class.getSimpleName();

    private UserBinderInteractor userBindersInteractor;

    @Override
    public void acceptChat(@NonNull MEPChat chat, final ApiCallback<Void> callback) {
        Log.i(logTag, "acceptChat() called with chat = {}. callback = {}", chat.getId(), callback);
        UserBinder userBinder = ((MEPChatImpl) chat).getUserBinder2();
        if (userBinder != null) {
            InteractorFactory.getInstance().makeUserBindersInteractor().resendInvite(userBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(logTag, "acceptChat() success!");
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "acceptChat() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);

                    callback.onError(MepClientInternal.mapMepErrorCode(errorCode), message);
                }
            });
        }
    }

    @Override
    public void cleanup() {
        if (userBindersInteractor != null) {
            userBindersInteractor.clearUserBinders();
            userBindersInteractor = null;
        }
    }

    @Override
    public void createGroupChat(@Nullable String topic, final ApiCallback<MEPChat> apiCallback) {
        Log.i(logTag, "createGroupChat() called with: topic = {}, apiCallback = {}", topic, apiCallback);
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinderById(topic, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                ChatImpl chat = new ChatImpl(userBinder);
                Log.i(logTag, "createGroupChat: success with chat = {}", chat);
                MEPChat mepChat = new MEPChatImpl(chat);
                apiCallback.onCompleted(mepChat);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "createGroupChat: onError() called with: errorCode = {}, message = {}", errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(MepClientInternal.mapMepErrorCode(errorCode), message);
            }
        });
    }

    @Override
    public void declineChat(@NonNull MEPChat chat, final ApiCallback<Void> callback) {
        Log.i(logTag, "declineChat() called with chat = {}. callback = {}", chat.getId(), callback);
        UserBinder userBinder = ((MEPChatImpl) chat).getUserBinder2();
        if (userBinder != null) {
            InteractorFactory.getInstance().makeUserBindersInteractor().removeUserBinder(userBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(logTag, "declineChat() success!");
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "declineChat() failed with errorCode = {}, errorMessage = {}", errorCode, message);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);

                    callback.onError(MepClientInternal.mapMepErrorCode(errorCode), message);
                }
            });
        }
    }

    @Override
    public void deleteOrLeaveChat(@NonNull MEPChat chat, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "deleteOrLeaveChat() called with: chat = {}, apiCallback = {}", chat, apiCallback);
        UserBinder userBinder = ((MEPChatImpl) chat).getUserBinder2();
        if (userBinder != null) {
            InteractorFactory.getInstance().makeUserBindersInteractor().blockUser(userBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(logTag, "deleteOrLeaveChat: success");
                    apiCallback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(logTag, "deleteOrLeaveChat: onError() called with: errorCode = {}, message = {}", errorCode, message);
                    errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                    message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                    apiCallback.onError(MepClientInternal.mapMepErrorCode(errorCode), message);
                }
            });
        }
    }

    @Override
    public @Nullable
    MEPChat getChatById(@NonNull String id) {
        UserBinder userBinder = UserBinderUtils.getUserBinder(id);
        if (userBinder == null) {
            return null;
        } else {
            return new MEPChatImpl(new ChatImpl(userBinder));
        }
    }

    @Override
    public @NonNull
    List<MEPChat> getList() {
        Log.i(logTag, "getChats() called");
        List<MEPChat> chats = new ArrayList<>();
        for (UserBinder userBinder : UserBinderUtils.getAllUserBinders()) {
            if (userBinder != null && !userBinder.isMeet()) {
                chats.add(new MEPChatImpl(new ChatImpl(userBinder)));
            }
        }
        Log.i(logTag, "getChats() returned: " + chats);
        return chats;
    }

    @Override
    public void setOnChangedListener(BaseRepo.OnRepoChangedListener<MEPChat> listener) {
        Log.i(logTag, "setOnChangedListener() called with: OnRepoChangedListener = {}",
                listener);
        if (listener != null) {
            if (userBindersInteractor == null) {
                userBindersInteractor = InteractorFactory.getInstance().makeUserBindersInteractor();
            }
            userBindersInteractor.addListener(new UserBinderInteractor.UserBinderListener() {
                @Override
                public void onUserBindersAdded(List<UserBinder> userBinders) {
                    List<MEPChat> mepChats = new ArrayList<>();

                    for (UserBinder userBinder : userBinders) {
                        if (!userBinder.isMeet()) {
                            mepChats.add(new MEPChatImpl(new ChatImpl(userBinder)));
                        }
                    }

                    if (mepChats.size() > 0) {
                        listener.onCreated(mepChats);
                    }
                }

                @Override
                public void onUserBindersUpdated(List<UserBinder> userBinders) {
                    List<MEPChat> mepChats = new ArrayList<>();

                    for (UserBinder userBinder : userBinders) {
                        if (!userBinder.isMeet()) {
                            mepChats.add(new MEPChatImpl(new ChatImpl(userBinder)));
                        }
                    }

                    if (mepChats.size() > 0) {
                        listener.onUpdated(mepChats);
                    }
                }

                @Override
                public void onUserBindersRemoved(List<UserBinder> userBinders) {
                    List<MEPChat> mepChats = new ArrayList<>();

                    for (UserBinder userBinder : userBinders) {
                        if (!userBinder.isMeet()) {
                            mepChats.add(new MEPChatImpl(new ChatImpl(userBinder)));
                        }
                    }

                    if (mepChats.size() > 0) {
                        listener.onDeleted(mepChats);
                    }
                }
            });
            userBindersInteractor.fetchAllUserBinders(false, null);
        } else if (userBindersInteractor != null) {
            userBindersInteractor.clearUserBinders();
        }
    }

    @Override
    public void startIndividualChat(@NonNull String userUniqueId, @NonNull String userOrgId, final ApiCallback<MEPChat> apiCallback) {
        Log.i(logTag, "startIndividualChat() called with: uniqueId = {}, orgId = {}, apiCallback = {}", userUniqueId, userOrgId, apiCallback);

        BinderController binderController = InteractorFactory.getInstance()
                .makeMyProfileInteractor();
        String myUniqueId = binderController.getBinderInfo().getUniqueId();
        String myOrgId = binderController.getOrgId();

        final InviteesVO invitees = new InviteesVO();
        Map<String, List<String>> inviteeExternals = new HashMap<String, List<String>>();
        List<String> externalList = new ArrayList<String>();
        List<String> uniqueIdList = new ArrayList<String>();

        if (!TextUtils.isEmpty(userOrgId)) {
            externalList.add(userUniqueId);
            inviteeExternals.put(userOrgId, externalList);
        } else {
            uniqueIdList.add(userUniqueId);
        }

        if (!TextUtils.isEmpty(myOrgId)) {
            if (TextUtils.equals(userOrgId, myOrgId)) {
                externalList.add(myUniqueId);
                inviteeExternals.put(myOrgId, externalList);
            } else {
                List<String> myExternalList = new ArrayList<String>();
                myExternalList.add(myUniqueId);
                inviteeExternals.put(myOrgId, myExternalList);
            }
        } else {
            uniqueIdList.add(myUniqueId);
        }

        if (!inviteeExternals.isEmpty()) {
            invitees.setInviteeExternals(inviteeExternals);
        }

        if (!uniqueIdList.isEmpty()) {
            invitees.setUniqueIds(uniqueIdList);
        }

        InteractorFactory.getInstance().makeUserBindersInteractor().fetchInvitees(invitees, new Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> userBinders) {
                if (!userBinders.isEmpty()) {
                    UserBinder userBinder = userBinders.get(0);
                    ChatImpl chat = new ChatImpl(userBinder);
                    Log.i(logTag, "startIndividualChat: success with chat = {}", chat);

                    MEPChat mepChat = new MEPChatImpl(chat);
                    apiCallback.onCompleted(mepChat);
                } else {
                    InteractorFactory.getInstance().makeUserBindersInteractor().createFromInvitees(invitees, false, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            ChatImpl chat = new ChatImpl(userBinder);
                            Log.i(logTag, "startIndividualChat: success with chat = {}", chat);
                            MEPChat mepChat = new MEPChatImpl(chat);
                            apiCallback.onCompleted(mepChat);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(logTag, "startIndividualChat: onError() called with: errorCode = {}, message = {}", errorCode, message);
                            errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                            message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                            apiCallback.onError(MepClientInternal.mapMepErrorCode(errorCode), message);
                        }
                    });
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(logTag, "startIndividualChat: retrieveConversations onError() called with: errorCode = {}, message = {}", errorCode, message);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                message = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(MepClientInternal.mapMepErrorCode(errorCode), message);
            }
        });
    }

}
