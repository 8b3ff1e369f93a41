/*
 * Declares the binder feed operations: fetching the BinderFeed list, inviting members, clearing,
 * muting, pinning, and loading one feed item's details.
 */
package app.callback;

import java.util.List;

import com.belrazo.binder.model.entity.BinderFeed;

import app.binder.model.FeedItem;

public interface BinderFlowInteractor {
    void fetchBinderList(Callback<List<BinderFeed>> callback);
    void inviteMembers(String binderId, List<String> memberIds, String message, boolean notify, Callback<Void> callback);

    void clearAll(Callback<Void> callback);

    void loadBinderDetails(FeedItem todo, BinderLoadCallback binderCallback, BinderListCallback todoCallback);

    void setMuted(boolean muted, Callback<Void> callback);
    void setPinned(boolean pinned, Callback<Void> callback);
    void cleanup();

    interface BinderLoadCallback {
        void onLoadStarted();
        void onLoadFinished();
        void onLoadFailed();
    }

    interface BinderListCallback {
        void onTodosUpdated(List<BinderFeed> todos);
        void onTodosRemoved(List<BinderFeed> todos);
        void onTodosAdded(List<BinderFeed> todos);
    }
}
