/*
 * Callbacks through which the scheduling presenter drives its screen: default meeting info,
 * presence refreshes, subscriber lists, success, errors and closing.
 */
package calendar.presenter;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;

import java.util.List;

public interface MeetScheduleView extends BaseView {

    void onScheduled();

    void showMeetInfo(MeetInfo meetInfo, String userFirstName);


    void onPresenceUpdated(List<ContactInfo> contacts);

    void showScheduleError(int errorCode, String message);

    void onClose();

    void showSubscribers(List<ContactInfo> subscribers);
}
