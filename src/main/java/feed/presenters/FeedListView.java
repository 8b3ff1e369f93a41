/*
 * Operations FeedListPresenter uses to show and adjust binders and feeds: whole-list setters plus
 * incremental adds and removals keyed by binder or binder feed.
 */
package feed.presenters;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

import java.util.Collection;
import java.util.List;

public interface FeedListView extends BaseView {
    void setFeeds(List<GeneralFeedData> feeds);
    void addFeeds(List<GeneralFeedData> feeds);
    void removeBinders(Collection<UserBinder> binders);
    void setBinders(List<UserBinder> binders);
    void showFeeds(List<GeneralFeedData> feeds);
    void addBinders(Collection<UserBinder> binders);
    void removeFeedsOf(List<BinderFeed> feeds);
}
