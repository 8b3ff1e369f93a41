package com.belrazo.sdk.chat.impl;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.chat.model.UploadFilesData;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.model.User;

import app.binder.model.BoardUser;
import com.belrazo.binder.model.entity.UserBase;

import core.IntentActions;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller of one open chat. While registered it is found under the chat id and the tag
 * "ChatController" (ActionListenerManager), so the chat's screens read its configuration and tell
 * the app's listeners what the user does in the chat.
 */
public class ChatControllerImpl implements ChatController {
    /**
     * Extras of the OPEN_FEED broadcast sent by openTodo, openSignature and openFile.
     */
    public static final String EXTRA_CHAT_ID = "chat_id";
    public static final String EXTRA_ITEM_TYPE = "item_type";
    public static final String EXTRA_ITEM_SEQUENCE = "item_sequence";

    /**
     * Answers whether the chat screen may send again the invitation of a relation chat.
     */
    public interface OnResendRelationInviteListener {
        boolean onResendRelationInvite(Chat chat, UserBase relation);
    }

    /**
     * Tells whether the resend-invitation view is shown.
     */
    public interface ResendInviteCallback {
        boolean canShowResendInviteView();
    }

    private final Chat chat;
    private final boolean registered;
    private ChatConfig chatConfig;
    private final List<ChatTab> extraTabs = new ArrayList<>();

    private ActionListener<ApiCallback<Boolean>> twoFAActionListener;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<Void> moreFilesActionListener;
    private ActionListener<ShareData> shareActionListener;
    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<User> memberAvatarClickedActionListener;
    private EventListener<List<ChangedChatMemberInfo>> onMembersChangedEventListener;
    private EventListener<Long> onMessageHistoryBeyondPermissionEventListener;
    private EventListener<Void> onChatDeleteEventListener;
    private EventListener<Chat> moveFileEventListener;
    private EventListener<Chat> copyFileEventListener;
    private EventListener<UploadFilesData> uploadFilesDataEventListener;
    private OnChatContentFilteredListener chatContentFilteredListener;
    private OnResendRelationInviteListener resendRelationInvitationListener;
    private ResendInviteCallback resendInviteCallback;

    public ChatControllerImpl(Chat chat) {
        this(chat, true);
    }

    /**
     * register false keeps the controller private to its creator (not found by the chat id).
     */
    public ChatControllerImpl(Chat chat, boolean register) {
        this.chat = chat;
        this.registered = register;
        if (register && chat != null) {
            ActionListenerManager.getInstance().putObject(chat.getId(), ActionListenerManager.TAG_CHAT_CONTROLLER, this);
        }
    }

    public Chat getChat() {
        return chat;
    }

    @Override
    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    @Override
    public void setChatConfig(ChatConfig chatConfig) {
        this.chatConfig = chatConfig;
    }

    @Override
    public List<ChatTab> getExtraTabs() {
        return extraTabs;
    }

    /**
     * The quick links of the organisation as add-file entries of this chat.
     */
    public ArrayList<ChatConfig.AddFileEntry> getQuickLinkEntries() {
        return MepClientInternal.getQuickLinksData(chat == null ? null : chat.getId());
    }

    // ---- opening items of the chat: the chat screen receives OPEN_FEED with the item

    public void openTodo(String sequence) {
        sendOpen("todo", sequence);
    }

    public void openSignature(String sequence) {
        sendOpen("signature", sequence);
    }

    public void openFile(String sequence) {
        sendOpen("file", sequence);
    }

    private void sendOpen(String type, String sequence) {
        if (chat == null || MepClientInternal.getApplication() == null) {
            return;
        }
        Intent intent = new Intent(IntentActions.OPEN_FEED);
        intent.putExtra(EXTRA_CHAT_ID, chat.getId());
        intent.putExtra(EXTRA_ITEM_TYPE, type);
        intent.putExtra(EXTRA_ITEM_SEQUENCE, sequence);
        LocalBroadcastManager.getInstance(MepClientInternal.getApplication()).sendBroadcast(intent);
    }

    @Override
    public void cleanup() {
        if (registered && chat != null) {
            ActionListenerManager.getInstance().removeObject(chat.getId(), ActionListenerManager.TAG_CHAT_CONTROLLER);
        }
    }

    // ---- listeners set by the app

    public ActionListener<ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }

    public void set2FAActionListener(ActionListener<ApiCallback<Boolean>> listener) {
        this.twoFAActionListener = listener;
    }

    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public void setAddFilesActionListener(ActionListener<Void> listener) {
        this.addFilesActionListener = listener;
    }

    public ActionListener<Void> getMoreFilesActionListener() {
        return moreFilesActionListener;
    }

    public void setMoreFilesActionListener(ActionListener<Void> listener) {
        this.moreFilesActionListener = listener;
    }

    public ActionListener<ShareData> getShareActionListener() {
        return shareActionListener;
    }

    public void setShareActionListener(ActionListener<ShareData> listener) {
        this.shareActionListener = listener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    public void setOpenTodoActionListener(ActionListener<Todo> listener) {
        this.openTodoActionListener = listener;
    }

    public ActionListener<User> getMemberAvatarClickedActionListener() {
        return memberAvatarClickedActionListener;
    }

    public void setMemberAvatarClickedActionListener(ActionListener<User> listener) {
        this.memberAvatarClickedActionListener = listener;
    }

    public EventListener<List<ChangedChatMemberInfo>> getOnMembersChangedEventListener() {
        return onMembersChangedEventListener;
    }

    public void setOnMembersChangedEventListener(EventListener<List<ChangedChatMemberInfo>> listener) {
        this.onMembersChangedEventListener = listener;
    }

    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return onMessageHistoryBeyondPermissionEventListener;
    }

    public void setOnMessageHistoryBeyondPermissionEventListener(EventListener<Long> listener) {
        this.onMessageHistoryBeyondPermissionEventListener = listener;
    }

    public EventListener<Void> getOnChatDeleteEventListener() {
        return onChatDeleteEventListener;
    }

    public void setOnChatDeleteEventListener(EventListener<Void> listener) {
        this.onChatDeleteEventListener = listener;
    }

    public EventListener<Chat> getMoveFileEventListener() {
        return moveFileEventListener;
    }

    public void setMoveFileEventListener(EventListener<Chat> listener) {
        this.moveFileEventListener = listener;
    }

    public EventListener<Chat> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public void setCopyFileEventListener(EventListener<Chat> listener) {
        this.copyFileEventListener = listener;
    }

    public EventListener<UploadFilesData> getUploadFilesDataEventListener() {
        return uploadFilesDataEventListener;
    }

    public void setUploadFilesDataEventListener(EventListener<UploadFilesData> listener) {
        this.uploadFilesDataEventListener = listener;
    }

    public OnChatContentFilteredListener getChatContentFilteredListener() {
        return chatContentFilteredListener;
    }

    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        this.chatContentFilteredListener = listener;
    }

    public OnResendRelationInviteListener getResendRelationInvitationListener() {
        return resendRelationInvitationListener;
    }

    public void setOnResendRelationInviteListener(OnResendRelationInviteListener listener) {
        this.resendRelationInvitationListener = listener;
    }

    public ResendInviteCallback getResendInviteCallback() {
        return resendInviteCallback;
    }

    public void setOnResendRelationInviteCallback(ResendInviteCallback callback) {
        this.resendInviteCallback = callback;
    }
}
