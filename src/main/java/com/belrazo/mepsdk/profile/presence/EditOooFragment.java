/*
 * Screen for editing a user's out-of-office settings: an on/off switch, a start and an end date, a
 * choice of presence message from a list, and an optional backup user. The current values are read
 * from the CurrentUser into a mutable OooData. The first time the message list is filled, a copy
 * of that data becomes the baseline that later edits are compared against. Each kind of edit sets
 * or clears one bit of dataChangedFlag, and the toolbar's done item is enabled only while that
 * flag is nonzero. The fragment is attached to the presenter as its ChatDetailsView, and message
 * editing, adding and closing are passed to the host's OooListener.
 */
package com.belrazo.mepsdk.profile.presence;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.calendar.DatePickerDialog;
import app.evmetro.ChatDetailsView;
import app.evmetro.ContactsPresenter;
import app.util.DateUtil;

import java.util.Calendar;
import java.util.List;

import org.parceler.Parcels;

import core.AppContext;

public class EditOooFragment extends BaseFragment implements ChatDetailsView {
    private static final String logTag = EditOooFragment.class.getSimpleName();

    private TextView startTimeText;
    private TextView endTimeText;
    private MenuItem doneMenuItem;
    private SwitchCompat statusSwitch;
    private View activeItems;
    // Bit set of pending changes: 1 dates, 2 message, 4 status, 8 backup user
    private int dataChangedFlag = 0;
    /**
     * Host callback, possibly null; every use checks for null, so edit, add and close requests are
     * dropped when no listener is set.
     */
    private EditOooFragment.OooListener listener;
    /**
     * Working copy that the date pickers, the switch and showUser change; the done action reads
     * its dates and backup user id.
     */
    private OooData oooData;
    /**
     * Baseline captured once in refreshStatuses and null until then; the change checks treat a
     * null baseline differently (see onSelectionChanged and showUser).
     */
    private OooData initialOooData;
    /**
     * Boxed so that null means not yet recorded; until showPresenceInfo records it, the switch
     * listener reports no change.
     */
    private Boolean initialStatus;
    private PresenceMessageAdapter adapter;
    private TextView backupUserAddText;
    private View backupUserInfoHint;
    private MXBackupUserItemView backupUserView;

    private final CurrentUser entity;
    private final ContactsPresenter presenter;

    /**
     * The field initializer for messageListener runs before this constructor body even though it
     * is written below it, so the adapter receives a non-null listener; the presenter and this
     * fragment share the same CurrentUser object.
     */
    public EditOooFragment() {
        this.entity = ProfileInteractorImpl.getInstance().getBinderInfo();
        this.presenter = new OutOfOfficePresenter(this.entity);
        this.adapter = new PresenceMessageAdapter(this.messageListener);
    }

    private final PresenceMessageAdapter.MessageActionListener messageListener = new PresenceMessageAdapter.MessageActionListener() {
        @Override
        public void onEdit(PresenceMessage msg) {
            if (listener != null) {
                listener.onItemEdit(msg);
            }
        }

        @Override
        public void onDelete(PresenceMessage msg) {
            EditOooFragment.this.confirmDelete(msg);
        }

        @Override
        public void onSelectionChanged(int prevIndex, int currentIndex) {
            PresenceMessage msg = adapter.getSelectedMessage();
            // Example: if the baseline index is 2 and the user picks row 0, the selection counts
            // as changed; picking row 2 again with the same title and content clears it. With no
            // baseline yet, isOooDataChanged returns true, so any selection counts as changed.
            boolean changed = (initialOooData != null && initialOooData.index != currentIndex) || isOooDataChanged(initialOooData, msg);
            // 13 is 1|4|8, so the AND clears only the message bit and keeps the date, status and
            // backup-user bits.
            dataChangedFlag = changed ? dataChangedFlag | 2 : dataChangedFlag & 13;
            doneMenuItem.setEnabled(dataChangedFlag != 0);
        }
    };

