/*
 * Renders one e-sign step card in a binder's workflow list: title, description, due date,
 * attachments, one row per signee with a status label, a progress count, and a Sign button that
 * opens the signing screen. The constructor reads preview settings from an optional bundle: the
 * preview type, a sequence-to-role mapping, role labels and real signees for mock files.
 * onBindItem drives bindData, which sets the alert and the button and then runs updateExpiry,
 * updateAttachments and updateSteps. For mock files, resolveSignee swaps a placeholder signee for
 * the real signee with the same sequence, and canSign, canReassign and showAssigneeName depend on
 * that. currentFile lets setSignFile override the bound item for steps, attachments and the
 * creator check, while the button logic and onClick still read item.
 */
package app.esign.ui;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;
import app.binder.files.BinderItemViewHolder;
import app.binder.process.TransactionStepRenderer;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import core.AppContext;
import app.deeplink.SessionUtils;
import app.util.BinderActionUtil;
import app.util.BinderUtil2;
import app.util.DateTimeUtils;
import util.UserNames;

import action.AttachmentViewsKt;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Binds a SignatureFile item. setSignFile, setRealSignees, setShowDetails and the public preview
 * flags only take effect if they are set before onBindItem, because they are read at bind time.
 */
public class SignStepViewHolder extends BinderItemViewHolder<SignatureFile> {
    private static final String TAG = SignStepViewHolder.class.getSimpleName();

    /**
     * When non-null, replaces item in currentFile, so steps, attachments and the creator check in
     * canReassign read this file instead.
     */
    private SignatureFile mSignFile = null;
    /**
     * When false, onBindItem hides the whole info layout instead of calling bindData.
     */
    private boolean mShowDetails = true;

    /**
     * Preview
     */
    public boolean mIsPreview = false;
    /**
     * Set by callers; when true, updateExpiry treats the due date as a length of time rather than
     * a calendar date.
     */
    public boolean mHideExpiry = false;
    /**
     * Set by callers; makes updateExpiry show the duration text and gives every signee row a Not
     * Started label unless the workflow-cancelled label applies first.
     */
    public boolean mNotStarted = false;

    /**
     * Starts empty. The constructor fills it with the first real signee's object id, or
     * canReassign falls back to the item's object id; canReassign then passes it to Binder2.
     */
    private String mSignerName = "";
    private Bundle mArgs ;
    /**
     * Set only from the bundle, defaulting to 102 when the key is absent; it stays 0 when no
     * bundle is given, which routes showAssigneeName to its default branch.
     */
    private int previewType;
    /**
     * Maps a signee sequence number to a role id string; read by preview types 100 and 101.
     */
    private SparseArray<String> mSigneeMapping;
    /**
     * Role key to display label, shown in place of a person's name in preview type 100.
     */
    private Map<String, String> mRoleLabels;
    private List<SignatureRequest> mRealSignees; // used for MOCK

    private ViewGroup mSignInfoLayout;
    private TextView mNotStartedAlert;
    private TextView mTypeText;
    private ImageView mTypeIcon;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mExpiryView;

    private ViewGroup mAttachmentLayout;
    private LinearLayout mAttachmentList;

    private LinearLayout mStepContainer;
    private TextView mProgressCount;

    private Button mActionButton;
    private View mButtonsLayout;

    private TextView mDocCountView;

    public SignStepViewHolder(Context ctx, View view, ItemActionListener listener, Bundle bundle) {
        this(ctx, view, listener, false, bundle);
    }

