/*
 * Picks and loads the picture an MXCoverView shows for users, teams, binders, entities and the
 * organization. It chooses between a single avatar, a group of up to four faces, a workflow flow
 * cover and a bundled drawable. Each public show method looks at the object, selects a case,
 * creates one loader task and calls its loadCover. Every task first writes its cache key into the
 * view's tag. When a download completes later, the task redraws only if the tag still matches, so
 * a view rebound to another item is not overwritten by an older request. While a download is
 * pending a task draws a placeholder, and it draws itself again from the completion callback.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.model.BinderEntity;
import app.binder.model.BoardUser;
import app.binder.model.Group2;
import app.binder.model.TeamGroup;

import app.board.SessionManager;
import app.board.UserRelationManager;

import app.board.helpers.NameUtils;

import app.callback.BrandingSettings;
import app.callback.BrandingSettingsImpl;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import config.AppConfig;

import app.util.BinderUtil2;
import app.util.ContactLookup;
import app.util.UserAvatarUtil;

import core.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Loads avatars and covers into {@link MXCoverView}.
 */
public final class CoverHelper {
    /**
     * Tag passed to Log.d when a download fails in CoverLoadTask.onError.
     */
    private static final String TAG = "e";

    /**
     * Orders members by creation time, oldest first. Member lists are sorted with it before group
     * faces are picked, so the same members come out in the same order each time.
     */
    private static final Comparator<BoardUser> ORDER = (first, second) ->
            compareByTime(first, second);

    private static int compareByTime(BoardUser me1, BoardUser me2) {
        // Long.compare avoids the overflow that subtracting two long times and casting the result
        // to int could produce.
        return Long.compare(me1.getCreatedTime(), me2.getCreatedTime());
    }

    public static void showAvatarUri(@NonNull MXCoverView view, @Nullable Uri uri) {
        int resId;
        MXCoverView.CoverItemBuilder itemBuilder = new MXCoverView.CoverItemBuilder();
        // A null uri falls back to the bundled default avatar; otherwise the uri is shown as
        // given. Both branches end in one showSingleItem call with no indicator, no placeholder
        // and no circle.
        if (uri == null) {
            resId = R.drawable.user_default_avatar2;
            itemBuilder.setResId(resId);
        } else {
            itemBuilder.setUri(uri);
        }
        view.showSingleItem(itemBuilder.build(), 0, 0, false);
    }

    public static void showUserCover(@NonNull MXCoverView view, @NonNull UserBase user, boolean showPresence) {
        // With showPresence the same user is passed as the presence source, so its own status
        // picks the indicator. Otherwise null is passed and no indicator resource is looked up.
        new SingleAvatarTask(user, view, showPresence ? user : null).loadCover();
    }

    public static void showUserPlaceholder(@NonNull MXCoverView view, @NonNull UserBase user) {
        // Requests size 4. resolveRole keeps 4 (the 4x picture) only for the signed-in user and
        // turns it into 1 (the plain picture) for anyone else.
        new SingleAvatarTask(view, user, 4).loadCover();
    }

    public static void showBinderAvatar(@NonNull MXCoverView view, @NonNull UserBinder binder) {
        // Delegates with a null presence user, so the resulting cover never looks up a presence
        // indicator.
        showBinderCover(view, binder, null);
    }

    public static void showTeamCover(@NonNull MXCoverView view, String teamId) {
        char c;
        // Only the last character of the team id matters. A null or empty id becomes char 0, which
        // picks ic_team_10.
        if (!TextUtils.isEmpty(teamId)) {
            c = teamId.charAt(teamId.length() - 1);
        } else {
            c = 0;
        }
        MXCoverView.CoverItemBuilder roundItemBuilder = new MXCoverView.CoverItemBuilder();
        // The char code modulo 10 picks one of ten icons. For an id ending in '7' the code is 55,
        // and 55 % 10 is 5, so ic_team_5 is shown. Because char is unsigned, the remainder is
        // always 0 to 9 and one case always matches.
        switch (c % 10) {
            case 0:
                roundItemBuilder.setResId(R.drawable.ic_team_10);
                break;
            case 1:
                roundItemBuilder.setResId(R.drawable.ic_team_1);
                break;
            case 2:
                roundItemBuilder.setResId(R.drawable.ic_team_2);
                break;
            case 3:
                roundItemBuilder.setResId(R.drawable.ic_team_3);
                break;
            case 4:
                roundItemBuilder.setResId(R.drawable.ic_team_4);
                break;
            case 5:
                roundItemBuilder.setResId(R.drawable.ic_team_5);
                break;
            case 6:
                roundItemBuilder.setResId(R.drawable.ic_team_6);
                break;
            case 7:
                roundItemBuilder.setResId(R.drawable.ic_team_7);
                break;
            case 8:
                roundItemBuilder.setResId(R.drawable.ic_team_8);
                break;
            case 9:
                roundItemBuilder.setResId(R.drawable.ic_team_9);
                break;
        }
        // Setting the tag to the team id makes any earlier task on this view, whose key differs,
        // skip its redraw when its download completes.
        view.setTag(teamId);
        view.showSingleItem(roundItemBuilder.build(), 0, 0, false);
    }

    public static void showTeam(@NonNull MXCoverView view, @NonNull BoardUser user) {
        // Reuses the icon choice of showTeamCover, keyed by the user's team id; showTeamInfo does
        // the same with the team's id.
        showTeamCover(view, user.getTeamId());
    }

    public static void showTeamInfo(@NonNull MXCoverView view, @NonNull TeamGroup team) {
        showTeamCover(view, team.getTeamId());
    }

