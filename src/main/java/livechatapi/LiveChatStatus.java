package livechatapi;

/**
 * Status of a live chat. The value is the routing status it stands for; a routing status with no
 * entry here counts as closed (LiveChatManager.toLiveChatStatus).
 */
public enum LiveChatStatus {
    // Office-hours status 60 (outside office hours) closes every live chat.
    MEPLiveChatClosed(60);

    private final int value;

    LiveChatStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