    public SignStepViewHolder(Context ctx, View view, ItemActionListener listener, boolean selectMode, Bundle bundle) {
        super(ctx, view, listener, selectMode);

        mSignInfoLayout = view.findViewById(R.id.layout_sign_info);
        mNotStartedAlert = view.findViewById(R.id.tv_not_started_alert);
        mTypeText = view.findViewById(R.id.tv_type);
        mTypeIcon = view.findViewById(R.id.iv_type);
        mTitleView = view.findViewById(R.id.tv_title);
        mSubtitleView = view.findViewById(R.id.tv_subtitle);
        mExpiryView = view.findViewById(R.id.tv_expiry_date);

        mAttachmentLayout = view.findViewById(R.id.layout_transaction_attachment);
        mAttachmentList = view.findViewById(R.id.layout_transaction_attachment_list);

        mStepContainer = view.findViewById(R.id.step_container);
        mProgressCount = view.findViewById(R.id.progress_count);

        mActionButton = view.findViewById(R.id.btn_action_1);
        // The holder itself is the click listener, so Sign button taps arrive in onClick.
        mActionButton.setOnClickListener(this);
        mButtonsLayout = view.findViewById(R.id.layout_buttons);

        mDocCountView = view.findViewById(R.id.tv_doc_count);

        // preview
        this.mArgs = bundle;
        // Without a bundle, every preview field stays null and previewType stays 0.
        if (mArgs != null) {
            mSigneeMapping = Parcels.unwrap(bundle.getParcelable("workflow_esign_signees"));
            // 102 is the fallback when the bundle carries no preview type; bindData, updateExpiry
            // and showAssigneeName each compare against it.
            previewType = mArgs.getInt("workflow_preview_type", 102);
            mRoleLabels = Parcels.unwrap(bundle.getParcelable("workflow_role_labels"));
            // the real signees for mock roles
            List<BinderSigneeVO> realSignees = Parcels.unwrap(bundle.getParcelable("workflow_esign_real_signees"));
            // Each real signee is converted once here; resolveSignee later matches them to mock
            // signees by sequence.
            if (realSignees != null && !realSignees.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                mRealSignees = new ArrayList<>(realSignees.size());
                for (BinderSigneeVO realSignee : realSignees) {
                    final SignatureRequest signee = realSignee.toBinderSignee();
                    mRealSignees.add(signee);
                    // Only the first converted signee's object id is kept; later ones leave
                    // mSignerName unchanged.
                    if (TextUtils.isEmpty(mSignerName)) {
                        mSignerName = signee.getObjectId();
                    }
                }
            }
        }
        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", previewType);
    }


    /**
     * Returns the override from setSignFile when present, otherwise the bound item.
     */
    private SignatureFile currentFile() {
        return mSignFile == null ? item : mSignFile;
    }

    public void setSignFile(SignatureFile file) {
        mSignFile = file;
    }

    public void setRealSignees(List<SignatureRequest> signees) {
        this.mRealSignees = signees;
    }

    public void setShowDetails(boolean showDetails) {
        this.mShowDetails = showDetails;
    }

    /**
     * Mock files that sign in order check only the next pending signee; mock files that sign in
     * any order check every unsubmitted signee. In both cases the signee is first resolved to its
     * real signee and its actor must report isMyself. Real files need the next pending signee's
     * actor to report isMyself and the file to be unfinished. A null next pending signee gives
     * false.
     */
    private boolean canSign() {
        SignatureRequest firstPendingSignee = item.getNextPendingSignee();
        if (item.isMock()) {
            if (item.isSignedByOrder()) {
                return firstPendingSignee != null && resolveSignee(firstPendingSignee).getActor().isMyself();
            } else {
                // 任意签，只要含有自己
                for (SignatureRequest signee : item.getSignees()) {
                    if (signee.isSubmitted()) {
                        continue;
                    }
                    if (resolveSignee(signee).getActor().isMyself()) {
                        return true;
                    }
                }
            }
            // Reached for mock any-order files when no unsubmitted signee resolves to an actor
            // that reports isMyself.
            return false;
        } else {
            return firstPendingSignee != null && firstPendingSignee.getActor().isMyself() && !item.isFinished();
        }
    }

