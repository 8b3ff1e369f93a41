/*
 * Finds or creates a one-to-one chat with a peer user and reports the chat's board or channel ID
 * through the ApiCallback held in the base class. execute first looks for an existing binder in
 * the session's binder cache and, if one is found, returns its board ID. Otherwise it creates a
 * local board when the enable_local_chat flag is on. With the flag off, an admin-type peer gets a
 * relation and then a channel, and any other peer gets a binder created from invitees. Errors from
 * the services are passed to the callback unchanged, apart from the local 500 check in
 * startPrivateChat.
 */
package app.chat;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.SessionManager;
import app.board.UserRelationManager;
import app.board.helpers.LocalBoardUtils;
import app.callback.BinderController;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.ChatFileService;
import app.callback.FeedServiceImpl;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserRelationInteractorImpl;
import app.config2.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * private chat creator
 */

public class PrivateChatCreator extends CallbackTask<UserBase, ApiCallback<String>> {
    /**
     * Used only on the local-chat path, to choose between a direct local board and a per-user
     * local board; the one-argument constructor sets it to false.
     */
    private final boolean directChat;
    /**
     * Relation found for the peer in resolveChatBinder; only when it is non-null does
     * findFirstValidBinder run.
     */
    private UserRelation contact;
    /**
     * Existing binder found by resolveChatBinder; when it is non-null, execute reports its board
     * ID and creates nothing.
     */
    private UserBinder userBinder;
    /**
     * Taken from the session's meeting state at construction and used only for relation lookups.
     */
    private UserRelationManager contactStore;
    /**
     * Relation service used both to create the relation and to fetch the channel ID.
     */
    private ChatFileService chatService;

    public PrivateChatCreator(ApiCallback<String> callback) {
        this(false, callback);
    }

    public PrivateChatCreator(boolean directChat, ApiCallback<String> callback) {
        super(callback);

        this.directChat = directChat;
        contactStore = SessionManager.getInstance().getMeetingState();
        // chatService is always set here, so the null checks in createRelation and
        // createBelrazoChannel never skip the call on an object built by these constructors.
        chatService = new UserRelationInteractorImpl();
        chatService.init(LoggerProvider.getInstance(), null);
    }

