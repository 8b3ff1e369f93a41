/*
 * Callback contract through which a member-list presenter pushes results into its screen: member
 * loads, additions, removals and changes, loaded teams, whole-list replacement, presence updates,
 * errors and refresh state. It adds these to BaseView and holds no behaviour itself.
 */
package contacts;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.TeamGroup;

import app.callback.PresenceInteractor;

import java.util.Collection;
import java.util.List;

/**
 * View for Team Member List.
 */
public interface TeamMembersView extends BaseView {
    void onMemberAdded(UserBase user);

    void onMembersLoaded(List<? extends UserBase> members, boolean append);

    void onMembersRemoved(List<? extends UserBase> members);

    void showError(int errorCode, String error);

    void onMembersChanged(List<? extends UserBase> members);

    void onTeamsLoaded(List<TeamGroup> teams);

    void setListItems(List<? extends UserBase> items);

    void onPresenceChanged(Collection<PresenceInteractor.PresenceData> data);

    void setRefreshing(boolean value);
}
