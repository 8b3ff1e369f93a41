/*
 * Mutable holder for a live chat's name and status, read through the LiveChat getters and changed
 * only by its setters; the status is closed until setStatus is called.
 */
package livechat;

import livechatapi.LiveChat;
import livechatapi.LiveChatStatus;

public class LiveChatImpl implements LiveChat {
    private String mName;
    private LiveChatStatus mStatus = LiveChatStatus.MEPLiveChatClosed;

    public void setName(String name) {
        mName = name;
    }

    public void setStatus(LiveChatStatus mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public LiveChatStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "MEPLiveChatImpl{" +
                "mName='" + mName + '\'' +
                ", mStatus=" + mStatus +
                '}';
    }
}
