/*
 * Presents the detail and edit screen of a scheduled meeting, turning form edits, menu actions and
 * member changes into calls on meetApi and binderApi, and reporting progress, members, RSVP states
 * and contact presence to a MeetEditView. setData must run first: it registers with EventBus,
 * fills binder, sessionInfo and binderId, and creates binderApi, which attachView uses at once;
 * cleanup undoes the registration. An edit of a recurring meeting can start several requests at
 * once, such as scheduling a new meeting while rewriting the original series. Each request raises
 * the shared pendingRequests counter, and finishPendingOperation hides progress, posts ItemPayload
 * events and closes the view only once that counter falls to zero.
 */
package app.meet;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;
import app.binder.model.TeamGroup;
import app.board.PresenceManager;
import app.board.SessionManager;
import app.callback.BinderApi;
import app.callback.BinderApi2;
import app.callback.BinderController;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.MeetManager;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.callback.UserCapabilityManager;
import core.AppContext;
import core.MeetConfig;
import com.google.ical.values.DateTimeValueImpl;
import app.deeplink.MeetUtils;
import app.deeplink.TimeZoneUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.payload.ItemPayload;
import app.util.TimeUtil;
import app.util.BinderUtil2;
import app.util.DateUtil;
import app.util.UserCapUtil;