    public static void showBinderCover(@NonNull MXCoverView view, @NonNull UserBinder binder, UserBase presenceUser) {
        // Meet binders return without drawing, leaving whatever the view showed before.
        if (binder.isMeet()) {
            return;
        }
        // Binders of board type 100 or 200 that carry a workflow get the flow cover. It is built
        // unstyled here, so no stroke, progress bar or badge is added.
        if ((binder.isBoardType100() || binder.isBoardType200()) && binder.getWorkflow() != null) {
            new StyledBinderCoverTask(view, binder).loadCover();
            return;
        }
        // The order of the branches matters. ACD binders get the connect cover even when a cover
        // image exists, and a binder's own cover beats the peer avatar of a local or direct
        // binder.
        if (binder.isAcd()) {
            new ConnectCoverTask(binder, view, presenceUser).loadCover();
        } else if (binder.hasCover()) {
            new BinderCoverTask(binder, view, presenceUser).loadCover();
        } else if (binder.isLocal() || BinderUtil2.isPlainDirectBinder(binder)) {
            // For a local or direct binder the peer's avatar is shown. When no peer is found, the
            // signed-in user's own info is used in its place.
            UserBase peer = BinderUtil2.getPeerOfBinder(binder);
            if (peer == null) {
                peer = ProfileInteractorImpl.getInstance().getBinderInfo();
            }
            new SingleAvatarTask(peer, view, presenceUser).loadCover();
        } else if (binder.isInbox()) {
            // Only a basic-type signed-in user sees member faces in the inbox. A null user or a
            // non-basic one gets the organization logo drawn as a circle.
            UserBase currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
            if (!(currentUser != null && currentUser.isBasicType())) {
                showOrgCover(view, true);
                return;
            }
            // A peer member found in the inbox binder is shown with the inbox drawable as its
            // placeholder and without a presence indicator.
            BoardUser member = BinderUtil2.findPeerMemberOfBinder(binder);
            if (member != null) {
                new SingleAvatarTask(member, view, R.drawable.ic_inbox).loadCover();
                return;
            }
            // Zero means the binder has no social icon. A nonzero value is used as the placeholder
            // drawable of the avatar or group.
            int socialRes = socialIcon(binder.getSocialType());
            if (UserRelationManager.isUserBinder(binder)) {
                UserBase relationPeer = BinderUtil2.getPeerOfBinderRelation(binder);
                if (relationPeer != null) {
                    // Find the target user, try to load user's picture.
                    if (presenceUser != null || socialRes == 0) {
                        // With a presence user, or when there is no social icon, the peer is shown
                        // with that presence indicator. Otherwise the social icon becomes the
                        // placeholder and no indicator is drawn.
                        new SingleAvatarTask(relationPeer, view, presenceUser).loadCover();
                    } else {
                        new SingleAvatarTask(relationPeer, view, socialRes).loadCover();
                    }
                    return;
                }
            }
            // Reached when the binder is not a user-relation binder or no relation peer was found.
            // The list returned by getUsers is sorted in place by creation time, then at most four
            // faces are picked, with the signed-in user placed last.
            List members = binder.getMemberInfo().getUsers(true);
            Collections.sort(members, ORDER);
            GroupCoverTask.ofUsers(view, pickFourUsers(members), socialRes).loadCover();
        } else {
            // Every other binder without a cover follows the same relation-peer and member-group
            // logic as the inbox case.
            int socialRes = socialIcon(binder.getSocialType());
            if (UserRelationManager.isUserBinder(binder)) {
                UserBase relationPeer = BinderUtil2.getPeerOfBinderRelation(binder);
                if (relationPeer != null) {
                    // Find the target user, try to load user's picture.
                    if (presenceUser != null || socialRes == 0) {
                        new SingleAvatarTask(relationPeer, view, presenceUser).loadCover();
                    } else {
                        new SingleAvatarTask(relationPeer, view, socialRes).loadCover();
                    }
                    return;
                }
            }
            List members = binder.getMemberInfo().getUsers(true);
            Collections.sort(members, ORDER);
            GroupCoverTask.ofUsers(view, pickFourUsers(members), socialRes).loadCover();
        }
    }

    public static void showThreeUsers(@NonNull MXCoverView view, @NonNull List<? extends UserBase> users) {
        // The overflow count uses the full size while only the first three users are drawn. With
        // five users the extra item reads "+2", and with maxShown 99 a remainder above 99 reads
        // "99+".
        int size = users.size();
        GroupCoverTask.ofGroupUsers(view, size > 3 ? users.subList(0, 3) : users, size, true, 99).loadCover();
    }

    public static void showTwoUsers(@NonNull MXCoverView view, @NonNull List<? extends UserBase> users) {
        // Only two faces are drawn. With seven users the remaining five appear as "+5".
        int size = users.size();
        GroupCoverTask.ofGroupUsers(view, size > 2 ? users.subList(0, 2) : users, size, true, 99).loadCover();
    }

