package dalrarix;

import android.content.Context;

import com.belrazo.mepsdk.data.MEPChat;
import com.belrazo.mepsdk.data.MEPParticipant;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

/**
 * Definition of meet events.
 */
public interface MeetEvents {
    /**
     * Listener that receives a code.
     */
    interface CodeListener {
        /**
         * Result
         *
         * @param code the code
         */
        void onCode(int code);
    }

    /**
     * This listener is invoked after the meet is closed.
     */
    interface CloseListener {
        /**
         * Callback invoked after meet is closed.
         */
        void onClose();
    }

    /**
     * This listener is invoked after the meet is done.
     */
    interface DoneListener {
        /**
         * Callback invoked after meet is done.
         */
        void onDone();
    }

    /**
     * Filter that tests a chat.
     */
    interface ChatFilter {
        /**
         * This is the only filter type in this interface; a non-chat filter has no equivalent
         * here.
         */
        boolean test(MEPChat chat);
    }

    /**
     * This listener is invoked when the user needs to open a chat.
     */
    interface ChatOpenListener {
        /**
         * Callback invoked when the user needs to open a chat.
         *
         * @param context      the context.
         * @param mepBaseChat a chat instance need to open.
         */
        void onChatOpen(Context context, MEPChat mepBaseChat);
    }

    /**
     * This listener is invoked when the chat time is updated.
     */
    interface ChatTimeListener {
        /**
         * Callback invoked when the chat time is updated.
         *
         * @param mepBaseChat a chat instance need to update.
         * @param diff        the time difference
         */
        void onChatTimeUpdated(MEPChat mepBaseChat, long diff);
    }

    /**
     * This listener is invoked when user join meet.
     */
    interface UserJoinListener {
        /**
         * Callback invoked when the user join meet.
         *
         * @param mepBaseChat a chat instance.
         * @param user        Join user.
         */
        void onUserJoined(MEPChat mepBaseChat, User user);
    }

    /**
     * This listener is invoked when user leave meet.
     */
    interface UserLeaveListener {
        /**
         * Callback invoked when the user leave meet.
         *
         * @param mepBaseChat a chat instance.
         * @param user        Leave user.
         */
        void onUserLeft(MEPChat mepBaseChat, User user);
    }

    /**
     * This listener is invoked when current connection status change
     */
    interface ParticipantListener {
        /**
         * Callback invoked when current connection status change
         *
         * @param meet The related meet
         * @param participant current participant information
         */
        void onParticipantChanged(Meet meet, MEPParticipant participant);
    }

    /**
     * Only CloseListener appears in a method signature here. The other nested types are listener
     * contracts that are passed elsewhere.
     */
    void onEvent(CloseListener listener);
}
