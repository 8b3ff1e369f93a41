package livechatapi;

/**
 * What the host app's live chat action listener is told about (a left message and who it went to).
 */
public interface LiveChatAction {
}
