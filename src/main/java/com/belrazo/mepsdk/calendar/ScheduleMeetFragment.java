/*
 * Drives the meeting scheduling screen. It collects title, agenda, start and end times, time zone,
 * repeat rule, reminder, security mode, recording and video switches, and invitees, then hands the
 * result to a MeetSchedulePresenter. onCreate builds the presenter and the initial member list,
 * and onViewCreated binds the views before attaching the presenter; showMeetInfo then fills
 * mMeetInfo and the views. Picker screens report back through the launchers at the end, and each
 * handler edits mMeetInfo or repeatEntity and redraws its text. mMeetInfo and timeZoneInfo are
 * shared with the date and time listener classes.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProviders;

import app.meet.RemindMeFragment;
import app.meet.SecurityOptionsFragment;
import app.board.SessionManager;
import app.config2.ConfigManager;
import app.binder.model.BoardUser;
import app.binder.model.GroupMember;
import app.binder.model.ItemEntity;
import app.binder.model.TeamGroup;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.deeplink.DateTimeUtil;
import app.deeplink.MeetUtils;
import app.deeplink.MembersCountViewModel;
import app.deeplink.TimeZoneUtil;
import app.util.AppViewModelFactory;
import app.util.BinderUtil2;
import app.util.UiHelper;
import app.util.UserCapUtil;

import repeat.RepeatEndFragment;
import repeat.RepeatFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import calendar.presenter.MeetSchedulePresenter;
import calendar.presenter.MeetSchedulePresenterImpl;
import calendar.presenter.MeetScheduleView;
import calendar.presenter.TimeZoneInfo;

import icepick.Icepick;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.parceler.Parcels;

import core.AppContext;
import core.MeetConfig;

public class ScheduleMeetFragment extends BaseFragment implements View.OnClickListener, MeetScheduleView, ContactListController.ContactListListener {
    public static final int REQUEST_CODE = 1001;

    public static final String TAG = ScheduleMeetFragment.class.getSimpleName();

    private SwitchCompat autoRecordSwitch;
    private SwitchCompat hostVideoSwitch;
    private SwitchCompat participantVideoSwitch;
    private SwitchCompat muteParticipantSwitch;
    private TextView autoRecordLabel;
    private TextView alertText;

    private RelativeLayout startTimeLayout;
    private TextView startTimeText;

    private RelativeLayout endTimeLayout;
    private TextView endTimeText;

    private RelativeLayout repeatLayout;
    private TextView repeatText;

    private RelativeLayout endRepeatLayout;
    private TextView endRepeatText;

    protected LinearLayout membersLayout;
    /**
     * Created in onCreate and attached to membersLayout in onViewCreated; its contacts go to the
     * invite screen and to schedule.
     */
    protected ContactListController membersAdapter;

    private View remindMeLayout;
    private TextView remindMeText;

    private View securityLayout;
    private TextView securityText;

    private EditText meetTitleInput;
    private EditText agendaInput;

    private TextView timeZoneText;

    /**
     * Null after onDestroy, which is why later uses check it first.
     */
    private MeetSchedulePresenter meetApi;
    /**
     * Package-private so the generated Icepick injector and the date and time listeners can read
     * and write it. It is null until applyMeetInfo runs, unless restored from saved state.
     */
    MeetInfo mMeetInfo;

    /**
     * Read from the schedule_type argument. 0 uses contact-list mode 1 with no preset invitees,
     * and any other value uses mode 3 and loads the invitees argument. 1 also adds the
     * UserBinderVO argument's binder when naming and scheduling.
     */
    private int scheduleType = 0;

    protected RepeatEntity repeatEntity = null;
    /**
     * Invitees shown at the first syncMembers; filled in onCreate from the invitees argument.
     */
    protected List<ContactInfo> contacts = new ArrayList();
    /**
     * Team members left out of the visible list when hideSelfInvitee is set; they are still added
     * to the contacts handed to the invite screen.
     */
    List<ContactInfo> hiddenContacts = new ArrayList<>();
    /**
     * Only the BoardUser invitees; passed to schedule when scheduleType is 1.
     */
    protected List<BoardUser> participants = new ArrayList<BoardUser>();
    /**
     * Raw topic from the last applyMeetInfo; collectMeetFields builds a title from it when the
     * title field is empty.
     */
    private String defaultTopic = "";

    /**
     * Meeting time zone, set in applyMeetInfo and replaced by onTimeZoneResult. Time formatting
     * and both date pickers dereference it, so they need applyMeetInfo to have run.
     */
    TimeZoneInfo timeZoneInfo = null;

    /**
     * Seed list for MembersCountViewModel; onCreate appends the current user last.
     */
    private final List<EntityBase> memberList = new ArrayList<>();
    private MembersCountViewModel viewModel;

    /**
     * Cached in onCreate from the binder info's team-display flag.
     */
    private boolean hideSelfInvitee = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate. repeatEntity gets a default here, so it exists even when
        // loadRepeatRule never runs.
        hideSelfInvitee = ProfileInteractorImpl.getInstance().getBinderInfo().isTeamDisplayEnabled();
        repeatEntity = new RepeatEntity(0, 4);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.scheduleType = getArguments().getInt("schedule_type");
        }
        long time = 0;
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            time = getArguments().getLong("schedule_time");
        }
        long currentTime = System.currentTimeMillis();
        // A missing, zero or past schedule_time becomes now; for example, a value one hour in the
        // past is replaced by System.currentTimeMillis().
        if (time == 0 || time < currentTime) {
            time = currentTime;
        }

        // A new presenter is created on each onCreate and seeded with the clamped time before
        // state is restored.
        meetApi = new MeetSchedulePresenterImpl();
        meetApi.setData(time);

        // Restores mMeetInfo if it was saved. applyMeetInfo keeps a non-null mMeetInfo and ignores
        // the presenter's copy, so a restored meeting survives recreation.
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (scheduleType == 0) {
            membersAdapter = new ContactListController(getHostActivity(), 1, false, this);
        } else {
            // This branch runs only with non-null arguments, because scheduleType stays 0 unless
            // arguments exist.
            membersAdapter = new ContactListController(getHostActivity(), 3, false, this);
            // Each invitee value object becomes a model entity carrying only its object id and
            // item id; items of any other type are ignored.
            ArrayList ids = Parcels.unwrap(getArguments().getParcelable("invitees"));
            if (ids != null) {
                for (Object item : ids) {
                    if (item instanceof UserContactVO) {
                        ItemEntity user = new ItemEntity();
                        user.setObjectId(((UserContactVO) item).getObjectId());
                        user.setId(((UserContactVO) item).getItemId());
                        memberList.add(user);
                        contacts.add(new ContactInfo(user));
                    } else if (item instanceof BinderMemberVO) {
                        BoardUser user = new BoardUser();
                        user.setObjectId(((BinderMemberVO) item).getObjectId());
                        user.setId(((BinderMemberVO) item).getItemId());
                        // Java precedence groups this as (not a team user and myself) or inactive.
                        if (!user.isTeamUser() && user.isMyself() || user.isInactive()) {
                            // skip myself and inactive BoardUser.
                            continue;
                        }
                        // hide team member
                        if (hideSelfInvitee && user.isFromTeam()) {
                            hiddenContacts.add(ContactInfo.fromUserObject(user));
                            continue;
                        }
                        memberList.add(user);
                        participants.add(user);
                        contacts.add(new ContactInfo(user));
                    } else if (item instanceof UserTeamVO) {
                        TeamGroup user = new TeamGroup();
                        user.setObjectId(((UserTeamVO) item).getObjectId());
                        user.setId(((UserTeamVO) item).getItemId());
                        memberList.add(user);
                        contacts.add(new ContactInfo(user));
                    } else if (item instanceof BizGroupMemberVO) {
                        GroupMember user = new GroupMember();
                        user.setObjectId(((BizGroupMemberVO) item).getObjectId());
                        user.setId(((BizGroupMemberVO) item).getItemId());
                        memberList.add(user);
                        contacts.add(new ContactInfo(user));
                    }
                }
            }
        }
        // Member rows are shown without check boxes.
        membersAdapter.setCheckable(false);

        // Scoped to the host activity, so fragments of that activity share one count model.
        viewModel = ViewModelProviders.of(getHostActivity(), AppViewModelFactory.getInstance2(AppContext.getInstance().getApplication())).get(MembersCountViewModel.class);

        // add current login user into members at initial
        memberList.add(ProfileInteractorImpl.getInstance().getBinderInfo());
        viewModel.setInitialMemberList2(memberList, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Keeps the inflated root in BaseFragment's mRootView.
        return mRootView = inflater.inflate(R.layout.mep_fragment_schedule_meet, parent, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Only the view is detached here; the presenter lives until onDestroy, which cleans it up
        // and clears the field.
        super.onDestroyView();
        if (meetApi != null) {
            meetApi.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (meetApi != null) {
            meetApi.cleanup();
            meetApi = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes mMeetInfo through the generated injector.
        Icepick.saveInstanceState(this, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_schedule_meeting);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // The text menu item reads Schedule; onToolbarMenuItem sends it to onDonePressed.
        toolbar.getMenu().findItem(R.id.menu_item_text).setTitle(R.string.Schedule);
        toolbar.setOnMenuItemClickListener(this::onToolbarMenuItem);

        alertText = view.findViewById(R.id.tv_meet_alert);
        meetTitleInput = view.findViewById(R.id.et_meet_title);

        agendaInput = view.findViewById(R.id.et_meet_agenda);
        agendaInput.setHint(getString(R.string.Agenda));

        startTimeLayout = view.findViewById(R.id.layout_start_time);
        startTimeLayout.setOnClickListener(this);
        startTimeText = view.findViewById(R.id.tv_start_time);

        endTimeLayout = view.findViewById(R.id.layout_end_time);
        endTimeLayout.setOnClickListener(this);
        endTimeText = view.findViewById(R.id.tv_end_time);

        repeatLayout = view.findViewById(R.id.layout_repeat);
        repeatLayout.setOnClickListener(this);
        repeatText = view.findViewById(R.id.tv_repeat);

        endRepeatLayout = view.findViewById(R.id.layout_end_repeat);
        endRepeatLayout.setOnClickListener(this);
        endRepeatText = view.findViewById(R.id.tv_end_repeat);

        membersLayout = view.findViewById(R.id.layout_members);
        // Rows from the adapter created in onCreate are drawn into this container.
        membersAdapter.attachContainer(membersLayout);

        autoRecordLabel = view.findViewById(R.id.tv_auto_record);
        autoRecordSwitch = view.findViewById(R.id.switch_auto_record);
        // The recording row is visible only when canScheduleWithBinder is true, and
        // collectMeetFields reads the switch only in that case.
        view.findViewById(R.id.layout_record).setVisibility(meetApi.canScheduleWithBinder() ? View.VISIBLE : View.GONE);

        Log.d(TAG, "ScheduleMeetFragment isAutoRecordMeetEnable = {}", meetApi.canSchedule());
        // When canSchedule is true, recording is forced on and locked; otherwise it starts off and
        // can be edited.
        if (meetApi.canSchedule()) {
            autoRecordLabel.setText(getString(R.string.Automatically_Record_Meeting));
            autoRecordLabel.setEnabled(false);
            autoRecordSwitch.setEnabled(false);
            autoRecordSwitch.setChecked(true);
        } else {
            autoRecordSwitch.setChecked(false);
            autoRecordSwitch.setEnabled(true);
            autoRecordLabel.setEnabled(true);
            autoRecordLabel.setText(getString(R.string.Record_Meet));
        }

        hostVideoSwitch = view.findViewById(R.id.switch_host_video_on);
        // Both video rows follow the feature config; when video is not allowed, collectMeetFields
        // stores false for both.
        view.findViewById(R.id.layout_host_video_on).setVisibility(SessionManager.getInstance().getFeatureConfig().isVideoAllowed() ? View.VISIBLE : View.GONE);
        participantVideoSwitch = view.findViewById(R.id.switch_participant_video_on);
        view.findViewById(R.id.layout_participant_video_on).setVisibility(SessionManager.getInstance().getFeatureConfig().isVideoAllowed() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.layout_time_zone).setOnClickListener(this);
        timeZoneText = view.findViewById(R.id.tv_timezone);
        muteParticipantSwitch = view.findViewById(R.id.switch_host_mute_participant_on);

        remindMeLayout = view.findViewById(R.id.layout_remind_me);
        remindMeLayout.setOnClickListener(this);
        remindMeText = view.findViewById(R.id.tv_remind_me_time);

        securityLayout = view.findViewById(R.id.layout_security);
        securityLayout.setOnClickListener(this);
        securityText = view.findViewById(R.id.tv_security_type);

        // Admin-type users get no reminder row.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isAdminType()) {
            if (remindMeLayout != null) remindMeLayout.setVisibility(View.GONE);
        }

        // Attached only after every view field is bound, since the view callbacks write into these
        // fields.
        if (meetApi != null) {
            meetApi.attachView(this);
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (R.id.layout_start_time == resId) {
            showStartDatePicker();
        } else if (R.id.layout_end_time == resId) {
            showEndDatePicker();
        } else if (R.id.layout_repeat == resId) {
            // The repeat and end-repeat screens receive the current RepeatEntity, start time and
            // zone, and answer through onRepeatResult and onRepeatEndResult. These branches need
            // mMeetInfo and timeZoneInfo to be non-null.
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("startTime", mMeetInfo.getStartTime().getTime());
            args.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            DimenUtil.startFragmentForResult(getHostActivity(), mRepeatOptionLauncher, BinderNavigator.getActivityClass(8), RepeatFragment.class.getName(), args);
        } else if (R.id.layout_end_repeat == resId) {
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartTime().getTime());
            args.putSerializable("extra_timezone", timeZoneInfo.getTimeZone());
            DimenUtil.startFragmentForResult(getHostActivity(), mRepeatEndOptionLauncher, BinderNavigator.getActivityClass(8), RepeatEndFragment.class.getName(), args);
        } else if (R.id.layout_time_zone == resId && !UiHelper.isRepeatedCall()) {
            Intent intent = new Intent(getHostActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", mMeetInfo.getStartTime().getTime());
            mTimeZoneLauncher.launch(intent);
        } else if (R.id.layout_remind_me == resId) {
            Bundle args = new Bundle();
            args.putLong("remind_me_offset", mMeetInfo.getRemindMeOffset());
            DimenUtil.startFragmentForResult(getHostActivity(), mRemindMeOptionLauncher, BinderNavigator.getActivityClass(8), RemindMeFragment.class.getName(), args);
        } else if (R.id.layout_security == resId) {
            Bundle args = new Bundle();
            // Type codes are 1 standard, 2 waiting room, 3 password and 4 private. They are
            // checked private first, then password, then waiting room, and onSecurityResult maps
            // them back.
            int securityType = 1;
            if (mMeetInfo.isPrivate()) {
                securityType = 4;
            } else if (mMeetInfo.isPassword()) {
                securityType = 3;
            } else if (mMeetInfo.isWaitingRoom()) {
                securityType = 2;
            }
            args.putInt("arg_security_type", securityType);
            args.putBoolean("has_popped_up_waiting_room_recommended", mHasPoppedUpWaitingRoomRecommended);
            // Tells the security screen whether the current repeat rule counts as recurring.
            args.putBoolean("is_recurrent_meeting", isRecurrenceAllowed());
            DimenUtil.startFragmentForResult(getHostActivity(), mSecurityOptionLauncher, BinderNavigator.getActivityClass(8), SecurityOptionsFragment.class.getName(), args);
        }
    }

    private void onNavigationClick(View view) {
        requireActivity().onBackPressed();
    }

    private boolean onToolbarMenuItem(MenuItem item) {
        final int itemId = item.getItemId();
        if (R.id.menu_item_text == itemId) {
            onDonePressed();
            return true;
        }
        return false;
    }

    @Override
    public void onScheduled() {
        DimenUtil.showToast(AppContext.getCurrentActivity(), AppContext.getString(R.string.Schedule_Meet_successfully));
    }

    @Override
    public void showScheduleError(int errCode, String errMsg) {
        // Codes 413, 130 and 120 open the maximum-participants dialog; any other code shows errMsg
        // as a toast.
        if (errCode == 413 || errCode == 130 || errCode == 120) {
            UserCapUtil.showMaxParticipantsDialog(getContext());
        } else {
            DimenUtil.showToast(AppContext.getCurrentActivity(), errMsg);
        }
    }

    @Override
    public void showMeetInfo(MeetInfo meetInfo, String inviters) {
        applyMeetInfo(meetInfo, inviters);
    }

    @Override
    public void showSubscribers(List<ContactInfo> userList) {
    }

    @Override
    public void onMemberRemoved(ContactInfo info) {
        // The limit warning is fetched again after each removal.
        viewModel.removeMember(info);
        updateMemberLimitWarning();
    }

    @Override
    public void onPresenceUpdated(List<ContactInfo> contactList) {
        if (membersAdapter != null) {
            // Redraws the rows when the adapter exists.
            membersAdapter.refresh();
        }
    }

    @Override
    public void onInviteClick(View view) {
        // The near-limit check gets one less than the model's total, for example 11 for 12; when
        // it returns true, the invite screen is not opened.
        if (UserCapUtil.checkMeetUsersNearLimit(true, viewModel.getTotalUsers() - 1)) {
            return;
        }
        List<ContactInfo> recentContacts = new ArrayList<>();
        recentContacts.addAll(membersAdapter.getContacts());
        // Hidden team contacts are included with the visible ones.
        recentContacts.addAll(hiddenContacts);
        Intent intent = InviteActivity.newIntent(getHostActivity(), recentContacts, true, meetApi.isPermitted(), 7);
        // Members already selected in the view model are passed as the starting selection.
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getSelectedParcelables()));
        mInviteContactsLauncher.launch(intent);
    }

    /**
     * Syncs members first, then builds mMeetInfo only when none exists, so restored or earlier
     * state wins over the presenter's meetInfo. A new meeting takes its start and end from
     * meetInfo, the default zone id and a zero reminder offset. Its security mode comes from org
     * policy: private, else password, else waiting room.
     */
    private void applyMeetInfo(final MeetInfo meetInfo, String topic) {
        syncMembers();
        if (this.mMeetInfo == null) {
            this.mMeetInfo = new MeetInfo();

            this.mMeetInfo.setTopic(resolveTopic(topic));
            this.mMeetInfo.setStartTime(meetInfo.getStartTime());
            this.mMeetInfo.setEndTime(meetInfo.getEndTime());
            this.mMeetInfo.setScheduled(true);
            this.mMeetInfo.setTimeZoneId(TimeZoneUtil.getDefaultTimeZoneId());
            this.mMeetInfo.setRemindMeOffset(0);
            if (SessionManager.getInstance().getOrgConfig().getMeetPolicy().isPrivateMeetingEnabled()) { //enable private meeting
                this.mMeetInfo.setPrivate(true);
            } else if (SessionManager.getInstance().getOrgConfig().getMeetPolicy().isPasswordRequired()) {//enable require-password
                this.mMeetInfo.setPassword(true);
            } else {
                this.mMeetInfo.setWaitingRoom(true);
            }
        }

        // Must run before the time setters below, which format with timeZoneInfo.
        timeZoneInfo = TimeZoneUtil.createTimeZoneInfo(this.mMeetInfo.getTimeZoneId());
        this.setMeetName(this.mMeetInfo.getTopic());
        this.setMeetAgenda(this.mMeetInfo.getAgenda());
        this.setMeetStartTime(this.mMeetInfo.getStartTime().getTime());
        this.setMeetEndTime(this.mMeetInfo.getEndTime().getTime());
        // Repeat state is loaded only when recurring meets are enabled in config; otherwise the
        // default repeatEntity remains.
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRepeatRule(this.mMeetInfo);
        }

        setRemindMeTime(this.mMeetInfo);
        updateSecurityText(this.mMeetInfo);

        // Keeps the raw topic, not the resolved title, for the fallback in collectMeetFields.
        this.defaultTopic = topic;
        updateTimeZoneText();
    }

    /**
     * Replaces the adapter list with contacts, queries presence for what the adapter now holds,
     * then refreshes the limit warning.
     */
    private void syncMembers() {
        membersAdapter.setContacts(contacts, true);

        meetApi.queryPresence(membersAdapter.getContacts());
        updateMemberLimitWarning();
    }

    /**
     * A non-empty input_topic argument wins; otherwise buildDefaultTitle decides. For example,
     * with no input_topic and scheduleType 0, the title comes from getStringOrDefault with the
     * _Meet resource and topic.
     */
    public String resolveTopic(String topic) {
        String inputTopic = getInputTopic();
        return !TextUtils.isEmpty(inputTopic) ? inputTopic : this.buildDefaultTitle(topic);
    }

    private String getInputTopic() {
        return super.getArguments() == null ? null : super.getArguments().getString("input_topic", null);
    }

    /**
     * Only scheduleType 1 with a UserBinderVO argument uses the binder's meet title.
     */
    private String buildDefaultTitle(String topic) {
        if (scheduleType == 1) {
            UserBinder binder = getUserBinderArg();
            if (binder != null) {
                return BinderUtil2.getBinderMeetTitle(binder);
            }
        }
        return AppContext.getStringOrDefault(R.string._Meet, topic);
    }

    private UserBinder getUserBinderArg() {
        if (getArguments() == null) {
            return null;
        }
        return ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"))).toUserBinder();
    }

    protected void setMeetName(String name) {
        Log.i(TAG, "setMeetName");
        if (meetTitleInput != null) {
            meetTitleInput.setText(name);
        }
    }

    protected void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaInput != null) {
            agendaInput.setText(agenda);
        }
    }

    /**
     * The time is formatted for both the device default zone and the meeting zone, so timeZoneInfo
     * must be non-null once the view exists.
     */
    protected void setMeetStartTime(long startTime) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtil.formatDateTimeWithFlags(getHostActivity(), startTime, TimeZone.getDefault(), timeZoneInfo.getTimeZone()));
        }
    }

    protected void setMeetEndTime(long endTime) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtil.formatDateTimeWithFlags(getHostActivity(), endTime, TimeZone.getDefault(), timeZoneInfo.getTimeZone()));
        }
    }

    /**
     * remindMeText must already be bound; the label comes from DateTimeUtil for the stored offset.
     */
    protected void setRemindMeTime(MeetInfo meetInfo) {
        if (meetInfo == null) return;
        long time = meetInfo.getRemindMeOffset();
        remindMeText.setText(DateTimeUtil.getReminderLabel(getResources(), time));
    }

    protected void loadRepeatRule(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }
        // When getGaldaZa returns null, repeatEntity keeps its current value and only the text is
        // redrawn.
        MeetConfig config = AppContext.getInstance().getGaldaZa();
        if (config != null) {
            repeatEntity = config.getProvider().parseRule(this.mMeetInfo.getRepeatRule());
        }
        updateRepeatText();
    }

    /**
     * Org policy overrides the meeting's flags: private first, then password. Only without either
     * policy do the meeting's flags pick the label, with waiting room checked first and Standard
     * when none is set.
     */
    protected void updateSecurityText(MeetInfo meetInfo) {
        if (SessionManager.getInstance().getOrgConfig().getMeetPolicy().isPrivateMeetingEnabled()) {//enable private meeting
            securityText.setText(getResources().getString(R.string.Private));
        } else if (SessionManager.getInstance().getOrgConfig().getMeetPolicy().isPasswordRequired()) {//enable require-password
            securityText.setText(getResources().getString(R.string.Password));
        } else {
            if (meetInfo == null) return;
            if (meetInfo.isWaitingRoom()) {
                securityText.setText(R.string.Enable_waiting_room);
            } else if (meetInfo.isPassword()) {
                securityText.setText(getResources().getString(R.string.Password));
            } else if (meetInfo.isPrivate()) {
                securityText.setText(getResources().getString(R.string.Private));
            } else {
                securityText.setText(getResources().getString(R.string.Standard));
            }
        }
    }

    /**
     * Both calendars use the meeting zone, and the earliest date that can be picked is today
     * there. StartDateListener edits startCalendar in place.
     */
    public void showStartDatePicker() {
        Calendar now = Calendar.getInstance(timeZoneInfo.getTimeZone());
        Calendar startCalendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        startCalendar.setTime(mMeetInfo.getStartTime());

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new StartDateListener(this, startCalendar), startCalendar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(UiUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(now);

        datePickerDialog.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));

        UiUtils.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    /**
     * The earliest end date that can be picked is the start date in the meeting zone.
     */
    public void showEndDatePicker() {
        Calendar endCalendar = Calendar.getInstance(timeZoneInfo.getTimeZone());
        endCalendar.setTime(mMeetInfo.getEndTime());

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new EndDateListener(this, endCalendar), endCalendar);

        Calendar now = Calendar.getInstance(timeZoneInfo.getTimeZone());
        now.setTimeInMillis(mMeetInfo.getStartTime().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            datePickerDialog.setThemeDark(UiUtils.isDarkMode(getContext()));
        }
        datePickerDialog.setMinDate(now);

        datePickerDialog.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));

        UiUtils.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    private boolean isRecurrenceAllowed() {
        // Recurrent meeting
        MeetConfig config = AppContext.getInstance().getGaldaZa();
        // The rule is null when getGaldaZa returns null.
        String rule = config != null ? config.getProvider().buildRule(repeatEntity) : null;
        long startTime = mMeetInfo.getStartTime().getTime();

        // True only when a config exists, it builds a non-empty rule from repeatEntity, and the
        // start time is after epoch zero.
        return !TextUtils.isEmpty(rule) && startTime > 0;
    }

    /**
     * Set when the waiting-room dialog is shown and overwritten by the security screen's result;
     * onRepeatResult shows the dialog only while it is false.
     */
    private boolean mHasPoppedUpWaitingRoomRecommended = false;

    private void showWaitingRoomRecommended(Context context) {
        ColoredAlertDialogBuilder alertDialogBuilder = new ColoredAlertDialogBuilder(context);
        alertDialogBuilder.setTitle(R.string.Waiting_room_recommended)
                .setMessage(R.string.Anyone_with_the_meeting_link_can_join_all_future_repeated_meeting_from_the_same_link_with_approval)
                .setPositiveButton(R.string.Dismiss, null);
        alertDialogBuilder.show();

        mHasPoppedUpWaitingRoomRecommended = true;
    }

    /**
     * The check gets the total minus one, while the alert shows the full total. With 101 in total
     * and a limit of 100, it reads the message followed by (101/100).
     */
    private void onDonePressed() {
        if (UserCapUtil.checkMeetUsersLimit(false, viewModel.getTotalUsers() - 1)) {
            long limit = UserCapUtil.getSessionUsersMax();
            long number = viewModel.getTotalUsers();
            MXAlertDialog.showAlert(AppContext.getCurrentActivity(),
                    AppContext.getString(R.string.Unable_to_create),
                    String.format(Locale.getDefault(), "%s (%d/%d)", AppContext.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting), number, limit),
                    R.string.Dismiss, null);
            return;
        }
        saveMeet();
    }

    private void updateMemberLimitWarning() {
        // Counts the entries in the fetched map. With a limit of 50 and 52 entries, the alert
        // shows (52/50); a limit of zero or less never shows it, and an error leaves the alert as
        // it was.
        viewModel.fetchAllUsers2(new Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> result) {
                final long groupLimit = UserCapUtil.getSessionUsersMax();
                if (groupLimit > 0 && result.size() > groupLimit) {
                    alertText.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                            getString(R.string.This_meeting_exceeds_maximum_number_of_participants),
                            result.size(),
                            groupLimit));
                    alertText.setVisibility(View.VISIBLE);
                } else {
                    alertText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    private void onInviteContactsResult(ActivityResult result) {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        // Accepted contacts go to the adapter, the presence query and the view model. The warning
        // refreshes on any OK result with data, even without a contacts list.
        if (Activity.RESULT_OK == result.getResultCode() && result.getData() != null) {
            ArrayList contacts = result.getData().getParcelableArrayListExtra("contacts");
            if (contacts != null) {
                membersAdapter.addContactsAndRefresh(contacts);
                meetApi.queryPresence(contacts);
                viewModel.addMembers(contacts);
            }
            updateMemberLimitWarning();
        }
    }

    /**
     * Lets MeetUtils.updateSelectDays adjust repeatEntity to the start time in the meeting zone,
     * then redraws. Called when the start day or the zone changes, and does nothing before the
     * views exist.
     */
    final void refreshRepeatRule() {
        if (repeatText == null) return;

        if (repeatEntity != null && timeZoneInfo != null && mMeetInfo != null) {
            MeetUtils.updateSelectDays(timeZoneInfo.getTimeZone(), mMeetInfo.getStartTime().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    private void updateRepeatText() {
        if (repeatText == null) return;

        if (repeatEntity != null) {
            String repeat = null;
            // Frequency type 0 shows Never and hides the end-repeat row; any other value shows the
            // recurrence text, the row and its end text.
            if (repeatEntity.getFreqType() == 0) {
                repeat = getString(R.string.Never);
                if (endRepeatLayout != null) endRepeatLayout.setVisibility(View.GONE);
            } else {
                repeat = BinderUtil2.getRecurrenceText(repeatEntity);
                if (endRepeatLayout != null) endRepeatLayout.setVisibility(View.VISIBLE);
                updateRepeatEndText();
            }
            repeatText.setText(repeat);
        }
    }

    private void updateRepeatEndText() {
        if (repeatEntity != null && endRepeatText != null) {
            // End type 4 shows Never; any other value formats the end date for both zones.
            if (repeatEntity.getEndType() == 4) {
                endRepeatText.setText(getString(R.string.Never));
            } else {
                endRepeatText.setText(TimeZoneUtil.formatTimeInZone(getHostActivity(), repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), timeZoneInfo.getTimeZone()));
            }
        }
    }

    private void onRepeatEndResult(ActivityResult result) {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (Activity.RESULT_OK == result.getResultCode() && result.getData() != null) {
            // The returned RepeatEntity replaces the current one whole.
            repeatEntity = Parcels.<RepeatEntity>unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatEndText();
        }
    }

    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (Activity.RESULT_OK == result.getResultCode() && result.getData() != null) {
            repeatEntity = Parcels.<RepeatEntity>unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatText();
            // The recommendation appears only for a standard-security meeting with a recurring
            // rule, and only if it has not been shown yet.
            if (!mMeetInfo.isWaitingRoom() && !mMeetInfo.isPassword() && !mMeetInfo.isPrivate()) {
                if (isRecurrenceAllowed() && !mHasPoppedUpWaitingRoomRecommended) {
                    showWaitingRoomRecommended(requireContext());
                }
            }
        }
    }

    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (Activity.RESULT_OK == result.getResultCode() && result.getData() != null) {
            // The old zone is kept for the local-time comparison below.
            TimeZoneInfo oldTimeZoneInfo = timeZoneInfo;
            timeZoneInfo = (TimeZoneInfo) result.getData().getExtras().getSerializable("data");
            // Only the zone id changes; the start and end instants stay the same and are redrawn
            // in the new zone.
            mMeetInfo.setTimeZoneId(timeZoneInfo.getName());
            updateTimeZoneText();
            setMeetStartTime(this.mMeetInfo.getStartTime().getTime());
            setMeetEndTime(this.mMeetInfo.getEndTime().getTime());
            // Repeat days are recomputed only when the start's local time differs between the two
            // zones.
            if (!TimeZoneUtil.isSameLocalTime(getHostActivity(), mMeetInfo.getStartTime().getTime(),
                    TimeZone.getDefault(), oldTimeZoneInfo.getTimeZone(), this.timeZoneInfo.getTimeZone())) {
                refreshRepeatRule();
            }
        }
    }

    private void updateTimeZoneText() {
        if (timeZoneInfo != null && timeZoneText != null) {
            timeZoneText.setText(this.timeZoneInfo.getLabel());
        }
    }

    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (Activity.RESULT_OK == result.getResultCode() && result.getData() != null) {
            // This flag round-trips through the security screen.
            mHasPoppedUpWaitingRoomRecommended = result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
            int securityType = result.getData().getExtras().getInt("arg_security_type");
            // Exactly one flag is set, or none for standard; any code other than 2, 3 or 4 counts
            // as standard.
            if (securityType == 2) {
                mMeetInfo.setPrivate(false);
                mMeetInfo.setPassword(false);
                mMeetInfo.setWaitingRoom(true);
            } else if (securityType == 3) {
                mMeetInfo.setPassword(true);
                mMeetInfo.setPrivate(false);
                mMeetInfo.setWaitingRoom(false);
            } else if (securityType == 4) {
                mMeetInfo.setPrivate(true);
                mMeetInfo.setPassword(false);
                mMeetInfo.setWaitingRoom(false);
            } else {// standard
                mMeetInfo.setPrivate(false);
                mMeetInfo.setPassword(false);
                mMeetInfo.setWaitingRoom(false);
            }
            updateSecurityText(mMeetInfo);
        }
    }

    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (Activity.RESULT_OK == result.getResultCode() && result.getData() != null) {
            long offset = result.getData().getExtras().getLong("remind_me_offset");
            mMeetInfo.setRemindMeOffset(offset);
            setRemindMeTime(mMeetInfo);
        }
    }

    private void saveMeet() {
        DimenUtil.hideKeyboard(getHostActivity());

        // Copies the form into mMeetInfo before the time checks.
        collectMeetFields();

        Date startTime = this.mMeetInfo.getStartTime();
        Date endTime = this.mMeetInfo.getEndTime();

        // Device-zone now, truncated to the minute, so a start in the current minute passes: at
        // 10:07:42 the cutoff is 10:07:00, and a 10:07 start is accepted.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        if (startTime.before(now.getTime())) {
            Log.w(TAG, "Schedule meet start date is before now.");
            ColoredAlertDialogBuilder alertDialogBuilder = new ColoredAlertDialogBuilder(getHostActivity());
            alertDialogBuilder.setTitle(AppContext.getString(R.string.Invalid_Time))
                    .setMessage(AppContext.getString(R.string.Meeting_start_time_cannot_be_in_the_past))
                    .setNegativeButton(AppContext.getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false);
            alertDialogBuilder.show();
            return;
        }

        // An end before the start returns with only a log entry and no dialog; equal times pass.
        if (endTime.before(startTime)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return;
        }

        // Runs after collectMeetFields has set the repeat rule.
        MeetUtils.clearExpiredRepeatEnd(this.mMeetInfo.getRepeatRule(), this.mMeetInfo);

        if (meetApi != null) {
            List<ContactInfo> recentContacts = null;
            if (membersAdapter != null) {
                recentContacts = membersAdapter.getContacts();
            }
            this.mMeetInfo.validate();
            // Only scheduleType 1 sends the binder argument and the BoardUser participants.
            if (scheduleType == 1) {
                meetApi.schedule(this.mMeetInfo, recentContacts, getUserBinderArg(), participants);
            } else {
                meetApi.schedule(this.mMeetInfo, recentContacts, null, null);
            }
        }
    }

    /**
     * Returns early when mMeetInfo is null; otherwise overwrites topic, agenda, repeat rule and
     * switch values. An empty title falls back to resolveTopic(defaultTopic), and without a config
     * the repeat rule keeps its earlier value.
     */
    protected void collectMeetFields() {
        if (this.mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String topic = meetTitleInput.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            topic = resolveTopic(this.defaultTopic);
        }
        this.mMeetInfo.setTopic(topic);

        this.mMeetInfo.setAgenda(agendaInput.getText().toString());
        MeetConfig config = AppContext.getInstance().getGaldaZa();
        if (config != null) {
            this.mMeetInfo.setRepeatRule(config.getProvider().buildRule(repeatEntity));
        }
        // Rows hidden by config are stored as false whatever their switch state.
        this.mMeetInfo.setAutoRecord(meetApi.canScheduleWithBinder() ? autoRecordSwitch.isChecked() : false);
        this.mMeetInfo.setHostVideo(SessionManager.getInstance().getFeatureConfig().isVideoAllowed() ? hostVideoSwitch.isChecked() : false);
        this.mMeetInfo.setParticipantVideo(SessionManager.getInstance().getFeatureConfig().isVideoAllowed() ? participantVideoSwitch.isChecked() : false);
        this.mMeetInfo.setMuteParticipant(muteParticipantSwitch.isChecked());
    }

    @Override
    public void onClose() {
        UiUtils.hideSoftKeyboard(getHostActivity(), meetTitleInput);
        getHostActivity().finish();
    }

    /**
     * These launchers are registered as field initializers, during construction and before the
     * fragment is created, as registerForActivityResult requires. Each one forwards to its handler
     * above.
     */
    private final ActivityResultLauncher<Intent> mInviteContactsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onInviteContactsResult(result));

    private final ActivityResultLauncher<Intent> mRepeatEndOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onRepeatEndResult(result));

    private final ActivityResultLauncher<Intent> mRepeatOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onRepeatResult(result));

    private final ActivityResultLauncher<Intent> mTimeZoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onTimeZoneResult(result));

    private final ActivityResultLauncher<Intent> mSecurityOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onSecurityResult(result));

    private final ActivityResultLauncher<Intent> mRemindMeOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onRemindResult(result));
}