    /**
     * Gives false in preview (mIsPreview, or previewType 100 or 101). It also gives false when
     * chat is disabled and the Binder2 is not a standard type, and for signees not waiting or
     * signing. Otherwise, if isSelfInvolved accepts the board owner, file creator and resolved
     * actor, the answer comes from BinderUtil2.isCallEnabled.
     */
    private boolean canReassign(@NonNull final SignatureRequest signee) {
        if (mIsPreview || previewType == 100 || previewType == 101) {
            return false; // no reassign in preview
        }
        // Fills mSignerName lazily from the item when the constructor found no real signees; the
        // value then sticks for every later row.
        if (TextUtils.isEmpty(mSignerName)) {
            mSignerName = item.getObjectId();
        }
        Binder2 binder2 = new Binder2(mSignerName);
        if (!SessionManager.getInstance().getChatManager().isChatEnabled()) {
            if (!binder2.isStandardType()) {
                return false;
            }
        }
        // get signing status
        int status = signee.getSignatureStatus();
        if (item.isMock()) {
            status = 1; // treat mock signees as pending
        }
        // Statuses 1 and 2 are the waiting and signing labels in addStepView; signed, declined,
        // void and cancelled signees always get false.
        if (status == 1 || status == 2) {
            BoardUser boardOwner = binder2.getOwner();
            UserBase sender = resolveSignee(signee).getActor();
            // Uses currentFile for the creator, so a file set through setSignFile decides this
            // check.
            if (BinderActionUtil.isSelfInvolved(boardOwner, currentFile().getCreator(), sender)) {
                return BinderUtil2.isCallEnabled(binder2);
            }
        }
        return false;
    }

    /**
     * Real files, and mock files without real signees, return the input unchanged. Otherwise the
     * first real signee whose sequence equals the input's is returned; for example a mock signee
     * with sequence 2 maps to the real signee with sequence 2. With no match the input is
     * returned.
     */
    @NonNull
    private SignatureRequest resolveSignee(@NonNull final SignatureRequest signee) {
        if (!item.isMock()) {
            return signee;
        }
        if (CollectionUtils.isEmpty(mRealSignees)) {
            return signee;
        }
        for (SignatureRequest s : mRealSignees) {
            if (s.getSequence() == signee.getSequence()) {
                return s;
            }
        }
        return signee;
    }

    /**
     * Fills the card from item. A null item still sets the alert to GONE but leaves everything
     * else untouched; the three update methods run last and only for a non-null item.
     */
    public void bindData() {
        // The Not Started alert appears only for a mock file in preview type 102 while the last
        // workflow status is 10.
        if (item != null && item.isMock() && previewType == 102 && getLastWorkflowStatus() == 10) {
            mNotStartedAlert.setVisibility(View.VISIBLE);
        } else {
            mNotStartedAlert.setVisibility(View.GONE);
        }
        if (item != null) {
            String name = item.getName();
            mTitleView.setText(name);

            String desc = item.getDescription();
            if (!TextUtils.isEmpty(desc)) {
                mSubtitleView.setText(desc);
                mSubtitleView.setVisibility(View.VISIBLE);
            } else {
                mSubtitleView.setVisibility(View.GONE);
            }

            mTypeText.setText(context.getString(R.string.E_Sign));
            mTypeIcon.setImageResource(R.drawable.ic_action_type_esign);

            // Workflow status 30 is also treated as cancelled in updateSteps and addStepView, so
            // the button is hidden before any preview or permission check.
            if (getLastWorkflowStatus() == 30) {
                mButtonsLayout.setVisibility(View.GONE);
                mActionButton.setVisibility(View.GONE);
            } else if (mIsPreview) {
                mButtonsLayout.setVisibility(View.VISIBLE);
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setEnabled(false);
            } else if (item.isMock()) {
                // 任意签流程在流程中预览的时候仅 All 显示 Sign 按钮，其他人隐藏
                boolean showSignBtn = previewType != 102 || canSign();
                // With a previewType other than 102 the button always shows; in 102 it shows only
                // when canSign passes. It stays disabled either way for mock files.
                if (!showSignBtn) {
                    mButtonsLayout.setVisibility(View.GONE);
                    mActionButton.setVisibility(View.GONE);
                } else {
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setEnabled(false);
                }
            } else {
                // Real files need canSign plus either e-sign enabled on the chat manager or an
                // attached workflow step; otherwise the button row is hidden.
                if (canSign() && (SessionManager.getInstance().getChatManager().isEsignEnabled() || item.getWorkflowStep() != null)) {
                    mButtonsLayout.setVisibility(View.VISIBLE);
                    mActionButton.setVisibility(View.VISIBLE);
                    mActionButton.setEnabled(true);
                } else {
                    mButtonsLayout.setVisibility(View.GONE);
                    mActionButton.setVisibility(View.GONE);
                }
            }

            updateExpiry();

            updateAttachments();

            updateSteps();
        }
    }

