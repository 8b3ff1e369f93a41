/*
 * Keeps the list of pending invitations for the view. Binder events arrive through the
 * SnapshotListener callbacks (snapshot, created, updated, deleted), and resolveEntry filters each
 * binder into the entries map. refreshView then sends the entry count to the badge listener and
 * the list, sorted by invite time, to the view. setData must run before any resend, because it
 * creates the interactor that resendInvite and findBinderInfo need; cleanup releases it.
 * interceptResend lets a registered chat-time listener take a resend over.
 */
package app.inbox;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.UserRelation;

import app.board.BinderCache;
import app.board.SessionManager;
import app.board.SnapshotListener;
import app.board.UserRelationManager;

import app.callback.Callback;
import app.callback.UserRelationInteractorImpl;

import app.util.BinderUtil2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import livechat.MEPClientDelegate;

import dalrarix.MeetEvents;

public class InboxEntryPresenter implements PendingInvitesPresenter, SnapshotListener<UserBinder> {
    private PendingInvitesView view;
    private UserRelationInteractorImpl chatService;
    private InviteCountListener badgeListener;
    private final UserRelationManager binderHelper = SessionManager.getInstance().getMeetingState();
    private final BinderCache eventBus = SessionManager.getInstance().getSyncManager();
    /**
     * Maps each binder to the member entry it was listed for. onSnapshot replaces the whole map
     * and the other event callbacks edit it in place, so its size is the badge count.
     */
    private Map<UserBinder, BoardUser> entries = new HashMap<>();
    private final Comparator<UserBinder> comparator = (binder, binder1) -> this.compareByUnreadCount(binder, binder1);

    // Most recently invited first.
    private int compareByUnreadCount(UserBinder binder, UserBinder binder1) {
        BoardUser boardUser1 = entries.get(binder);
        BoardUser boardUser2 = entries.get(binder1);
        if (boardUser1 != null && boardUser2 != null) {
            // Sorts by invited time, newest first: for times 200 and 100 this gives -1, so the 200
            // binder sorts first. If either binder has no entry, the pair counts as equal.
            return boardUser1.getInvitedTime() < boardUser2.getInvitedTime() ? 1 : (boardUser1.getInvitedTime() > boardUser2.getInvitedTime() ? -1 : 0);
        }
        return 0;
    }

    // Returns the pending entry for the binder, or null when it should not be listed.
    @Nullable
    private BoardUser resolveEntry(@NonNull UserBinder binder) {
        if (binder.isInactive()) {
            return null;
        }
        BoardUser boardUser = UserRelationManager.findMemberForBinder(binder);
        if (boardUser == null) {
            return null;
        }
        UserRelation userRelation = binderHelper.getRelationForUser(boardUser.getUserId());
        if (userRelation == null) {
            return null;
        }
        // A channel binder is kept only while its member is not deleted and getStatus2 is
        // non-zero. Every other binder needs a relation status of exactly 100.
        if (BinderUtil2.isChannelBinder(binder)) {
            if (boardUser.isBoardUserDeleted() || boardUser.getStatus2() == 0) {
                return null;
            }
        } else if (userRelation.getRelationStatus() != 100) {
            return null;
        }
        return boardUser;
    }

