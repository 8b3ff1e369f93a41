/*
 * Loads one team's data for TeamProfileView: a sorted first page of at most ten members with their
 * presence, and the team's sorted conversations. setData must run first, because it builds the
 * TeamManager-backed interactor and subscribes to conversation changes. attachView then shows the
 * team, starts both fetches and starts listening for presence. Every added, updated or removed
 * conversation triggers a full refetch of conversations. Presence pushes patch the cached member
 * page in place and then ask the view to redraw. detachView stops the callbacks, and cleanup
 * releases both interactors.
 */
package contacts;

import androidx.annotation.NonNull;

import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;
import app.callback.Callback;
import app.callback.BinderService2;
import app.callback.PresenceInteractor;
import app.callback.TeamManager;
import app.callback.UserBinderInteractor;
import app.callback.UserBinderInteractorImpl;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamProfilePresenter implements Presenter<TeamProfileView, TeamGroup>, UserBinderInteractor.UserBinderListener, PresenceManager.PresenceUpdateListener {
    private static final String TAG = "b0";
    private TeamProfileView view;
    private BinderService2 interactor;
    private UserBinderInteractorImpl presenceTracker;
    private TeamGroup team;
    /**
     * First page of members (at most ten) last sent to the view; presence pushes patch these
     * entries. It is set only when a view was attached as the load finished.
     */
    private List<GroupMember> teamList;

    /**
     * Orders conversations for showBinders; rules are tried top to bottom and the first match
     * decides. Both sides active with a non-zero status, a pinned right side, a pinned left
     * against an active status-zero right, or both active with status zero: newer updatedTime
     * first. Otherwise a pinned or active status-zero left goes first. Otherwise, if either side
     * is pinned or active, an active left beats a right that is neither, else the right goes
     * first. Otherwise newer updatedTime first.
     */
    Comparator<UserBinder> memberComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder left, UserBinder right) {
            if (left.isActive() && left.getStatus() != 0 && right.isActive() && right.getStatus() != 0) {
                return Long.compare(right.getUpdatedTime(), left.getUpdatedTime());
            } else if (left.isPinned() && right.isActive() && right.getStatus() == 0
                    || right.isPinned()) {
                return Long.compare(right.getUpdatedTime(), left.getUpdatedTime());
            } else if ((left.isActive() && left.getStatus() == 0 && right.isActive() && right.getStatus() == 0) || right.isPinned()) {
                return Long.compare(right.getUpdatedTime(), left.getUpdatedTime());
            } else if (left.isPinned() || (left.isActive() && left.getStatus() == 0)) {
                return -1;
            } else if (left.isPinned() || left.isActive() || right.isPinned() || right.isActive()) {
                if (left.isActive() && !right.isPinned() && !right.isActive()) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                return Long.compare(right.getUpdatedTime(), left.getUpdatedTime());
            }
        }
    };

    /**
     * Orders members: the current user first, then group admins, then by name or email ignoring
     * case. For example, admin "bob" sorts before non-admin "alice" because the admin rule decides
     * before names are compared.
     */
    private Comparator<GroupMember> teamComparator = new Comparator<GroupMember>() {
        @Override
        public int compare(GroupMember left, GroupMember right) {
            if (left.isMyself() && (!right.isMyself())) {
                return -1;
            } else if ((!left.isMyself()) && right.isMyself()) {
                return 1;
            } else if (left.isGroupAdmin() && (!right.isGroupAdmin())) {
                return -1;
            } else if ((!left.isGroupAdmin()) && right.isGroupAdmin()) {
                return 1;
            } else {
                String leftStr = UserNameUtil.getNameOrEmail(left);
                String rightStr = UserNameUtil.getNameOrEmail(right);
                return leftStr.compareToIgnoreCase(rightStr);
            }
        }
    };

    /**
     * Loads all members, sorts them with teamComparator and sends the first page to the view. It
     * does nothing once cleanup has cleared the interactor.
     */
    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (interactor != null) {
            if (view != null) {
                view.showProgress();
            }
            interactor.loadBindersByType(team, new Callback<List<GroupMember>>() {
                @Override
                public void onCompleted(final List<GroupMember> value) {
                    // Sorts in place, so the total passed to the view counts the full sorted list,
                    // not the page.
                    Collections.sort(value, teamComparator);
                    List<GroupMember> list = value;
                    boolean hasMore = false;
                    // Ten or fewer members pass through whole with hasMore false. For example, 23
                    // members give a 10-entry sublist, hasMore true and total 23.
                    if (list.isEmpty() || list.size() <= 10) {
                    } else {
                        list = list.subList(0, 10);
                        hasMore = true;
                    }
                    if (view != null) {
                        view.showMemberPage(list, hasMore, value.size());
                        // The sublist holds the same GroupMember objects the page shows, so
                        // presence updates change those objects.
                        teamList = list;
                        view.hideProgress();
                    }
                    // Presence is queried only for the members on the shown page, not for the
                    // whole team.
                    queryPresence(list);
                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.d(TAG, "errorCode = {} message ={}", errorCode, error);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }

    }

    /**
     * Reloads the team's conversations, sorts them with memberComparator and passes them to
     * showBinders. On error the view gets null, which the fragment treats as an empty list. It
     * throws if called before setData or after cleanup, because the interactor is null then.
     */
    public void fetchMembers() {
        if (interactor == null) {
            throw new IllegalStateException("mInteractor must not be null");
        }
        interactor.loadBinders(team, new Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> value) {
                Log.i(TAG, "onCompleted()");
                Collections.sort(value, memberComparator);
                if (view != null) {
                    view.showBinders(value);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                if (view != null) {
                    view.showBinders(null);
                }
            }
        });
    }

    @Override
    public void setData(TeamGroup teamGroup) {
        // Must run before attachView: it builds the interactor both fetches depend on and
        // subscribes this presenter to conversation changes through the onUserBinders callbacks.
        this.team = teamGroup;
        this.interactor = new TeamManager();
        this.presenceTracker = new UserBinderInteractorImpl();
        this.presenceTracker.addListener(this);
        this.presenceTracker.fetchAllUserBinders(true, null);
    }

    public void attachView(TeamProfileView view) {
        // Order matters: the team is shown before the fetches start, and presence listening starts
        // last. A push that arrives before the member page loads finds teamList null and only
        // triggers a redraw.
        this.view = view;
        if (view != null) {
            view.showTeam(this.team);
        }
        fetchTeamList();
        fetchMembers();
        SessionManager.getInstance().getPresenceManager().addPresenceUpdateListener(this);
    }

    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> presenceDatas) {
        // Each pushed status goes to the first member in teamList with the same user id; pushes
        // for users not on the page are skipped.
        if (null != teamList && teamList.size() > 0) {
            for (PresenceInteractor.PresenceData presenceData : presenceDatas) {
                for (UserBase user : teamList) {
                    if (presenceData.userId.equals(user.getUserId())) {
                        user.setPresenceStatus(presenceData.status);
                        break;
                    }
                }
            }
        }
        if (view != null) {
            // Redraws whether or not any member matched; the fragment ignores the null argument.
            view.showMemberList(null);
        }
    }

    @Override
    public void detachView() {
        this.view = null;
        SessionManager.getInstance().getPresenceManager().removePresenceUpdateListener(this);
    }

    /**
     * Asks PresenceManager for the status of the given members and, on success, asks the view to
     * redraw. A null or empty list sends no query, and errors are only logged.
     */
    public void queryPresence(List<GroupMember> team) {
        if (team != null && team.size() > 0) {
            PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
            presenceManager.queryPresenceForUsers(team, new Callback<Void>() {
                @Override
                public void onCompleted(Void value) {
                    Log.d(TAG, "queryPresenceStatus onCompleted.");
                    if (view != null) {
                        view.showMemberList(team);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, error);
                }
            });
        }
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        if (presenceTracker != null) {
            presenceTracker.cleanup();
            presenceTracker = null;
        }
    }

    @Override
    public void onUserBindersAdded(List<UserBinder> binders) {
        fetchMembers();
    }

    @Override
    public void onUserBindersUpdated(List<UserBinder> binders) {
        fetchMembers();
    }

    @Override
    public void onUserBindersRemoved(List<UserBinder> binders) {
        fetchMembers();
    }

}