    public static void showBinderGroup(@NonNull MXCoverView view, @NonNull UserBinder binder, boolean showOverflow) {
        // Unlike showBinderCover there is no ACD or workflow branch here, but a binder's own cover
        // still comes first.
        if (binder.isMeet()) {
            return;
        }
        if (binder.hasCover()) {
            new BinderCoverTask(binder, view, null).loadCover();
        } else if (binder.isLocal() || BinderUtil2.isPlainDirectBinder(binder)) {
            UserBase peer = BinderUtil2.getPeerOfBinder(binder);
            if (peer == null) {
                peer = ProfileInteractorImpl.getInstance().getBinderInfo();
            }
            new SingleAvatarTask(peer, view, null).loadCover();
        } else {
            if (UserRelationManager.isUserBinder(binder)) {
                UserBase relationPeer = BinderUtil2.getPeerOfBinderRelation(binder);
                if (relationPeer != null) {
                    // The relation peer gets the social icon as its placeholder when one exists.
                    // Otherwise it is shown with neither an indicator nor a placeholder.
                    int socialRes = socialIcon(binder.getSocialType());
                    if (socialRes != 0) {
                        new SingleAvatarTask(relationPeer, view, socialRes).loadCover();
                    } else {
                        new SingleAvatarTask(relationPeer, view, null).loadCover();
                    }
                    return;
                }
            }
            // At most three faces are drawn, picked by pickUsers, while total is the full member
            // count including the signed-in user. With ten members and three faces the extra item
            // reads "+7"; with fifteen members the remainder 12 exceeds 9 and reads "9+".
            List members = binder.getMemberInfo().getUsers(true);
            Collections.sort(members, ORDER);
            GroupCoverTask.ofGroupUsers(view, pickUsers(members), members.size(), showOverflow, 9).loadCover();
        }
    }

    /**
     * Try to show the cover image of binder, if no binder, show a default.
     */
    public static void showBinderOrDefault(@NonNull MXCoverView view, @Nullable UserBinder binder) {
        // A non-null binder always goes through the flow-cover task, whatever its type. That task
        // draws the default flow drawable itself when the binder has no cover.
        if (binder != null) {
            new StyledBinderCoverTask(view, binder).loadCover();
        } else {
            // With no binder there is nothing to key on, so the default flow cover is shown
            // directly and the tag is left as it was.
            view.showFlow(new MXCoverView.FlowCoverSpec(null, R.drawable.ic_flow_cover_default));
        }
    }

    /**
     * Show up to three resource images.
     */
    public static void showResourceIcons(@NonNull MXCoverView view, @DrawableRes @NonNull int[] resIds) {
        // An empty array leaves the view unchanged.
        if (resIds.length == 0) {
            return;
        }
        // Only the first three ids are used. With five ids, items holds the drawables at indexes 0
        // to 2.
        int min = Math.min(3, resIds.length);
        List<MXCoverView.CoverItem> items = new ArrayList<>(min);
        for (int i = 0; i < min; i++) {
            MXCoverView.CoverItemBuilder itemBuilder = new MXCoverView.CoverItemBuilder();
            itemBuilder.setResId(resIds[i]);
            items.add(itemBuilder.build());
        }
        // A single icon uses the single-item layout. Two or three icons go to setItems with
        // placeholder 0.
        if (min == 1) {
            view.showSingleItem(items.get(0), 0, 0, false);
        } else {
            view.setItems(items, 0);
        }
    }

    public static void showOrgCover(@NonNull MXCoverView view, boolean circle) {
        // The circle flag is stored as isCircle on the task and passed unchanged to
        // showSingleItem.
        new OrgCoverTask(view, circle).loadCover();
    }

    public static void showStyledBinder(@NonNull MXCoverView view, @NonNull UserBinder binder) {
        // The true flag turns on applyStyle, which adds the state-colored stroke and then either a
        // progress bar or a state badge.
        new StyledBinderCoverTask(view, binder, true).loadCover();
    }

    public static void showGroupCover(@NonNull MXCoverView view, @NonNull List<UserBase> users) {
        // Draws up to three users with no placeholder. The task is not grouped, so no overflow
        // item is added even when more users exist.
        GroupCoverTask.ofUsers(view, users.size() > 3 ? users.subList(0, 3) : users, 0).loadCover();
    }

    private static List<UserBase> pickUsers(List<? extends UserBase> list) {
        // Collects up to three members other than the signed-in user, in list order. The signed-in
        // user is appended only if fewer than three others were found. For [me, A, B] the result
        // is [A, B, me]; for [me, A, B, C, D] it is [A, B, C].
        List<UserBase> picked = new ArrayList<>(3);
        UserBase user = null;
        for (UserBase next : list) {
            // If several entries report isMyself, the last one seen before the loop stops is kept.
            if (next.isMyself()) {
                user = next;
            } else {
                picked.add(next);
                if (picked.size() == 3) {
                    break;
                }
            }
        }
        if (picked.size() < 3 && user != null) {
            picked.add(user);
        }
        return picked;
    }

    private static List<UserBase> pickFourUsers(List<? extends UserBase> list) {
        // Same selection as pickUsers but with a limit of four faces. For [A, me, B, C] the result
        // is [A, B, C, me].
        List<UserBase> picked = new ArrayList<>(3);
        UserBase user = null;
        for (UserBase next : list) {
            if (next.isMyself()) {
                user = next;
            } else {
                picked.add(next);
                if (picked.size() == 4) {
                    break;
                }
            }
        }
        if (picked.size() < 4 && user != null) {
            picked.add(user);
        }
        return picked;
    }

    /**
     * Maps a workflow status to the stroke color of the flow cover. Statuses 20 and 30 have their
     * own colors. Any other status, including 10, which is used when no workflow exists, takes the
     * last pair. Each case has a separate dark-mode color.
     */
    @ColorInt
    private static int stateColor(int status, boolean darkMode) {
        switch (status) {
            case 20:
                return Color.parseColor(darkMode ? "#2EB881" : "#2F7959");
            case 30:
                return Color.parseColor(darkMode ? "#52787880" : "#1F767680");
            default:
                return Color.parseColor(darkMode ? "#52787880" : "#29787880");
        }
    }

