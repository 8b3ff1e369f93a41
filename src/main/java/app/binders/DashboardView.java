package app.binders;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;
import com.belrazo.mepsdk.dashboard.QuickLinkData;

import app.binder.model.BinderEntity;
import app.binder.model.BoardUser;

import java.util.Collection;
import java.util.List;

public interface DashboardView extends BaseView {

    /**
     * binderList is marked non-null; moreToLoad flags that further pages remain and totalBinders
     * carries the overall total.
     */
    void showBinderList(@NonNull List<UserBinder> binderList, boolean moreToLoad, int totalBinders);

    /**
     * The add, update and remove calls take only the changed binders, not the full list.
     */
    void addBinders(Collection<UserBinder> binders);

    void updateBinders(Collection<UserBinder> binders);

    void removeBinders(Collection<UserBinder> binders);

    void addPendingBinders(Collection<UserBinder> binders);

    void showQuickLinks(List<QuickLinkData> list);

    void appendQuickLinks(List<QuickLinkData> list);

    void replaceQuickLinks(List<QuickLinkData> list);

    void showGeneralFeeds(List<GeneralFeedData> list);

    void appendGeneralFeeds(List<GeneralFeedData> list);

    void replaceGeneralFeeds(List<GeneralFeedData> list);

    void showActionItems(List<UserBinder> actions);

    void showTransactions(List<BinderFeed> transactions);

    void showTransactionPage(List<BinderFeed> list);

    void showTodos(List<BinderEntity> todos);

    void showOpenBinders(List<UserBinder> userBinders);

    void showFavoriteBinders(List<UserBinder> userBinders);

    void showOverdueBinders(List<UserBinder> userBinders);

    void updateOverdueBinders(Collection<UserBinder> binders);

    void removeOverdueBinders(Collection<UserBinder> binders);

    void showBinders(List<UserBinder> userBinders);

    void showBinder(UserBinder userBinder);

    void showSharedBinders(List<UserBinder> feeds);

    void showRecentBinders(List<UserBinder> feeds);

    /**
     * Passes one page of ActionItem entries together with the two counts leftOver and all.
     */
    void showPage(List<ActionItem> page, int leftOver, int all);

    void showCallError();

    void showBinderPage(List<UserBinder> list, int leftOver, int all);

    void onCallPeerReady(BoardUser member);

    void showCoverImage(Bitmap cover, boolean flipHorizontal);

    /**
     * Three separate counts arrive in one call so they can be shown together.
     */
    void showUnreadCounts(int timeline, int unread, int trx);

    /**
     * Receives category counts and lists bundled in a DashboardItems.
     */
    void showItemCounts(DashboardItems dashboardItems);

    void showEmptyView();

    void showMessage(String message);

    void stopRefreshing();

    void showLoading();

    void hideLoading();

    void setRefreshing(boolean refreshing);

    void showBadgeCount(int badgeCount);

    void showCompletedTodos(List<BinderEntity> binderEntityList);

    void showTodoItems(List<BinderEntity> binderEntityList);

    void appendTodoItems(List<BinderEntity> binderEntityList);
}
