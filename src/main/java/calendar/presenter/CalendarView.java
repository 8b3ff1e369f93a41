package calendar.presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseView;

import java.util.Date;
import java.util.List;

import chat.feed.BinderEntry;
import chat.feed.TimedFlag;

/**
 * UI contract the calendar presenter drives: lists of upcoming and previous entries with their day
 * headers, created, updated, deleted and status-changed meets, join and start states, invitees,
 * the subtitle and the periodic time refresh. The progress calls come from BaseView.
 */
public interface CalendarView extends BaseView {

    void showCreatedMeets(List<UserBinder> meet);

    void showUpcomingEntries(List<BinderEntry> entries, int level);

    void showPreviousEntries(List<BinderEntry> entries, int level);

    void showInvitees(InviteesVO inviteesVO);

    void showCallJoined(UserBinder meet);

    void showStartingMeet();

    void showMeetJoined(String meetId);

    void showMeetStatusChanged(UserBinder meet);

    void showNoMorePrevious();

    void showMeetsUpdated(List<UserBinder> meets);
    void showMeetsDeleted(List<UserBinder> meets);

    void refreshTime();

    void setSubtitle(String title);

    void showDayHeaders(List<TimedFlag> entries, int level);

    void showPreviousDayHeaders(List<TimedFlag> entries, int level);

    void showDate(Date date);
}