    /**
     * Only status 20 gets the completed badge. Every other status, including 30, gets the
     * cancelled badge, each in a light or dark variant. applyStyle reaches this only for statuses
     * other than 10.
     */
    @DrawableRes
    private static int stateBadge(int status, boolean darkMode) {
        return status != 20 ? darkMode ? R.drawable.ic_flow_badge_cancelled_dark :
                R.drawable.ic_flow_badge_cancelled : darkMode ?
                R.drawable.ic_flow_badge_completed_dark : R.drawable.ic_flow_badge_completed;
    }

    /**
     * Builds a rectangle with 6dp corners filled with the theme's colorPrimary. If that attribute
     * cannot be resolved, the fill is 0, which is fully transparent. OrgCoverTask uses it as the
     * background behind the organization initial.
     */
    public static Drawable createPrimaryRoundedBackground(@NonNull Group2 group) {
        Context context = AppContext.getContext();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(MaterialColors.getColor(context, R.attr.colorPrimary, 0));

        float radius = DimenUtil.dpToPx(context, 6.0f);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    @DrawableRes
    private static int presenceIndicator(int presenceStatus) {
        // Statuses -1, 300 and 400 map to the offline dot, 100 to available and 200 to busy. Any
        // other value returns 0, and callers pass that through as the indicator resource.
        if (presenceStatus == -1) {
            return R.drawable.ic_presence_offline_indicator;
        }
        switch (presenceStatus) {
            case 100:
                return R.drawable.ic_presence_available_indicator;
            case 200:
                return R.drawable.ic_presence_busy_indicator;
            case 300:
            case 400:
                return R.drawable.ic_presence_offline_indicator;
            default:
                return 0;
        }
    }

    @DrawableRes
    private static int socialIcon(int socialType) {
        // Maps a social type to a drawable: 10, 20 and 30 each have an icon. Any other type
        // returns 0, which callers treat as having no social icon.
        if (socialType == 10) {
            return R.drawable.ic_social_wechat;
        }
        if (socialType == 20) {
            return R.drawable.ic_social_line;
        }
        if (socialType != 30) {
            return 0;
        }
        return R.drawable.ic_social_whatsapp;
    }

    /**
     * Decides which picture size SingleAvatarTask reads and loads. A null request means 4. The
     * signed-in user, matched on object id against user id and on id against id, keeps the
     * requested value. Anyone else gets 1 when 4 was requested and 2 otherwise.
     */
    private static int resolveRole(@NonNull UserBase user, Integer num) {
        if (num == null) {
            return 4;
        }
        EntityBase currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
        boolean isCurrentUser = currentUser != null
                && Objects.equals(currentUser.getObjectId(), user.getUserId())
                && Objects.equals(currentUser.getId(), user.getId());
        if (isCurrentUser) {
            return num;
        }
        if (num == 4) {
            return 1;
        }
        return 2;
    }

    public static void showEntityCover(@NonNull MXCoverView view, Binder2 entity) {
        // Flow entities show the flow cover.
        if (entity.isFlow() && !entity.getWorkflows().isEmpty()) {
            // The flow cover needs at least one workflow. A flow entity with an empty workflow
            // list skips this branch and is handled by the checks below.
            new EntityCoverTask(view, entity).loadCover();
        } else if (entity.hasCover()) {
            // Load the entity cover, falling back to the company logo.
            new EntityAvatarTask(entity, view, null).loadCover();
        } else if (entity.isLocal() || BinderUtil2.isPlainDirect(entity)) {
            // Same peer-or-self fallback as showBinderCover, using the entity's peer member.
            UserBase peer = BinderUtil2.getPeerMember(entity);
            if (peer == null) {
                peer = ProfileInteractorImpl.getInstance().getBinderInfo();
            }
            new SingleAvatarTask(peer, view, null).loadCover();
        } else if (entity.isInbox()) {
            // A basic-type signed-in user sees member faces. Anyone else, or a null user, gets the
            // circular organization cover, created directly here with the same effect as
            // showOrgCover.
            UserBase currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
            if (!(currentUser != null && currentUser.isBasicType())) {
                new OrgCoverTask(view, true).loadCover();
                return;
            }
            // The first remote member is shown with the inbox drawable as its placeholder.
            BoardUser member = BinderUtil2.findFirstRemoteMember(entity);
            if (member != null) {
                new SingleAvatarTask(member, view, R.drawable.ic_inbox).loadCover();
                return;
            }
            int socialRes = socialIcon(entity.getSocialType());
            // No presence user exists on this path. The relation peer therefore gets only the
            // social icon as a placeholder, or nothing at all.
            if (UserRelationManager.isRelationEnabled(entity)) {
                UserBase relationPeer = BinderUtil2.getPeerOfConversation(entity);
                if (relationPeer != null) {
                    // Find the target user, try to load user's picture.
                    if (socialRes != 0) {
                        new SingleAvatarTask(relationPeer, view, socialRes).loadCover();
                    } else {
                        new SingleAvatarTask(relationPeer, view, null).loadCover();
                    }
                    return;
                }
            }
            // The list is sorted in place by creation time. At most four faces are drawn with the
            // signed-in user last, and the social icon is the placeholder.
            List members = entity.getUsers(true);
            Collections.sort(members, ORDER);
            GroupCoverTask.ofUsers(view, pickFourUsers(members), socialRes).loadCover();
        } else {
            int socialRes = socialIcon(entity.getSocialType());
            if (UserRelationManager.isRelationEnabled(entity)) {
                UserBase relationPeer = BinderUtil2.getPeerOfConversation(entity);
                if (relationPeer != null) {
                    // Find the target user, try to load user's picture.
                    if (socialRes != 0) {
                        new SingleAvatarTask(relationPeer, view, socialRes).loadCover();
                    } else {
                        new SingleAvatarTask(relationPeer, view, null).loadCover();
                    }
                    return;
                }
            }
            List members = entity.getUsers(true);
            Collections.sort(members, ORDER);
            GroupCoverTask.ofUsers(view, pickFourUsers(members), socialRes).loadCover();
        }
    }

    /**
     * Base class to load cover.
     */
    private static abstract class CoverLoadTask implements EntityBase.CompletionCallback {
        final MXCoverView view;
        /**
         * Keys whose download this task has started but not yet seen finish; these are cache keys
         * or, in the group task, user ids. loadCover marks a key before fetching and unmarks it
         * only when it finds a non-empty path.
         */
        final Set<String> pendingTags = new ArraySet<>(3);

        CoverLoadTask(MXCoverView view) {
            this.view = view;
        }

        /**
         * Must either draw or start a download. It runs once from the show methods and again from
         * onCompleted after each matching completion.
         */
        abstract void loadCover();

        /**
         * Key written into the view tag when a task is constructed and compared with the tag on
         * completion. It is recomputed on every call, so it must come out the same both times.
         */
        abstract String cacheKey();

        void markPending(@NonNull String str) {
            pendingTags.add(str);
        }

        void unmarkPending(@NonNull String str) {
            pendingTags.remove(str);
        }

        /**
         * True when the key is not pending. Right after a fetch, true means the fetch completed
         * synchronously and a nested loadCover has already drawn the picture. The caller then
         * returns instead of drawing a placeholder over it.
         */
        boolean canLoad(@NonNull String str) {
            return !pendingTags.contains(str);
        }

        @Override
        public void onProgress(String key, long transferred, long total) {
        }

        @Override
        public void onError(String key, int code, String message) {
            // Failures are only logged. The placeholder drawn while the key was pending stays on
            // the view.
            Log.d(TAG, "Download(tag={}) failed(code={}, msg={})!", cacheKey(), code, message);
        }

        @Override
        public void onCompleted(String key, String path) {
            // The tag check drops results for a view that has since been bound to another item. On
            // a match loadCover runs again and reads the path afresh.
            if (Objects.equals(cacheKey(), view.getTag())) {
                loadCover();
            }
        }
    }

    /**
     * Base for flow covers drawn through showFlow, with the default flow drawable as fallback.
     * Subclasses supply the path, whether a download is worth starting, and an optional styling
     * step.
     */
    private static abstract class DrawableCoverTask extends CoverLoadTask {
        abstract void fetch();

        abstract boolean needsFetch();

        abstract String remoteUrl();

        DrawableCoverTask(@NonNull MXCoverView view) {
            super(view);
        }

        @Override
        void loadCover() {
            String str = cacheKey();
            MXCoverView.FlowCoverSpec flowCoverSpec;
            String remoteUrl = remoteUrl();
            // A non-empty path is opened as a File, and the pending mark for this key is cleared.
            if (!TextUtils.isEmpty(remoteUrl)) {
                unmarkPending(str);
                flowCoverSpec = new MXCoverView.FlowCoverSpec(new File(remoteUrl), R.drawable.ic_flow_cover_default);
            } else {
                // When needsFetch is false, no download starts and the default flow drawable is
                // shown at once.
                if (needsFetch()) {
                    markPending(str);
                    fetch();
                    // True here means a synchronous completion already drew the cover. Otherwise
                    // the default drawable is shown until the download finishes.
                    if (canLoad(str)) {
                        return;
                    }
                }
                flowCoverSpec = new MXCoverView.FlowCoverSpec(null, R.drawable.ic_flow_cover_default);
            }
            // Styling runs in both branches, so the stroke and badge also appear around the
            // default drawable.
            applyStyle(flowCoverSpec);
            view.showFlow(flowCoverSpec);
        }

        /**
         * The default does nothing; only StyledBinderCoverTask overrides it.
         */
        void applyStyle(@NonNull MXCoverView.FlowCoverSpec spec) {
            // NOOP
        }
    }

    /**
     * Base for single-picture covers drawn with showSingleItem. member is only read for its
     * presence status, which picks the indicator.
     */
    private static abstract class BitmapCoverTask extends CoverLoadTask {
        final UserBase member;
        /**
         * Only OrgCoverTask sets this; the other subclasses leave it false.
         */
        boolean isCircle;

        BitmapCoverTask(MXCoverView view, UserBase user) {
            super(view);
            member = user;
        }

        abstract void fetch();

        abstract MXCoverView.CoverItem createCover();

        abstract String remoteUrl();

        @Override
        void loadCover() {
            MXCoverView.CoverItem cover;
            String str = cacheKey();
            String remoteUrl = remoteUrl();
            if (!TextUtils.isEmpty(remoteUrl)) {
                unmarkPending(str);
                MXCoverView.CoverItemBuilder roundItemBuilder = new MXCoverView.CoverItemBuilder();
                roundItemBuilder.setFile(new File(remoteUrl));
                cover = roundItemBuilder.build();
            } else {
                // There is no needsFetch check here, so an empty path always starts a download.
                markPending(str);
                fetch();
                if (canLoad(str)) {
                    return;
                }
                // The subclass fallback is shown while the download is pending: the company logo,
                // the connect icon or the organization initial.
                cover = createCover();
            }
            UserBase user = member;
            int indicatorRes = 0;
            // A null member gives indicator 0.
            if (user != null) {
                indicatorRes = presenceIndicator(user.getPresenceStatus());
            }
            view.showSingleItem(cover, indicatorRes, 0, isCircle);
        }
    }

    /**
     * Cover of a binder that has its own cover image, keyed by board id, with the company logo as
     * placeholder.
     */
    private static final class BinderCoverTask extends BitmapCoverTask {
        final UserBinder binder;

        BinderCoverTask(UserBinder binder, MXCoverView view, UserBase presenceUser) {
            super(view, presenceUser);
            this.binder = binder;
            // The tag is set in the constructor, before loadCover runs, so completions are checked
            // against this binder's board id.
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return binder.getBoardId();
        }

        @Override
        void fetch() {
            // Passes this task as the completion callback, so onCompleted can redraw once the path
            // exists.
            binder.updateCoverPath(this);
        }

        @Override
        MXCoverView.CoverItem createCover() {
            MXCoverView.CoverItemBuilder itemBuilder
                    = new MXCoverView.CoverItemBuilder();
            itemBuilder.setFile(new File(AppConfig.getInstance().getCompanyLogoUrl()));
            return itemBuilder.build();
        }

        @Override
        String remoteUrl() {
            return binder.getCoverPath();
        }
    }

    private static final class ConnectCoverTask extends BitmapCoverTask {
        final UserBinder binder;
        /**
         * Null until fetchNameFor returns, and remoteUrl reads it. The first loadCover therefore
         * always goes to fetch and shows the connect icon meanwhile.
         */
        private String resolvedUrl;

        ConnectCoverTask(UserBinder binder, MXCoverView view, UserBase presenceUser) {
            super(view, presenceUser);
            this.binder = binder;
            view.setTag(cacheKey());
        }

        @Override
        void fetch() {
            // When no contact matches the routing channel, nothing is requested. The key stays
            // pending and the connect icon remains.
            BinderEntity contactInfo = ContactLookup.findContactById(binder.getRoutingChannel());
            if (contactInfo != null) {
                // The contact's picture sequence is turned into a string by concatenating it with
                // an empty string.
                ProfileInteractorImpl.getInstance().fetchNameFor("" + contactInfo.getPictureSequence(), new Callback<String>() {
                    @Override
                    public void onCompleted(String str) {
                        // Same stale-view check as CoverLoadTask.onCompleted, applied before the
                        // returned value is stored.
                        if (ConnectCoverTask.this.cacheKey().equals(ConnectCoverTask.this.view.getTag())) {
                            resolvedUrl = str;
                            loadCover();
                        }
                    }

                    // Errors are ignored, leaving the connect icon in place.
                    @Override
                    public void onError(int code, String message) {
                    }
                });
            }
        }

        @Override
        MXCoverView.CoverItem createCover() {
            MXCoverView.CoverItemBuilder itemBuilder
                    = new MXCoverView.CoverItemBuilder();
            itemBuilder.setResId(R.drawable.ic_acd_connect_normal);
            return itemBuilder.build();
        }

        @Override
        String cacheKey() {
            return binder.getBoardId();
        }

        @Override
        String remoteUrl() {
            return resolvedUrl;
        }
    }

    /**
     * Cover of a Binder2 entity with its own cover image, keyed by object id. It works like
     * BinderCoverTask but asks the entity for the update.
     */
    private static final class EntityAvatarTask extends BitmapCoverTask {
        final Binder2 entity;

        EntityAvatarTask(Binder2 entity, MXCoverView view, UserBase presenceUser) {
            super(view, presenceUser);
            this.entity = entity;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            return entity.getObjectId();
        }

        @Override
        void fetch() {
            entity.requestCoverUpdate(this);
        }

        @Override
        MXCoverView.CoverItem createCover() {
            MXCoverView.CoverItemBuilder itemBuilder = new MXCoverView.CoverItemBuilder();
            itemBuilder.setFile(new File(AppConfig.getInstance().getCompanyLogoUrl()));
            return itemBuilder.build();
        }

        @Override
        String remoteUrl() {
            return entity.getCoverPath();
        }
    }

    /**
     * Flow cover of a Binder2 entity. A download is only tried when the entity reports a cover,
     * and no styling is applied.
     */
    private static final class EntityCoverTask extends DrawableCoverTask {
        private final Binder2 entity;

        EntityCoverTask(@NonNull MXCoverView view, @NonNull Binder2 binder) {
            super(view);
            entity = binder;
            view.setTag(cacheKey());
        }

        @Override
        void fetch() {
            entity.requestCoverUpdate(this);
        }

        @Override
        String cacheKey() {
            return entity.getObjectId();
        }

        @Override
        String remoteUrl() {
            return entity.getCoverPath();
        }

        @Override
        boolean needsFetch() {
            return entity.hasCover();
        }
    }

    private static final class GroupCoverTask extends CoverLoadTask {
        final List<? extends UserBase> users;
        /**
         * When true, the overflow item may be appended, provided showOverflow is set.
         */
        final boolean grouped;
        @DrawableRes
        final int placeholderRes;
        /**
         * Count of all members, used only to compute the overflow figure.
         */
        final int total;
        final boolean showOverflow;
        /**
         * Largest remainder written as "+N". A larger remainder is written as maxShown followed by
         * "+".
         */
        final int maxShown;

        private GroupCoverTask(MXCoverView view, List<? extends UserBase> list, boolean grouped, int total,
                boolean showOverflow, int maxShown, @DrawableRes int placeholderRes) {
            super(view);
            users = list;
            this.grouped = grouped;
            this.total = total;
            this.showOverflow = showOverflow;
            this.maxShown = maxShown;
            this.placeholderRes = placeholderRes;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            // Concatenates user ids without a separator. An empty list yields an empty string.
            StringBuilder builder = new StringBuilder();
            for (UserBase user : users) {
                builder.append(user.getUserId());
            }
            return builder.toString();
        }

        @Override
        void loadCover() {
            String format;
            List<MXCoverView.CoverItem> items = new ArrayList<>(4);
            for (UserBase user : users) {
                // Each user shows its 4x picture, initials or the default avatar.
                String userId = user.getUserId();
                MXCoverView.CoverItemBuilder roundItemBuilder2 = new MXCoverView.CoverItemBuilder();
                if (user.isGuestLike()) {
                    roundItemBuilder2.setResId(R.drawable.user_default_avatar2);
                } else if (user.hasPicture()) {
                    String picture4x = user.getPicture4x();
                    if (TextUtils.isEmpty(picture4x)) {
                        // Pending state is tracked per user id. When the download finishes,
                        // onCompleted rebuilds the whole group, not just this face. A synchronous
                        // finish has already drawn the group, hence the early return.
                        markPending(userId);
                        user.loadPicture4x(this);
                        if (canLoad(userId)) {
                            return;
                        }
                        roundItemBuilder2.setResId(R.drawable.user_default_avatar2);
                    } else {
                        unmarkPending(userId);
                        roundItemBuilder2.setFile(new File(picture4x));
                    }
                } else {
                    Uri initialsUri = UserAvatarUtil.getInitialsUri(user);
                    if (initialsUri == null) {
                        roundItemBuilder2.setResId(R.drawable.user_default_avatar2);
                    } else {
                        roundItemBuilder2.setUri(initialsUri);
                    }
                }
                items.add(roundItemBuilder2.build());
                // At most four faces are added even if more users were passed in. The overflow
                // item can make a fifth.
                if (items.size() == 4) {
                    break;
                }
            }
            // Grouped covers may append a "+N" item for the members not shown.
            if (grouped) {
                if (showOverflow) {
                    // The remainder is total minus the users passed in. With total 12 and 3 users
                    // it is 9, which with maxShown 9 reads "+9"; total 13 gives 10, which reads
                    // "9+".
                    int i = total - users.size();
                    if (i > 0) {
                        if (i > maxShown) {
                            format = maxShown + "+";
                        } else {
                            format = "+" + i;
                        }
                        MXCoverView.CoverItemBuilder itemBuilder = new MXCoverView.CoverItemBuilder();
                        itemBuilder.setText(format);
                        items.add(itemBuilder.build());
                    }
                }
                // Both branches pass placeholderRes; ofGroupUsers always sets it to 0.
                view.setItems(items, placeholderRes);
            } else {
                view.setItems(items, placeholderRes);
            }
        }

        static GroupCoverTask ofGroupUsers(MXCoverView view, List<? extends UserBase> list, int total,
                boolean showOverflow, int maxShown) {
            return new GroupCoverTask(view, list, true, total, showOverflow, maxShown, 0);
        }

        static GroupCoverTask ofUsers(MXCoverView view, List<UserBase> list, @DrawableRes int placeholderRes) {
            // Not grouped, and total equals the list size, so no overflow item is ever built and
            // the 9 is never read.
            return new GroupCoverTask(view, list, false, list.size(), false, 9, placeholderRes);
        }
    }

    /**
     * Organization logo cover. It asks the branding settings for the main-color square logo and,
     * until that exists, shows the organization's name initial on a primary-colored rounded
     * background.
     */
    private static final class OrgCoverTask extends BitmapCoverTask {
        private BrandingSettings provider = new BrandingSettingsImpl();

        OrgCoverTask(MXCoverView view, boolean circle) {
            super(view, null);
            isCircle = circle;
            view.setTag(cacheKey());
        }

        @Override
        String cacheKey() {
            // Keyed by the signed-in user's org id. When no user info is available the key is
            // null.
            CurrentUser currentUser = ProfileInteractorImpl.getInstance().getBinderInfo();
            return currentUser != null ? currentUser.getOrgId() : null;
        }

        @Override
        MXCoverView.CoverItem createCover() {
            MXCoverView.CoverItemBuilder itemBuilder
                    = new MXCoverView.CoverItemBuilder();
            Group2 organization = SessionManager.getInstance().getSessionInfo().getOrganization();
            itemBuilder.setText(NameUtils.getNameInitial(organization));
            itemBuilder.setPlaceholder(createPrimaryRoundedBackground(organization));
            return itemBuilder.build();
        }

        @Override
        void fetch() {
            provider.loadMainColorSquareLogo(this);
        }

        @Override
        String remoteUrl() {
            return provider.getMainColorSquareLogoPath();
        }
    }

    private static final class SingleAvatarTask extends CoverLoadTask {
        final UserBase user;
        /**
         * Only read for its presence status, which picks the indicator. The picture always comes
         * from user.
         */
        final UserBase fallbackUser;
        // Requested picture size, resolved through resolveRole.
        final Integer flowType;
        @DrawableRes
        final int placeholderRes;

        private SingleAvatarTask(UserBase avatarUser, MXCoverView view, Integer flowType,
                UserBase fallbackUser, @DrawableRes int placeholderRes) {
            super(view);
            this.user = avatarUser;
            this.flowType = flowType;
            this.fallbackUser = fallbackUser;
            this.placeholderRes = placeholderRes;
            view.setTag(cacheKey());
        }

        /**
         * Used for presence-aware covers. flowType stays null, so resolveRole returns 4 and the 4x
         * picture is used.
         */
        SingleAvatarTask(UserBase avatarUser, MXCoverView view, UserBase fallbackUser) {
            this(avatarUser, view, null, fallbackUser, 0);
        }

        /**
         * Used with a placeholder drawable such as the inbox or social icon; no presence indicator
         * is drawn.
         */
        SingleAvatarTask(UserBase avatarUser, MXCoverView view, @DrawableRes int placeholderRes) {
            this(avatarUser, view, null, null, placeholderRes);
        }

        /**
         * Reached from showUserPlaceholder with 4, so the view comes first here, unlike in the
         * other constructors.
         */
        SingleAvatarTask(@NonNull MXCoverView view, @NonNull UserBase avatarUser, Integer flowType) {
            this(avatarUser, view, flowType, null, 0);
        }

        @Override
        String cacheKey() {
            // A null user gives a null key, and the view tag becomes null.
            return user != null ? user.getUserId() : null;
        }

        @Override
        void loadCover() {
            UserBase presenceUser;
            String str = cacheKey();
            MXCoverView.CoverItemBuilder roundItemBuilder = new MXCoverView.CoverItemBuilder();
            // A null user, a guest-like user or an empty object id shows the default avatar
            // without any download.
            if (user == null || user.isGuestLike() || TextUtils.isEmpty(user.getObjectId())) {
                roundItemBuilder.setResId(R.drawable.user_default_avatar2);
            } else if (user.hasPicture()) {
                int size = resolveRole(user, flowType);
                // Size 4 reads the 4x path, 2 reads the 2x path, and any other value, such as 1,
                // reads the plain picture.
                String picturePath = size == 4 ? user.getPicture4x() :
                        size == 2 ? user.getPicture2x() : user.getPicture();
                if (TextUtils.isEmpty(picturePath)) {
                    markPending(str);
                    // Loads the same size that was read, so the retry after onCompleted finds the
                    // path it was waiting for.
                    if (size == 4) {
                        user.loadPicture4x(this);
                    } else if (size == 2) {
                        user.loadPicture2x(this);
                    } else {
                        user.loadPicture(this);
                    }
                    // Same rule as the other tasks: true means a synchronous completion already
                    // drew the avatar.
                    if (canLoad(str)) {
                        return;
                    }
                    roundItemBuilder.setResId(R.drawable.user_default_avatar2);
                } else {
                    unmarkPending(str);
                    roundItemBuilder.setFile(new File(picturePath));
                }
            } else {
                // Users without a picture get an initials image, or the default avatar when no
                // initials uri is produced.
                Uri initialsUri = UserAvatarUtil.getInitialsUri(user);
                if (initialsUri == null) {
                    roundItemBuilder.setResId(R.drawable.user_default_avatar2);
                } else {
                    roundItemBuilder.setUri(initialsUri);
                }
            }
            // The indicator is looked up only when a presence user was given.
            int indicatorRes = (presenceUser = fallbackUser) != null ? presenceIndicator(presenceUser.getPresenceStatus()) : 0;
            view.showSingleItem(roundItemBuilder.build(), indicatorRes, placeholderRes, false);
        }
    }

    /**
     * Flow cover of a UserBinder. With styled set it adds a state-colored ring and either a
     * progress bar or a state badge.
     */
    private static final class StyledBinderCoverTask extends DrawableCoverTask {
        @NonNull
        private final UserBinder binder;
        @Nullable
        private final WorkflowFolder avatarInfo;
        private final boolean styled;

        StyledBinderCoverTask(@NonNull MXCoverView view, @NonNull UserBinder binder) {
            this(view, binder, false);
        }

        StyledBinderCoverTask(@NonNull MXCoverView view, @NonNull UserBinder binder, boolean styled) {
            super(view);
            this.binder = binder;
            avatarInfo = binder.getWorkflow();
            this.styled = styled;
            view.setTag(cacheKey());
        }

        @Override
        void fetch() {
            binder.updateCoverPath(this);
        }

        @Override
        String cacheKey() {
            return binder.getBoardId();
        }

        @Override
        String remoteUrl() {
            return binder.getCoverPath();
        }

        @Override
        boolean needsFetch() {
            return binder.hasCover();
        }

        @Override
        void applyStyle(@NonNull MXCoverView.FlowCoverSpec spec) {
            if (!styled) {
                return;
            }
            Context context = AppContext.getContext();
            boolean darkMode = UiUtils.isDarkMode(context);
            // Defaults used when the binder has no workflow: status 10 with 0 of 0 steps.
            int status = 10;
            int processedSteps = 0;
            int total = 0;
            if (avatarInfo != null) {
                status = avatarInfo.getStatus();
                processedSteps = avatarInfo.getProcessedSteps();
                total = avatarInfo.getTotalSteps();
            }
            // Every styled cover gets a 2dp stroke in the color stateColor picks for the status.
            spec.setStroke(stateColor(status, darkMode), DimenUtil.dpToPx(context, 2.0f));
            // Status 10 shows progress. Every other status shows a badge chosen by stateBadge.
            if (status == 10) {
                // The color is resolved from the view's theme, whereas
                // createPrimaryRoundedBackground resolves it from the app context.
                int color = MaterialColors.getColor(view, R.attr.colorPrimary);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(color);
                drawable.setCornerRadius(DimenUtil.dpToPx(context, 4.0f));
                // The progress marker gets a 2dp outline, black in dark mode and white otherwise.
                drawable.setStroke(DimenUtil.dpToPx(context, 2.0f)
                        , darkMode ? Color.BLACK : Color.WHITE);
                spec.setProgress(color, processedSteps, total, drawable);
            } else {
                spec.setBadge(stateBadge(status, darkMode));
            }
        }
    }

    // The helpers above under the names callers use.

    public static void bindUserAvatar(@NonNull MXCoverView view, @NonNull UserBase user, boolean showPresence) {
        // Same behavior as showUserCover.
        showUserCover(view, user, showPresence);
    }

    public static void setBinderCover(@NonNull MXCoverView view, @NonNull UserBinder binder) {
        // Same behavior as showBinderAvatar, so no presence indicator is drawn.
        showBinderAvatar(view, binder);
    }
}
