package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Category;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.DataMapper;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.KeyValue;
import app.binder.model.CallCategory;

import app.callback.Callback;

import config.AppConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.util.FeedMessageHelper;
import app.util.BinderUtil2;
import app.util.UserAvatarUtil;

public class ChatImpl implements Chat {
    /**
     * Uses the Chat interface's simple name, so log lines from this class are tagged "Chat" rather
     * than "ChatImpl".
     */
    private static final String TAG = Chat.class.getSimpleName();
    private final boolean individualChat;
    private final String chatId;
    private final String topic;
    private final boolean owner;
    private final long lastFeedTimeStamp;
    private final int unreadFeedCount;
    private final String lastFeedContent;
    private final User lastFeedMember;
    private final Category category;
    private final int openTodosCount;
    private final int assignToMeTodosCount;
    private final int totalTodosCount;
    private final boolean favorite;
    private final boolean mute;
    private final User ownerUser;
    private final long createdTime;
    private final long signFilesCount;
    private final long myTurnSignFilesCount;
    private final UserBinder userBinder;
    private final ChatMember individualPeerMember;
    private final boolean external;
    private final boolean accepted;
    /**
     * Binder revision at construction time; contentEquals compares this value and nothing else.
     */
    private long internalId;
    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Chat> CREATOR = new Parcelable.Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel source) {
            // Holds userBinder.getId() as written by writeToParcel, not the board id the
            // constructor stores in the chatId field.
            String chatId = source.readString();
            String objectId = source.readString();

            UserBinder userBinder = new UserBinder();
            userBinder.setId(chatId);
            userBinder.setObjectId(objectId);
            // Every other field of the restored chat is derived from this binder, which has only
            // the id and object id set.
            return new ChatImpl(userBinder);
        }

        @Override
        public Chat[] newArray(int size) {
            return new Chat[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    public ChatImpl(@NonNull UserBinder userBinder) {

        internalId = userBinder.getRevision();
        this.userBinder = userBinder;
        this.chatId = userBinder.getBoardId();
        this.individualChat = userBinder.isConversation();
        this.topic = BinderUtil2.getBinderDisplayName(userBinder);
        this.owner = userBinder.isOwner();
        // Falls back to the creation time when there is no positive last-feed timestamp; for
        // example, a timestamp of 0 with createdTime 1000 yields 1000.
        this.lastFeedTimeStamp =
                userBinder.getLastFeedTimestamp() > 0 ? userBinder.getLastFeedTimestamp()
                        : userBinder.getCreatedTime();
        this.unreadFeedCount = userBinder.getUnreadFeedCount();
        this.lastFeedContent = FeedMessageHelper.getLatestMessage(userBinder);
        this.lastFeedMember = DataMapper.getLastFeedMember(userBinder);
        this.category = DataMapper.getCategory(userBinder);
        this.totalTodosCount = userBinder.getTotalTodos();
        this.openTodosCount = userBinder.getTotalOpenTodos();
        this.assignToMeTodosCount = userBinder.getMemberInfo().getAssignToMeTodoCount();
        this.favorite = userBinder.isFavorite();
        // Any nonzero push notification level counts as muted; only level 0 is unmuted.
        this.mute = userBinder.getPushNotificationLevel() != 0;
        this.external = userBinder.isExternal();
        // Accepted only when the binder status is exactly 0; any other status reads as not
        // accepted.
        this.accepted = userBinder.getStatus() == 0;
        this.ownerUser = new UserImpl(userBinder.getMeetInfo());
        this.createdTime = userBinder.getCreatedTime();
        this.signFilesCount = userBinder.getBoardTotalSignatures();
        this.myTurnSignFilesCount = userBinder.getUserBoardWaitingSignatures();
        // Must run after userBinder is assigned, because findIndividualPeerMember reads that
        // field.
        individualPeerMember = findIndividualPeerMember();
    }

    @SuppressWarnings("WeakerAccess")
    private ChatMember findIndividualPeerMember() {
        ChatMember ret = null;
        if (userBinder.isConversation()) {
            if (userBinder.getTotalMembers() == 2) {
                List<BoardUser> members = userBinder.getMemberInfo().getMembers();
                if (members != null && !members.isEmpty()) {
                    for (BoardUser member : members) {
                        if (!member.isMyself()) {
                            ret = new ChatMemberImpl(member);
                            break;
                        }
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public boolean contentEquals(Chat chat) {
        // Compares revision snapshots rather than binders, so two wrappers built from binders with
        // equal revisions count as equal content; a Chat that is not a ChatImpl never matches.
        return (chat instanceof ChatImpl && this.internalId == ((ChatImpl) chat).internalId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ChatImpl chat = (ChatImpl) o;

        // Equality is delegated to the wrapped binder, matching hashCode, which also hashes only
        // the binder.
        return userBinder.equals(chat.userBinder);
    }

    @Override
    public void fetchCover(@NonNull final ApiCallback<String> apiCallback) {
        Log.i(TAG, "fetchCover() called with: apiCallback = {}", apiCallback);
        // Shared by both branches below. A non-empty path goes straight to apiCallback, an empty
        // one starts a second request, and errors are converted to SDK codes.
        EntityBase.PropertyListener listener = new EntityBase.PropertyListener() {

            @Override
            public void onCompleted(String what, final String result) {
                Log.i(TAG, "fetchCover() completed with result = {}", result);
                if (TextUtils.isEmpty(result)) {
                    // empty cover path: query the fallback source
                    AppConfig.getInstance().removeCallListener(new EntityBase.PropertyListener() {
                        @Override
                        public void onCompleted(String what, final String result) {
                            // Passes on whatever the second source returns, which may itself be
                            // empty.
                            apiCallback.onCompleted(result);
                        }

                        @Override
                        public void onProgress(String what, long bytesLoaded, long bytesTotal) {
                            // not interested here
                        }

                        @Override
                        public void onError(String what, final int error, final String message) {
                            // fall back to the empty cover path
                            apiCallback.onCompleted(result);
                        }
                    });
                } else {
                    apiCallback.onCompleted(result);
                }
            }

            @Override
            public void onProgress(String what, long bytesLoaded, long bytesTotal) {
                // not interested here
            }

            @Override
            public void onError(String what, final int error, final String message) {
                Log.e(TAG, "fetchCover() failed with errorCode = {}, error message = {}", error, message);

                // The message is derived from the converted SDK code; the binder's own message is
                // only logged.
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(error);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        };

        // Uses the same two-member conversation test as findIndividualPeerMember, so a one-to-one
        // chat uses the peer's avatar as its cover.
        if (getUserBinder().isConversation() && getUserBinder().getTotalMembers() == 2) {
            Log.i(TAG, "fetchCover() for 1-1 chat with 2 members");
            List<BoardUser> members = getUserBinder().getMemberInfo().getMembers();
            // If no member besides myself is in the list, the loop ends without making a request
            // and apiCallback is not called.
            for (BoardUser member : members) {
                if (!member.isMyself()) {
                    UserAvatarUtil.loadAvatarTertiary(member, listener);
                    return;
                }
            }
        } else {
            Log.i(TAG, "fetchCover() for 1-1 chat with 1 members or for chat");
            // Group chats and one-member conversations ask the binder for its own cover path.
            getUserBinder().updateCoverPath(listener);
        }
    }

    @Override
    public Map<String, String> getTags() {
        Log.i(TAG, "getTags() called.");

        // Builds a new map on every call, so callers can change it without affecting the binder.
        Map<String, String> map = new HashMap<>();
        for (KeyValue tag : userBinder.getTags()) {
            try {
                String key = tag.getName();
                // Strips the prefix: startsWith guarantees indexOf returns 0, so "API_color"
                // becomes "color". Names without the prefix are kept as they are. If both "API_x"
                // and "x" exist, the later tag overwrites the earlier one under "x".
                if (key != null && key.startsWith("API_")) {
                    key = key.substring(key.indexOf("API_") + 4);
                }
                String value = tag.getValue();
                // Tags with a null name or a null value are skipped.
                if (key != null && value != null) {
                    map.put(key, value);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        return map;
    }

    @Override
    public void markAsFavorite(boolean isFavorite, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "markAsFavorite() called with: isFavorite = {} apiCallback = {}", isFavorite, apiCallback);
        InteractorFactory factory = InteractorFactory.getInstance();
        // Favorite is set through the interactor's setAdmin call with the flag. The cached
        // favorite field keeps its old value until a new ChatImpl is built.
        factory.makeUserBindersInteractor().setAdmin(getUserBinder(), isFavorite, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "markAsFavorite() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int i, final String s) {
                Log.e(TAG, "markAsFavorite: onError() called with: errorCode = {}, message = {}", i, s);
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(i);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void markAsRead(@NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "markAsRead() called with: apiCallback = {}", apiCallback);
        // Only the binder is marked as read; this object's unreadFeedCount keeps its snapshot
        // value.
        getUserBinder().markAsRead3(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "markAsRead: success");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "markAsRead: onError() called with: errorCode = {}, message = {}", i, s);
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(i);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void moveToCategory(Category category, final ApiCallback<Void> callback) {
        // category must be non-null, because getName is called while logging, before the cast
        // below.
        Log.i(TAG, "moveChatTo() called with chat = {}, category = {},  callback = {}", getTopic(), category.getName(), callback);
        // Requires a CategoryImpl; any other Category implementation causes a ClassCastException
        // here.
        CallCategory userCategory = ((CategoryImpl) category).getUserCategory();
        InteractorFactory factory = InteractorFactory.getInstance();
        factory.makeUserCategoriesInteractor().shareWith(getUserBinder(), userCategory, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "moveToCategory() success.");
                callback.onCompleted(null);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "moveToCategory() failed with errorCode = {}, errorMessage = {}", i, s);
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(i);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Not part of the Chat interface. It makes the same setAdmin call as markAsFavorite and passes
     * the userBinder field directly.
     */
    public void setFavorite(final boolean favorite, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "setFavorite() called with favorite = {}, callback = {}.", favorite, apiCallback);
        InteractorFactory.getInstance().makeUserBindersInteractor().setAdmin(userBinder, favorite, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "setFavorite() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "setFavorite() success: errorCode = {}, message = {}", i, s);
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(i);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void setMute(final boolean mute, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(TAG, "setMute() called with mute = {}, callback = {}.", mute, apiCallback);
        // The cached mute field is not updated; isMute reflects the state at construction.
        InteractorFactory.getInstance().makeUserBindersInteractor().setMuted(userBinder, mute, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "setMute() success!");
                apiCallback.onCompleted(null);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "setMute() success: errorCode = {}, message = {}", i, s);
                int errorCode = ErrorCodeUtils.convertToSDKErrorCode(i);
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in CREATOR.createFromParcel: id, then object id.
        dest.writeString(userBinder.getId());
        dest.writeString(userBinder.getObjectId());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public int getAssignToMeTodosCount() {
        return assignToMeTodosCount;
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public ChatDetail getChatDetail() {
        // Builds a new detail object around this chat on each call.
        return new ChatDetailImpl(this);
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public String getId() {
        return chatId;
    }

    @Override
    public ChatMember getIndividualPeerMember() {
        return individualPeerMember;
    }

    @Override
    public String getLastFeedContent() {
        return lastFeedContent;
    }

    @Override
    public User getLastFeedMember() {
        return lastFeedMember;
    }

    @Override
    public long getLastFeedTimeStamp() {
        return lastFeedTimeStamp;
    }

    @Override
    public long getMyTurnSignFilesCount() {
        return myTurnSignFilesCount;
    }

    @Override
    public int getOpenTodosCount() {
        return openTodosCount;
    }

    @Override
    public User getOwner() {
        return ownerUser;
    }

    @Override
    public long getSignFilesCount() {
        return signFilesCount;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public int getTotalTodosCount() {
        return totalTodosCount;
    }

    @Override
    public int getUnreadFeedCount() {
        return unreadFeedCount;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userBinder);
    }

    @Override
    public boolean isAccepted() {
        return accepted;
    }

    public boolean isExternal() {
        return external;
    }

    @Override
    public boolean isFavorite() {
        return favorite;
    }

    @Override
    public boolean isIndividualChat() {
        return individualChat;
    }

    @Override
    public boolean isMute() {
        return mute;
    }

    @Override
    public String toString() {
        return "Chat{" +
                "mId='" + chatId + '\'' +
                ", mIsIndividualChat=" + individualChat +
                ", mTopic='" + topic + '\'' +
                ", mIsOwner=" + owner +
                ", mLastFeedTimeStamp=" + lastFeedTimeStamp +
                ", mUnreadFeedCount=" + unreadFeedCount +
                ", mLastFeedContent='" + lastFeedContent + '\'' +
                ", mLastFeedMember=" + lastFeedMember +
                ", mCategory=" + category +
                ", mOpenTodosCount=" + openTodosCount +
                ", mAssignToMeTodosCount=" + assignToMeTodosCount +
                '}';
    }
}
