/*
 * Declares what a binder resource screen can display: feed lists for a refresh, the full set,
 * additions and removals, plus hint, content and failure messages, a progress count, the empty
 * state and uploaded files.
 */
package app.sr;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * Responsible for displaying a binder resource view.
 */

public interface ResourceListView extends BaseView {
    void showListRefresh(List<BinderFeed> binderFeeds);
    void showBinderResources(List<BinderFeed> binderFeeds);
    void showAddedResources(List<BinderFeed> binderFeeds);
    void showRemovedResources(List<BinderFeed> binderFeeds);

    void showSelectionHint();

    void showUnsupportedContent();

    void showInvalidContent();

    void showProgressCount(int count);

    void showFailure(int errorCode, String errorMessage);

    void showNoResources();

    void hideEmptyState();

    void showUploadedFiles(List<BinderFile> binderFiles);
    void onUploadDone();
}
