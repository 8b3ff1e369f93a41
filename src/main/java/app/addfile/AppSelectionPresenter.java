package app.addfile;

import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

import chat.feed.FeedKey;

import core.PageView;

/**
 * Stores the enabled state of the listed entries.
 */
public interface AppSelectionPresenter extends Presenter<AppListView, PageView> {

    /**
     * Stores the flag of each given entry, keyed by its type.
     */
    void saveEntries(List<FeedKey> entries);
}
