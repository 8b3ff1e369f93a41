/*
 * Implements the detail operations of one chat by loading that chat's binder with
 * UserBinderUtils.loadBinder and then reading from, or issuing a follow-up call on, a per-instance
 * binder interactor. Each operation except cleanup starts with that load, and only in its success
 * callback reads binderInteractor.getCurrentBinder() or makes the second call, so those reads
 * depend on the load having completed. Every failure is logged, its raw code is mapped through
 * ErrorCodeUtils to an SDK code, and the message sent to the caller is rebuilt from that mapped
 * code. The two invite paths also fetch capability flows first and, when the captured userBinder
 * is owned, enforce a board member limit before inviting.
 */
package com.belrazo.sdk.chat.impl;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ChatDetail;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;

import app.callback.Callback;
import app.callback.BinderApi2;
import app.callback.UserCapabilityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.util.UserCapUtil;

/**
 * One instance serves one Chat and holds its own interactor, which cleanup releases; every result
 * and error is delivered asynchronously through the caller's ApiCallback, never as a return value.
 */
public class ChatDetailImpl implements ChatDetail {

    private static final String logTag = "ChatDetailImpl";

    /**
     * Taken from the ChatImpl at construction and never reassigned here; it is read only by the
     * owner and limit checks in the two invite paths, so those checks see its member info rather
     * than the binder loaded by the current call.
     */
    private UserBinder userBinder;

    /**
     * Supplies the id passed to every loadBinder call and the isIndividualChat flag checked before
     * inviting by org id.
     */
    private final Chat chat;
    /**
     * Every operation on this instance goes through this same interactor, and success callbacks
     * read getCurrentBinder() from it rather than the Binder2 handed to them.
     */
    private final BinderApi2 binderInteractor;

