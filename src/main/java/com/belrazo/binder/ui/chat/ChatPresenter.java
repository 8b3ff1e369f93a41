/*
 * Defines the contract for a chat screen's presenter, layered on the generic Presenter bound to a
 * ChatView and a UserBinder. Most members in the first group are default methods that do nothing
 * or answer false or zero, so an implementation overrides only what it needs. onMemberUpdated and
 * shareFeed in that group are abstract and must be implemented. setData forwards to bindBinder, so
 * binding through the base Presenter contract and calling bindBinder directly take the same path.
 * Every member after setData is abstract.
 */
package com.belrazo.binder.ui.chat;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback.Callback;
import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

/**
 * The type arguments tie this presenter to a ChatView as its view and to a UserBinder as the data
 * handed to setData.
 */
public interface ChatPresenter extends Presenter<ChatView, UserBinder> {

    default void onBinderLoaded(UserBinder binder) {}

    /**
     * Answers false by default, so a presenter that does not override it always reports the chat
     * as not loaded.
     */
    default boolean isLoaded() { return false; }

    default void onFeedReceived(BinderFeed feed) {}

    default void onFeedSelected(final BinderFeed feed) {}

    default void removeItem(String feedId) {}

    default void onMoreClick(View view) {}

    default void loadMore() {}

    /**
     * False by default, so paging callers see no further feeds to load unless an implementation
     * says otherwise.
     */
    default boolean hasMore() { return false; }

    default void onViewClick(View view) {}

    default void sendInitMessage() {}

    default void sendMessage(String text, List<String> mentionList) {}

    default void sendFeedWithMembers(BinderFeed feed, String message, List<String> mentionList) {}

    /**
     * Defaults to false, so the chat is never reported empty unless this is overridden.
     */
    default boolean isEmpty() { return false; }

    default void setRoutingStatus(long status) {}

    default void sendDocument(String path, String displayName, long fileSize, String extra, List<String> mentionList, String mimeType) {}

    default void sendTodo(@NonNull BinderFeed feed, String item, List<String> assigneeIds, boolean hasDueDate, String dueDate) {}

    default void updateTaskSequence(TaskEntity te, long newSequence) {}

    default void onTaskChanged(TaskEntity te) {}

    default void onDataChanged() {}

    default void onFeedUpdated(BinderFeed feed) {}

    default void onFeedDeleted(final BinderFeed feed) {}

    default void clearList() {}

    /**
     * The default answers false for every request code and result string.
     */
    default boolean handleResult(int requestCode, String resultStr) { return false; }

    /**
     * The default rejects every link, text and binder id combination.
     */
    default boolean isValidLink(String link, String text, String binderId) { return false; }

    default void shareLink(String link, String text, final boolean isUrl) {}

    default void bindFeedEntity(final BinderFeed feed, final ResourceEntity attachment) {}

    default void onMessageSent(String path, @Nullable Long sn) {}

    default void sendPages(String title, List<PageEntity> pages, boolean waterMark) {}

    default void onDownload(String requestId, ResourceEntity file) {}

    /**
     * False by default, so any check gated on this method fails for a presenter that does not
     * override it.
     */
    default boolean isAllowed() { return false; }

    default void updateComment(BinderFeed feed, String text, long sequence, String requestId) {}

    default void updateFeedTags(BinderFeed feed, String text, List<String> tags) {}

    default void onFeedDeletedFromList(BinderFeed feed) {}

    default void setLoading(boolean loading) {}

    default void setLoadingMore(boolean loadingMore) {}

    default void hideProgress() {}

    default void setFeedPinned(@NonNull BinderFeed feed, boolean pinned) {}

    default void onFeedPinned(BinderFeed feed) {}

    default void onFeedMoved(@NonNull BinderFeed feed, @NonNull UserBinder target, long sequence) {}

    default void onFeedCopied(BinderFeed feed) {}

    default void openFeedDetail(BinderFeed feed) {}

    default void showFeedMenu(BinderFeed binderFeed) {}

    /**
     * No retry is offered by default, and onRetry below does nothing.
     */
    default boolean canRetry() { return false; }

    default void onRetry() {}

    /**
     * One of the two abstract methods among the defaults, so every implementation must handle
     * member updates itself.
     */
    void onMemberUpdated(BoardUser member);

    default void onFeedSent(BinderFeed feed) {}

    default void refreshBinder(Callback<Void> callback) {}

    default void refreshUi() {}

    default void onFilePagesUpdated(BinderFile binder, List<PageEntity> result) {}

    default void onFilesAdded(List<BinderFile> result) {}

    default void openShareFeed(@NonNull BinderFeed feed) {}

    /**
     * Abstract like onMemberUpdated, so each implementation must supply sharing of a feed to a
     * target binder with a title and comment.
     */
    void shareFeed(BinderFeed feed, String title, String comment, String targetBinderId, String shareWith);

    default void onFeedLiked(BinderFeed feed) {}

    default void onFeedEdited(@NonNull BinderFeed feed) {}

    default void setInputEnabled(boolean enabled) {}

    /**
     * The default answers false, so a presenter that does not override it never reports being
     * attached to its view.
     */
    default boolean isAttached() { return false; }

    default void setProgressVisible(boolean visible) {}

    /**
     * Rejects every member by default, so no member passes this check without an override.
     */
    default boolean canDisplayMember(BoardUser member) { return false; }

    default boolean isMember() { return false; }

    default void setTodoStatus(FeedItem item, boolean complete) {}

    default void setRecording(boolean recording) {}

