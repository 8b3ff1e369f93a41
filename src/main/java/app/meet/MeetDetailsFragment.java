/*
 * Shows the details screen of one meeting and turns the user's taps on it into presenter calls,
 * dialogs or navigation. The meet arrives in the arguments as a Parcels-wrapped UserBinderVO. It
 * is restored into entity in onCreate and bound to the header and participants in onViewCreated
 * through setBinder. MeetItemViewHolder reports taps back through the MeetActionListener methods;
 * scoped or destructive actions open a CommonDialog whose tag is routed in onClickPositive, and
 * the recurring scope is read from the option list built in getView. Join and start either run
 * here, when handlerFlag is set, or hand the meet back to the calling activity as a result and
 * finish it; waiting-room joins go through JoinMeetingViewModel, whose join state is observed
 * while the view lives.
 */
package app.meet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import config.AppConfig;

import app.binder.model.BoardUser;
import app.binder.model.Choice;
import app.binder.model.RosterParticipant;

import app.config2.ConfigManager;

import core.AppContext;

import livechat.MEPClientDelegate;

import app.meet.view.FloatingMeetManager;

import app.binder.files.AbsFlowDetailsFragment;

import app.forward.SelectBinderFragment;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import java.util.ArrayList;
import java.util.List;

import app.meet.joinmeeting.JoinMeetingViewModel;
import app.meet.joinmeeting.MeetingLinkUtils;

import meet.join.MeetJoiner;
import meet.join.ScheduledMeetStarter;

import app.deeplink.MeetUtils;

import org.parceler.Parcels;

import resource.Resource;

import app.board.SessionManager;

import sharing.ShareLinkHelper;

import app.binder.client.ApprovalStatus;

import app.util.AppViewModelFactory;
import app.util.BinderUtil2;

