/*
 * Declares the callbacks that a screen implements to show a binder's feed and file content: its
 * title, summary, members and contacts, file previews and details, editing state, and loading,
 * empty, error and deleted states.
 */
package app.binder.files;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.FeedItem;

public interface FlowView extends BaseView {
    /**
     * Receives only the feeds that were taken out of the display.
     */
    void showRemovedItems(List<BinderFeed> removed);

    void showEmpty();

    void showError2(int error_delete_transaction, String message);

    void showTitle(String name);

    void showSummary(EntityBase binder);

    void showMembers(List<String> members, List<BoardUser> memberRoles);

    void showPreview(FeedItem feedItem);

    void clearSelection();

    void setEditable(boolean editable);

    void showDetail(BinderFile binderFile);

    /**
     * Receives only the newly added feeds, unlike the full list given to showNewItems.
     */
    void showAddedItems(List<BinderFeed> messages);

    void showLoading();

    void dismiss();

    void showSnackbar();

    void showContacts(List<BoardUser> contacts);

    void onClose();

    void showBinderDeletedAlert();

    void showNewItems(List<BinderFeed> items);

    void refresh();

    /**
     * Takes the feeds to update in the display, as opposed to the full list passed to
     * showNewItems.
     */
    void showUpdates(List<BinderFeed> updated);

    void showMemberList(List<Bot> contacts);

    void showPartners(List<BoardUser> partners);

    void notifyEntityUpdated();

    void showEditor();

    /**
     * The boolean turns the refresh indicator on or off.
     */
    void setRefreshing(boolean loadMore);
}
