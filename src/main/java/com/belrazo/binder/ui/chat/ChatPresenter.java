package com.belrazo.binder.ui.chat;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import callback.Callback;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.ConvertedFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SyncUser;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

/**
 * Presenter contract for the chat screen, attached to a ChatView and driven by a UserBinder.
 */
public interface ChatPresenter extends Presenter<ChatView, UserBinder> {

    void onBinderLoaded(UserBinder binder);

    boolean isLoaded();

    void onFeedReceived(BinderFeed feed);

    void onFeedSelected(final BinderFeed feed);

    void removeItem(String feedId);

    void onMoreClick(View view);

    void loadMore();

    boolean hasMore();

    void onViewClick(View view);

    void sendInitMessage();

    void sendMessage(String text, List<String> mentionList);

    void sendFeedWithMembers(BinderFeed feed, String message, List<String> mentionList);

    boolean isEmpty();

    void setRoutingStatus(long status);

    void sendDocument(String path, String displayName, long fileSize, String extra, List<String> mentionList, String mimeType);

    /**
     * The feed must not be null; dueDate is passed as a string next to the hasDueDate flag.
     */
    void sendTodo(@NonNull BinderFeed feed, String item, List<String> assigneeIds, boolean hasDueDate, String dueDate);

    /**
     * Gives the task a new ordering sequence.
     */
    void updateTaskSequence(TaskEntity te, long newSequence);

    void onTaskChanged(TaskEntity te);

    void onDataChanged();

    void onFeedUpdated(BinderFeed feed);

    void onFeedDeleted(final BinderFeed feed);

    void clearList();

    boolean handleResult(int requestCode, String resultStr);

    boolean isValidLink(String link, String text, String binderId);

    void shareLink(String link, String text, final boolean isUrl);

    void bindFeedEntity(final BinderFeed feed, final ConvertedFile attachment);

    /**
     * The sequence number may be null.
     */
    void onMessageSent(String path, @Nullable Long sn);

    void sendPages(String title, List<PageEntity> pages, boolean waterMark);

    void onDownload(String requestId, ConvertedFile file);

    boolean isAllowed();

    void updateComment(BinderFeed feed, String text, long sequence, String requestId);

    void updateFeedTags(BinderFeed feed, String text, List<String> tags);

    void onFeedDeletedFromList(BinderFeed feed);

    /**
     * Loading and loading-more are separate flags.
     */
    void setLoading(boolean loading);

    void setLoadingMore(boolean loadingMore);

    void hideProgress();

    /**
     * The feed must not be null.
     */
    void setFeedPinned(@NonNull BinderFeed feed, boolean pinned);

    void onFeedPinned(BinderFeed feed);

    /**
     * The feed and the target binder must not be null; sequence places the feed in the target.
     */
    void onFeedMoved(@NonNull BinderFeed feed, @NonNull UserBinder target, long sequence);

    void onFeedCopied(BinderFeed feed);

    void openFeedDetail(BinderFeed feed);

    void showFeedMenu(BinderFeed binderFeed);

    boolean canRetry();

    void onRetry();

    void onMemberUpdated(BoardUser member);

    void onFeedSent(BinderFeed feed);

    /**
     * Reports completion through the callback, which carries no value.
     */
    void refreshBinder(Callback<Void> callback);

    void refreshUi();

    void onFilePagesUpdated(BinderFile binder, List<PageEntity> result);

    void onFilesAdded(List<BinderFile> result);

    void openShareFeed(@NonNull BinderFeed feed);

    void shareFeed(BinderFeed feed, String title, String comment, String targetBinderId, String shareWith);

    void onFeedLiked(BinderFeed feed);

    void onFeedEdited(@NonNull BinderFeed feed);

    void setInputEnabled(boolean enabled);

    boolean isAttached();

    void setProgressVisible(boolean visible);

    boolean canDisplayMember(BoardUser member);

    boolean isMember();

    void setTodoStatus(FeedItem item, boolean complete);

    void setRecording(boolean recording);

    boolean isRecording();

    /**
     * The feed must not be null.
     */
    void setFeedBookmarked(@NonNull BinderFeed feed, boolean bookmark);

    void onUserUpdated(SyncUser result);

    int getPendingCount();

    boolean hasPendingAttachments();

    void setRefreshing(boolean refresh);

    boolean isPaused();

    boolean isNetworkAvailable();

    void onNoteChanged(String newNote);

    /**
     * viewType is boxed and may be null.
     */
    void updateCompose(boolean normal, Integer viewType, boolean newBinder);
}