    /**
     * A null baseline or a null message counts as a change. When the baseline has both title and
     * message, both must match; with only a message, the content alone is compared; with no
     * message at all, the result is no change.
     */
    private boolean isOooDataChanged(OooData pre, PresenceMessage msg) {
        if (pre != null && msg != null) {
            if (!TextUtils.isEmpty(pre.title) && !TextUtils.isEmpty(pre.message)) {
                return !pre.title.equals(msg.title) || !pre.message.equals(msg.content);
            } else {
                return !TextUtils.isEmpty(pre.message) ? !pre.message.equals(msg.content) : false;
            }
        } else {
            return true;
        }
    }

    /**
     * With the switch on, the edited dates, the adapter's selected message and the backup user id
     * go to presenter.updateMember; with it off, only presenter.refresh is called and none of the
     * edited values is passed. Returning false for other items tells the toolbar the click was not
     * handled here.
     */
    private boolean onDoneClicked(MenuItem item) {
        if (item.getItemId() == R.id.mi_done) {
            if (this.statusSwitch.isChecked()) {
                this.presenter.updateMember(this.oooData.startTime, this.oooData.endTime, this.adapter.getSelectedMessage(), this.oooData.backupUserId);
            } else {
                this.presenter.refresh();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The top of the system-bar/IME insets pads the app bar and the bottom pads the root, so the
     * content stays clear of the status bar and the keyboard. Returning CONSUMED stops the insets
     * from reaching child views.
     */
    private static WindowInsetsCompat applyInsets(final AppBarLayout appBarLayout, final ViewGroup rootLayout, View v, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        appBarLayout.setPadding(appBarLayout.getPaddingLeft(), statusBarInsets.top, appBarLayout.getPaddingRight(), appBarLayout.getPaddingBottom());
        rootLayout.setPadding(rootLayout.getPaddingLeft(), rootLayout.getPaddingTop(), rootLayout.getPaddingRight(), statusBarInsets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * The message is stored as a bundle under "entity" in the dialog's arguments, so
     * onClickPositive can rebuild it from the dialog rather than from a field. Nothing is shown
     * without an activity or a message.
     */
    private void confirmDelete(PresenceMessage message) {
        FragmentActivity activity = this.getFragmentActivity();
        if (activity != null && message != null) {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
            builder.setTitle(R.string.Delete_Message).setMessage(R.string.You_wont_be_able_to_recover).setPositiveButton(R.string.Delete, this, AppContext.getColor(R.color.mxColorDanger)).setNegativeButton(R.string.Cancel, this);
            Bundle args = new Bundle();
            args.putBundle("entity", message.toBundle());
            builder.setArguments(args);
            super.showDialog(builder.build(), "delete_ooo_message");
        }

    }

    /**
     * Only the dialog tagged delete_ooo_message is handled here; the "error" dialog from setCount
     * also uses this fragment as its button listener but gets only the base handling.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        if ("delete_ooo_message".equals(dialog.getTag())) {
            Bundle args = dialog.getArguments();
            PresenceMessage message = PresenceMessage.fromBundle(args.getBundle("entity"));
            this.presenter.addMember(message);
        }

    }

    /**
     * The presenter lives as long as the fragment and is cleaned up here, while onDestroyView only
     * detaches it from the view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.presenter.detachView();
    }

    void setListener(EditOooFragment.OooListener listener) {
        this.listener = listener;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mep_fragment_edit_ooo, container, false);
        return view;
    }

    /**
     * The done item and the switch start disabled, and the active section starts hidden (8 is
     * View.GONE), until showPresenceInfo, called last, loads the data.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = (MaterialToolbar) view.findViewById(R.id.edit_ooo_toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        toolbar.setOnMenuItemClickListener(this::onDoneClicked);
        this.doneMenuItem = toolbar.getMenu().findItem(R.id.mi_done);
        this.doneMenuItem.setEnabled(false);
        this.statusSwitch = (SwitchCompat) view.findViewById(R.id.edit_ooo_status_switch);
        this.statusSwitch.setEnabled(false);
        this.statusSwitch.setOnCheckedChangeListener(this.statusChangeListener);
        this.activeItems = view.findViewById(R.id.edit_ooo_active_items);
        this.activeItems.setVisibility(8);
        this.startTimeText = (TextView) view.findViewById(R.id.edit_ooo_start_time_text);
        View startTimeGroup = view.findViewById(R.id.edit_ooo_start_time_group);
        startTimeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                // Opens on the stored start date, or on today when the stored start is earlier
                // than now or unset (0).
                date.setTimeInMillis(Math.max(EditOooFragment.this.oooData.startTime, System.currentTimeMillis()));
                EditOooFragment.this.showDatePicker(true, date);
            }
        });
        this.endTimeText = (TextView) view.findViewById(R.id.edit_ooo_end_time_text);
        View endTimeGroup = view.findViewById(R.id.edit_ooo_end_time_group);
        endTimeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar date = Calendar.getInstance();
                // Opens on the latest of start, now and end, so an unset end (0) opens on the
                // start day or on today.
                date.setTimeInMillis(Math.max(Math.max(EditOooFragment.this.oooData.startTime, System.currentTimeMillis()), EditOooFragment.this.oooData.endTime));
                EditOooFragment.this.showDatePicker(false, date);
            }
        });
        RecyclerView messageList = (RecyclerView) view.findViewById(R.id.edit_ooo_msg_list);
        messageList.setLayoutManager(new FixedLinearLayoutManager(this.getContext()));
        messageList.setAdapter(this.adapter);
        View messageAdd = view.findViewById(R.id.edit_ooo_msg_add);
        messageAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EditOooFragment.this.listener != null) {
                    EditOooFragment.this.listener.onAddMessage();
                }

            }
        });
        this.backupUserAddText = (TextView) view.findViewById(R.id.tv_edit_ooo_msg_add_backup_user);
        this.backupUserAddText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 256 is the value onActivityResult checks before reading the
                // selected user.
                Intent intent = SelectUserActivity.newIntent(EditOooFragment.this.getContext(), 24, 1);
                EditOooFragment.this.startActivityForResult(intent, 256);
            }
        });
        this.backupUserInfoHint = view.findViewById(R.id.tv_edit_ooo_msg_backup_user_info_hint);
        this.backupUserInfoHint.setVisibility(8);
        this.backupUserView = (MXBackupUserItemView) view.findViewById(R.id.backup_user_view_edit_ooo_msg);
        ViewGroup rootLayout = (ViewGroup) view.findViewById(R.id.layout_root);
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar_layout);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, insets) -> {
            return applyInsets(appBarLayout, rootLayout, v, insets);
        });
        // Attaching before showPresenceInfo means that the presenter already has this view when
        // showPresenceInfo calls filterByName and when the switch listener calls refreshStatuses,
        // which uses getMembers.
        this.presenter.attachView(this);
        this.showPresenceInfo();
    }

    private void onNavigationClicked(View v) {
        this.close();
    }

    /**
     * Rebuilds oooData from the entity on every call. The switch's checked state, set here, drives
     * the rest through statusChangeListener.
     */
    private void showPresenceInfo() {
        Log.d(logTag, "showPresenceInfo()");
        this.statusSwitch.setEnabled(true);
        this.oooData = OooData.fromEntity(this.entity);
        // Example: a status other than 400 with a past start time clears both dates and turns the
        // switch off; with status 400 the switch is turned on even if the start is past.
        // setChecked notifies the listener only when the state actually changes.
        if (this.entity.getPresenceStatus() != 400 && this.oooData.startTime < System.currentTimeMillis()) {
            this.oooData.startTime = 0L;
            this.oooData.endTime = 0L;
            this.statusSwitch.setChecked(false);
        } else {
            this.statusSwitch.setChecked(true);
        }

        // Recorded only once, so later calls keep the first state as the baseline for the status
        // bit.
        if (this.initialStatus == null) {
            this.initialStatus = this.statusSwitch.isChecked();
        }

        Log.d(logTag, "showPresenceInfo: mOOOData={}", this.oooData);
        // With no backup user, showUser(null) resets the backup views right away; otherwise the id
        // is handed to presenter.filterByName.
        if (TextUtils.isEmpty(this.oooData.backupUserId)) {
            this.showUser(null);
        } else {
            this.presenter.filterByName(this.oooData.backupUserId);
        }

    }

    /**
     * The start picker's minimum is today, and the end picker's minimum is the later of now and
     * the start time, so an end date before the start cannot be picked. Only the end picker gets a
     * Clear (neutral) action.
     */
    private void showDatePicker(final boolean isStart, final Calendar selected) {
        FragmentActivity activity = this.getFragmentActivity();
        if (activity != null) {
            Calendar minDate = Calendar.getInstance();
            long minTime = Math.max(System.currentTimeMillis(), this.oooData.startTime);
            minDate.setTimeInMillis(isStart ? System.currentTimeMillis() : minTime);
            (new DatePickerDialog.Builder(activity)).setSelectionMode(1).setSelectionColor(MaterialColors.getColor(this.getContext(), R.attr.colorPrimary, 0)).setPositiveAction(AppContext.getString(R.string.OK).toUpperCase(), null).setNegativeAction(AppContext.getString(R.string.Cancel).toUpperCase(), null).setMinDate(minDate).setSelectedDate(selected).setTitleText(AppContext.getString(R.string.Select_Date)).setNeutralAction(isStart ? null : AppContext.getString(R.string.Clear).toUpperCase(), null).setDateSelectListener(new DatePickerDialog.DateSelectListener() {
                @Override
                public void onDateSelected(int year, int month, int day, boolean isDateSet) {
                    // The dates bit is set on every picker result, including Clear, and no mask
                    // used in this class clears bit 1, so once a date is picked the done item
                    // stays enabled.
                    dataChangedFlag |= 1;
                    doneMenuItem.setEnabled(dataChangedFlag != 0);
                    if (isDateSet) {
                        selected.set(year, month, day);
                        if (isStart) {
                            // Fields 11 to 14 are Calendar's HOUR_OF_DAY, MINUTE, SECOND and
                            // MILLISECOND, so the start becomes 00:00:01.000 on the chosen day.
                            selected.set(11, 0);
                            selected.set(12, 0);
                            selected.set(13, 1);
                            selected.set(14, 0);
                            oooData.startTime = selected.getTimeInMillis();
                        } else {
                            // The end becomes 23:59:59.000 on the chosen day, so that whole day is
                            // included.
                            selected.set(11, 23);
                            selected.set(12, 59);
                            selected.set(13, 59);
                            selected.set(14, 0);
                            oooData.endTime = selected.getTimeInMillis();
                        }
                    } else {
                        // Cleared: the end date is no longer set
                        oooData.endTime = 0L;
                    }

                    EditOooFragment.this.updateDateTexts();
                }
            }).show();
        }

    }

    private final CompoundButton.OnCheckedChangeListener statusChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // While initialStatus is null this is false, which clears the status bit.
            boolean changed = initialStatus != null && initialStatus.booleanValue() != isChecked;
            // 11 is 1|2|8, so the AND clears only the status bit.
            dataChangedFlag = changed ? dataChangedFlag | 4 : dataChangedFlag & 11;
            doneMenuItem.setEnabled(dataChangedFlag != 0);
            Log.d(EditOooFragment.logTag, "onCheckedChanged: mOOOData={}", EditOooFragment.this.oooData);
            // Turning the switch on shows the date, message and hint sections, fills in a default
            // start date and refreshes the message list; turning it off only hides them and leaves
            // oooData as it is.
            if (isChecked) {
                activeItems.setVisibility(0);
                backupUserInfoHint.setVisibility(0);
                EditOooFragment.this.updateDateTexts();
                EditOooFragment.this.refreshStatuses();
            } else {
                activeItems.setVisibility(8);
                backupUserInfoHint.setVisibility(8);
            }

        }
    };

    /**
     * Fills in a default start date and drops an end date that falls before the start before
     * showing both. Example: with startTime 0, the start becomes today at 00:00:01; an end of
     * yesterday at 23:59:59 would then be reset to 0 and shown as Not set.
     */
    private void updateDateTexts() {
        if (this.oooData.startTime == 0L) {
            Calendar defaultTime = Calendar.getInstance();
            defaultTime.setTimeInMillis(System.currentTimeMillis());
            defaultTime.set(11, 0);
            defaultTime.set(12, 0);
            defaultTime.set(13, 1);
            defaultTime.set(14, 0);
            this.oooData.startTime = defaultTime.getTimeInMillis();
        }

        if (this.oooData.endTime > 0L && this.oooData.endTime < this.oooData.startTime) {
            this.oooData.endTime = 0L;
            this.endTimeText.setText(R.string.Not_set);
        }

        this.startTimeText.setText(DateUtil.formatDateWithPrefix(this.oooData.startTime));
        if (this.oooData.endTime > 0L) {
            this.endTimeText.setText(DateUtil.formatDateWithPrefix(this.oooData.endTime));
        } else {
            this.endTimeText.setText(R.string.Not_set);
        }

    }

    /**
     * Shows an error dialog: a count of 3000 selects the no-connection text, and any other value
     * selects the generic retry text. Nothing is shown without an activity.
     */
    @Override
    public void setCount(int count) {
        FragmentActivity activity = this.getFragmentActivity();
        if (activity != null) {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
            if (count == 3000) {
                builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection).setPositiveButton(R.string.OK, this);
            } else {
                builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue).setPositiveButton(R.string.OK, this);
            }

            super.showDialog(builder.build(), "error");
        }

    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {
    }

    /**
     * Chooses which message row to select, records the baseline on the first call, and refills the
     * adapter.
     */
    @Override
    public void refreshStatuses() {
        Log.d(logTag, "updateMessages()");
        List<PresenceMessage> members = this.presenter.getMembers();
        int index = this.oooData.index;
        // Without a stored index, find the stored message in the list; fall back to the first one
        if (index < 0) {
            // Example: with index -1, title "A", message "B" and members [X, (A, B)], the loop
            // stops at i = 1; if nothing matches, index stays 0.
            int i = 0;
            index = 0;
            if (!TextUtils.isEmpty(this.oooData.title) && !TextUtils.isEmpty(this.oooData.message)) {
                for (PresenceMessage message : members) {
                    if (this.oooData.title.equals(message.title) && this.oooData.message.equals(message.content)) {
                        index = i;
                        break;
                    }
                    ++i;
                }
            } else if (!TextUtils.isEmpty(this.oooData.message)) {
                for (PresenceMessage message : members) {
                    if (this.oooData.message.equals(message.content)) {
                        index = i;
                        break;
                    }
                    ++i;
                }
            }
        }

        // The baseline gets the resolved index rather than -1, so onSelectionChanged compares
        // against the row that was actually selected.
        if (this.initialOooData == null) {
            this.initialOooData = OooData.copyOf(this.oooData);
            this.initialOooData.index = index;
        }

        this.adapter.updateMessages(this.presenter.getMembers(), index);
    }

    /**
     * Updates both the backup-user views and oooData.backupUserId, then recomputes the backup-user
     * bit. A null user means "no backup user" and stores "".
     */
    @Override
    public void showUser(UserBase userObject) {
        Log.d(logTag, "updateBackupUserInfoView: userObject={}", userObject);
        if (userObject != null) {
            this.oooData.backupUserId = userObject.getUserId();
            this.backupUserAddText.setVisibility(8);
            this.backupUserView.setVisibility(0);
            // The remove button calls back into showUser(null), which clears the id and updates
            // the change flag in the same way.
            this.backupUserView.setRemoveButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditOooFragment.this.showUser(null);
                }
            });
            this.backupUserView.bind(userObject, true);
        } else {
            this.oooData.backupUserId = "";
            this.backupUserAddText.setVisibility(0);
            this.backupUserView.setVisibility(8);
        }

