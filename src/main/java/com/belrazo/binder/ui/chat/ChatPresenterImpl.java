/*
 * Drives a chat screen for one binder, turning interactor callbacks into calls on an attached
 * ChatView. bindBinder must run first: it builds the board and the feed, binder, file, pin and
 * optional actions interactors. attachView then registers with EventBus and starts the binder
 * summary fetch, and onBinderLoadSuccess responds by loading feeds, metadata, settings, members
 * and bots and by subscribing to relation changes. The paging fields (baseFeedSequence,
 * feedCursor, the local feeds list, noMoreFeeds) are shared by reloadFeeds, loadFeedsBy,
 * loadMoreFeeds and the feed listener callbacks. The presenter also words system feeds as text,
 * runs copy, move, email and forward requests that arrive as sticky ItemPayload events, and
 * releases everything in cleanup.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.base.ColoredClickableSpan;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

import app.youtube.TextReplacements;
import app.binder.client.LoggerProvider;
import app.binder.model.BinderElement;
import app.binder.model.BinderEntity;
import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.FeedItem;
import app.binder.model.KeyValue;
import app.binder.model.UserRelation;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderInteractor;
import app.callback.BinderRepository;
import app.callback.BinderService;
import app.callback.BinderFlowInteractor;
import app.callback.FlowRepository;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.EventListener2;
import app.callback.TransactionInteractorImpl;
import app.callback.FeedServiceImpl;
import app.callback.PageController;
import app.callback.BinderRequests;
import app.callback.ProfileInteractorImpl;
import app.callback.TodoProfileInteractor;
import app.callback.UserRelationInteractorImpl;
import app.board.helpers.LocalBoardUtils;
import galdaza.AccessPolicy;
import galdaza.MeetStateHolder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.mivibex.EventRouter;
import util.StringUtils;
import app.util.BinderHelper;
import app.util.ContactLookup;
import app.util.BinderUtil2;
import app.util.ChatPermissions;
import app.util.DateTimeUtils;
import app.util.DateUtil;
import app.util.EntityFileUtil;
import app.util.FeedMessageHelper;
import app.util.LinkPreviewUtils;
import app.util.PostActivityUtil;
import app.util.UrlUtils;
import app.util.UserNameUtil;
import app.payload.ActionEvent;
import app.payload.ItemPayload;
import app.notify.NotificationController;
import chat.feed.DecoratedFeed;
import app.actions.ActionEntity;
import app.actions.ActionsInteractor;
import app.actions.BinderActionsInteractorImpl;
import app.fileinfo.AnnotationSource;
import app.config2.ConfigManager;
import app.board.PinList;
import app.board.SessionManager;
import app.board.UserRelationManager;
import com.google.gson.Gson;
import core.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * One instance serves as the listener for the binder, feed, folder and actions interactors, so
 * every callback lands here. Most callbacks check view for null first, because results can arrive
 * after the view has been detached.
 */
