/*
 * Declares what a team profile view must display: the team, its members as a full list or as a
 * page, and a list of UserBinder objects.
 */
package contacts;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import app.binder.model.GroupMember;
import app.binder.model.TeamGroup;

import java.util.List;

public interface TeamProfileView extends BaseView {
    void showMemberList(List<GroupMember> members);
    void showTeam(TeamGroup team);
    void showMemberPage(List<GroupMember> members, boolean withViewAll, int index);
    void showBinders(List<UserBinder> binders);
}
