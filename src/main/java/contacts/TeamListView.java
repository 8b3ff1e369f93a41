/*
 * Presenter contract for a member list shown through TeamMembersView. It covers paged loading,
 * keyword search and its next pages, fetching contacts by MemberScope, filtering by allowed ids,
 * presence queries, refresh and empty-team display. Its data type is Void, so it is set up without
 * a model object.
 */
package contacts;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

public interface TeamListView extends Presenter<TeamMembersView, Void> {

    void showLoading(boolean isMore, boolean showEmpty, boolean showJoin);

    void search(String keyword, boolean needMap, boolean addInactive, MemberScope contactType, boolean availableClients);

    void loadSearchNextPage(String keyword, boolean filterExternalUser);

    void loadNextPage(boolean filterExternalUser);

    void showRefresh(boolean isViewAll);

    void fetchContacts(MemberScope contactType, boolean addInternal, boolean addInactive);

    void setAllowedIds(List<String> ids);

    <T extends UserBase> void queryPresence(List<T> list);

    void showNoTeams();

    void setIncludeMyself(boolean include);

    void setLoadMore(boolean loadMore);
}
