/*
 * Fragment screen for editing a scheduled meeting. It binds the form views, fills them from the
 * meeting record the presenter hands to showBinder, and lets the user change the time, repeat
 * rule, time zone, reminder, security and invitees. On save or delete it passes the result back to
 * the presenter. Edits collect in one MeetInfo object and two lists, newly invited contacts and
 * existing members marked for removal, which the invite, remove and save paths read and write.
 * Picking a date opens a time dialog through small inner listener classes that write back into the
 * fragment. Option screens return through activity-result launchers, and recurring changes pass
 * through a confirmation dialog whose tag decides what happens on confirm.
 */
package app.meet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.MeetInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.ContactListController;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import app.binder.model.BoardUser;
import app.board.SessionManager;
import app.callback.ProfileInteractorImpl;
import core.AppContext;
import core.MeetConfig;
import app.config2.ConfigManager;
import app.deeplink.DateTimeUtil;
import app.deeplink.MeetUtils;
import app.deeplink.MembersCountViewModel;
import app.deeplink.TimeZoneUtil;
import repeat.RepeatEndFragment;
import repeat.RepeatFragment;
import app.util.AppViewModelFactory;
import app.util.BinderUtil2;
import app.util.DateUtil;
import app.util.TimeSetListenerProxy;
import app.util.UiHelper;
import app.util.UserCapUtil;
import calendar.presenter.TimeZoneInfo;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as the presenter's view, as the click listener for the form rows and delete button, as
 * the contact list's listener, and as content-view provider and button listener for its own
 * dialogs.
 */
public class MeetFlowEditFragment extends PresenterFragment<MeetEditPresenter> implements View.OnClickListener, ContactListController.ContactListListener, MeetEditView {

    private MaterialToolbar mToolbar;
    private EditText mMeetTitleEdit;
    private EditText mMeetAgendaEdit;
    private RelativeLayout mStartTimeLayout;
    private TextView mStartTimeText;
    private RelativeLayout mEndTimeLayout;
    private TextView mEndTimeText;
    private RelativeLayout mRepeatLayout;
    private TextView mRepeatText;
    private RelativeLayout mEndRepeatLayout;
    private TextView mEndRepeatText;
    private ConstraintLayout mDeleteLayout;
    private Button mDeleteButton;
    private TextView mAutoRecordText;
    private SwitchMaterial mAutoRecordSwitch;
    private SwitchMaterial mAddToCalendarSwitch;
    private SwitchMaterial mHostVideoSwitch;
    private SwitchMaterial mParticipantVideoSwitch;
    private SwitchMaterial mHostMuteSwitch;
    private ParticipantsSelectionAdapter mRecurringAdapter;
    protected ContactListController mCalendarHelper;
    protected LinearLayout mMembersLayout;
    public static final String TAG = MeetFlowEditFragment.class.getSimpleName();
    private RelativeLayout mTimeZoneLayout;
    private TextView mTimeZoneText;
    private View mRemindMeLayout;
    private MenuItem mSaveMenuItem;
    private View mSecurityLayout;
    private TextView mRemindMeTimeText;
    private TextView mSecurityTypeText;
    private MembersCountViewModel mMembersCountViewModel;

    /**
     * Working copy of the meeting being edited. It is created on the first showBinder call and
     * never rebuilt, so every picker and option result edits this object and saveMeeting reads it
     * back. onClick ignores taps while it is still null.
     */
    MeetInfo mMeetInfo;
    @Nullable
    private UserBinder mBinder;
    @Nullable
    protected Binder2 mSettings;
    @Nullable
    protected RepeatEntity mRepeatEntity = null;
    /**
     * Contacts invited during this edit that were not already members. addInvitedContacts fills
     * it, onMemberRemoved and showMembers drop entries, and the presenter receives it on save.
     */
    private List<ContactInfo> mNewContacts = new ArrayList<>();
    /**
     * Existing members the user removed during this edit. onMemberRemoved adds to it,
     * addInvitedContacts takes a user back out when re-invited, and showMembers leaves out anyone
     * still listed here.
     */
    private List<BoardUser> mMembers = new ArrayList<>();

    /**
     * Zone in which meeting times are shown and picked. showBinder sets it from the meeting's zone
     * id and the time zone screen's result replaces it. The pickers and time labels dereference
     * it, so they need showBinder to have run.
     */
    TimeZoneInfo mTimeZone = null;
    /**
     * Meeting length in milliseconds. It lets a new start move the end by the same amount, and it
     * is recomputed whenever the end time is picked.
     */
    long mDuration = 0;
    /**
     * Whether the waiting room recommendation has been shown. It goes to the security screen and
     * comes back from it, and onRepeatResult checks it so the prompt is not repeated while it
     * holds.
     */
    private boolean mHasPopedupWaitingRoomRecommendedPrompt = false;

