/*
 * Creates, syncs and deletes local boards by sending typed ApiRequests through the SDK's
 * createBinder call, each with a fresh random request id. The create and sync paths share
 * sendLocalBoardRequest, which reports the board_id from a successful response or the error code
 * and message. Syncing first looks up the board and reuses an existing chat with the other member
 * when the caches hold one. It may also apply default notification settings before the request
 * finally goes out. Sync and delete throw on an empty board id.
 */
package app.board.helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import meeting.sdk.BinderSdk;

import java.util.List;
import java.util.UUID;

public class LocalBoardUtils {
    /**
     * Sends CREATE_LOCAL_BOARD flagged is_acd, with the given name and with resourceId as
     * routing_channel; the new board id arrives through the callback.
     */
    public static void createACDBoard(Callback<String> callback, final String boardName, final long resourceId) {
        ApiRequest request = new ApiRequest("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("is_acd", true);
        request.addParam("name", boardName);
        request.addParam("routing_channel", resourceId);
        Log.d("LocalBoardUtils", "createACDBoard(), request={}", request);
        sendLocalBoardRequest(request, callback);
    }

    public static void createLocalBoardForUser(@NonNull UserBase user, Callback<String> responseCallback) {
        // A UserRelation peer produces a relation board and any other UserBase a direct
        // conversation, so exactly one of the two flags is set on this path.
        boolean isRelationConversation = user instanceof UserRelation;
        boolean isDirectConversation = !isRelationConversation;
        createLocalBoard(user, isRelationConversation, isDirectConversation, responseCallback);
    }

    /**
     * If both flags are true the relation flag wins, and if both are false the request carries
     * neither. A null user returns after a warning without ever calling responseCallback.
     */
    public static void createLocalBoard(@NonNull UserBase user, boolean isRelationConversation, boolean isDirectConversation, Callback<String> responseCallback) {
        if (user == null) {
            Log.w("LocalBoardUtils", "createLocalBoard: no peer user!");
            return;
        }

        Log.d("LocalBoardUtils", "createLocalBoard: isRelationConversation={}, isDirectConversation={}",
                isRelationConversation, isDirectConversation);

        ApiRequest request = new ApiRequest("CREATE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());

        request.addParam("peer_user_id", user.getUserId());
        if (isRelationConversation) {
            request.addParam("is_relation", true);
        } else if (isDirectConversation) {
            request.addParam("is_conversation", true);
        }

        // is_external mirrors the peer's admin type. The fixed settings turn off direct invites
        // and email, and the option suppresses the invite feed entry.
        request.addParam("is_external", user.isAdminType());
        request.addParam("invite_directly", false);
        request.addParam("email_off", true);
        request.addOption("supress_invite_feed", true);

        Log.d("LocalBoardUtils", "createLocalBoard(), request={}", request);
        sendLocalBoardRequest(request, responseCallback);
    }

    public static void syncLocalBoard(@NonNull String boardId, Callback<String> responseCallback) {
        if (TextUtils.isEmpty(boardId)) {
            throw new IllegalArgumentException("No board id!");
        }

        ApiRequest request = new ApiRequest("SYNC_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(boardId);

        // Each completion and error path below ends in finish, so the sync request is still sent
        // when the lookup or the notification step fails.
        Runnable finish = () -> syncLocalBoardRequest(request, responseCallback);
        UserBinderInteractor binderInteractor = new UserBinderInteractorImpl();
        // The board id itself is passed to fetchUserBinderByEmail as the lookup key.
        binderInteractor.fetchUserBinderByEmail(boardId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                Log.d("LocalBoardUtils", "queryBinder: success==" + binder);
                if (binder != null) {
                    List<BoardUser> members = binder.getMemberInfo().getMembers();
                    if (members != null) {
                        BoardUser boardUser = null;
                        // The first member not flagged as myself is taken as the peer; when there
                        // are several other members, only the first in list order is used.
                        for (BoardUser m : members) {
                            if (!m.isMyself()) {
                                boardUser = m;
                                break;
                            }
                        }

                        if (boardUser != null) {
                            UserBinder existingBinder = findOrQueryBinderForUser(boardUser);
                            if (existingBinder != null) {
                                Log.d("LocalBoardUtils", "syncLocalBoard: chat {} already existing.",
                                        existingBinder.getBoardId());
                                // Adding board_id points the sync request at the existing chat.
                                // This is the same request object that finish later sends, so the
                                // parameter must be added before finish runs.
                                request.addParam("board_id", existingBinder.getBoardId());
                            }
                        }
                    }
                }

                // canApplyDefaultNotificationSettings returns false for a null binder, so the
                // short-circuit keeps hasPushNotificationLevel from being called on null. Defaults
                // are applied only when the board qualifies and has no notification level of its
                // own.
                if (BoardSettingsUtils.canApplyDefaultNotificationSettings(binder)
                        && !binder.hasPushNotificationLevel()) {
                    // unblockUser is the call used here to apply the default notification
                    // settings. Its outcome is only logged, and the sync goes ahead either way.
                    binderInteractor.unblockUser(binder, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.d("LocalBoardUtils", "applyDefaultNotificationSettings: success");
                            finish.run();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("LocalBoardUtils", "applyDefaultNotificationSettings: errorCode={}, message={}",
                                    errorCode, message);
                            finish.run();
                        }
                    });
                } else {
                    if (binder == null) {
                        Log.w("LocalBoardUtils", "queryBinder: invalid board id!");
                    } else if (binder.hasPushNotificationLevel()) {
                        Log.d("LocalBoardUtils", "queryBinder: set notification level manually");
                    }
                    finish.run();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("LocalBoardUtils", "queryBinder: errorCode={}, message={}", errorCode, message);
                finish.run();
            }
        });
    }

