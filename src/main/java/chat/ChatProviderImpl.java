/*
 * Keeps a sorted, id-indexed list of chat entries for one live session's binder and reports
 * changes to a RosterListener. joinChat turns the component on and subscribes to the binder's
 * comments, and also to its files when the session config allows chat files. Initial listings and
 * later ADD/UPDATE/DELETE pushes are folded into the shared map and list, which the handlers
 * re-sort by creation time. The class also posts text comments, shares files through a lazily
 * built content controller, and runs a one-shot quit callback. cleanup drops all subscriptions and
 * state and leaves the object unusable.
 */
package chat;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.board.SessionManager;
import app.callback.LiveSessionInteractor;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import com.belrazo.meetsdk.MeetError;
import app.meet.error.MeetErrorImpl;
import app.signing.FileInfo;
import util.TextUtil;
import util.StringUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.NoteEntity;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import meet.session.SessionCallbacks;

import meeting.sdk.BinderSdk;

public class ChatProviderImpl implements ParticipantList, SessionCallbacks {

    private static final String TAG = "a";
    private BinderSdk binderSdk;
    private LiveSessionInteractor liveSession;
    private RosterListener listener;
    private OnChatContentFilteredListener contentFilteredListener;
    private QuitCallback quitCallback;
    private ChatMessageApi contentController;
    /**
     * chatsById and chats are updated together by every handler; the map serves lookup by id and
     * the list keeps the creation-time order handed out by getParticipants.
     */
    private Map<String, RosterEntry> chatsById = new HashMap();
    private List<RosterEntry> chats = new ArrayList();
    /**
     * Null when no file subscription is active; subscribeChatFile replaces it with a fresh UUID
     * each time, and unsubscribeChatFile sets it back to null.
     */
    private String filesSubscriptionId;
    /**
     * Created once per instance, so every comments subscription made by this object reuses the
     * same request id, which cleanup removes.
     */
    private String commentsSubscriptionId;
    /**
     * Set by joinChat and cleared by cleanup; while false, comment pushes are dropped,
     * getParticipants returns an empty list, and rename and quitChat fail with code 260.
     */
    private boolean componentValid = false;
    /**
     * Orders chats by creation time, earliest first. It returns 0 when both arguments have the
     * same creation time.
     */
    private final Comparator<RosterEntry> CHAT_ORDER = new Comparator<RosterEntry>() {
        @Override
        public int compare(RosterEntry chat1, RosterEntry chat2) {
            return chat1.getCreatedTime() < chat2.getCreatedTime() ? -1 : (chat1.getCreatedTime() > chat2.getCreatedTime() ? 1 : 0);
        }
    };

    /**
     * Stores the SDK and session and picks the comments subscription id; no subscription starts
     * until joinChat.
     */
    public ChatProviderImpl(BinderSdk binderSdk, LiveSessionInteractor liveSession) {
        Log.w(TAG, "ChatProviderImpl ");
        this.binderSdk = binderSdk;
        this.liveSession = liveSession;
        this.commentsSubscriptionId = UUID.randomUUID().toString();
    }

    /**
     * Builds the controller only on first use, points it at the session's binder through a bare
     * Binder2 carrying just the object id, and attaches whatever filtered-content listener is set
     * at that moment; later calls reuse it.
     */
    private void ensureContentController() {
        if(this.contentController == null) {
            this.contentController = new ChatFileCreator();
            Binder2 binder = new Binder2();
            binder.setObjectId(this.liveSession.getBinderId());
            this.contentController.markMessageRead(binder);
            this.contentController.setChatContentFilteredListener(this.contentFilteredListener);
        }

    }




    /**
     * Handles the first reply to the files subscription: each id in the "data" string array
     * becomes a NoteEntity (type argument 2) unless its first page is filtered out. A null
     * response or a missing session stops early, and a non-success status yields no entries and no
     * listener call.
     */
    private void handleFilesResponse(ApiResponse response) {
        if(response == null || this.liveSession == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!");
            return;
        }

        String binderId = this.liveSession.getBinderId();
        List<RosterEntry> chatsToAdd = new ArrayList<>();
        boolean hasNewChat = false;
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String[] files = response.getStringArray("data");
            if (files != null) {
                int count = files.length;

                for (int index = 0; index < count; ++index) {
                    String chatId = files[index];
                    NoteEntity chat = new NoteEntity(this.binderSdk, binderId, chatId, 2);
                    // files whose first page has type 80 are not listed as chats
                    if(chat.getFirstPage() != null && chat.getFirstPage().getType() == 80) {
                        continue;
                    }
                    chatsToAdd.add(chat);
                    // Each new entry goes into both the map and the ordered list, so both stay in
                    // step.
                    this.chatsById.put(chatId, chat);
                    this.chats.add(chat);
                    hasNewChat = true;
                }
            }
        }

