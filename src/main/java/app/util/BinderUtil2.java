/*
 * Static helpers that classify binders and meets and derive what the UI shows for them, mostly in
 * two parallel forms: one taking a Binder2, and one taking a UserBinder that reaches its members
 * through getBinder(). The open, join, invite and renew checks build on a shared expiry rule in
 * isExpired, under which a meet stays live until eight hours past its end. Display names and meet
 * titles are built from the binder's type and members and from the contact and directory lookups
 * held by SessionManager. A few methods send ApiRequests through LoggerProvider and report the
 * outcome to a Callback. A closing block exposes several helpers under other names.
 */
package app.util;

import util.UserNames;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.impl.MEPChatImpl;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;

import app.binder.client.LoggerProvider;
import app.binder.model.BoardUser;
import app.binder.model.ItemEntity;
import app.binder.model.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import app.binder.model.UserRelation;
import app.board.BinderCache;
import app.board.SearchManager;
import app.board.SessionManager;
import app.board.UserRelationManager;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.callback.UserBinderInteractorImpl;
import app.callback.UserRelationInteractorImpl;

import core.AppContext;

import livechat.MEPClientDelegate;

import dalrarix.MeetEvents;

import galdaza.MeetFeatureConfig;

import meeting.sdk.BinderSdk;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class BinderUtil2 {

    /**
     * 1000 * 60 * 60 * 8 = 28,800,000 ms, the grace period after the scheduled end that isExpired
     * and canOpenMeet allow.
     */
    public static final Long EIGHT_HOURS_MILLIS = 1000 * 60 * 60 * 8L;
    /** How long after its scheduled end a meet still counts as running (the same eight hours). */
    public static final Long MEET_OVERTIME_MILLIS = EIGHT_HOURS_MILLIS;

    /**
     * Whether the inbox binder has no basic-type members.
     */
    public static boolean hasNoRestrictedMembers(@NonNull Binder2 binder) {
        // Only inbox binders can give true. Non-inbox binders and inboxes with a null member list
        // give false, while an empty member list gives true because no member fails the check.
        if (binder.isInbox()) {
            List<BoardUser> members = binder.getMembers();
            if (members != null) {
                for (BoardUser user : members) {
                    if (user.isBasicType()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the inbox binder has a removed admin-type member.
     */
    public static boolean hasActiveMemberInList(UserBinder binder) {
        // The UserBinder supplies only the inbox flag; the removed users come from the wrapped
        // binder via getBinder(). A null removed list gives false. isUnavailableBinder counts a
        // true result as unavailable.
        if (binder.isInbox()) {
            List<BoardUser> existList = binder.getBinder().getRemovedUsers();
            if (existList != null) {
                for (BoardUser user : existList) {
                    if (user.isAdminType()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether the inbox binder has a removed admin-type member.
     */
    public static boolean isMeetBinder(Binder2 binder) {
        // Same scan as hasActiveMemberInList, done on the Binder2 directly. isUnavailable and
        // hasActiveMember depend on it.
        if (binder.isInbox()) {
            List<BoardUser> removedUser = binder.getRemovedUsers();
            if (removedUser != null) {
                for (BoardUser user : removedUser) {
                    if (user.isAdminType()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Decides whether a meet may be opened, with checks in a fixed order. Null, cancelled, expired
     * and access permission 20 all refuse, and a binder without a cover must also pass isJoinable.
     * After that a started meet can always be opened and an ended one never can; any other meet is
     * settled by the schedule window below.
     */
    public static boolean canOpenMeet(UserBinder binder, boolean hasCover, boolean isBuildIn) {
        if (binder == null) {
            return false;
        }

        if (binder.isCancelled()) {
            return false;
        }

        // Expired 的 Meet 是不能開啟
        if (isExpired(binder)) {
            return false;
        }

        // isBuildIn is passed through to getAccessPermission, so the same binder can answer
        // differently depending on the flag.
        if (binder.getAccessPermission(isBuildIn) == 20) {
            return false;
        }
        // Without a cover the binder must already be joinable at this point. With a cover this
        // check is skipped, and joinability comes up again only in the final expression.
        if (!hasCover && !isJoinable(binder, isBuildIn)) {
            return false;
        }

        // 已開始的 Meet 一定可以開啟
        if (binder.isMeetStarted()) {
            return true;
        }

        // An ended meet cannot be opened.
        if (binder.isMeetEnded()) {
            return false;
        }

        // Window example: a start of 10:00 and an end of 11:00 make isWithinPeriod true from 09:30
        // (start minus 30 minutes) until just before 19:00 (end plus EIGHT_HOURS_MILLIS). A binder
        // without a schedule never qualifies.
        long startTime = binder.getStartTime();
        long endTime = binder.getEndTime();
        long currentTime = System.currentTimeMillis();
        long expireGap = EIGHT_HOURS_MILLIS;

        // 是否在開會前半小時以內或者開會時間之內
        boolean isWithinPeriod = binder.hasSchedule() && startTime - currentTime <= 30 * 60 * 1000L &&
            endTime + expireGap > currentTime;

        // When linked, only true if the current user is not among the invitees
        boolean isSelfMissing = true;
        // When the client is not linked the loop is skipped and isSelfMissing stays true, so the
        // last clause of the result holds and only the time window and ownership decide.
        if (MepClient.isLinked()) {
            for (BoardUser user : binder.getInvitees()) {
                if (user.isMyself()) {
                    isSelfMissing = false;
                    break;
                }
            }
        }

        // Owners never pass this expression, so for an owner the earlier isMeetStarted branch is
        // the only way to get true.
        return isWithinPeriod && !binder.isOwner() && (isSelfMissing || hasCover || isJoinable(binder, isBuildIn));
    }

    /**
     * Joinable when the binder is not cancelled and either getAccessPermission(isBuildIn) is 10 or
     * the join status is 0. Null gives false.
     */
    public static boolean isJoinable(UserBinder binder, boolean isBuildIn) {
        if (binder == null) {
            return false;
        }

        if (binder.isCancelled()) {
            return false;
        }

        return binder.getAccessPermission(isBuildIn) == 10 || binder.getJoinStatus() == 0;
    }

    public static boolean isDirectChatActive(UserBinder binder) {
        // Parsed as (binder != null && binder.isOwner()) ? ... : false. Null and non-owners
        // therefore give false, and owners get isPendingDirectBinder.
        return binder != null && binder.isOwner() ? isPendingDirectBinder(binder) : false;
    }

    public static boolean needsInvitation(UserBinder binder) {
        if (binder == null) {
            return false;
        } else if (binder.getAccessStatus() == 20) {
            return false;
        }

        // Owners get isPendingDirectBinder. A non-owner needs a member or team-member entry in the
        // wrapped binder, and then the binder must be non-recurring and pending. With neither
        // entry the result is false, as it is for null and access status 20.
        return binder.isOwner() ? isPendingDirectBinder(binder) : binder.getBinder().getMyMember() != null ||
            binder.getBinder().getMyTeamMember() != null ? !binder.isRecurringMeet() && isPendingDirectBinder(binder) : false;
    }

    public static boolean isPersonalActive(UserBinder binder) {
        // True only for the owner of a meet that is not cancelled, not expired and not yet
        // started.
        return binder != null && !binder.isCancelled() && !isExpired(binder) && binder.isOwner() && !binder.isMeetStarted();
    }

    public static boolean isInvitedDirect(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        // Gives the same result as isDirectChatActive: owners only, and then only while
        // isPendingDirectBinder holds.
        if (binder.isOwner()) {
            return isPendingDirectBinder(binder);
        }
        return false;
    }

    public static boolean isPendingDirectBinder(UserBinder binder) {
        // Pending means not started, not cancelled and still inside the isExpired grace period.
        // Null gives false.
        return binder != null && !binder.isMeetStarted() && !binder.isCancelled() && isNotExpired(binder);
    }

    public static boolean isCallEnabled(@NonNull Binder2 binder) {

        // Standard-type binders are decided by their last workflow alone: status 10 enables calls,
        // and a missing workflow disables them. The availability checks below are skipped for
        // them.
        if (binder.isStandardType()) {
            WorkflowFolder flow = binder.getLastWorkflow();
            return flow != null && flow.getStatus() == 10;
        }

        if (isUnavailable(binder)) {
            return false;
        }

        // Relation binders allow calls only when they are not tied to a social channel, that is,
        // when socialType is 0.
        if (binder.isRelation()) {
            return !isChannelEntity(binder);
        }

        return true;
    }

    public static boolean isCallEnabledBinder(@NonNull UserBinder binder) {
        // UserBinder twin of isCallEnabled. It runs the same steps in the same order, using
        // getWorkflow, isUnavailableBinder and isChannelBinder.
        if (binder.isStandardType()) {
            WorkflowFolder flow = binder.getWorkflow();
            return flow != null && flow.getStatus() == 10;
        }

        if (isUnavailableBinder(binder)) {
            return false;
        }

        if (binder.isRelation()) {
            return !isChannelBinder(binder);
        }

        return true;
    }

    public static void loadBinder(String details, Callback<UserBinder> binderCallback) {
        // A fresh interactor is created for each call. details is passed to
        // fetchUserBinderByEmail, and its result or error goes to binderCallback.
        UserBinderInteractorImpl impl = new UserBinderInteractorImpl();
        impl.fetchUserBinderByEmail(details, binderCallback);
    }

    public static void initializeBinder(UserBinder mBinder, Callback<Void> callback) {
        // Join status 10 triggers resendInvite before the caller goes on; any other status
        // completes at once. Every path, including the error branch, ends in
        // callback.onCompleted(null). The caller therefore continues whether or not the request
        // failed, and callback must not be null.
        if (mBinder.getJoinStatus() == 10) {
            Log.i("BinderUtil", "initialize: auto join to the chat");
            InteractorFactory.getInstance().makeUserBindersInteractor().resendInvite(mBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i("BinderUtil", "acceptBinder: success");
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w("BinderUtil", "acceptBinder: errorCode={}, message={}", errorCode, errorMsg);
                    callback.onCompleted(null);
                }
            });
        } else {
            callback.onCompleted(null);
        }
    }

    public static boolean isVideoChatEnabled(@NonNull Binder2 binder) {
        // The answer depends on whether the current user's profile is admin type;
        // BinderCache.hasMemberAccess decides the rest. isMeetOrVideo and getClientLastUpdateTime
        // build on this check.
        return BinderCache.hasMemberAccess(binder, ProfileInteractorImpl.getInstance().
            getBinderInfo().isAdminType());
    }

    public static boolean isVideoChatEnabledBinder(@NonNull UserBinder binder) {
        return BinderCache.hasBinderAccess(binder, ProfileInteractorImpl.getInstance().
            getBinderInfo().isAdminType());
    }

    public static boolean hasMultipleBinderMembers(UserBinder binder) {
        // True when the binder reports more than one member in total; null gives false.
        // needsSaveConfirm applies the same test.
        return binder != null ? binder.getTotalMembers() > 1 : false;
    }

    /**
     * 取得 Binder 中 其他 的成員
     *
     * @param binder 當前的 Binder
     * @return User 其他的成員
     */
    public static BoardUser getOtherMember(UserBinder binder) {
        if (binder == null) {
            return null;
        }

        if (!binder.isMeet()) {
            return null;
        }

        // 確認當前的board 是否為2人board
        if (binder.getTotalMembers() != 2) {
            return null;
        }

        // With exactly two members this returns the first member who is neither the current user
        // nor a team user. When the other member is a team user, the method returns null.
        for (BoardUser member : binder.getBinder().getMembers()) {
            // 判斷對方
            if (!member.isMyself()) {
                if (!member.isTeamUser()) {
                    return member;
                }
            }
        }

        return null;
    }

    public static long getBinderActiveTimeValue(UserBinder binder) {
        // Pass-through to getRawActiveTime. getActiveTime forwards here.
        return getRawActiveTime(binder);
    }

    public static long getRawActiveTime(UserBinder binder) {
        long time = 0;
        // Example: a live binder with start time 0 (isPendingSocial) reports when the meet
        // actually started, and a live scheduled binder reports its scheduled start. An expired
        // binder prefers the actual start and falls back to the scheduled start when the actual
        // start is 0.
        if (isNotExpired(binder)) {
            if (isPendingSocial(binder)) {
                time = binder.getMeetStartedTime();
            } else {
                time = binder.getStartTime();
            }
        } else {
            time = binder.getMeetStartedTime();
            if (time == 0) {
                time = binder.getStartTime();
            }
        }
        return time;
    }

    public static boolean canJoinAutomatically(UserBinder binder) {
        // Requires join status 10 and access status 0. Recurring meets then join regardless of
        // expiry; other meets join only while not expired.
        if (binder == null || binder.getJoinStatus() != 10 ||
            binder.getAccessStatus() != 0) {
            return false;
        }
        if (binder.isRecurringMeet()) {
            return true;
        }

        return isNotExpired(binder);
    }

    public static boolean isExpired(UserBinder binder) {
        // An ended meet is always expired and a started one never is. Any other meet expires once
        // the current time passes endTime plus eight hours. With endTime 0 that point is
        // 28,800,000 ms after the epoch, so an unscheduled binder that has not started counts as
        // expired.
        if (binder.isMeetEnded()) {
            return true;
        }

        long endTime = binder.getEndTime();
        long expireGap = EIGHT_HOURS_MILLIS;
        return !binder.isMeetStarted() && !binder.isMeetEnded() && endTime + expireGap < System.currentTimeMillis();
    }

    public static boolean isNotExpired(UserBinder binder) {
        return !isExpired(binder);
    }

    public static boolean isExpiredWithSchedule(@NonNull UserBinder binder) {
        // Removes the unscheduled case from isExpired: only binders with a positive end time can
        // count as expired here.
        return binder.getEndTime() > 0 && isExpired(binder);
    }

    public static boolean isUnavailable(@Nullable Binder2 binder) {
        // A null binder is reported as available, so the result is false.
        if (binder == null) {
            return false;
        }

        if (binder.isInactive()) {
            return true;
        }

        // Inbox binders with a removed admin-type member are unavailable.
        if (isMeetBinder(binder)) {
            return true;
        }

        if (binder.isConversation()) {
            BoardUser user = binder.getOwner();
            // For conversations both the owner and the client member are checked. Either one being
            // missing, deleted, or resolving through resolvePeer to a user whose isRegistered() is
            // true makes the binder unavailable.
            BoardUser me = getClientMember(binder);
            return user == null || user.isBoardUserDeleted() || resolvePeer(user).isRegistered() ||
                me == null || me.isBoardUserDeleted() || resolvePeer(me).isRegistered();
        }

        if (binder.isRelation()) {
            // A relation binder with an active social channel (status 10 or 20) is reported
            // available before its members are checked.
            if (hasSocialChannel(binder)) {
                return false;
            }
            BoardUser user = binder.getOwner();
            BoardUser me = getClientMember(binder);
            return user == null || user.isBoardUserDeleted() || resolvePeer(user).isRegistered() ||
                me == null || me.isBoardUserDeleted() || resolvePeer(me).isRegistered();
        }
        return false;
    }

    public static boolean isUnavailableBinder(@Nullable UserBinder binder) {
        if (binder == null) {
            return false;
        }

        // UserBinder twin of isUnavailable. getMeetInfo takes the place of the owner, and
        // getClientMemberOfBinder that of the client member.
        if (binder.isInactive()) {
            return true;
        }

        if (hasActiveMemberInList(binder)) {
            return true;
        }

        if (binder.isConversation()) {
            BoardUser user = binder.getMeetInfo();
            BoardUser me = getClientMemberOfBinder(binder);
            return user == null || user.isBoardUserDeleted() || resolvePeer(user).isRegistered() ||
                me == null || me.isBoardUserDeleted() || resolvePeer(me).isRegistered();
        }

        if (binder.isRelation()) {
            if (hasSocialChannelBinder(binder)) {
                return false;
            }
            BoardUser user = binder.getMeetInfo();
            BoardUser me = getClientMemberOfBinder(binder);
            return user == null || user.isBoardUserDeleted() || resolvePeer(user).isRegistered() ||
                me == null || me.isBoardUserDeleted() || resolvePeer(me).isRegistered();
        }
        return false;
    }

    public static void refreshBinderStatus(@NonNull UserBinder remoteBinder) {
        // Each guard returns without a signal. Local binders, binders that canSyncBinder rejects,
        // a missing peer and a peer absent from the contact list all stop the refresh.
        if (remoteBinder.isLocal()) {
            return;
        }

        if (!canSyncBinder(remoteBinder)) {
            return;
        }
        UserBase user = getPeerMemberOfBinder(remoteBinder);
        if (user == null) {
            return;
        }
        UserRelation relation = SessionManager.getInstance().getPageManager().findContact(user.getUserId());
        if (relation == null) {
            return;
        }

        // A new interactor is initialised with the shared LoggerProvider, and then getDownloadUrl
        // is requested for the peer's contact, with null passed as the callback.
        UserRelationInteractorImpl client = new UserRelationInteractorImpl();
        client.init(LoggerProvider.getInstance(), null);
        client.getDownloadUrl(relation, false, null);
    }

    public static boolean canSyncBinder(@NonNull UserBinder binder) {
        // Only conversations sync, and then only for an admin-type current profile or the binder's
        // owner.
        if (!binder.isConversation()) {
            return false;
        }
        return ProfileInteractorImpl.getInstance().getBinderInfo().isAdminType() ||
            binder.isOwner();
    }

    public static boolean isRegularBinder(Binder2 binder2) {
        // A binder is regular only when all nine type flags are false. isGroupBinder adds the null
        // check.
        return !binder2.isAcd() &&
            !binder2.isConversation() &&
            !binder2.isInbox() &&
            !binder2.isRelation() &&
            !binder2.isSr() &&
            !binder2.isSubscription() &&
            !binder2.isTransaction() &&
            !binder2.isStandardType() &&
            !binder2.isSpecialType();
    }

    /**
     * Nothing can be changed in the binder: it is inactive or restricted (ChatPermissions: write =
     * view && !restricted, view = !inactive).
     */
    public static boolean isReadOnlyBinder(Binder2 binder) {
        return binder == null || binder.isInactive() || binder.isRestricted();
    }

    /**
     * A plain group binder (isRegularBinder: no conversation, relation, inbox, service or
     * standard/special type).
     */
    public static boolean isGroupBinder(Binder2 binder) {
        return binder != null && isRegularBinder(binder);
    }

    /**
     * Actions of a member may be reassigned: the org allows reassignment, or it is a standard
     * (flow) binder - the rule SignStatusFragment and SignStepViewHolder apply to e-sign steps.
     */
    public static boolean canReassignActions(Binder2 binder) {
        return binder != null && (SessionManager.getInstance().getChatManager().isReassignAllowed() || binder.isStandardType());
    }

    /**
     * A service binder: routed (ACD) or a service request.
     */
    public static boolean isServiceBinder(Binder2 binder) {
        return binder != null && (binder.isAcd() || binder.isSr());
    }

    public static boolean hasSocialChannel(Binder2 binder) {
        if (binder == null) {
            return false;
        }
        // Active means getChannelStatus returns 20 or 10; statuses 0 and -1 count as inactive.
        // getChannelStatus may be evaluated up to twice here.
        return isChannelEntity(binder) && (getChannelStatus(binder) == 20 || getChannelStatus(binder) == 10);
    }

    public static boolean hasSocialChannelBinder(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        // Same rule as hasSocialChannel, applied through getBinderChannelStatus.
        return isChannelBinder(binder) && (getBinderChannelStatus(binder) == 20 || getBinderChannelStatus(binder) == 10);
    }

    /** The user may add and change content: an editor or owner (access 200 or more) of a binder that is neither inactive nor restricted. */
    public static boolean hasWriteAccess(Binder2 binder) {
        // isReadOnlyBinder is true for null, so the short-circuit keeps getAccessType from being
        // called on a null binder.
        return !isReadOnlyBinder(binder) && binder.getAccessType() >= 200;
    }

    public static boolean isLargeGroup(Binder2 binder) {
        if (binder == null) {
            return false;
        }
        // Needs access type 200 or more and a binder that is not unavailable. Null gives false.
        return binder.getAccessType() >= 200 && !isUnavailable(binder);
    }

    public static boolean isLargeGroupBinder(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        return binder.getAccessType() >= 200 && !isUnavailableBinder(binder);
    }

    public static void generateViewToken(String binderId, Callback<String> callback) {
        // Each request gets a random UUID as its request id. handleViewTokenResult turns the
        // response into either the token string or an error for callback.
        ApiRequest req = new ApiRequest("CREATE_VIEW_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(binderId);

        Log.i("BinderUtil", "generateViewToken: req={}", req);
        LoggerProvider.getInstance().sendRequest(req, (response, requestId) -> handleViewTokenResult(callback, response, requestId));
    }

    @NonNull
    private static UserBase resolvePeer(@NonNull UserBase user) {
        // Looks the user up among contacts first and then among directory members, returning the
        // first hit. Without a hit the user itself is returned, so the result is never null.
        SearchManager manager = SessionManager.getInstance().getPageManager();
        UserRelation relation = manager.findContact(user.getUserId());
        if (relation != null) {
            return relation;
        }

        ItemEntity member = manager.findDirectoryMember(user.getUserId());
        if (member != null) {
            return member;
        }
        return user;
    }

    private static BoardUser findLatestMemberBefore(long now, @NonNull List<BoardUser> list) {

        // Picks the member with the largest created timestamp strictly before now; on a tie the
        // first one found is kept. Example: timestamps 100, 300 and 500 with now = 400 give the
        // 300 member. An empty list, or one where every timestamp is at or after now, gives null.
        BoardUser latest = null;
        for (BoardUser user : list) {
            if (user.getCreatedTimestamp() >= now) {
                continue;
            }

            if (latest == null || latest.getCreatedTimestamp() < user.getCreatedTimestamp()) {
                latest = user;
            }
        }
        return latest;
    }

    public static BoardUser findFirstRemoteMember(Binder2 binder2) {
        // Searches current members first and then removed users kept with cover. It returns the
        // first admin-type user who is neither the current user nor the owner, or null if neither
        // list has one.
        for (BoardUser user : binder2.getMembers()) {
            if (user.isMyself() || user.isOwner()) {
                continue;
            }

            if (user.isAdminType()) {
                return user;
            }
        }
        for (BoardUser user : binder2.getRemovedUsersWithCover()) {
            if (user.isMyself() || user.isOwner()) {
                continue;
            }

            if (user.isAdminType()) {
                return user;
            }
        }
        return null;
    }

    /**
     * Puts members with special access ahead of the rest, then orders by ascending getSequence.
     * Example: a special member with sequence 5 sorts before a plain member with sequence 2, and
     * plain members with sequences 7 and 3 sort as 3 then 7.
     */
    private static final Comparator<BoardUser> MEMBER_ORDER = new Comparator<BoardUser>() {
        @Override
        public int compare(BoardUser lhs, BoardUser rhs) {
            // Members with special access come first
            if (lhs.isSpecialAccess() && !rhs.isSpecialAccess()) {
                return -1;
            } else if (!lhs.isSpecialAccess() && rhs.isSpecialAccess()) {
                return 1;
            }

            return Long.compare(lhs.getSequence(), rhs.getSequence());
        }
    };

    private static String buildMemberNames(List<BoardUser> members) {
        String memberNames = "";
        int size = members.size();

        // A one-member list is named only when that member is the current user. Any other single
        // member leaves the name empty, so it falls back to Group_Chat.
        if (size == 1) {
            BoardUser member1 = members.get(0);
            if (member1 != null && member1.isMyself()) {
                memberNames = UserNames.getGroupName(member1);
            }
        } else {
            // Sorts the given list in place with MEMBER_ORDER, which changes the caller's list
            // order. An empty list also reaches this branch and ends with the Group_Chat fallback.
            Collections.sort(members, MEMBER_ORDER);

            int index = 0;
            for (BoardUser user : members) {
                if (user == null || user.isOwner()) {
                    continue;
                }

                String userName = UserNames.getGroupName(user);
                if (!user.isTeamUser() && user.isMyself()) {
                    // 我自己不需要显示自己的名字
                    continue;
                }

                if (TextUtils.isEmpty(memberNames)) {
                    memberNames = String.format("%s", userName);
                } else {
                    memberNames = String.format("%s, %s", memberNames, userName);
                }
                // index counts only names actually appended, so owners, nulls and the skipped self
                // entry don't use up the three slots. Example: sorted members owner A, me, B, C,
                // D, E give "B, C, D".
                ++index;

                if (index >= 3) {
                    break;
                }
            }
        }

        // This fallback covers an empty list, a lone member who is not the current user, and a
        // list holding only the owner and the current user.
        if (TextUtils.isEmpty(memberNames)) {
            memberNames = AppContext.getString(R.string.Group_Chat);
        }

        return memberNames;
    }

    public static BoardUser getPeerMember(Binder2 binder2) {
        // Expects the binder to have an owner. When the current user is the owner, the peer is the
        // client member from BinderCache.findPrimaryMember; otherwise the owner is the peer.
        BoardUser user = binder2.getOwner();
        if (user.isMyself()) {
            return getClientMember(binder2);
        }
        return user;
    }

    public static BoardUser getClientMember(@NonNull Binder2 binder2) {
        return BinderCache.findPrimaryMember(binder2);
    }

    public static boolean isPlainDirect(@NonNull Binder2 binder2) {
        return BinderCache.isDirectChat(binder2);
    }

    /**
     * Binder展示的名称
     *
     * @return 名称
     */
    public static String getDisplayName(Binder2 binder2) {
        String name = "";
        Context context = AppContext.getContext();
        if (binder2 == null) {
            return name;
        }
        // ACD binders show the name of the routing channel's contact when one is found; otherwise
        // they fall through to the rules below. This return and the inbox returns skip the social
        // suffix added at the end.
        if (binder2.isAcd()) {
            BinderEntity supporter = ContactLookup.findContactById(binder2.getRoutingChannel());
            if (supporter != null) {
                return supporter.getName();
            }
        }

        // 如果是Inbox 表达形式为 <memberName>(inbox)
        if (binder2.isInbox()) {
            // Non-basic users see the session's group name. Basic users see the first remote admin
            // member as "<name> (inbox)", or fall through when there is none.
            UserBase myself = ProfileInteractorImpl.getInstance().getBinderInfo();
            boolean isBasic = myself != null && myself.isBasicType();
            if (!isBasic) {
                return SessionManager.getInstance().getSessionInfo().getGroup().getName();
            }

            BoardUser other = findFirstRemoteMember(binder2);

            if (other != null) {
                name = UserNames.getNameOrDefault(other);
                name = name + " (" + context.getString(R.string.inbox) + ")";
                return name;
            }
        }

        if (UserRelationManager.isRelationEnabled(binder2)) {
            UserBase other;
            // Local binders take the peer from the member list, others from getPeerOfConversation,
            // which can return null.
            if (binder2.isLocal()) {
                other = getPeerMember(binder2);
            } else {
                other = getPeerOfConversation(binder2);
            }

            if (other != null) {
                name = UserNames.getNameOrDefault(other);
            } else {
                //relation 异常 fallback
                other = binder2.getOwner();
                name = UserNames.getNameOrDefault(other);
            }

        } else if (isPlainDirect(binder2)) {
            BoardUser other = getPeerMember(binder2);
            UserBase actor = other != null ? other : ProfileInteractorImpl.getInstance().getBinderInfo();
            name = UserNames.getNameOrDefault(actor);
        } else {
            // Relation binders start from null, so the empty check below rebuilds their name from
            // members. Other binders keep their stored name unless it is empty, or is a default
            // title on a conversation.
            name = binder2.isRelation() ? null : binder2.getName();

            // be came from "Conversation" and "Chat" will be displayed by member name.
            boolean isDetailEqual = "Conversation".equalsIgnoreCase(name) ||
                "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
            // A conversation without a title of its own, or keeping a default title, is named by its members.
            if (TextUtils.isEmpty(name) || (binder2.isConversation() && isDetailEqual)) {
                name = buildMemberNames(binder2.getMembers());
            }
        }

        // Social types 10, 30 and 20 each append their localised label in parentheses; any other
        // value leaves the name unchanged.
        if (binder2.getSocialType() == 10) {
            name += " (" + context.getString(R.string.social_wechat) + ")";
        } else if (binder2.getSocialType() == 30) {
            name += " (" + context.getString(R.string.social_whatsapp) + ")";
        } else if ((binder2.getSocialType() == 20)) {
            name += " (" + context.getString(R.string.social_line) + ")";
        }

        return name;
    }

    public static String formatPhoneNumber(String phoneNumber) {
        // Strings of length 8, 9 or 10 are split into three space-separated groups: 8 as 3+3+2
        // ("12345678" becomes "123 456 78"), 9 as 3+3+3, and 10 as 3+4+3 ("0123456789" becomes
        // "012 3456 789"). Empty or null input gives "", and any other length comes back
        // unchanged.
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        } else if (phoneNumber.length() == 8) {
            //create countryText
            String countryText = phoneNumber.substring(0, 3);

            //create areaText
            String areaText = phoneNumber.substring(3, 6);

            //create zoneText
            String zoneText = phoneNumber.substring(6);

            // Groups are separated by single spaces
            return countryText + " " + areaText + " " + zoneText;
        } else if (phoneNumber.length() == 9) {
            //create countryText
            String countryText = phoneNumber.substring(0, 3);

            //create areaText
            String areaText = phoneNumber.substring(3, 6);

            //create zoneText
            String zoneText = phoneNumber.substring(6);

            // Groups are separated by single spaces
            return countryText + " " + areaText + " " + zoneText;
        } else if (phoneNumber.length() == 10) {
            //create countryText
            String countryText = phoneNumber.substring(0, 3);

            //create areaText
            String areaText = phoneNumber.substring(3, 7);

            //create zoneText
            String zoneText = phoneNumber.substring(7);

            // Groups are separated by single spaces
            return countryText + " " + areaText + " " + zoneText;
        } else {
            return phoneNumber;
        }
    }

    public static UserBase getPeerOfConversation(Binder2 binder2) {
        UserBase other;
        // Basic users get the peer from BinderCache.getRelationPeer. Others look for the last
        // history member who joined before the binder went inactive, falling back to the owner.
        // The result is replaced by the matching contact record when one exists, and null comes
        // back only when no candidate is found.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isBasicType()) {
            other = BinderCache.getRelationPeer(binder2);
        } else {
            if (binder2.isInactive()) {
                other = findLatestMemberBefore(binder2.getInactiveTime(), binder2.getHistoryMembers());
            } else {
                other = null;
            }

            if (other == null) {
                other = binder2.getOwner();
            }
        }

        if (other == null) {
            Log.w("BinderUtil", "Can not find peer from my relation conversation(id={})", binder2.getObjectId());
            return null;
        }

        UserRelation relation = SessionManager.getInstance().getPageManager().findContact(other.getUserId());
        return relation != null ? relation : other;
    }

    public static boolean isChannelEntity(@NonNull Binder2 binder2) {
        return binder2.getSocialType() != 0;
    }

    public static BoardUser findMemberOfBinderInbox(UserBinder binder) {
        return findFirstRemoteMember(binder.getBinder());
    }

    public static long getClientLastUpdateTime(@NonNull Binder2 binder2) {
        // Only relation-enabled or video-enabled binders report a time: the invited time of the
        // owner member found by UserRelationManager. Any other binder, or a missing owner member,
        // gives 0.
        if (UserRelationManager.isRelationEnabled(binder2) || isVideoChatEnabled(binder2)) {
            BoardUser client = UserRelationManager.findOwnerMember(binder2);
            if (client != null) {
                return client.getInvitedTime();
            }
        }
        return 0;
    }

    public static String getConversationTitle(BinderFeed binderFeed) {
        if (binderFeed == null) {
            return "";
        }
        String boardName = binderFeed.getBoardName();

        // be came from "Conversation" and "Chat" will be displayed by member name.
        boolean isDetailEqual = "Conversation".equalsIgnoreCase(boardName) ||
            "Chat".equalsIgnoreCase(boardName) || "New Chat".equalsIgnoreCase(boardName);
        Binder2 feedBinder = binderFeed.getViewTokenActor();
        // Unlike getDisplayName, any conversation with two or fewer members is also named by its
        // members. getViewTokenActor is expected to return a non-null binder.
        if (TextUtils.isEmpty(boardName) || (feedBinder.isConversation() &&
            (isDetailEqual || feedBinder.getMembersCount() <= 2))) {
            boardName = buildMemberNames(feedBinder.getMembers());
        }
        return boardName;
    }

    public static boolean isMeetOrVideo(Binder2 binder2) {
        // Null-safe. Relation binders qualify without the video-chat check.
        return binder2 != null && (binder2.isRelation() || isVideoChatEnabled(binder2));
    }

    public static boolean isPendingSocial(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        // Pending social means the start time is 0; null gives false. getRawActiveTime and
        // getBinderExpireTime switch to the actual start time in this case.
        return binder.getStartTime() == 0;
    }

    public static long getEffectiveModifyExpireTime(ChatConfig pcc) {
        // Returns 0 when audio is not allowed, before any configuration is read.
        if (!MeetFeatureConfig.isAudioAllowed()) {
            return 0L;
        }

        long defaultExpireTime = SessionManager.getInstance().getChatManager().getDefaultExpireTime();
        if (pcc != null) {
            long partConfigExpire = pcc.getModifyExpireTime();
            // A -1 on one side yields the other value, so -1 comes back only when both are -1;
            // otherwise the smaller value wins. Example: default 3,600,000 and config 600,000 give
            // 600,000, as do default -1 and config 600,000.
            if (defaultExpireTime == -1L) {
                return partConfigExpire;
            } else if (partConfigExpire == -1L) {
                return defaultExpireTime;
            }

            return Math.min(defaultExpireTime, partConfigExpire);
        }

        return defaultExpireTime;
    }

    public static long getEffectiveDeleteExpireTime(ChatConfig pcc) {
        // Same merge as getEffectiveModifyExpireTime, applied to getDeleteExpireTime and without
        // the audio check.
        long defaultExpireTime = SessionManager.getInstance().getChatManager().getDefaultExpireTime();
        if (pcc != null) {
            long partConfigExpire = pcc.getDeleteExpireTime();
            if (defaultExpireTime == -1L) {
                return partConfigExpire;
            } else if (partConfigExpire == -1L) {
                return defaultExpireTime;
            }

            return Math.min(defaultExpireTime, partConfigExpire);
        }

        return defaultExpireTime;
    }

    public static long getFileDeleteExpireTime(ChatConfig pcc) {
        // Same merge again, applied to getFileDeleteExpireTime.
        long defaultExpireTime = SessionManager.getInstance().getChatManager().getDefaultExpireTime();
        if (pcc != null) {
            long partConfigExpire = pcc.getFileDeleteExpireTime();
            if (defaultExpireTime == -1L) {
                return partConfigExpire;
            } else if (partConfigExpire == -1L) {
                return defaultExpireTime;
            }

            return Math.min(defaultExpireTime, partConfigExpire);
        }

        return defaultExpireTime;
    }

    public static boolean allMembersReady(@NonNull Binder2 binder2) {
        // Non-inbox binders give false. In an inbox only unregistered basic-type members block
        // readiness, so an empty member list gives true.
        if (!binder2.isInbox()) {
            return false;
        }

        for (BoardUser user : binder2.getMembers()) {
            if (user.isBasicType() && !user.isRegistered()) {
                return false;
            }
        }

        return true;
    }

    public static void downloadBinderResource(String binderId, String resourceId, Callback<String> callback) {
        // An empty or null binder id is logged, and the method returns without calling callback.
        if (TextUtils.isEmpty(binderId)) {
            Log.w("BinderUtil", "downloadBinderResource: invalid binder id");
            return;
        }

        ApiRequest request = new ApiRequest("DOWNLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(binderId);

        try {
            // Integer.valueOf throws for null or non-digit text. The exception is logged, and the
            // request is sent without a sequence.
            request.put("sequence", Integer.valueOf(resourceId));
        } catch (Exception e) {
            Log.e("BinderUtil", "sequence is non digital");
        }

        Log.d("BinderUtil", "downloadBinderResource: req={}", request);
        LoggerProvider.getInstance().sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse rsp, String responseId) {
                Log.d("BinderUtil", "downloadBinderResource: response={}", rsp);
                // On success the resource string is read from data.properties.resource. callback
                // may be null and is checked on both paths.
                if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (rsp.getData() != null && rsp.getData().getJSONObject("properties") != null) {
                        if (callback != null) {
                            callback.onCompleted(rsp.getData().getJSONObject("properties").getString("resource"));
                        }
                    }

                } else {
                    if (callback != null) {
                        callback.onError(rsp.getErrorCode(), rsp.getErrorMessage());
                    }
                }
            }
        });
    }

    public static boolean isOpenToAdd(Binder2 binder2) {
        // True unless the current user's member entry has special access or is an owner delegate.
        // A null binder or a missing member entry gives true.
        boolean isAdd = false, isDelegatedOwner = false;
        if (binder2 != null) {
            BoardUser owner = binder2.getMyMember();
            isAdd = owner != null && owner.isSpecialAccess();
            isDelegatedOwner = owner != null && owner.isOwnerDelegate();
        }
        return !isAdd && !isDelegatedOwner;
    }

    private static void handleViewTokenResult(Callback<String> callback, ApiResponse response, String rspId) {
        // A null callback drops the response. On success, view_token is read from the response
        // data.
        if (callback == null) {
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String token = response.getData().getString("view_token");
            callback.onCompleted(token);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    public static boolean canAddEntityMember(Binder2 binder2) {
        // The client delegate is cast to MEPClientDelegate, and its alert listener serves as a
        // ChatFilter. Adding is allowed (true) when there is no filter, the binder is null, or no
        // UserBinder is cached for the board id; otherwise the filter's test on a wrapped chat
        // decides.
        MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
        MeetEvents.ChatFilter predicate = delegate.getAlertListener();
        boolean result = true;

        if (predicate != null && binder2 != null) {
            Log.d("BinderUtil", "canAddUserInChat: callback to third-party");
            UserBinder binder = UserBinderUtils.getUserBinder(binder2.getBoardId());
            if (binder != null) {
                result = predicate.test(new MEPChatImpl(new ChatImpl(binder)));
            }
        }

        Log.d("BinderUtil", "canAddUserInChat: result={}", result);
        return result;
    }

    public static boolean canAddBinderMember(UserBinder binder) {
        MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
        MeetEvents.ChatFilter predicate = delegate.getAlertListener();
        boolean result = true;

        // Same as canAddEntityMember, but wraps the given UserBinder directly with no cache
        // lookup.
        if (predicate != null && binder != null) {
            Log.d("BinderUtil", "canAddUserInChat: callback to third-party");
            result = predicate.test(new MEPChatImpl(new ChatImpl(binder)));
        }

        Log.d("BinderUtil", "canAddUserInChat: result={}", result);
        return result;
    }

    public static boolean containsAllContacts(List<BoardUser> boardUsers, List<ContactInfo> newAddUsers) {
        // Either list being null counts as a match. Otherwise the lists match when every contact
        // is found among the board users, and every board user except the owner and the current
        // user is found among the contacts.
        if (boardUsers == null || newAddUsers == null) {
            return true;
        }

        for (ContactInfo info : newAddUsers) {
            if (!containsContactInfo(boardUsers, info)) {
                return false;
            }
        }

        for (BoardUser boardUser : boardUsers) {
            // myself, unless acting as a team user
            if (!boardUser.isTeamUser() && boardUser.isMyself()) {
                continue;
            }

            if (boardUser.isOwner()) {
                continue;
            }

            if (!containsMember(newAddUsers, boardUser)) {
                return false;
            }
        }
        return true;
    }

    public static boolean containsMember(List<ContactInfo> newAddUsers, BoardUser boardUser) {
        if (boardUser == null) {
            return false;
        }

        int size = newAddUsers.size();
        String boardUserEmail = boardUser.getEmail();
        // boardUserPhone holds the team id for team users and the user id for everyone else, and
        // it is compared with the contact's phone number.
        String boardUserPhone = boardUser.isTeamUser() ? boardUser.getTeam().getTeamId() : boardUser.getUserId();
        String boardUserId = boardUser.getId();
        for (int i = 0; i < size; i++) {
            ContactInfo entry = newAddUsers.get(i);
            if (entry == null) {
                continue;
            }

            String email = entry.getEmail();
            String phone = entry.getPhoneNumber();
            // The contact's id is read only when its item is an EntityBase; any other item gives
            // null, leaving only email and phone to compare.
            String id = entry.getItem() instanceof EntityBase ? ((EntityBase) entry.getItem()).getId() : null;
            // Only the first identifier both sides have is compared. When both have emails, a
            // mismatch moves on to the next entry without trying phone or id. Example: the same
            // phone with different emails gives no match for that entry.
            if (!TextUtils.isEmpty(boardUserEmail) && !TextUtils.isEmpty(email)) {
                if (TextUtils.equals(boardUserEmail, email)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(boardUserPhone) && !TextUtils.isEmpty(phone)) {
                if (TextUtils.equals(boardUserPhone, phone)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(boardUserId) && !TextUtils.isEmpty(id)) {
                if (TextUtils.equals(boardUserId, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsContactInfo(List<BoardUser> boardUsers, ContactInfo newAddUser) {
        if (newAddUser == null) {
            return false;
        }
        // Mirror of containsMember seen from the contact's side, with the same precedence: email
        // first, then phone, then id.
        int size = boardUsers.size();
        String email = newAddUser.getEmail();
        String phone = newAddUser.getPhoneNumber();
        String userId = newAddUser.getItem() instanceof EntityBase ? ((EntityBase) newAddUser.getItem()).getId() : null;
        for (int i = 0; i < size; i++) {
            BoardUser boardUser = boardUsers.get(i);
            if (boardUser == null) {
                continue;
            }
            String boardUserEmail = boardUser.getEmail();
            String boardUserPhone = boardUser.getUserId();
            boardUserPhone = boardUser.isTeamUser() ? boardUser.getTeam().getTeamId() : boardUserPhone;
            String boardUserId = boardUser.getId();
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(boardUserEmail)) {
                if (TextUtils.equals(email, boardUserEmail)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(boardUserPhone)) {
                if (TextUtils.equals(phone, boardUserPhone)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(boardUserId)) {
                if (TextUtils.equals(userId, boardUserId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsContact(List<BoardUser> members, UserBase targetUser) {
        // Compares user ids only. A null or empty list, or a null target, gives false.
        if (members == null || members.size() <= 0 || targetUser == null) {
            return false;
        }

        for (BoardUser member : members) {
            if (member.getUserId().equals(targetUser.getUserId())) {
                return true;
            }
        }
        return false;
    }

    public static int getChannelStatus(@NonNull Binder2 binder2) {
        // For channel binders, a missing user relation or a missing owner member gives -1, and a
        // deleted owner member gives 20. Member status 0 gives 0, and any other status gives 10.
        if (isChannelEntity(binder2)) {
            if (SessionManager.getInstance().getMeetingState().getUserRelation(binder2) == null) {
                return -1;
            }
            BoardUser member = UserRelationManager.findOwnerMember(binder2);
            if (member == null) {
                Log.w("BinderUtil", "Get channel[id={}] status failed, no client member", binder2.getObjectId());
                return -1;
            }
            if (member.isBoardUserDeleted()) {
                return 20;
            }
            if (member.getMemberStatus() == 0) {
                return 0;
            } else {
                return 10;
            }
        }

        // For other binders the relation status maps 200 to 0 and 100 to 10. Any other status, or
        // no relation, is logged and gives -1.
        UserRelation relation = SessionManager.getInstance().getMeetingState().getUserRelation(binder2);
        if (relation != null) {
            int status = relation.getRelationStatus();
            if (status == 200) {
                return 0;
            } else if (status == 100) {
                return 10;
            }
        }

        Log.w("BinderUtil", "Get channel[id={}] status failed, relation={}", binder2.getObjectId(), relation);
        return -1;
    }

    public static boolean isChannelBinder(@NonNull UserBinder binder) {
        return binder.getSocialType() != 0;
    }

    public static int getBinderChannelStatus(@NonNull UserBinder binder) {
        // Same mapping as getChannelStatus, using the UserBinder lookups getUserRelationForBinder
        // and findMemberForBinder.
        if (isChannelBinder(binder)) {
            if (SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder) == null) {
                return -1;
            }
            BoardUser client;
            client = UserRelationManager.findMemberForBinder(binder);
            if (client == null) {
                Log.w("BinderUtil", "Get channel[id={}] status failed, no client member", binder.getBoardId());
                return -1;
            }

            if (client.isBoardUserDeleted()) {
                return 20;
            }
            if (client.getMemberStatus() == 0) {
                return 0;
            } else {
                return 10;
            }
        }

        UserRelation relation = SessionManager.getInstance().getMeetingState().getUserRelationForBinder(binder);
        if (relation != null) {
            int status = relation.getRelationStatus();
            if (status == 200) {
                return 0;
            } else if (status == 100) {
                return 10;
            }
        }

        Log.w("BinderUtil", "Get channel[id={}] status failed, relation={}", binder.getBoardId(), relation);
        return -1;
    }

    public static BoardUser getClientMemberOfBinder(@NonNull UserBinder binder) {
        return BinderCache.findPrimaryMember(binder.getBinder());
    }

    public static BoardUser getPeerMemberOfBinder(UserBinder binder) {
        // Expects getMeetInfo to be non-null; it stands in for the owner that getPeerMember uses.
        BoardUser user = binder.getMeetInfo();
        if (user.isMyself()) {
            return getClientMemberOfBinder(binder);
        }
        return user;
    }

    public static String getBinderDisplayName(UserBinder binder) {
        String name = "";
        Context context = AppContext.getContext();
        if (binder == null) {
            return name;
        }
        // UserBinder twin of getDisplayName. It takes inbox members from findMemberOfBinderInbox
        // and peers from getPeerMemberOfBinder or getPeerOfBinderRelation.
        if (binder.isAcd()) {
            BinderEntity supporter = ContactLookup.findContactById(binder.getRoutingChannel());
            if (supporter != null) {
                return supporter.getName();
            }
        }

        // 如果是Inbox 表达形式为 <memberName>(inbox)
        if (binder.isInbox()) {
            UserBase myself = ProfileInteractorImpl.getInstance().getBinderInfo();
            boolean isBasic = myself != null && myself.isBasicType();
            if (!isBasic) {
                return SessionManager.getInstance().getSessionInfo().getGroup().getName();
            }

            BoardUser other = findMemberOfBinderInbox(binder);

            if (other != null) {
                name = UserNames.getNameOrDefault(other);
                name = name + " (" + context.getString(R.string.inbox) + ")";
                return name;
            }
        }

        if (UserRelationManager.isUserBinder(binder)) {
            UserBase other;
            if (binder.isLocal()) {
                other = getPeerMemberOfBinder(binder);
            } else {
                other = getPeerOfBinderRelation(binder);
            }

            if (other != null) {
                name = UserNames.getNameOrDefault(other);
            } else {
                //relation 异常 fallback
                other = binder.getMeetInfo();
                name = UserNames.getNameOrDefault(other);
            }

        } else if (isPlainDirectBinder(binder)) {
            BoardUser other = getPeerMemberOfBinder(binder);
            UserBase actor = other != null ? other : ProfileInteractorImpl.getInstance().getBinderInfo();
            name = UserNames.getNameOrDefault(actor);
        } else {
            // Conversation and relation binders start from an empty name, so they are always named
            // by members when the wrapped binder exists. Other binders are named by members when
            // their stored name is empty. Without a wrapped binder the empty name stays.
            name = binder.isConversation() || binder.isRelation() ?
                "" : binder.getName();

            // be came from "Conversation" and "Chat" will be displayed by member name.
            boolean isDetailEqual = "Conversation".equalsIgnoreCase(name) ||
                "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
            if ((TextUtils.isEmpty(name) || (binder.isConversation() && (isDetailEqual || binder.getTotalMembers() <= 2))) && binder.getBinder() != null) {
                name = buildMemberNames(binder.getBinder().getMembers());
            }
        }

        int socialType = binder.getSocialType();
        if (socialType == 10) {
            name += " (" + context.getString(R.string.social_wechat) + ")";
        } else if (socialType == 30) {
            name += " (" + context.getString(R.string.social_whatsapp) + ")";
        } else if (socialType == 20) {
            name += " (" + context.getString(R.string.social_line) + ")";
        }

        return name;
    }

    public static boolean isPlainDirectBinder(@NonNull UserBinder binder) {
        return BinderCache.isDirectChatBinder(binder);
    }

    /**
     * The name ChatPresenter, ConversationSettingsFragment and ConversationSettingsPresenter use for
     * isPlainDirectBinder (a 1:1 chat: peer avatar as cover, direct call allowed).
     */
    public static boolean isMeetActive(@NonNull UserBinder binder) {
        return isPlainDirectBinder(binder);
    }

    public static UserBase getPeerOfBinderRelation(UserBinder binder) {
        UserBase other;
        // UserBinder twin of getPeerOfConversation. History members come from the wrapped binder,
        // and getMeetInfo is the fallback in place of the owner.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isBasicType()) {
            other = BinderCache.getRelationPeer(binder.getBinder());
        } else {
            if (binder.isInactive()) {
                other = findLatestMemberBefore(binder.getInactiveTime(), binder.getBinder().getHistoryMembers());
            } else {
                other = null;
            }

            if (other == null) {
                other = binder.getMeetInfo();
            }
        }

        if (other == null) {
            Log.w("BinderUtil", "Can not find peer from my relation conversation(id={})", binder.getObjectId());
            return null;
        }

        UserRelation conversation = SessionManager.getInstance().getPageManager().findContact(other.getUserId());
        return conversation != null ? conversation : other;
    }

    public static long getBinderMessageSortTime(UserBinder binder) {
        long lastUpdateTime = 0L;
        // Meets sort by their actual start once started, and by creation time before that. Other
        // binders use the last feed time, then the wrapped binder's update time, then the
        // UserBinder's own update time. Each fallback is taken only when the previous value is 0
        // or negative.
        if (binder.isMeet()) {
            lastUpdateTime = binder.isMeetStarted() ? binder.getMeetStartedTime() : binder.getCreatedTime();
        } else {
            lastUpdateTime = binder.getLastFeedTime();
            if (lastUpdateTime <= 0) {
                lastUpdateTime = binder.getBinder().getUpdatedTime();
                if (lastUpdateTime <= 0) {
                    lastUpdateTime = binder.getUpdatedTime();
                }
            }
        }
        return lastUpdateTime;
    }

    public static boolean isBinderSelfSignable(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        // The conditions of isPendingDirectBinder limited to owners, which is also what
        // isInvitedDirect checks.
        return binder.isOwner() && !binder.isMeetStarted() && !binder.isCancelled() && isNotExpired(binder);
    }

    public static boolean isMeetOrVideoBinder(UserBinder binder) {
        return binder != null && (binder.isRelation() || isVideoChatEnabledBinder(binder));
    }

    public static String getMeetTitle(@NonNull Binder2 binder2) {
        String title;
        Context context = AppContext.getContext();
        UserBase myself = ProfileInteractorImpl.getInstance().getBinderInfo();
        // For relation and channel binders the title is the owner's first name, "+", and the first
        // admin-type member's first name, e.g. "Ann+Bob". With no admin-type member the title ends
        // in "+". The result fills the _Meet string.
        if (binder2.isRelation() || isChannelEntity(binder2)) {
            title = binder2.getOwner().getFirstName() + "+";
            for (BoardUser mem : binder2.getMembers()) {
                if (mem.isAdminType()) {
                    title += mem.getFirstName();
                    break;
                }
            }
            return context.getString(R.string._Meet, title);
        }
        if (binder2.isConversation()) {
            UserBase other = binder2.getOwner();
            UserBase actor = getClientMember(binder2);
            // An admin-type client member, or an owner who is the current user, puts the owner's
            // name first; otherwise the client member's name leads. Example: owner Ann (the
            // current user) and non-admin client Bob give "Ann+Bob".
            if (actor.isAdminType()) {
                title = other.getFirstName() + "+" + actor.getFirstName();
            } else if (other.isMyself()) {
                title = other.getFirstName() + "+" + actor.getFirstName();
            } else {
                title = actor.getFirstName() + "+" + other.getFirstName();
            }
            return context.getString(R.string._Meet, title);
        } else {
            // Inboxes are titled with the current user's first name; other binders get their
            // getDisplayName through x_Meet.
            if (!binder2.isInbox()) {
                title = context.getString(R.string.x_Meet, getDisplayName(binder2));
            } else {
                title = context.getString(R.string._Meet, myself.getFirstName());
            }
        }
        return title;
    }

    public static String getBinderMeetTitle(@NonNull UserBinder binder) {
        String title;
        Context context = AppContext.getContext();
        UserBase myself = ProfileInteractorImpl.getInstance().getBinderInfo();
        // Same rules as getMeetTitle, with getMeetInfo as the owner and members taken from the
        // wrapped binder.
        if (binder.isRelation() || isChannelBinder(binder)) {
            title = binder.getMeetInfo().getFirstName() + "+";
            for (BoardUser mem : binder.getBinder().getMembers()) {
                if (mem.isAdminType()) {
                    title += mem.getFirstName();
                    break;
                }
            }
            return context.getString(R.string._Meet, title);
        }
        if (binder.isConversation()) {
            UserBase other = binder.getMeetInfo();
            UserBase actor = getClientMemberOfBinder(binder);
            if (actor.isAdminType()) {
                title = other.getFirstName() + "+" + actor.getFirstName();
            } else if (other.isMyself()) {
                title = other.getFirstName() + "+" + actor.getFirstName();
            } else {
                title = actor.getFirstName() + "+" + other.getFirstName();
            }
            return context.getString(R.string._Meet, title);
        } else {
            if (!binder.isInbox()) {
                title = context.getString(R.string.x_Meet, getBinderDisplayName(binder));
            } else {
                title = context.getString(R.string._Meet, myself.getFirstName());
            }
        }
        return title;
    }

    public static String getRecurrenceText(RepeatEntity repeatEntity) {
        String text = "";
        if (repeatEntity != null) {
            // Frequency 1 is daily, or every N days when the interval is above 1. Frequencies 2
            // and 3 list the selected days with the brackets of their toString removed. Weekly
            // uses the interval the same way, and monthly ignores it. Null, any other frequency,
            // or no selected days give an empty string.
            if (repeatEntity.getFreqType() == 1) {
                int interval = repeatEntity.getInterval();
                if (interval <= 1) {
                    text = AppContext.getString(R.string.Msg_meet_recurring_daily);
                } else {
                    text = AppContext.getFormattedString(R.string.Msg_meet_recurring_number_days, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
                String repeatDays = repeatEntity.getSelectDays().toString();
                repeatDays = repeatDays.substring(1, repeatDays.length() - 1);
                repeatDays = repeatDays.replaceAll(",", ", ");

                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            text = AppContext.getFormattedString(R.string.Msg_meet_recurring_weekly_days, repeatDays);
                        } else {
                            text = AppContext.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days, String.valueOf(repeatEntity.getInterval()), repeatDays);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        text = AppContext.getFormattedString(R.string.Msg_meet_recurring_monthly, repeatDays);
                    }
                }
            }
        }
        return text;
    }

    public static String getRecurrenceFlowText(RepeatEntity repeatEntity) {
        // Same branches as getRecurrenceText, using the _flow variants of each string.
        String text = "";
        if (repeatEntity != null) {
            if (repeatEntity.getFreqType() == 1) {
                int interval = repeatEntity.getInterval();
                if (interval <= 1) {
                    text = AppContext.getString(R.string.Msg_meet_recurring_daily_flow);
                } else {
                    text = AppContext.getFormattedString(R.string.Msg_meet_recurring_number_days_flow, repeatEntity.getInterval());
                }
            } else if (repeatEntity.getFreqType() == 2 || repeatEntity.getFreqType() == 3) {
                String repeatDays = repeatEntity.getSelectDays().toString();
                repeatDays = repeatDays.substring(1, repeatDays.length() - 1);
                repeatDays = repeatDays.replaceAll(",", ", ");

                if (repeatEntity.getSelectDays().size() > 0) {
                    if (repeatEntity.getFreqType() == 2) {
                        if (repeatEntity.getInterval() <= 1) {
                            text = AppContext.getFormattedString(R.string.Msg_meet_recurring_weekly_days_flow, repeatDays);
                        } else {
                            text = AppContext.getFormattedString(R.string.Msg_meet_recurring_number_weeks_days_flow, String.valueOf(repeatEntity.getInterval()), repeatDays);
                        }
                    } else if (repeatEntity.getFreqType() == 3) {
                        text = AppContext.getFormattedString(R.string.Msg_meet_recurring_monthly_flow, repeatDays);
                    }
                }
            }
        }
        return text;
    }

    public static boolean canRenew(UserBinder binder) {
        // Renewal needs a binder that is not cancelled and has a positive start time.
        if (binder == null || binder.isCancelled()) {
            return false;
        }

        long startTime = binder.getStartTime();
        if (startTime <= 0) {
            return false;
        }

        int accessPermission = binder.getAccessPermission(true);
        // Because && binds tighter than ||, this reads (join status 10 and permission 0) or
        // permission 30. Either case renews only while the binder is not expired.
        if (binder.getJoinStatus() == 10 && accessPermission == 0
            || accessPermission == 30) {
            return isNotExpired(binder);
        }

        return false;
    }

    public static long getBinderExpireTime(UserBinder binder) {
        long time;
        // For a live binder, expiry is one hour after the actual start when there is no start
        // time, and the scheduled end otherwise. For an expired binder it is the actual end,
        // falling back to the scheduled end. Any 0 still left becomes the actual start plus
        // 3,600,000 ms. Example: an expired, unscheduled binder that never ended, started at T,
        // gives T plus one hour.
        if (isNotExpired(binder)) {
            if (isPendingSocial(binder)) {
                time = binder.getMeetStartedTime() + 60 * 60 * 1000;
            } else {
                time = binder.getEndTime();
            }
        } else {
            time = binder.getMeetEndedTime();
            if (time == 0) {
                time = binder.getEndTime();
            }
        }
        if (time == 0) {
            time = binder.getMeetStartedTime() + 60 * 60 * 1000;
        }

        return time;
    }

    public static boolean hasPendingInvitation(UserBinder binder) {
        // True when either the owner-side or the member-side pending-invitation rule holds.
        return isInvitedDirect(binder) || needsInvitation(binder);
    }

    public static boolean isSameBoard(UserBinder binder, UserBinder other) {
        // Identical references match. Otherwise both board ids must be non-empty and equal, so two
        // binders without board ids never match.
        if (other != null && binder != null) {
            if (binder == other) {
                return true;
            }
            if (!TextUtils.isEmpty(binder.getBoardId()) && !TextUtils.isEmpty(other.getBoardId())) {
                return binder.getBoardId().equals(other.getBoardId());
            }
        }
        return false;
    }

    public static boolean isSameBinder(UserBinder binder, UserBinder other) {
        if (other != null && binder != null) {
            if (binder == other) {
                return true;
            }
            // Both getId and getObjectId must be equal; getId is expected to be non-null.
            return binder.getId().equals(other.getId()) && binder.getObjectId().equals(other.getObjectId());
        }
        return false;
    }

    // The helpers above under the names callers use.

    public static long getActiveTime(UserBinder binder) {
        // Forwards to getBinderActiveTimeValue, which in turn returns getRawActiveTime.
        return getBinderActiveTimeValue(binder);
    }

    public static long getSortTime(UserBinder binder) {
        return getBinderMessageSortTime(binder);
    }

    public static UserBase getPeerOfBinder(UserBinder binder) {
        return getPeerOfBinderRelation(binder);
    }

    public static boolean isSameBinderById(UserBinder binder, UserBinder other) {
        return isSameBinder(binder, other);
    }

    public static BoardUser findPeerMemberOfBinder(UserBinder binder) {
        return getPeerMemberOfBinder(binder);
    }

    public static boolean isBinderBlocked(Binder2 binder) {
        // Same result as isUnavailable, including false for null.
        return isUnavailable(binder);
    }

    public static boolean canJoinMeet(UserBinder binder, boolean hasCover, boolean isBuildIn) {
        // Same checks and time window as canOpenMeet.
        return canOpenMeet(binder, hasCover, isBuildIn);
    }

    public static boolean isSocialBinder(Binder2 binder) {
        // True for a social channel with status 10 or 20.
        return hasSocialChannel(binder);
    }

    /**
     * Binder2 form of hasActiveMemberInList (same check as isMeetBinder).
     */
    public static boolean hasActiveMember(Binder2 binder) {
        return isMeetBinder(binder);
    }

    /**
     * Adding files to the binder asks for confirmation (UiUtils.confirmSaveFiles) when others see
     * them: the binder has more members than the current user. No binder, no confirmation.
     */
    public static boolean needsSaveConfirm(UserBinder binder) {
        return binder != null && binder.getTotalMembers() > 1;
    }

    public static boolean isRecurringMeet(UserBinder binder) {
        // Null-safe form of UserBinder.isRecurringMeet.
        return binder != null && binder.isRecurringMeet();
    }

    public static boolean hasNoSchedule(UserBinder binder) {
        // A null binder, or a scheduled start of 0 or less, counts as no schedule.
        return binder == null || binder.getScheduledStartTime() <= 0;
    }

    public static long getMeetStartTime(UserBinder binder) {
        return binder.getScheduledStartTime();
    }

    public static long getMeetEndTime(UserBinder binder) {
        return binder.getScheduledEndTime();
    }

    /**
     * Reads getScheduledStartTime, which is a different getter from the binder.getStartTime used
     * by the meet checks above.
     */
    public static long getStartTime(UserBinder binder) {
        return binder.getScheduledStartTime();
    }

    public static long getEndTime(UserBinder binder) {
        return binder.getScheduledEndTime();
    }

    /**
     * The scheduled start, or for an unscheduled binder the time it became active.
     */
    public static long getBinderStartTime(UserBinder binder) {
        long start = binder.getScheduledStartTime();
        // Example: a scheduled start of 0 falls back to getRawActiveTime, which for a live binder
        // without a start time gives the actual start time.
        return start > 0 ? start : getRawActiveTime(binder);
    }
}