    /**
     * A due date of zero or less hides the view. In the mock, not-started and hide-expiry cases,
     * dueDate is a length of time shown relative to starting (type 102) or creation (other types).
     * In all other cases it is a timestamp formatted as a date.
     */
    private void updateExpiry() {
        long dueDate = item.getDueDate();
        if (mExpiryView != null) {
            mExpiryView.setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
            if (dueDate > 0) {
                if (item.isMock() || mNotStarted || mHideExpiry) {
                    mExpiryView.setTextColor(MaterialColors.getColor(mExpiryView, R.attr.colorOnSurfaceVariant));
                    if (previewType == 102) {
                        mExpiryView.setText(context.getResources()
                                .getString(R.string.Due_date_After_Starting, DateTimeUtils.formatDuration(context, dueDate)));
                    } else { // pass duration time to preview
                        mExpiryView.setText(context.getResources()
                                .getString(R.string.Due_date_After_Creation, DateTimeUtils.formatDuration(context, dueDate)));
                    }
                } else {
                    // The third argument is true for in-progress or completed files, matching the
                    // neutral colour chosen just below.
                    mExpiryView.setText(DateTimeUtils.formatDueDate(context, dueDate, item.isInProgress() || item.isCompleted()));
                    if (item.isInProgress() || item.isCompleted()) {
                        mExpiryView.setTextColor(MaterialColors.getColor(mExpiryView, R.attr.colorOnSurfaceVariant));
                    } else {
                        // not completed
                        if (DateTimeUtils.isToday(dueDate)) {
                            mExpiryView.setTextColor(ContextCompat.getColor(context, R.color.red));
                        } else if (dueDate < System.currentTimeMillis()) {
                            mExpiryView.setTextColor(ContextCompat.getColor(context, R.color.red));
                        } else {
                            mExpiryView.setTextColor(MaterialColors.getColor(mExpiryView, R.attr.colorOnSurfaceVariant));
                        }

                    }
                }
            }
        }
    }

    /**
     * Always shows the attachment section and clears rows from an earlier bind, so a recycled
     * holder does not stack them. Then bindAttachmentView adds rows for currentFile.
     */
    public void updateAttachments() {
        mAttachmentLayout.setVisibility(View.VISIBLE);
        if (mAttachmentList != null) {
            mAttachmentList.removeAllViews();
        }
        AttachmentViewsKt.bindAttachmentView(currentFile(), context, mAttachmentList, listener);
    }

