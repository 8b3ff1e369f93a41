/*
 * Schedules a meeting for the attached view. setData stores the chosen day and registers with
 * EventBus; attachView shows a MeetInfo with default times and time zone and starts listening for
 * presence; schedule creates the meeting and then invites the chosen contacts. When the selected
 * binder is a local board, schedule first syncs it through LocalBoardSyncCallback and
 * BinderQueryCallback, which call schedule again with the fetched binder. The inProgress flag
 * keeps that second call from syncing again. Presence answers update the users kept in
 * pendingBinders, and cleanup unregisters from EventBus.
 */
package calendar.presenter;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.TeamGroup;

import app.board.PresenceManager;
import app.board.SessionManager;

import app.board.helpers.LocalBoardUtils;

import app.callback.BinderApi;
import app.callback.BinderController;
import app.callback.Callback;
import app.callback.MeetManager;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import app.payload.ItemPayload;

import app.util.BinderUtil2;
import app.util.UserCapUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetSchedulePresenterImpl implements MeetSchedulePresenter, PresenceManager.PresenceUpdateListener {

    /**
     * Log tag shared with the two callback classes of this package.
     */
    static final String TAG = "u";
    private final BinderApi meetService = new MeetManager();
    private final BinderController session = ProfileInteractorImpl.getInstance();
    /**
     * Package-visible so the callback classes can hide progress. It is null after detachView, so
     * every use checks it first.
     */
    MeetScheduleView view;
    /**
     * Set when a local board sync starts. schedule reads it to skip a second sync and a second
     * showProgress on the resumed call.
     */
    private boolean inProgress;
    private PresenceManager presenceManager = SessionManager.getInstance().getPresenceManager();
    private long scheduledTime = 0;
    /**
     * Users whose presence was queried; each queryPresence call appends to this list.
     */
    private List<UserBase> pendingBinders = new ArrayList<>();

    /**
     * Takes the date from time but the hour and minute from now, then rounds up to the next half
     * hour. At 10:10 the start becomes 10:30; at 10:30 or 10:45 it becomes 11:00. The end is one
     * hour after the start, and a null meetData is left alone.
     */
    private void setDefaultTimes(Long time, MeetInfo meetData) {
        Calendar defaultStartTime = Calendar.getInstance();
        defaultStartTime.setTimeInMillis(time);

        Calendar now = Calendar.getInstance();
        int curHr = now.get(Calendar.HOUR_OF_DAY);
        int curMin = now.get(Calendar.MINUTE);

        defaultStartTime.set(Calendar.HOUR_OF_DAY, curHr);
        defaultStartTime.set(Calendar.MINUTE, curMin);
        defaultStartTime.set(Calendar.SECOND, 0);
        defaultStartTime.set(Calendar.MILLISECOND, 0);

        if (curMin < 30) { //next half hour
            defaultStartTime.add(Calendar.MINUTE, 30 - curMin);
        } else {//next hour
            defaultStartTime.add(Calendar.MINUTE, 60 - curMin);
        }
        if (meetData != null) {
            meetData.setStartTime(defaultStartTime.getTime());
        }
        // Moves the same Calendar forward, so this must follow setStartTime, which has already
        // taken its Date.
        defaultStartTime.add(Calendar.HOUR_OF_DAY, 1);
        if (meetData != null) {
            meetData.setEndTime(defaultStartTime.getTime());

        }
    }

    @Override
    public void setData(Long time) {
        // Registers before the zero check, so cleanup is needed even when no time was given.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        if (time == 0) {
            Log.w(TAG, "initialize(), no data");
            return;
        }
        // attachView reads this value, so setData has to be called before it. When time is 0, the
        // field keeps its initial 0.
        scheduledTime = time;

    }

    @Override
    public void attachView(MeetScheduleView view) {
        this.view = view;
        MeetInfo meetData = new MeetInfo();
        setDefaultTimes(scheduledTime, meetData);

        // The time zone id is taken from the chat manager's setting.
        String tz = SessionManager.getInstance().getChatManager().getTimeZoneId();
        meetData.setTimeZone(tz);

        if (this.view != null) {
            String firstName = ProfileInteractorImpl.getInstance().getBinderInfo().getFirstName();
            if (TextUtils.isEmpty(firstName)) {
                firstName = ProfileInteractorImpl.getInstance().getBinderInfo().getName();
            }
            this.view.showMeetInfo(meetData, firstName);
        }
        // Added after the view is shown; detachView removes it again.
        presenceManager.addPresenceUpdateListener(this);
    }


    @Override
    public void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> presences) {
        // For each presence entry, only the first pending user with a matching id is updated,
        // because the inner loop breaks there.
        boolean isTargetBinderUpdated = false;
        for (PresenceInteractor.PresenceData data : presences) {
            for (UserBase pb : pendingBinders) {
                if (data.userId.equals(pb.getUserId())) {
                    pb.setPresenceStatus(data.status);
                    isTargetBinderUpdated = true;
                    break;
                }
            }
        }
        if (isTargetBinderUpdated && view != null) {
            // Passes null rather than a contact list, unlike the query callback, so the view must
            // accept a null list.
            view.onPresenceUpdated(null);
        }
    }

    @Override
    public void detachView() {
        view = null;
        presenceManager.removePresenceUpdateListener(this);
    }


    @Override
    public void queryPresence(List<ContactInfo> contacts) {
        // Null or empty lists are ignored. Only contacts whose item is a UserBase are queried; the
        // others are left out.
        if (contacts != null && contacts.size() > 0) {
            List<UserBase> userList = new ArrayList<>();
            for (ContactInfo ci : contacts) {
                if (ci.getItem() instanceof UserBase) {
                    userList.add((UserBase) ci.getItem());
                }
            }
            pendingBinders.addAll(userList);

            final int pagination = 500;
            final int size = userList.size();
            // Sends at most 500 users per request. For example, 1200 users give the ranges 0-500,
            // 500-1000 and 1000-1200, which is three requests, and each completion refreshes the
            // view with the full contact list.
            for (int i = 0; i < size; i += pagination) {
                int end = Math.min(size, i + pagination);
                // subList is a view backed by userList, and userList is not changed after this
                // point.
                List<UserBase> target = userList.subList(i, end);
                Log.d(TAG, "query presence pagination, {} - {}...", i, end);
                presenceManager.queryPresenceForUsers(target, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG, "queryPresenceStatus onCompleted.");
                        if (view != null) {
                            view.onPresenceUpdated(contacts);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A failed page is only logged; the view is not told.
                        Log.i(TAG, "queryPresenceStatus error, errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }
    }

    @Override
    public void cleanup() {
        meetService.cleanup();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void schedule(MeetInfo meetInfo, List<ContactInfo> contacts, UserBinder selectedBinder, List<BoardUser> members) {
        String binderId = null;
        // The selected binder is used only when its members cover every invited contact. Otherwise
        // binderId stays null and null is passed to createBinderWithOptions.
        if (selectedBinder != null && BinderUtil2.containsAllContacts(members, contacts)) {
            binderId = selectedBinder.getBoardId();
        }

        Log.d(TAG, "schedule: binderId={}, meeting info = {}", binderId, meetInfo);
        // need to sync the local board first
        if (selectedBinder != null && selectedBinder.isLocal() && !TextUtils.isEmpty(binderId) && !inProgress) {
            if (view != null) {
                view.showProgress();
            }
            inProgress = true;
            LocalBoardUtils.syncLocalBoard(selectedBinder.getBoardId(), new LocalBoardSyncCallback(this, selectedBinder, meetInfo, contacts, members));
            return;
        }

        if (meetInfo == null) {
            return;
        }

        // Duration in milliseconds from start to end, so both times must be set. When UserCapUtil
        // reports the duration as exceeded, the method returns and nothing is created.
        long duration = meetInfo.getEndTime().getTime() - meetInfo.getStartTime().getTime();
        if (UserCapUtil.checkMeetDurationExceeded(duration))
            return;

        // On the resumed local-board call, progress is already showing, so it is not shown twice.
        if (view != null && !inProgress) {
            view.showProgress();
        }

        // Stays null unless at least one option applies. Each applied option adds its key with the
        // value "1", so video disabled plus host video on gives two entries.
        Map<String, String> extraParams = null;
        if (!SessionManager.getInstance().getChatManager().isVideoEnabled()) {
            Log.d(TAG, "schedule: video disabled");
            if (extraParams == null) {
                extraParams = new HashMap<>();
            }
            extraParams.put("API_disable_video", "1");
        }

        if (meetInfo.isHostVideoOn()) {
            if (extraParams == null) {
                extraParams = new HashMap<>();
            }
            extraParams.put("API_host_video_on", "1");
        }

        if (meetInfo.isParticipantVideoOn()) {
            if (extraParams == null) {
                extraParams = new HashMap<>();
            }
            extraParams.put("API_participant_video_on", "1");

        }
        if (meetInfo.isMuteParticipantsUponEntry()) {
            if (extraParams == null) {
                extraParams = new HashMap<>();
            }
            extraParams.put("API_mute_participants_upon_entry", "1");
        }
        // Start and end go to the service as epoch milliseconds, along with every MeetInfo option.
        meetService.createBinderWithOptions(meetInfo.getTopic(), meetInfo.getStartTime().getTime(), meetInfo.getEndTime().getTime(),
                meetInfo.getTimeZone(), binderId, meetInfo.getAgenda(), meetInfo.isAutoRecording(), meetInfo.getRecurrenceRule(),
                meetInfo.getReminder(), meetInfo.isPrivate(), meetInfo.isPasswordEnabled(), meetInfo.isWaitingRoomEnabled(), extraParams, new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(final UserBinder binder) {
                        Log.i(TAG, "schedule onCompleted()");
                        // Without contacts, the meeting counts as scheduled right away and no
                        // invite call is made.
                        if (contacts != null && !contacts.isEmpty()) {
                            List<String> emails = new ArrayList<String>();
                            List<String> userIds = new ArrayList<String>();
                            List<String> teamIds = new ArrayList<String>();
                            List<String> mobileKeys = new ArrayList<String>();
                            for (ContactInfo contact : contacts) {
                                if (contact == null)
                                    continue;

                                // Teams are invited by team id, whether picked as a TeamGroup or
                                // as a team BoardUser. Any other contact is invited by its
                                // getTeamId2 value first, then email, then phone number; a contact
                                // with none of these is dropped.
                                if (contact.getItem() instanceof TeamGroup) {
                                    teamIds.add(((TeamGroup) contact.getItem()).getTeamId());
                                } else if (contact.getItem() instanceof BoardUser && ((BoardUser) contact.getItem()).isTeamUser()) {
                                    teamIds.add(((BoardUser) contact.getItem()).getTeam().getTeamId());
                                } else {
                                    String email = contact.getEmail();
                                    String userId = contact.getTeamId2();
                                    String mobile = contact.getPhoneNumber();

                                    if (!TextUtils.isEmpty(userId)) {
                                        userIds.add(userId);
                                    } else if (!TextUtils.isEmpty(email)) {
                                        emails.add(email);
                                    } else if (!TextUtils.isEmpty(mobile)) {
                                        mobileKeys.add(mobile);
                                    }
                                }
                            }
                            // All four lists are set, even the empty ones.
                            InviteesVO invitees = new InviteesVO();
                            invitees.setEmails(emails);
                            invitees.setUserIds(userIds);
                            invitees.setTeamIds(teamIds);
                            invitees.setPhoneNumbers(mobileKeys);
                            // The meeting already exists at this point. The error path below
                            // refreshes the created binder and reports the error rather than
                            // removing the meeting.
                            meetService.inviteMembersQuick(binder, null, invitees, new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.v(TAG, "inviteToMeet onCompleted()");
                                    if (view != null) {
                                        view.onScheduled();
                                        view.hideProgress();
                                        view.onClose();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.i(TAG, "inviteToMeet onError(), errorCode={}, message={}", errorCode, message);
                                    meetService.refreshBinder(binder, null);
                                    if (view != null) {
                                        view.showScheduleError(errorCode, message);
                                        view.hideProgress();
                                    }
                                }
                            });
                        } else {
                            if (view != null) {
                                view.onScheduled();
                                view.hideProgress();
                                view.onClose();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // A creation failure reports the error and hides progress, but onClose is
                        // not called, so the view stays open.
                        Log.i(TAG, "schedule onError(), errorCode={}, message={}", errorCode, message);
                        if (view != null) {
                            view.showScheduleError(errorCode, message);
                            view.hideProgress();
                        }
                    }
                });

    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        // Only payloads of type 105 are handled, and their tag is cast without a check to a list
        // of contacts.
        if (payload.getType() == 105) {
            List<ContactInfo> subscribers = (List<ContactInfo>) payload.getTag();
            if (view != null) {
                view.showSubscribers(subscribers);
            }

        }
    }

    @Override
    public boolean canSchedule() {
        // Both schedule checks need an internal user. canScheduleWithBinder differs only in the
        // chat manager flag it reads.
        return (session.getBinderInfo().isInternalUser() && SessionManager.getInstance().getChatManager().isScheduleMeetEnabled());
    }

    @Override
    public boolean canScheduleWithBinder() {
        return (session.getBinderInfo().isInternalUser() && SessionManager.getInstance().getChatManager().isScheduleWithBinderEnabled());
    }

    @Override
    public boolean isPermitted() {
        // Reads the meet permission from the session config, independent of the user checks above.
        return SessionManager.getInstance().getSessionInfo().getConfig().isMeetPermitted();
    }
}
