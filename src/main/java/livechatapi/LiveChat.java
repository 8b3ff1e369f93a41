package livechatapi;

/**
 * A live chat (routing channel) as the host app sees it: its name and its status.
 */
public interface LiveChat {
    String getName();

    LiveChatStatus getStatus();
}
