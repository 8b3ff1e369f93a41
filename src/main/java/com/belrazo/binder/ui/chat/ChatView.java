package com.belrazo.binder.ui.chat;

import android.view.View;

import app.callback.BinderApi2;
import app.binder.model.BoardUser;
import app.binder.model.Bot;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * View contract the chat presenter drives: list contents, toolbar, dialogs and navigation.
 */
public interface ChatView extends BaseView {

    void showProgressView();

    void sendInitMessage();

    void showEmptyState();

    /**
     * Four independent flags for the compose toolbar state.
     */
    void setToolbarState(boolean visible, boolean invite, boolean enable, boolean expand);

    void setListItems(List<BinderFeed> items);

    void notifyItemsUpdated(List<BinderFeed> binderFeeds);

    void setToolbarVisible(boolean visible);

    void refreshItems();

    void onItemsDeleted(List<BinderFeed> items);

    void showRetry();

    boolean isLoading();

    void scrollToBottom();

    void updatePendingInvites(int count);

    /**
     * addedAtHead tells whether the items go at the head of the list rather than the tail.
     */
    void onItemsAdded(List<BinderFeed> items, boolean addedAtHead);

    void onResendInvitation(View view);

    void showBinderRecord(BinderApi2.BinderRecord binderRecord);

    void showErrorDialog(int errorCode);

    void showMemberPicker(List<String> currentAssignees, List<BoardUser> binderFollowers);

    void onPinChanged(boolean pinned);

    void onLinkPreviewRemoved();

    void openAttachment(String fileType, String previewUrl, BinderFile attachment);

    void selectPage(long pageNumber);

    void showMiviBex(BinderFeed item);

    void onMoveSucceeded(UserBinder binder);

    /**
     * cancelled is passed together with the operation and target it refers to.
     */
    void onTargetSelected(int operation, UserBinder target, boolean cancelled);

    void openLink(String link);

    void onMoveFailed();

    void startRecording(BinderFeed feed);

    void onResultReceived(int requestCode, String resultStr);

    void onResourceShareRequested(int resourceType, String resourceId);

    /**
     * Opens the share dialog for a file with the selected pages plus the title and token fields.
     */
    void openShareDialog(BinderFile item, List<PageEntity> selectedItems, String title, String nonChatToken, String fileNameForToken);

    void saveActionItems(List<String> founds, boolean hasAnnotation);

    void showBinderList(List<BinderFeed> items, boolean forceShow, boolean isQuickReply);

    void onMediaUpdated(List<Bot> bots);

    /**
     * add comes with the object to scroll to.
     */
    void scrollToFeed(BinderObject object, boolean add);

    void hideKeyboard();

    void onBinderCopied(UserBinder binder, boolean newBinder);

    void onFilesUpdated(List<BoardUser> updatedMembers);

    /**
     * showAlerter and the new message count are passed separately.
     */
    void updateNewMessages(boolean showAlerter, int newMessageCnt);

    void showBinderInfo(CurrentUser user);

    void showChatHeader(Binder2 binder);

    /**
     * allowed comes with the updated binder.
     */
    void onBinderInfoUpdated(Binder2 binder2, boolean allowed);

    void onPagesNotReady(int convertingPage, String fileName);

    /**
     * renamed accompanies the updated binder.
     */
    void onBinderUpdated(UserBinder binder, boolean renamed);

    void dismissDialog();

    void onDataChanged();

    void onFeedAdded(BoardUser member, long sn);

    void sendTextMessage(String msg);

    void onUserRelationPending(boolean isPending);

    void openChatEntry(BinderFeed feed, String roomId, String text, String title);

    void setInboxVisible(boolean visible);

    // The calls below are the ones ChatPresenterImpl makes on its view.

    void handleCloseEvent();

    void onAnnotationDeleted();

    void onBoardReady();

    void onUpToDate();

    void onCopyCompleted(UserBinder target, boolean isCurrentBinder);

    void onMoveFilesFailed();

    void onSyncError(int errorCode);

    void refreshOptionsMenu();

    void removeFeeds(List<BinderFeed> feeds);

    void setAddButtonVisible(boolean visible);

    void setBoardTitle(String title);

    void setBots(List<Bot> bots);

    void setInboxTipVisible(boolean visible);

    void setMembers(List<BoardUser> members);

    void setPendingCount(int count);

    void setPinnedState(boolean pinned);

    void setSocialSuspended(boolean suspended);

    void showAddMemberMenu(View anchorView);

    void showAnnotationError(BinderMessage message);

    void showBoardInfo(Binder2 board);

    void showChannelState(Binder2 board, boolean changed);

    void showDownloadError(int errorCode, String message);

    void showDownloadLink(String downloadUrl, String fileName, BinderFile file);

    void showError(int errorCode, String message);

    void showFeedDetail(BinderFeed feed, boolean fromNotification);

    void showFeedDetail2(BinderFeed feed);

    void showFeedLink(String link);

    void showFeedLoading(boolean loading, int count);

    void showFeedPage(List<BinderFeed> feeds, boolean upwards, boolean onlyCached);

    void showFeedsAround(BinderFeed feed);

    void showMentions(List<String> mentionIds, List<BoardUser> members);

    void showMovedFiles(UserBinder target);

    void showOfflineNotice();

    void showPublicViewLink(BinderFeed feed, String viewUrl, String pictureUrl, String downloadUrl);

    void showPublicViewUrl(BinderFile file, List<PageEntity> pages, String viewUrl, String pictureUrl, String downloadUrl);

    void showRefreshRequired();

    void showShareError(int errorCode, String message);

    void showSocialError(int errorCode, UserBinder binder, boolean reactivate);

    void showSocialStatus(UserBinder binder, boolean success);

    void showTyping(BoardUser member, long gapsBetweenTimestamp);

    void updateAccessTime(long accessTime);

    void updateFeedList(List<BinderFeed> feeds, boolean noMoreFeeds);

    void updateFeeds(List<BinderFeed> feeds);

    void updateRecord(BinderApi2.BinderRecord record);

    void updateTimestamps(List<String> ids, boolean changed);
}
