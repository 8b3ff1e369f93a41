/*
 * Shows the signees of one signature file with each signee's signing status and, where the rules
 * allow, a menu to reassign a signee to another user. onCreate unpacks the arguments into fields
 * and the shared SignStatusState, creates the presenter and registers for EventBus events.
 * onViewCreated sets up the toolbar, builds the adapter and attaches the presenter, which fills
 * the list through refreshSignees. A reassignment runs through startReassign, the contact picker,
 * onReassignResult, ReassignCallback and ReassignDoneCallback, with SignStatusState carrying the
 * binder, item and chosen signee between those steps.
 */
package app.signature.decline;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.binder.model.BoardUser;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.payload.ItemPayload;
import app.util.BinderActionUtil;
import app.util.BinderUtil2;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.ui.base.PresenterDialogFragment;
import com.belrazo.binder.ui.common.ArrayListAdapter;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

public class SignStatusFragment extends PresenterDialogFragment<SignStatusPresenter> implements SignStatusView {

    private static final String TAG = "SignStatusFragment";

    private static final String ARG_SIGNATURE_FILE = "BinderFileVO";
    private static final String ARG_SIGNATURE_SIGNEE_MAPPING = "workflow_esign_signees";
    private static final String ARG_WORKFLOW_PREVIEW_TYPE = "workflow_preview_type";
    private static final String ARG_WORKFLOW_ASSIGNED_ROLES = "workflow_assigned_roles";
    private static final String ARG_WORKFLOW_ASSIGNED_LABELS = "workflow_role_labels";
    private static final String ARG_WORKFLOW_STEP_OBJECT_MOCK = "workflow_step_object_mock";
    private static final String ARG_WORKFLOW_NOT_STARTED_STEP_ITEM_ID = "workflow_not_started_step_item_id";
    private static final String ARG_WORKFLOW_REAL_SIGNEES = "workflow_esign_real_signees";
    private static final String ARG_WORKFLOW_USER_BINDER = "UserBinderVO";
    private static final String ARG_BINDER_ID = "key_binder_id";

    /**
     * Preview modes select how bindAssigneeName finds a row's name; onCreate falls back to
     * PREVIEW_IN_WORKFLOW when the argument is absent.
     */
    private static final int PREVIEW_WITHOUT_ASSIGNED_ROLES = 100;
    private static final int PREVIEW_WITH_ASSIGNED_ROLES = 101;
    private static final int PREVIEW_IN_WORKFLOW = 102;

    /**
     * Item id of the only entry added to the signee popup menu, checked again in
     * onReassignClicked.
     */
    private static final int ACTION_REASSIGN = 2022;

    /**
     * Compared with getFileStatus, the status of the binder's last workflow.
     */
    private static final int WORKFLOW_STATUS_CANCELED = 30;

    /**
     * Values of getSignatureStatus handled by bindSignee; canReassign accepts only WAITING and
     * SIGNING.
     */
    private static final int SIGNEE_STATUS_VOID = 0;
    private static final int SIGNEE_STATUS_WAITING = 1;
    private static final int SIGNEE_STATUS_SIGNING = 2;
    private static final int SIGNEE_STATUS_DECLINED = 3;
    private static final int SIGNEE_STATUS_SIGNED = 4;
    private static final int SIGNEE_STATUS_CANCELED = 5;

    private SignatureFile signatureFile;
    private String fileName;
    /**
     * Keys are signee sequence numbers; values are the names searched for role keys in
     * bindAssigneeName.
     */
    private SparseArray<String> signeeMapping;
    private int previewType;
    private Map<String, String> roleLabels;
    private Map<String, UserObjectVO> assignedRoles;