/**
 * Extends the base flow-details screen with meet actions. It is the MeetView the presenter reports
 * to, the MeetActionListener for the header's buttons, the button listener for the CommonDialogs
 * it builds and the view provider for several of them.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment<MeetPresenter, UserBinder, MeetItemViewHolder>
        implements MeetView, MeetItemViewHolder.MeetActionListener {
    private static final String TAG = "MeetDetails";

    /**
     * Argument key holding the wrapped UserBinderVO; the same key is reused in the result intent
     * that join and start send back to the calling activity.
     */
    private static final String CALENDAR_MEET_ARG = "arg_meet_from_calendar";
    /**
     * Dialog tags; getView and onClickPositive compare against them, so the tag given to
     * showDialog decides both the dialog's content and what Confirm does.
     */
    private static final String UPDATE_RECURRING_MEETING_DLG_FLAG = "update_recurring_meet_confirm_dlg";
    private static final String DELETE_RECURRING_MEETING_DLG_FLAG = "delete_recurring_meet_confirm_dlg";

    /**
     * Argument key for handlerFlag.
     */
    private static final String ARG_HANDLER = "arg_handler";

    /**
     * Request code for the reminder picker opened in onRemindClick; onActivityResult acts only on
     * results carrying this code.
     */
    private static final int REQUEST_CODE_REMIND_OPTION = 1003;

    /**
     * Group id marking this fragment's own context-menu items, so onContextItemSelected can pass
     * items from other groups to the base class.
     */
    private static final int MENU_GROUP_RECORD = 11;
    private static final int MENU_ITEM_DOWNLOAD = 1;
    private static final int MENU_ITEM_COPY_TO = 2;

    /**
     * Callback that receives the meet when joining is handed off rather than done here; it may be
     * null, so each call is guarded.
     */
    private ActionListener actionListener;

    private MeetItemViewHolder adapter;
    /**
     * Set by onRecordMore and consumed by the next populateContextMenu, so the Copy to item
     * appears only on the menu opened for a recording; recordId keeps that recording's id for the
     * chosen action.
     */
    private boolean copyPending = false;
    private String recordId = null;
    /**
     * True when no binderFlow existed at onCreate; onViewCreated then binds entity itself through
     * setBinder.
     */
    private boolean needsBinderSetup = false;
    /**
     * Chooses between handling join and start inside this screen (true) and returning the meet to
     * the calling activity as a result (false).
     */
    private boolean handlerFlag = false;

    /**
     * Whether the recurring meeting invitation is being accepted (true) or declined (false)
     */
    private boolean updateSingleMeeting = true;
    /**
     * Adapter of the scope list in the most recently built recurring-meeting dialog;
     * getRecurringScope reads its selection when Confirm is tapped.
     */
    private ParticipantsSelectionAdapter optionsAdapter;

    /**
     * Whether the meeting can be restarted
     */
    private boolean restartMeeting = false;

    /**
     * Scoped to this fragment through AppViewModelFactory; it fetches and creates waiting-room
     * entries and exposes the join state observed in observeViewModel.
     */
    private JoinMeetingViewModel viewModel;

    /**
     * Copies the meet into a UserBinderVO and wraps it with Parcels so it fits in the arguments
     * Bundle; the listener goes straight into a field instead of the Bundle.
     */
    public static Fragment newInstance(UserBinder meet, ActionListener listener, boolean handler) {
        Fragment fragment = new MeetDetailsFragment();

        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(meet);
        args.putBoolean(ARG_HANDLER, handler);
        args.putParcelable(CALENDAR_MEET_ARG, Parcels.wrap(userBinderVO));
        fragment.setArguments(args);
        ((MeetDetailsFragment) fragment).setActionListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binderFlow is checked after super.onCreate; without a flow, binding is deferred to
        // onViewCreated, once the views are in place.
        if (binderFlow == null) {
            needsBinderSetup = true;
        }

        // Restore the meet before any view code reads entity, since onViewCreated and every action
        // below depend on it.
        if (getArguments().containsKey(CALENDAR_MEET_ARG)) {
            Parcelable parcelObject = getArguments().getParcelable(CALENDAR_MEET_ARG);
            UserBinderVO userBinderVO = Parcels.unwrap(parcelObject);
            entity = userBinderVO.toUserBinder();
        }

        if (getArguments().containsKey(ARG_HANDLER)) {
            handlerFlag = getArguments().getBoolean(ARG_HANDLER);
        }
        // The restart flag is only read when the arguments carry it; otherwise restartMeeting
        // stays false and the header starts out non-restartable.
        if (getArguments().containsKey("start_meet_is_restart_flag")) {
            restartMeeting = getArguments().getBoolean("start_meet_is_restart_flag");
        }

        viewModel = new ViewModelProvider(this, AppViewModelFactory.getInstance()).get(JoinMeetingViewModel.class);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after the base has set its views up, so the comment box can be hidden when
        // comments on meets are switched off.
        initInputBox();

        Toolbar toolbar = view.findViewById(R.id.toolbar_flow_detail);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.Meeting_details);
        toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // The add button of the comment box stays disabled on this screen; the helper may be
        // absent, hence the null check.
        if (inputBoxHelper != null) {
            inputBoxHelper.setAddButtonEnabled(false);
        }

        // Binding here needs both the deferred flag from onCreate and a meet restored from the
        // arguments; when either is missing nothing is bound in this method.
        if (needsBinderSetup && entity != null) {
            setBinder(entity);
        }

        observeViewModel();
    }

    private void observeViewModel() {
        // Observing with the view lifecycle owner stops updates when the view is destroyed, so
        // handleJoinState does not run against a torn-down view.
        viewModel.getJoinState().observe(getViewLifecycleOwner(), joinState -> {
            handleJoinState(joinState);
        });
    }

    /**
     * REQUESTING shows the progress HUD; COMPLETED hides it and opens the waiting room; any other
     * status, errors included, only hides the progress.
     */
    private void handleJoinState(Resource joinState) {
        Resource.Status status = joinState.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showProgress();

        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
            joinWaitingRoom();

        } else {
            hideProgress();
        }
    }

    @Override
    public void onRecordMore(View anchorView, String id) {
        this.copyPending = true;
        this.recordId = id;
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The flag is cleared as it is read, so one tap on a recording's more button yields the
        // Copy to item in exactly one menu.
        if (copyPending) {
            copyPending = false;
            menu.add(MENU_GROUP_RECORD, MENU_ITEM_COPY_TO, 0, R.string.Copy_to);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from other groups belong to the base class's menus and are handed to it unchanged.
        if (item.getGroupId() != MENU_GROUP_RECORD) {
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case MENU_ITEM_COPY_TO: {
                // Opens the binder picker limited to folders and excluding the current binder, in
                // copy mode, carrying the stored recording id.
                Bundle args = new Bundle();
                args.putInt("action_id", 107);
                args.putBoolean("only_show_folders", true);
                args.putBoolean("show_current_binder", false); // don't show the current binder
                args.putString("action_type", "action_copy");
                args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
                args.putString("record_id", recordId);
                DimenUtil.startFragment(getActivity(), BinderNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                break;
            }
            case MENU_ITEM_DOWNLOAD: {
                // Asks the presenter for the member detail of the stored recordId; with no
                // presenter the choice is ignored.
                if (presenter != null) {
                    presenter.fetchMemberDetail(recordId);
                }
                break;
            }
        }
        // Handled items in this group still end by returning the base class's answer.
        return super.onContextItemSelected(item);
    }

    @Override
    protected MeetItemViewHolder createFlowHelper() {
        // Inflated against recyclerView without attaching, so it gets the list's layout params
        // while MeetItemViewHolder takes ownership of it.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_meet_details, recyclerView, false);
        adapter = new MeetItemViewHolder(getContext(), headerView, this, this);
        // Seeds the restartable state from the arguments; setMeetJoined updates it later.
        adapter.setRestartable(restartMeeting);
        return adapter;
    }

    /** The base sets the comment input box up with the views; comments on a meet may be off. */
    protected void initInputBox() {
        // Only hides the box when the configuration switch is off; when it is on, the box keeps
        // whatever visibility the base gave it.
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_comment_on_meet)) {
            if (inputBoxLayout != null) {
                inputBoxLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected MeetPresenter createPresenter() {
        return new MeetPresenter();
    }

    @Override
    public void onParticipantsClick() {
        // Criteria for listing all participants
        boolean isLinked = MepClient.isLinked();
        // The first check looks for the current user among the meet's own members, the second
        // among the members of binder; passing either opens the participant list, and failing both
        // does nothing.
        boolean isCreator = false;
        if (isLinked && entity != null) {
            for (BoardUser boardUser : ((UserBinder) entity).getMemberInfo().getMembers()) {
                if (boardUser.getUserId().equals(ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                    isCreator = true;
                    break;
                }
            }
        }
        boolean isPrivate = false;
        if (MepClient.isLinked() && binder != null) {
            for (BoardUser boardUser : binder.getMembers()) {
                if (boardUser.getUserId().equals(ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                    isPrivate = true;
                    break;
                }
            }
        }
        if (isCreator || isPrivate) {
            // The meet is wrapped again with the current restartMeeting, so ParticipantsFragment
            // sees the latest restart state rather than the one from the arguments.
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(entity);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            args.putBoolean("start_meet_is_restart_flag", restartMeeting);
            DimenUtil.showFragment(getActivity(), ParticipantsFragment.class, args, true, ParticipantsFragment.TAG);
        }
    }

    /**
     * Confirmation for a non-recurring meet; its tag routes Delete to presenter.deleteNormalMeet.
     */
    private void showDeleteDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(AppContext.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setColoredPositiveButton(R.string.Delete, this, AppContext.getColor(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, "delete_confirm_dlg");
    }

    /**
     * Same message and buttons as showDeleteDialog, but its own tag sends Delete to
     * presenter.updateMeetByType, for a recurring meet that BinderUtil2 reports expired.
     */
    private void showDeleteExpiredDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(AppContext.getString(R.string.Are_you_sure_you_want_to_delete_this_Meeting));
        builder.setColoredPositiveButton(R.string.Delete, this, AppContext.getColor(R.color.mxRed));
        builder.setNegativeButton(R.string.Cancel, this);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, "delete_expired_recurring_confirm_dlg");
    }

    /**
     * Delete confirmation whose content is the scope list from getView; Confirm passes the chosen
     * scope to presenter.onMenuAction.
     */
    private void showDeleteRecurringDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(AppContext.getString(R.string.Delete_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        // Not cancelable, so the dialog closes only through its buttons.
        builder.setCancelable(false);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, DELETE_RECURRING_MEETING_DLG_FLAG);
    }

    /**
     * Action sheet view, user get a scope options view to choose
     */
    @Override
    public View getView(CommonDialog dialog) {
        // Called by CommonDialog for dialogs built with this as view provider; only the two
        // recurring-scope tags get content, the others receive null and show just their message.
        String tag = dialog.getTag();

        if (UPDATE_RECURRING_MEETING_DLG_FLAG.equals(tag) || DELETE_RECURRING_MEETING_DLG_FLAG.equals(tag)) {
            View scopeRootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_recycler_view, null);

            // scope options
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.This_meeting));

            // The middle option is left out when MeetUtils reports the meet occurs today, so the
            // list has two entries in that case and three otherwise.
            if (!MeetUtils.isOccurringToday(entity)) {
                options.add(getString(R.string.This_and_following_meetings));
            }

            options.add(getString(R.string.All_meetings));

            RecyclerView recyclerView = scopeRootView.findViewById(R.id.recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // A new adapter replaces the field each time a scope dialog is built, so
            // getRecurringScope reads the latest dialog's choice.
            optionsAdapter = new ParticipantsSelectionAdapter();
            optionsAdapter.setItems(options);
            optionsAdapter.setListener(new ParticipantsSelectionAdapter.SelectionListener() {
                @Override
                public void onSelected() {
                    // Picking an option keeps the dialog open. The choice stays in optionsAdapter
                    // for getRecurringScope when Confirm is tapped.
                    dialog.setPositiveButtonEnabled(true);
                }
            });
            recyclerView.setAdapter(optionsAdapter);
            return scopeRootView;
        }

        return null;
    }

    /**
     * Scope codes handed to the presenter; getRecurringScope maps the selected label to one of
     * them.
     */
    private static final int SCOPE_CURRENT_MEETING = 10;
    private static final int SCOPE_CURRENT_AND_FOLLOWING_MEETINGS = 20;
    private static final int SCOPE_ALL_MEETINGS = 30;

    /**
     * Matches the selected label against the same string resources used to build the list, so
     * labels and matching must change together. With no adapter, no selection or an unmatched
     * label the result stays SCOPE_CURRENT_MEETING; picking All meetings yields
     * SCOPE_ALL_MEETINGS.
     */
    private int getRecurringScope() {
        int scope = SCOPE_CURRENT_MEETING;

        if (optionsAdapter != null) {
            // look up selection
            String selectedItem = optionsAdapter.getSelectedItem();
            if (TextUtils.equals(selectedItem, getString(R.string.This_meeting))) {
                scope = SCOPE_CURRENT_MEETING;

            } else if (TextUtils.equals(selectedItem, getString(R.string.This_and_following_meetings))) {
                scope = SCOPE_CURRENT_AND_FOLLOWING_MEETINGS;

            } else if (TextUtils.equals(selectedItem, getString(R.string.All_meetings))) {
                scope = SCOPE_ALL_MEETINGS;
            }
        }

        return scope;
    }

    /**
     * Tells the user the meet lives in a temporary binder. It has only a negative OK button, so no
     * branch of onClickPositive runs, and onStartMeet has already returned without starting.
     */
    private void showStartTempMeetDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setMessage(AppContext.getString(R.string.Start_temp_meet_alert));
        builder.setViewProvider(this);
        builder.setNegativeButton(R.string.OK, this);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, "start_temp_meet_confirm_dlg");
    }

    /**
     * Warns that the meet comes from an external calendar; alertType becomes the tag, so Continue
     * resumes either editMeet or onDeleteClicked in onClickPositive.
     */
    private void showExternalMeetDialog(String alertType) {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(AppContext.getString(R.string.External_calendar_meeting));
        builder.setMessage(AppContext.getString(R.string.External_calendar_meeting_alert));
        builder.setViewProvider(this);
        builder.setPositiveButtonText(AppContext.getString(R.string.Continue), this);
        builder.setNegativeButtonText(AppContext.getString(R.string.Cancel), this);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, alertType);
    }

    /**
     * Shared by accepting and declining a recurring invite; updateSingleMeeting, set just before
     * the dialog is shown, decides which presenter call Confirm makes.
     */
    private void showUpdateRecurringDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(AppContext.getString(R.string.Update_recurring_meeting));
        builder.setViewProvider(this);
        builder.setPositiveButtonText(AppContext.getString(R.string.Confirm), this);
        builder.setNegativeButtonText(AppContext.getString(R.string.Cancel), this);
        builder.setCancelable(false);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, UPDATE_RECURRING_MEETING_DLG_FLAG);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Each tag selects one action; tags not listed do nothing here, and every path still
        // reaches super.onClickPositive.
        String tag = dialog.getTag();

        // User clicks delete button in normal, not recurring, meeting
        if ("delete_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.deleteNormalMeet();
            }

            // User clicks delete button in recurring meeting
        } else if (DELETE_RECURRING_MEETING_DLG_FLAG.equals(tag)) {
            if (presenter != null) {
                presenter.onMenuAction(getRecurringScope());
            }

        } else if ("delete_expired_recurring_confirm_dlg".equals(tag)) {
            if (presenter != null) {
                presenter.updateMeetByType();
            }

            // User accepts or declines a recurring meeting invite
        } else if (UPDATE_RECURRING_MEETING_DLG_FLAG.equals(tag)) {
            // True after onAcceptInvitation, false after onDeclineInvitation; both branches apply
            // the scope chosen in the dialog's list.
            if (updateSingleMeeting) {
                if (presenter != null) {
                    presenter.removeByScope(entity, getRecurringScope());
                }
            } else {
                // User declines the recurring meeting invite
                if (presenter != null) {
                    presenter.deleteByScope(entity, getRecurringScope());
                }
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            // External-calendar warnings resume the action the user started once Continue is
            // tapped.
            editMeet();
        } else if ("delete_external_meet_confirm_dlg".equals(tag)) {
            onDeleteClicked();
        }
        // The base class's handling runs after the action for every tag.
        super.onClickPositive(dialog);
    }

    @Override
    public void onJoinMeet() {
        // A join listener registered on the client delegate takes over the whole join; none of the
        // checks below run then.
        MEPClientDelegate clientDelegate = (MEPClientDelegate) MepClient.getClientDelegate();

        // Whether user defined a join meeting call back
        ActionListener<Meet> joinMeetListener = clientDelegate.getJoinMeetListener();
        if (joinMeetListener != null) {
            Log.i(TAG, "Click join button: notify callback");
            joinMeetListener.onAction(null, new MeetImpl(entity));

        } else {
            // Another live meet blocks joining; when there is none, or the active meet is this
            // one, the checks continue.
            if (LiveMeetManager.hasActiveMeet() && !LiveMeetManager.isActiveMeet(entity.getMeetSessionKey())) {
                showUnableDialog(true);
                return;
            }

            if (handlerFlag) {
                // Decision order when handled here: invited users join at once; otherwise a meet
                // MeetUtils says can be managed or edited goes to actionListener; otherwise a
                // waiting room is checked; anything left goes to actionListener. Unlinked clients
                // always go to actionListener.
                if (MepClient.isLinked()) {
                    boolean invited = MeetingLinkUtils.isInvited(entity);
                    boolean privateMeeting = MeetUtils.canManageBinder(entity);
                    boolean waitingRoom = entity.isWaitingRoomEnabled();
                    boolean passwordMeeting = MeetUtils.canEditBinder(entity);
                    Log.d("MeetDetails", "joinMeet(), invited={}, privateMeeting={}, waitingRoom={}, passwordMeeting={}", invited, privateMeeting, waitingRoom, passwordMeeting);
                    if (invited) {
                        new MeetJoiner(getActivity(), entity).startOrJoinCall();

                    } else {
                        if (privateMeeting || passwordMeeting) {
                            if (actionListener != null) {
                                actionListener.onAction(null, entity);
                            }

                        } else {
                            if (waitingRoom) {
                                // Read before the asynchronous fetch so both callbacks create the
                                // entry with the same profile name and email.
                                String userName = ProfileInteractorImpl.getInstance().getBinderInfo().getName();
                                String email = ProfileInteractorImpl.getInstance().getBinderInfo().getEmail();
                                viewModel.fetchWaitingRoomUsers(entity.getMemberInfo().getObjectId(), new Callback<List<RosterParticipant>>() {
                                    @Override
                                    public void onCompleted(List<RosterParticipant> data) {
                                        // Finds the current user's roster entry in the fetched
                                        // list: none creates a new entry, pending opens the
                                        // waiting room, approved joins directly, and blocked shows
                                        // the removed dialog, whose click finishes the activity.
                                        // Any other status does nothing.
                                        RosterParticipant roster = MeetingLinkUtils.findMyself(data);
                                        Log.d("MeetDetails", "myRoster = {}, waitingStatus={}", roster, (roster != null ? roster.getWaitingUserStatus() : null));
                                        if (roster == null) {
                                            viewModel.createWaitingRoomUser(entity.getMemberInfo().getObjectId(), userName, email);

                                        } else if (roster.getWaitingUserStatus() == ApprovalStatus.pending) {
                                            hideProgress();
                                            joinWaitingRoom();

                                        } else if (roster.getWaitingUserStatus() == ApprovalStatus.approved) {
                                            new MeetJoiner(getActivity(), entity).startOrJoinCall();

                                        } else if (roster.getWaitingUserStatus() == ApprovalStatus.blocked) {
                                            hideProgress();
                                            MeetingLinkUtils.showRemovedDialog(getContext(), (dialog, which) -> finishOnClick(dialog, which));
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        // A failed fetch is treated like having no entry, so a
                                        // waiting-room entry is still created.
                                        viewModel.createWaitingRoomUser(entity.getMemberInfo().getObjectId(), userName, email);
                                    }

                                    private void finishOnClick(DialogInterface dialog, int which) {
                                        if (getActivity() != null) {
                                            getActivity().finish();
                                        }
                                    }
                                });

                            } else {
                                if (actionListener != null) {
                                    actionListener.onAction(null, entity);
                                }
                            }
                        }
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onAction(null, entity);
                    }
                }

            } else {
                // With handlerFlag false: if this meet is already live, its floating window goes
                // full screen and the activity closes; otherwise the meet is returned in a
                // RESULT_OK intent with join_meer_flag true and the activity finishes. Presenter
                // cleanup runs before finishing in both branches.
                if (LiveMeetManager.hasActiveMeet() && LiveMeetManager.isActiveMeet(entity.getMeetSessionKey())) {
                    // join in-progress meeting
                    FloatingMeetManager.getInstance().switchToFullScreen();
                    if (presenter != null) {
                        presenter.cleanup();
                    }
                    getActivity().finish();

                } else {
                    Intent data = new Intent();
                    UserBinderVO userBinderVO = new UserBinderVO();
                    userBinderVO.copyFrom(entity);
                    Bundle args = new Bundle();
                    args.putParcelable(CALENDAR_MEET_ARG, Parcels.wrap(userBinderVO));
                    data.putExtra("join_meer_flag", true);
                    data.putExtras(args);
                    if (presenter != null) {
                        presenter.cleanup();
                    }
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void setMeetJoined(boolean updateRestart) {
        // Stores the new restart state, pushes it to the header and refreshes item 0 of
        // feedAdapter so the change shows.
        Log.d("MeetDetails", "updateRestart = {}", updateRestart);
        restartMeeting = updateRestart;
        adapter.setRestartable(restartMeeting);
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void onStartMeet(boolean restartMeeting) {
        // Only the board id is set on a throwaway BinderObject to ask whether the binder is
        // temporary; a temporary binder shows the notice and stops the start.
        if (entity != null) {
            BinderObject binderObject = new BinderObject();
            binderObject.setObjectId(entity.getBoardId());
            if (binderObject.isTemp()) {
                showStartTempMeetDialog();
                return;
            }
        }

        MEPClientDelegate clientDelegate = (MEPClientDelegate) MepClient.getClientDelegate();

        // Whether user defined a start meeting callback
        ActionListener<Meet> startMeetListener = clientDelegate.getJoinMeetListener();
        if (startMeetListener != null) {
            Log.i(TAG, "Click start button: notify callback");
            startMeetListener.onAction(null, new MeetImpl(entity));

        } else {
            // Unlike joining, any live meet blocks starting, even this one.
            if (LiveMeetManager.hasActiveMeet()) {
                showUnableDialog(false);

            } else {
                // A restart skips the early-start check. Otherwise, when confirmEarlyStart returns
                // false the meet launches now; when it returns true, launching is left to
                // onLaunchConfirmed, run from that dialog's callback.
                if (restartMeeting || !MeetUtils.confirmEarlyStart(entity, getContext(), (dialog, which) -> onLaunchConfirmed(restartMeeting, dialog, which))) {
                    launchMeet(restartMeeting);
                }
            }
        }
    }

    /**
     * Adapts the dialog callback to launchMeet; the dialog and button index are not used.
     */
    private void onLaunchConfirmed(boolean restartMeeting, DialogInterface dialog, int which) {
        launchMeet(restartMeeting);
    }

    @Override
    public void onShareLink(View anchorView) {
        // A non-empty tag on the anchor is taken as a ready link and shared at once; otherwise the
        // presenter searches using the meet session key.
        String tag = (String) anchorView.getTag();
        if (!TextUtils.isEmpty(tag)) {
            copyText(tag);

        } else {
            if (this.presenter != null) {
                this.presenter.searchContacts(entity.getMeetSessionKey());
            }
        }
    }

    @Override
    public void onAcceptInvitation() {
        // Set before the dialog can appear, so onClickPositive knows this was an accept.
        updateSingleMeeting = true;
        if (entity != null) {
            if (((UserBinder) entity).isRecurringMeet()) {
                // An rsvpStatus of 0 calls the presenter with SCOPE_ALL_MEETINGS at once; any
                // other value opens the scope dialog instead.
                if (entity.getRsvpStatus() == 0) {
                    if (this.presenter != null) {
                        this.presenter.removeByScope(entity, SCOPE_ALL_MEETINGS);
                    }
                } else {
                    showUpdateRecurringDialog();
                }
            } else {
                if (this.presenter != null) {
                    this.presenter.removeOccurrence(entity);
                }
            }
        }
    }

    @Override
    public void onDeclineInvitation() {
        // Mirror of onAcceptInvitation: the false flag routes the scope dialog's Confirm to
        // deleteByScope, and a non-recurring meet goes to removeAllOccurrences.
        updateSingleMeeting = false;
        if (entity != null) {
            if (((UserBinder) entity).isRecurringMeet()) {
                if (entity.getRsvpStatus() == 0) {
                    if (this.presenter != null) {
                        this.presenter.deleteByScope(entity, SCOPE_ALL_MEETINGS);
                    }
                } else {
                    showUpdateRecurringDialog();
                }
            } else {
                if (this.presenter != null) {
                    this.presenter.removeAllOccurrences(entity);
                }
            }
        }
    }

    @Override
    public void onRemindClick() {
        // Same membership tests as onParticipantsClick; only a member of the meet or of binder may
        // open the reminder picker.
        boolean isCreator = false;
        if (MepClient.isLinked() && entity != null) {
            for (BoardUser boardUser : ((UserBinder) entity).getMemberInfo().getMembers()) {
                if (boardUser.getUserId().equals(ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                    isCreator = true;
                    break;
                }
            }
        }
        boolean isBinderMember = false;
        if (MepClient.isLinked() && binder != null) {
            for (BoardUser boardUser : binder.getMembers()) {
                if (boardUser.getUserId().equals(ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                    isBinderMember = true;
                    break;
                }
            }
        }
        if (isBinderMember || isCreator) {
            Bundle args = new Bundle();
            // The current reminder interval seeds the picker; the picked value comes back under
            // the same key in onActivityResult.
            args.putLong("remind_me_offset", entity.getReminderInterval());
            DimenUtil.startFragmentForResult(getActivity(), this, REQUEST_CODE_REMIND_OPTION, BinderNavigator.getActivityClass(8),
                    RemindMeFragment.class.getName(), args);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);

        // Only a confirmed result for the reminder request is used; Bundle.getLong gives 0 when
        // the key is absent.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_REMIND_OPTION) {
            Bundle extras = data.getExtras();
            long remind = extras.getLong("remind_me_offset");
            Log.i(TAG, "onActivityResult: REQUEST_CODE_REMIND_OPTION, remind={}", remind);
            if (this.presenter != null) {
                this.presenter.updateMeetTime(remind);
            }
        }
    }

    @Override
    public void onEditMeet() {
        // External-calendar meets first show a warning; editing continues from onClickPositive
        // when Continue is tapped.
        if (entity.isExternalMeet()) {
            showExternalMeetDialog("edit_external_meet_confirm_dlg");
        } else {
            editMeet();
        }
    }

    private void editMeet() {
        MEPClientDelegate clientDelegate = (MEPClientDelegate) MepClient.getClientDelegate();

        // Whether user defined an edit meeting callback
        ActionListener<Meet> editMeetListener = clientDelegate.getEditMeetListener();
        // A host edit listener wins; otherwise the built-in edit screen opens through
        // openMeetBinder.
        if (editMeetListener != null) {
            Log.i(TAG, "Click edit button: notify callback");
            editMeetListener.onAction(null, new MeetImpl(entity));

        } else {
            openMeetBinder();
        }
    }

    private void launchMeet(boolean restartMeeting) {
        // With handlerFlag, ScheduledMeetStarter starts the meet from here; without it, the meet
        // and restart flag go back to the caller in a RESULT_OK intent with join_meer_flag false,
        // after presenter cleanup, and the activity finishes.
        if (handlerFlag) {
            ScheduledMeetStarter starter = new ScheduledMeetStarter(getActivity(), entity, restartMeeting);
            starter.startScheduledMeet();

        } else {
            Intent data = new Intent();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(entity);
            Bundle args = new Bundle();
            args.putParcelable(CALENDAR_MEET_ARG, Parcels.wrap(userBinderVO));
            data.putExtra("join_meer_flag", false);
            data.putExtra("start_meet_is_restart_flag", restartMeeting);
            data.putExtras(args);
            if (presenter != null) {
                presenter.cleanup();
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    /**
     * Shown by onDeleteMeet when the meet is still running.
     */
    public void showMeetInProgress() {
        DimenUtil.showAlert(getActivity(), getString(R.string.Meet_In_Progress));
    }

    @Override
    public void showError10(int errorCode, String errorMsg) {
        // Error code 110 gets the page-limit message; every other code gets the generic forward
        // failure.
        if (errorCode == 110) {
            DimenUtil.showToast(AppContext.getContext(), R.string.You_have_reached_the_limit_on_the_number_of_pages_allowed_in_a_binder);
        } else {
            DimenUtil.showToast(AppContext.getContext(), R.string.Failed_to_forward);
        }
    }

    @Override
    public void showAddFileProgress() {
        // Skipped once the fragment is detached from its activity.
        if (!super.isDetached()) {
            ProgressHudManager.showProgress(getActivity(), AppContext.getString(R.string.Copying));
        }
    }

    @Override
    public void showBinderMembers(List<ResourceEntity> records, boolean add) {
        // adapter is null until createFlowHelper runs, and presenter results arriving before then
        // are dropped.
        if (adapter != null) {
            adapter.setRecords(records, add);
        }
    }

    @Override
    public void showMeetMembers(List<UserBase> members) {
        if (adapter != null) {
            adapter.bindParticipants(members);
        }
    }

    @Override
    public void onRecordPlay(View anchorView, ResourceEntity record) {
        playRecording(record);
    }

    private void playRecording(ResourceEntity record) {
        // A missing recording, or one without a URL, is only logged and nothing opens.
        if (record == null) {
            Log.e(TAG, "PLAY_MEET_RECORDING, recording is null");
            return;
        }

        String uri = record.getUrl();
        if (uri != null) {
            DimenUtil.openUri(getActivity(), android.net.Uri.parse(uri));
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, uri is null");
        }
    }

    private void copyText(String link) {
        // Empty or null text is ignored; anything else goes to ShareLinkHelper.shareText.
        if (!TextUtils.isEmpty(link)) {
            ShareLinkHelper.shareText(link);
        }
    }

    @Override
    public void clearMembers() {
        // Only refreshes item 0 of feedAdapter; no member list is changed here.
        feedAdapter.notifyItemChanged(0);
    }

    /**
     * Returns the id of the binder this meeting belongs to
     *
     * @return Parent binder's id, or an empty string
     */
    @Override
    protected String getBinderId() {
        // Prefers the flow's binder id, then the meet's board id, and falls back to an empty
        // string when neither is known.
        if (binderFlow != null) {
            return binderFlow.getBinderId();
        }

        if (entity != null) {
            return ((UserBinder) entity).getBoardId();
        }

        return "";
    }

    public void setBinder(UserBinder meet) {
        // Order of steps: entity, header and presenter get the new meet first, old feed items are
        // cleared so nothing from a previous meet stays, then the participants are rebuilt from
        // the meet's member info. When adapter exists, meet must not be null, since its member
        // info is read.
        this.entity = meet;
        if (adapter != null) {
            adapter.setItem(meet);
        }

        if (presenter != null) {
            presenter.setBinder(meet);
        }

        // clean old items
        if (feedAdapter != null) {
            feedAdapter.setItems(null);
            feedAdapter.notifyDataSetChanged();
        }

        if (adapter != null) {
            // Copies the BoardUser entries into a List of UserBase because bindParticipants takes
            // the base type.
            List<UserBase> items = new ArrayList<>();
            for (BoardUser boardUser : ((UserBinder) entity).getMemberInfo().getMembers()) {
                items.add(boardUser);
            }

            adapter.bindParticipants(items);
        }
    }

    @Override
    protected boolean canEditBinder() {
        Bundle args = super.getArguments();
        // A meet passed in through newInstance can always be edited here; otherwise the base class
        // decides.
        if (args.containsKey(CALENDAR_MEET_ARG)) {
            return true;
        }

        return super.canEditBinder();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onFilesAdded() {
        DimenUtil.showToast(AppContext.getContext(), R.string.Copied_Successfully);
    }

    @Override
    public void showFileUrl(String fileUrl) {
        // Dismisses any progress HUD, then hands the URL to DimenUtil.share with the application
        // context.
        ProgressHudManager.dismiss();
        DimenUtil.share(AppContext.getContext(), null, fileUrl);
    }

    @Override
    public void showHost(BoardUser creator) {
        if (adapter != null) {
            adapter.setCreatorName(creator);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showUnableDialog(boolean join) {
        // join true shows the unable-to-join message, false the unable-to-start one.
        MXAlertDialog.showAlert(AppContext.getContext(), AppContext.getString(join ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet), null);
    }

    @Override
    public void onDeleteMeet() {
        // A meet that has started and not ended is not deleted; the in-progress alert is shown
        // instead.
        if (entity.isMeetStarted() && !entity.isMeetEnded()) {
            showMeetInProgress();

        } else {
            if (entity.isExternalMeet()) {
                showExternalMeetDialog("delete_external_meet_confirm_dlg");
            } else {
                onDeleteClicked();
            }
        }
    }

    /**
     * Check meeting expiration, recurring meeting scope, normal meeting deletion
     */
    public void onDeleteClicked() {
        // Recurring meets that have not ended get either the expired dialog or the scope dialog;
        // ended or non-recurring meets get the plain confirmation.
        if (entity != null && ((UserBinder) entity).isRecurringMeet() && !entity.isMeetEnded()) {
            if (BinderUtil2.isExpired(entity)) {
                showDeleteExpiredDialog();

                // scope display
            } else {
                showDeleteRecurringDialog();
            }
        } else {
            showDeleteDialog();
        }
    }

    private void openMeetBinder() {
        // Opens MeetFlowEditFragment in an MXStackActivity with a fresh UserBinderVO copy of the
        // meet.
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(entity);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        DimenUtil.startFragment(getActivity(), MXStackActivity.class, MeetFlowEditFragment.class.getName(), args, MeetFlowEditFragment.TAG);
    }

    private void joinWaitingRoom() {
        // Builds the join data from the session key; requireContext throws if the fragment is no
        // longer attached.
        JoinMeetingData joinMeetingData = new JoinMeetingData(entity.getMeetSessionKey());
        Context context = requireContext();
        WaitingRoomActivity.start(context, joinMeetingData, entity);
    }

    @Override
    public void showMemberError() {
        // Dismisses any progress HUD before telling the user the share link is not ready yet.
        ProgressHudManager.dismiss();
        DimenUtil.showToast(AppContext.getContext(), R.string.Public_share_link_is_not_ready_yet_please_try_later);
    }

    @Override
    public void onMeetSaved() {
        View toastRoot = LayoutInflater.from(getActivity()).inflate(R.layout.item_customize_toast, null);
        TextView toastTitle = toastRoot.findViewById(R.id.tv_message);
        // The message view is as wide as the screen minus 48dp; a 1080px-wide screen at 3x density
        // gives 1080 - 144 = 936px.
        toastTitle.getLayoutParams().width = (int) DimenUtil.getScreenSize(getActivity()).width - DimenUtil.dpToPx(getActivity(), 48.0F);
        toastTitle.setText(getString(R.string.Meeting_successfully_deleted));
        DimenUtil.showCustomToast(getActivity(), toastRoot);
    }

    @Override
    public void showContactResults(List<Choice> ixvaLorNumbers) {
        // Non-meet binders produce no share text.
        if (entity == null || !((UserBinder) entity).isMeet()) {
            return;
        }
        // The basic-plan flag from the account settings is passed to AppConfig.getMeetLink, which
        // builds the link for the session key.
        boolean basicPlan = SessionManager.getInstance().getSessionInfo().getAccountSettings().isBasicPlan();
        String shareText;
        shareText = AppConfig.getMeetLink(entity.getMeetSessionKey(), basicPlan);

        // The first enabled Choice becomes the primary dial-in number; a null list or one with no
        // enabled entry leaves it null.
        Choice selectedIxvaLorNumber = null;
        if (ixvaLorNumbers != null) {
            for (Choice item : ixvaLorNumbers) {
                if (item.isEnabled()) {
                    selectedIxvaLorNumber = item;
                    break;
                }
            }
        }

        // A password is included only when MeetUtils.canEditBinder allows it and the meet has a
        // non-empty password.
        boolean hasPassword = entity != null && MeetUtils.canEditBinder((UserBinder) entity) && !TextUtils.isEmpty(entity.getPassword());

        // Four cases: number and password use the full template; password only inserts the
        // password and then the link; number only uses link, meeting ID and numbers; neither keeps
        // the bare link. A Choice with code C and label L contributes "C L" as the primary number.
        if (selectedIxvaLorNumber != null && hasPassword) {
            shareText = String.format(AppContext.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_Password_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers_x),
                    shareText, entity.getPassword(), entity.getMeetSessionKey(), selectedIxvaLorNumber.getCode() + " " + selectedIxvaLorNumber.getLabel(), LiveMeetManager.formatDialInNumbers(ixvaLorNumbers));

        } else if (selectedIxvaLorNumber == null && hasPassword) {
            shareText = String.format(AppContext.getString(R.string.I_would_like_to_share_a_meeting_link_with_you), entity.getPassword(), shareText);

        } else if (selectedIxvaLorNumber != null && !hasPassword) {
            shareText = String.format(AppContext.getString(R.string.I_would_like_to_share_a_meeting_link_with_you_Meeting_link_x_Meeting_ID_x_Meeting_dial_in_x_Local_dial_in_numbers),
                    shareText, entity.getMeetSessionKey(), selectedIxvaLorNumber.getCode() + " " + selectedIxvaLorNumber.getLabel(), LiveMeetManager.formatDialInNumbers(ixvaLorNumbers));
        }

        // Shares the result through copyText, which ignores an empty string.
        copyText(shareText);
    }

}
