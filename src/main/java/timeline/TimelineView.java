package timeline;

import android.os.Bundle;

import androidx.annotation.StringRes;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk.meet.model.Meet;

import java.util.ArrayList;
import java.util.List;

/**
 * What the timeline presenter asks of its screen: the conversation cards and meets of the
 * timeline, the filtered lists of a search, and messages.
 */
interface TimelineView extends BaseView {

    void showAllChats(ArrayList<ChatItem> chats, ArrayList<MeetWrapper> meetings);

    /** Search results replacing the shown ones; calendar are the matching cards, chats the server hits. */
    void updateChats(List<BinderItem> calendar, List<BinderItem> chats);

    /** Search results of a load-more. */
    void showChats(List<BinderItem> calendar, List<BinderItem> chats);

    void showMessageRes(@StringRes int message);

    void showToast(String message);

    void showInfo(String message);

    boolean isRefreshing();

    void openMeeting(Meet meet, Bundle extras);
}
