package todo;

import livechatapi.LiveChatAction;

/**
 * The to-do a left message became: the board it was copied into and its sequence there. Handed
 * to the host app's live chat action listener.
 */
public class Assignee implements LiveChatAction {
    private final String boardId;
    private final String todoSequence;

    public Assignee(String boardId, String todoSequence) {
        this.boardId = boardId;
        this.todoSequence = todoSequence;
    }

    @Override
    public String toString() {
        return "Assignee{boardId=" + boardId + ", todoSequence=" + todoSequence + "}";
    }
}
