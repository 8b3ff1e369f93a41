/*
 * Loads the user's scheduled meets from a BinderApi scheduler over a time window, groups them into
 * per-day entries and day headers, and pushes them to the attached CalendarView. It also starts,
 * joins, cancels and invites to meets through LiveMeetManager. setData must run first, because it
 * creates the scheduler and registers for scheduler and EventBus events. attachView then resets
 * the window to 30 days back through 30 days ahead and loads it, and loadPreviousMeets pages
 * backwards 60 days at a time. The view can become null at any time through detachView, so each
 * callback checks it before touching the UI.
 */
package calendar.presenter;

import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.callback.BinderApi;
import app.callback.Callback;
import app.callback.MeetManager;
import app.callback.ProfileInteractorImpl;
import app.meet.view.FloatingMeetManager;
import app.payload.ItemPayload;
import app.util.BinderUtil2;
import app.util.CalendarDateUtil;
import app.util.DateUtil;
import chat.feed.BinderEntry;
import chat.feed.TimedFlag;
import core.AppContext;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import meet.call.CallSessionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calendar presenter that loads and lists scheduled meets
 */

public class CalendarPresenterImpl implements CalendarPresenter, BinderApi.MeetListener {

    private static final String TAG = "e";

    private CalendarView view;
    private BinderApi meetScheduler;
    private Map<String, List<UserBinder>> meetsByDay = new HashMap<>();
    private List<String> dayKeys = new ArrayList<>();
    private Timer refreshTimer;
    private List<BinderEntry> entries = new ArrayList<>();
    private Date selectedDate;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the presenter, so
     * refreshTime delivers view updates on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Bounds, in milliseconds, of the window that loadMeets requests. attachView sets them and
     * loadPreviousMeets moves them backwards.
     */
    private long reqStartTime = 0;
    private long reqEndTime = 0;

