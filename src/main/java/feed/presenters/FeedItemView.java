/*
 * Display contract for a single feed entry: text fields, detail pairs, icon path and creation
 * time, all set by FeedItemPresenter.
 */
package feed.presenters;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

import java.util.List;

public interface FeedItemView extends BaseView {
    void setDescription(String description);
    void setFooter(String footer);
    void setSubtitle(String subtitle);
    void setDetails(List<GeneralFeedData.Pair> items, String description);
    void setIconPath(String iconPath);
    void setCreatedTime(long time);
    void setTitle(String title);
}