public class ChatPresenterImpl extends BasePresenter<ChatView, UserBinder>
        implements ChatPresenter, ChatTextProvider, BinderApi2.BinderEventListener, AnnotationSource,
        BinderService.BinderListener, BinderApi2.FolderListener,
        ActionsInteractor.Callback {

    private static final String TAG = "ChatPresenterImpl";

    /**
     * Base page size for feed paging. reloadFeeds passes it as both limit and offset around a base
     * sequence, and loadMoreFeeds uses it as the minimum page and as the downward offset.
     */
    private static final int DEFAULT_PAGE_SIZE = 30;

    /**
     * Channel status that makes invites allowed and shows the add button. It is compared with
     * BinderUtil2.getChannelStatus in isInviteAllowed and updateAddButton.
     */
    private final static int STATUS_CHANNEL_OPEN = 10;

    /**
     * Second channel status with the same effect as STATUS_CHANNEL_OPEN in isInviteAllowed and
     * updateAddButton.
     */
    private final static int STATUS_CHANNEL_IN_REVIEW = 20;

    /**
     * Bundle key for the text in a type 114 forward payload.
     */
    private static final String CHAT_DATA = "data";

    /**
     * Bundle key for the link preview JSON in a type 114 forward payload.
     */
    private static final String CHAT_LINK_URL_PREVIEW = "url_preview";

    /**
     * Marks a payload as coming from this chat. sendFilesToChat sets the key to "CHAT", and the
     * type 120 handler dismisses the view's dialog only when it finds that value.
     */
    private static final String CHAT_REQUEST_FROM = "REQUEST_FROM";

    /**
     * Prefix of a per-user metadata key, completed with the current user's id. updateInboxTip
     * shows the tip when the stored value is "0", and setInboxTipShown(true) writes "0".
     */
    private static final String META_KEY_TIP_SHOWN_FLAG = "MXInboxTipShownFlag_";

    /**
     * Makes syncLocalBoard start only one sync. It is set as soon as a sync starts, not when it
     * finishes, and only cleanup or refreshSyncedBoard clear it again.
     */
    private boolean binderSynced;

    /**
     * Created in bindBinder and used for social reactivation and invitation resends. cleanup sets
     * it to null, which makes getRelationContact and onResendInvitation return early.
     */
    private UserRelationInteractorImpl memberManager;

    /**
     * Read from the social-suspended metadata entry by updateSocialSuspended. It keeps the add
     * button visible on an active board and sets a toolbar flag in refreshView.
     */
    private boolean socialSuspended;

    /**
     * Pin store for this board, created in bindBinder. cleanup resets it but keeps the reference.
     */
    private PinList pinManager;

    /**
     * Last action list given to onTurnsLoaded. The daily timer task reads it on the timer thread.
     */
    private List<ActionEntity> transactions;

    /**
     * Daily timer that tells the view to refresh due-time displays. onTurnsLoaded replaces it and
     * cleanup cancels it.
     */
    private Timer refreshTimer;

    /**
     * Holds a syncBinderData callback for a local board until onBinderLoadSuccess runs it again.
     */
    private Callback<Void> pendingCallback;

    /**
     * Feed service for this board. It loads feed pages, sends text and voice messages, and reports
     * added, updated and removed feeds to this presenter.
     */
    private BinderService feedInteractor;

    /**
     * Binder repository for this board. It supplies load and sync callbacks, metadata, settings,
     * members and record links, and is nulled in cleanup.
     */
    private BinderApi2 binderInteractor;

    /**
     * File interactor used for copying pending files to another binder in the type 124 handler.
     */
    private BinderFileInteractor fileInteractor;

    /**
     * Actions interactor, created only when the binder is not board type 100 and the current
     * user's action list is enabled. Code that uses it checks for null.
     */
    private ActionsInteractor inviteInteractor;

    /**
     * Session-wide relation manager used to look up and subscribe to this binder's relation.
     */
    private UserRelationManager feedManager;

    /**
     * Relation for this binder, looked up in onBinderLoadSuccess. cleanup needs it to unsubscribe
     * folderListener, and onResendInvitation reads its email, so it must be loaded before an
     * invitation resend on a social type 0 binder.
     */
    private UserRelation boardInfo;

    /**
     * Binder passed to bindBinder. Many methods dereference it directly, so they assume bindBinder
     * has already run.
     */
    private UserBinder binder;

    /**
     * Board model created in bindBinder with only its object id set and registered with the feed
     * service. Most state checks (ACD, local, inbox, channel) read this object.
     */
    private Binder2 board;

    private ChatControllerImpl chatController;

    /**
     * Loaded from the "has_board_owner_delegate" setting in onBinderLoadSuccess. It feeds the
     * pending-count rule and the inbox-tip permission check.
     */
    private boolean hasBoardOwnerDelegate;

    /**
     * Tags from the board settings. Until they load they are null, and both isCopyMoveAllowed and
     * canAddFile then treat the tag checks as passing.
     */
    private Map<String, String> boardTags;

    private TaskEntity pendingTodo = null;

    /**
     * Feed whose file the type 119 handler copies to another binder. It is cleared when that copy
     * ends, when the target is null, and in cleanup.
     */
    private BinderFeed copyFeed = null;

    /**
     * File remembered by sharePublicView so that an email payload of type 112 with email type 2
     * can send its public link. It is cleared when that request ends.
     */
    private ResourceEntity publicLinkFile = null;

    /**
     * File remembered by requestPublicViewUrl for an email payload of type 112 with email type 1.
     * Without it that branch returns early.
     */
    private BinderFile pendingFile = null;

    /**
     * Files set through setPendingFiles for the type 124 copy handler, which clears them on every
     * outcome.
     */
    private List<BinderFile> pendingFiles = null;

    /**
     * Filled asynchronously by getAnnotations and cleared in cleanup.
     */
    private AtomicReference<List<BinderElement>> elements = new AtomicReference<>();

    /**
     * Feed sequence that reloadFeeds centres its page on. It stays set after a reload, so later
     * reloads stay centred on the same feed until setFeedCursor changes it.
     */
    private Long baseFeedSequence = null;

    /**
     * Web token for a feed that has not been resolved to a sequence yet. reloadFeeds resolves it
     * through fetchEntity and then clears it.
     */
    private String feedCursor = null;

    /**
     * Sequence paired with feedCursor. Both must be non-null for reloadFeeds to take the cursor
     * path.
     */
    private Long feedCursorSequence = null;

    /**
     * Local copy of the loaded feed window. Index 0 is the end that upward paging extends, and the
     * last element is the end that downward paging extends. loadMoreFeeds uses the two ends as
     * paging anchors.
     */
    private final LinkedList<BinderFeed> feeds = new LinkedList<>();

    /**
     * True once the newest feeds are loaded. New feeds are then appended to the local list,
     * downward paging stops, and refreshFeeds asks the view for a full refresh instead of
     * reloading.
     */
    private boolean noMoreFeeds = false;

    /**
     * Null until onBinderLoadSuccess first runs, then the last up-to-date flag reported. isChannel
     * and isUpToDate both treat null as "not loaded yet".
     */
    private Boolean upToDate = null;

    /**
     * Gates the mark-as-read part of refreshNotification. setNotifyEnabled changes it.
     */
    private boolean notificationsEnabled = true;

    /**
     * Last access time seen for the current user. It is compared in updateLastSeenTime so the view
     * is told only about changes.
     */
    private long lastSeenTime = 0;

    /**
     * Latest member list from loadMembers, including pending members when that list is enabled. It
     * is handed to view.showMentions after a message is sent.
     */
    private List<BoardUser> members = new ArrayList<>();

    /**
     * Map from entity id to due time, rebuilt on each onTurnsLoaded. The timer thread reads its
     * keys under synchronized(this).
     */
    private HashMap<String, Long> unreadTimes = new HashMap<>();

    /**
     * Set by the type 219 payload. On board type 100 binders, updateBinderMute marks the binder
     * read only while this is true.
     */
    private boolean notificationSuspended = false;

    /**
     * A Handler made with the no-argument constructor is bound to the Looper of the thread that
     * creates the presenter. The timer task posts through it so that view.updateTimestamps runs on
     * that thread and not on the timer thread.
     */
    private Handler uiHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (view != null) {
                // msg.obj is the id list copied from unreadTimes by the timer task. The true
                // argument tells the view the refresh was triggered by a due-time change.
                view.updateTimestamps((List<String>) msg.obj, true);
            }
        }
    };

    /**
     * Kept in a final field because cleanup must unsubscribe the same listener object that
     * onBinderLoadSuccess subscribed. Both relation updates and relation deletions refresh the add
     * button and the toolbar.
     */
    private final UserRelationManager.RelationListener folderListener =
            new UserRelationManager.RelationListener() {
                @Override
                public void onRelationUpdated(UserRelation relation) {
                    updateAddButton();
                    refreshView();
                }

                @Override
                public void onRelationDeleted(UserRelation relation) {
                    updateAddButton();
                    refreshView();
                }
            };

    /**
     * Fires the host's chat-deleted listener with a null event. It does nothing without an
     * attached view, a controller, or a listener registered on that controller.
     */
    private void notifyChatDeleted() {
        if (view != null && chatController != null && chatController.getOnChatDeleteEventListener() != null) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
        }
    }

    private void deleteFilesOfFeed(TodoEntity feedItem) {
        if (feedItem == null || feedItem.isDeleted()) {
            return;
        }

        List<EntityBase> references = feedItem.getReferences();
        List<BinderFile> files = new ArrayList<>();
        BinderFile tmpFile;
        for (EntityBase entity : references) {
            if (entity instanceof BinderFile) {
                tmpFile = (BinderFile) entity;
                files.add(tmpFile);
            } else if (entity instanceof PageEntity) {
                tmpFile = ((PageEntity) entity).getBinderFile();
                if (tmpFile != null) {
                    files.add(tmpFile);
                }
            }
        }

        // A short-lived file interactor is used instead of fileInteractor. It is pointed at the
        // current binder through signDocument and cleaned up on both success and error. An empty
        // file list still reaches deleteFiles2.
        BinderFileInteractor interactor = new BinderFileManager();
        interactor.signDocument(binderInteractor.getCurrentBinder(), null, null);
        interactor.deleteFiles2(files, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    /**
     * Finds the contact on the other side of this binder. Social type 0 looks the relation up in
     * the session's relation manager, and any other type searches the binder's members. Returns
     * null before bindBinder or after cleanup.
     */
    private UserBase getRelationContact() {
        if (memberManager == null || binder == null) {
            return null;
        }

        if (binder.getSocialType() == 0) {
            return SessionManager.getInstance().getUserRelationManager().getUserRelationForBinder(binder);
        } else {
            return UserRelationManager.findMemberForBinder(binder);
        }
    }

    /**
     * Handles the type 126 payload. It moves one file, described by a BinderFileVO, into the
     * UserBinder carried as payload data.
     */
    private void handleMoveFiles(ItemPayload itemPayload) {
        Bundle bundle = itemPayload.getExtras();
        if (bundle == null) {
            return;
        }

        // Only action module 2 is a file move. Any other module, a missing bundle, or an entity
        // that does not unwrap to a BinderFileVO makes it return without doing anything.
        if (bundle.getInt("action_module") != 2) {
            return;
        }

        final Object obj = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(obj instanceof BinderFileVO)) {
            return;
        }

        // The move needs only the file's item id and object id, so a bare BinderFile is built from
        // the VO.
        BinderFile file = new BinderFile();
        BinderFileVO vo = (BinderFileVO) obj;
        file.setId(vo.getItemId());
        file.setObjectId(vo.getObjectId());

        List<BinderFile> files = new ArrayList<>();
        files.add(file);

        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(itemPayload.getExtras().getParcelable("BinderFolderVO"));
        // The target folder is optional. A missing folder VO passes a null folder, which leaves
        // the file's placement in the target binder to the interactor.
        BinderFolder folder = folderVO != null ? folderVO.toBinderFolder() : null;

        final UserBinder target = (UserBinder) itemPayload.getData();
        BinderFileInteractor interactor = new BinderFileManager();
        interactor.signDocument(binderInteractor.getCurrentBinder(), null, null);
        // buildUniqueNames gets the names already present in the target, taken from
        // "arg_file_list", so the moved file can be renamed if its name clashes.
        interactor.assignFiles(files, target, folder, EntityFileUtil.buildUniqueNames(files, bundle.getStringArrayList("arg_file_list")), new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.showMovedFiles(target);
                }
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.onMoveFilesFailed();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    /**
     * Loads the board's feed collection and then updates the pending-delegate count. Errors are
     * only logged.
     */
    private void subscribePendingInvites() {
        if (feedInteractor != null) {
            feedInteractor.loadBinders(new Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> binderFeeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    updateFeedCount();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}",
                            errorCode, message);
                }
            });
        }
    }

    /**
     * Tells the copy handlers whether the target is the binder shown here, so the view can word
     * the result. Reference equality is checked first, then BinderUtil2.isSameBinder. Null is
     * never current.
     */
    private boolean isCurrentBinder(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder == this.binder) {
            return true;
        }

        return BinderUtil2.isSameBinder(this.binder, binder);
    }

    /**
     * Returns true only for ACD boards whose service-request status is not exempt from office
     * checks and where the app-wide office status equals 60. Any other board or status gives
     * false.
     */
    static boolean isOfficeClosed(@NonNull Binder2 item) {
        boolean officeClosed = false;
        if (item != null
                && item.isAcd()
                && !MepClientInternal.ignoreOfficeStatusCheck((int) item.getAcdSrStatus())) {
            int officeStatus = AppContext.getInstance().getOfficeStatus().get();
            Log.d(TAG, "isOfficeClosed: office status={}", officeStatus);
            officeClosed = (officeStatus == 60);
        }
        return officeClosed;
    }

    /**
     * For a channel the user does not own, the first matching admin decides. Any admin among
     * removed users gives true. Otherwise the first admin among current members returns its
     * restricted flag. When neither list holds an admin, the channel status check at the end
     * decides. Non-channels always give false.
     */
    private boolean isInviteAllowed() {
        if (BinderUtil2.isChannelEntity(board) && !board.getOwner().isMyself()) {
            for (BoardUser user : board.getRemovedUsers()) {
                if (user.isAdmin()) {
                    return true;
                }
            }
            for (BoardUser user : board.getMembers()) {
                if (user.isAdmin()) {
                    return user.isRestricted();
                }
            }
        }
        // Example: a channel in status 20 with no admin in either list gives true. The same
        // channel in any status other than 10 or 20 gives false.
        return BinderUtil2.isChannelEntity(board) && (BinderUtil2.getChannelStatus(board) == STATUS_CHANNEL_IN_REVIEW || BinderUtil2.getChannelStatus(board) == STATUS_CHANNEL_OPEN);
    }

    /**
     * Marks the binder read. The initial flag is passed straight to markAsRead2. Board type 100
     * binders are marked read only while notificationSuspended is true, and all other binders are
     * always marked read.
     */
    private void updateBinderMute(boolean initial) {
        if (binder == null) {
            return;
        }

        if (binder.isBoardType100()) {
            if (notificationSuspended) {
                binder.markAsRead2(initial, null);
            }
        } else {
            binder.markAsRead2(initial, null);
        }
    }

    /**
     * For a remote ACD board in status 40, 0 or 50, the first feed in the batch that the user
     * wrote, other than types 104, 250 and 500, sets the feed status to 10 once and stops
     * scanning.
     */
    private void handleFeedSyncStatus(List<BinderFeed> feeds) {
        if (board != null && !board.isLocal() && board.isAcd()
                && (board.getAcdSrStatus() == 40 || board.getAcdSrStatus() == 0 || board.getAcdSrStatus() == 50)
                && feeds != null && feeds.size() > 0) {
            for (BinderFeed feed : feeds) {
                if (feed.isActorMyself() && feed.getType() != 104
                        && feed.getType() != 250 && feed.getType() != 500) {
                    updateFeedStatus(10);
                    return;
                }
            }
        }
    }

    /**
     * Sets the inbox tip's visibility on inbox boards. A per-user flag found in the metadata
     * decides it: "0" shows the tip. Without the flag the tip is shown, except to admins who can
     * neither share files nor comment. Null metadata changes nothing.
     */
    private void updateInboxTip(List<KeyValue> meta) {
        // board is set in bindBinder, so metadata callbacks are expected only after binding.
        if (!board.isInbox()) {
            return;
        }
        if (meta != null) {
            for (KeyValue m : meta) {
                if (m.getName().equals(META_KEY_TIP_SHOWN_FLAG + ProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    if (view != null) {
                        view.setInboxTipVisible("0".equals(m.getValue()));
                    }
                    return;
                }
            }

            boolean displayed = true;
            if (ProfileInteractorImpl.getInstance().getCurrentUser().isAdmin()) {
                ChatPermissions permission = new ChatPermissions(this.board, hasBoardOwnerDelegate());
                if (!permission.canShareFile() && !permission.canComment()) {
                    displayed = false;
                }
            }
            if (view != null) {
                view.setInboxTipVisible(displayed);
            }
        }
    }

    /**
     * Stops at the first social-suspended entry. Only the value "1" suspends, and any other value
     * clears the flag. After the change the view, the add button and the toolbar are updated.
     */
    private void updateSocialSuspended(List<KeyValue> meta) {
        if (meta != null) {
            for (KeyValue m : meta) {
                if (m.getName().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(m.getValue());
                    if (view != null) {
                        view.setSocialSuspended(socialSuspended);
                    }
                    updateAddButton();
                    refreshView();
                    break;
                }
            }
        }
    }

    /**
     * Looks up the contact for the board's routing channel. Returns true only when that contact
     * has a bot and the board's service-request status is 40 or 60 or the board is local. An
     * unknown contact gives false.
     */
    static boolean canEditBinder(@NonNull Binder2 item) {
        BinderEntity entity = ContactLookup.findContactById(item.getRoutingChannel());
        if (entity == null) return false;
        long acdSrStatus = item.getAcdSrStatus();

        if (entity.hasBot() && (acdSrStatus == 40 || acdSrStatus == 60
                || item.isLocal())) {
            return true;
        }
        return false;
    }

    /**
     * Runs after members are removed. If the current user is no longer among the current binder's
     * members, the host's chat-deleted listener is fired.
     */
    private void checkMembership() {
        if (binderInteractor == null) {
            return;
        }
        boolean isMember = false;
        Binder2 currentBinder = binderInteractor.getCurrentBinder();
        List<BoardUser> team = currentBinder.getMembers();
        for (BoardUser user : team) {
            if (user.isMyself()) {
                isMember = true;
                break;
            }
        }

        if (!isMember) {
            notifyChatDeleted();
        }
    }

    /**
     * Syncs a local board to the server in two steps: LocalBoardUtils returns an id, then the user
     * binder for that id is fetched. On success a FEED_CREATED event keyed by the local board's
     * object id is posted before the caller's callback runs.
     */
    private void syncLocalBoard(Callback<UserBinder> callback) {
        // Because binderSynced is set as soon as the request starts, a repeat call returns at
        // once, even while the first sync is still running or after it has failed.
        if (!binderSynced) {
            LocalBoardUtils.syncLocalBoard(board.getObjectId(), new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    Log.i(TAG, "syncLocalBoard: response={}", s);
                    InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(s, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder binder) {
                            Log.i(TAG, "queryBinder: success");
                            ActionEvent event = new ActionEvent(ActionEvent.Trigger.FEED_CREATED, board.getObjectId(), binder);
                            EventBus.getDefault().post(event);
                            if (callback != null) {
                                callback.onCompleted(binder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                }

                // A failure of the first step only reaches the view through onSyncError. The
                // caller's callback is not called.
                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.onSyncError(errorCode);
                    }
                }
            });
            binderSynced = true;
        }
    }

    private void updateBinderHeader() {
        if (view != null) {
            view.showChannelState(board, false);
        }
    }

    /**
     * Tells the view about the user's access time only when it has changed and is not zero. The
     * stored value is always updated, so a zero time is also stored.
     */
    private void updateLastSeenTime(BoardUser user) {
        if (user == null) {
            return;
        }

        long accessTime = user.getAccessTime();
        if (accessTime != lastSeenTime && accessTime != 0) {
            if (view != null) {
                view.updateAccessTime(accessTime);
            }
        }
        lastSeenTime = accessTime;
    }

    /**
     * Shows the pending-delegate feed count when the user is the owner and may view delegate
     * feeds, or is a delegate on a board with an owner delegate, or when owner delegate is enabled
     * on the board. In every other case it shows 0.
     */
    private void updateFeedCount() {
        if (board == null) {
            return;
        }

        BoardUser user = board.getSelfBoardUser();

        if (view != null) {
            if (user != null && ((user.isOwner() && ProfileInteractorImpl.getInstance().canViewDelegateFeeds())
                    || (user.isDelegate() && hasBoardOwnerDelegate()) || board.isOwnerDelegateEnabled())) {
                view.setPendingCount(board.getPendingDelegateFeedCount());
            } else {
                view.setPendingCount(0);
            }
        }
    }

    /**
     * Applies only to relation boards. The add button is never shown on a local board. On any
     * other board it is shown when the channel status is 10 or 20, or when social is suspended and
     * the board is still active.
     */
    private void updateAddButton() {
        if (view != null && board != null && board.isRelation()) {
            int status = BinderUtil2.getChannelStatus(board);
            // Example: a remote relation board in status 30 with social suspended and not inactive
            // shows the button, and the same board after it goes inactive hides it.
            boolean visible = !board.isLocal() && (status == STATUS_CHANNEL_OPEN
                    || status == STATUS_CHANNEL_IN_REVIEW || (socialSuspended && !board.isInactive()));
            view.setAddButtonVisible(visible);
        }
    }

    /**
     * Marks the binder read only while notifications are enabled, but always cancels notifications
     * shown for this board.
     */
    private void refreshNotification(boolean initial) {
        if (notificationsEnabled) {
            updateBinderMute(initial);
        }

        if (binder != null) {
            NotificationController.getInstance().cancelForBinder(binder.getBoardId());
        }
    }

    /**
     * The server is asked to mark the feed unread only when it is not newer than the existing
     * first-unread marker. A marker of 0 means none is set. Example: with the marker at 1000, a
     * feed created at 1200 is skipped and one created at 800 is sent.
     */
    @Override
    public void setFeedUnread(BinderFeed feed) {
        if (feed.getCreatedTime() > binder.getFirstUnreadFeedTimestamp()
                && binder.getFirstUnreadFeedTimestamp() != 0) {
            Log.d(TAG, "setFeedUnread: the feed create time is > first unread time, skip");
            return;
        }
        if (binderInteractor != null) {
            Log.d(TAG, "setFeedUnread feed = {}", feed);
            binderInteractor.setFeedUnread(feed, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "setFeedUnread onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }

    /**
     * Shows progress first. The async task gets the view reference so it can display the result.
     */
    @Override
    public void shareFeed(BinderFeed item, String uniqueId, String webUrl, String webUrlWithToken,
                          String appUrl) {
        showProgress();
        new ShareFeedAsyncTask(item, uniqueId, webUrl, webUrlWithToken, appUrl, view).execute();
    }

    @Override
    public void showFeedById(String feedId) {
        if (feedInteractor != null) {
            // getBinderById builds the pending voice feed of a recording at this path (its upload id);
            // the view holds it until the recording is sent with sendVoiceMessage.
            BinderFeed feedItem = feedInteractor.getBinderById(feedId);
            if (view != null) {
                view.startRecording(feedItem);
            }
        }
    }

    /**
     * Writes "0" when shown is true and "1" otherwise, under the current user's key. Both results
     * are ignored. A later folder-metadata callback runs updateInboxTip, which applies the stored
     * value to the view.
     */
    @Override
    public void setInboxTipShown(boolean shown) {
        Map<String, String> meta = new HashMap<>();
        String key = META_KEY_TIP_SHOWN_FLAG + ProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        meta.put(key, shown ? "0" : "1");
        if (binderInteractor != null) {
            binderInteractor.updateMetadata(meta, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * After the newest feeds are loaded the view is asked to refresh itself. Otherwise the feeds
     * are reloaded around the current anchor.
     */
    @Override
    public void refreshFeeds() {
        if (noMoreFeeds) {
            if (view != null) {
                view.showRefreshRequired();
            }
        } else {
            reloadFeeds();
        }
    }

    /**
     * Deleting the pending feed stops its upload. The result is only logged.
     */
    @Override
    public void cancelUploading(@NonNull BinderFeed feed) {
        if (feedInteractor != null) {
            feedInteractor.deleteBinder(feed, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "cancelUploading(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * When the connection returns, the add button and toolbar are refreshed, because both depend
     * on board state that may have changed.
     */
    @Override
    public void onConnected() {
        if (view != null) {
            updateAddButton();
            refreshView();
        }
    }

    /**
     * Computes the toolbar flags from board state and asks the view to rebuild its menu. Nothing
     * happens before binding or without an attached view.
     */
    @Override
    public void refreshView() {
        if (view == null || board == null) {
            return;
        }

        boolean isBusy = isBusy();
        boolean isBoardLocked = isBoardLocked();
        // True when any one of these conditions holds: invites allowed, social suspended, office
        // closed, all members ready, or the board is editable through a bot contact.
        boolean butNoPermission = isInviteAllowed() || socialSuspended || isOfficeClosed(board)
                || BinderUtil2.allMembersReady(board)
                || canEditBinder(board);
        boolean isAcd = board.isAcd();
        view.setToolbarState(isBusy, isBoardLocked, butNoPermission, isAcd);
        view.refreshOptionsMenu();
    }

    public void createTodo(String name, String dueDate, List<String> fileIdList) {
        if (feedInteractor != null) {
            feedInteractor.createLegacyBinder(name, dueDate, fileIdList, new Callback<TaskEntity>() {
                @Override
                public void onCompleted(TaskEntity task) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Reloads the feed window in one of three ways. With a base sequence it loads a page on each
     * side of it. With a web cursor it first resolves the cursor to a sequence. Otherwise it loads
     * the newest page and marks the newest end as reached.
     */
    @Override
    public void reloadFeeds() {
        Log.i(TAG, "reloadFeeds, mBaseFeedSequence = {}", baseFeedSequence);
        if (baseFeedSequence != null) {
            // A window centred on an older feed does not reach the newest end, so noMoreFeeds is
            // reset before loading.
            noMoreFeeds = false;
            loadFeedsBy(baseFeedSequence, DEFAULT_PAGE_SIZE, DEFAULT_PAGE_SIZE);
        } else if (feedCursorSequence != null && feedCursor != null) {
            if (binderInteractor != null) {
                // The cursor path asks for the entity the token names. A feed gives its own
                // sequence, and a task gives its base object feed's sequence.
                binderInteractor.fetchEntity(feedCursor, feedCursorSequence, new Callback<EntityBase>() {
                    @Override
                    public void onCompleted(EntityBase resultSet) {
                        if (resultSet == null) {
                            return;
                        }
                        BinderFeed feed = null;
                        if (resultSet instanceof BinderFeed) {
                            feed = (BinderFeed) resultSet;
                        } else if (resultSet instanceof TaskEntity) {
                            feed = ((TaskEntity) resultSet).getBaseObjectFeed();
                        }
                        if (feed != null) {
                            baseFeedSequence = feed.getFeedSequence();
                        }
                        if (view != null) {
                            view.showFeedsAround(feed);
                        }
                        // The cursor is cleared before the recursive call, so that call takes the
                        // base-sequence path, or the newest-page path when no feed was found. An
                        // error leaves the cursor set, and nothing is reloaded.
                        feedCursor = null;
                        feedCursorSequence = null;

                        reloadFeeds();
                    }

                    @Override
                    public void onError(int i, String s) {

                    }
                });
            }
        } else {
            // Without any anchor the newest page is loaded, and incoming feeds from then on are
            // appended to the local list by onBindersAdded.
            noMoreFeeds = true;
            loadFeedsBy(null, DEFAULT_PAGE_SIZE, null);
        }
    }

    @Override
    public void setRemindMe(TaskEntity todo, long timeInMs) {
        Log.i(TAG, "setRemindMe: timeInMillis={}", timeInMs);
        BinderInteractor interactor = new TodoProfileInteractor();
        interactor.registerListener(todo, null);
        interactor.deleteBinderById(timeInMs, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "setRemindMe: success");
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setRemindMe: errorCode={}, message={}", errorCode, message);
                if (interactor != null) {
                    interactor.cleanup();
                }
            }
        });
    }

    /**
     * The share runs through a separate repository for the target binder. Its link is fetched only
     * after that repository reports a load or sync.
     */
    @Override
    public void shareFeedToBinder(@NonNull BinderFeed item, @NonNull UserBinder binder, long shareId) {
        ShareFeedTask task = new ShareFeedTask(item, shareId);
        task.shareToBinder(binder);
    }

    /**
     * The mute flag is forwarded to updateBinderMute as its initial argument. Unlike
     * refreshNotification, this ignores notificationsEnabled, and it always cancels the board's
     * notifications.
     */
    @Override
    public void setNotification(boolean mute) {
        updateBinderMute(mute);
        if (binder != null) {
            NotificationController.getInstance().cancelForBinder(binder.getBoardId());
        }
    }

    /**
     * Only channel binders with a member manager reactivate the social connection. The view then
     * shows the outcome, and an error adds a social error with the resend flag false.
     */
    @Override
    public void onAddMember(View anchorView) {
        if (memberManager != null && BinderUtil2.isChannelBinder(binder)) {
            memberManager.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(),
                    new Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                view.showSocialStatus(binder, true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showSocialStatus(binder, false);
                                view.showSocialError(errorCode, binder, false);
                            }
                        }
                    });
        }
    }

    /**
     * Added folder metadata can carry the social-suspended and inbox-tip entries, so both are
     * re-evaluated.
     */
    @Override
    public void onFoldersAdded2(List<KeyValue> meta) {
        updateSocialSuspended(meta);
        updateInboxTip(meta);
    }

    /**
     * Builds the display text for a system feed from its type, using string resources. Member
     * lists longer than five names are cut short when the feed is collapsed, and the "others" text
     * becomes a clickable span. Unhandled types produce an empty builder.
     */
    @Override
    public SpannableStringBuilder formatMessage(Context context, DecoratedFeed decoratedFeed) {
        // The link colour comes from the theme's colorPrimary attribute, with 0 as the fallback
        // when the attribute is missing.
        int linkColor = MaterialColors.getColor(context, R.attr.colorPrimary, 0);

        BinderFeed item = decoratedFeed.getFeed();
        String actorName = FeedMessageHelper.getActorName(item);
        // On an inbox board, the current user's own actions are named with the profile name
        // instead of the name from the feed.
        if (board.isInbox() && item.getActor2() != null && item.getActor2().isCurrentUser()) {
            actorName = ProfileInteractorImpl.getInstance().getCurrentUser().getName();
        }

        int feedType = item.getType();
        String message = "";
        // Types 200 and 201 skip this chain and are handled at the end, where only item kind 6
        // produces text.
        if (feedType != 200 && feedType != 201) {
            if (feedType == 500) {
                List<BoardUser> users = item.getEffectedUsers();
                List<String> memberNames = FeedMessageHelper.getMemberNames(item);
                // An empty effected-user list leaves allFromTeam true, so a feed without an actor
                // is then worded in the passive form.
                boolean allFromTeam = true;
                for (BoardUser user : users) {
                    if (!user.isFromTeam()) {
                        allFromTeam = false;
                        break;
                    }
                }
                // Without an actor, a join that only involves team users uses the passive
                // "was/were added" wording. A single name picks the singular string.
                if (!item.hasActor() && allFromTeam) {
                    String joined = StringUtils.join(memberNames, ", ");
                    if (memberNames.size() == 1) {
                        message = AppContext.getFormattedString(
                                R.string.user_was_added_to_the_conversation, joined);
                    } else {
                        message = AppContext.getFormattedString(
                                R.string.users_were_added_to_the_conversation, joined);
                    }
                } else {
                    UserBase actor = item.getActor2();
                    UserBase effectedUser = item.getFirstEffectedUser();
                    // When there is no actor, no effected user, or the actor added themselves, the
                    // feed reads as a join by the actor.
                    if (actor == null || effectedUser == null
                            || StringUtils.areEqual(actor.getUserId(), effectedUser.getUserId())) {
                        message = AppContext.getFormattedString(R.string.joined, actorName);
                    } else {
                        // An effected user with cached user type 100 gets the bot-added wording,
                        // with the item title.
                        if (effectedUser.getCachedUserType() == 100) {
                            message = AppContext.getFormattedString(
                                    R.string.Msg_Add_Bot, actorName,
                                    FeedMessageHelper.getItemTitle(item));
                        } else if (decoratedFeed.isExpanded()) {
                            String joinedName = StringUtils.join(memberNames, ", ");
                            message = AppContext.getFormattedString(
                                    R.string.Msg_Invite_Binder_Member, actorName, joinedName);
                        } else {
                            // Collapsed feeds with more than five names show the first five plus a
                            // plural "others" entry. Example: eight names give five names followed
                            // by the text for 3 others.
                            if (memberNames.size() > 5) {
                                int num = memberNames.size() - 5;
                                List<String> nameList = memberNames.subList(0, 5);
                                String andMoreName = AppContext.getPluralString(
                                        R.plurals.x_others, num, num);
                                // subList is a view of memberNames, so adding the "others" text
                                // here also inserts it into the backing list.
                                nameList.add(andMoreName);
                                String joinedName = StringUtils.join(nameList, ", ");
                                message = AppContext.getFormattedString(
                                        R.string.Msg_Invite_Binder_Member, actorName, joinedName);
                                SpannableStringBuilder ss = new SpannableStringBuilder(message);
                                ForegroundColorSpan cs = new ForegroundColorSpan(linkColor);
                                // The span start is where the joined names begin in the message
                                // plus the offset of the "others" text inside them. The end is
                                // that start plus the text's length.
                                int start = message.indexOf(joinedName) + joinedName.indexOf(andMoreName);
                                int end = start + andMoreName.length();
                                // Clicking the "others" span marks the decorated feed as pinned
                                // and refreshes the options menu. The styled builder is returned
                                // at once, skipping the plain return at the end.
                                ColoredClickableSpan noLineClickableSpan = new ColoredClickableSpan(linkColor, new ColoredClickableSpan.OnSpanClickListener() {
                                    @Override
                                    public void onSpanClick(View widget, ColoredClickableSpan span) {
                                        decoratedFeed.setPinned(true);
                                        if (view != null) {
                                            view.refreshOptionsMenu();
                                        }
                                    }
                                });
                                ss.setSpan(noLineClickableSpan, start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                return ss;
                            } else {
                                String joinedName = StringUtils.join(memberNames, ", ");
                                message = AppContext.getFormattedString(
                                        R.string.Msg_Invite_Binder_Member, actorName, joinedName);
                            }
                        }
                    }
                }
            } else if (feedType == 501) {
                // Type 501 says the actor left.
                message = AppContext.getFormattedString(R.string.Msg_Leave_Binder, actorName);
            } else if (feedType == 502) {
                // Type 502 has the same bot and truncation rules as the invite path above, plus a
                // generic member word when no names are known.
                List<String> memberNames = FeedMessageHelper.getMemberNames(item);
                String joinedName = StringUtils.join(memberNames, ", ");
                UserBase effectedUser = item.getFirstEffectedUser();
                if (effectedUser != null && effectedUser.getCachedUserType() == 100) {
                    message = AppContext.getFormattedString(
                            R.string.Msg_Add_Bot, actorName, joinedName);
                } else if (TextUtils.isEmpty(joinedName)) {
                    String memberText = AppContext.getString(R.string.Member);
                    message = AppContext.getFormattedString(
                            R.string.Msg_Invite_Binder_Member, actorName, memberText);
                } else if (decoratedFeed.isExpanded()) {
                    message = AppContext.getFormattedString(
                            R.string.Msg_Invite_Binder_Member, actorName, joinedName);
                } else {
                    if (memberNames.size() > 5) {
                        int num = memberNames.size() - 5;
                        List<String> nameList = memberNames.subList(0, 5);
                        String andMoreName = AppContext.getPluralString(
                                R.plurals.x_others, num, num);
                        nameList.add(andMoreName);
                        String shortName = StringUtils.join(nameList, ", ");
                        message = AppContext.getFormattedString(
                                R.string.Msg_Invite_Binder_Member, actorName, shortName);
                        SpannableStringBuilder ss = new SpannableStringBuilder(message);
                        ForegroundColorSpan cs = new ForegroundColorSpan(linkColor);
                        int start = message.indexOf(shortName) + shortName.indexOf(andMoreName);
                        int end = start + andMoreName.length();
                        ColoredClickableSpan noLineClickableSpan = new ColoredClickableSpan(linkColor, new ColoredClickableSpan.OnSpanClickListener() {
                            @Override
                            public void onSpanClick(View widget, ColoredClickableSpan span) {
                                decoratedFeed.setPinned(true);
                                if (view != null) {
                                    view.refreshOptionsMenu();
                                }
                            }
                        });
                        ss.setSpan(noLineClickableSpan, start, end,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ss;
                    }
                    message = AppContext.getFormattedString(
                            R.string.Msg_Invite_Binder_Member, actorName, joinedName);
                }
            } else if (feedType == 503) {
                // Type 503 says the actor declined to join.
                message = AppContext.getFormattedString(R.string.declined_to_join, actorName);
            } else if (feedType != 504 && feedType != 505) {
                // Type 506 words a role change from the first effected user's role: viewer,
                // delegate or editor, or a generic change when the role is neither or no user is
                // present.
                if (feedType == 506) {
                    BoardUser targetUser = item.getFirstEffectedUser();
                    if (targetUser != null) {
                        if (targetUser.isViewer()) {
                            message = AppContext.getFormattedString(
                                    R.string.x_changed_role_to_viewer, actorName, FeedMessageHelper.getItemTitle(item));
                        } else if (targetUser.isEditor()) {
                            message = AppContext.getFormattedString(targetUser.isDelegate()
                                            ? R.string.x_changed_role_to_delegate : R.string.x_changed_role_to_editor, actorName,
                                    FeedMessageHelper.getItemTitle(item));
                        } else {
                            message = AppContext.getFormattedString(R.string.x_changed_role,
                                    actorName, FeedMessageHelper.getItemTitle(item));
                        }
                    } else {
                        message = AppContext.getFormattedString(R.string.x_changed_role,
                                actorName, FeedMessageHelper.getItemTitle(item));
                    }
                } else if (feedType == 250) {
                    // Type 250 counts deleted files. More than one uses the count string,
                    // otherwise the single-file string is used.
                    int filesCount = item.getFilesCount();
                    message = filesCount > 1 ? AppContext.getFormattedString(
                            R.string.deleted_n_files, actorName, filesCount)
                            : AppContext.getFormattedString(R.string.deleted_a_file, actorName);
                } else if (feedType == 101) {
                    message = AppContext.getFormattedString(
                            R.string.renamed_this_binder_to, actorName, item.getBoardName());
                } else if (feedType == 100) {
                    message = AppContext.getFormattedString(
                            R.string.user_started_this_conversation, actorName);
                } else if (feedType == 240) {
                    // Type 240 counts viewed pages the same way, without an actor name.
                    message = item.getPagesCount() > 1 ? AppContext.getFormattedString(
                            R.string.viewed_pages, item.getPagesCount())
                            : AppContext.getString(R.string.viewed_a_page);
                } else if (feedType == 700) {
                    // Folder created (700), renamed (701) and deleted (703) all take the folder
                    // name from the feed.
                    String folderName = item.getFolderName();
                    message = AppContext.getFormattedString(
                            R.string.created_a_folder_, actorName, folderName);
                } else if (feedType == 701) {
                    String folderName = item.getFolderName();
                    message = AppContext.getFormattedString(
                            R.string.renamed_a_folder_to, actorName, folderName);
                } else if (feedType == 703) {
                    String folderName = item.getFolderName();
                    message = AppContext.getFormattedString(
                            R.string.deleted_a_folder_, actorName, folderName);
                } else if (feedType == 270) {
                    // Type 270 takes the name from getFileNameField, while type 272 uses
                    // getFileName and falls back to a nameless string when it is empty.
                    String fileName = item.getFileNameField();
                    message = AppContext.getFormattedString(
                            R.string.renamed_a_file_, actorName, fileName);
                } else if (feedType == 272) {
                    String fileName = item.getFileName();
                    message = !TextUtils.isEmpty(fileName)
                            ? AppContext.getFormattedString(R.string.moved_a_file_, fileName)
                            : AppContext.getString(R.string.moved_a_file);
                } else if (feedType == 1110) {
                    // Type 1110 words a removal request by its status code: 10 waiting, 20
                    // approved, 30 rejected. Any other code leaves the message empty. A missing
                    // target name becomes an empty string.
                    String joinedName = StringUtils.join(FeedMessageHelper.getMemberNames(item), ", ");
                    BoardUser targetUser = item.getTargetUser();
                    String targetUserName;
                    if (targetUser != null) {
                        targetUserName = UserNameUtil.getGroupName(targetUser);
                    } else {
                        targetUserName = null;
                    }
                    if (StringUtils.isEmpty(targetUserName)) {
                        targetUserName = "";
                    }
                    int statusCode = item.getStatusCode();
                    if (statusCode == 10) {
                        message = AppContext.getFormattedString(
                                R.string.FR_remove_waiting_approval, actorName, joinedName,
                                BinderUtil2.getBinderDisplayName(binder));
                    } else if (statusCode == 20) {
                        message = AppContext.getFormattedString(
                                R.string.FR_remove_approved, actorName, joinedName,
                                BinderUtil2.getBinderDisplayName(binder), targetUserName);
                    } else if (statusCode == 30) {
                        message = AppContext.getFormattedString(
                                R.string.FR_remove_rejected, actorName, joinedName,
                                BinderUtil2.getBinderDisplayName(binder), targetUserName);
                    }
                } else if (feedType == 1100) {
                    // Type 1100 follows the same status-code pattern as 1110, with the invite
                    // strings.
                    String joinedName = StringUtils.join(FeedMessageHelper.getMemberNames(item), ", ");
                    BoardUser targetUser = item.getTargetUser();
                    String targetUserName;
                    if (targetUser != null) {
                        targetUserName = UserNameUtil.getGroupName(targetUser);
                    } else {
                        targetUserName = null;
                    }
                    if (StringUtils.isEmpty(targetUserName)) {
                        targetUserName = "";
                    }
                    int statusCode = item.getStatusCode();
                    if (statusCode == 10) {
                        message = AppContext.getFormattedString(
                                R.string.FR_invite_waiting_approval, actorName,
                                joinedName, BinderUtil2.getBinderDisplayName(binder));
                    } else if (statusCode == 20) {
                        message = AppContext.getFormattedString(
                                R.string.FR_invite_approved, actorName, joinedName,
                                BinderUtil2.getBinderDisplayName(binder), targetUserName);
                    } else if (statusCode == 30) {
                        message = AppContext.getFormattedString(
                                R.string.FR_invite_rejected, actorName, joinedName,
                                BinderUtil2.getBinderDisplayName(binder), targetUserName);
                    }
                } else if (feedType == 1210) {
                    // Types 1210 and 1211 choose bot wording when the integration actor has cached
                    // user type 100, and integration wording otherwise.
                    UserBase integrationActor = item.getIntegrationActor();
                    message = integrationActor != null && integrationActor.getCachedUserType() == 100
                            ? AppContext.getFormattedString(R.string.feed_bot_create, actorName)
                            : AppContext.getFormattedString(R.string.feed_integration_create, actorName);
                } else if (feedType == 1211) {
                    UserBase integrationActor = item.getIntegrationActor();
                    message = integrationActor != null && integrationActor.getCachedUserType() == 100
                            ? AppContext.getFormattedString(R.string.feed_bot_delete, actorName)
                            : AppContext.getFormattedString(R.string.feed_integration_delete, actorName);
                } else if (feedType == 1200) {
                    // An e-sign request sent, signed or declined: worded by the feeds' own wording.
                    message = FeedMessageHelper.buildActivityMessage(item, false);
                } else if (feedType == 1201) {
                    // Type 1201 reuses the deleted-file string, and type 1202 names the renamed
                    // signature file.
                    message = AppContext.getFormattedString(R.string.deleted_a_file, actorName);
                } else if (feedType == 1202) {
                    String fileName = item.getSignatureName();
                    message = AppContext.getFormattedString(R.string.x_renamed_a_file_, actorName, fileName);
                } else if (feedType == 104) {
                    // Type 104 reads as "recalled" when the recall feature is enabled in
                    // configuration, and as "deleted" otherwise.
                    if (ConfigManager.getInstance().isEnabled(R.bool.enable_recall)) {
                        message = AppContext.getFormattedString(R.string.recalled_a_message, actorName);
                    } else {
                        message = AppContext.getFormattedString(R.string.deleted_a_message_, actorName);
                    }
                } else if (feedType == 606) {
                    String firstItemName = BinderHelper.getFirstItemName(item.getTodoReference());
                    message = AppContext.getFormattedString(
                            R.string.x_removed_an_attachment_file_name, actorName, firstItemName);
                }
            } else {
                // Removal branch for types 504 and 505. The passive no-actor form and the bot
                // check come first, then 504 words a cancelled invitation and 505 a member
                // removal.
                List<BoardUser> users = item.getEffectedUsers();
                List<String> memberNames = FeedMessageHelper.getMemberNames(item);
                boolean allFromTeam = true;
                for (BoardUser user : users) {
                    if (!user.isFromTeam()) {
                        allFromTeam = false;
                        break;
                    }
                }

                if (!item.hasActor() && allFromTeam) {
                    String joined = StringUtils.join(memberNames, ", ");
                    if (memberNames.size() == 1) {
                        message = AppContext.getFormattedString(
                                R.string.user_was_removed_from_the_conversation, joined);
                    } else {
                        message = AppContext.getFormattedString(
                                R.string.users_were_removed_from_the_conversation, joined);
                    }
                } else {
                    UserBase effectedUser = item.getFirstEffectedUser();
                    if (effectedUser != null && effectedUser.getCachedUserType() == 100) {
                        message = AppContext.getFormattedString(
                                R.string.feed_relationship_remove_bot, actorName, FeedMessageHelper.getItemTitle(item));
                    } else if (feedType == 504) {
                        message = AppContext.getFormattedString(
                                R.string.Msg_cancle_invitation, actorName,
                                FeedMessageHelper.getItemTitle(item));
                    } else if (feedType == 505) {
                        if (decoratedFeed.isExpanded()) {
                            String joinedName = StringUtils.join(memberNames, ", ");
                            message = AppContext.getFormattedString(
                                    R.string.x_remove_binder_member, actorName, joinedName);
                        } else {
                            // The collapsed removal list uses the same five-name cut and clickable
                            // "others" span as the invite path.
                            if (memberNames.size() > 5) {
                                int num = memberNames.size() - 5;
                                List<String> nameList = memberNames.subList(0, 5);
                                String andMoreName = AppContext.getPluralString(
                                        R.plurals.x_others, num, num);
                                nameList.add(andMoreName);
                                String joinedName = StringUtils.join(nameList, ", ");
                                message = AppContext.getFormattedString(
                                        R.string.x_remove_binder_member, actorName, joinedName);
                                SpannableStringBuilder ss = new SpannableStringBuilder(message);
                                ForegroundColorSpan cs = new ForegroundColorSpan(linkColor);
                                int start = message.indexOf(joinedName) + joinedName.indexOf(andMoreName);
                                int end = start + andMoreName.length();
                                ColoredClickableSpan noLineClickableSpan = new ColoredClickableSpan(linkColor, new ColoredClickableSpan.OnSpanClickListener() {
                                    @Override
                                    public void onSpanClick(View widget, ColoredClickableSpan span) {
                                        decoratedFeed.setPinned(true);
                                        if (view != null) {
                                            view.refreshOptionsMenu();
                                        }
                                    }
                                });
                                ss.setSpan(noLineClickableSpan, start, end,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                return ss;
                            } else {
                                String joinedName = StringUtils.join(memberNames, ", ");
                                message = AppContext.getFormattedString(
                                        R.string.x_remove_binder_member, actorName, joinedName);
                            }
                        }
                    } else {
                        message = null;
                    }
                }
            }
        } else if (FeedMessageHelper.getBinderItemKind(item) == 6) {
            ResourceEntity resourceEntity = item.getResource();
            if (resourceEntity != null && !TextUtils.isEmpty(resourceEntity.getName())) {
                message = AppContext.getFormattedString(R.string.failed_to_generate_preview_pages, resourceEntity.getName());
            } else {
                message = AppContext.getString(R.string.failed_to_generate_preview_page_for_this_file);
            }
        } else {
            message = null;
        }
        // A null message from any branch becomes an empty builder, so callers never get null.
        return new SpannableStringBuilder(message != null ? message : "");
    }

    /**
     * Progress is hidden on both outcomes. Without a feed service nothing is shown.
     */
    @Override
    public void setFavorite(@NonNull BinderFeed feedItem, boolean flag) {
        if (feedInteractor != null) {
            showProgress();
            feedInteractor.setBinderPinned(feedItem, flag, new Callback<Void>() {
                @Override
                public void onCompleted(Void item) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    /**
     * Sends content that was opened from another app into this chat. It runs only when the pending
     * binder in AppContext is the target and at least one URI is pending.
     */
    @Override
    public void uploadOpenInFiles(UserBinder target) {
        Log.d(TAG, "uploadOpenInFiles()");
        if (target == null) {
            return;
        }

        UserBinder pendingBinder = AppContext.getInstance().getPendingBinder();
        List<Uri> uriList = AppContext.getInstance().getPendingUris();
        if (uriList == null || uriList.isEmpty() || pendingBinder == null
                || !BinderUtil2.isSameBinder(target, pendingBinder)) {
            return;
        }

        List<String> pathList = new ArrayList<>();
        for (Uri uri : uriList) {
            // Each URI goes one way: an external link becomes a URL file, a web URL becomes a text
            // message, and a file-scheme path is collected for upload. Any other URI is not
            // handled in this loop.
            if (UrlUtils.isExternalLink(uri.toString())) {
                createUrlFile(uri.toString(), null, uri.toString());
                continue;
            }
            Matcher match = Patterns.WEB_URL.matcher(uri.toString());
            if (match.matches()) {
                sendTextMessage(uri.toString(), null, 0, null, null, null);
                continue;
            }
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                String path = uri.getPath();
                if (!TextUtils.isEmpty(path)) {
                    pathList.add(path);
                }
            }
        }

        // Collected file paths go through sendFilesToChat. When no paths were collected, the whole
        // original URI list goes to sendUriFiles.
        if (!pathList.isEmpty()) {
            sendFilesToChat(pathList);
        } else {
            sendUriFiles(uriList);
        }

        // Only the URIs are cleared. The pending binder stays in AppContext.
        AppContext.getInstance().setPendingUris(null);
    }

    /**
     * Must run before attachView, which uses binderInteractor and fileInteractor. binder must be
     * non-null. The board starts with only the binder's id and is registered with the feed service
     * at once, so feed callbacks can arrive from then on.
     */
    @Override
    public void bindBinder(UserBinder binder) {
        this.binder = binder;
        feedInteractor = createFeedInteractor();
        board = new Binder2();
        board.setObjectId(this.binder.getBoardId());
        feedInteractor.registerListener(board, this);
        binderInteractor = createBinderInteractor();
        fileInteractor = createFileInteractor();
        feedManager = SessionManager.getInstance().getUserRelationManager();
        memberManager = new UserRelationInteractorImpl();
        memberManager.init(LoggerProvider.getInstance(), null);
        pinManager = new PinList(LoggerProvider.getInstance(), board.getObjectId());
        // The actions interactor is skipped for board type 100 binders and for users with the
        // action list disabled, so inviteInteractor can stay null.
        if (!this.binder.isBoardType100()
                && !ProfileInteractorImpl.getInstance().getCurrentUser().isActionListDisabled()) {
            inviteInteractor = new BinderActionsInteractorImpl();
            inviteInteractor.bindBinder(board, this);
        }
    }

    /**
     * Sends the status as an int through createBinder. When the request fails for status 10 or 12,
     * the view redraws the channel state with the error flag set.
     */
    @Override
    public void updateFeedStatus(long status) {
        if (binderInteractor != null) {
            binderInteractor.createBinder((int) status, null, null, new Callback<Void>() {
                @Override
                public void onCompleted(Void resultSet) {
                    Log.i(TAG, "response==status=" + status);
                }

                @Override
                public void onError(int error, String message) {
                    Log.e(TAG, "errorCode=" + error + " ,message=" + message);
                    if (view != null) {
                        if (status == 10 || status == 12) {
                            view.showChannelState(board, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void deleteTodoComment(BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        TaskEntity todo = feedItem.getTodo();
        if (todo != null && !todo.isDeleted()) {
            final BinderInteractor interactor = new TodoProfileInteractor();
            interactor.registerListener(todo, null);
            interactor.deleteBinder(feedItem.getTodoComment(), new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "Todo deleteComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}",
                            errorCode, message);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    /**
     * A position comment takes its page from the comment itself, while a plain page comment uses
     * the feed's first page. Both the comment and the page must exist before the edit is sent
     * through a temporary page controller.
     */
    @Override
    public void updatePageComment(BinderFeed feedItem, String text, List<String> mentionIds) {
        if (feedItem == null) {
            return;
        }
        boolean isPositionType = feedItem.isPositionComment();
        final BinderMessage comment = isPositionType ? feedItem.getPagePositionComment() : feedItem
                .getPageComment();
        final PageEntity page = isPositionType ? (comment != null ? comment.getPage() : null) : feedItem.getFirstPage();
        if (comment == null || page == null) {
            return;
        }
        final BinderRequests interactor = new PageController();
        interactor.bindListener(page, null);
        interactor.renameBinder(comment, text, mentionIds, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "PAGE updateComment(), completed.");
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}",
                        errorCode, message);
                if (interactor != null) {
                    interactor.cleanup();
                }
            }
        });
    }

    /**
     * Handles feeds added to the board. A local board first syncs itself, and a remote board may
     * update its ACD feed status.
     */
    @Override
    public void onBindersAdded(List<BinderFeed> feeds) {
        Log.i(TAG, "onBinderFeedsCreated() feeds.size() {}", feeds.size());
        if (board != null && board.isLocal()) {
            syncLocalBoard(null);
        } else {
            handleFeedSyncStatus(feeds);
        }

        if (view != null) {
            // When the newest end is not loaded, the view is told new feeds arrived outside the
            // window, unless it is already loading.
            if (!noMoreFeeds && !view.isLoading()) {
                view.showFeedLoading(true, feeds.size());
            }
            view.updateFeedList(feeds, noMoreFeeds);
            // The feeds join the local list only at the newest end, because they would otherwise
            // fall outside the loaded window.
            if (noMoreFeeds) {
                this.feeds.addAll(feeds);
            }

            updateFeedCount();
        }

        // With chat sync enabled, the first server feed in the batch refreshes notifications once.
        // Passing true tells the mark-read that a first-unread marker exists.
        if (AppContext.getInstance().isChatSyncEnabled() && feeds.size() > 0) {
            for (BinderFeed feed : feeds) {
                if (feed.isServerFeed()) {
                    refreshNotification(binder.getFirstUnreadFeedTimestamp() > 0);
                    break;
                }
            }
        }

        // Broadcasts the added feeds as payload type 218 for other subscribers.
        EventBus.getDefault().post(new ItemPayload(feeds, 218));
    }

    @Override
    public void syncBinderData(Callback<Void> callback) {
        if (board != null && board.isLocal()) {
            // For a local board, the callback is kept in pendingCallback so that onBinderLoadSuccess
            // can run it again. After a sync succeeds, a fresh repository for the synced binder
            // performs the refresh.
            this.pendingCallback = callback;
            syncLocalBoard(new Callback<UserBinder>() {
                @Override
                public void onCompleted(UserBinder binder) {
                    BinderApi2 interactor = new BinderRepository();
                    interactor.addEventListener(null);
                    interactor.fetchBinderInfo(binder.getBoardId(), null);
                    interactor.refresh(callback);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        } else if (binderInteractor != null) {
            binderInteractor.refresh(callback);
        }
    }

    /**
     * Returns false when no host listener is registered or the relation contact cannot be found.
     * Otherwise it returns whatever the host listener reports.
     */
    @Override
    public boolean resendRelationInvite() {
        if (chatController != null && chatController.getResendRelationInvitationListener() != null) {
            UserBase contact = getRelationContact();
            if (contact == null) {
                return false;
            }
            return chatController.getResendRelationInvitationListener().onResendRelationInvite(new ChatImpl(binder), contact);
        }
        return false;
    }

    /**
     * Replaces the local feed window with one page around the sequence and hands the view a copy.
     * Null results and a detached view are ignored, and errors are only logged.
     */
    public void loadFeedsBy(@NonNull Long baseFeedSequence, Integer limit, Integer offset) {
        Log.i(TAG, "loadFeedsBy, mBaseFeedSequence = {}", baseFeedSequence);
        feedInteractor.loadBinderPage(baseFeedSequence, limit, offset, new Callback<Collection<BinderFeed>>() {
            @Override
            public void onCompleted(Collection<BinderFeed> feeds) {
                if (feeds == null) {
                    return;
                }
                Log.i(TAG, "loadFeedsBy, baseFeedSequence={}, count={}", baseFeedSequence, feeds.size());
                if (view == null) {
                    return;
                }

                ChatPresenterImpl.this.feeds.clear();
                ChatPresenterImpl.this.feeds.addAll(feeds);
                view.setListItems(new ArrayList<>(ChatPresenterImpl.this.feeds));

            }

            @Override
            public void onError(int error, String message) {
                Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, error={}, message={}",
                        baseFeedSequence, error, message);
            }
        });
    }

    /**
     * Remembers the target file so a following email request can send its public link. The view
     * gets the three strings that updateRecord returns, and progress is hidden on both outcomes.
     */
    @Override
    public void sharePublicView(BinderFeed feed, ResourceEntity target) {
        if (binderInteractor != null) {
            this.publicLinkFile = target;
            showProgress();
            binderInteractor.updateRecord(target, new EventListener2() {
                @Override
                public void onSuccess(String script, String URL, String link) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", script, URL, link);
                    if (view != null) {
                        view.showPublicViewLink(feed, script, URL, link);
                    }
                    hideProgress();
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (view != null) {
                        view.showShareError(code, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    /**
     * For social type 0, when global search is off and the relation has an email, the invitation
     * is resent through the member manager. Otherwise the view shows the add-member menu. Other
     * social types resend to the member found in the binder.
     */
    @Override
    public void onResendInvitation(View anchorView) {
        if (memberManager == null || binder == null) {
            return;
        }

        if (binder.getSocialType() == 0) {
            // boardInfo is set in onBinderLoadSuccess, so this path expects the binder to have
            // loaded.
            if (!isGlobalSearchEnabled() && !TextUtils.isEmpty(boardInfo.getEmail())) {
                UserRelation contact = SessionManager.getInstance().getUserRelationManager().getUserRelationForBinder(binder);
                memberManager.getDownloadUrl(contact, true, new Callback<String>() {
                    @Override
                    public void onCompleted(String s) {
                        if (view != null) {
                            view.showSocialStatus(binder, true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showSocialStatus(binder, false);
                            view.showSocialError(errorCode, binder, true);
                        }
                    }
                });
            } else {
                if (view != null) {
                    view.showAddMemberMenu(anchorView);
                }
            }
        } else {
            UserBase relationContact = UserRelationManager.findMemberForBinder(binder);
            if (relationContact == null) {
                if (view != null) {
                    view.showSocialStatus(binder, false);
                }
                return;
            }
            memberManager.resendSocialInvitation(relationContact.getUserId(),
                    relationContact.getEmail(), relationContact.getPhoneNumber(),
                    binder.getSocialType(), new Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            if (view != null) {
                                view.showSocialStatus(binder, true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (view != null) {
                                view.showSocialStatus(binder, false);
                                view.showSocialError(errorCode, binder, true);
                            }
                        }
                    });
        }
    }

    /**
     * Applies every text replacement before sending. replaceAll treats each key as a regular
     * expression, and text must be non-null when any replacement exists.
     */
    @Override
    public void sendTextMessage(String text, String translated, long checklistId, String subject, List<String> mentionIds, String urlPreview) {
        if (feedInteractor != null) {
            String finalText = text;
            for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                finalText = finalText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            // The original text is sent alongside only when a replacement changed it. Otherwise
            // null is passed. Example: with no matching key, finalText equals text and
            // originalText is null.
            String originalText = finalText.equals(text) ? null : text;
            feedInteractor.createBinderWithMembers(finalText, originalText, mentionIds, urlPreview,
                    new Callback<BinderFeed>() {
                        @Override
                        public void onCompleted(BinderFeed feed) {
                            // When the preview JSON has neither title nor subtitle, the preview is
                            // fetched after the send, and the new feed is renamed with the filled
                            // JSON. Parse failures are logged or printed and never reach the
                            // caller.
                            if (!StringUtils.isEmpty(urlPreview)) {
                                try {
                                    LinkPreviewUtils.LinkPreview linkPreview = new Gson().fromJson(urlPreview, LinkPreviewUtils.LinkPreview.class);
                                    if (linkPreview != null && TextUtils.isEmpty(linkPreview.getTitle()) && TextUtils.isEmpty(linkPreview.getSubtitle())) {
                                        LinkPreviewUtils.fetchLinkPreview(linkPreview.getUrl(), new LinkPreviewUtils.LinkPreviewCallback() {
                                            @Override
                                            public void onLoaded(LinkPreviewUtils.LinkPreview loaded) {
                                                try {
                                                    feedInteractor.renameBinder(feed, new Gson().toJson(loaded), null);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "parse url preview error");
                                                }
                                            }

                                            @Override
                                            public void onError() {

                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode,
                                    message);
                        }
                    });
            // Mentions are shown right away with the current member list, without waiting for the
            // send to finish.
            if (view != null) {
                view.showMentions(mentionIds, members);
            }
        }
    }

    /**
     * An error from the feed-collection load resets the pending count shown in the view to 0.
     */
    @Override
    public void onError2(int errorCode, String message) {
        if (view != null) {
            view.setPendingCount(0);
        }
    }

    /**
     * Returns true only when the current access policy exists and has taken the error.
     */
    @Override
    public boolean onSdkError(int errorCode, String message) {
        AccessPolicy handler = MeetStateHolder.getPolicy();
        if (handler != null) {
            handler.handleError(errorCode, message);
            return true;
        }
        return false;
    }

    /**
     * Loads one page past either end of the local window. Upward paging anchors on the first feed
     * and uses a limit. Downward paging anchors on the last feed and uses an offset of
     * DEFAULT_PAGE_SIZE. An empty window passes a null anchor.
     */
    @Override
    public void loadMoreFeeds(final boolean upwards, Integer limit, final boolean onlyCached) {
        Log.d(TAG, "loadMoreFeeds, isBackward={}", upwards);
        BinderFeed lastFeed = null;
        if (!feeds.isEmpty()) {
            if (upwards) {
                lastFeed = feeds.get(0);
            } else {
                lastFeed = feeds.get(feeds.size() - 1);
            }
        }
        Integer pageSize;
        // A null limit, or one under 30, gives 30. Larger limits add 30. Example: limit 45 gives a
        // page size of 75.
        if (limit == null) {
            pageSize = DEFAULT_PAGE_SIZE;
        } else if (limit < DEFAULT_PAGE_SIZE) {
            pageSize = DEFAULT_PAGE_SIZE;
        } else {
            pageSize = limit + DEFAULT_PAGE_SIZE;
        }
        feedInteractor.loadBinderPage(lastFeed == null ? null : Long.valueOf(lastFeed.getFeedSequence()),
                upwards ? pageSize : null, upwards ? null : Integer.valueOf(DEFAULT_PAGE_SIZE),
                new Callback<Collection<BinderFeed>>() {
            @Override
            public void onCompleted(Collection<BinderFeed> feeds) {
                if (feeds == null) {
                    return;
                }
                Log.d(TAG, "loadMoreFeeds, isBackward={}, count={}", upwards, feeds.size());

                // Upward results are inserted at the front in the order received, so the page
                // keeps its order ahead of the existing feeds. Downward results are appended.
                int index = 0;
                for (BinderFeed feed : feeds) {
                    if (upwards) {
                        ChatPresenterImpl.this.feeds.add(index, feed);
                        index++;
                    } else {
                        ChatPresenterImpl.this.feeds.addLast(feed);
                    }
                }
                // An empty downward page means the newest end has been reached.
                if (!upwards && feeds.isEmpty()) {
                    noMoreFeeds = true;
                }

                if (view != null) {
                    view.showFeedPage(new ArrayList<>(feeds), upwards, onlyCached);
                }

            }

            @Override
            public void onError(int error, String message) {
                Log.d(TAG, "loadMoreFeeds, isBackward={}, error={}, message={}",
                        upwards, error, message);
            }
        });
    }

    /**
     * Only flow replies are deleted, by removing their attached comment. Other feeds are ignored.
     */
    @Override
    public void deleteComment2(BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        if (feedItem.isFlowReply()) {
            feedInteractor.removeItem(FeedMessageHelper.getAttachedComment(feedItem), new Callback<Void>() {
                @Override
                public void onCompleted(Void r) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}",
                            errorCode, message);
                }
            });
        }
    }

    /**
     * Typing indicator: the member and the gap between timestamps are passed on to the view.
     */
    @Override
    public void onEntityChanged(BoardUser member, long gapsBetweenTimestamp) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (view != null) {
            view.showTyping(member, gapsBetweenTimestamp);
        }
    }

    @Override
    public void deleteFeedFiles(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        TaskEntity todo = feed.getTodo();
        if (todo != null && !todo.isDeleted()) {
            deleteFilesOfFeed(feed.getTodoReference());
        }
    }

    /**
     * True for a board that is neither a service request nor a subscription and has a non-empty
     * description. onBinderLoadSuccess then shows the board info.
     */
    @Override
    public boolean isBoardReady() {
        return board != null && !board.isSr() && !board.isSubscription() &&
                !TextUtils.isEmpty(board.getDescription());
    }

    /**
     * Requires bindBinder to have run. Registering with EventBus delivers sticky ItemPayload
     * events that were already posted to onSubscribeEvent, before chatController is set below.
     */
    @Override
    public void attachView(ChatView view) {
        super.attachView(view);

        EventBus.getDefault().register(this);

        // Progress stays visible until onBinderLoadSuccess hides it.
        showProgress();
        // The host's controller is looked up by board id. Its listeners decide the outcome of
        // avatar clicks, shares, add-files and invitations.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
        binderInteractor.registerListener(this, this);
        fileInteractor.signDocument(board, null, null);
        // The summary fetch leads to onBinderLoadSuccess, which hides the progress shown above and
        // starts the remaining loads.
        binderInteractor.fetchBinderSummary(binder, null);
    }

    /**
     * Returns true only when the host's avatar listener exists and has been called with the
     * member.
     */
    @Override
    public boolean onMemberAvatarClick(BoardUser member) {
        if (member == null || binder == null) {
            return false;
        }

        if (chatController != null && chatController.getMemberAvatarClickedActionListener() != null) {
            chatController.getMemberAvatarClickedActionListener().onAction(null, new UserImpl(member));
            return true;
        }
        return false;
    }

    /**
     * Despite its name, this sends setBinderLocked with the given flag. removeFeed passes true for
     * feeds that carry a resource name.
     */
    @Override
    public void deleteFeed(@NonNull BinderFeed feed, boolean locked) {
        if (feed == null) {
            return;
        }

        if (feedInteractor != null) {
            feedInteractor.setBinderLocked(feed, locked, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onFoldersUpdated2(List<KeyValue> meta2) {
        updateSocialSuspended(meta2);
        updateInboxTip(meta2);
    }

    /**
     * Remembers the file for an email request of type 1, then asks a temporary file interactor for
     * the view, picture and download URLs of the file's pages.
     */
    @Override
    public void requestPublicViewUrl(BinderFile file, List<PageEntity> pages) {
        if (file == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        pendingFile = file;

        BinderFileInteractor interactor = new BinderFileManager();
        interactor.signDocument(binderInteractor.getCurrentBinder(), null, null);
        interactor.moveFiles2(Arrays.asList(file), pages, new EventListener2() {
            @Override
            public void onSuccess(String s, String s1, String s2) {
                if (view != null) {
                    view.hideProgress();
                    view.showPublicViewUrl(file, pages, s, s1, s2);
                }
                interactor.cleanup();
            }

            @Override
            public void onFailure(int i, String s) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", i, s);
                if (view != null) {
                    view.hideProgress();
                    view.showError(i, s);
                }
                interactor.cleanup();
            }
        });
    }

    /**
     * Deletes the files of the transaction this feed refers to.
     */
    @Override
    public void deleteFileGroup(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        deleteFilesOfFeed(feed.getTransactionReference());
    }

    /**
     * Shows progress, then hands the fetched link to the view, hiding progress on both outcomes.
     */
    @Override
    public void fetchFeedLink(BinderFeed feed) {
        showProgress();
        if (feedInteractor != null) {
            feedInteractor.getBinderLink(feed, new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    hideProgress();
                    if (view != null) {
                        view.showFeedLink(s);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {
        if (view != null) {
            view.updateRecord(record);
        }
    }

    /**
     * Deletes the files of the signature reference in the feed.
     */
    @Override
    public void deleteAttachments(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        deleteFilesOfFeed(feed.getSignatureReference());
    }

    /**
     * Removes the feeds from the local window and the view only while a view is attached. The
     * removal relies on BinderFeed equality.
     */
    @Override
    public void onBindersRemoved(List<BinderFeed> feeds) {
        Log.d(TAG, "onBinderFeedsDeleted()");
        if (view != null) {
            this.feeds.removeAll(feeds);
            view.removeFeeds(feeds);
        }
    }

    /**
     * Sends the feed's flow through updateSettings. Feeds without a flow are ignored.
     */
    @Override
    public void deletePureTodo(@NonNull BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        FeedItem todo = feedItem.getFlow();
        if (todo == null) {
            return;
        }
        if (binderInteractor != null) {
            binderInteractor.updateSettings(todo, new Callback<Void>() {
                @Override
                public void onCompleted(Void item) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Chooses the anchor for the next reloadFeeds. A null token uses the sequence directly. A
     * token keeps both, to be resolved later, and clears the base sequence.
     */
    @Override
    public void setFeedCursor(String webToken, @Nullable Long feedSequence) {
        if (webToken == null) {
            baseFeedSequence = feedSequence;
            feedCursor = null;
            feedCursorSequence = null;
        } else {
            baseFeedSequence = null;
            feedCursor = webToken;
            feedCursorSequence = feedSequence;
        }
    }

    /**
     * A temporary flow repository loads the flow, sets its pin state, and is cleaned up on both
     * outcomes.
     */
    @Override
    public void setBookmark(FeedItem flow, boolean bookmarked) {
        if (flow == null) {
            return;
        }
        BinderFlowInteractor interactor = new FlowRepository();
        interactor.loadBinderDetails(flow, null, null);
        interactor.setPinned(bookmarked, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    /**
     * With chat sync enabled, updated server feeds refresh notifications the same way added feeds
     * do.
     */
    @Override
    public void onBindersUpdated(List<BinderFeed> feeds) {
        Log.d(TAG, "onBinderFeedsUpdated()");
        if (view != null) {
            view.updateFeeds(feeds);
            updateFeedCount();
        }

        if (AppContext.getInstance().isChatSyncEnabled() && feeds != null && feeds.size() > 0) {
            for (BinderFeed feed : feeds) {
                if (feed.isServerFeed()) {
                    refreshNotification(binder.getFirstUnreadFeedTimestamp() > 0);
                    break;
                }
            }
        }
    }

    /**
     * A temporary creator is bound to this board through markMessageRead before the URL file is
     * created. The result is not used.
     */
    public void createUrlFile(String url, BinderFolder folder, String msg) {
        ChatMessageApi interactor = new ChatFileCreator();
        interactor.markMessageRead(board);
        interactor.fetchMessageRange(folder, url, msg, false, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void setSubscribed(boolean isSubscribed) {
        if (binderInteractor != null) {
            binderInteractor.setOfflineMode(isSubscribed);
        }
    }

    /**
     * Results are ignored, and the view is not told.
     */
    @Override
    public void markAllFeedsRead() {
        if (binderInteractor != null) {
            binderInteractor.fetchPending(new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    /**
     * On success the view is told the annotation was removed. On failure it gets the message back
     * to show an error.
     */
    @Override
    public void deleteAnnotation(BinderMessage message) {
        if (feedInteractor != null) {
            feedInteractor.uploadEntry(message, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.onAnnotationDeleted();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showAnnotationError(message);
                    }
                }
            });
        }
    }

    /**
     * Sends file paths as payload type 123 through the event router, with the CHAT marker that
     * lets the type 120 handler dismiss this screen's dialog. It does nothing without a router
     * view.
     */
    public void sendFilesToChat(List<String> selectedPaths) {
        if (selectedPaths != null && selectedPaths.size() > 0) {
            ItemPayload payload = new ItemPayload(null, 123);
            Bundle bundle = new Bundle();
            bundle.putString(CHAT_REQUEST_FROM, "CHAT");
            payload.setExtras(bundle);

            payload.setData(selectedPaths);

            if (EventRouter.getView() != null) {
                EventRouter.getView().onMeetInvite(payload);
            }
        }
    }

    /**
     * Repeating the current value does nothing. Enabling refreshes notifications at once, while
     * disabling only stops later mark-as-read calls.
     */
    @Override
    public void setNotifyEnabled(boolean enable) {
        if (notificationsEnabled == enable) {
            return;
        }
        notificationsEnabled = enable;
        if (enable) {
            refreshNotification(binder.getFirstUnreadFeedTimestamp() > 0);
        }
    }

    /**
     * Sends the given URIs through the event router.
     *
     * @param uriList the URIs to send
     */
    public void sendUriFiles(List<Uri> uriList) {
        if (uriList != null && uriList.size() > 0) {
            if (EventRouter.getView() != null) {
                EventRouter.getView().uploadFiles(uriList, null);
            }
        }
    }

    /**
     * Releases everything bindBinder and onBinderLoadSuccess set up: the relation subscription,
     * the interactors, pending share and copy state, the sync flag, the pin store and the timer.
     * EventBus is unregistered last. board and binder are kept.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        // The relation is unsubscribed using the same listener instance that was subscribed in
        // onBinderLoadSuccess.
        if (boardInfo != null) {
            feedManager.unsubscribeRelation(boardInfo, folderListener);
        }
        if (feedInteractor != null) {
            feedInteractor.cleanup();
            feedInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }

        if (inviteInteractor != null) {
            inviteInteractor.cleanup();
            inviteInteractor = null;
        }

        copyFeed = null;
        pendingFiles = null;
        publicLinkFile = null;
        pendingFile = null;
        elements.set(null);

        binderSynced = false;

        if (memberManager != null) {
            memberManager.cleanup();
            memberManager = null;
        }

        if (pinManager != null) {
            pinManager.reset();
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a download link for the first page's file and a file name for saving it. Nothing
     * happens for an empty page list.
     */
    @Override
    public void requestDownloadUrl(String webAppURL, List<PageEntity> pages, boolean pdfDownload) {
        Log.d(TAG, "requestDownloadUrl(), url={}", webAppURL);
        if (pages == null || pages.isEmpty()) {
            return;
        }
        PageEntity page = pages.get(0);
        BinderFile mainFile = page.getBinderFile();
        String fileName = mainFile != null ? mainFile.getName() : null;
        // Without a file name the page sequence is used. Type 70 adds ".mp4" and type 20 adds
        // ".html".
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            fileName += ".mp4";
        }
        if (page.getPageType() == 20) {
            fileName += ".html";
        }
        // Unless the download is already a PDF, everything from the first dot on is replaced with
        // ".pdf". Example: "report.v2.docx" becomes "report.pdf", and an unnamed type 70 page with
        // sequence 3 goes from "3.mp4" to "3.pdf".
        if (!pdfDownload) {
            int extensionIndex = fileName.contains(".") ? fileName.indexOf(".") : fileName.length();
            fileName = fileName.substring(0, extensionIndex);
            fileName += ".pdf";
        }

        if (view != null) {
            view.showProgress();
        }
        BinderFileInteractor interactor = new BinderFileManager();
        interactor.signDocument(binderInteractor.getCurrentBinder(), null, null);
        final String finalFileName = fileName;
        interactor.moveFiles2(null, pages, new EventListener2() {
            @Override
            public void onSuccess(String script, String URL, String link) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", script, URL, link);

                // The URL is the server URL plus "/board/", the board id and webAppURL, followed
                // by the returned link's tail starting at its last "&t=". Example: a link ending
                // in "&t=abc" adds "&t=abc".
                String downloadUrl = AppContext.getInstance().getServerUrl()
                        + "/board/" + binder.getBoardId() + webAppURL;
                String quote = "&t=";
                int index = link.lastIndexOf(quote);
                downloadUrl += link.substring(index, link.length());

                if (view != null) {
                    view.hideProgress();
                    view.showDownloadLink(downloadUrl, finalFileName, mainFile);
                }
                interactor.cleanup();
            }

            @Override
            public void onFailure(int i, String s) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", i, s);
                if (view != null) {
                    view.hideProgress();
                    view.showDownloadError(i, s);
                }
                interactor.cleanup();
            }
        });
    }

    /**
     * The board id stands in as the title.
     */
    @Override
    public String getTitle() {
        return binder != null ? binder.getBoardId() : null;
    }

    /**
     * A completed sync marks the feeds as up to date, updates the view's empty, up-to-date and
     * ready states, and marks the binder read through setNotification.
     */
    @Override
    public void onSyncCompleted() {
        Log.d(TAG, "onBinderUpToDate");
        upToDate = true;
        if (view != null) {
            view.showEmptyState();
            view.onUpToDate();
            view.onBoardReady();
        }
        setNotification(false);
    }

    @Override
    public int getBinderType() {
        return binder != null ? binder.getSocialType() : 0;
    }

    /**
     * The host's resend-invite callback can veto first. After that the board's availability
     * decides, then the binder's. With neither bound, the answer is true.
     */
    @Override
    public boolean canShowInvite() {
        if (chatController != null && chatController.getResendInviteCallback() != null
                && !chatController.getResendInviteCallback().canShowResendInviteView()) {
            return false;
        }
        if (board != null) {
            return !BinderUtil2.isUnavailable(board);
        }
        if (binder != null) {
            return !BinderUtil2.isUnavailableBinder(binder);
        }
        return true;
    }

    /**
     * Deletes the feed's transaction through an interactor bound to the feed's view-token actor.
     * No result is reported.
     */
    @Override
    public void deleteFeedFolder(BinderFeed item) {
        TransactionInteractorImpl interactor = new TransactionInteractorImpl();
        interactor.setBinder(item.getViewTokenActor());
        interactor.deleteTransaction(item.getTransaction(), null);
    }

    /**
     * Feeds with a non-empty resource name are sent with the flag true, and all others with false.
     */
    @Override
    public void removeFeed(BinderFeed item) {
        if (item == null) {
            return;
        }
        String resourceName = item.getResourceName();
        if (resourceName != null && resourceName.length() > 0) {
            deleteFeed(item, true);
        } else {
            deleteFeed(item, false);
        }
    }

    /**
     * The binder id reported by the repository is used as the board title.
     */
    @Override
    public void updateBinderTitle() {
        if (binderInteractor != null) {
            String bindName = binderInteractor.getBinderId();
            if (view != null) {
                view.setBoardTitle(bindName);
            }
        }
    }

    /**
     * Allowed unless the copy/move tag is present with a value other than "1". Example: no tags
     * loaded, or a value of "1", gives true, and "0" gives false.
     */
    @Override
    public boolean isCopyMoveAllowed() {
        return (boardTags == null || !boardTags.containsKey("Allow_CopyMove_AnotherBinder")
                || boardTags.get("Allow_CopyMove_AnotherBinder").equals("1"));
    }

    /**
     * Returns true only when the host's share listener exists. It gets the web URL and file path,
     * and appURL is not passed on.
     */
    @Override
    public boolean shareToApp(String webAppURL, String appURL, String filePath) {
        if (binder == null) {
            return false;
        }
        if (chatController != null && chatController.getShareActionListener() != null) {
            chatController.getShareActionListener().onAction(null, new ShareData(webAppURL, filePath));
            return true;
        }
        return false;
    }

    /**
     * Edits an existing comment using the same replacement rules as sendTextMessage. Here the
     * alternate text is an empty string, not null, when nothing changed. Empty text skips the
     * replacements, and the text itself is sent as the alternate.
     */
    @Override
    public void updateComment(@NonNull BinderFeed feedItem, String text, List<String> mentionIds,
                              boolean altered, String linkPreview) {
        if (feedInteractor == null) {
            return;
        }
        String formatText = text;
        String altText = text;
        if (!TextUtils.isEmpty(text)) {
            for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                formatText = formatText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            altText = formatText.equals(text) ? "" : text;
        }
        feedInteractor.updateBinder(feedItem, formatText, altText, mentionIds,
                altered, linkPreview, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // As with new messages, a preview without title and subtitle is fetched
                        // after the edit and written back to the feed as JSON.
                        if (!StringUtils.isEmpty(linkPreview)) {
                            try {
                                LinkPreviewUtils.LinkPreview link = new Gson().fromJson(linkPreview, LinkPreviewUtils.LinkPreview.class);
                                if (link != null && TextUtils.isEmpty(link.getTitle()) && TextUtils.isEmpty(link.getSubtitle())) {
                                    LinkPreviewUtils.fetchLinkPreview(link.getUrl(), new LinkPreviewUtils.LinkPreviewCallback() {
                                        @Override
                                        public void onLoaded(LinkPreviewUtils.LinkPreview sub) {
                                            try {
                                                feedInteractor.renameBinder(feedItem, new Gson().toJson(sub), null);
                                            } catch (Exception e) {
                                                Log.e(TAG, "parse url preview error");
                                            }
                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}",
                                errorCode, message);
                    }
                });
    }

    /**
     * Starts loading the page's elements and returns what the reference holds right now. The load
     * completes asynchronously and updates the reference afterwards, so the returned list can come
     * from an earlier call or be null.
     */
    @Override
    public List<BinderElement> getAnnotations(PageEntity page) {
        BinderRequests interactor = new PageController();
        interactor.bindListener(page, null);
        interactor.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> list) {
                elements.set(list);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elements.get();
    }

    /**
     * Creates or deletes the pin for the object, and on success the view shows the new pin state.
     * Without a pin store nothing happens.
     */
    @Override
    public void setPinned(final String objectId, final String objectType, final boolean pinned) {
        if (pinManager != null) {
            if (pinned) {
                pinManager.createPin2(objectId, objectType, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                if (view != null) {
                                    view.setPinnedState(true);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "create pin" + " errorCode=" + errorCode + " ,message=" + message);
                            }
                        }

                );

            } else {
                pinManager.deletePin2(objectId, objectType, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        if (view != null) {
                            view.setPinnedState(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "delete pin" + " errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    /**
     * Sends the recording at filePath with its duration through the feed service. Mentions are
     * refreshed right away with the current member list.
     */
    @Override
    public void sendVoiceMessage(BinderFeed feedItem, String filePath, long duration, String subject) {
        if (feedInteractor != null) {
            feedInteractor.setDueTime(feedItem, filePath, duration, subject, new Callback<Void>() {
                @Override
                public void onCompleted(Void item) {
                    Log.d(TAG, "sendVoiceMessage success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            if (view != null) {
                view.showMentions(null, members);
            }
        }
    }

    /**
     * Rebuilds the map of entity ids to due times from the new actions. Transactions and tasks use
     * their due time, and other entities use 0. dueChanged becomes true when an entity already in
     * the map now has a different due time that falls today.
     */
    @Override
    public void onTurnsLoaded(List<ActionEntity> actions, List<ActionEntity> removed, boolean changed) {
        transactions = actions;
        HashMap<String, Long> dueTimes = new HashMap<>();
        boolean dueChanged = false;
        for (ActionEntity action : actions) {
            EntityBase entity = action.getEntity();
            if (unreadTimes.containsKey(entity.getId())) {
                if (entity instanceof BinderTransaction) {
                    long dueTime = ((BinderTransaction) entity).getDueTime();
                    long oldDueTime = unreadTimes.get(entity.getId());
                    dueTimes.put(entity.getId(), dueTime);
                    // Example: a task stored with yesterday's due time and now due today sets
                    // dueChanged, while a change to a due time tomorrow does not.
                    if (oldDueTime != dueTime && DateUtil.isToday(dueTime) && !dueChanged) {
                        dueChanged = true;
                    }
                    continue;
                }
                if (entity instanceof TaskEntity) {
                    long dueTime = ((TaskEntity) entity).getDueTime();
                    if (unreadTimes.get(entity.getId()) != dueTime && DateUtil.isToday(dueTime) && !dueChanged) {
                        dueChanged = true;
                    }
                    dueTimes.put(entity.getId(), dueTime);
                    continue;
                }
                dueTimes.put(entity.getId(), 0L);
                continue;
            }
            if (entity instanceof BinderTransaction) {
                dueTimes.put(entity.getId(), ((BinderTransaction) entity).getDueTime());
                continue;
            }
            if (entity instanceof TaskEntity) {
                dueTimes.put(entity.getId(), ((TaskEntity) entity).getDueTime());
                continue;
            }
            dueTimes.put(entity.getId(), 0L);
        }
        // The swap runs under the same lock the timer task uses when copying keys, so the task
        // never reads a map while it is being replaced.
        synchronized (this) {
            unreadTimes.clear();
            unreadTimes = dueTimes;
        }
        if (view != null) {
            view.updateTimestamps(new ArrayList<>(unreadTimes.keySet()), dueChanged);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        // Any earlier timer is cancelled first, so only one daily task exists. Timer(true) runs on
        // a daemon thread.
        refreshTimer = new Timer(true);
        // First run is at 00:00:10 of today, or of tomorrow when that time has already passed.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 10);
        Date time = calendar.getTime();
        if (time.before(new Date())) {
            Calendar next = Calendar.getInstance();
            next.setTime(time);
            // Calendar is lenient by default, so a day past the month's end rolls into the next
            // month. Example: the 31st plus one becomes the 1st of the next month.
            next.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            time = next.getTime();
        }
        // Every 24 hours (86400000 ms) the task looks for the first action due today. If it finds
        // one, it posts one message with a copy of the id list and stops.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (ActionEntity action : transactions) {
                    EntityBase entity = action.getEntity();
                    if (entity instanceof BinderTransaction) {
                        if (!DateTimeUtils.isToday(((BinderTransaction) entity).getDueTime())) {
                            continue;
                        }
                        Message message = new Message();
                        synchronized (ChatPresenterImpl.this) {
                            message.obj = new ArrayList<>(unreadTimes.keySet());
                        }
                        uiHandler.sendMessage(message);
                    } else {
                        if (!(entity instanceof TaskEntity) || !DateTimeUtils.isToday(((TaskEntity) entity).getDueTime())) {
                            continue;
                        }
                        Message message = new Message();
                        synchronized (ChatPresenterImpl.this) {
                            message.obj = new ArrayList<>(unreadTimes.keySet());
                        }
                        uiHandler.sendMessage(message);
                    }
                    break;
                }
            }
        }, time, 86400000L);
    }

    /**
     * Records this board in MeetStateHolder before calling the host's add-files listener. Returns
     * false when there is no binder, controller or listener.
     */
    @Override
    public boolean addFilesActionListener() {
        if (binder != null && chatController != null
                && chatController.getAddFilesActionListener() != null) {
            MeetStateHolder.setBindingPair(board, null);
            chatController.getAddFilesActionListener().onAction(null, null);
            return true;
        }

        return false;
    }

    /**
     * Receives sticky payloads on the main thread. Only types 128 and 214 remove their sticky
     * event here, so other sticky payloads are delivered again on the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(ItemPayload payload) {
        switch (payload.getType()) {
            case 112: {
                // Type 112 emails a public link to the chosen contacts. Email type 2 uses the file
                // remembered by sharePublicView, and type 1 the file remembered by
                // requestPublicViewUrl. Each field is cleared when its request ends.
                final int emailType = payload.getExtras().getInt("email_public_link_type");
                List<ContactInfo> contacts = (List<ContactInfo>) payload.getData();
                payload.getExtras().getString("email_public_link_url");

                List<String> emailList = new ArrayList<>();
                if (contacts != null) {
                    for (ContactInfo contact : contacts) {
                        // Contacts without an email add a null entry to the list.
                        emailList.add(contact.getEmail());
                    }
                }
                if (emailType == 2) {
                    if (binderInteractor != null && publicLinkFile != null) {
                        binderInteractor.updateMembers(publicLinkFile, emailList, null, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                publicLinkFile = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                publicLinkFile = null;
                            }
                        });
                    }
                } else if (emailType == 1) {
                    if (pendingFile == null) {
                        return;
                    }
                    BinderFileInteractor interactor = new BinderFileManager();
                    interactor.signDocument(board, null, null);
                    List<BinderFile> files = new ArrayList<>();
                    files.add(pendingFile);
                    interactor.shareFiles(null, files, null, emailList, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            pendingFile = null;
                            interactor.cleanup();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            pendingFile = null;
                            interactor.cleanup();
                        }
                    });
                }
                break;
            }
            // Type 124 copies the pending files into the target binder for action module 2. A null
            // target clears the pending files, and the result tells the view whether the target is
            // this binder.
            case 124: {
                Bundle bundle = payload.getExtras();
                if (bundle.getInt("action_module") == 2) {
                    BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                    BinderFolder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) payload.getData();
                    if (target == null) {
                        pendingFiles = null;
                        return;
                    }
                    if (fileInteractor != null && pendingFiles != null) {
                        // The configuration flag decides whether the copy suppresses the feed
                        // entry in the target.
                        boolean suppressFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                        List<String> nameList = EntityFileUtil.buildUniqueNames(pendingFiles, bundle.getStringArrayList("arg_file_list"));
                        fileInteractor.uploadFiles(pendingFiles, target.getBoardId(), folder, nameList, suppressFeed, false, new Callback<List<BinderFile>>() {
                            @Override
                            public void onCompleted(List<BinderFile> r) {
                                if (view != null) {
                                    view.onCopyCompleted(target, isCurrentBinder(target));
                                }
                                pendingFiles = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.showRetry();
                                }
                                pendingFiles = null;
                            }
                        });
                    }
                }
                break;
            }
            case 126:
                handleMoveFiles(payload);
                break;
            // Type 128 opens the feed's detail view, then removes the sticky event so it is not
            // shown again.
            case 128: {
                BinderFeed feed = (BinderFeed) payload.getData();
                if (feed != null && view != null) {
                    view.showFeedDetail(feed, true);
                }
                EventBus.getDefault().removeStickyEvent(payload);
                break;
            }
            case 214:
                if (view != null) {
                    view.handleCloseEvent();
                }
                EventBus.getDefault().removeStickyEvent(payload);
                break;
            // Type 219 with data equal to Boolean.TRUE suspends notifications and marks the binder
            // read at once. Any other data clears the flag.
            case 219:
                if (payload.getData() == Boolean.TRUE) {
                    notificationSuspended = true;
                    updateBinderMute(false);
                } else {
                    notificationSuspended = false;
                }
                break;
            // Type 114 forwards text to another binder. Without text it returns. The text goes
            // through a temporary feed service bound to a board built from the target's id.
            case 114: {
                UserBinder target = (UserBinder) payload.getData();
                Bundle extraData = (Bundle) payload.getExtraData();
                String text;
                String urlPreview;
                if (extraData != null) {
                    text = extraData.getString(CHAT_DATA);
                    urlPreview = extraData.getString(CHAT_LINK_URL_PREVIEW);
                } else {
                    urlPreview = "";
                    text = null;
                }
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Log.d(TAG, "chat copy \"{}\" to binder {}:", text, target.getName());
                Binder2 targetBoard = new Binder2();
                targetBoard.setObjectId(target.getBoardId());
                BinderApi2 targetBinderInteractor = new BinderRepository();
                targetBinderInteractor.addEventListener(null);
                targetBinderInteractor.fetchBinderInfo(target.getBoardId(), null);
                BinderService interactor = new FeedServiceImpl();
                interactor.registerListener(targetBoard, null);
                showProgress();
                interactor.leaveBinder(text, null, urlPreview, new Callback<Void>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                        interactor.cleanup();
                    }

                    @Override
                    public void onCompleted(Void result) {
                        hideProgress();
                        interactor.cleanup();
                    }
                });
                // The target repository is cleaned up right after the send starts, while the feed
                // service is cleaned up when the send finishes.
                targetBinderInteractor.cleanup();
                break;
            }
            case 115: {
                final UserBinder target = (UserBinder) payload.getData();
                if (pendingTodo == null || target == null) {
                    return;
                }
                Log.d(TAG, "todo copy to binder: {}", target.getName());
                showProgress();
                BinderInteractor interactor = new TodoProfileInteractor();
                interactor.registerListener(pendingTodo, null);
                interactor.createUserBinder(target, new Callback<TaskEntity>() {
                    @Override
                    public void onCompleted(TaskEntity item) {
                        PostActivityUtil.postTodoCopiedLog(binder, target, pendingTodo);
                        pendingTodo = null;
                        hideProgress();
                        interactor.cleanup();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyTodo errorCode = {}, message = {}", errorCode, message);
                        pendingTodo = null;
                        hideProgress();
                        interactor.cleanup();
                    }
                });
                break;
            }
            // Type 119 copies the file of copyFeed into the target binder under a unique name. It
            // needs action module 2, a feed service and a pending feed.
            case 119: {
                Bundle bundle = payload.getExtras();
                if (bundle.getInt("action_module") == 2 && feedInteractor != null && copyFeed != null) {
                    BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
                    BinderFolder folder = folderVO != null ? folderVO.toBinderFolder() : null;
                    final UserBinder target = (UserBinder) payload.getData();
                    if (target == null) {
                        copyFeed = null;
                        return;
                    }
                    String newFileName = EntityFileUtil.buildUniqueFileName(copyFeed.getFileName(), bundle.getStringArrayList("arg_file_list"));
                    feedInteractor.addMember(copyFeed, target, folder, newFileName, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void r) {
                            if (view != null) {
                                view.onCopyCompleted(target, isCurrentBinder(target));
                            }
                            copyFeed = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                            if (view != null) {
                                view.showRetry();
                            }
                            copyFeed = null;
                        }
                    });
                }
                break;
            }
            // Type 120 dismisses the view's dialog only for payloads marked as coming from this
            // chat.
            case 120: {
                Bundle bundle = payload.getExtras();
                if (bundle != null && "CHAT".equals(bundle.getString(CHAT_REQUEST_FROM))) {
                    if (view != null) {
                        view.dismissDialog();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean isChannel() {
        // Until the first onBinderLoadSuccess, the answer comes from the bound binder. After that, it
        // comes from the loaded board.
        if (upToDate != null) {
            return BinderUtil2.isChannelEntity(board);
        }
        return BinderUtil2.isChannelBinder(binder);
    }

    /**
     * ACD boards need both the user's file-sharing permission and the group's show-add-file
     * setting. The Show_Add_File tag, when present, must be "1". The host's chat config has the
     * last say, and without one the answer is true.
     */
    @Override
    public boolean canAddFile() {
        if (board != null && board.isAcd()
                && (!ProfileInteractorImpl.getInstance().getCurrentUser().isAcdFileSharingEnabled()
                || !SessionManager.getInstance().getSessionInfo().getGroup().isAcdShowAddFile())) {
            return false;
        }
        if (boardTags != null && boardTags.containsKey("Show_Add_File") && !boardTags.get("Show_Add_File").equals("1")) {
            return false;
        }
        return chatController != null && chatController.getChatConfig() != null
                ? chatController.getChatConfig().isAddFileEnabled() : true;
    }

    /**
     * Names the board owner and formats the feed's board-creation time as a date with year. A
     * missing owner name leaves the slot empty.
     */
    @Override
    public String getSubtitle(BinderFeed feed) {
        String ownerName;
        if (board.getOwner() != null) {
            ownerName = UserNameUtil.getGroupName(board.getOwner());
        } else {
            ownerName = null;
        }
        String date = DateUtils.formatDateTime(AppContext.getInstance().getContext(), feed.getBoardCreatedTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return AppContext.getFormattedString(R.string.This_conversation_was_initiated_by,
                TextUtils.isEmpty(ownerName) ? "" : ownerName, date);
    }

    /**
     * Resolves the comment and its page with the same rules as updatePageComment, then removes it
     * through a temporary page controller.
     */
    @Override
    public void deletePageComment(BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        boolean isPositionType = feedItem.isPositionComment();
        final BinderMessage comment = isPositionType ? feedItem.getPagePositionComment() : feedItem
                .getPageComment();
        final PageEntity page = isPositionType ? (comment != null ? comment.getPage() : null) : feedItem.getFirstPage();
        if (comment == null || page == null) {
            return;
        }
        final BinderRequests interactor = new PageController();
        interactor.bindListener(page, null);
        interactor.updateBinder(comment, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}",
                        errorCode, message);
                if (interactor != null) {
                    interactor.cleanup();
                }
            }
        });
    }

    @Override
    public void onFoldersRemoved2(List<KeyValue> meta2) {
        updateSocialSuspended(meta2);
        updateInboxTip(meta2);
    }

    /**
     * Reloads only when the newest end is loaded, since isLoadingMore returns noMoreFeeds.
     */
    @Override
    public void onSynced() {
        Log.d(TAG, "onBinderTooManyFeeds()");
        if (isLoadingMore()) {
            reloadFeeds();
        }
    }

    /**
     * Runs when the binder has loaded, possibly more than once. It hides the progress shown by
     * attachView, then starts the feed, metadata, settings, member and bot loads, subscribes to
     * relation changes and refreshes the header and buttons.
     */
    @Override
    public void onBinderLoadSuccess(boolean upToData) {
        Log.i(TAG, "onBinderLoadSuccess, upToData={}", upToData);
        hideProgress();
        upToDate = upToData;
        if (this.view != null && isBoardReady()) {
            this.view.showBoardInfo(board);
        }
        if (!upToData && view != null) {
            view.showOfflineNotice();
        }
        if (feedInteractor != null) {
            // Loading all feeds of the board comes before reloadFeeds, which then chooses the
            // window to show.
            feedInteractor.loadAllBinders(null);
            reloadFeeds();
        }
        if (binderInteractor != null) {
            binderInteractor.fetchFolders(new Callback<List<KeyValue>>() {
                @Override
                public void onCompleted(List<KeyValue> meta) {
                    updateSocialSuspended(meta);
                    updateInboxTip(meta);
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
        subscribePendingInvites();
        if (binderInteractor != null) {
            binderInteractor.fetchSettings(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> meta) {
                    // The setting is unboxed directly into the boolean field, and the tags map
                    // replaces any earlier one.
                    if (meta.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = ((Boolean) meta.get("has_board_owner_delegate"));
                    }
                    if (meta.containsKey("tags")) {
                        boardTags = (Map<String, String>) meta.get("tags");
                    }
                }

                @Override
                public void onError(int i, String s) {

                }
            });
            binderInteractor.fetchBinders(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(final List<BoardUser> binderMembers) {
                    if (ProfileInteractorImpl.getInstance().getCurrentUser().isMemberListEnabled()) {
                        binderInteractor.fetchPendingBinders(new Callback<List<BoardUser>>() {
                            @Override
                            public void onCompleted(List<BoardUser> pendingMembers) {
                                // Pending members are appended to the list of current members
                                // before it is shown. Errors from either fetch are ignored.
                                binderMembers.addAll(pendingMembers);
                                if (view != null) {
                                    view.setMembers(binderMembers);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
                    } else {
                        if (view != null) {
                            view.setMembers(binderMembers);
                        }
                    }
                }

                @Override
                public void onError(int i, String s) {

                }
            });
            binderInteractor.fetchMembers(new Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> bots) {
                    if (view != null) {
                        view.setBots(bots);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });

            refreshView();
        }
        if (inviteInteractor != null) {
            inviteInteractor.refresh();
        }
        // The relation is looked up again on each load and subscribed when present. cleanup later
        // unsubscribes it.
        boardInfo = feedManager.getUserRelationForBinder(binder);
        if (boardInfo != null) {
            feedManager.subscribeRelation(boardInfo, folderListener);
        }

        // A callback kept by syncBinderData for a local board is passed back to it once and then
        // dropped.
        if (pendingCallback != null) {
            syncBinderData(pendingCallback);
            pendingCallback = null;
        }

        updateAddButton();
        updateBinderHeader();

        if (upToData && view != null) {
            view.onBoardReady();
        }
    }

    /**
     * When the current user is among the updated members, a type 153 payload carrying that member
     * is posted and the toolbar, pending count and last-seen time are refreshed. Members are
     * always reloaded, even for a null list.
     */
    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> users) {
        if (users != null) {
            for (BoardUser user : users) {
                if (user.isMyself()) {
                    ItemPayload payload = new ItemPayload(153);
                    payload.setData(user);
                    EventBus.getDefault().post(payload);
                    refreshView();
                    updateFeedCount();
                    updateLastSeenTime(user);
                    break;
                }
            }
            if (view != null) {
                view.refreshOptionsMenu();
                updateAddButton();
            }
        }
        loadMembers();
    }

    /**
     * Passes the entry token to the repository's leaveBinder with no callback.
     */
    @Override
    public void deleteFeedItem(String entryToken) {
        if (binderInteractor != null) {
            binderInteractor.leaveBinder(entryToken, null);
        }
    }

    /**
     * Builds a download link for a single file with the same URL pattern as requestDownloadUrl.
     * The file's display name is used as the save name.
     */
    @Override
    public void requestFileDownloadUrl(String webAppURL, ResourceEntity file) {
        Log.d(TAG, "requestDownloadUrl(), url={}", webAppURL);
        if (file == null) {
            return;
        }
        final String pageName = file.getDisplayName();

        if (binderInteractor != null) {
            showProgress();
            binderInteractor.updateRecord(file, new EventListener2() {
                @Override
                public void onSuccess(String script, String URL, String link) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", script, URL, link);

                    String downloadUrl = AppContext.getInstance().getServerUrl()
                            + "/board/" + binder.getBoardId() + webAppURL;
                    String quote = "&t=";
                    int index = link.lastIndexOf(quote);
                    downloadUrl += link.substring(index, link.length());

                    if (view != null) {
                        view.showDownloadLink(downloadUrl, pageName, file.getBinderFile());
                    }
                    hideProgress();
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (view != null) {
                        view.showDownloadError(code, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    /**
     * Downward requests stop once the newest end is loaded. Upward requests always page.
     */
    @Override
    public void requestMoreFeeds(boolean upwards) {
        if (!upwards && noMoreFeeds) {
            return;
        }
        loadMoreFeeds(upwards, null, false);
    }

    /**
     * Fetches the current members and, when the member list is enabled, appends the pending ones.
     * The result replaces the members field and goes to the view. Errors leave both unchanged.
     */
    @Override
    public void loadMembers() {
        if (binderInteractor == null) {
            return;
        }
        binderInteractor.fetchEntities(false, new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> binderUsers) {
                if (ProfileInteractorImpl.getInstance().getCurrentUser().isMemberListEnabled()) {
                    binderInteractor.fetchPendingBinders(new Callback<List<BoardUser>>() {
                        @Override
                        public void onCompleted(List<BoardUser> pendingUsers) {
                            binderUsers.addAll(pendingUsers);
                            members = binderUsers;
                            if (view != null) {
                                view.setMembers(binderUsers);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                } else {
                    members = binderUsers;
                    if (view != null) {
                        view.setMembers(binderUsers);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    @Override
    public void updateTodoComment(BinderFeed feedItem, String text, List<String> mentionIds) {
        if (feedItem == null) {
            return;
        }
        TaskEntity todo = feedItem.getTodo();
        if (todo == null || todo.isDeleted()) {
            return;
        }

        final BinderInteractor interactor = new TodoProfileInteractor();
        interactor.registerListener(todo, null);
        interactor.addMembers(feedItem.getTodoComment(), text, mentionIds, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "Todo updateTodoComment(), completed.");
                if (interactor != null) {
                    interactor.cleanup();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}",
                        errorCode, message);
                if (interactor != null) {
                    interactor.cleanup();
                }
            }
        });

    }

    /**
     * Checks whether the current user was removed before reloading the member list.
     */
    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> users) {
        checkMembership();
        loadMembers();
    }

    /**
     * Clearing the flag lets syncLocalBoard start a new sync for a local board.
     */
    @Override
    public void refreshSyncedBoard() {
        if (board != null && board.isLocal()) {
            binderSynced = false;
            syncLocalBoard(null);
        }
    }

    /**
     * The signature file is taken from the feed and passed as it is, even when it is null.
     */
    @Override
    public void deleteSignatureFile(BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        SignatureFile file = feedItem.getFeedSignatureFile();
        if (binderInteractor != null) {
            binderInteractor.deleteRecord(file, new Callback<Void>() {
                @Override
                public void onCompleted(Void r) {
                    Log.i(TAG, "deleteSignatureFile(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}",
                            errorCode, message);
                }
            });
        }
    }

    /**
     * Posts payload type 162 with the availability flag as its data.
     */
    @Override
    public void postBoardFlag(boolean available) {
        ItemPayload payload = new ItemPayload(available, 162);
        EventBus.getDefault().post(payload);
    }

    /**
     * Public here because the ChatPresenter contract declares it.
     */
    @Override
    public void hideProgress() {
        super.hideProgress();
    }

    @Override
    public boolean isAvailable() {
        return !isBoardLocked();
    }

    /**
     * Delegates to BinderUtil2.isUnavailable for the board. isAvailable returns the opposite.
     */
    private boolean isBoardLocked() {
        return BinderUtil2.isUnavailable(board);
    }

    /**
     * Returns noMoreFeeds. onSynced uses it to decide whether to reload.
     */
    @Override
    public boolean isLoadingMore() {
        return noMoreFeeds;
    }

    @Override
    public void createTodo(String name, List<String> fileIdList) {
        createTodo(name, null, fileIdList);
    }

    @Override
    public void onSyncStarted() {
    }

    /**
     * Package-private factory methods used by bindBinder. Subclasses in the same package can
     * override them to supply other implementations.
     */
    BinderFileInteractor createFileInteractor() {
        return new BinderFileManager();
    }

    BinderApi2 createBinderInteractor() {
        return new BinderRepository();
    }

    BinderService createFeedInteractor() {
        return new FeedServiceImpl();
    }

    @Override
    public void onFailure(int errorCode, String message) {
    }

    @Override
    public void onRequestError(int errorCode, String message) {
    }

    @Override
    public void onCompletedActions(List<ActionEntity> actions, boolean changed) {
    }

    @Override
    public void onCleared() {
    }

    @Override
    public void onProgress(int state) {
    }

    /**
     * Returns the inverse of BinderUtil2.isUnavailable for the board. refreshView passes it to the
     * toolbar as the busy flag.
     */
    @Override
    public boolean isBusy() {
        return !BinderUtil2.isUnavailable(board);
    }

    /**
     * Any member addition reloads the member list.
     */
    @Override
    public void onEntitiesAddedEvent(List<BoardUser> users) {
        loadMembers();
    }

    /**
     * A repository refresh redraws the channel state header.
     */
    @Override
    public void onRefreshed() {
        updateBinderHeader();
    }

    public boolean isGlobalSearchEnabled() {
        return ProfileInteractorImpl.getInstance().getCurrentUser().isGlobalSearchEnabled();
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public boolean isConversationBinder() {
        return binder != null && binder.isConversation();
    }

    @Override
    public void setPendingFiles(List<BinderFile> files) {
        pendingFiles = files;
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void setPendingTodo(TaskEntity todo) {
        pendingTodo = todo;
    }

    /**
     * A null value, meaning not loaded yet, counts as not up to date.
     */
    @Override
    public boolean isUpToDate() {
        return upToDate != null && upToDate;
    }

    /**
     * Member changes are rebroadcast as payload type 198.
     */
    @Override
    public void onMemberUpdated(BoardUser member) {
        EventBus.getDefault().post(new ItemPayload(member, 198));
    }

    /**
     * Fetches a public link for one record of another binder through its own repository.
     * shareToBinder starts the load, and the load and sync callbacks both start the link fetch.
     * finish releases the repository, including when the record is missing.
     */
    private class ShareFeedTask {

        private final BinderFeed feed;

        private final long feedSequence;

        private final BinderApi2 shareInteractor;

        ShareFeedTask(@NonNull BinderFeed item, long shareId) {
            feed = item;
            feedSequence = shareId;
            shareInteractor = new BinderRepository();
            shareInteractor.addEventListener(new BinderApi2.NoOpBinderEventListener() {
                @Override
                public void onSyncCompleted() {
                    fetchShareLink();
                }

                @Override
                public void onBinderLoadSuccess(boolean upToDate) {
                    fetchShareLink();
                }
            });
        }

        /**
         * Looks the record up by the sequence given at construction. A missing record ends the
         * task, and otherwise the view gets the link or the share error.
         */
        private void fetchShareLink() {
            ResourceEntity file = shareInteractor.getRecordById(feedSequence);
            if (file == null) {
                finish();
                return;
            }
            showProgress();
            shareInteractor.updateRecord(file, new EventListener2() {
                @Override
                public void onSuccess(String script, String URL, String link) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", script, URL, link);
                    if (view != null) {
                        view.showPublicViewLink(feed, script, URL, link);
                    }

                    hideProgress();
                    finish();
                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", code, message);
                    if (view != null) {
                        view.showShareError(code, message);
                    }

                    hideProgress();
                    finish();
                }
            });
        }

        private void finish() {
            shareInteractor.cleanup();
        }

        private void shareToBinder(@NonNull UserBinder target) {
            shareInteractor.fetchBinderSummary(target, null);
        }

    }
}
