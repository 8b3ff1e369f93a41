package app.addfile;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import chat.feed.FeedKey;

/**
 * View that shows the selectable entries.
 */
public interface AppListView extends BaseView {
    /**
     * Receives the entries to show. The fragment ignores a null or empty list.
     */
    void setListItems(List<FeedKey> available);
}