    private UserBase findBinderInfo(UserBinder binder) {
        // Returns null until setData creates the interactor and again after cleanup. Social type 0
        // resolves to the user relation; any other type resolves to the board member.
        if (chatService != null && binder != null) {
            if (binder.getSocialType() == 0) {
                return SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder);
            }
            return UserRelationManager.findMemberForBinder(binder);
        }
        return null;
    }

    private void refreshView() {
        InviteCountListener listener = badgeListener;
        if (listener != null) {
            // The badge counts every listed entry and is set before the view, so it updates even
            // with no view attached.
            listener.onCountChanged(entries.size());
        }
        if (view != null) {
            // Sorts a copy of the keys and leaves the map untouched; an empty map still sends an
            // empty list.
            ArrayList list = new ArrayList<>(entries.keySet());
            Collections.sort(list, comparator);
            view.showInvites(list);
        }
    }

    @Override
    public void attachView(PendingInvitesView view) {
        this.view = view;
        // Registers for binder events. Both detachView and cleanup unregister, but only cleanup
        // also drops the view reference.
        eventBus.addMemberListener(this);
    }

    @Override
    public void resendInvite(final UserBinder binder) {
        // Does nothing before setData or after cleanup, because both send paths need the
        // interactor.
        if (chatService == null) {
            return;
        }
        if (binder.getSocialType() == 0) {
            // The relation with the client this entry was listed for (a group's too, not only a relation binder's).
            UserRelation userBase = binderHelper.getRelationForUser(entries.get(binder).getUserId());
            // Assumes the binder is still listed and its relation exists. Enterprise users, or a
            // relation with no email, are sent to name editing instead of a resend; with no view
            // attached, nothing happens.
            if (isEnterprise() || TextUtils.isEmpty(userBase.getEmail())) {
                PendingInvitesView view1 = view;
                if (view1 != null) {
                    view1.openEditName(binder);
                    return;
                }
                return;
            }
            // Success marks the binder sent; failure marks it unsent and reports the error code.
            // The view is read when the callback runs, since cleanup may have cleared it by then.
            chatService.getDownloadUrl(userBase, true, new Callback<String>() {
                @Override
                public void onCompleted(String time) {
                    if (InboxEntryPresenter.this.view != null) {
                        InboxEntryPresenter.this.view.setSent(binder, true);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (InboxEntryPresenter.this.view != null) {
                        InboxEntryPresenter.this.view.setSent(binder, false);
                        InboxEntryPresenter.this.view.onResendFailed(code, binder);
                    }
                }
            });
            return;
        }
        // Other social types resend with the board member's id, email and phone. With no member,
        // the binder is marked unsent and no request is made.
        UserBase userBase = UserRelationManager.findMemberForBinder(binder);
        if (userBase == null) {
            PendingInvitesView view3 = view;
            if (view3 != null) {
                view3.setSent(binder, false);
                return;
            }
            return;
        }
        chatService.resendSocialInvitation(userBase.getUserId(), userBase.getEmail(), userBase.getPhoneNumber(), binder.getSocialType(), new Callback<Void>() {
            @Override
            public void onCompleted(Void time) {
                if (InboxEntryPresenter.this.view != null) {
                    InboxEntryPresenter.this.view.setSent(binder, true);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (InboxEntryPresenter.this.view != null) {
                    InboxEntryPresenter.this.view.setSent(binder, false);
                    InboxEntryPresenter.this.view.onResendFailed(code, binder);
                }
            }
        });
    }

    @Override
    public void onSnapshot(Collection<UserBinder> binders) {
        // A snapshot replaces the whole map, so binders missing from it drop out.
        entries = new HashMap<>(binders.size());
        List<String> channelMemberIds = new ArrayList<>();
        for (UserBinder binder : binders) {
            BoardUser boardUser = resolveEntry(binder);
            if (boardUser != null) {
                entries.put(binder, boardUser);
                UserRelation userRelation = SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder);
                // Channel binders whose relation status is 0 need their members loaded before the
                // list is shown. This relation comes from getUserRelationForBinder, not from the
                // lookup that resolveEntry uses.
                if (BinderUtil2.isChannelBinder(binder) && userRelation != null && userRelation.getRelationStatus() == 0) {
                    channelMemberIds.add(userRelation.getUserId());
                }
            }
        }
        // Without such members the list refreshes at once. Otherwise refreshView waits until
        // loadUsers ends, and progress is shown meanwhile.
        if (channelMemberIds.isEmpty()) {
            refreshView();
        } else {
            BaseView baseView = view;
            if (baseView != null) {
                baseView.showProgress();
            }
            SessionManager.getInstance().getPageManager().loadUsers(channelMemberIds, new Callback<List<GroupMember>>() {
                @Override
                public void onCompleted(List<GroupMember> members) {
                    if (InboxEntryPresenter.this.view != null) {
                        InboxEntryPresenter.this.view.hideProgress();
                        InboxEntryPresenter.this.view.showConversations(members);
                    }
                    InboxEntryPresenter.this.refreshView();
                }

                @Override
                public void onError(int code, String message) {
                    if (InboxEntryPresenter.this.view != null) {
                        InboxEntryPresenter.this.view.hideProgress();
                    }
                    // An error only hides progress; the list still refreshes from the entries
                    // already collected.
                    InboxEntryPresenter.this.refreshView();
                }
            });
        }
    }

    @Override
    public void onCreated2(Collection<UserBinder> binders) {
        // Creation only adds entries; a new binder that fails resolveEntry is simply not listed.
        for (UserBinder binder : binders) {
            BoardUser boardUser = resolveEntry(binder);
            if (boardUser != null) {
                entries.put(binder, boardUser);
            }
        }
        refreshView();
    }

    @Override
    public void onUpdated2(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            BoardUser boardUser = resolveEntry(binder);
            if (boardUser != null) {
                entries.put(binder, boardUser);
            } else {
                // An updated binder that no longer qualifies, for example one now inactive, is
                // removed.
                entries.remove(binder);
            }
        }
        refreshView();
    }

    @Override
    public boolean interceptResend(UserBinder binder) {
        // Assumes the client delegate is an MEPClientDelegate; the cast fails otherwise.
        MeetEvents.ChatTimeListener listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getChatTimeListener();
        if (listener != null && binder != null) {
            UserBase userBase = findBinderInfo(binder);
            // Returns true only when a listener exists and the binder's info resolves; the
            // listener then gets the chat and the info's sequence number. False leaves the resend
            // unhandled here.
            if (userBase != null) {
                ChatImpl impl = new ChatImpl(binder);
                Log.i("InboxEntryPresenter", "click resend button: notify callback, chat={}, relationID={}", impl, Long.valueOf(userBase.getSequence()));
                listener.onChatTimeUpdated(new MEPChatImpl(impl), userBase.getSequence());
                return true;
            }
        }
        return false;
    }

    @Override
    public void setData(InviteCountListener listener) {
        badgeListener = listener;
        // Creates and initialises the interactor that resendInvite and findBinderInfo depend on.
        chatService = new UserRelationInteractorImpl();
        chatService.init(LoggerProvider.getInstance(), null);
    }

    @Override
    public void cleanup() {
        // Unlike detachView, this also clears the view, so later callbacks skip it, and it
        // releases the interactor.
        view = null;
        eventBus.removeMemberListener(this);
        UserRelationInteractorImpl interactor = chatService;
        if (interactor != null) {
            interactor.cleanup();
            chatService = null;
        }
    }

    @Override
    public void onDeleted2(Collection<UserBinder> binders) {
        for (UserBinder binder : binders) {
            entries.remove(binder);
        }
        refreshView();
    }

    @Override
    public void detachView() {
        // Stops binder events only; the view reference and the interactor stay.
        eventBus.removeMemberListener(this);
    }

    public boolean isEnterprise() {
        // Reads the current session's user on every call instead of caching it.
        return SessionManager.getInstance().getSessionInfo().getUser().isEnterprise();
    }
}