    public ChatDetailImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        // The cast requires the chat to be a ChatImpl; any other Chat implementation makes the
        // constructor throw ClassCastException.
        this.userBinder = ((ChatImpl) chat).getUserBinder();
    }

    @Override
    public void cleanup() {
        // Skips the release when the factory gave no interactor, so cleanup cannot throw a
        // NullPointerException here.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
        }
    }

    /**
     * Loads the binder, then hands the caller the description read from the interactor's current
     * binder; a load failure reaches the caller as a mapped SDK error instead.
     */
    @Override
    public void getChatDescription(final ApiCallback<String> apiCallback) {
        Log.i(logTag, "getChatDescription() called with callback = {}", apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "getChatDescription() loadBinder() success!");
                // Reads from binderInteractor.getCurrentBinder() and ignores the binder parameter,
                // so this line must stay inside the load's success callback.
                String description = binderInteractor.getCurrentBinder().getDescription();
                apiCallback.onCompleted(description);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "getChatDescription() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                // The code is mapped first and the message is then derived from the mapped code,
                // so the original server message only ever appears in the log line above.
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Same load-then-read pattern as getChatDescription, returning the current binder's email
     * address instead of its description.
     */
    @Override
    public void getChatEmailAddress(final ApiCallback<String> apiCallback) {
        Log.i(logTag, "getChatEmailAddress() called with callback = {}", apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "getChatEmailAddress() loadBinder() success!");
                String emailAddress = binderInteractor.getCurrentBinder().getEmailAddress();
                apiCallback.onCompleted(emailAddress);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "getChatEmailAddress() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Two chained asynchronous steps: the binder load, then a single interactor call that receives
     * the new description; the caller hears back exactly once, from whichever step ends the chain.
     */
    @Override
    public void updateChatDescription(final String description, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateChatDescription() called with new description = {}, callback = {}", description, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "updateChatDescription() loadBinder() success!");
                // Passes the description to binderInteractor.leaveBinder only after the load has
                // succeeded; its Void response is forwarded unchanged to the caller.
                binderInteractor.leaveBinder(description, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "updateChatDescription() updateDescription() success!");
                        apiCallback.onCompleted(response);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "updateChatDescription() updateDescription() failed, errorCode={}, message={}", errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "updateChatDescription() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder, then sends the file path to the interactor in a second call; success is
     * reported to the caller with null.
     */
    @Override
    public void updateChatCover(final String filePath, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateChatCover() called with new filePath = {}, callback = {}", filePath, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "updateChatCover() loadBinder() success!");
                // The file path goes as the first argument to updateTitle and null as the second,
                // and the call runs only after the load succeeds.
                binderInteractor.updateTitle(filePath, null, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "updateChatCover() updateChatCover() success!");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "updateChatCover() updateChatCover() failed, errorCode={}, message={}", errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "updateChatCover() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder, then passes the new topic to the interactor; both steps share the usual
     * mapping of errors to SDK codes.
     */
    @Override
    public void updateChatTopic(final String topic, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateChatTopic() called with new topic = {}, callback = {}", topic, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "updateChatTopic() loadBinder() success!");
                // The topic string is the only data argument to deleteTag; the log lines in both
                // branches refer to this step as renameBinder.
                binderInteractor.deleteTag(topic, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "updateChatTopic() renameBinder() success!");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "updateChatTopic() renameBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "updateChatTopic() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads this chat's binder, then asks the interactor for a UserBinder using the new name and
     * wraps it as a Chat for the caller.
     */
    @Override
    public void duplicateChat(final String newName, @NonNull final ApiCallback<Chat> apiCallback) {
        Log.i(logTag, "duplicateChat() called with new new name = {}, callback = {}", newName, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "duplicateChat() loadBinder() success!");
                binderInteractor.fetchUserBinder(newName, new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder userBinder) {
                        Log.i(logTag, "duplicateChat() duplicateBinder() success!");
                        // A new ChatImpl is built around the UserBinder that came back, so the
                        // caller receives a different Chat object from this.chat.
                        apiCallback.onCompleted(new ChatImpl(userBinder));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "duplicateChat() duplicateBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        apiCallback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "duplicateChat() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder and converts every member of the current binder into a ChatMemberImpl,
     * keeping the list order; an empty member list yields an empty list, not an error.
     */
    @Override
    public void getMembers(final ApiCallback<List<ChatMember>> apiCallback) {
        Log.i(logTag, "getMembers() called with: apiCallback = {}", apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "getMembers() load success.");
                final List<BoardUser> memberList = binderInteractor.getCurrentBinder().getMembers();
                final List<ChatMember> chatMemberList = new ArrayList<>();
                // The member list from getCurrentBinder() is iterated directly, one ChatMemberImpl
                // per BoardUser, with no filtering or de-duplication.
                for (BoardUser boardUser : memberList) {
                    chatMemberList.add(new ChatMemberImpl(boardUser));
                }

                Log.i(logTag, "getMembers() with size = {}", chatMemberList.size());
                apiCallback.onCompleted(chatMemberList);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "getMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Runs only after inviteMembers has loaded the binder: it validates the input, fetches
     * capability flows, applies the owner-only member limit, groups users by org id and sends one
     * invite request for all of them.
     */
    private void inviteWithUsers(final List<User> users, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "inviteWithUsers called with user size = {}, callback = {}", users == null ? 0 : users.size(), apiCallback);
        // A null or empty list fails with SDK code 7, passed as is without convertToSDKErrorCode,
        // and no network call is made.
        if (users == null || users.size() == 0) {
            Log.e(logTag, "inviteWithUsers invite members can not be null or empty!");
            apiCallback.onError(7, ErrorCodeUtils.convertToSDKErrorMessage(7));
            return;
        }

        // The limit check and the invite both run inside this completion, so nothing is invited
        // until fetchFlows has finished; a fetch failure is mapped and reported instead.
        UserCapabilityManager.getInstance().fetchFlows(new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The limit check applies only when a userBinder was captured and it reports
                // isOwner(); otherwise the users are invited with no count check.
                if (userBinder != null && userBinder.isOwner()) {
                    // Counts every (user, member) pair whose org id and unique id both differ; for
                    // example two users against three members that share neither id with them
                    // gives 2 × 3 = 6.
                    int inviteCounter = 0;
                    List<BoardUser> list = userBinder.getMemberInfo().getMembers();
                    for (User user : users) {
                        for (BoardUser boardUser : list) {
                            if (!Objects.equals(user.getOrgId(), boardUser.getOrgId()) && !Objects.equals(user.getUniqueId(), boardUser.getUniqueId())) {
                                inviteCounter += 1;
                            }
                        }
                    }

                    long maxUserSize = UserCapUtil.getBoardUsersMax();
                    // A maximum of zero or below turns the check off; with maxUserSize = 8, two
                    // users and inviteCounter = 6, 7 < 2 + 6 holds, so the call fails with code 4,
                    // while maxUserSize = 10 gives 9 < 8, which is false, and the invite proceeds.
                    if (maxUserSize > 0 && (maxUserSize - 1) < users.size() + inviteCounter) {
                        Log.e(logTag, "inviteWithUsers: exceeded max user limit");
                        int errorCode = 4;
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(4);
                        apiCallback.onError(errorCode, errorMessage);
                        return;
                    }
                }

                // Groups unique ids by org id; users (A, u1), (A, u2) and (B, u3) become {A: [u1,
                // u2], B: [u3]}.
                Map<String, List<String>> inviteesMap = new HashMap<>();
                for (User user : users) {
                    String orgId = user.getOrgId();
                    String uniqueId = user.getUniqueId();
                    // A null org id works as a HashMap key, so such users form their own group,
                    // and a user listed twice adds the same unique id to its list twice.
                    if (inviteesMap.keySet().contains(orgId)) {
                        inviteesMap.get(orgId).add(uniqueId);
                    } else {
                        List<String> list = new ArrayList<>();
                        list.add(uniqueId);
                        inviteesMap.put(orgId, list);
                    }
                }

                InviteesVO inviteesVO = new InviteesVO();
                inviteesVO.setInviteesMap(inviteesMap);

                // Both invite paths send the grouped invitees with the same fixed arguments 200,
                // null, true and true; only the invitee value object differs between them.
                binderInteractor.inviteGuests(inviteesVO, 200, null, true, true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "inviteWithUsers success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "inviteWithUsers: inviteMembers onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        apiCallback.onError(sdkErrorCode, sdkErroMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "inviteWithUsers: fetchUserCap onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                apiCallback.onError(sdkErrorCode, sdkErroMessage);
            }
        });
    }

    /**
     * Loads the binder first, so a load failure is reported before any validation of the user list
     * done in inviteWithUsers.
     */
    @Override
    public void inviteMembers(final List<User> users, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "inviteMembers called with user size = {}, callback = {}", users == null ? 0 : users.size(), apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "inviteMembers() load success.");
                inviteWithUsers(users, apiCallback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Invites several unique ids under one org id after the binder has loaded; rejections for
     * individual chats and empty id lists happen before any network call.
     */
    private void inviteUsersWithOrgId2(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "inviteUsersWithOrgId() called with: orgId = {}, uniqueIds = {}, apiCallback = {}", orgId, uniqueIds, apiCallback);
        // This check comes first, so an individual chat fails with code 9 even when the id list is
        // also empty.
        if (chat.isIndividualChat()) {
            Log.e(logTag, "inviteUsersWithOrgId: can't invite member for individual chat");
            apiCallback.onError(9, ErrorCodeUtils.convertToSDKErrorMessage(9));
            return;
        }

        // A null or empty id list fails with code 7, passed as is, like the empty-user case in
        // inviteWithUsers.
        if (uniqueIds == null || uniqueIds.isEmpty()) {
            Log.e(logTag, "inviteUsersWithOrgId: no uniqueId specified.");
            apiCallback.onError(7, ErrorCodeUtils.convertToSDKErrorMessage(7));
            return;
        }

        UserCapabilityManager.getInstance().fetchFlows(new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (userBinder != null && userBinder.isOwner()) {
                    int inviteCounter = 0;
                    List<BoardUser> list = userBinder.getMemberInfo().getMembers();
                    // Skips members whose org id equals the requested one; for each other member,
                    // every requested id that differs from that member's unique id adds one, so
                    // three ids against two other-org members with distinct ids gives 6.
                    for (BoardUser boardUser : list) {
                        if (!Objects.equals(orgId, boardUser.getOrgId())) {
                            for (String uniqueId : uniqueIds) {
                                if (!Objects.equals(uniqueId, boardUser.getUniqueId())) {
                                    inviteCounter += 1;
                                }
                            }
                        }
                    }

                    long maxUserSize = UserCapUtil.getBoardUsersMax();
                    // Same rule as in inviteWithUsers: exceeding maxUserSize - 1 fails with code
                    // 4, and a maximum of zero or below disables the check.
                    if (maxUserSize > 0 && (maxUserSize - 1) < uniqueIds.size() + inviteCounter) {
                        Log.e(logTag, "inviteUsersWithOrgId: exceeded max user limit");
                        int errorCode = 4;
                        String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(4);
                        apiCallback.onError(errorCode, errorMessage);
                        return;
                    }
                }

                InviteesVO inviteesVO = new InviteesVO();
                // With a non-empty org id the ids go into a single-entry map under that org id; a
                // null or empty org id sends them as plain unique ids instead.
                if (!TextUtils.isEmpty(orgId)) {
                    Map<String, List<String>> inviteesMap = new HashMap<>();
                    inviteesMap.put(orgId, uniqueIds);
                    inviteesVO.setInviteesMap(inviteesMap);
                } else {
                    inviteesVO.setUniqueIds(uniqueIds);
                }

                binderInteractor.inviteGuests(inviteesVO, 200, null, true, true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "inviteUsersWithOrgId success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "inviteUsersWithOrgId: inviteMembers onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        apiCallback.onError(sdkErrorCode, sdkErroMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "inviteUsersWithOrgId: fetchUserCap onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                apiCallback.onError(sdkErrorCode, sdkErroMessage);
            }
        });
    }

    /**
     * Loads the binder, then delegates to inviteUsersWithOrgId2 with the same arguments and
     * callback.
     */
    @Override
    public void inviteMembers(final String orgId, final List<String> uniqueIds, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "inviteMembers() called with: orgId = {}, uniqueIds = {}, apiCallback = {}", orgId, uniqueIds, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "inviteMembers() load success.");
                inviteUsersWithOrgId2(orgId, uniqueIds, apiCallback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "inviteMembers: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder, finds the first member whose unique id and org id both match, and passes
     * that member to one interactor call; no match fails with code 7.
     */
    @Override
    public void removeMember(final String uniqueId, final String orgId, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "removeMember() called with: uniqueId = {}, orgId = {}, apiCallback = {}", uniqueId, orgId, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "removeMember() load success.");
                final List<BoardUser> memberList = binderInteractor.getCurrentBinder().getMembers();
                for (BoardUser boardUser : memberList) {
                    // Calls equals on the arguments, so a null uniqueId or orgId throws
                    // NullPointerException once a member is reached, while members with null ids
                    // simply fail to match.
                    if (uniqueId.equals(boardUser.getUniqueId()) && orgId.equals(boardUser.getOrgId())) {
                        // The matched BoardUser is handed to updateEntity, and its result alone
                        // decides what the caller receives.
                        binderInteractor.updateEntity(boardUser, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.i(logTag, "removeMember: success");
                                apiCallback.onCompleted(null);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(logTag, "removeMember: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                                int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                                String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                                apiCallback.onError(sdkErrorCode, sdkErroMessage);
                            }
                        });
                        // Returning here ends the search after the first match, so only one
                        // request is sent and the not-found error below is skipped.
                        return;
                    }
                }

                // Reached only when no member matched both ids; code 7 is passed as is, not
                // through convertToSDKErrorCode.
                Log.e(logTag, "removeMember: Can't find the member with uniqueId = {} and orgId = {}", uniqueId, orgId);
                int errorCode = 7;
                String errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "removeMember: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder, prefixes every tag key and sends all tags in one metadata update.
     */
    @Override
    public void setTags(final Map<String, String> tags, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "setTags() called with: tags = {}, apiCallback = {}", tags, apiCallback);
        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "setTags() load success.");
                // Each key gets the "API_" prefix, so {"priority": "high"} is sent as
                // {"API_priority": "high"}; an empty map sends an empty update and a null map
                // throws on entrySet().
                Map<String, String> metaDataMap = new HashMap<>();
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    metaDataMap.put("API_" + key, value);
                }

                binderInteractor.updateMetadata(metaDataMap, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "setTags() createTags success");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "setTags() createTags onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        apiCallback.onError(sdkErrorCode, sdkErroMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "setTags: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder, finds the member with the same org id and unique id, translates the
     * requested access type into a numeric role and sets it with one interactor call.
     */
    @Override
    public void updateUserAccessType(@NonNull final User user, final Chat.MemberAccessType type, @NonNull final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "updateUserAccessType() called with new user = {}, type = {}, callback = {}", user, type, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "updateUserAccessType() loadBinder() success!");
                final List<BoardUser> memberList = binderInteractor.getCurrentBinder().getMembers();
                BoardUser targetUser = null;
                // Objects.equals lets null ids on both sides count as a match; the loop stops at
                // the first matching member.
                for (BoardUser boardUser : memberList) {
                    if (Objects.equals(boardUser.getOrgId(), user.getOrgId()) && Objects.equals(boardUser.getUniqueId(), user.getUniqueId())) {
                        targetUser = boardUser;
                        break;
                    }
                }

                // An unknown user fails with code 7 and a literal message here, not one produced
                // by convertToSDKErrorMessage.
                if (targetUser == null) {
                    Log.e(logTag, "updateUserAccessType() - the user is not found.");
                    apiCallback.onError(7,
                            "Some object related with the request is invalid");
                    return;
                }

                // Server-side role values for owner, editor and viewer
                int accessRole = 0;
                // A null type throws NullPointerException at this switch; any constant other than
                // the three listed leaves accessRole at 0, which is then sent as it stands.
                switch (type) {
                    case VIEWER:
                        accessRole = 100;
                        break;
                    case EDITOR:
                        accessRole = 200;
                        break;
                    case OWNER:
                        accessRole = 300;
                        break;
                }

                // The found member and the derived role go to setEntityPosition; for example
                // EDITOR sends role 200.
                binderInteractor.setEntityPosition(targetUser, accessRole, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "updateUserAccessType - onCompleted() called");
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "updateUserAccessType() change member role - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        apiCallback.onError(sdkErrorCode, sdkErroMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "updateUserAccessType() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    public void getAccessTypeForUser(@NonNull final User user, @NonNull final ApiCallback<Chat.MemberAccessType> apiCallback) {
        Log.i(logTag, "getAccessTypeForUser() called with: user = {}, apiCallback = {}", user, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "getAccessTypeForUser() load success.");
                List<BoardUser> boardUsers = binderInteractor.getCurrentBinder().getMembers();
                // Stays NONE when no member matches or the matching member passes none of the
                // three checks below.
                Chat.MemberAccessType accessType = Chat.MemberAccessType.NONE;

                for (BoardUser boardUser : boardUsers) {
                    if (Objects.equals(boardUser.getOrgId(), user.getOrgId()) && Objects.equals(boardUser.getUniqueId(), user.getUniqueId())) {
                        // The checks run in this order, so a member that is both owner and
                        // external is reported as OWNER; external maps to EDITOR and special to
                        // VIEWER.
                        if (boardUser.isOwnerAccess()) {
                            accessType = Chat.MemberAccessType.OWNER;
                        } else if (boardUser.isExternalAccess()) {
                            accessType = Chat.MemberAccessType.EDITOR;
                        } else if (boardUser.isSpecialAccess()) {
                            accessType = Chat.MemberAccessType.VIEWER;
                        }
                        break;
                    }
                }

                // Only success delivery checks the callback for null; the error path calls it
                // directly.
                if (apiCallback != null) {
                    apiCallback.onCompleted(accessType);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "getAccessTypeForUser: loadBinder onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * Loads the binder, then sends the sign file's signature file and the reason to one interactor
     * call; the log line reads signFile.getName() before the load, so a null signFile throws at
     * once.
     */
    @Override
    public void declineSignFile(final SignFile signFile, final String reason, final ApiCallback<Void> apiCallback) {
        Log.i(logTag, "declineSignFile() called with new signFile = {}, reason = {}, callback = {}", signFile.getName(), reason, apiCallback);

        UserBinderUtils.loadBinder(binderInteractor, chat.getId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                Log.i(logTag, "declineSignFile() loadBinder() success!");
                // The cast requires a SignFileImpl; its signature file and the reason go to
                // moveItem, and success is reported with null.
                binderInteractor.moveItem(((SignFileImpl) signFile).getSignatureFile(), reason, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(logTag, "declineSignFile - onCompleted() called with: response = {}", response);
                        apiCallback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(logTag, "declineSignFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int sdkErrorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String sdkErroMessage = ErrorCodeUtils.convertToSDKErrorMessage(sdkErrorCode);
                        apiCallback.onError(sdkErrorCode, sdkErroMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(logTag, "declineSignFile() loadBinder() failed, errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                apiCallback.onError(errorCode, errorMessage);
            }
        });
    }
}