    default boolean isRecording() { return false; }

    default void setFeedBookmarked(@NonNull BinderFeed feed, boolean bookmark) {}

    default void onUserUpdated(CurrentUser result) {}

    /**
     * Zero by default; hasPendingAttachments below likewise answers false.
     */
    default int getPendingCount() { return 0; }

    default boolean hasPendingAttachments() { return false; }

    default void setRefreshing(boolean refresh) {}

    default boolean isPaused() { return false; }

    default boolean isNetworkAvailable() { return false; }

    default void onNoteChanged(String newNote) {}

    /**
     * viewType is a boxed Integer, so implementations must allow it to be null.
     */
    default void updateCompose(boolean normal, Integer viewType, boolean newBinder) {}

    // The methods below are the presenter calls the chat screen makes (ChatPresenterImpl). The
    // default methods above are declared by this contract but implemented by no presenter in the
    // tree, so they answer neutrally.

    /**
     * The presenter is set up for a chat by bindBinder.
     */
    @Override
    default void setData(UserBinder data) {
        // Because of this delegation, overriding bindBinder is enough for the base Presenter's
        // setData path to bind a chat. An override of setData that skips this call would bypass
        // bindBinder.
        bindBinder(data);

    }

    void setFeedUnread(BinderFeed feed);

    void showFeedById(String feedId);

    void setInboxTipShown(boolean shown);

    void refreshFeeds();

    void cancelUploading(BinderFeed feed);

    void refreshView();

    void reloadFeeds();

    void setRemindMe(TaskEntity todo, long timeInMs);

    void shareFeedToBinder(BinderFeed item, UserBinder binder, long shareId);

    void setNotification(boolean mute);

    void onAddMember(View anchorView);

    void setFavorite(BinderFeed feedItem, boolean flag);

    void uploadOpenInFiles(UserBinder target);

    /**
     * The target of setData: every UserBinder passed through setData arrives here.
     */
    void bindBinder(UserBinder binder);

    void updateFeedStatus(long status);

    void deleteTodoComment(BinderFeed feedItem);

    void updatePageComment(BinderFeed feedItem, String text, List<String> mentionIds);

    void syncBinderData(Callback<Void> callback);

    boolean resendRelationInvite();

    void sharePublicView(BinderFeed feed, ResourceEntity target);

    void onResendInvitation(View anchorView);

    void sendTextMessage(String text, String translated, long checklistId, String subject, List<String> mentionIds, String urlPreview);

    boolean onSdkError(int errorCode, String message);

    /**
     * limit is a boxed Integer and may therefore be null; upwards and onlyCached are plain flags
     * that ChatView.showFeedPage also takes.
     */
    void loadMoreFeeds(boolean upwards, Integer limit, boolean onlyCached);

    void deleteComment2(BinderFeed feedItem);

    void deleteFeedFiles(BinderFeed feed);

    boolean isBoardReady();

    boolean onMemberAvatarClick(BoardUser member);

    void deleteFeed(BinderFeed feed, boolean locked);

    void requestPublicViewUrl(BinderFile file, List<PageEntity> pages);

    void deleteFileGroup(BinderFeed feed);

    void fetchFeedLink(BinderFeed feed);

    void deleteAttachments(BinderFeed feed);

    void deletePureTodo(BinderFeed feedItem);

    /**
     * feedSequence is a boxed Long, so implementations must allow a null sequence alongside the
     * web token.
     */
    void setFeedCursor(String webToken, Long feedSequence);

    void setBookmark(FeedItem flow, boolean bookmarked);

    void setSubscribed(boolean isSubscribed);

    void markAllFeedsRead();

    void deleteAnnotation(BinderMessage message);

    void setNotifyEnabled(boolean enable);

    /**
     * The pages list and the pdfDownload flag travel together with the web app URL in one request.
     */
    void requestDownloadUrl(String webAppURL, List<PageEntity> pages, boolean pdfDownload);

    int getBinderType();

    boolean canShowInvite();

    void deleteFeedFolder(BinderFeed item);

    void removeFeed(BinderFeed item);

    void updateBinderTitle();

    boolean isCopyMoveAllowed();

    boolean shareToApp(String webAppURL, String appURL, String filePath);

    List<BinderElement> getAnnotations(PageEntity page);

    void setPinned(String objectId, String objectType, boolean pinned);

    void sendVoiceMessage(BinderFeed feedItem, String filePath, long duration, String subject);

    boolean addFilesActionListener();

    boolean isChannel();

    boolean canAddFile();

    void deletePageComment(BinderFeed feedItem);

    void deleteFeedItem(String entryToken);

    void requestFileDownloadUrl(String webAppURL, ResourceEntity file);

    void requestMoreFeeds(boolean upwards);

    void loadMembers();

    void updateTodoComment(BinderFeed feedItem, String text, List<String> mentionIds);

    void refreshSyncedBoard();

    void deleteSignatureFile(BinderFeed feedItem);

    void postBoardFlag(boolean available);

    boolean isLoadingMore();

    void createTodo(String name, List<String> fileIdList);

    boolean hasBoardOwnerDelegate();

    boolean isConversationBinder();

    void setPendingFiles(List<BinderFile> files);

    void setPendingTodo(TaskEntity todo);

    boolean isUpToDate();

    /**
     * This overload differs from the default updateComment above, which takes a sequence and a
     * request id instead of mention ids and a link preview.
     */
    void updateComment(BinderFeed feedItem, String text, List<String> mentionIds, boolean altered, String linkPreview);
}
