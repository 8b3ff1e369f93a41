package app.account;

import resource.Resource;
import app.binder.model.AccountEntity;

/**
 * A Resource holding an AccountEntity plus display fields for one row. The string fields stay null
 * and unread stays false unless a setter or the five-argument constructor fills them.
 */
public class AccountState extends Resource<AccountEntity> {
    private String userName;
    private String dateText;
    private String conversationName;
    private String messageText;
    private boolean unread = false;
    private String avatarUrl;
    private String mentionId;

    public String getMentionId() {
        return mentionId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public AccountState(Status status) {
        super(status);
    }

    /**
     * This is the only constructor that sets unread, avatarUrl and mentionId; every other form
     * leaves them false or null.
     */
    public AccountState(AccountEntity entity, Status status, boolean unread, String avatarUrl, String mentionId) {
        super(entity, status);
        this.unread = unread;
        this.avatarUrl = avatarUrl;
        this.mentionId = mentionId;
    }

    public AccountState(AccountEntity entity, Status status) {
        super(entity, status);
    }

    /**
     * Error forms pass the status, message id and optional detail straight through to Resource.
     */
    public AccountState(Status errorCode, int msgId) {
        super(errorCode, msgId);
    }

    public AccountState() {
    }

    public AccountState(Status errorCode, int msgId, String detailMsg) {
        super(errorCode, msgId, detailMsg);
    }

    public String getUserName() {
        return userName;
    }

    public String getDateText() {
        return dateText;
    }

    public String getMessageText() {
        return messageText;
    }

    public String getConversationName() {
        return conversationName;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }
}