        Log.d(logTag, "updateBackupUserInfoView: mInitialOOOData={}", this.initialOooData);
        // Both empty (null or "") counts as unchanged. Example: a baseline of null and a current
        // value of "" after removal gives false. A null baseline also gives false.
        boolean changed = this.initialOooData != null && !(TextUtils.isEmpty(this.initialOooData.backupUserId) && TextUtils.isEmpty(this.oooData.backupUserId)) && !TextUtils.equals(this.initialOooData.backupUserId, this.oooData.backupUserId);
        Log.d(logTag, "updateBackupUserInfoView: changed={}", changed);
        // 7 is 1|2|4, so the AND clears only the backup-user bit.
        this.dataChangedFlag = changed ? this.dataChangedFlag | 8 : this.dataChangedFlag & 7;
        Log.d(logTag, "updateBackupUserInfoView: mOOODataChangedFlag={}", this.dataChangedFlag);
        this.doneMenuItem.setEnabled(this.dataChangedFlag != 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; only the user picker started with request code 256 is handled.
        if (resultCode == -1 && requestCode == 256) {
            UserObjectVO vo = (UserObjectVO) Parcels.unwrap(data.getParcelableExtra("UserObjectVO"));
            this.showUser(vo.toUserObject());
        }

    }

    @Override
    public void close() {
        if (this.listener != null) {
            this.listener.onClose();
        }

    }

