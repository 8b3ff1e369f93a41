/*
 * Loads a team's members, sorts them and hands them to a ContactsView, then keeps their presence
 * status current. setData must come before attachView, because attachView runs fetchTeamList,
 * which does nothing without memberSource. attachView also registers for presence updates, which
 * lasts until detachView. The loaded list is kept in members and is the same instance the view
 * displays, so onPresenceChanged can update member objects in place and only ask for a redraw.
 */
package contacts;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.util.Log;

import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;

import app.board.PresenceManager;
import app.board.SessionManager;

import app.callback.BinderService2;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.TeamManager;

import util.UserNames;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamMembersPresenter implements Presenter<ContactsView, TeamGroup>, PresenceManager.PresenceUpdateListener {
    private static final String TAG = "x";
    private ContactsView view;
    private BinderService2 memberSource;
    private TeamGroup team;
    private List<GroupMember> members;
    /**
     * Puts the current user first, then group admins, then sorts by name or email ignoring case.
     * For example, a non-admin "amy", an admin "Zed" and the user themselves sort as self, Zed,
     * amy.
     */
    private Comparator<GroupMember> memberComparator = new Comparator<GroupMember>() {
        @Override
        public int compare(GroupMember member1, GroupMember member2) {
            if (member1.isMyself() && !member2.isMyself()) {
                return -1;
            }
            if (!member1.isMyself() && member2.isMyself()) {
                return 1;
            }
            if (member1.isGroupAdmin() && !member2.isGroupAdmin()) {
                return -1;
            }
            if (!member1.isGroupAdmin() && member2.isGroupAdmin()) {
                return 1;
            }
            return UserNames.getNameOrEmail(member1).compareToIgnoreCase(UserNames.getNameOrEmail(member2));
        }
    };

    //region   view logical

    private void fetchTeamList() {
        Log.d(TAG, "fetchTeamList teams = {}");
        if (memberSource != null) {
            if (view != null) {
                view.showProgress();
            }
            memberSource.loadBindersByType(team,new Callback<List<GroupMember>>() {
                @Override
                public void onCompleted(List<GroupMember> result) {
                    // Sorts the callback's list in place, so the view and the presenter share one
                    // ordered list.
                    Collections.sort(result, memberComparator);
                    if (view != null) {
                        view.showUsers(result);
                        view.hideProgress();
                    }
                    // Assigned even when no view is attached, so later presence updates still land
                    // on these objects.
                    members = result;
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.d(TAG, "errorCode = {} message ={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void setData(TeamGroup teamGroup){
        this.team = teamGroup;
        // Each call to setData creates a new TeamManager as the member source. cleanup nulls it,
        // and after that fetchTeamList loads nothing.
        memberSource = new TeamManager();
    }

    public void attachView(ContactsView v) {
        view = v;
        fetchTeamList();
        SessionManager.getInstance().getPresenceManager().addPresenceUpdateListener(this);
    }

    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> presenceList) {
        // Presence events that arrive before the first load completes are dropped.
        if (members == null) {
            return;
        }
        for (PresenceInteractor.PresenceData data : presenceList) {
            for (UserBase user : members) {
                // Each presence entry updates only the first member with a matching user id. The
                // work grows as entries times members.
                if (data.userId.equals(user.getUserId())) {
                    user.setPresenceStatus(data.status);
                    break;
                }
            }
        }
        if (view != null) {
            view.showContacts(null);
        }
    }

    @Override
    public void detachView() {
        view = null;
        SessionManager.getInstance().getPresenceManager().removePresenceUpdateListener(this);
    }

    @Override
    public void cleanup() {
        if (memberSource != null) {
            memberSource.cleanup();
            memberSource = null;
        }
    }

    //endregion

    //region presence logical
    /**
     * Query the presence status of the list of users
     *
     * @param users The list of user
     */
    public <T extends UserBase> void queryPresenceStatus(final List<T> users) {
        // A null or empty list returns without calling the presence manager.
        if (users == null || users.size() <= 0) {
            return;
        }
        SessionManager.getInstance().getPresenceManager().queryPresenceForUsers(users, new Callback<Void>() {
            @Override
            public void onCompleted(Void aBoolean) {
                Log.d(TAG, "queryPresenceStatus onCompleted.");
                if (view != null) {
                    view.showContacts(users);
                }
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorDesc);
            }
        });
    }

    //endregion
}
