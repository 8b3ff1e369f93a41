package calendar.presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.Presenter;

import java.util.Date;

/**
 * Contract for the calendar screen's presenter: it loads and pages scheduled meets, tracks the
 * selected date, drives a five-minute refresh timer, and starts, joins, cancels or invites people
 * to a meet.
 */
public interface CalendarPresenter extends Presenter<CalendarView, Void> {

    long getMaxTime();

    void startScheduledMeet(UserBinder meet, boolean audioOn);

    void startRefreshTimer();

    void setSelectedDate(Date selectedDate);

    void loadPreviousMeets(boolean isVerticalMode);

    void stopRefreshTimer();

    void getTitle();

    void inviteToMeet(UserBinder meet, InviteesVO invitees);

    Date getSelectedDate();

    void cancelMeet(UserBinder meet);

    void joinAudioCall(UserBinder meet);

    void joinMeet(UserBinder next);
}
