package com.belrazo.binder.ui.chat;

import android.view.View;

import app.callback.BinderApi2;
import app.binder.model.BoardUser;
import app.binder.model.Bot;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SyncUser;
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

    void showBinderInfo(SyncUser user);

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
}
