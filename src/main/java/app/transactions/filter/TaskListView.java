/*
 * View contract through which a presenter hands over the assignee, viewer and follower lists to
 * show.
 */
package app.transactions.filter;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface TaskListView extends BaseView {

    void showAssignees(List<String> assignees);

    void showViewers(List<String> viewers);

    void showFollowers(List<String> followers);

}