    /**
     * Implemented by the host: onItemEdit and onAddMessage come from the message list and its add
     * button, and onClose comes from close.
     */
    interface OooListener {
        void onClose();

        void onItemEdit(PresenceMessage message);

        void onAddMessage();
    }

    /**
     * Mutable snapshot of the out-of-office settings, used both as the working copy and, through
     * copyOf, as the baseline.
     */
    private static final class OooData {
        String title;
        String backupUserId;
        long startTime = 0L;
        long endTime = 0L;
        /**
         * -1 means no stored index; refreshStatuses then looks the message up by its text.
         */
        int index = -1;
        String message = "";

        /**
         * Reads the start and end times, the message (default index, title, text) and the backup
         * user id from the entity.
         */
        static OooData fromEntity(CurrentUser entity) {
            OooData oooData = new OooData();
            oooData.startTime = entity.getOutOfOfficeStartTime();
            oooData.endTime = entity.getOutOfOfficeEndTime();
            PresenceInteractor.PresenceStatusInfo statusInfo = entity.getOutOfOfficeMessage();
            oooData.index = statusInfo.defaultIndex;
            oooData.title = statusInfo.title;
            oooData.message = statusInfo.message;
            oooData.backupUserId = entity.getOutOfOfficeBackupUserId();
            return oooData;
        }

        /**
         * Field-by-field copy. The strings are shared, but the working copy only ever reassigns
         * them, so the baseline keeps its values.
         */
        static OooData copyOf(OooData src) {
            OooData data = new OooData();
            data.startTime = src.startTime;
            data.endTime = src.endTime;
            data.index = src.index;
            data.title = src.title;
            data.message = src.message;
            data.backupUserId = src.backupUserId;
            return data;
        }

        @Override
        public String toString() {
            return "OOOData{startTime=" + this.startTime + ", endTime=" + this.endTime + ", index=" + this.index + ", title='" + this.title + '\'' + ", message='" + this.message + '\'' + ", backupUserId='" + this.backupUserId + '\'' + '}';
        }
    }
}
