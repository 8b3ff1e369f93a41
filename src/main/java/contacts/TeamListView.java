package contacts;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

/**
 * Extends Presenter typed on TeamMembersView and Void, so an implementer must also satisfy
 * Presenter's methods besides these display calls.
 */
public interface TeamListView extends Presenter<TeamMembersView, Void> {

    void showLoading(boolean isMore, boolean showEmpty, boolean showJoin);

    void showBinderItem(String userId , boolean isMore, boolean showEmpty, MemberScope memberScope, boolean isCheck);

    void showTitle(String title, boolean isLeave);

    void showEmptyState(boolean isViewAll);

    void showRefresh(boolean isViewAll);

    void showItemDetails(MemberScope member, boolean isRemove, boolean  isViewAll);

    void showNames(List<String> names);

    <T extends UserBase> void showItems(List<T> items);

    void showNoTeams();

    void setRefreshing(boolean refreshing);

    void setLoadMore(boolean loadMore);
}