    /**
     * Consults only local caches, comparing against the profile interactor's binder info. When
     * that info and the peer differ in isBasicType and the peer is a known contact, the first
     * valid binder for the peer is preferred. Otherwise, or when that finds nothing, findByUserId
     * decides; null means no existing chat.
     */
    private static UserBinder findOrQueryBinderForUser(@NonNull UserBase boardUser) {
        UserBase boardInfo = ProfileInteractorImpl.getInstance().getBinderInfo();
        BinderCache binderCache = SessionManager.getInstance().getSyncManager();
        UserBinder binder = null;
        if (boardInfo.isBasicType() != boardUser.isBasicType()
                && SessionManager.getInstance().getPageManager()
                        .findContact(boardUser.getUserId()) != null) {
            binder = binderCache.findFirstValidBinder(boardUser.getUserId());
        }
        return binder != null ? binder : binderCache.findByUserId(boardUser.getUserId());
    }

    /**
     * Kept apart from sendLocalBoardRequest so it can log the final request, including any
     * board_id added during the lookup.
     */
    private static void syncLocalBoardRequest(ApiRequest request, Callback<String> responseCallback) {
        Log.d("LocalBoardUtils", "syncLocalBoard(), request={}", request);
        sendLocalBoardRequest(request, responseCallback);
    }

    /**
     * Does not go through sendLocalBoardRequest, because a delete has no board id to return;
     * success completes with null.
     */
    public static void deleteLocalBoard(@NonNull String boardId, Callback<Void> responseCallback) {
        if (TextUtils.isEmpty(boardId)) {
            throw new IllegalArgumentException("No board id!");
        }

        ApiRequest request = new ApiRequest("DELETE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("board_id", boardId);
        Log.d("LocalBoardUtils", "deleteLocalBoard(), request={}", request);
        BinderSdk sdk = LoggerProvider.getInstance();
        sdk.createBinder(request, (response, requestId) -> {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                if (responseCallback != null) {
                    responseCallback.onCompleted(null);
                }
            } else {
                if (responseCallback != null) {
                    responseCallback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * On success the callback gets the response's board_id, which is null when the response
     * carries no data. A null callback is ignored on both outcomes.
     */
    private static void sendLocalBoardRequest(ApiRequest request, Callback<String> callback) {
        BinderSdk sdk = LoggerProvider.getInstance();
        sdk.createBinder(request, (response, requestId) -> {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                String boardId = null;
                ResponseData data = response.getData();
                if (data != null) {
                    boardId = data.getString("board_id");
                }
                if (callback != null) {
                    callback.onCompleted(boardId);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
