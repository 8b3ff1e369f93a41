/*
 * Presenter contract for a user's profile screen: the view interface receives the current user's
 * state, the binders shared with the profile user, and call and relation events, while the
 * abstract presenter gathers that data. setData must run first, because it assigns the profile
 * user, the interactors, the managers and userState that every other method reads; attachView then
 * pushes userState straight away. Listeners registered in setData and loadBinder stay active until
 * cleanup removes them. Binder events from meetHelper lead to loadUserBinders, which sorts the
 * shared binders before the view shows them. startMeet and startChat use the binder or relation
 * found by loadBinder and report back through view callbacks.
 */
package com.belrazo.mepsdk.profile;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.board.UserRelationManager;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.SharedBinderFetcher;
import app.callback.SharedBinderInteractor;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;
import app.chat.PrivateChatCreator;
import app.core.BinderComparator;
import app.call.CallLauncher;
import livechat.MEPClientDelegate;
import meet.call.CallSessionManager;
import dalrarix.MeetEvents;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface UserProfileContract {

    /**
     * Interface fields are implicitly public static final, so this single comparator is shared by
     * all presenters; loadUserBinders sorts with it, and the ordering itself comes from
     * BinderComparator.compareBinders.
     */
    Comparator<UserBinder> userComparator = BinderComparator::compareBinders;

    /**
     * Implemented by the profile screen; the presenter calls it only while it is attached, since
     * every call site first checks that the view is not null.
     */
    interface UserProfileView extends BaseView {
        void showMeetStarted(UserBase user);
        void updateState(UserBase state);
        void showUserBinders(List<UserBinder> userBinders);
        void showMeetPreparing();
        void showMeetError();
        void refreshCallButton();
        void showRelationDeleted();
    }

    /**
     * Implements UserBinderListener so that meetHelper, which setData creates, delivers binder
     * add, remove and update events to the callbacks below.
     */
    abstract class UserProfilePresenter implements Presenter<UserProfileView, UserBase>,
                                           UserBinderInteractor.UserBinderListener {

        /**
         * Null before attachView and after detachView; asynchronous callbacks check it because
         * results can arrive after the screen has gone.
         */
        private UserProfileView view;
        private BinderController userManager;
        /**
         * Read once in setData from userManager.getBinderInfo(); attachView and the owner, lock
         * and restore events all pass this same reference to the view.
         */
        private CurrentUser userState;
        /**
         * Resolved by loadBinder and possibly still null; when set, it makes canOpenBinder true
         * and is placed in the call request by startMeet.
         */
        private UserBinder binder;
        private UserBase userObject;
        private UserBinderInteractorImpl meetHelper;
        private SharedBinderInteractor interactor;
        private UserRelationManager relationManager;
        /**
         * Set only when the two account types differ and a contact is found; when present,
         * startChat targets it and cleanup unsubscribes from it.
         */
        private UserRelation relation;
        private MeetStateListener callStateListener;

        /**
         * Registered on the chat manager in setData; any feature change asks the view to redraw
         * its call button.
         */
        private class MeetStateListener implements BinderFeatures.BinderListener {
            @Override
            public void onChanged() {
                if (view != null) {
                    view.refreshCallButton();
                }
            }
        }

        /**
         * Added only when the profile belongs to the current user; owner, lock and restore events
         * resend userState, and the other events are ignored.
         */
        private final BinderController.EventListener2 userBinderListener
                = new BinderController.EventListener2() {
            @Override
            public void onOwnerChanged() {
                if (view != null) {
                    view.updateState(userState);
                }
            }
            @Override
            public void onSynced() { }

            @Override
            public void onLocked() {
                if (view != null) {
                    view.updateState(userState);
                }
            }

            @Override
            public void onRestored() {
                if (view != null) {
                    view.updateState(userState);
                }
            }

            @Override
            public void onArchived() { }

            @Override
            public void onUnlocked() { }

            @Override
            public void onRenamed() { }

            @Override
            public void onDeleted3() { }

            @Override
            public void onEntityUpdated(@NonNull Binder2 entity) { }
        };

        /**
         * Only a deleted relation reaches the view; updates are ignored.
         */
        private final UserRelationManager.RelationListener relationListener
                = new UserRelationManager.RelationListener() {
            @Override
            public void onRelationUpdated(@NonNull UserRelation userRelation) {
            }

            @Override
            public void onRelationDeleted(@NonNull UserRelation userRelation) {
                Log.i("UserProfile", "onRelationDeleted(), userRelation: {}",
                        userRelation == null ? "" : userRelation.toString());
                if (view != null) {
                    view.showRelationDeleted();
                }
            }
        };

        /**
         * True only when both the current user and the profile user are of basic type and the chat
         * manager's canDeleteBinder also holds; startMeet copies the result into
         * request.callAllowed.
         */
        private boolean isCallAllowed() {
            CurrentUser currentUser =
                    ProfileInteractorImpl.getInstance().getBinderInfo();
            return (currentUser.isBasicType() &&
                    userObject.isBasicType() &&
                    SessionManager.getInstance().getChatManager().canDeleteBinder());
        }

        // Reloads the shared binders when the profile user is a member of one of the given binders.
        private void reloadIfMemberOf(List<UserBinder> binders) {
            // Returns after the first match, so a batch triggers at most one reload even if the
            // user belongs to several binders; an empty batch triggers none.
            for (UserBinder binder : binders) {
                List<BoardUser> members = binder.getMembers2();
                for (BoardUser user : members) {
                    if (user.getUserId().equals(userObject.getUserId())) {
                        loadUserBinders();
                        return;
                    }
                }
            }
        }

        /**
         * Order matters: userManager and relationManager must be assigned before loadBinder, which
         * reads the first and subscribes through the second. meetHelper starts fetching before the
         * binder lookup, and its results arrive through the listener callbacks.
         */
        @Override
        public void setData(UserBase data) {
            userObject = data;
            interactor = new SharedBinderFetcher();
            interactor.setup(LoggerProvider.getInstance(), userObject);
            userManager = ProfileInteractorImpl.getInstance();
            relationManager = SessionManager.getInstance().getMeetingState();
            meetHelper = new UserBinderInteractorImpl();
            meetHelper.addListener(this);
            meetHelper.fetchAllUserBinders(true, null);
            // detachView and cleanup use the same isMyself test, so the listener is removed under
            // the same condition it was added.
            if (userObject.isMyself()) {
                userManager.addEventListener(userBinderListener);
            }

            loadBinder();
            userState = userManager.getBinderInfo();
            callStateListener = new MeetStateListener();
            SessionManager.getInstance().getChatManager()
                                        .addExtraListener(callStateListener);

        }

        /**
         * Looks up a contact relation only when the current user and the profile user differ in
         * basic type; if one is found, it takes the first valid binder for that user and
         * subscribes to relation changes. If binder is still null, it falls back to findByUserId.
         * For example, when both are basic, the relation branch is skipped and binder comes from
         * findByUserId. An earlier non-null binder is kept unless the relation branch replaces it.
         */
        private void loadBinder() {
            CurrentUser currentUser =
                    userManager.getBinderInfo();
            BinderCache binderCache = SessionManager.getInstance().getSyncManager();
            if(currentUser.isBasicType() != userObject.isBasicType()) {
                relation = SessionManager.getInstance().getPageManager().findContact(
                        userObject.getUserId());
                if(relation != null) {
                    binder = binderCache.findFirstValidBinder(userObject.getUserId());
                    relationManager.subscribeRelation(relation, relationListener);
                }
            }

            if(binder == null) {
                binder = binderCache.findByUserId(userObject.getUserId());
            }
        }

        /**
         * An existing binder is enough; without one, it requires canDeleteBinder and a profile
         * user for whom hasSocial is false.
         */
        public boolean canOpenBinder() {
            return (binder != null) ||
                    (SessionManager.getInstance().getChatManager().canDeleteBinder() &&
                            !userObject.hasSocial());
        }

        public boolean isMeetAvailable() {
            return (SessionManager.getInstance().getChatManager().canViewNotes() &&
                    !userObject.hasSocial());
        }

        /**
         * The delegate's chat listener takes priority and receives the profile user; the settings
         * listener is tried only when there is no chat listener or the profile user is null. It
         * returns false when neither listener is set. The cast requires the client delegate to be
         * a MEPClientDelegate.
         */
        public boolean notifyCallClicked() {
            MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
            MeetEvents.UserLeaveListener chatListener = delegate.getChatListener();
            if(chatListener != null && userObject != null) {
                Log.i("UserProfile", "Click call button: notify callback");
                chatListener.onUserLeft(null, new UserImpl(userObject));
                return true;
            }
            MeetEvents.UserJoinListener settingsListener = delegate.getSettingsListener();
            if(settingsListener != null) {
                Log.i("UserProfile", "notifyCallButtonClicked: didTapMeetNow");
                settingsListener.onUserJoined(null, new UserImpl(userObject));
                return true;
            }
            return false;
        }

        /**
         * Pushes the state captured in setData right away, so the view need not wait for an event;
         * setData must already have run.
         */
        @Override
        public void attachView(UserProfileView view) {
            this.view = view;
            this.view.updateState(userState);
        }

        /**
         * Removes only the binder event listener; the chat manager and relation listeners stay
         * until cleanup, and their callbacks find view null in the meantime.
         */
        @Override
        public void detachView() {
            if(userObject.isMyself()) {
                userManager.removeEventListener(userBinderListener);
            }
            this.view = null;
        }

        /**
         * Releases what setData and loadBinder registered; interactor and meetHelper become null,
         * so a later loadUserBinders throws.
         */
        @Override
        public void cleanup() {
            if(interactor != null) {
                interactor.cleanup();
                interactor = null;
            }
            if(userObject.isMyself()) {
                userManager.removeEventListener(userBinderListener);
            }
            if(relation != null) {
                relationManager.unsubscribeRelation(relation, relationListener);
            }
            if(meetHelper != null) {
                meetHelper.cleanup();
                meetHelper = null;
            }
            SessionManager.getInstance().getChatManager()
                                        .removeExtraListener(callStateListener);

        }

        /**
         * Throws if setData has not run or cleanup has already run. On success the list is sorted
         * in place before display; on error the view receives null, so showUserBinders must accept
         * null.
         */
        public void loadUserBinders() {
            if(interactor == null) {
                throw new IllegalStateException("mInteractor must not be null");
            }
            interactor.fetchSharedBinders2(new Callback<List<UserBinder>>() {
                @Override
                public void onCompleted(List<UserBinder> sharedBinders) {
                    Log.i("UserProfile", "onCompleted()");
                    Collections.sort(sharedBinders, UserProfileContract.userComparator);
                    if (view != null) {
                        view.showUserBinders(sharedBinders);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w("UserProfile", "onError(), errorCode={}, message={}", errorCode,
                            errorMessage);
                    if (view != null) {
                        view.showUserBinders(null);
                    }
                }
            });
        }

        /**
         * Ignored on the current user's own profile; for another user, shared binders reload only
         * when that user is a member of an updated binder.
         */
        @Override
        public void onUserBindersUpdated(List<UserBinder> binders) {
            if (!userObject.isMyself()) {
                reloadIfMemberOf(binders);
            }
        }

        /**
         * Shows the preparing state, resolves the binder again at call time, and builds the
         * request from the chat manager's auto-record flag, the binder and isCallAllowed. On
         * success the session is stored in CallSessionManager even if the view has detached; both
         * outcomes hide progress on an attached view.
         */
        public void startMeet(String filePath) {
            if(userObject == null) {
                Log.w("UserProfile", "startMeet: mUserObject is null!");
                return;
            }
            if(view != null) {
                view.showMeetPreparing();
            }
            loadBinder();
            BinderFeatures features = SessionManager.getInstance().getChatManager();
            CallLauncher.CallRequest request = new CallLauncher.CallRequest();
            request.autoRecord = features.isAutoRecordReady();
            request.binder = binder;
            request.callAllowed = isCallAllowed();
            LiveMeetManager.getInstance().startAudioCall(filePath, new UserImpl(userObject),
                    request, new ApiCallback<CallSession>() {

                @Override
                public void onCompleted(CallSession meet) {
                    CallSessionManager.getInstance().setCallSession(meet);
                    if(view != null) {
                        view.showMeetStarted(userObject);
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(view != null) {
                        view.showMeetError();
                        view.hideProgress();
                    }
                }
            });
        }

        /**
         * Unlike onUserBindersUpdated, this reloads without any membership check; it is skipped
         * only on the user's own profile.
         */
        @Override
        public void onUserBindersRemoved(List<UserBinder> removedUserBinders) {
            if (!userObject.isMyself()) {
                loadUserBinders();
            }
        }

        @Override
        public void onUserBindersAdded(List<UserBinder> addedUserBinders) {
            // doesn't examine the added binder list, so do nothing.
        }

        /**
         * Targets the relation when loadBinder found one, and otherwise the user object itself. On
         * success it hides progress and opens the returned binder id through MepClient; on error
         * it only hides progress.
         */
        public void startChat(boolean forceP2P) {
            Log.d("UserProfile", "startChat: isDirectConversation={}", forceP2P);
            if (view != null) {
                view.showProgress();
            }
            PrivateChatCreator userAction = new PrivateChatCreator(forceP2P,
                    new ApiCallback<String>() {

                @Override
                public void onCompleted(String binderId) {
                    if (view != null) {
                        view.hideProgress();
                    }
                    MepClient.openChat(binderId, 0L, null);
                }

                @Override
                public void onError(int errorCode, String errorDetails) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
            if(relation != null) {
                userAction.execute(relation);
            } else {
                userAction.execute(userObject);
            }
        }
    }
}