    /**
     * Each launcher is registered in a field initializer, so registration happens at construction,
     * as the AndroidX result API requires before the fragment is created. Each one routes its
     * result to a single handler below.
     */
    private ActivityResultLauncher<Intent> mInviteContactsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onInviteResult(result));
    private ActivityResultLauncher<Intent> mRepeatEndOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onEndRepeatResult(result));
    private ActivityResultLauncher<Intent> mRepeatOptionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onRepeatResult(result));
    private ActivityResultLauncher<Intent> mTimeZoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onTimeZoneResult(result));
    private ActivityResultLauncher<Intent> mSecurityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onSecurityResult(result));
    private ActivityResultLauncher<Intent> mRemindLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> onRemindResult(result));

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.fragment_meet_flow_edit, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs after onCreate, so presenter and mCalendarHelper already exist here. It binds every
     * form view and its click handler, and attaches the presenter only at the end, once all view
     * fields are set.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = (MaterialToolbar) view.findViewById(R.id.toolbar_meeting_edit);
        mToolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        mSaveMenuItem = mToolbar.getMenu().findItem(R.id.menu_item_text);
        mSaveMenuItem.setTitle(R.string.Save);
        // Save is the toolbar's text menu item; updateToolbarState later shows or hides it.
        mToolbar.setOnMenuItemClickListener(item -> onSaveItemSelected(item));
        mMeetTitleEdit = (EditText) view.findViewById(R.id.et_meet_title);
        mMeetAgendaEdit = (EditText) view.findViewById(R.id.et_meet_agenda);
        mStartTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        mStartTimeLayout.setOnClickListener(this);
        mStartTimeText = (TextView) view.findViewById(R.id.tv_start_time);
        mEndTimeLayout = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        mEndTimeLayout.setOnClickListener(this);
        mEndTimeText = (TextView) view.findViewById(R.id.tv_end_time);
        mRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_repeat);
        mRepeatLayout.setOnClickListener(this);
        mRepeatText = (TextView) view.findViewById(R.id.tv_repeat);
        mEndRepeatLayout = (RelativeLayout) view.findViewById(R.id.layout_end_repeat);
        mEndRepeatLayout.setOnClickListener(this);
        mEndRepeatText = (TextView) view.findViewById(R.id.tv_end_repeat);
        mDeleteLayout = (ConstraintLayout) view.findViewById(R.id.layout_delete);
        mDeleteButton = (Button) view.findViewById(R.id.tv_delete);
        mDeleteButton.setOnClickListener(this);
        mAddToCalendarSwitch = (SwitchMaterial) view.findViewById(R.id.switch_add_to_calendar);
        mAutoRecordText = view.findViewById(R.id.tv_auto_record);
        mAutoRecordSwitch = view.findViewById(R.id.switch_auto_record);
        View recordV = view.findViewById(R.id.layout_record);
        // The record row is visible only when the presenter reports the meeting repeatable.
        recordV.setVisibility(presenter.isRepeatable() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "MeetFlowEditFragment isAutoRecordMeetEnable = {}", presenter.isEditable());
        // When presenter.isEditable() is true, auto record is forced on and locked, and its label
        // changes. Otherwise the switch starts off and enabled, and showBinder later sets its real
        // value through setAutoRecordChecked.
        if (presenter.isEditable()) {
            mAutoRecordText.setText(getString(R.string.Automatically_Record_Meeting));
            mAutoRecordText.setEnabled(false);
            mAutoRecordSwitch.setEnabled(false);
            mAutoRecordSwitch.setChecked(true);
        } else {
            mAutoRecordSwitch.setChecked(false);
            mAutoRecordSwitch.setEnabled(true);
            mAutoRecordText.setEnabled(true);
            mAutoRecordText.setText(getString(R.string.Record_Meet));
        }

        mHostMuteSwitch = (SwitchMaterial) view.findViewById(R.id.switch_host_mute_participant_on);
        mHostVideoSwitch = (SwitchMaterial) view.findViewById(R.id.switch_host_video_on);
        View hostVideoView = view.findViewById(R.id.layout_host_video_on);
        // The host video row, the participant video row, the spacer and the divider all follow the
        // same chat-manager video setting, and collectMeetInfo ignores both video switches when
        // that setting is off.
        hostVideoView.setVisibility(SessionManager.getInstance().getChatManager().isVideoSettingEnabled() ? View.VISIBLE : View.GONE);
        mParticipantVideoSwitch = (SwitchMaterial) view.findViewById(R.id.switch_participant_video_on);
        View particpantServiceView = view.findViewById(R.id.layout_participant_video_on);
        particpantServiceView.setVisibility(SessionManager.getInstance().getChatManager().isVideoSettingEnabled() ? View.VISIBLE : View.GONE);
        View spaceV = view.findViewById(R.id.view_space_2);
        spaceV.setVisibility(SessionManager.getInstance().getChatManager().isVideoSettingEnabled() ? View.VISIBLE : View.GONE);
        View dividerV = view.findViewById(R.id.divider_line);
        dividerV.setVisibility(SessionManager.getInstance().getChatManager().isVideoSettingEnabled() ? View.VISIBLE : View.GONE);
        mMembersLayout = (LinearLayout) view.findViewById(R.id.layout_members);
        // The contact list controller draws invitees into the members container. It starts with no
        // contacts until showMembers supplies them.
        mCalendarHelper.attachContainer(mMembersLayout);
        mCalendarHelper.setContacts(null, true);

        mTimeZoneLayout = (RelativeLayout) view.findViewById(R.id.layout_time_zone);
        mTimeZoneLayout.setOnClickListener(this);
        mTimeZoneText = (TextView) view.findViewById(R.id.tv_timezone);

        mRemindMeLayout = view.findViewById(R.id.layout_remind_me);
        mRemindMeLayout.setOnClickListener(this);
        mRemindMeTimeText = view.findViewById(R.id.tv_remind_me_time);

        mSecurityLayout = view.findViewById(R.id.layout_security);
        mSecurityLayout.setOnClickListener(this);
        mSecurityTypeText = view.findViewById(R.id.tv_security_type);

        // Only the visibility of the reminder row depends on the profile's binder info; its click
        // listener set above stays in place.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isRemindMeHidden()) {
            if (mRemindMeLayout != null) {
                mRemindMeLayout.setVisibility(View.GONE);
            }
        }

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Merges contacts returned by the invite screen. A contact whose entity is a UserBase with the
     * same user id as a removed member counts as an undo: the removed BoardUser is attached to the
     * contact and taken off mMembers instead of being added as new. All other contacts go to
     * mNewContacts. For example, removing user A and then re-inviting A leaves mMembers without A
     * and mNewContacts unchanged.
     */
    public void addInvitedContacts(List<ContactInfo> contactInfos) {
        if (contactInfos == null || contactInfos.isEmpty()) {
            // no user chosen
            return;
        }
        List<ContactInfo> newContacts = new ArrayList<>();
        List<UserBase> removedUsers = new ArrayList<>();
        for (ContactInfo contactInfo : contactInfos) {
            boolean isNewInvitee = true;
            Object obj = contactInfo.getEntity();
            for (BoardUser invitedUser : mMembers) {
                if (obj instanceof UserBase) {
                    UserBase user = (UserBase) obj;
                    if (TextUtils.equals(invitedUser.getUserId(), user.getUserId())) {
                        isNewInvitee = false;
                        contactInfo.setUser(invitedUser);
                        removedUsers.add(invitedUser);
                        break;
                    }
                }
            }
            if (isNewInvitee) {
                newContacts.add(contactInfo);
            }
        }
        // Removal happens after the loop, so mMembers is not changed while it is being iterated.
        mMembers.removeAll(removedUsers);

        mNewContacts.addAll(newContacts);
        // The controller gets the full returned list, both new and returning contacts. The
        // presenter's contacts are updated only when the controller reports that it added
        // something. mBinder.isOwner() relies on mBinder, which onCreate sets.
        if (mCalendarHelper != null && mCalendarHelper.addContacts(contactInfos, mBinder.isOwner())) {
            presenter.setContacts(contactInfos);
        }
        // The member count view model receives every returned contact and refreshes its totals,
        // which the invite and save limit checks read later.
        mMembersCountViewModel.addMembers(contactInfos);
        mMembersCountViewModel.fetchAllUsers2(null);
    }

    public void setAutoRecordChecked(boolean checked) {
        // The null check covers calls made before onViewCreated has bound the switch.
        if (mAutoRecordSwitch != null) {
            mAutoRecordSwitch.setChecked(checked);
        }
    }

    /**
     * Fills the form from the meeting record. MeetInfo is built only on the first call; later
     * calls redraw from the existing copy, so unsaved edits survive a reload of the record.
     * Duration is end minus start: a meeting from 9:00 to 9:45 gives 2,700,000 ms.
     */
    @Override
    public void showBinder(UserBinder binder, boolean autoRecord) {
        if (binder == null) {
            return;
        }
        updateToolbarState();

        if (mMeetInfo == null) {
            mMeetInfo = new MeetInfo();
            long startTimeMillis = BinderUtil2.getMeetStartTime(binder);
            long endTimeMillis = BinderUtil2.getMeetEndTime(binder);
            mDuration = endTimeMillis - startTimeMillis;
            mMeetInfo.setTopic(binder.getName());
            mMeetInfo.setStartTime(new Date(startTimeMillis));
            mMeetInfo.setEndTime(new Date(endTimeMillis));
            mMeetInfo.setAgenda(binder.getAgenda());
            mMeetInfo.setRrule(binder.getRrule());
            // Only the host keeps the meeting's own zone, falling back to the device zone when the
            // normalized id is empty. Everyone else sees times in the device zone.
            if (binder.getHost().isMyself()) {
                String timeZone = TimeZoneUtil.normalizeTimeZoneId(binder.getMeetTimezone());
                if (TextUtils.isEmpty(timeZone)) {
                    timeZone = TimeZoneUtil.getDefaultTimeZoneId(); // use the device time zone
                }
                mMeetInfo.setTimeZoneId(timeZone);
            } else {
                mMeetInfo.setTimeZoneId(TimeZoneUtil.getDefaultTimeZoneId());
            }
            mMeetInfo.setRemindMeOffset(binder.getRemindMeOffset());
            mMeetInfo.setPrivate(binder.isPrivateMeet());
            mMeetInfo.setPasswordEnabled(binder.isPasswordProtected());
            mMeetInfo.setWaitingRoomEnabled(binder.isWaitingRoomEnabled());
        }

        // mTimeZone must be set before the time labels are drawn, because showStartTime and
        // showEndTime format in it.
        mTimeZone = TimeZoneUtil.getTimeZoneInfo(mMeetInfo.getTimeZoneId());
        setMeetTitle(mMeetInfo.getTopic());
        setMeetAgenda(mMeetInfo.getAgenda());
        showStartTime(mMeetInfo.getStartTime().getTime());
        showEndTime(mMeetInfo.getEndTime().getTime());

        // The repeat rule is parsed only when recurring meetings are enabled in config. Otherwise
        // mRepeatEntity and the repeat row keep whatever they held before.
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_recurring_meet)) {
            loadRepeatEntity(binder);
        }
        setAutoRecordChecked(autoRecord);
        showRemindTime(mMeetInfo);
        showSecurityType(mMeetInfo);
        showTimeZone(mMeetInfo.getTimeZoneName());
        // Editable state is applied last so that it covers every control filled above.
        updateEditableState(binder);
    }

    @Override
    public void onMemberRemoved(ContactInfo contact) {
        if (contact == null) {
            return;
        }
        mMembersCountViewModel.removeMember(contact);
        mMembersCountViewModel.fetchAllUsers2(null);
        Object obj = contact.getEntity();
        if (obj instanceof EntityBase) {
            BoardUser needRemovedU = new BoardUser();
            EntityBase boardU = (EntityBase) obj;
            needRemovedU.setObjectId(boardU.getObjectId());
            needRemovedU.setId(boardU.getId());
            for (ContactInfo c : mNewContacts) {
                Object result = c.getEntity();
                if (result instanceof UserBase) {
                    UserBase user = (UserBase) result;
                    if (user.getId().equals(needRemovedU.getId()) &&
                            user.getObjectId().equals(needRemovedU.getObjectId())) {
                        mNewContacts.remove(c);
                        // Returning right after the remove ends the for-each loop, so the list is
                        // not iterated again after being changed.
                        return;
                    }
                }
            }
            mMembers.add(needRemovedU);
        }
    }


    /**
     * Formats the reminder offset with DateTimeUtil. It runs at load and after the reminder screen
     * returns.
     */
    protected void showRemindTime(MeetInfo meetInfo) {
        if (meetInfo == null) {
            return;
        }
        long remindMe = meetInfo.getRemindMeOffset();
        mRemindMeTimeText.setText(DateTimeUtil.formatRemindTime(getResources(), remindMe));
    }

    /**
     * Parses the record's rule string with the provider from AppContext's galdaZa config. When
     * that config is null, neither the entity nor the text changes.
     */
    protected void loadRepeatEntity(UserBinder binder) {
        if (binder == null) {
            return;
        }
        MeetConfig galdaZa = AppContext.getInstance().getGaldaZa();
        if (galdaZa != null) {
            mRepeatEntity = galdaZa.getProvider().parseRrule(binder.getRrule());
            updateRepeatText();
        }
    }

    /**
     * Organization enforcement overrides the meeting's own flags, checking private first and then
     * password. Otherwise the label follows the flags in the order waiting room, password,
     * private, standard, so a meeting with both waiting room and password set reads as waiting
     * room. The null check on meetInfo applies only in that last branch.
     */
    protected void showSecurityType(MeetInfo meetInfo) {
        if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isPrivateMeetEnforced()) {
            mSecurityTypeText.setText(getResources().getString(R.string.Private));
        } else if (SessionManager.getInstance().getSessionInfo().getOrgConfig().isPasswordMeetEnforced()) {
            mSecurityTypeText.setText(getResources().getString(R.string.Password));
        } else {
            if (meetInfo == null) return;
            if (meetInfo.isWaitingRoomEnabled()) {
                mSecurityTypeText.setText(R.string.Enable_waiting_room);
            } else {
                if (meetInfo.isPasswordEnabled()) {
                    mSecurityTypeText.setText(getResources().getString(R.string.Password));
                } else if (meetInfo.isPrivate()) {
                    mSecurityTypeText.setText(getResources().getString(R.string.Private));
                } else {
                    mSecurityTypeText.setText(getResources().getString(R.string.Standard));
                }
            }
        }
    }

    /**
     * A recurring meeting that has not ended gets the dialog for choosing a scope. Everything
     * else, including a null mBinder, gets the plain confirmation.
     */
    public void confirmDelete() {
        UserBinder ub = mBinder;
        if (ub != null && ub.isRecurringMeet() && !ub.isMeetEnded()) {
            showDeleteRecurringConfirm();
        } else {
            showDeleteConfirm();
        }
    }

    /**
     * Ignores the list passed in and redraws the controller's own contacts.
     */
    @Override
    public void showContacts(List<ContactInfo> contacts) {
        if (mCalendarHelper != null) {
            mCalendarHelper.refresh();
        }
    }

    /**
     * Copies the host video, participant video and mute-participants flags from the settings
     * record onto their switches.
     */
    @Override
    public void showMember(Binder2 setting) {
        if (setting != null) {
            if (mHostVideoSwitch != null) {
                mHostVideoSwitch.setChecked(setting.isHostVideoOn());
            }
            if (mParticipantVideoSwitch != null) {
                mParticipantVideoSwitch.setChecked(setting.isParticipantVideoOn());
            }
            if (mHostMuteSwitch != null) {
                mHostMuteSwitch.setChecked(setting.isMuteParticipantsOn());
            }
        }
    }

    /**
     * Opens the date picker at the current end in the meeting zone, with the meeting start's date
     * as the earliest choice. EndDateListener then opens the time picker and writes the result.
     */
    public void showEndDatePicker() {
        Calendar calendar = Calendar.getInstance(mTimeZone.getTimeZone());
        calendar.setTime(mMeetInfo.getEndTime());
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new EndDateListener(this, calendar), calendar);

        Calendar meetStart = Calendar.getInstance(mTimeZone.getTimeZone());
        meetStart.setTimeInMillis(mMeetInfo.getStartTime().getTime());
        // Dark theme follows the system dark mode only on Android 10 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) datePickerDialog.setThemeDark(UiUtils.isDarkMode(getContext()));
        datePickerDialog.setMinDate(meetStart);
        datePickerDialog.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));
        UiUtils.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    /**
     * The start date picker opens at the current start as rounded by DateTimeUtil.roundUpTime and
     * allows no date before today in the meeting zone.
     */
    public void showStartDatePicker() {
        Calendar now = Calendar.getInstance(mTimeZone.getTimeZone());

        Calendar calendar = Calendar.getInstance(mTimeZone.getTimeZone());
        calendar.setTime(DateTimeUtil.roundUpTime(mMeetInfo.getStartTime()));
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new StartDateListener(this, calendar), calendar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) datePickerDialog.setThemeDark(UiUtils.isDarkMode(getContext()));
        datePickerDialog.setMinDate(now);
        datePickerDialog.setAccentColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0));
        UiUtils.showDatePickerDialog(this, datePickerDialog, "Datepickerdialog");
    }

    /**
     * Shows a custom toast that says the meeting was deleted when the flag is true and updated
     * when it is false. The message width is the screen width minus DimenUtil.dpToPx of 48.
     */
    @Override
    public void setActionsEnabled(boolean isDelete) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.item_customize_toast, null);
        TextView message = (TextView) view.findViewById(R.id.tv_message);
        message.getLayoutParams().width = (int) DimenUtil.getScreenSize(getActivity()).width
                - DimenUtil.dpToPx(getActivity(), 48f);
        if (isDelete) {
            message.setText(getString(R.string.Meeting_successfully_deleted));
        } else {
            message.setText(getString(R.string.Meeting_successfully_updated));
        }
        DimenUtil.showCustomToast(getActivity(), view);
    }

    /**
     * Rebuilds the contact list from the record's members. Members not marked as removed become
     * contacts. Any pending new contact that now matches a member, by user id or by team id for
     * teams, is dropped from mNewContacts because it is already present. The remaining new
     * contacts are appended after the members.
     */
    @Override
    public void showMembers(final List<BoardUser> members) {
        if (mCalendarHelper != null && members != null && mBinder != null) {
            List<ContactInfo> contacts = new ArrayList<>();
            for (BoardUser member : members) {
                if (!mMembers.contains(member)) {
                    contacts.add(new ContactInfo(member));
                }
                for (Iterator<ContactInfo> it = mNewContacts.iterator(); it.hasNext(); ) {
                    ContactInfo c = it.next();
                    if ((!member.isTeam() && TextUtils.equals(c.getContactId(), member.getUserId()))
                            || (member.isTeam() && TextUtils.equals(c.getContactId(), member.getTeamId()))) {
                        it.remove();
                        break;
                    }
                }
            }
            if (mNewContacts != null && !mNewContacts.isEmpty()) {
                contacts.addAll(mNewContacts);
            }

            // Existing entries are locked when the presenter is null or isRecurring() is true, and
            // BinderUtil2.needsInvitation(mBinder) also holds. The members section is hidden only
            // when there are no members and nothing is locked.
            boolean disableExisting = (presenter == null || presenter.isRecurring()) && BinderUtil2.needsInvitation(mBinder);
            if (null != mMembersLayout) {
                if (members.isEmpty() && !disableExisting) {
                    mMembersLayout.setVisibility(View.GONE);
                } else {
                    mMembersLayout.setVisibility(View.VISIBLE);
                    mCalendarHelper.setContacts(contacts, disableExisting);
                    presenter.setContacts(mCalendarHelper.getContacts());
                }

            }
            // The count view model is reset to the presenter's member list on every call and then
            // refreshed.
            mMembersCountViewModel.setInitialMemberList2(presenter.getMembers(), null);
            mMembersCountViewModel.fetchAllUsers2(null);
        }
    }

    /**
     * Supplies the option list for the two recurring dialogs and null for any other dialog tag.
     * The list has three entries, or two when the presenter's meet type is 0. Choosing any entry
     * enables the dialog's positive button. The adapter is kept so getRecurrenceScope can read the
     * selection afterwards.
     */
    @Override
    @Nullable
    public View getView(final CommonDialog dialog) {
        String tag = dialog.getTag();
        if (!"update_recurring_meet_confirm_dlg".equals(tag) && !"delete_recurring_meet_confirm_dlg".equals(tag)) {
            return null;
        }
        @SuppressLint("InflateParams")
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);
        // Init the list
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.This_meeting));
        if (presenter.getMeetType() != 0) {
            // recurring meeting, also offer this and following meetings
            options.add(getString(R.string.This_and_following_meetings));
        }
        options.add(getString(R.string.All_meetings));

        RecyclerView recyclerView = contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRecurringAdapter = new ParticipantsSelectionAdapter();
        mRecurringAdapter.setItems(options);
        mRecurringAdapter.setListener(new ParticipantsSelectionAdapter.SelectionListener() {
            @Override
            public void onSelected() {
                dialog.setPositiveButtonEnabled(true);
            }
        });
        recyclerView.setAdapter(mRecurringAdapter);
        return contentView;
    }

    /**
     * Runs the near-limit check with the total minus one before opening the invite screen. The
     * screen receives the current contacts, the removed members as converted by the presenter, and
     * the view model's selected users as initial members. Its result comes back through
     * onInviteResult.
     */
    @Override
    public void onInviteClick(View view) {
        boolean isNearLimit = UserCapUtil.checkMeetUsersNearLimit(true, mMembersCountViewModel.getTotalUsers() - 1);
        if (isNearLimit) {
            return;
        }
        List<ContactInfo> members = new ArrayList<>();
        members.addAll(mCalendarHelper.getContacts());
        members.addAll(presenter.toContactInfos(mMembers));
        Intent intent = InviteActivity.newIntent(getActivity(), members, true, presenter.isFirstMeet(), 22);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(mMembersCountViewModel.getSelectedParcelables()));
        mInviteContactsLauncher.launch(intent);
    }

    private void onInviteResult(ActivityResult result) {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        // Only an OK result with data is used. The "contacts" extra may still be null or empty,
        // and addInvitedContacts ignores both.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            ArrayList<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            addInvitedContacts(contacts);
        }
    }

    private void onEndRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        // The end-of-repeat screen returns a whole RepeatEntity that replaces the current one, and
        // only the end row is redrawn.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            mRepeatEntity = (RepeatEntity) Parcels.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateEndRepeatText();
        }
    }

    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        // After a new repeat rule is chosen, the waiting room recommendation is shown when the
        // meeting now repeats, none of waiting room, password or private is set, and the prompt
        // has not appeared yet.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            mRepeatEntity = (RepeatEntity) Parcels.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatText();
            if (!mMeetInfo.isWaitingRoomEnabled()
                    && !mMeetInfo.isPasswordEnabled()
                    && !mMeetInfo.isPrivate()
                    && isRecurringMeeting()
                    && !mHasPopedupWaitingRoomRecommendedPrompt) {
                showWaitingRoomRecommendation(requireContext());
            }
        }
    }

    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        // Changing the zone keeps the same start and end instants and only redraws them in the new
        // zone. The previous zone is kept so the check can tell whether the start lands on a
        // different local day; only in that case is the repeat rule adjusted.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            final TimeZoneInfo prevInfo = mTimeZone;
            mTimeZone = (TimeZoneInfo) result.getData().getExtras().getSerializable("data");
            mMeetInfo.setTimeZoneId(mTimeZone.getName());
            showTimeZone(mMeetInfo.getTimeZoneName());
            showStartTime(mMeetInfo.getStartTime().getTime());
            showEndTime(mMeetInfo.getEndTime().getTime());
            if (!TimeZoneUtil.isSameLocalDay(getActivity(), mMeetInfo.getStartTime().getTime(), TimeZone.getDefault(), prevInfo.getTimeZone(), mTimeZone.getTimeZone())) {
                refreshRepeatInfo();
            }
        }
    }

    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        // Any type other than 2, 3 or 4 falls to standard with all three flags cleared. Each of
        // those three types sets exactly one flag, so this path never leaves flags combined.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            mHasPopedupWaitingRoomRecommendedPrompt = result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
            // security types: 1 standard, 2 waiting room, 3 password, 4 private
            final int type = result.getData().getExtras().getInt("arg_security_type");
            if (type == 2) {
                mMeetInfo.setPasswordEnabled(false);
                mMeetInfo.setPrivate(false);
                mMeetInfo.setWaitingRoomEnabled(true);
            } else if (type == 3) {
                mMeetInfo.setPasswordEnabled(true);
                mMeetInfo.setPrivate(false);
                mMeetInfo.setWaitingRoomEnabled(false);
            } else if (type == 4) {
                mMeetInfo.setPrivate(true);
                mMeetInfo.setPasswordEnabled(false);
                mMeetInfo.setWaitingRoomEnabled(false);
            } else {
                mMeetInfo.setPrivate(false);
                mMeetInfo.setPasswordEnabled(false);
                mMeetInfo.setWaitingRoomEnabled(false);
            }
            showSecurityType(mMeetInfo);
        }
    }

    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "mRemindLauncher result={}", result);
        // Stores the returned offset in MeetInfo and redraws it; a missing extra reads as 0 from
        // the Bundle.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            long mRemindMeOffset = result.getData().getExtras().getLong("remind_me_offset");
            mMeetInfo.setRemindMeOffset(mRemindMeOffset);
            showRemindTime(mMeetInfo);
        }
    }

    /**
     * Single dispatcher for the form rows and the delete button, keyed by view id. Every branch
     * needs mMeetInfo, so taps before showBinder are logged and ignored. The repeat, end-repeat,
     * reminder and security screens open as fragments through DimenUtil.startFragmentForResult,
     * each receiving the current value in its arguments.
     */
    @Override
    public void onClick(View view) {
        if (mMeetInfo == null) {
            Log.e(TAG, "mMeetInfo is null");
            return;
        }
        int id = view.getId();
        if (R.id.layout_start_time == id) {
            showStartDatePicker();
        } else if (R.id.layout_end_time == id) {
            showEndDatePicker();
        } else if (R.id.layout_repeat == id) {
            Bundle repeatArgs = new Bundle();
            repeatArgs.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            repeatArgs.putLong("startTime", mMeetInfo.getStartTime().getTime());
            repeatArgs.putSerializable("extra_timezone", mTimeZone.getTimeZone());
            DimenUtil.startFragmentForResult(getActivity(), mRepeatOptionLauncher, BinderNavigator.getActivityClass(8), RepeatFragment.class.getName(), repeatArgs);
        } else if (R.id.layout_end_repeat == id) {
            Bundle repeatEndArgs = new Bundle();
            repeatEndArgs.putParcelable("RepeatEntity", Parcels.wrap(mRepeatEntity));
            repeatEndArgs.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartTime().getTime());
            repeatEndArgs.putSerializable("extra_timezone", mTimeZone.getTimeZone());
            DimenUtil.startFragmentForResult(getActivity(), mRepeatEndOptionLauncher, BinderNavigator.getActivityClass(8), RepeatEndFragment.class.getName(), repeatEndArgs);
        } else if (R.id.tv_delete == id) {
            onDeleteClicked();
        } else if (R.id.layout_time_zone == id && !UiHelper.isRepeatedCall()) {
            Intent intent = new Intent(getActivity(), TimeZoneActivity.class);
            intent.putExtra("startTime", mMeetInfo.getStartTime().getTime());
            mTimeZoneLauncher.launch(intent);
        } else if (R.id.layout_remind_me == id) {
            Bundle remindArgs = new Bundle();
            remindArgs.putLong("remind_me_offset", mMeetInfo.getRemindMeOffset());
            DimenUtil.startFragmentForResult(getActivity(), mRemindLauncher, BinderNavigator.getActivityClass(8), RemindMeFragment.class.getName(), remindArgs);
        } else if (R.id.layout_security == id) {
            Bundle securityArgs = new Bundle();
            // The flags map back to types in the order private, password, waiting room, with 1 as
            // the default. This differs from showSecurityType, which checks waiting room first.
            int type = 1;
            if (mMeetInfo.isPrivate()) {
                type = 4;
            } else if (mMeetInfo.isPasswordEnabled()) {
                type = 3;
            } else if (mMeetInfo.isWaitingRoomEnabled()) {
                type = 2;
            }
            securityArgs.putInt("arg_security_type", type);
            securityArgs.putBoolean("has_popped_up_waiting_room_recommended", mHasPopedupWaitingRoomRecommendedPrompt);
            securityArgs.putBoolean("is_recurrent_meeting", isRecurringMeeting());
            DimenUtil.startFragmentForResult(getActivity(), mSecurityLauncher, BinderNavigator.getActivityClass(8), SecurityOptionsFragment.class.getName(), securityArgs);
        }
    }

    /**
     * A meeting counts as repeating when the provider turns mRepeatEntity into a non-empty rule
     * and the start is after the epoch. With no galdaZa config the result is false.
     */
    private boolean isRecurringMeeting() {
        MeetConfig galdaZa = AppContext.getInstance().getGaldaZa();
        String rrule = galdaZa != null ? galdaZa.getProvider().toRrule(mRepeatEntity) : null;
        long startTime = mMeetInfo.getStartTime().getTime();
        boolean isRecurring = !TextUtils.isEmpty(rrule) && startTime > 0;
        return isRecurring;
    }

    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Returns true only for the Save item, marking the click as handled.
     */
    private boolean onSaveItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.menu_item_text == id) {
            saveMeeting();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing without a presenter or MeetInfo. When presenter.isRecurring() is false, an
     * alert about privileges with the presenter's time text is shown instead. Otherwise a start
     * before the current minute is rejected, the form values are collected, and the change goes
     * either straight to the presenter or through the recurring scope dialog.
     */
    private void saveMeeting() {
        DimenUtil.hideKeyboard(getActivity());
        if (this.presenter == null || mMeetInfo == null) {
            if (mMeetInfo == null) {
                Log.w(TAG, "save: invalid meet info");
            }
            return;
        }
        if (presenter.isRecurring()) {
            Date date = mMeetInfo.getStartTime();
            // Current device time truncated to the whole minute. At 10:05:42, a start of 10:05:00
            // still passes and 10:04 is rejected. The check applies only when
            // BinderUtil2.isInvitedDirect is true.
            Calendar currentTime = Calendar.getInstance();
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);

            if (BinderUtil2.isInvitedDirect(mBinder) && date.before(currentTime.getTime())) {
                Log.w(TAG, "Schedule meet start date is before now.");
                ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getActivity());
                builder.setTitle(AppContext.getString(R.string.Invalid_Time))
                        .setMessage(AppContext.getString(R.string.Meeting_start_time_cannot_be_in_the_past))
                        .setNegativeButton(AppContext.getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false);
                builder.show();
                return;
            }

            collectMeetInfo();
            // When presenter.isValid(mMeetInfo) is false and both lists are empty, the screen
            // closes without submitting.
            if (presenter.isValid(mMeetInfo) || !mNewContacts.isEmpty() || !mMembers.isEmpty()) {
                // A meeting that is already recurring always asks for a scope. A non-recurring one
                // asks only when invitees changed, the user owns it and it has a rule string;
                // otherwise it submits directly.
                if (mBinder.isRecurringMeet()) {
                    showUpdateRecurringConfirm();
                } else {
                    if ((mNewContacts.isEmpty() && mMembers.isEmpty()) || !mBinder.isOwner() || TextUtils.isEmpty(mBinder.getRrule())) {
                        submitMeeting();
                    } else {
                        showUpdateRecurringConfirm();
                    }
                }
            } else {
                onClose();
            }
        } else {
            MXAlertDialog.showAlert(getActivity(), getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder, presenter.getTimeText()), null);
        }
    }

    /**
     * Copies the typed fields and switches into MeetInfo just before submitting; picker and option
     * results were already written as they arrived. An empty title becomes the formatted default
     * built from the user's first name.
     */
    private void collectMeetInfo() {
        if (mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String subject = mMeetTitleEdit.getText().toString();
        if (TextUtils.isEmpty(subject)) {
            subject = AppContext.getFormattedString(R.string._Meet, ProfileInteractorImpl.getInstance().getBinderInfo().getFirstName());
        }
        mMeetInfo.setTopic(subject);
        mMeetInfo.setAgenda(mMeetAgendaEdit.getText().toString());

        MeetConfig galdaZa = AppContext.getInstance().getGaldaZa();
        if (galdaZa != null) {
            String rrule = galdaZa.getProvider().toRrule(mRepeatEntity);
            mMeetInfo.setRrule(rrule);
        }
        mMeetInfo.setAddToCalendar(mAddToCalendarSwitch != null && mAddToCalendarSwitch.isChecked());
        mMeetInfo.setAutoRecord(mAutoRecordSwitch != null && mAutoRecordSwitch.isChecked());
        // Video flags are stored as false whenever the video setting is off, even if a hidden
        // switch is checked.
        mMeetInfo.setHostVideoOn(SessionManager.getInstance().getChatManager().isVideoSettingEnabled() && mHostVideoSwitch != null && mHostVideoSwitch.isChecked());
        mMeetInfo.setParticipantVideoOn(SessionManager.getInstance().getChatManager().isVideoSettingEnabled() && mParticipantVideoSwitch != null && mParticipantVideoSwitch.isChecked());
        mMeetInfo.setMuteParticipantsOn(mHostMuteSwitch.isChecked());
    }

    private void submitMeeting() {
        // The hard limit check uses the same total minus one as onInviteClick. When it reports the
        // limit, nothing is sent.
        boolean isLimit = UserCapUtil.checkMeetUsersLimit(true, mMembersCountViewModel.getTotalUsers() - 1);
        if (isLimit) {
            return;
        }
        if (this.presenter != null && mMeetInfo != null && mCalendarHelper != null) {
            this.presenter.updateMeetDetail(this.mMeetInfo, mCalendarHelper.getContacts(),
                    mNewContacts, mMembers);
        }
    }

    private void onDeleteClicked() {
        // A meeting that has started and not ended does not go on to deletion; an in-progress
        // alert is shown instead.
        if (mBinder.isMeetStarted() && !mBinder.isMeetEnded()) {
            showMeetInProgress();
        } else {
            confirmDelete();
        }
    }

    private void updateRecurringMeeting() {
        // Works like submitMeeting but calls presenter.showMeetDetail with the scope chosen in the
        // update dialog.
        boolean isLimit = UserCapUtil.checkMeetUsersLimit(true, mMembersCountViewModel.getTotalUsers() - 1);
        if (isLimit) {
            return;
        }
        if (this.presenter != null && mMeetInfo != null && mCalendarHelper != null) {
            presenter.showMeetDetail(this.mMeetInfo, mCalendarHelper.getContacts(), mNewContacts, mMembers, getRecurrenceScope());
        }
    }

    // 10: this meeting only, 20: this and following meetings, 30: all meetings in the series
    private int getRecurrenceScope() {
        // Maps the selected localized label back to a scope by string comparison. With no adapter,
        // or a selection matching none of the labels, the default 10 stays.
        int scope = 10;
        if (mRecurringAdapter != null) {
            String selectedOption = mRecurringAdapter.getSelectedItem();
            if (TextUtils.equals(selectedOption, getString(R.string.This_meeting))) {
                scope = 10;
            } else if (TextUtils.equals(selectedOption, getString(R.string.This_and_following_meetings))) {
                scope = 20;
            } else if (TextUtils.equals(selectedOption, getString(R.string.All_meetings))) {
                scope = 30;
            }
        }
        return scope;
    }

    private void showDeleteConfirm() {
        CommonDialog.AlertDialogBuilder alertBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        alertBuilder.setMessage(AppContext.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        alertBuilder.setColoredPositiveButton(R.string.Delete, this, AppContext.getColor(R.color.mxRed));
        alertBuilder.setNegativeButtonRes(R.string.Cancel, this);
        // The tags passed to showDialog are what getView and onClickPositive switch on, so all
        // three must use the same strings.
        super.showDialog(alertBuilder.build(), "delete_confirm_dlg");
    }

    private void showDeleteRecurringConfirm() {
        CommonDialog.AlertDialogBuilder alertBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        alertBuilder.setTitle(AppContext.getString(R.string.Delete_recurring_meeting));
        // No message is set here: getView supplies the scope list as the content through
        // setContentViewProvider(this). The dialog cannot be cancelled, so the user must confirm
        // or press Cancel.
        alertBuilder.setContentViewProvider(this);
        alertBuilder.setPositiveButtonRes(R.string.Confirm, this);
        alertBuilder.setNegativeButtonRes(R.string.Cancel, this);
        alertBuilder.setCancelable(false);
        super.showDialog(alertBuilder.build(), "delete_recurring_meet_confirm_dlg");
    }

    private void showUpdateRecurringConfirm() {
        CommonDialog.AlertDialogBuilder alertBuilder = new CommonDialog.AlertDialogBuilder(getActivity());
        alertBuilder.setTitle(AppContext.getString(R.string.Update_recurring_meeting));
        // Same content provider as the recurring delete dialog; confirming reaches
        // updateRecurringMeeting through onClickPositive.
        alertBuilder.setContentViewProvider(this);
        alertBuilder.setPositiveButtonText(AppContext.getString(R.string.Confirm), this);
        alertBuilder.setNegativeButtonText(AppContext.getString(R.string.Cancel), this);
        alertBuilder.setCancelable(false);
        super.showDialog(alertBuilder.build(), "update_recurring_meet_confirm_dlg");
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("update_recurring_meet_confirm_dlg".equals(tag)) {
            updateRecurringMeeting();
        } else if ("delete_confirm_dlg".equals(tag)) {
            if (this.presenter != null) {
                this.presenter.deleteMeet();
            }
        } else if ("delete_recurring_meet_confirm_dlg".equals(tag)) {
            if (this.presenter != null) {
                this.presenter.onMenuAction(getRecurrenceScope());
            }
        }
    }

    private void showTimeZone(String timeZone) {
        // A null name leaves the current label untouched.
        if (timeZone != null) {
            mTimeZoneText.setText(timeZone);
        }
    }

    @Override
    public void onClose() {
        DimenUtil.closeActivity(getActivity());
    }

    /**
     * Shows an alert that the invite maximum has been reached, with the controller's contact count
     * and the session maximum appended as "(total/max)". For example, 12 contacts against a
     * maximum of 10 gives "(12/10)".
     */
    @Override
    public void onSaveComplete() {
        long max = UserCapUtil.getSessionUsersMax();
        long total = mCalendarHelper.getContacts().size();
        String msg = AppContext.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting);
        String title = AppContext.getString(R.string.Unable_to_invite);
        MXAlertDialog.showAlertWithTitle(AppContext.getContext(), title,
                String.format("%s (%d/%d)", msg, total, max), R.string.Dismiss, null);
    }

    /**
     * Builds what the view needs before onViewCreated: the meeting record from the "UserBinderVO"
     * argument, the presenter, the contact controller and the count view model. The lines after
     * the argument check dereference mBinder, so the fragment needs that argument.
     */
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        if (super.getArguments() != null) {
            UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            mBinder = new UserBinder();
            mBinder.setId(userBinderVO.getItemId());
            mBinder.setObjectId(userBinderVO.getObjectId());
        }
        mSettings = new Binder2();
        mSettings.setObjectId(mBinder.getBinderObjectId());
        presenter = new MeetFlowEditPresenter();
        presenter.setData(mBinder);

        mCalendarHelper = new ContactListController(getActivity(), mBinder, 2, this);

        // The view model is scoped to the activity, so other fragments in the same activity that
        // use this provider share the same instance.
        mMembersCountViewModel = ViewModelProviders.of(getActivity(), AppViewModelFactory.getInstance(AppContext.getInstance().getApplication())).get(MembersCountViewModel.class);
    }

    /**
     * The form is enabled only when editable holds (no presenter, or isRecurring() is true) and
     * BinderUtil2.isInvitedDirect(binder) is true. Every control uses that combined value except
     * auto record and delete.
     */
    private void updateEditableState(UserBinder binder) {
        boolean editable = !(this.presenter != null) || this.presenter.isRecurring();
        boolean canRemoveUser = editable && BinderUtil2.isInvitedDirect(binder);
        if (mMeetTitleEdit != null) {
            mMeetTitleEdit.setEnabled(canRemoveUser);
        }
        if (mMeetAgendaEdit != null) {
            mMeetAgendaEdit.setEnabled(canRemoveUser);
        }
        if (mStartTimeLayout != null) {
            mStartTimeLayout.setEnabled(canRemoveUser);
        }
        if (mEndTimeLayout != null) {
            mEndTimeLayout.setEnabled(canRemoveUser);
        }

        if (null != mRepeatLayout) {
            mRepeatLayout.setEnabled(canRemoveUser);
        }
        if (null != mRemindMeLayout) {
            mRemindMeLayout.setEnabled(canRemoveUser);
        }
        if (null != mEndRepeatLayout) {
            mEndRepeatLayout.setEnabled(canRemoveUser);
        }

        if (null != mAddToCalendarSwitch) {
            mAddToCalendarSwitch.setEnabled(canRemoveUser);
        }

        if (null != mAutoRecordSwitch) {
            // Auto record stays locked when presenter.isEditable() is true, which matches
            // onViewCreated, where it is forced on in that case.
            mAutoRecordSwitch.setEnabled(canRemoveUser && !presenter.isEditable() ? true : false);
        }

        if (null != mHostVideoSwitch) {
            mHostVideoSwitch.setEnabled(canRemoveUser);
        }

        if (null != mParticipantVideoSwitch) {
            mParticipantVideoSwitch.setEnabled(canRemoveUser);
        }

        if (null != mHostMuteSwitch) {
            mHostMuteSwitch.setEnabled(canRemoveUser);
        }

        // Delete is shown only for a pending direct binder, where it follows editable alone;
        // otherwise the whole delete section is hidden.
        if (BinderUtil2.isPendingDirectBinder(binder)) {
            if (mDeleteButton != null) {
                mDeleteButton.setEnabled(editable);
            }
        } else if (mDeleteLayout != null) {
            mDeleteLayout.setVisibility(View.GONE);
        }

        if (mTimeZoneLayout != null) {
            mTimeZoneLayout.setEnabled(canRemoveUser);
        }

        if (mSecurityLayout != null) {
            mSecurityLayout.setEnabled(canRemoveUser);
        }
    }

    /**
     * Update Toolbar and Save menu item state
     */
    private void updateToolbarState() {
        // Save shows with a close icon when isRecurring() is true (or there is no presenter) and
        // the direct chat is active. Otherwise the back icon shows and Save is hidden.
        boolean canCopyOrShare = this.presenter != null ? this.presenter.isRecurring() : true;
        boolean isSaveVisible = canCopyOrShare && BinderUtil2.isDirectChatActive(mBinder);
        if (isSaveVisible) {
            if (mToolbar != null) {
                mToolbar.setNavigationIcon(R.drawable.ic_close);
            }
            if (mSaveMenuItem != null) {
                mSaveMenuItem.setVisible(true);
            }
        } else {
            if (mToolbar != null) {
                mToolbar.setNavigationIcon(R.drawable.mep_btn_back);
            }
            if (mSaveMenuItem != null) {
                mSaveMenuItem.setVisible(false);
            }
        }
    }

    private void showWaitingRoomRecommendation(Context context) {
        ColoredAlertDialogBuilder dialogBuilder = new ColoredAlertDialogBuilder(context);
        dialogBuilder.setTitle(R.string.Waiting_room_recommended)
                .setMessage(R.string.Anyone_with_the_meeting_link_can_join_all_future_repeated_meeting_from_the_same_link_with_approval)
                .setPositiveButton(R.string.Dismiss, null);
        dialogBuilder.show();
        // Sets the flag after showing the dialog, so onRepeatResult does not show it again.
        this.mHasPopedupWaitingRoomRecommendedPrompt = true;
    }

    private void setMeetAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (mMeetAgendaEdit != null) {
            mMeetAgendaEdit.setText(agenda);
        }
    }

    final void showEndTime(long timestamp) {
        Log.i(TAG, "setMeetEndTimes");
        if (mEndTimeText != null) {
            // Formats in the meeting zone, with the device zone also passed to TimeZoneUtil; it
            // needs mTimeZone to be set.
            mEndTimeText.setText(TimeZoneUtil.formatDateTime(getActivity(), timestamp, TimeZone.getDefault(), mTimeZone.getTimeZone()));
        }
    }

    private void setMeetTitle(String meetTitle) {
        Log.i(TAG, "setMeetName");
        if (mMeetTitleEdit != null) {
            mMeetTitleEdit.setText(meetTitle);
        }
    }

    final void showStartTime(long timestamp) {
        Log.i(TAG, "setMeetStartTimes");
        if (mStartTimeText != null) {
            mStartTimeText.setText(TimeZoneUtil.formatDateTime(getActivity(), timestamp, TimeZone.getDefault(), mTimeZone.getTimeZone()));
        }
    }

    public void showMeetInProgress() {
        DimenUtil.showAlert(getActivity(), getString(R.string.Meet_In_Progress));
    }

    /**
     * Called when the start moves to another local day. MeetUtils adjusts the repeat entity in
     * place against the new start and zone, and then the text is redrawn.
     */
    final void refreshRepeatInfo() {
        if (mRepeatText == null) {
            return;
        }
        if (mRepeatEntity != null && mTimeZone != null && mMeetInfo != null) {
            MeetUtils.adjustRepeatEntity(mTimeZone.getTimeZone(), mMeetInfo.getStartTime().getTime(), mRepeatEntity);
        }
        updateRepeatText();
    }

    private void updateEndRepeatText() {
        if (mRepeatEntity != null && mEndRepeatText != null) {
            // end type 4: the series never ends
            if (mRepeatEntity.getEndType() == 4) {
                mEndRepeatText.setText(getString(R.string.Never));
            } else {
                // The date branch needs mTimeZone to be set, like the time labels.
                mEndRepeatText.setText(TimeZoneUtil.formatDate(getActivity(), mRepeatEntity.getEndDate().getTime(), TimeZone.getDefault(), mTimeZone.getTimeZone()));
            }
        }
    }

    private void updateRepeatText() {
        if (mRepeatText == null) {
            return;
        }
        // With no repeat entity the row keeps its current text. Frequency 0 hides the end row; any
        // other frequency shows it and redraws its date.
        if (mRepeatEntity != null) {
            String repeatText;
            // frequency type 0: no repetition
            if (mRepeatEntity.getFreqType() == 0) {
                repeatText = getString(R.string.Never);
                if (mEndRepeatLayout != null) {
                    mEndRepeatLayout.setVisibility(View.GONE);
                }
            } else {
                repeatText = BinderUtil2.getRecurrenceText(mRepeatEntity);
                if (mEndRepeatLayout != null) {
                    mEndRepeatLayout.setVisibility(View.VISIBLE);
                }
                updateEndRepeatText();
            }
            mRepeatText.setText(repeatText);
        }
    }

    /**
     * Second step of the start picker: applies the chosen hour and minute to the calendar the date
     * step already set, stores the new start, and moves the end so the duration stays the same. A
     * 10:00 to 11:00 meeting (3,600,000 ms) moved to 14:30 ends at 15:30.
     */
    private class StartTimeListener implements TimeSetListenerProxy.TimeSetListener {
        final StartDateListener dateListener;

        @Override
        public void onTimeSet(int hour, int minute, int second) {
            // Seconds from the picker are ignored; the calendar keeps the seconds and milliseconds
            // it already had.
            dateListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
            dateListener.calendar.set(Calendar.MINUTE, minute);

            // The old start is read before it is overwritten, so the same-day comparison below can
            // tell whether the date changed.
            long startTimestamp = mMeetInfo.getStartTime().getTime();

            showStartTime(dateListener.calendar.getTimeInMillis());
            if (mMeetInfo != null) {
                mMeetInfo.setStartTime(dateListener.calendar.getTime());
            }

            long endTimestamp = dateListener.fragment.mDuration + dateListener.calendar.getTimeInMillis();
            showEndTime(endTimestamp);
            if (mMeetInfo != null) {
                mMeetInfo.setEndTime(new Date(endTimestamp));
            }

            if (!DateUtil.isSameDay(mMeetInfo.getStartTime().getTime(), startTimestamp)) {
                refreshRepeatInfo();
            }
        }

        StartTimeListener(final StartDateListener dateListener) {
            this.dateListener = dateListener;
        }
    }

    /**
     * First step of the start picker: stores the chosen date in the shared calendar, then opens a
     * time picker at that calendar's hour and minute. Its result reaches StartTimeListener through
     * TimeSetListenerProxy.
     */
    private class StartDateListener implements DatePickerDialog.OnDateSetListener {
        final MeetFlowEditFragment fragment;
        final Calendar calendar;

        @Override
        public void onDateSet(DatePickerDialog picker, int year, int month, int day) {
            calendar.set(year, month, day);
            TimePickerDialog timePicker = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy(new StartTimeListener(this)), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

            timePicker.enableSeconds(false);
            // Hour step 1, minute step 5.
            timePicker.setTimeInterval(1, 5);
            Calendar today = Calendar.getInstance(fragment.mTimeZone.getTimeZone());
            // isToday is worked out before today is rounded up, so rounding past midnight does not
            // change it.
            boolean isToday = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
            today.setTime(DateTimeUtil.roundUpTime(today.getTime()));
            // The day is judged in the meeting zone, which calendar and today both use.
            if (isToday) {
                timePicker.setMinTime(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));
            } else {
                timePicker.setMinTime(0, 0, 0);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) timePicker.setThemeDark(UiUtils.isDarkMode(fragment.getContext()));
            timePicker.setAccentColor(MaterialColors.getColor(fragment.getContext(), R.attr.colorPrimary, 0));
            UiUtils.showTimePickerDialog(fragment, timePicker, "Timepickerdialog");
        }

        StartDateListener(final MeetFlowEditFragment fragment, final Calendar calendar) {
            this.fragment = fragment;
            this.calendar = calendar;
        }
    }

    /**
     * Sets the end from the chosen hour and minute and recomputes mDuration from the stored start,
     * so later start changes keep this new length. A start of 9:00 with 10:30 picked as the end
     * gives 5,400,000 ms.
     */
    private class EndTimeListener implements TimeSetListenerProxy.TimeSetListener {
        final EndDateListener dateListener;

        @Override
        public void onTimeSet(int hour, int minute, int second) {
            dateListener.calendar.set(Calendar.HOUR_OF_DAY, hour);
            dateListener.calendar.set(Calendar.MINUTE, minute);

            dateListener.fragment.showEndTime(dateListener.calendar.getTimeInMillis());
            if (null != dateListener.fragment.mMeetInfo) {
                dateListener.fragment.mDuration = dateListener.calendar.getTimeInMillis() - dateListener.fragment.mMeetInfo.getStartTime().getTime();
                dateListener.fragment.mMeetInfo.setEndTime(dateListener.calendar.getTime());
            }
        }

        EndTimeListener(final EndDateListener dateListener) {
            this.dateListener = dateListener;
        }
    }

    /**
     * Mirrors StartDateListener for the end time: stores the chosen date, then opens the time
     * picker, whose result goes to EndTimeListener.
     */
    private class EndDateListener implements DatePickerDialog.OnDateSetListener {
        final MeetFlowEditFragment fragment;
        final Calendar calendar;

        @Override
        public void onDateSet(DatePickerDialog picker, int year, int month, int day) {
            calendar.set(year, month, day);
            TimePickerDialog endTimePicker = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerProxy.createProxy(new EndTimeListener(this)), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            endTimePicker.enableSeconds(false);
            endTimePicker.setTimeInterval(1, 5);

            Calendar meetStart = Calendar.getInstance(fragment.mTimeZone.getTimeZone());
            // The start's hour, minute and second go to L only when the chosen end date is the
            // start's day.
            meetStart.setTimeInMillis(fragment.mMeetInfo.getStartTime().getTime());
            if (DateUtil.isSameDay(fragment.mMeetInfo.getStartTime().getTime(), calendar.getTimeInMillis())) {
                endTimePicker.setMinTime(meetStart.get(Calendar.HOUR_OF_DAY), meetStart.get(Calendar.MINUTE), meetStart.get(Calendar.SECOND));
            } else {
                endTimePicker.setMinTime(0, 0, 0);
            }
            endTimePicker.setAccentColor(MaterialColors.getColor(fragment.getContext(), R.attr.colorPrimary, 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) endTimePicker.setThemeDark(UiUtils.isDarkMode(fragment.getContext()));
            UiUtils.showTimePickerDialog(fragment, endTimePicker, "Timepickerdialog");
        }

        EndDateListener(final MeetFlowEditFragment fragment, final Calendar calendar) {
            this.fragment = fragment;
            this.calendar = calendar;
        }
    }

}