    /**
     * When true, itemId comes from the not-started-step argument, and each signee is swapped for
     * the same-sequence entry of realSignees before display and reassignment.
     */
    public boolean stepObjectMock = false;
    /**
     * Signees converted from the real-signees argument; stays null when that argument is missing
     * or empty.
     */
    private List<SignatureRequest> realSignees;
    /**
     * Shared with ReassignCallback and ReassignDoneCallback, which read and clear it.
     */
    SignStatusState state = new SignStatusState();
    private final ActivityResultLauncher<Intent> reassignLauncher;

    /**
     * Registering in the constructor meets the androidx rule that launchers be registered before
     * the fragment is started. Each picker result goes to onReassignResult.
     */
    public SignStatusFragment() {
        reassignLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Handle the result
                onReassignResult(result);
            });
    }

    private SigneeAdapter adapter;

    /**
     * Replaces all rows with the file's signees and reattaches the adapter. The adapter only
     * exists after onViewCreated, which is why attachView is called there, after the adapter is
     * built.
     */
    @Override
    public void refreshSignees() {
        adapter.clear();
        adapter.addAll(signatureFile.getSigneesWithSignatures());
        setListAdapter(adapter);
    }

    /**
     * Reads the status of the last workflow of the presenter's binder. Returns 0 when there is no
     * presenter, binder or workflow, so callers then never see WORKFLOW_STATUS_CANCELED.
     */
    protected int getFileStatus() {
        if (presenter != null && presenter.getBinder() != null) {
            WorkflowFolder workflowFolder = presenter.getBinder().getLastWorkflow();
            if (workflowFolder != null) {
                return workflowFolder.getStatus();
            }
        }
        return 0;
    }

    @Override
    public void showFileDeleted() {
        // The alert names the file, and OK closes the host activity through exitFragment.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, fileName), R.string.OK, new MXAlertDialog.OkCallback() {
            @Override
            public void onOk() {
                exitFragment();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        presenter = new SignStatusPresenterImpl();
        // Paired with EventBus.getDefault().unregister(this) in onDestroy. Until then onSubscribeEvent can be called.
        EventBus.getDefault().register(this);
        // Stays null without arguments; setData is then skipped at the end.
        BinderFileVO data = null;
        if (super.getArguments() != null) {
            data = Parcels.unwrap(super.getArguments().getParcelable(ARG_SIGNATURE_FILE));
            signatureFile = data.toSignatureFile();
            fileName = signatureFile.getName();
            signeeMapping = Parcels.unwrap(getArguments().getParcelable(ARG_SIGNATURE_SIGNEE_MAPPING));
            previewType = getArguments().getInt(ARG_WORKFLOW_PREVIEW_TYPE, PREVIEW_IN_WORKFLOW);
            assignedRoles = Parcels.unwrap(getArguments().getParcelable(ARG_WORKFLOW_ASSIGNED_ROLES));
            roleLabels = Parcels.unwrap(getArguments().getParcelable(ARG_WORKFLOW_ASSIGNED_LABELS));
            stepObjectMock = getArguments().getBoolean(ARG_WORKFLOW_STEP_OBJECT_MOCK);
            // With a mocked step object, reassignment and the refresh event use the not-started
            // step's item id instead of the file id.
            if (stepObjectMock) {
                state.itemId = getArguments().getString(ARG_WORKFLOW_NOT_STARTED_STEP_ITEM_ID);
            } else {
                state.itemId = signatureFile.getId();
            }
            // The binder id is taken from the first real signee whose object id is set, before the
            // other sources below are consulted.
            List<BinderSigneeVO> signeeVOS = Parcels.unwrap(getArguments().getParcelable(ARG_WORKFLOW_REAL_SIGNEES));
            if (signeeVOS != null && !signeeVOS.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                realSignees = new ArrayList<>(signeeVOS.size());
                for (BinderSigneeVO signeeVO : signeeVOS) {
                    SignatureRequest signatureRequest = signeeVO.toBinderSignee();
                    realSignees.add(signatureRequest);
                    if (TextUtils.isEmpty(state.binderId)) {
                        state.binderId = signatureRequest.getObjectId();
                    }
                }
            }
        }
        // The binder id sources are tried in order: real signees, this user binder's board id,
        // then ARG_BINDER_ID. Only the first non-empty one sets state.binderId, but each of the
        // last two sets the presenter's binder. So with real signees on b1, a user binder on b2
        // and ARG_BINDER_ID b3, state.binderId is b1 while the presenter loads b3.
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable(ARG_WORKFLOW_USER_BINDER));
        if (userBinderVO != null) {
            UserBinder binder = userBinderVO.toUserBinder();
            Binder2 binder2 = new Binder2();
            binder2.setObjectId(binder.getBoardId());
            presenter.setBinder(binder2);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binder2.getObjectId();
            }
        }
        String binderId = super.getArguments().getString(ARG_BINDER_ID, "");
        if (!TextUtils.isEmpty(binderId)) {
            Binder2 binder2 = new Binder2();
            binder2.setObjectId(binderId);
            presenter.setBinder(binder2);
            if (TextUtils.isEmpty(state.binderId)) {
                state.binderId = binderId;
            }
        }

        // setData also creates the repository that attachView subscribes to when a binder id is
        // set, so it runs here, before onViewCreated attaches the view.
        if (data != null) {
            presenter.setData(data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the whole host activity rather than popping the fragment.
        if (id == android.R.id.home) {
            getHostActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        // Only payloads of type 221 matter, and only when real signees were supplied. realSignees
        // is replaced with the signees of a new SignatureFile built from the stored item and
        // binder ids. notifyDataSetChanged then rebinds the rows, so bindAssigneeName and
        // canReassign see the new list.
        if (payload.getType() == 221) {
            if (realSignees != null && realSignees.size() > 0) {
                SignatureFile tempSignatureFile = new SignatureFile();
                tempSignatureFile.setId(state.itemId);
                tempSignatureFile.setObjectId(state.binderId);
                realSignees = tempSignatureFile.getSignees();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar_sign_status);
        if (getHostActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getHostActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A non-empty placeholder title makes the toolbar hold a title view. If child 0 is
                // that TextView, it is set to ellipsize in the middle before the file name
                // replaces the placeholder.
                actionBar.setTitle(" ");
                View titleView = toolbar.getChildAt(0);
                if (titleView instanceof TextView) {
                    ((TextView) titleView).setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                actionBar.setTitle(signatureFile.getName());
            }
        }

        // The adapter must exist before attachView, because the presenter can call refreshSignees
        // from inside attachView.
        adapter = new SigneeAdapter(getContext());
        presenter.attachView(this);
    }

    /**
     * Binds one SignatureRequest per row; each row view keeps its SigneeViewHolder in its tag, so
     * bindView reuses the looked-up child views.
     */
    private class SigneeAdapter extends ArrayListAdapter<SignatureRequest> {

        public SigneeAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int itemViewType) {
            SigneeViewHolder holder = new SigneeViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.layout_signee_item, null);
            holder.avatarView = view.findViewById(R.id.iv_icon);
            holder.nameView = view.findViewById(R.id.tv_name);
            holder.subTitleView = view.findViewById(R.id.tv_sub_title);
            holder.declineView = view.findViewById(R.id.tv_decline_reason);
            holder.moreIcon = view.findViewById(R.id.iv_more);
            holder.statusView = view.findViewById(R.id.tv_status);
            view.setTag(holder);
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            SignatureRequest signee = getItem(position);
            SigneeViewHolder holder = (SigneeViewHolder) view.getTag();
            bindSignee(holder, signee);
        }

        /**
         * Subtitle and decline views are hidden first because row views are reused and a previous
         * signee may have shown them. When the workflow is canceled and the file is not completed,
         * every row shows CANCELED with no menu, whatever its own status.
         */
        private void bindSignee(SigneeViewHolder holder, SignatureRequest signee) {
            bindAssigneeName(signee, holder);
            holder.subTitleView.setVisibility(View.GONE);
            holder.declineView.setVisibility(View.GONE);
            if (getFileStatus() == WORKFLOW_STATUS_CANCELED && !signatureFile.isCompleted()) {
                holder.statusView.setText(R.string.CANCELED);
                holder.moreIcon.setVisibility(View.GONE);
                holder.moreIcon.setOnClickListener(null);
                return;
            }
            boolean reassignAllowed;
            switch (signee.getSignatureStatus()) {
                case SIGNEE_STATUS_VOID:
                    holder.statusView.setText(R.string.VOID);
                    break;
                case SIGNEE_STATUS_WAITING:
                    // Reached with a canceled workflow only when the file is completed, since the
                    // earlier check returns otherwise; such a waiting signee still shows CANCELED.
                    if (getFileStatus() == WORKFLOW_STATUS_CANCELED) {
                        holder.statusView.setText(R.string.CANCELED);
                    } else {
                        holder.statusView.setText(R.string.WAITING_TO_SIGN);
                    }
                    break;
                case SIGNEE_STATUS_SIGNING:
                    if (signee.getActor().isMyself()) {
                        holder.statusView.setText(R.string.YOUR_TURN);
                    } else {
                        holder.statusView.setText(R.string.SIGNING);
                    }
                    break;
                case SIGNEE_STATUS_SIGNED:
                    holder.statusView.setText(R.string.Signed);
                    holder.subTitleView.setVisibility(View.VISIBLE);
                    // The subtitle repeats the status word, followed by the signee's last update
                    // time.
                    String txt = holder.statusView.getContext().getString(R.string.Signed) + " " + UiUtils.formatDateTime(holder.subTitleView.getContext(), signee.getUpdatedTime());
                    holder.subTitleView.setText(txt);
                    break;
                case SIGNEE_STATUS_DECLINED:
                    holder.statusView.setText(R.string.DECLINED);
                    holder.subTitleView.setVisibility(View.VISIBLE);
                    holder.declineView.setVisibility(View.VISIBLE);
                    txt = holder.statusView.getContext().getString(R.string.Declined_to_sign) + "  " + UiUtils.formatDateTime(holder.subTitleView.getContext(), signee.getUpdatedTime());
                    holder.subTitleView.setText(txt);
                    // The reason is shown in quotes; with no reason, the decline line is hidden
                    // again even though it was made visible above.
                    if (!TextUtils.isEmpty(signee.getDeclineReason())) {
                        holder.declineView.setText(String.format("\"%s\"", signee.getDeclineReason()));
                    } else {
                        holder.declineView.setVisibility(View.GONE);
                    }
                    break;
                case SIGNEE_STATUS_CANCELED:
                    holder.statusView.setText(R.string.CANCELED);
                    break;
                default:
                    break;
            }
            // The menu icon and its click handler are set or cleared on every bind, so a reused
            // row never keeps the previous signee's handler.
            reassignAllowed = canReassign(signee);
            if (reassignAllowed) {
                holder.moreIcon.setVisibility(View.VISIBLE);
                holder.moreIcon.setOnClickListener(view -> showReassignMenu(holder, signee, view));
            } else {
                holder.moreIcon.setVisibility(View.GONE);
                holder.moreIcon.setOnClickListener(null);
            }
        }

        /**
         * Sets the row's avatar and name. Each preview mode tries its own source and returns on
         * success; when it finds nothing, the code falls through to the signee's own actor at the
         * end.
         */
        private void bindAssigneeName(SignatureRequest signee, SigneeViewHolder holder) {
            String assigneeName = "";
            // Looks up the mapped name by sequence, then shows the label of the first role key
            // contained in that name, with an empty user avatar. For example, sequence 2 mapped to
            // "Signer_Client" with a role key "Client" shows that key's label.
            if (previewType == PREVIEW_WITHOUT_ASSIGNED_ROLES) {
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                if (signeeMapping != null) {
                    int size = signeeMapping.size();
                    for (int i = 0; i < size; i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            assigneeName = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    for (String role : roleLabels.keySet()) {
                        if (!TextUtils.isEmpty(assigneeName) && assigneeName.contains(role)) {
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            CoverHelper.showUserCover(holder.avatarView, new UserBase(), false);
                            holder.nameView.setText(roleLabels.get(role));
                            return;
                        }
                    }
                }
            } else if (previewType == PREVIEW_WITH_ASSIGNED_ROLES) {
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeMapping);
                if (signeeMapping != null) {
                    int size = signeeMapping.size();
                    for (int i = 0; i < size; i++) {
                        if (signee.getSequence() == signeeMapping.keyAt(i)) {
                            assigneeName = signeeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                // 如果choose with roles则显示用户的真实信息
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String role : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(assigneeName) && assigneeName.contains(role)) {
                            UserObjectVO userObjectVO = assignedRoles.get(role);
                            if (userObjectVO != null) {
                                UserBase user = userObjectVO.toUserObject();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                CoverHelper.showUserCover(holder.avatarView, user, false);
                                holder.nameView.setText(UserNameUtil.getDisplayName(user));
                                return;
                            }
                        }
                    }
                }
            } else if (previewType == PREVIEW_IN_WORKFLOW) {
                // A mocked step shows the actor of the real signee with the same sequence;
                // otherwise the signee's own actor is used.
                if (SignStatusFragment.this.stepObjectMock && !CollectionUtils.isEmpty(SignStatusFragment.this.realSignees)) {
                    SignatureRequest realSignee = null;
                    for (SignatureRequest sr : SignStatusFragment.this.realSignees) {
                        if (sr.getSequence() == signee.getSequence()) {
                            realSignee = sr;
                            break;
                        }
                    }
                    if (realSignee != null) {
                        UserBase user = realSignee.getActor();
                        if (user != null) {
                            CoverHelper.showUserCover(holder.avatarView, user, false);
                            holder.nameView.setText(UserNameUtil.getDisplayName(user));
                            return;
                        }
                    }
                } else {
                    UserBase user = signee.getActor();
                    if (user != null) {
                        CoverHelper.showUserCover(holder.avatarView, user, false);
                        holder.nameView.setText(UserNameUtil.getDisplayName(user));
                        return;
                    }
                }
            }

            // Fallback for every mode when no earlier branch returned.
            UserBase user = signee.getActor();
            CoverHelper.showUserCover(holder.avatarView, user, false);
            holder.nameView.setText(UserNameUtil.getDisplayName(user));
        }

        /**
         * Builds a popup holding only the Reassign item, anchored to the row's menu icon.
         */
        private void showReassignMenu(SigneeViewHolder holder, SignatureRequest signee, View anchor) {
            PopupMenu popupMenu = new PopupMenu(SignStatusFragment.this.requireActivity(), holder.moreIcon);
            popupMenu.getMenu().add(0, ACTION_REASSIGN, 0, R.string.Reassign);
            popupMenu.setOnMenuItemClickListener(item -> onReassignClicked(signee, item));
            popupMenu.show();
        }

        private boolean onReassignClicked(SignatureRequest signee, MenuItem item) {
            if (item.getItemId() == ACTION_REASSIGN) {
                startReassign(signee);
            }
            // Every click is reported as handled, including any item other than Reassign.
            return true;
        }

        private class SigneeViewHolder {
            MXCoverView avatarView;
            TextView nameView;
            TextView subTitleView;
            TextView declineView;
            ImageView moreIcon;
            TextView statusView;

        }
    }

    private void exitFragment() {
        DimenUtil.closeActivity(getHostActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept for ReassignDoneCallback, which anchors its snackbar to it.
        this.rootView = inflater.inflate(R.layout.layout_sign_status, container, false);
        return rootView;
    }

    /**
     * Checks in order: arguments exist, a binder id is known, reassignment is enabled in the chat
     * manager or the binder is of standard type, and the signee is WAITING or SIGNING. Then the
     * current user must be involved as binder owner, file creator or signee actor, and calls must
     * be enabled for the binder. For example, a SIGNED signee fails at the status check before any
     * ownership test.
     */
    private boolean canReassign(@NonNull SignatureRequest signee) {
        Bundle processedArgs = getArguments();
        if (processedArgs == null) return false;
        if (TextUtils.isEmpty(state.binderId)) return false;
        Binder2 targetBinder = new Binder2(state.binderId);
        if (!SessionManager.getInstance().getChatManager().isReassignAllowed() && !targetBinder.isStandardType()) {
            return false;
        }
        if (signee.getSignatureStatus() != SIGNEE_STATUS_SIGNING && signee.getSignatureStatus() != SIGNEE_STATUS_WAITING) {
            return false;
        }
        BoardUser owner = targetBinder.getOwner();
        // For a mocked step, the actor comes from the matching real signee, the same one
        // startReassign will use.
        UserBase actor = findRealSignee(signee).getActor();
        if (!BinderActionUtil.isSelfInvolved(owner, signatureFile.getCreator(), actor)) return false;
        return BinderUtil2.isCallEnabled(targetBinder);
    }

    /**
     * Returns the real signee with the same sequence when the step is mocked and real signees
     * exist. Otherwise it returns the argument itself, so the result is never null.
     */
    @NonNull
    private SignatureRequest findRealSignee(@NonNull SignatureRequest signee) {
        if (!stepObjectMock) return signee;
        if (CollectionUtils.isEmpty(realSignees)) return signee;
        for (SignatureRequest realSignee : realSignees) {
            if (realSignee.getSequence() == signee.getSequence()) {
                return realSignee;
            }
        }
        return signee;
    }

    /**
     * Results arriving with no selected signee are ignored; otherwise ReassignCallback receives
     * the picked contact along with the binder id.
     */
    private void onReassignResult(ActivityResult result) {
        if (state.selectedSignee == null) return;
        BinderActionUtil.onContactsPicked(result, state.binderId, new ReassignCallback(this));
    }

    /**
     * Also called from the retry button of ReassignCallback's error dialog, with the previously
     * selected signee. The actor is turned into a BoardUser: used directly if it already is one,
     * otherwise looked up by user id among the binder's members and then its removed users,
     * staying null if absent.
     */
    final void startReassign(@NonNull SignatureRequest signee) {
        state.selectedSignee = findRealSignee(signee);
        state.signee = null;
        UserBase actor = state.selectedSignee.getActor();
        if (actor == null) {
            state.signee = null;
        } else if (actor instanceof BoardUser) {
            state.signee = (BoardUser) actor;
        } else {
            Binder2 targetBinder = new Binder2(state.binderId);
            for (BoardUser member : targetBinder.getMembers()) {
                if (member.getUserId().equals(actor.getUserId())) {
                    state.signee = member;
                    break;
                }
            }
            if (state.signee == null) {
                for (BoardUser removed : targetBinder.getRemovedUsers()) {
                    if (removed.getUserId().equals(actor.getUserId())) {
                        state.signee = removed;
                        break;
                    }
                }
            }
        }
        // The invite intent gets true as its last argument for binders that are not of standard
        // type.
        Binder2 targetBinder = new Binder2(state.binderId);
        reassignLauncher.launch(BinderActionUtil.createInviteIntent(requireActivity(),
            state.binderId, state.signee, !targetBinder.isStandardType()));
    }

    /**
     * binderId and itemId are filled in onCreate. selectedSignee and signee are set by
     * startReassign, read by ReassignCallback and cleared by ReassignDoneCallback after success.
     */
    public static final class SignStatusState {
        public String binderId;
        public String itemId;
        public SignatureRequest selectedSignee;
        public BoardUser signee;
    }
}