    /**
     * Orders meets by ascending active time. It returns -1, 0 or 1 from a comparison rather than
     * casting the long difference to int, which could flip the sign for far-apart times.
     */
    private Comparator<UserBinder> meetComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            long t1 = BinderUtil2.getActiveTime(o1);
            long t2 = BinderUtil2.getActiveTime(o2);
            if (t1 == t2) {
                return 0;
            }
            return (t1 - t2 > 0 ) ? 1 : -1;
        }
    };

    /**
     * Orders day headers by ascending date, using the same -1/0/1 scheme as meetComparator.
     */
    private Comparator<TimedFlag> entryComparator = new Comparator<TimedFlag>() {
        @Override
        public int compare(TimedFlag lhs, TimedFlag rhs) {
            long d1 = lhs.getDate().getTime();
            long d2 = rhs.getDate().getTime();
            if (d1 == d2) {
                return 0;
            }
            return (d1 - d2 > 0 ) ? 1 : -1;
        }
    };

    /**
     * Package-private factory, so a subclass can supply another BinderApi implementation.
     */
    BinderApi createScheduler() {
        return new MeetManager();
    }

    /**
     * Requests meets in the current window. An empty or null result steps further back with
     * loadPreviousMeets while the window end is still after the account's creation time; otherwise
     * the empty state is rendered. The progress indicator is hidden after either branch and on
     * error.
     */
    private void loadMeets(final boolean isVerticalMode) {
        if (meetScheduler != null) {
            meetScheduler.loadBindersInRange(reqStartTime, reqEndTime, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> meets) {
                    Log.d(TAG, "loadMeets: response = {}" , meets != null ? meets.size() : 0);
                    if (meets == null || meets.isEmpty()) {
                        if (reqEndTime > ProfileInteractorImpl.getInstance().getBinderInfo().getCreatedTime()) {
                            loadPreviousMeets(isVerticalMode);
                        } else {
                            populateMeets(null, isVerticalMode);
                        }
                    } else {
                        populateMeets(new ArrayList<UserBinder>(meets), isVerticalMode);
                    }
                    if(view != null) {
                        view.hideProgress();
                    }
                }
                @Override
                public void onError(int i, String s) {
                    if(view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * The offset is subtracted, so a positive offset moves backwards. shiftDays(base, 30) gives 30
     * calendar days before base. Calendar.DATE arithmetic handles month lengths and keeps the
     * local time of day across DST changes.
     */
    private long shiftDays(long base, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(base);
        calendar.add(Calendar.DATE, -offset);
        return calendar.getTimeInMillis();
    }

    /**
     * Local midnight of the current day, used as the anchor for the initial window.
     */
    private long getStartOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Also stores the date, so callers that only refresh the subtitle still update selectedDate.
     * The flags request month and year without the day of the month. date must be non-null
     * whenever a view is attached, or getTime() throws.
     */
    private void updateSubtitle(Date date) {
        selectedDate = date;
        if (view != null) {
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY
                    | DateUtils.FORMAT_CAP_AMPM;
            String stringDate = DateUtils.formatDateTime(AppContext.getContext(), date.getTime(), flags);
            view.setSubtitle(stringDate);
        }
    }

    /**
     * Turns meets into view data. It builds one header flag per distinct day that has meets (true)
     * and one entry per meet. In vertical mode it also adds flags (false) for each of the next 31
     * days that has no meets. It then sends either the upcoming or the previous lists to the view.
     */
    private void populateMeets(List<UserBinder> meetings, boolean isVerticalMode) {
        List<String> dateList = new ArrayList<>();
        List<TimedFlag> dateFlags = new ArrayList<>();
        List<BinderEntry> newEntries = new ArrayList<>();

        if (meetings != null) {
            // Sorts the caller's list in place. loadMeets passes a fresh copy, and the sort keeps
            // headers and entries in time order.
            Collections.sort(meetings, meetComparator);
            for (UserBinder userBinder : meetings) {
                if (userBinder == null) {
                    continue;
                }
                userBinder.setCacheEnabled2(true);
                long time = BinderUtil2.getActiveTime(userBinder);

                // Drops meets past the end of day 30 ahead, matching the upper bound of the
                // initial request window.
                if (time > getMaxTime()) {
                    continue;
                }

                String dayKey = CalendarDateUtil.formatDate(time);
                Date date = CalendarDateUtil.parseDate(dayKey);
                // dateList is the set of day keys already seen. Because the meets are sorted, the
                // first meet of each day creates that day's header.
                if (!dateList.contains(dayKey)) {
                    dateList.add(dayKey);
                    dateFlags.add(new TimedFlag(date, true));
                }
                newEntries.add(new BinderEntry(date, dayKey, userBinder));
            }
        }

        if (isVerticalMode) {
            // today is the current moment, not midnight. then is 31 days later, so the loop runs
            // for today plus the next 30 days: 31 iterations.
            GregorianCalendar calendar = new GregorianCalendar();
            Date today = calendar.getTime();
            calendar.add(Calendar.DATE, 31);
            Date then = calendar.getTime();
            for (Date d = today; d.before(then); d = calendar.getTime()) {
                calendar.setTime(d);
                String dayKey = CalendarDateUtil.formatDate(d.getTime());
                if (!dateList.contains(dayKey)) {
                    dateList.add(dayKey);
                    // The == reference check is true only on the first iteration. It adds a
                    // placeholder entry with no meet for today when the meet list is non-empty but
                    // none falls on today.
                    if (d == today && meetings != null && meetings.size() > 0) {
                        newEntries.add(new BinderEntry(d, dayKey, null));
                    }
                    dateFlags.add(new TimedFlag(d, false));
                }
                calendar.add(Calendar.DATE, 1);
            }
        }

        if (isVerticalMode) {
            // Only the vertical list is sorted here, because the padded days were appended after
            // the meet days. In the other branch the flags already follow the sorted meets.
            Collections.sort(dateFlags, entryComparator);
            if (view != null) {
                view.showDayHeaders(dateFlags, 0);
                view.showUpcomingEntries(newEntries, 0);
                updateSubtitle(selectedDate);
            }
        } else {
            if (view != null) {
                view.showPreviousDayHeaders(dateFlags, 0);
                view.showPreviousEntries(newEntries, 0);
                view.showDate(selectedDate);
                updateSubtitle(selectedDate);
            }
        }
    }

    /**
     * Must be called before attachView, which skips loading while meetScheduler is null. cleanup
     * undoes both registrations.
     */
    @Override
    public void setData(Void aVoid) {
        meetScheduler = createScheduler();
        meetScheduler.addListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public long getMaxTime() {
        //only load upcoming meets within the next 30 days
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 30);
        // Example: at 10:00 on 1 March this gives 31 March 23:59:59.999 local time.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onMeetsCreated(List<UserBinder> newMeets) {
        Log.d(TAG, "onMeetsCreated");
        for (UserBinder userBinder: newMeets) {
            userBinder.setCacheEnabled2(true);
        }
        if (view != null) {
            view.showCreatedMeets(newMeets);
        }
    }

    /**
     * Shows the starting state, then asks LiveMeetManager to start the meet. On success the
     * host-video flag is applied only when the current user hosts and host video is on.
     */
    private void startMeet(final UserBinder meet, boolean isAudioOn) {
        if (view != null) {
            view.showStartingMeet();
        }

        LiveMeetManager.getInstance().startScheduledMeet(meet, null, isAudioOn, new LiveMeetManager.MeetStartListener() {
            @Override
            public void onMeetStarted(String meetId) {
                if (view != null) {
                    if (new MeetImpl(meet).getHost().isMyself() && meet.isHostVideoOn()) {
                        LiveMeetManager.getInstance().applyMeetFlags(true, true);
                    } else {
                        LiveMeetManager.getInstance().applyMeetFlags(true, false);
                    }
                    view.showMeetJoined(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onMeetStartFailed(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void startScheduledMeet(UserBinder meet, boolean isAudioOn) {
        if (meet != null && meet.isMeet()) {
            if (meet.isMeetStarted()) {
                joinMeet(meet);
            } else {
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "startScheduledMeet(), meet already started!");
                    return;
                }

                BoardUser peer = BinderUtil2.getOtherMember(meet);
                Log.i(TAG, "startScheduledMeet: peer={}", peer);
                startMeet(meet, isAudioOn);
            }
        } else {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
        }
    }

    @Override
    public void startRefreshTimer() {
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshTime();
                }
            }, 5*60*1000, 5*60*1000);
        }
    }

    @Override
    public void onMeetsDeleted(List<UserBinder> changes) {
        Log.d(TAG, "onMeetsDeleted");
        if (view != null) {
            view.showMeetsDeleted(changes);
        }
    }

    @Override
    public void setSelectedDate(Date selectedDate) {
        this.selectedDate = selectedDate;
        updateSubtitle(selectedDate);
    }

    @Override
    public void attachView(CalendarView calendarView) {
        this.view = calendarView;
        selectedDate = new Date();
        if (this.view != null) {
            this.view.showProgress();
        }
        if (meetScheduler != null) {
            meetScheduler.loadBinders(new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {

                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }

        if (meetsByDay != null) {
            meetsByDay.clear();
        }

        if (dayKeys != null) {
            dayKeys.clear();
        }

        // Example: on 1 March the window runs from 30 January 00:00 to 31 March 23:59:59.999.
        reqStartTime = shiftDays(getStartOfToday(), 30);
        reqEndTime = getMaxTime();
        Log.d(TAG, "onViewCreate mReqStartTime = {}, mReqEndTime = {}", DateUtil.formatDate(reqStartTime), DateUtil.formatDate(reqEndTime));
        loadMeets(true);
    }

    @Override
    public void detachView() {
        view = null;
        if (meetsByDay != null) {
            meetsByDay.clear();
        }

        if (dayKeys != null) {
            dayKeys.clear();
        }
    }

    @Override
    public void loadPreviousMeets(boolean isVerticalMode) {
        reqEndTime = reqStartTime;
        reqStartTime = shiftDays(reqEndTime, 60);
        Log.d(TAG, "loadPreviousMeets mReqStartTime = {}, mReqEndTime = {}", DateUtil.formatDate(reqStartTime), DateUtil.formatDate(reqEndTime));
        if (reqEndTime > ProfileInteractorImpl.getInstance().getBinderInfo().getCreatedTime()) {
            loadMeets(isVerticalMode);
        } else {
            populateMeets(null, isVerticalMode);
            if (view != null) {
                view.showNoMorePrevious();
            }
        }
    }

    @Override
    public void stopRefreshTimer() {
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    @Override
    public void cleanup() {
        if (meetScheduler != null) {
            meetScheduler.cleanup();
            meetScheduler = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onMeetsUpdated(List<UserBinder> changes) {
        Log.d(TAG, "onMeetsUpdated");
        if (view != null) {
            view.showMeetsUpdated(changes);
        }
    }

    @Override
    public void inviteToMeet(UserBinder meet, final InviteesVO invitees) {
        if (meetScheduler != null) {
            if(view != null) {
                view.showProgress();
            }
            meetScheduler.leaveBinder(meet, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                        view.showInvitees(invitees);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        // 146 and 147 refresh the whole meet list, 211 carries a single meet whose status changed
        switch (payload.getType()) {
            case 146:
            case 147:
                if (view != null) {
                    view.showMeetsUpdated(null);
                }
                break;
            case 211:
                UserBinder meet = (UserBinder) payload.getTag();
                if(view != null) {
                    view.showMeetStatusChanged(meet);
                }
                break;
        }
    }
    
    @Override
    public void cancelMeet(UserBinder meet) {
        if (meetScheduler != null) {
            if(view != null) {
                view.showProgress();
            }
            meetScheduler.archiveBinder(meet, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if(view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void joinAudioCall(final UserBinder meet) {
        if(view != null) {
            view.showProgress();
        }
        MeetImpl m = new MeetImpl(meet);
        LiveMeetManager.getInstance().joinAudioCall(m, new ApiCallback<CallSession>() {

            @Override
            public void onCompleted(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionManager.getInstance().setCallSession(callSession);
                if (view != null) {
                    view.hideProgress();
                    view.showCallJoined(meet);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void joinMeet(final UserBinder meet) {
        if (LiveMeetManager.isMeetInProgress()) {
            if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();
            } else {
                Log.w(TAG, "startScheduledMeet(), meet already started!");
            }
            return;
        }

        Log.d("CalendarPresenterImpl", "joinMeet meetId" + meet.getMeetSessionKey());

        if(TextUtils.isEmpty(meet.getMeetSessionKey())){
            return;
        }

        if(view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().joinMeetByKey(meet.getMeetSessionKey(), new LiveMeetManager.MeetJoinListener() {

            @Override
            public void onJoinFailed(int errCode, String errMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoined(String meetId) {

                // The same flags as the non-host path in startMeet.
                LiveMeetManager.getInstance().applyMeetFlags(true, false);
                if (view != null) {
                    view.showMeetJoined(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onPersonalRoomStatus(LiveMeetManager.PersonalRoomStatus status) {

            }
        }, null);
    }

    @Override
    public void getTitle() {
        updateSubtitle(selectedDate);
    }

    @Override
    public Date getSelectedDate() {
        return selectedDate;
    }

    /**
     * The Timer runs this off the main thread, so the view call is posted to the handler's thread.
     */
    private void refreshTime() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.refreshTime();
                }
            }
        });
    }
}