        // Sorting runs only when something was added; when nothing was added the list order is
        // unchanged.
        if (hasNewChat) {
            Collections.sort(this.chats, this.CHAT_ORDER);
        }

        if (this.listener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
        } else {
            // The batch given to the listener is sorted on its own, so it follows creation order
            // even though the ids arrived in server order.
            if (chatsToAdd.size() > 0) {
                Collections.sort(chatsToAdd, this.CHAT_ORDER);
                this.listener.onParticipantsRemoved(this, chatsToAdd);
            }

        }
    }



    /**
     * Applies pushed file changes: each item in data.files carries an id and an operation string,
     * and only the exact strings ADD, UPDATE and DELETE are acted on.
     */
    private void handleFilesUpdate(ApiResponse response) {
        if(response == null || this.liveSession == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<RosterEntry> chatsToAdd = new ArrayList<>();
            List<RosterEntry> chatsToChanged = new ArrayList<>();
            List<RosterEntry> chatsToRemoved = new ArrayList<>();

            boolean hasNewChat = false;
            ResponseData respData = response.getData();
            String binderId = this.liveSession.getBinderId();
            if(respData != null) {
                List<ResponseData> files = respData.getList("files");
                if(files != null) {
                    for(ResponseData fr : files){
                        String fileId = fr.getString("id");
                        String operation = fr.getString("operation");
                        if("ADD".equals(operation)) {
                            NoteEntity chat = new NoteEntity(this.binderSdk, binderId, fileId, 2);
                            if(chat.getFirstPage() != null && chat.getFirstPage().getType() == 80) {
                                continue;
                            }

                            hasNewChat = true;
                            chatsToAdd.add(chat);
                            // An ADD for an id that is already known replaces the old entry in
                            // both the map and the list, so the list does not hold two entries for
                            // one id.
                            RosterEntry oldChat = this.chatsById.put(fileId, chat);
                            if(oldChat != null) {
                                this.chats.remove(oldChat);
                            }
                            this.chats.add(chat);
                        }
                        else if("UPDATE".equals(operation)){
                            RosterEntry chat = this.chatsById.get(fileId);
                            if(chat != null) {
                                chatsToChanged.add(chat);
                            }
                        }
                        else if("DELETE".equals(operation)){
                            // A DELETE for an id that is not in the map is ignored and is not
                            // reported.
                            RosterEntry chat = this.chatsById.remove(fileId);
                            if(chat != null) {
                                this.chats.remove(chat);
                                chatsToRemoved.add(chat);
                            }
                        }
                    }

                }
            }

            if(hasNewChat) {
                Collections.sort(this.chats, this.CHAT_ORDER);
            }

            if (this.listener == null) {
                Log.e(TAG, "onChatsOperated NO Event Listener!");
            } else {
                if (chatsToAdd.size() > 0) {
                    Collections.sort(chatsToAdd, this.CHAT_ORDER);
                    this.listener.onParticipantsRemoved(this, chatsToAdd);
                }

                // Removed entries are passed on in the order the server listed them, without a
                // sort.
                if (chatsToRemoved.size() > 0) {
                    this.listener.onParticipantsAdded(this, chatsToRemoved);
                }
            }

        }
    }





    /**
     * Folds one comments payload into the chat state; it does nothing while the component is
     * invalid, for example after cleanup or before joinChat.
     */
    private void handleChatsOperated(ResponseData respData) {
        if(!this.componentValid) {
            Log.e(TAG, "do not handle onChatsOperated because of invalid component");
            return;
        }

        this.logChat("onChatsOperated respData=" + respData);
        List<ResponseData> comments = respData.getList("comments");
        List<RosterEntry> chatsToAdd = new ArrayList<>();
        List<RosterEntry> chatsToChanged = new ArrayList<>();
        List<RosterEntry> chatsToRemoved = new ArrayList<>();

        boolean hasNewChat = false;
        String binderId = this.liveSession.getBinderId();
        for (ResponseData comment : comments) {
            String chatId = comment.getString("id");
            String operation = comment.getString("operation");
            RosterEntry chat = this.chatsById.get(chatId);
            // Only known ids with a non-ADD operation take this branch. Any id not yet in the map,
            // whatever its operation, falls through and is added. An ADD for a known id also falls
            // through and replaces the existing entry.
            if(chat != null && !"ADD".equals(operation)) {
                if("DELETE".equals(operation)) {
                    chat = this.chatsById.remove(chatId);
                    if(chat != null) {
                        this.chats.remove(chat);
                        chatsToRemoved.add(chat);
                    }
                } else if("UPDATE".equals(operation)) {
                    chat = this.chatsById.get(chatId);
                    if(chat != null) {
                        chatsToChanged.add(chat);
                    }
                } else {
                    Log.e(TAG, "onChatsOperated Invalid Chat!!!");
                }
                continue;
            }

            // Comment entries are built with type argument 1, while the file handlers use 2, and
            // no page-type filter is applied here.
            NoteEntity newChat = new NoteEntity(this.binderSdk, binderId, chatId, 1);
            hasNewChat = true;
            chatsToAdd.add(newChat);
            // An ADD for an id already present replaces the map entry and its list entry.
            RosterEntry oldChat = this.chatsById.put(chatId, newChat);
            if(oldChat != null) {
                this.chats.remove(oldChat);
            }
            this.chats.add(newChat);
        }

        if(hasNewChat) {
            Collections.sort(this.chats, this.CHAT_ORDER);
        }

        if(this.listener == null) {
            Log.e(TAG, "onChatsOperated NO Event Listener!");
        } else {
            if(chatsToAdd.size() > 0) {
                Collections.sort(chatsToAdd, this.CHAT_ORDER);
                this.listener.onParticipantsRemoved(this, chatsToAdd);
            }

            if(chatsToRemoved.size() > 0) {
                this.listener.onParticipantsAdded(this, chatsToRemoved);
            }
        }
    }

    /**
     * Any earlier file subscription is dropped first, so at most one is live. The callback is then
     * registered under a fresh id before the request carrying that id is sent. onExecute receives
     * the initial list and onResponse the later pushes.
     */
    private void subscribeChatFile() {
        this.logChat("subscribeChatFile");
        this.unsubscribeChatFile();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.filesSubscriptionId = UUID.randomUUID().toString();
        this.binderSdk.fetchBinder(this.filesSubscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse response, String requestId) {
                ChatProviderImpl.this.handleFilesResponse(response);
            }

            @Override
            public void onResponse(ApiResponse response, String sessionId) {
                ChatProviderImpl.this.handleFilesUpdate(response);
            }
        });
        request.setRequestId(this.filesSubscriptionId);
        request.setObjectId(this.liveSession.getBinderId());
        request.setSubscribe(true);
        // The "property" argument chooses what the subscription lists: "files" here and "comments"
        // in subscribeChatMessages.
        request.addArgument("property", "files");
        Log.i(TAG, "subscribeChatFile(), req={}", request);
        this.binderSdk.setTransferListener(request);
    }


    /**
     * Unlike subscribeChatFile, this reuses the fixed comments id and does not unsubscribe first.
     * Both the first reply and later pushes go to handleChatsOperated, while failed replies are
     * only logged.
     */
    private void subscribeChatMessages() {
        this.logChat("subscribeChatMessages");
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(this.commentsSubscriptionId);
        request.setObjectId(this.liveSession.getBinderId());
        request.setSubscribe(true);
        request.addArgument("property", "comments");
        this.binderSdk.fetchBinder(this.commentsSubscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse resp, String tid) {
                if(resp.isSuccess()) {
                    ChatProviderImpl.this.handleChatsOperated(resp.getData());
                } else {
                    Log.w(TAG, "onExecute error!");
                }

            }

            @Override
            public void onResponse(ApiResponse resp, String tid) {
                if(resp.isSuccess()) {
                    ChatProviderImpl.this.handleChatsOperated(resp.getData());
                } else {
                    Log.w(TAG, "onResponse invalid response!");
                }

            }
        });
        this.binderSdk.setTransferListener(request);
    }


    /**
     * Uses TextUtil.isEmpty, so a null id skips removal; clearing the id afterwards makes a second
     * call do nothing.
     */
    private void unsubscribeChatFile() {
        if(!TextUtil.isEmpty(this.filesSubscriptionId)) {
            this.binderSdk.removeDeviceToken(this.filesSubscriptionId);
            this.filesSubscriptionId = null;
        }
    }

    /**
     * A missing or invalid FileInfo fails at once with code 0x303. A URI takes priority over a
     * path. If the FileInfo is valid but has neither a URI nor a non-empty path, nothing is sent
     * and the callback is never invoked.
     */
    private void shareFile(FileInfo fileInfo, final app.callback.Callback<BinderFile> callback) {
        if(fileInfo != null && fileInfo.isValid()) {
            this.ensureContentController();
            if(fileInfo.getUri() != null) {
                this.contentController.uploadFileMessage(null, fileInfo.getUri(), fileInfo.getName(), false, null, callback);
            } else if(!StringUtils.isEmpty(fileInfo.getPath())) {
                this.contentController.sendTextMessage(null, fileInfo.getPath(), fileInfo.getName(), false, null, callback);
            }

        } else {
            callback.onError(0x303, "File not exist");
        }
    }

    /**
     * Returns a new sorted copy, so callers can change the result without touching the internal
     * list.
     */
    @Override
    public List<RosterEntry> getParticipants() {
        if(!this.componentValid) {
            Log.e(TAG, "Component invalid and return empty message list!");
            return new ArrayList();
        } else {
            ArrayList list = new ArrayList(this.chats);
            Collections.sort(list, this.CHAT_ORDER);
            return list;
        }
    }

    @Override
    public void rename(String msg, final Callback<Void> callback) {
        this.logChat("sendMessage msg=" + msg + " mComponentValid=" + this.componentValid);
        if(!this.componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }

            Log.e(TAG, "sendMessage failed because of invalid component");
        } else {
            ApiRequest request = new ApiRequest("CREATE_COMMENT");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(this.liveSession.getBinderId());
            request.addArgument("text", msg);

            // The callback reports only the outcome of the request; the new comment appears in the
            // chat list only when the comments subscription pushes it.
            this.binderSdk.openBinder(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String arg1) {
                    if(response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted((Void)null);
                        }
                    } else if(callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(response.getErrorCode(), response.getErrorMessage()));
                    } else {
                        Log.e(ChatProviderImpl.TAG, "sendChat failed to send response=" + response);
                    }

                }
            });
        }
    }

    /**
     * Marks the component invalid first, so handler callbacks that arrive later are ignored. It
     * then clears state, removes both subscriptions and nulls the SDK, session and controller.
     * logChat runs before the session is nulled, so the cleanup message still goes to the server
     * log.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup, mEventLisener=" + this.listener + " mLiveSessionInteractor=" + this.liveSession + " mBinderSdk=" + this.binderSdk);
        this.logChat("cleanup");
        this.componentValid = false;
        this.listener = null;
        this.chatsById.clear();
        this.chats.clear();
        // Both subscriptions are removed only while the SDK is still set, so a second cleanup call
        // skips this block.
        if(this.binderSdk != null) {
            this.unsubscribeChatFile();
            this.binderSdk.removeDeviceToken(this.commentsSubscriptionId);
            this.binderSdk = null;
        }

        this.liveSession = null;
        if(this.contentController != null) {
            this.contentController.cleanup();
            this.contentController = null;
        }

        this.contentFilteredListener = null;
    }

    /**
     * The callback completes right after the requests are sent, before any chat data has arrived;
     * entries come later through the listener.
     */
    public void joinChat(RosterListener listener, Callback<Void> callback) {
        Log.w(TAG, "setOnChatEventListener listener=" + listener);
        this.logChat("joinChat");
        this.listener = listener;
        this.componentValid = true;
        this.subscribeChatMessages();
        // The file subscription is optional and depends on the chat-file flag in the current
        // session's config.
        if(SessionManager.getInstance().getSessionInfo().getConfig().isChatFileEnabled()) {
            this.subscribeChatFile();
        }

        if(callback != null) {
            callback.onCompleted((Void)null);
        }

    }

    /**
     * Sends the line to the server through the session while one is set, and to the local log
     * otherwise, for example after cleanup.
     */
    public void logChat(String log) {
        if(this.liveSession != null) {
            this.liveSession.logToServer("ChatProviderImpl", log);
        } else {
            Log.w("ChatProviderImpl", log);
        }

    }

    /**
     * On success the quit callback runs at most once, because it is cleared after the call; chat
     * state and subscriptions are left in place.
     */
    public void quitChat(Callback<Void> callback) {
        this.logChat("quitChat");
        if(!this.componentValid) {
            if(callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }

            Log.e(TAG, "quitChat failed because of invalid component");
        } else {
            if(this.quitCallback != null) {
                this.quitCallback.onQuit();
                this.quitCallback = null;
            }

            if(callback != null) {
                callback.onCompleted((Void)null);
            }

        }
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void invite(FileInfo files, final Callback<Void> callback) {
        this.shareFile(files, new app.callback.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile object) {
                if(callback != null) {
                    callback.onCompleted((Void)null);
                }

            }

            @Override
            public void onError(int errCode, String errMsg) {
                if(callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errCode, errMsg));
                }

            }
        });
    }

    @Override
    public void onSessionStopped() {
    }

    @Override
    public void onSessionFailed() {
    }

    /**
     * Replaces any quit callback set before; quitChat runs it once and then clears it.
     */
    public void setQuitCallback(QuitCallback callback) {
        this.quitCallback = callback;
    }

    public interface QuitCallback {
        void onQuit();
    }
}