    /**
     * Adds at most one step row, choosing the displayed user and name by previewType; index is the
     * 1-based order number. A null assignee adds nothing.
     */
    protected void showAssigneeName(SignatureRequest assignee, int index) {
        if (assignee == null) {
            return;
        }
        switch (previewType) {
            // Type 101 looks up the role id for the assignee's sequence and shows the user
            // assigned to that role.
            case 101:
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", mSigneeMapping);
                // Stays empty when no mapping entry has this sequence; then the check below fails
                // for every key and no row is added.
                String roleId = "";
                if (mSigneeMapping != null) {
                    for (int i = 0; i < mSigneeMapping.size(); i++) {
                        if (assignee.getSequence() == mSigneeMapping.keyAt(i)) {
                            roleId = mSigneeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                // previewType is only 101 after the constructor read it from a non-null bundle, so
                // mArgs is set here.
                Map<String, UserObjectVO> assignedRoles = Parcels.unwrap(this.mArgs.getParcelable("workflow_assigned_roles"));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String key : assignedRoles.keySet()) {
                        // Matching is by substring: any key found inside roleId counts. The first
                        // such key with a non-null user wins, so the map's iteration order decides
                        // ties.
                        if (!TextUtils.isEmpty(roleId) && roleId.contains(key)) {
                            final UserObjectVO uo = assignedRoles.get(key);
                            if (uo != null) {
                                UserBase user = uo.toUserObject();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                addStepView(assignee, user, UserNames.getNameOrDefault(user), index);
                                break;
                            }
                        }
                    }
                }
                break;
            // Type 100 shows the role label text but keeps the assignee's own actor for the avatar
            // and flags; with no matching label, no row is added.
            case 100:
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", mSigneeMapping);
                String roleId2 = "";
                if (mSigneeMapping != null) {
                    for (int i = 0; i < mSigneeMapping.size(); i++) {
                        if (assignee.getSequence() == mSigneeMapping.keyAt(i)) {
                            roleId2 = mSigneeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", mRoleLabels);
                if (mRoleLabels != null) {
                    for (String key : mRoleLabels.keySet()) {
                        if (!TextUtils.isEmpty(roleId2) && roleId2.contains(key)) {
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            addStepView(assignee, assignee.getActor(), mRoleLabels.get(key), index);
                            break;
                        }
                    }
                }
                break;
            // Type 102 uses the real signee's user for mock files, so names and avatars show
            // actual people instead of placeholders.
            case 102:
                if (item.isMock()) {
                    final SignatureRequest realSignee = resolveSignee(assignee);
                    UserBase user = realSignee.getActor();
                    addStepView(assignee, user, UserNames.getNameOrDefault(user), index);
                } else {
                    addStepView(assignee, assignee.getActor(), UserNames.getNameOrDefault(assignee.getActor()), index);
                }
                break;
            // Includes previewType 0, the value when the holder was built without a bundle.
            default:
                addStepView(assignee, assignee.getActor(), UserNames.getNameOrDefault(assignee.getActor()), index);
                break;
        }
    }

    /**
     * Rebuilds one row per signee of currentFile and counts submitted ones. For example, three
     * signees with the first two submitted give rows numbered 1, 2 and 3 and, when no other state
     * applies, the text 2/3.
     */
    public void updateSteps() {
        mStepContainer.removeAllViews();
        SignatureFile file = currentFile();
        List<SignatureRequest> signees = file.getSignees();
        int index = 0;
        int signed = 0;
        for (SignatureRequest signee : signees) {
            showAssigneeName(signee, index + 1);
            // index is read, then advanced in the same expression, so the submitted check reads
            // the same signee that showAssigneeName just received as index + 1.
            if (signees.get(index++).isSubmitted()) {
                ++signed;
            }
        }

        // File-level in-progress and completed states are checked before workflow status, so they
        // take priority over the cancelled and skipped texts.
        if (file.isInProgress()) {
            mProgressCount.setText(context.getString(R.string.Completed));
            mProgressCount.setTextColor(context.getResources().getColor(R.color.transaction_approved_color));
        } else if (file.isCompleted()) {
            mProgressCount.setText(context.getString(R.string.Canceled));
            mProgressCount.setTextColor(context.getResources().getColor(R.color.transaction_canceled_color));
        } else {
            if (getLastWorkflowStatus() == 30) {
                mProgressCount.setText(context.getString(R.string.Canceled));
                mProgressCount.setTextColor(context.getResources().getColor(R.color.transaction_canceled_color));
            } else if (file.getWorkflowStep() != null && file.getWorkflowStep().getStatus() == 50) {
                mProgressCount.setText(context.getString(R.string.Skip));
                mProgressCount.setTextColor(MaterialColors.getColor(mProgressCount, R.attr.colorOnSurfaceVariant));
            } else {
                mProgressCount.setTextColor(MaterialColors.getColor(mProgressCount,  R.attr.colorOnSurfaceVariant));
                mProgressCount.setText(signed + "/" + signees.size());
            }
        }
    }

    /**
     * Runs the base binding, then either fills the card through bindData or hides the info layout
     * after setShowDetails(false).
     */
    @Override
    public void onBindItem(int position) {
        super.onBindItem(position);
        if (mShowDetails) {
            bindData();
        } else {
            if (mSignInfoLayout != null) {
                mSignInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates and appends one signee row; a null signee or user adds nothing. Rows are appended
     * in call order, so updateSteps clears mStepContainer before calling in.
     */
    protected void addStepView(final SignatureRequest signee, UserBase user, String name, int index) {
        if (signee == null || user == null) {
            return;
        }

        WorkflowStep workflowStep = item.getWorkflowStep();
        SignatureFile file = currentFile();
        // Status 50 on the item's workflow step marks the whole step as skipped for every row.
        boolean skipped = workflowStep != null && workflowStep.getStatus() == 50;

        View view;
        boolean inProgress = false;
        // In preview, ordered files show the first signee as signing (2) and later ones with their
        // real status, and any-order files show every signee as signing. Outside preview the real
        // status is used. For example, in an ordered preview, index 3 with status 1 stays 1, and
        // index 1 becomes 2.
        int status = mIsPreview ?
                (file.isSignedByOrder() && index != 1) ?
                        signee.getSignatureStatus() : 2
                : signee.getSignatureStatus();
        // Mock signees always display as waiting, overriding the value above, so they never get
        // the in-progress layout.
        if (item.isMock()) {
            status = 1;
        }
        // Cancelled workflows (30) and skipped steps always use the plain layout; otherwise only a
        // signing signee in an unfinished file gets the in-progress layout.
        if (getLastWorkflowStatus() == 30
                || skipped) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
        } else {
            if (status == 2 && !file.isFinished()) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                inProgress = true;
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
            }
        }

        // Inflated with a null parent and added here, so the row takes the container's default
        // layout params.
        mStepContainer.addView(view);

        View layout = view.findViewById(R.id.layout_index);
        // any order hide order layout
        if (layout != null && (!file.isSignedByOrder() || file.getSignees().size() == 1)) {
            layout.setVisibility(View.GONE);
        }

        MXCoverView avatar = view.findViewById(R.id.iv_avatar);
        // Provisional; recomputed at the end once availability is known.
        avatar.setAlpha(inProgress ? 1f : 0.6f);

        TextView personName = view.findViewById(R.id.tv_assign_name);
        TextView label = view.findViewById(R.id.label_me);
        TextView statusView = view.findViewById(R.id.trans_step_label);

        ImageView iv_right = view.findViewById(R.id.iv_right);
        MXGroupStepsProgressView groupStepProgress = view.findViewById(R.id.trans_group_step_progress);

        ImageView externalMarkView = view.findViewById(R.id.external_indicator);
        // Shows the external marker only for users that SessionUtils.isPendingMember accepts.
        externalMarkView.setVisibility(SessionUtils.isPendingMember(user) ? View.VISIBLE : View.GONE);
        personName.setText(name);

        label.setVisibility(user.isMyself() ? View.VISIBLE : View.GONE);

        avatar.setVisibility(View.VISIBLE);
        CoverHelper.showUserCover(avatar, user, false);

        TextView order = view.findViewById(R.id.tv_order_num);
        // Shows the 1-based position passed in by updateSteps.
        order.setText(String.valueOf(index));

        // in progress step
        if (inProgress) {
            order.setTextColor(AppContext.getColor(R.color.transaction_progress_color));
        }
        // canReassign is evaluated per row, so the more icon appears only on rows that pass its
        // checks.
        if (canReassign(signee)) {
            iv_right.setVisibility(View.VISIBLE);
            iv_right.setImageResource(R.drawable.mx_ic_more);
            // A multiply colour of 0xff000000 zeroes the icon's RGB channels and the add colour
            // replaces them, so the icon takes light_label_secondary while keeping its own alpha.
            iv_right.setColorFilter(new LightingColorFilter(0xff000000,
                    context.getResources().getColor(R.color.light_label_secondary)));
            // Captures this row's signee, so the menu forwards the right one to the listener.
            iv_right.setOnClickListener(v -> showReassignMenu(iv_right, signee, v));
        } else {
            iv_right.setVisibility(View.GONE);
        }

        // Cleared for deactivated or guest-like users to dim the row.
        boolean isAvailable = true;

        final int colorOnSurfaceVariant = MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, 0);
        // Zero means no background; the styling call below then uses the plain label.
        int statusBgColor = 0;
        int statusColor = 0;
        String statusText = "";

        // Priority is: cancelled workflow for statuses 0 to 2, then not started, then skipped,
        // then the per-status label. Signed (4), declined (3) and cancelled (5) rows keep their
        // own label in a cancelled workflow.
        if (status <= 2 && getLastWorkflowStatus() == 30) {
            statusText = context.getString(R.string.Canceled);
            statusColor = colorOnSurfaceVariant;
            statusBgColor = context.getResources().getColor(R.color.transaction_canceled_bg_color);
        } else if (mNotStarted) {
            statusText = context.getString(R.string.Not_Started);
            statusColor = colorOnSurfaceVariant;
            statusBgColor = context.getResources().getColor(R.color.transaction_canceled_bg_color);
        } else if (skipped) {
            statusText = context.getString(R.string.Skip);
            statusColor = colorOnSurfaceVariant;
            statusBgColor = context.getResources().getColor(R.color.transaction_canceled_bg_color);
        } else {
            // A status outside 0 to 5 leaves the text empty and both colours zero.
            switch (status) {
                case 1: // Waiting To Sign
                    statusText = context.getString(R.string.WAITING_TO_SIGN);
                    statusColor = MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, 0);
                    statusBgColor = context.getResources().getColor(R.color.transaction_canceled_bg_color);
                    break;
                case 2: // Signing
                    statusText = context.getString(R.string.Signing_x);
                    statusColor = context.getResources().getColor(R.color.transaction_progress_color);
                    break;
                case 4: // Signed
                    statusText = context.getString(R.string.Signed);
                    statusColor = context.getResources().getColor(R.color.transaction_approved_color);
                    break;
                case 3: // Declined
                    statusText = context.getString(R.string.Declined);
                    statusColor = context.getResources().getColor(R.color.transaction_canceled_color);
                    break;
                case 0: // Void
                    statusText = context.getString(R.string.VOID);
                    statusColor = colorOnSurfaceVariant;
                    statusBgColor = context.getResources().getColor(R.color.transaction_canceled_bg_color);
                    break;
                case 5: // Canceled
                    statusText = context.getString(R.string.Canceled);
                    statusColor = colorOnSurfaceVariant;
                    statusBgColor = context.getResources().getColor(R.color.transaction_canceled_bg_color);
                    break;
            }
        }
        // Only a non-zero background colour gets the badge style; the signing, signed and declined
        // labels use text colour alone.
        if (statusBgColor != 0)
            TransactionStepRenderer.styleStatusLabelWithBackground(statusView, statusText,
                    statusColor, statusBgColor);
        else
            TransactionStepRenderer.styleStatusLabel(statusView, statusText, statusColor);

        // Replaces whatever status label was set above; guest-like users read as deleted, others
        // as deactivated.
        if (user.isDeactivated() || user.isGuestLike()) {
            String deactivated = AppContext.getString(R.string.User_Deactivated);
            TransactionStepRenderer.styleStatusLabelWithBackground(statusView,
                    user.isGuestLike() ? AppContext.getString(R.string.User_Deleted) : deactivated, colorOnSurfaceVariant,
                    context.getResources().getColor(R.color.transaction_canceled_bg_color));
            isAvailable = false;
        }

        personName.setAlpha(isAvailable ? 1f : 0.6f);
        statusView.setAlpha(isAvailable ? 1f : 0.6f);
        // The avatar is fully opaque only for an available user on the in-progress row.
        avatar.setAlpha(inProgress && isAvailable ? 1f : 0.6f);
    }

    /**
     * Anchors a popup on the row's more icon with a single Reassign entry, whose id 2022
     * onReassignSelected recognises.
     */
    private void showReassignMenu(ImageView v, final SignatureRequest signee, View view) {
        PopupMenu popup = new PopupMenu(this.context, v);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 2022, Menu.NONE, R.string.Reassign);

        popup.setOnMenuItemClickListener(menuItem -> onReassignSelected(signee, menuItem));
        popup.show();
    }

    /**
     * For id 2022, passes the signee to listener.onItemSelected when a listener exists. It returns
     * true for every item, so the popup treats each click as handled.
     */
    private boolean onReassignSelected(final SignatureRequest signee, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2022: // reassign
                if (listener != null) {
                    listener.onItemSelected(signee);
                }
                break;
        }
        return true;
    }

    /**
     * Handles the Sign button; every other view falls through to the base class.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.btn_action_1) { // jump to sign page
            SignatureFile file = item;
            // Taps on a locked file are ignored.
            if (file.isLocked()) {
                return;
            }

            // Only the binder id, taken from binderContext, is set on the new Binder2 before the
            // signing screen opens for item.
            Binder2 binder = new Binder2();
            binder.setObjectId(binderContext.getBinderId());
            BinderNavigator.navigateToSignAtFileSimple(context, binder, file, false);
            return;
        }
        super.onClick(v);
    }

    /**
     * Left empty, so whole-row item clicks do nothing in this holder.
     */
    @Override
    public void onItemClick(View view, int position) {
    }
}