    @Override
    public void execute(UserBase peer) {
        // The lookup must run first because it sets userBinder, which decides whether anything is
        // created.
        resolveChatBinder(peer);
        if (userBinder != null) {
            if (callback != null) {
                callback.onCompleted(userBinder.getBoardId());
            }
            return;
        }

        // The local-chat flag is checked before the peer type, so admin-type peers also get a
        // local board when it is enabled.
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_local_chat)) {
            createLocalChat(peer);
        } else {
            if (peer.isAdminType()) {
                createRelation(peer);
            } else {
                // A null invite message is passed here, so startPrivateChat creates the binder
                // without sending any text.
                startPrivateChat(peer, null);
            }
        }
    }

    /**
     * Fills contact and userBinder from the cache. When exactly one side is basic type, the
     * relation-based lookup is tried first and findByUserId is the fallback. When both are basic,
     * only findByUserId runs, and when neither is, no lookup runs here.
     */
    private void resolveChatBinder(UserBase peer) {
        BinderCache binderCache = SessionManager.getInstance().getSyncManager();
        UserBase myself = ProfileInteractorImpl.getInstance().getBinderInfo();
        if (myself.isBasicType() != peer.isBasicType()) {
            contact = contactStore.getRelationForUser(peer.getUserId());
            if(contact != null) {
                userBinder = binderCache.findFirstValidBinder(peer.getUserId());
            }

            if(userBinder == null) {
                // No binder found through the relation, look one up by the peer's user ID
                userBinder = binderCache.findByUserId(peer.getUserId());
            }
        } else if(myself.isBasicType()) {
            // Both users are basic type, look up a binder by the peer's user ID
            userBinder = binderCache.findByUserId(peer.getUserId());
        }
    }

    /**
     * Asks the relation service for the channel ID of a newly created relation and passes it to
     * the caller as the chat ID; failures pass through unchanged.
     */
    private void createBelrazoChannel(UserRelation contact) {
        if (chatService != null) {
            chatService.getDownloadUrl(contact, false, new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    Log.i("CreatePrivateChat", "createBelrazoChannel: chatID={}", s);
                    if (callback != null) {
                        callback.onCompleted(s);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("CreatePrivateChat", "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Starts a private chat with the given user, forwarding inviteMsg if it is set.
     *
     * @param who
     */
    private void startPrivateChat(UserBase who, String inviteMsg) {
        InviteesVO invitees = new InviteesVO();

        // The user ID takes priority: an invitee with both gets only the ID, and the email is used
        // only when the ID is empty.
        String email = who.getEmail();
        String userId = who.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            invitees.setUserIds(new ArrayList<String>());
            invitees.getUserIds().add(userId);
        } else if (!TextUtils.isEmpty(email)) {
            invitees.setEmails(new ArrayList<>());
            invitees.getEmails().add(email);
        }

        BinderController binderController = ProfileInteractorImpl.getInstance();
        final String myEmail = binderController.getBinderInfo().getEmail();
        final String myUserId = binderController.getBinderInfo().getUserId();
        final List<String> emails = invitees.getEmails();
        List<String> userIds;
        // The caller's own identity is appended when it is missing, so the new binder includes
        // both sides, and the list must then hold more than one entry.
        if (emails != null && !emails.isEmpty()) {
            boolean containsMe = false;
            for (String _email : emails) {
                if (_email.equals(myEmail)) {
                    containsMe = true;
                    break;
                }
            }
            if (!containsMe) {
                emails.add(myEmail);
            }
            // Worked case: inviting yourself by email gives [myEmail], so nothing is appended and
            // the size is 1, and the request fails with code 500 and a null message.
            if (emails.size() <= 1) { // needs the peer besides me
                Log.e("CreatePrivateChat", "Error startPrivateChat emails is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        } else {
            userIds = invitees.getUserIds();
            boolean containsMe = false;
            for (String _userId : userIds) {
                if (_userId.equals(myUserId)) {
                    containsMe = true;
                    break;
                }
            }
            if (!containsMe) {
                userIds.add(myUserId);
            }
            // Example: peer u2 and me u1 give [u2, u1], size 2, so creation goes ahead; matching
            // uses exact string equality.
            if (userIds.size() <= 1) { // needs the peer besides me
                Log.e("CreatePrivateChat", "Error startPrivateChat user ids is less than one");
                if (callback != null) {
                    callback.onError(500, null);
                }
                return;
            }
        }

        new UserBinderInteractorImpl().createFromInvitees(invitees, false, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                // if invite message is specified, forward the message
                if (inviteMsg != null && !TextUtils.isEmpty(inviteMsg.trim())) {
                    // Forwarding registers the new board with a FeedServiceImpl and sends the
                    // trimmed text; its result is only logged, and the board ID below is reported
                    // without waiting for it.
                    BinderService binderService = new FeedServiceImpl();
                    Binder2 boardObj = new Binder2();
                    boardObj.setObjectId(userBinder.getBoardId());
                    binderService.registerListener(boardObj, null);
                    binderService.leaveBinder(inviteMsg.trim(), null, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.i("CreatePrivateChat", "forwardTextMessage: success");
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e("CreatePrivateChat", "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                // return the board ID to the caller
                if (callback != null) {
                    callback.onCompleted(userBinder.getBoardId());
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Create local chat for chatting
     */
    private void createLocalChat(final UserBase peer) {
        // Both branches forward the board or chat ID and any error unchanged; only the
        // LocalBoardUtils call differs.
        if (directChat) {
            Log.d("CreatePrivateChat", "createLocalChat: create direct conversation");
            LocalBoardUtils.createLocalBoard(peer, false, true, new Callback<String>() {
                @Override
                public void onCompleted(String boardId) {
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        } else {
            LocalBoardUtils.createLocalBoardForUser(peer, new Callback<String>() {
                @Override
                public void onCompleted(String chatId) {
                    if (callback != null) {
                        callback.onCompleted(chatId);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }

    /**
     * Creates a relation with the given user, then a channel for it.
     */
    private void createRelation(UserBase who) {
        // Returns without calling the callback, so a caller waiting on it gets no result.
        if (who == null) {
            Log.w("CreatePrivateChat", "createRelation: no peer user!");
            return;
        }
        if (chatService != null) {
            // Builds the relation from the peer's first name, last name and email; on success the
            // returned UserRelation, not the contact field, is handed to createBelrazoChannel.
            chatService.createFileFromUrl(who.getFirstName(), who.getLastName(), who.getEmail(), null, null, null, new Callback<UserRelation>() {
                @Override
                public void onCompleted(UserRelation contact) {
                    Log.i("CreatePrivateChat", "createRelation: success");
                    createBelrazoChannel(contact);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("CreatePrivateChat", "createRelation: errorCode={}, message={}", errorCode, message);
                    if (callback != null) {
                        callback.onError(errorCode, message);
                    }
                }
            });
        }
    }
}