import calendar.presenter.TimeZoneInfo;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.util.ToastUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MeetDetailPresenter implements MeetEditPresenter, BinderApi2.EntityListener, PresenceManager.PresenceUpdateListener {

    private static final String TAG = "r";

    /**
     * Created with the presenter, so the null checks on meetApi in the public methods never fail;
     * binderApi, by contrast, stays null until setData and becomes null again after cleanup.
     */
    protected final BinderApi meetApi = new MeetManager();
    protected MeetEditView view;
    private final BinderController settingsProvider = ProfileInteractorImpl.getInstance();

    /**
     * Direct members from the last fetchBinders result. The callback replaces this reference
     * rather than filling it, so it holds whatever list the repository returned.
     */
    private List<BoardUser> members = new ArrayList<>();
    /**
     * Counts requests still in flight across every edit path. Each request increments it before it
     * starts and decrements it when it ends, and finishPendingOperation treats any value at or
     * below zero as "all done". Callbacks may change it from any thread, hence the atomic type.
     */
    private AtomicInteger pendingRequests = new AtomicInteger(0);
    private PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
    /**
     * Read by finishPendingOperation and deleteMeet and passed to view.setActionsEnabled. The edit
     * entry points set it to false and the delete paths set it to true.
     */
    protected boolean deleting = false;
    /**
     * Once set, every later finishPendingOperation that reaches zero also posts the current binder
     * with payload type 206. It is never reset within this class.
     */
    private boolean notifyBinderDeleted = false;

    protected UserBinder binder;
    protected Binder2 sessionInfo;
    protected String binderId;
    /**
     * Meeting to announce with payload type 211 when the pending operations finish. The
     * announcement clears it, so it is posted at most once per value.
     */
    private UserBinder updatedBinder;
    protected BinderApi2 binderApi;
    private boolean teamsEnabled = true;
    /**
     * Team entries shown beside the members. They are filled by fetchPendingBinders and kept
     * current by the onEntities callbacks, and they stay empty when teams are disabled.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Every UserBase ever passed to setContacts. onPresenceChanged searches this list to decide
     * whether the contact view needs a redraw.
     */
    private List<UserBase> contacts = new ArrayList<>();

    @Override
    public void setData(UserBinder binder) {
        // Must be paired with the unregister call in cleanup. If setData ran twice without cleanup
        // in between, EventBus would reject the second registration of the same subscriber.
        EventBus.getDefault().register(this);
        // Read once here and cached. The settings checked later by isRepeatable and isEditable are
        // read fresh on each call.
        teamsEnabled = ProfileInteractorImpl.getInstance().getBinderInfo().isTeamsEnabled();

        this.binder = binder;
        // A fresh entity keyed by this meeting's board id. It supplies the original session key to
        // scheduleMeet and is handed to view.showMember once the binder has loaded.
        sessionInfo = new Binder2();
        sessionInfo.setObjectId(this.binder.getBoardId());

        // The original board id of the series, not this occurrence's board id. scheduleMeet
        // receives it as oldBinderId, and getTimeText reads a name through it.
        this.binderId = this.binder.getMeetOriginalBoardId();


        binderApi = new BinderRepository();

        // Passes the meeting session key to deleteFlow. Both outcomes are ignored, and setData
        // goes on without waiting for the result.
        UserCapabilityManager.getInstance().deleteFlow(binder.getMeetSessionKey(), new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });

    }

    @Override
    public void showMeetDetail(MeetInfo meetInfo, List<ContactInfo> toContactInfos, List<ContactInfo> addInvitees, List<BoardUser> removeMembers, int type) {
        // Applies an edit of a recurring meeting. Per the log texts, type 10 changes only this
        // occurrence, 20 changes this and the following ones, and 30 changes the whole series; any
        // other value does nothing after the progress indicator appears.
        Log.d(TAG, "updateRecurringMeetInfo(), meeting info = {}", meetInfo);
        deleting = false;
        if (this.binder == null || this.meetApi == null || meetInfo == null) {
            return;
        }
        //check user cap
        long duration = meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime();
        if (UserCapUtil.checkMeetDurationExceeded(duration)) {
            return;
        }
        if (this.view != null) {
            this.view.showProgress();
        }
        if (type == 10) {
            // Passing true ignores the repeat rule, so the chat history is reset only when start,
            // end or timezone differ from this occurrence.
            boolean resetChatHistory = isMeetInfoTimeChanged(meetInfo, true);
            // The occurrence is split off as a one-off meeting, so it carries neither a repeat
            // rule nor excluded dates.
            meetInfo.setRepeatRule(null);
            meetInfo.setExdate("");
            // Schedules the split-off meeting with deleteOldBinder true. The calls below then take
            // this date out of the original series, so two requests run in parallel and the view
            // closes only after both finish.
            scheduleMeet(meetInfo, toContactInfos, binderId, true, resetChatHistory);

            // The same branching as onMenuAction action 10. Here it removes the occurrence from
            // the series after it has been copied, not instead of copying it.
            boolean isOnlyOne = MeetUtils.isSingleOccurrence(binder);
            boolean isOriginalMeet = MeetUtils.isOriginalOccurrence(binder);
            boolean isLastMeet = MeetUtils.isLastOccurrence(binder);
            Log.i(TAG, "updateRecurringMeetInfo TYPE_THIS_MEET isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
            if (isOnlyOne) {
                //If this meeting is the only one of multiple recurring meetings, directly tag the date when selected
                if (isOriginalMeet) {
                    notifyBinderDeleted = true;
                }
                tagOriginalMeetDate(true);
            } else {
                //If it is an original meeting, move the original meeting time to the next meeting
                if (isOriginalMeet) {
                    notifyBinderDeleted = true;
                    moveOriginalStartToNextMeet(true);
                } else if (isLastMeet) {
                    //If this is the last meeting, set the previous date as the original Repeat end date
                    setPreviousMeetAsRepeatEnd(true);
                } else {
                    //Otherwise, tag this date in the original meeting
                    tagOriginalMeetDate(true);
                }
            }
        } else if (type == 20) {
            // Passing false means a changed repeat rule also counts as a change. When it does,
            // scheduleMeet invites everyone afresh instead of carrying over earlier responses.
            boolean resetChatHistory = isMeetInfoTimeChanged(meetInfo, false);
            String rrule = binder.getRrule();
            // Uses the stored rule of this meeting to decide what clearExpiredRepeatEnd does to
            // the form's own data.
            MeetUtils.clearExpiredRepeatEnd(rrule, meetInfo);
            // Starts a new series at this occurrence while the original series is cut off just
            // before it. Both requests count toward the same pending counter.
            scheduleMeet(meetInfo, toContactInfos, binderId, true, resetChatHistory);
            Log.i(TAG, "updateRecurringMeetInfo TYPE_THIS_AND_FOLLOWING_MEET");
            setPreviousMeetAsRepeatEnd(true);
        } else if (type == 30) {
            Log.i(TAG, "updateRecurringMeetInfo TYPE_ALL_MEET");
            if (removeMembers != null && !removeMembers.isEmpty()) {
                // Starts its own counted request that runs in parallel with the update below.
                removeMembers(removeMembers);
            }
            // Normalises the stored rule by passing it through the provider's parse and format.
            // The comparison below then sees text in the provider's form; when no config is
            // present, an empty string is compared instead.
            MeetConfig galdaZa = AppContext.getConfigManager().getGaldaZa();
            String rruleStr = "";
            if (galdaZa != null) {
                RepeatEntity repeatEntity = galdaZa.getProvider().parseRrule(binder.getRrule());
                rruleStr = galdaZa.getProvider().formatRrule(repeatEntity);
            }
            //if start time or timezone/ repeat changes, clear the set exdate
            if (binder.getScheduledStartTime() != meetInfo.getStartTime().getTime()
                    || !TextUtils.equals(binder.getMeetTimezone(), meetInfo.getTimezone())
                    || !TextUtils.equals(rruleStr, meetInfo.getRepeatRule())
            ) {
                meetInfo.setExdate("");
            }

            boolean resetBinderAcceptState = isMeetInfoTimeChanged(meetInfo, false);
            // Passed as the skipNotification argument of updateMeet, so attendees are notified
            // only when the time, timezone or rule really changed.
            boolean shipNotification = !resetBinderAcceptState;
            if (!resetBinderAcceptState) {
                // Time and rule are unchanged, so the stored rule text is sent back as it is
                // instead of the form's reformatted copy.
                meetInfo.setRepeatRule(binder.getRrule());
            }
            Log.d(TAG, "updateRecurringMeetInfo resetBinderAcceptState = {} shipNotification = {}", resetBinderAcceptState, shipNotification);

            // When the occurrence stays on its own day, the form's times refer to this occurrence
            // and must be moved to the series' first occurrence. For example, if this occurrence
            // runs 10:00–11:00 and is moved to 10:30–11:30, both offsets are 1,800,000 ms, and a
            // series starting 10:00 on its first day becomes 10:30–11:30. When the day changes,
            // the form's times are sent unchanged.
            if (DateUtil.isSameDay(meetInfo.getStartTime().getTime(), binder.getScheduledStartTime())) {
                // Shift the original meet by the same offset as this occurrence
                long originalStart = binder.copyForOriginalRecurrent().getScheduledStartTime();
                long originalEnd = binder.copyForOriginalRecurrent().getScheduledEndTime();

                long nextMeetOffsetStart = meetInfo.getStartTime().getTime() - binder.getScheduledStartTime();
                long nextMeetOffsetEnd = meetInfo.getEndTime().getTime() - binder.getScheduledEndTime();

                long newStartTime = originalStart + nextMeetOffsetStart;
                long newEndTime = originalEnd + nextMeetOffsetEnd;
                meetInfo.setStartTime(new Date(newStartTime));
                meetInfo.setEndTime(new Date(newEndTime));
            }
            String rrule = binder.getRrule();
            MeetUtils.clearExpiredRepeatEnd(rrule, meetInfo);
            // Whole-series edits always announce the original meeting with payload type 206 once
            // everything finishes.
            notifyBinderDeleted = true;
            // openUpdatedBinder is true, so updateMeet stores the meeting in updatedBinder; for a
            // recurring meeting it stores the original recurrence, which is announced with payload
            // type 211 at the end.
            updateMeet(meetInfo, addInvitees, true, resetBinderAcceptState, shipNotification);
            // A changed reminder interval needs a separate request. The counter is raised here
            // because updateMeetStartTime only decrements it.
            if (meetInfo.getReminderInterval() != binder.getMeetReminderInterval()) {
                pendingRequests.incrementAndGet();
                updateMeetStartTime(meetInfo.getReminderInterval());
            }
        }
    }

    @Override
    public void updateMeetDetail(MeetInfo meetInfo, List<ContactInfo> toContactInfos, List<ContactInfo> addInvitees, List<BoardUser> removeMembers) {
        // Applies an edit to a meeting that is not split by occurrence. Owners rewrite the whole
        // meeting; everyone else can only change the attendee list.
        Log.d(TAG, "updateNormalMeetInfo(), meeting info = {}", meetInfo);
        deleting = false;
        if (this.binder == null || this.meetApi == null || meetInfo == null) {
            return;
        }
        // The ownership check comes before the duration check and before showProgress, so
        // non-owners skip both.
        if (!this.binder.isOwner()) {
            Log.d(TAG, "updateNormalMeetInfo attendeeUpdateMembers addInvitees = {} removeMembers = {}", addInvitees, removeMembers);
            updateAttendees(meetInfo, toContactInfos, addInvitees, removeMembers);
            return;
        }
        //check user cap
        long duration = meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime();
        if (UserCapUtil.checkMeetDurationExceeded(duration)) {
            return;
        }
        if (this.view != null) {
            this.view.showProgress();
        }
        // This path uses the form's own rule, where showMeetDetail uses the stored rule of the
        // meeting.
        String rrule = meetInfo.getRepeatRule();
        MeetUtils.clearExpiredRepeatEnd(rrule, meetInfo);
        if (this.binder.isMeetEnded() && !this.binder.isRecurringMeet() && !TextUtils.isEmpty(meetInfo.getRepeatRule())) {
            //An ended meeting edited into a recurring meeting is scheduled as a new meeting
            Log.d(TAG, "updateNormalMeetInfo edit a ended meet to recurring meet, Schedule a new meet");
            scheduleMeet(meetInfo, toContactInfos, binderId, false, true);
            return;
        }
        // The form's times are sent as they are, with no shift to an original occurrence, unlike
        // the whole-series path of showMeetDetail.
        long scheduledStart = meetInfo.getStartTime().getTime();
        long scheduledEnd = meetInfo.getEndTime().getTime();

        if (removeMembers != null && !removeMembers.isEmpty()) {
            removeMembers(removeMembers);
        }
        // Raised directly because createBinder is called here, not through updateMeet, which would
        // raise the counter itself.
        pendingRequests.incrementAndGet();
        boolean resetBinderAcceptState = isMeetInfoTimeChanged(meetInfo, false);
        boolean shipNotification = !resetBinderAcceptState;
        Log.d(TAG, "updateNormalMeetInfo resetBinderAcceptState = {} shipNotification = {}", resetBinderAcceptState, shipNotification);
        meetApi.createBinder(binder, binder.getMeetOriginalBoardId(),
                meetInfo.getTopic(), scheduledStart, scheduledEnd, meetInfo.getTimezone(), meetInfo.getAgenda(),
                meetInfo.isAutoRecording(), resetBinderAcceptState ? meetInfo.getRepeatRule() : binder.getRrule(), meetInfo.getExdate(), resetBinderAcceptState, shipNotification,
                meetInfo.isHostVideoOn(), meetInfo.isParticipantVideoOn(), meetInfo.getReminderInterval(), meetInfo.isMuteParticipantsUponEntry(),
                meetInfo.isPrivate(), meetInfo.isPasswordProtected(), meetInfo.isWaitingRoomEnabled(),
                new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder binder) {
                        if (addInvitees != null && !addInvitees.isEmpty()) {
                            // Invites into the presenter's current meeting rather than the
                            // callback's result. inviteMembers raises the counter before
                            // finishPendingOperation lowers it, so the view cannot close between
                            // the two requests.
                            inviteContacts(MeetDetailPresenter.this.binder, addInvitees);
                        }
                        finishPendingOperation();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMessage);
                        // Lowers the counter without closing the view, so the user stays on the
                        // edit screen after a failed update.
                        pendingRequests.decrementAndGet();

                        if (MeetDetailPresenter.this.view != null) {
                            MeetDetailPresenter.this.view.hideProgress();
                        }
                    }
                });
        // Checked after createBinder has been started, so the reminder request runs in parallel
        // with the update.
        if (meetInfo.getReminderInterval() != this.binder.getMeetReminderInterval()) {
            pendingRequests.incrementAndGet();
            updateMeetStartTime(meetInfo.getReminderInterval());
        }
    }

    @Override
    public void onMenuAction(int action) {
        // Handles the delete menu of a recurring meeting. The action codes match the type codes of
        // showMeetDetail, and deleting is set before any request, so the final setActionsEnabled
        // call receives true.
        deleting = true;
        Log.i(TAG, "deleteRecurringMeet type = {}", action);
        if (action == 10) {
            boolean isOnlyOne = MeetUtils.isSingleOccurrence(binder);
            boolean isOriginalMeet = MeetUtils.isOriginalOccurrence(binder);
            boolean isLastMeet = MeetUtils.isLastOccurrence(binder);
            Log.i(TAG, "isOnlyOne = {} isOriginalMeet = {} isLastMeet = {}", isOnlyOne, isOriginalMeet, isLastMeet);
            if (isOnlyOne) {
                //If this meeting is the only one of multiple recurring meetings, directly tag the date when selected
                if (isOriginalMeet) {
                    notifyBinderDeleted = true;
                }
                tagOriginalMeetDate(true);
            } else {
                //If it is an original meeting, move the original meeting time to the next meeting
                if (isOriginalMeet) {
                    notifyBinderDeleted = true;
                    moveOriginalStartToNextMeet(true);
                } else if (isLastMeet) {
                    //If this is the last meeting, set the previous date as the original Repeat end date
                    setPreviousMeetAsRepeatEnd(true);
                } else {
                    //Otherwise, tag this date in the original meeting
                    tagOriginalMeetDate(true);
                }
            }
        } else if (action == 20) {
            // Deleting this and the following occurrences only ends the series at the previous
            // occurrence, so no new meeting is scheduled.
            setPreviousMeetAsRepeatEnd(true);
        } else if (action == 30) {
            // Deleting every occurrence uses the same path as a meeting without recurrence.
            deleteMeet();
        }
    }

    @Override
    public void deleteMeet() {
        // Set before the null checks, so the flag changes even when no request is sent.
        deleting = true;
        if (this.meetApi == null || this.binder == null) {
            return;
        }
        Log.i(TAG, "deleteNormalMeet");
        if (this.view != null) {
            this.view.showProgress();
        }
        // Hides progress in both outcomes. Only success re-enables the view's actions with
        // deleting, which is true here.
        meetApi.refreshBinder(binder, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.hideProgress();
                    MeetDetailPresenter.this.view.setActionsEnabled(deleting);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onEntitiesRemoved(List<BoardUser> members) {
        // Relies on equals of BoardUser to match the removed entries against the cached team list.
        teams.removeAll(members);

        refreshMembersRsvp();
    }

    /**
     * Plain invitation with notifications sent, no original meeting id and no follow-up step. The
     * request counts toward pendingRequests, so its completion can close the view.
     */
    public void inviteContacts(UserBinder binder, List<ContactInfo> addInvitees) {
        inviteMembers(binder, addInvitees, false, false, null, null);
    }



    private void tagOriginalMeetDate(boolean clearChatHistory) {
        // Excludes this occurrence from the original series by adding its start time to the
        // series' exdate list.
        Log.i(TAG, "tagThisDateInOriginalRecurringMeet skipNotification = {}", clearChatHistory);
        TimeZoneInfo tzInfo = TimeZoneUtil.createTimeZoneInfo(binder.getMeetTimezone());
        // The wall-clock fields are read in the meeting's own timezone, so the excluded date
        // matches the series' local occurrence times rather than the device's timezone.
        Calendar calendar = new GregorianCalendar(tzInfo.getTimeZone());
        calendar.setTimeInMillis(binder.getScheduledStartTime());
        DateTimeValueImpl dateTag = new DateTimeValueImpl(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)
        );
        String exdateSet = binder.getExdate();

        // Dates are joined with commas. For example, an existing list "A" becomes "A,T", and an
        // empty list becomes just "T".
        exdateSet = TextUtils.isEmpty(exdateSet) ? dateTag.toString() : exdateSet + "," + dateTag.toString();
        // Starts from the original recurrence's values, so only the exdate changes in the update
        // sent.
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setExdate(exdateSet);
        // Does not set updatedBinder. An existing list of attendees is neither reset nor
        // re-invited.
        updateMeet(meetInfo, null, false, false, clearChatHistory);
    }

    /**
     * Move the meeting time of the original recurring meeting to the next moment
     */
    private void moveOriginalStartToNextMeet(boolean clearChatHistory) {
        Log.i(TAG, "updateOriginalRecurringMeetStartDateToNextMeetDate skipNotification = {}", clearChatHistory);
        // Falls back to getNextDay when MeetUtils finds no later occurrence, so startTime has a
        // value before it is used below.
        Date startTime = MeetUtils.getNextOccurrence(binder);
        if (startTime == null) {
            startTime = MeetUtils.getNextDay(binder);
        }
        // Keeps the occurrence's length. For example, a 09:00–09:30 meeting gives 1,800,000 ms, so
        // a next occurrence at 09:00 ends at 09:30.
        long duration = binder.getScheduledEndTime() - binder.getScheduledStartTime();
        Date endTime = new Date(startTime.getTime() + duration);
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setStartTime(startTime);
        meetInfo.setEndTime(endTime);
        updateMeet(meetInfo, null, false, false, clearChatHistory);
    }

    /**
     * Set the previous moment as the repetitive end to the original recurring meeting
     */
    private void setPreviousMeetAsRepeatEnd(boolean clearChatHistory) {
        Log.i(TAG, "setPreviousMeetDateAsRepeatEndDateForOriginalRecurringMeet skipNotification = {}", clearChatHistory);
        // Falls back to the end of the previous day when no earlier occurrence is found.
        Date lastOccurrenceEnd = MeetUtils.getLastOccurrenceEnd(binder);
        if (lastOccurrenceEnd == null) {
            lastOccurrenceEnd = MeetUtils.getPreviousDayEnd(binder);
        }
        MeetConfig galdaZa = AppContext.getConfigManager().getGaldaZa();
        // Rewrites the stored rule so that it ends at lastOccurrenceEnd. The remaining rule parts
        // come from the parsed stored rule, and the end type is set to 5 to go with the end date.
        RepeatEntity repeatEntity = galdaZa.getProvider().parseRrule(binder.getRrule());
        repeatEntity.setEndDate(lastOccurrenceEnd);
        repeatEntity.setEndType(5);
        String rrule = galdaZa.getProvider().formatRrule(repeatEntity);

        // Only the repeat rule differs from the original series' values in the update sent.
        MeetInfo meetInfo = buildMeetInfo();
        meetInfo.setRepeatRule(rrule);
        updateMeet(meetInfo, null, false, false, clearChatHistory);
    }

    /**
     * Built from the original recurrence, so series-level edits start from the series' values
     * rather than this occurrence's. The auto-recording flag is the one stored on the meeting
     * (binderApi.isConnected reads it).
     */
    private MeetInfo buildMeetInfo() {
        UserBinder originalBinder = binder.copyForOriginalRecurrent();
        MeetInfo meetInfo = new MeetInfo();
        meetInfo.setTopic(originalBinder.getName());
        meetInfo.setAgenda(originalBinder.getAgenda());
        meetInfo.setStartTime(new Date(originalBinder.getScheduledStartTime()));
        meetInfo.setEndTime(new Date(originalBinder.getScheduledEndTime()));
        meetInfo.setRepeatRule(originalBinder.getRrule());
        meetInfo.setTimezone(originalBinder.getMeetTimezone());
        meetInfo.setExdate(originalBinder.getExdate());
        meetInfo.setNotifyOnChange(true);
        meetInfo.setParticipantVideoOn(originalBinder.isParticipantVideoOn());
        meetInfo.setHostVideoOn(originalBinder.isHostVideoOn());
        meetInfo.setAutoRecord(binderApi.isConnected());
        meetInfo.setReminderInterval(originalBinder.getMeetReminderInterval());
        meetInfo.setMuteParticipantsUponEntry(originalBinder.isMuteParticipantsUponEntry());
        meetInfo.setPasswordProtected(originalBinder.isPasswordProtected());
        meetInfo.setPrivate(originalBinder.isPrivate());
        meetInfo.setWaitingRoomEnabled(originalBinder.isWaitingRoomEnabled());
        return meetInfo;
    }

    /**
     * Updates the meet with the given info and invites the given contacts afterwards
     */
    private void updateMeet(MeetInfo meetInfo, List<ContactInfo> addInvitees, boolean openUpdatedBinder, boolean resetBinderAcceptState, boolean skipNotification) {
        Log.d(TAG, "updateMeet addInvitees = {}, resetBinderAcceptState = {}, skipNotification = {}", addInvitees, resetBinderAcceptState, skipNotification);
        // Only the user-facing edits pass true. The internal series rewrites pass false and leave
        // updatedBinder as it is.
        if (openUpdatedBinder) {
            if (binder.isRecurringMeet()) {
                updatedBinder = binder.copyForOriginalRecurrent();
            } else {
                updatedBinder = binder;
            }
        }
        if (this.view != null) {
            this.view.showProgress();
        }
        // Raised after showProgress and before the request starts, so a callback that fires at
        // once cannot push the counter below the requests still in flight.
        pendingRequests.incrementAndGet();
        // Sends every field of meetInfo to the meeting given by binder and its original board id.
        // Callers choose between the current occurrence's values and values built from the
        // original series.
        meetApi.createBinder(binder, binder.getMeetOriginalBoardId(),
                meetInfo.getTopic(), meetInfo.getStartTime().getTime(), meetInfo.getEndTime().getTime(), meetInfo.getTimezone(), meetInfo.getAgenda(),
                meetInfo.isAutoRecording(), meetInfo.getRepeatRule(), meetInfo.getExdate(), resetBinderAcceptState, skipNotification,
                meetInfo.isHostVideoOn(), meetInfo.isParticipantVideoOn(), meetInfo.getReminderInterval(), meetInfo.isMuteParticipantsUponEntry(),
                meetInfo.isPrivate(), meetInfo.isPasswordProtected(), meetInfo.isWaitingRoomEnabled(),
                new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder result) {
                        if (addInvitees != null && !addInvitees.isEmpty()) {
                            inviteContacts(MeetDetailPresenter.this.binder, addInvitees);
                        }
                        finishPendingOperation();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateMeetInfo errorCode{} message{}", errorCode, errorMessage);
                        pendingRequests.decrementAndGet();

                        if (MeetDetailPresenter.this.view != null) {
                            MeetDetailPresenter.this.view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Delete one or more members
     */
    private void removeMembers(List<BoardUser> removeMembers) {
        Log.d(TAG, "removeMember removeMembers = {}", removeMembers);

        // Team entries and single users go into separate id lists, because moveEntities takes them
        // apart.
        List<String> removeUserIds = new ArrayList<>();
        List<String> removeTeamIds = new ArrayList<>();
        for (BoardUser removeMember : removeMembers) {
            if (removeMember.isTeamUser()) {
                removeTeamIds.add(removeMember.getId());
            } else {
                removeUserIds.add(removeMember.getId());
            }
        }
        // When binderApi is null (before setData or after cleanup), the removal is silently
        // skipped and the counter is left alone.
        if (binderApi != null) {
            pendingRequests.incrementAndGet();
            binderApi.moveEntities(removeUserIds, removeTeamIds, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "removeMember success");
                    finishPendingOperation();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "removeMember errorCode{} message{}", errorCode, errorMessage);

                    // Failure lowers the counter and hides progress only when nothing else is
                    // pending, but never closes the view.
                    if (pendingRequests.decrementAndGet() > 0) {
                        return;
                    }
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Update only the participants of the current meeting
     */
    private void updateAttendees(MeetInfo meetInfo, List<ContactInfo> toContactInfos, List<ContactInfo> addInvitees, List<BoardUser> removeMembers) {
        Log.d(TAG, "attendeeUpdateMembers addInvitees = {}, removeMembers = {}", addInvitees, removeMembers);
        // Both calls start their own counted requests. Their completions go through
        // finishPendingOperation, which closes the view when they are done.
        if (removeMembers != null && !removeMembers.isEmpty()) {
            removeMembers(removeMembers);
        }
        if (addInvitees != null && !addInvitees.isEmpty()) {
            inviteContacts(this.binder, addInvitees);
        }
        // Reached right after the requests have started. With nothing to add or remove the counter
        // is still zero, so the view closes at once; otherwise the last completion closes it.
        if (pendingRequests.get() <= 0) {
            if (view != null) {
                view.hideProgress();
                view.onClose();
            }
        }

    }

    /**
     * Schedules a new meeting and invites the given contacts to it
     */
    private void scheduleMeet(MeetInfo meetInfo, List<ContactInfo> toContactInfos, String oldBinderId, boolean deleteOldBinder, boolean resetBinderAcceptState) {
        if (meetInfo == null) {
            return;
        }
        Log.d(TAG, "schedule invitees = {}, originalBinderId = {}, isEditRecurringMeet = {}", toContactInfos, oldBinderId, deleteOldBinder);
        //If the end time exceeds the duration limit of the meeting, reject saving it directly
        long duration = meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime();
        if (UserCapUtil.checkMeetDurationExceeded(duration)) {
            return;
        }
        pendingRequests.incrementAndGet();
        // Every flag is sent as the string "1" and only when it applies. The original session key
        // is always sent, which ties the new meeting to the meeting it came from.
        Map<String, String> options = new HashMap<>();
        if (!SessionManager.getInstance().getChatManager().isVideoEnabled()) {
            Log.d(TAG, "schedule: video disabled");
            options.put("API_disable_video", "1");
        }
        if (meetInfo.isHostVideoOn()) {
            options.put("API_host_video_on", "1");
        }
        if (meetInfo.isParticipantVideoOn()) {
            options.put("API_participant_video_on", "1");
        }
        if (meetInfo.isMuteParticipantsUponEntry()) {
            options.put("API_mute_participants_upon_entry", "1");
        }
        options.put("API_originalSessionKey", sessionInfo.getOriginalSessionKey());
        meetApi.createBinderWithOptions(meetInfo.getTopic(), meetInfo.getStartTime().getTime(), meetInfo.getEndTime().getTime(), meetInfo.getTimezone(), null, meetInfo.getAgenda(), meetInfo.isAutoRecording(), meetInfo.getRepeatRule(), meetInfo.getReminderInterval(), meetInfo.isPrivate(), meetInfo.isPasswordProtected(), meetInfo.isWaitingRoomEnabled(), options, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                // The newly scheduled meeting becomes the one announced with payload type 211 once
                // everything finishes.
                updatedBinder = binder;
                Log.i(TAG, "schedule onCompleted()");
                if (toContactInfos != null) {
                    // All invitees are sent as new invitations when times changed or when no old
                    // meeting is replaced.
                    if (resetBinderAcceptState || !deleteOldBinder) {
                        //reschedule all
                        inviteContacts(binder, toContactInfos);
                    } else {
                        List<ContactInfo> oldAcceptInvitees = new ArrayList<>();
                        List<ContactInfo> oldPendingInvitees = new ArrayList<>();
                        List<ContactInfo> newInvitees = new ArrayList<>();
                        // Splits the carried-over invitees. Existing, non-team, non-deleted board
                        // users are sorted by their status fields into pending and accepted
                        // groups; any other entry (team entries, deleted users, non-BoardUser
                        // items) is treated as a new invitee. Entries for the user themselves are
                        // dropped.
                        for (ContactInfo oldUser : toContactInfos) {
                            if (oldUser != null && !oldUser.isMyself()) {
                                Object contact = oldUser.getItem();
                                if (contact instanceof BoardUser
                                        && !((BoardUser) contact).isTeamUser()
                                        && !((BoardUser) contact).isDeleted()) {
                                    if (((BoardUser) contact).getStatus2() != 0 && ((BoardUser) contact).getLocalStatus() != 10) {
                                        oldPendingInvitees.add(oldUser);
                                    } else {
                                        oldAcceptInvitees.add(oldUser);
                                    }
                                } else {
                                    newInvitees.add(oldUser);
                                }
                            }
                        }

                        //third step: invite the new invitees
                        Runnable inviteNewInviteesRunnable = () -> {
                            if (!newInvitees.isEmpty()) {
                                Log.d(TAG, "inviteMembers newInvitees: " + newInvitees);
                                inviteMembers(binder, newInvitees, false, false, null, null);
                            } else {
                                finishPendingOperation();
                            }
                        };

                        //second step: re-invite the old pending invitees
                        Runnable inviteOldPendingInviteesRunnable = () -> {
                            if (!oldPendingInvitees.isEmpty()) {
                                Log.d(TAG, "inviteMembers oldPendingInvitees: " + oldPendingInvitees);
                                // Pending invitees are passed with skipNotification true and the
                                // old board id. Unlike the accepted group, isInvalidation is
                                // false.
                                inviteMembers(binder, oldPendingInvitees, false, true, MeetDetailPresenter.this.binder.getBoardId(), inviteNewInviteesRunnable);
                            } else {
                                inviteNewInviteesRunnable.run();
                            }
                        };

                        //first step: directly re-invite the old accepted invitees
                        if (!oldAcceptInvitees.isEmpty()) {
                            Log.d(TAG, "inviteMembers oldAcceptInvitees: " + oldAcceptInvitees);
                            // Accepted invitees are re-added with isInvalidation and
                            // skipNotification both true and the old board id, so their earlier
                            // answers can carry over.
                            inviteMembers(binder, oldAcceptInvitees, true, true, MeetDetailPresenter.this.binder.getBoardId(), inviteOldPendingInviteesRunnable);
                        } else {
                            inviteOldPendingInviteesRunnable.run();
                        }
                    }
                }
                // Lowers the count raised for this schedule request. Any invite started above has
                // already raised the counter, so the view does not close yet.
                finishPendingOperation();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "schedule onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (pendingRequests.decrementAndGet() <= 0) {
                    if (MeetDetailPresenter.this.view != null) {
                        MeetDetailPresenter.this.view.hideProgress();
                    }
                }
                // Shows the server message as a toast unless handleUserLimitError has already
                // dealt with the error code.
                if (!UserCapUtil.handleUserLimitError(errorCode)) {
                    ToastUtil.showToast(AppContext.getContext(), errorMessage);
                }
            }
        });

    }

    /**
     * Returns true when start, end or timezone differ from the stored meeting. A true flag skips
     * the repeat-rule check; otherwise the form's rule is compared with the normalised stored
     * rule.
     */
    private boolean isMeetInfoTimeChanged(MeetInfo meetInfo, boolean isValidRepeatRule) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String rruleStr = "";
        MeetConfig galdaZa = AppContext.getConfigManager().getGaldaZa();
        if (galdaZa != null) {
            RepeatEntity repeatEntity = galdaZa.getProvider().parseRrule(binder.getRrule());
            rruleStr = galdaZa.getProvider().formatRrule(repeatEntity);
        }
        // TimeUtil.isSameTime decides how finely the times are compared, so a difference below its
        // resolution does not count as a change.
        boolean resetBinderAcceptState = !TimeUtil.isSameTime(meetInfo.getStartTime(), startTime)
                || !TimeUtil.isSameTime(meetInfo.getEndTime(), endTime)
                || !TextUtils.equals(meetInfo.getTimezone(), binder.getMeetTimezone());
        //A changed repeat rule also counts unless it is ignored
        if (!isValidRepeatRule) {
            resetBinderAcceptState |= !TextUtils.equals(meetInfo.getRepeatRule(), rruleStr);
        }

        Log.d(TAG, "isMeetInfoTimeChanged isChanged = {}", resetBinderAcceptState);
        return resetBinderAcceptState;
    }


    @Override
    public void cleanup() {
        // meetApi is released but stays referenced. binderApi is set to null so later member and
        // RSVP callbacks skip their requests.
        meetApi.cleanup();

        if (binderApi != null) {
            binderApi.cleanup();
            binderApi = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload itemPayload) {
        // Closes the editor when another part of the app posts an ItemPayload of type 194.
        if (itemPayload.getType() == 194) {
            if (this.view != null) {
                view.onClose();
            }
        }
    }

    /**
     * Obtain all participants of the current session
     */
    @Override
    public List<BoardUser> getMembers() {
        // Returns a new list each time, so callers can change it without touching members or
        // teams.
        List<BoardUser> boardUsers = new ArrayList<>(this.members);
        boardUsers.addAll(teams);
        return boardUsers;
    }

    @Override
    public String getTimeText() {
        // With no original board id the result is an empty string rather than null.
        if (!TextUtils.isEmpty(binderId)) {
            Binder2 entity = new Binder2();
            entity.setObjectId(binderId);
            return entity.getName();
        }
        return "";
    }

    @Override
    public boolean isRepeatable() {
        // Both checks must pass. The teams setting is read on each call instead of using the
        // cached teamsEnabled.
        return settingsProvider.getBinderInfo().isTeamsEnabled()
                && SessionManager.getInstance().getChatManager().canRepeatMeet();
    }

    @Override
    public boolean isEditable() {
        return settingsProvider.getBinderInfo().isTeamsEnabled()
                && SessionManager.getInstance().getChatManager().canEditMeet();
    }

    @Override
    public boolean isFirstMeet() {
        return BinderUtil2.isLargeGroupBinder(binder);
    }

    /** The edit form's gate: the user may change the meeting (its owner). MeetUtils.canManageBinder, which
     *  this read before, is "a private meeting" for all its other callers. */
    @Override
    public boolean isRecurring() {
        // A null binder, i.e. before setData, gives false.
        return binder != null && binder.isOwner();
    }

    @Override
    public void attachView(MeetEditView view) {
        this.view = view;
        // Paired with removePresenceUpdateListener in detachView. binderApi must already exist, so
        // setData has to come first.
        presenceManager.addPresenceUpdateListener(this);
        binderApi.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onDisconnected() {
                Log.d(TAG, "onBinderDeleted");
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.onClose();
                }
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                if (MeetDetailPresenter.this.view != null) {
                    // Each error variant redraws the meeting with binderApi.isConnected() as the
                    // flag.
                    MeetDetailPresenter.this.view.showBinder(binder, binderApi.isConnected());
                }
            }

            @Override
            public void onRequestError(int errorCode, String errorMessage) {
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.showBinder(binder, binderApi.isConnected());
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                if (MeetDetailPresenter.this.view != null) {
                    MeetDetailPresenter.this.view.showBinder(binder, binderApi.isConnected());
                }
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                if (MeetDetailPresenter.this.view != null) {
                    // After a successful load the flag is also true when isRepeatable holds.
                    // Members are reloaded and subclasses are told through onTeamsChanged.
                    MeetDetailPresenter.this.view.showBinder(binder, isRepeatable() || binderApi.isConnected());
                    MeetDetailPresenter.this.view.showMember(sessionInfo);
                }

                reloadMembers();
                onTeamsChanged();
            }

            @Override
            public void onSyncStarted() {
                Log.d(TAG, "onBinderRSVPUpdated");
                reloadMembers();
            }

            @Override
            public void onEntitiesAddedEvent(List<BoardUser> addedMembers) {
                reloadMembers();
            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> removedMembers) {
                reloadMembers();
            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> members) {
                reloadMembers();
            }
        });
        // Started after the event listener has been added, so the load callbacks above are
        // registered before the fetch begins.
        binderApi.fetchBinderSummary(binder, null);
        if (teamsEnabled) {
            // Only with teams enabled does this presenter receive onEntitiesAdded,
            // onEntitiesRemoved and onEntitiesUpdated.
            binderApi.setEntityListener(this);
        }
    }

    /**
     * Sends the reminder interval through setBinderExpiration. It does not raise the counter
     * itself, so callers must do so first, and either outcome lowers it.
     */
    public void updateMeetStartTime(long reminderInterval) {
        if (meetApi != null) {
            if (view != null) {
                view.showProgress();
            }
            meetApi.setBinderExpiration(binder, reminderInterval, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    finishPendingOperation();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    finishPendingOperation();
                }
            });
        }
    }

    // Hook for subclasses, called when the binder's online state changes
    protected void onTeamsChanged() {

    }

    @Override
    public void detachView() {
        // All callbacks check view for null, so responses that arrive after detaching are dropped.
        // Requests already in flight keep running.
        this.view = null;
        presenceManager.removePresenceUpdateListener(this);
    }


    private void reloadMembers() {
        Log.d(TAG, "reloadMembers()");
        if (this.binderApi != null) {
            binderApi.fetchBinders(new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> members) {
                    Log.d(TAG, "reloadMembers onCompleted");
                    MeetDetailPresenter.this.members = members;
                    // Teams are fetched only once, while the team list is empty. After that, a
                    // member reload only refreshes RSVP states.
                    if (!teamsEnabled || !MeetDetailPresenter.this.teams.isEmpty()) {
                        refreshMembersRsvp();
                    } else {
                        subscribeTeams();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "reloadMembers error, errorCode={}, messge={}", errorCode, errorMessage);
                }
            });
        }
    }

    private void subscribeTeams() {
        // Cleared first, so an empty team list is shown until the fetch returns. On error the list
        // stays empty and no refresh happens.
        teams.clear();
        binderApi.fetchPendingBinders(new Callback<List<BoardUser>>() {
            @Override
            public void onCompleted(List<BoardUser> teams) {
                Log.d(TAG, "subscribeTeams teams = {}", teams);
                // Replaces the list with the callback's list, so later onEntitiesAdded and
                // onEntitiesRemoved calls change that list.
                MeetDetailPresenter.this.teams = teams;
                refreshMembersRsvp();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Fetches the RSVP status of the members, then notifies the view to refresh the member list
     */
    private void refreshMembersRsvp() {
        final List<String> accountIds = new ArrayList<>();
        final List<BoardUser> allMembers = new ArrayList<>();

        // With teams enabled, members who came in through a team are left out and the team entries
        // are shown instead. Only the direct members' ids are asked for RSVP states.
        for (BoardUser boardUser : members) {
            if (!teamsEnabled || !boardUser.isFromTeam()) {
                allMembers.add(boardUser);
                accountIds.add(boardUser.getUserId());
            }
        }
        if (teamsEnabled) {
            allMembers.addAll(teams);
        }

        if (this.binderApi != null) {
            // Builds the RSVP map from accountIds. Entries whose user id is missing from the map
            // keep their previous local status.
            binderApi.fetchPermissions(binder, accountIds, true, new Callback<Map<String, Integer>>() {
                @Override
                public void onCompleted(Map<String, Integer> rsvpes) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", rsvpes);
                    for (BoardUser user : allMembers) {
                        if (!TextUtils.isEmpty(user.getUserId())) {
                            Integer rsvp = rsvpes.get(user.getUserId());
                            if (rsvp != null) {
                                user.setLocalStatus(rsvp);
                            }
                        }
                    }
                    if (view != null) {
                        view.showMembers(allMembers);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, errorMessage);
                    // The member list is shown even without RSVP data, so a failed lookup does not
                    // leave the list empty.
                    if (view != null) {
                        view.showMembers(allMembers);
                    }
                }
            });
        }
    }

    @Override
    public boolean isValid(MeetInfo meetInfo) {
        Date startTime = new Date(binder.getScheduledStartTime());
        Date endTime = new Date(binder.getScheduledEndTime());
        String agenda = binder.getAgenda();
        // Auto-recording is compared with binderApi.isConnected(), the same value buildMeetInfo
        // uses for that flag.
        boolean isOnline = binderApi.isConnected();
        MeetImpl meetImpl = new MeetImpl(binder);
        boolean hostVideoOn = meetImpl.hasHostVideoOn();
        boolean participantVideoOn = meetImpl.hasParticipantVideoOn();
        boolean muteParticipantsOn = meetImpl.hasMuteParticipantOn();
        String rruleStr = "";
        MeetConfig galdaZa = AppContext.getConfigManager().getGaldaZa();
        if (galdaZa != null) {
            RepeatEntity repeatEntity = galdaZa.getProvider().parseRrule(binder.getRrule());
            rruleStr = galdaZa.getProvider().formatRrule(repeatEntity);
        }
        return !TextUtils.equals(meetInfo.getTopic(), binder.getName())
                || !TimeUtil.isSameTime(meetInfo.getStartTime(), startTime)
                || !TimeUtil.isSameTime(meetInfo.getEndTime(), endTime)
                || !TextUtils.equals(agenda, meetInfo.getAgenda())
                || isOnline != meetInfo.isAutoRecording()
                || hostVideoOn != meetInfo.isHostVideoOn()
                || participantVideoOn != meetInfo.isParticipantVideoOn()
                || muteParticipantsOn != meetInfo.isMuteParticipantsUponEntry()
                || !TextUtils.equals(meetInfo.getRepeatRule(), rruleStr)
                || !TextUtils.equals(meetInfo.getTimezone(), binder.getMeetTimezone())
                || meetInfo.getReminderInterval() != binder.getMeetReminderInterval()
                || meetInfo.isWaitingRoomEnabled() != binder.isWaitingRoomEnabled()
                || meetInfo.isPasswordProtected() != binder.isPasswordProtected()
                || meetInfo.isPrivate() != binder.isPrivate();
    }

    private void finishPendingOperation() {
        // Returns while other requests are still running. The first caller that brings the count
        // to zero or below does the closing work.
        if (pendingRequests.decrementAndGet() > 0) {
            return;
        }
        // With no view attached, nothing is hidden or closed and no events are posted, so
        // updatedBinder stays set.
        if (this.view != null) {
            this.view.hideProgress();
            this.view.setActionsEnabled(deleting);
            if (updatedBinder != null) {
                // Posted before onClose, so subscribers receive the updated meeting while the
                // editor is being closed.
                ItemPayload payload = new ItemPayload(updatedBinder, 211);
                EventBus.getDefault().post(payload);
                updatedBinder = null;
            }
            view.onClose();
            if (notifyBinderDeleted) {
                ItemPayload payload = new ItemPayload(binder, 206);
                EventBus.getDefault().post(payload);
            }
        }
    }

    /**
     * Sorts contacts into email, user-id, team-id and phone lists and sends one counted invite
     * request. With a follow-up runnable, both outcomes lower the counter and run it, so a chain
     * goes on after a failure; without one, success goes through finishPendingOperation.
     */
    public void inviteMembers(UserBinder binder, List<ContactInfo> addInvitees, boolean isInvalidation, boolean skipNotification, String originalBinderId, Runnable runnableAfterInvitation) {
        Log.d(TAG, "inviteMembers addInvitees = {}, directly = {}, skipNotification = {}", addInvitees, isInvalidation, skipNotification);
        // With a null list or meeting, no request is sent and the counter does not change.
        if (addInvitees != null && binder != null) {
            List<String> emails = new ArrayList<>();
            List<String> userIds = new ArrayList<>();
            List<String> teamIds = new ArrayList<>();
            List<String> phoneNumbers = new ArrayList<>();
            for (ContactInfo contactInfo : addInvitees) {
                if (contactInfo != null && !contactInfo.isMyself()) {
                    if (contactInfo.getItem() instanceof TeamGroup) {
                        teamIds.add(((TeamGroup) contactInfo.getItem()).getTeamId());
                    } else if (contactInfo.getItem() instanceof BoardUser
                            && ((BoardUser) contactInfo.getItem()).isTeamUser()) {
                        // A team member entry invites the whole team it belongs to, not just that
                        // user.
                        teamIds.add(((BoardUser) contactInfo.getItem()).getTeam().getTeamId());
                    } else if (contactInfo.getItem() instanceof BoardUser
                            && ((BoardUser) contactInfo.getItem()).isDeleted()) {
                        continue;
                    } else {
                        String email = contactInfo.getEmail();
                        String userId = contactInfo.getTeamId2();
                        String phoneNumber = contactInfo.getPhoneNumber();
                        //Prefer the user ID, then the email, then the phone number
                        if (!TextUtils.isEmpty(userId)) {
                            userIds.add(userId);
                        } else if (!TextUtils.isEmpty(email)) {
                            emails.add(email);
                        } else if (!TextUtils.isEmpty(phoneNumber)) {
                            phoneNumbers.add(phoneNumber);
                        }
                    }
                }
            }
            InviteesVO inviteesVO = new InviteesVO();
            inviteesVO.setEmails(emails);
            inviteesVO.setUserIds(userIds);
            inviteesVO.setTeamIds(teamIds);
            inviteesVO.setPhoneNumbers(phoneNumbers);

            pendingRequests.incrementAndGet();
            meetApi.inviteMembers(binder, null, inviteesVO, isInvalidation, skipNotification, originalBinderId, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "inviteToMeet success");
                    if (runnableAfterInvitation != null) {
                        // The counter is lowered without checking for zero, because the runnable
                        // either starts the next counted invite or calls finishPendingOperation
                        // itself.
                        pendingRequests.decrementAndGet();
                        runnableAfterInvitation.run();
                    } else {
                        finishPendingOperation();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "inviteToMeet errorCode{} message{}", errorCode, errorMessage);

                    if (runnableAfterInvitation != null) {
                        pendingRequests.decrementAndGet();
                        runnableAfterInvitation.run();
                    } else if (pendingRequests.decrementAndGet() <= 0) {
                        if (MeetDetailPresenter.this.view != null) {
                            MeetDetailPresenter.this.view.hideProgress();
                            // On error code 120 the view is told the save is complete even though
                            // the invite failed. This happens only when no other request is
                            // pending.
                            if (errorCode == 120) {
                                MeetDetailPresenter.this.view.onSaveComplete();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public List<ContactInfo> toContactInfos(List<BoardUser> teamsRemoved) {
        // Collects the team ids of the removed entries, then keeps team-derived members not
        // covered by them. For example, a member in teams A and B stays when only A is removed,
        // and drops out when both are removed.
        List<String> teamIds = new ArrayList<>();
        if (teamsRemoved != null) {
            for (BoardUser board : teamsRemoved) {
                if (board.isTeamUser()) {
                    teamIds.add(board.getTeamId());
                }
            }
        }
        List<ContactInfo> toContactInfos = new ArrayList<>();
        for (BoardUser user : members) {
            // With teams disabled the result is always empty. Members who were added directly are
            // never included.
            if (teamsEnabled && user.isFromTeam() && !teamIds.containsAll(user.getTeamIds())) {
                toContactInfos.add(ContactInfo.fromUserObject(user));
            }
        }
        return toContactInfos;
    }

    @Override
    public void onEntitiesAdded(List<BoardUser> teamsAdded) {
        // Keeps the cached team list current with the repository's events, then redraws members
        // with fresh RSVP states.
        teams.addAll(teamsAdded);
        refreshMembersRsvp();
    }

    @Override
    public void onEntitiesUpdated(List<BoardUser> teamsUpdated) {
        refreshMembersRsvp();
    }

    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> presenceData) {
        boolean needRefresh = false;
        // Marks a redraw when any reported user is a known contact. Only the first matching
        // contact per update gets the new status.
        for (PresenceInteractor.PresenceData data : presenceData) {
            for (UserBase userBase : contacts) {
                if (data.userId.equals(userBase.getUserId())) {
                    userBase.setPresenceStatus(data.status);
                    needRefresh = true;
                    break;
                }
            }
        }
        if (needRefresh && view != null) {
            // Passes null, which the view receives when only presence states changed.
            view.showContacts(null);
        }
    }

    @Override
    public void setContacts(List<ContactInfo> contacts) {
        // Presence is queried in pages of 500. For example, 1,234 user contacts give the ranges
        // 0–500, 500–1,000 and 1,000–1,234.
        if (contacts != null && contacts.size() > 0) {
            List<UserBase> userItems = new ArrayList<>();
            for (ContactInfo contactInfo : contacts) {
                Object item = contactInfo.getItem();
                if (item instanceof UserBase) {
                    userItems.add((UserBase) item);
                }
            }
            // Appends to the contacts gathered so far, so contacts from earlier calls still
            // receive presence updates.
            this.contacts.addAll(userItems);
            int page = 500;
            int begin = 0;
            int end = begin + page;
            int size = userItems.size();
            while (begin < size) {
                List<UserBase> pageItems = userItems.subList(begin, Math.min(size, end));
                Log.d(TAG, "query presence pagination, {} - {}...", begin, Math.min(size, end));
                // end may pass size; the subList bound above is capped with Math.min, and the loop
                // stops once begin reaches size.
                begin = end;
                end = end + page;
                final List<ContactInfo> finalContacts = contacts;
                presenceManager.queryPresenceForUsers(pageItems, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            // Each page's completion shows the full contact list again, so the
                            // view redraws once per page, in whatever order the pages complete.
                            view.showContacts(finalContacts);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, errorMessage);
                    }
                });
            }
        }
    }

}
