/*
 * Shows one e-sign file, either as a workflow step or as a plain binder item, and lets the user
 * act on it: edit, pin, delete, add or remove steps, decline and reassign signees. onCreate reads
 * the arguments (the entity unwrapped from a BinderFileVO, step position, binder id, preview type,
 * feed sequence) and hands the entity to SignatureViewPresenter. The presenter reports back
 * through the SignatureView methods such as showSignatureFileDetails and showSignatureFile.
 * Reassigning runs from onItemSelected through the contact picker launcher into ReassignCallback,
 * with signeeState carrying the chosen signee between those calls. The fragment is registered on
 * the default EventBus from onCreate until onDestroy.
 */
package app.esign.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.flow.step.NewFlowStepActivity;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import app.binder.files.AbsFlowDetailsFragment;
import app.binder.files.FlowFilePicker;
import app.binder.model.BoardUser;
import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.payload.ItemPayload;
import app.signature.decline.SignStatusFragment;
import app.util.BinderActionUtil;
import app.util.ChatPermissions;
import app.util.DateTimeUtils;
import app.util.EntityFileUtil;
import app.util.SnackbarUtil;
import app.util.UserCapUtil;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;

import chat.feed.DecoratedFeed;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The type arguments tie the base class to this presenter, a SignatureFile entity and a
 * SignStepViewHolder flow helper. The SignatureView methods below are the callbacks the presenter
 * drives.
 */
public class SignatureDetailFragment extends AbsFlowDetailsFragment<SignatureViewPresenter, SignatureFile, SignStepViewHolder> implements SignatureView {

    public static final String LOG_TAG = SignatureDetailFragment.class.getSimpleName();

    /**
     * Registered in the constructor because the Activity Result API only accepts registrations
     * made before the fragment is created. Its results go to onReassignResult.
     */
    private final ActivityResultLauncher<Intent> reassignLauncher;

    /**
     * Shared state for one reassignment: binder id, item id, the selected SignatureRequest and its
     * resolved BoardUser. It is filled by onItemSelected, read by ReassignCallback, and cleared
     * only after a successful reassignment.
     */
    SignStatusFragment.SignStatusState signeeState = new SignStatusFragment.SignStatusState();
    /**
     * -1 means the step index is unknown. onViewCreated then asks WorkflowUtil.getStepIndex, and
     * if the value is still -1 the toolbar shows the creator and creation time instead of a step
     * title.
     */
    private int stepPosition = -1;
    /**
     * Read in onCreate with 102 as the default. 102 selects the "Step Details" titles and any
     * other value selects "Step preview".
     */
    private int workflowPreviewType;
    /**
     * Passed to MepClient.openChat for View in Timeline. Bundle.getLong yields 0 when the argument
     * is absent.
     */
    private long feedSequence;
    /**
     * Built from the "workflow_esign_real_signees" argument in initSignees. Matched by sequence in
     * findRealSignee and wrapped back into BinderSigneeVOs in onItemAction.
     */
    private List<SignatureRequest> realSignees;

    public SignatureDetailFragment() {
        reassignLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onReassignResult);
    }

    /**
     * Overriding this to return false skips the whole toolbar setup in onViewCreated, including
     * setHasOptionsMenu.
     */
    protected boolean isToolbarVisible() {
        return true;
    }

    @Override
    protected SignatureViewPresenter createPresenter() {
        return new SignatureViewPresenter();
    }

    /**
     * When true, notifyEntityUpdated and refreshView both rebuild the options menu so its items
     * follow the current entity state.
     */
    public boolean shouldInvalidateMenu() {
        return true;
    }

    /**
     * Guards against a missing, deleted or finished file before asking for confirmation. The
     * dialog's positive action is deleteSignature, which repeats the checks because entity can be
     * replaced by showSignatureFileDetails while the dialog is open.
     */
    private void confirmDeleteSignature() {
        if (entity == null || entity.isDeleted()) {
            return;
        }
        if (entity.isFinished()) {
            BinderActionUtil.showUnableToDelete(requireContext(), getString(R.string.E_Sign));
            return;
        }
        BinderActionUtil.showDeleteConfirm(requireContext(), entity.getName(), this::deleteSignature);
    }

    /**
     * Returns the entry of realSignees with the same sequence as the tapped signee, taking the
     * first match. For example, a tapped signee with sequence 3 returns the real signee whose
     * getSequence() is 3. The argument itself comes back when hasEntity() is false, the list is
     * null or empty, or no sequence matches.
     */
    @NonNull
    private SignatureRequest findRealSignee(@NonNull SignatureRequest signee) {
        if (!hasEntity()) {
            return signee;
        }
        if (CollectionUtils.isEmpty(realSignees)) {
            return signee;
        }
        for (SignatureRequest realSignee : realSignees) {
            if (realSignee.getSequence() == signee.getSequence()) {
                return realSignee;
            }
        }
        return signee;
    }

    /**
     * Called at the end of showSignatureFileDetails, so entity is set by then. The item id comes
     * from the arguments when hasEntity() is true, otherwise from the entity. realSignees is
     * rebuilt only when the argument holds signees; otherwise the earlier list stays.
     */
    private void initSignees() {
        if (hasEntity()) {
            signeeState.itemId = getArguments().getString("workflow_not_started_step_item_id");
        } else {
            signeeState.itemId = entity.getId();
        }
        List<BinderSigneeVO> signees = Parcels.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
        if (signees != null && !signees.isEmpty()) {
            Log.d(LOG_TAG, "onCreate: init with real signees");
            realSignees = new ArrayList<>(signees.size());
            for (BinderSigneeVO signee : signees) {
                SignatureRequest request = signee.toBinderSignee();
                realSignees.add(request);
                // Only an empty binder id is filled, so the first signee's object id wins, and an
                // id set by an earlier call is kept.
                if (TextUtils.isEmpty(signeeState.binderId)) {
                    signeeState.binderId = request.getObjectId();
                }
            }
        }
        // Falls back to the entity's binder when no real signee supplied an object id.
        if (TextUtils.isEmpty(signeeState.binderId)) {
            signeeState.binderId = entity.getObjectId();
        }
    }

    /**
     * The containsKey check keeps a missing argument from counting. Only the exact value 6 means
     * the screen was opened from a tag, which changes the menu built in onCreateOptionsMenu.
     */
    private boolean isStartedFromTag() {
        return super.getArguments().containsKey("arg_start_from_tag")
                && super.getArguments().getInt("arg_start_from_tag") == 6;
    }

    /**
     * Has the DialogInterface.OnClickListener shape so it can be the confirm dialog's positive
     * action. The dialog and button arguments are not read.
     */
    private void deleteSignature(DialogInterface dialogInterface, int i) {
        if (entity == null || entity.isDeleted()) {
            return;
        }
        if (entity.isFinished()) {
            BinderActionUtil.showUnableToDelete(requireContext(), getString(R.string.E_Sign));
            return;
        }
        presenter.deleteSignatureFile(entity);
    }

    /**
     * A picker result that arrives while no signee is selected, for example after a successful
     * reassignment cleared the state, is ignored.
     */
    private void onReassignResult(ActivityResult result) {
        if (signeeState.selectedSignee == null) {
            return;
        }
        BinderActionUtil.onContactsPicked(result, signeeState.binderId, new ReassignCallback(this));
    }

    /**
     * Besides the base update, rebuilds the menu. When hasEntity() is true and the entity has a
     * workflow step, it also reloads sign info by that step's view token.
     */
    @Override
    public void notifyEntityUpdated() {
        Log.d(LOG_TAG, "notifyBaseObjectUpdate mBaseObject = ", entity);
        super.notifyEntityUpdated();
        if (shouldInvalidateMenu()) {
            requireActivity().invalidateOptionsMenu();
        }
        if (hasEntity() && entity.getWorkflowStep() != null) {
            presenter.loadSignInfo(entity.getWorkflowStep().getViewToken());
        }
    }

    /**
     * A standard-type binder never allows pinning. A binder whose pin editor type is 0 always
     * allows it. Otherwise, including when binder is null, the profile's binder info decides.
     */
    public boolean canPinToConversation() {
        if (binder != null && binder.isStandardType()) {
            return false;
        }
        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        }
        return ProfileInteractorImpl.getInstance().getBinderInfo().isPinEditor();
    }

    /**
     * Also re-entered from ReassignCallback.onRetryClick with the stored signee. Missing binder
     * and item ids are filled from the entity before the tapped row is swapped for its real
     * signee.
     */
    @Override
    public void onItemSelected(@NonNull SignatureRequest signeeItem) {
        if (TextUtils.isEmpty(signeeState.binderId)) {
            signeeState.binderId = entity.getObjectId();
        }
        if (TextUtils.isEmpty(signeeState.itemId)) {
            signeeState.itemId = entity.getId();
        }
        signeeState.selectedSignee = findRealSignee(signeeItem);
        // The actor is turned into a BoardUser in one of three ways. It is used directly when it
        // already is one. Otherwise it is looked up by user id first among the binder's members
        // and then among its removed users. It stays null when nothing matches or there is no
        // actor.
        UserBase user = signeeState.selectedSignee.getActor();
        if (user == null) {
            signeeState.signee = null;
        } else if (user instanceof BoardUser) {
            signeeState.signee = (BoardUser) user;
        } else {
            signeeState.signee = null;
            Binder2 binder = new Binder2(signeeState.binderId);
            for (BoardUser item : binder.getMembers()) {
                if (item.getUserId().equals(user.getUserId())) {
                    signeeState.signee = item;
                    break;
                }
            }
            if (signeeState.signee == null) {
                for (BoardUser item : binder.getRemovedUsers()) {
                    if (item.getUserId().equals(user.getUserId())) {
                        signeeState.signee = item;
                        break;
                    }
                }
            }
        }
        // A fresh Binder2 for the same id supplies the standard-type flag. The picker receives its
        // negation, so only non-standard binders pass true.
        Binder2 binder = new Binder2(signeeState.binderId);
        reassignLauncher.launch(
                BinderActionUtil.createInviteIntent(requireActivity(), signeeState.binderId, signeeState.signee, !binder.isStandardType())
        );
    }

    @Override
    protected SignStepViewHolder createFlowHelper() {
        // Inflated with recyclerView as the parent for layout parameters but not attached to it.
        // mRootView is kept because ReassignedCallback anchors its snackbar on it.
        mRootView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_signature_details, recyclerView, false);
        SignStepViewHolder flowHelper = new SignStepViewHolder(this.getContext(), mRootView, this, this.getArguments());
        flowHelper.setShowDetails(showBaseInfo());
        return flowHelper;
    }

    /**
     * The positive click listener is empty, so the alert only tells the user, by file name, that
     * the file was deleted.
     */
    @Override
    public void onSignatureNotFound() {
        Log.i(LOG_TAG, "showFileWasDeletedError");
        String fileName = entity.getName();
        MXAlertDialog.showAlert(
                this.getContext(),
                this.getString(R.string.file_has_deleted, fileName),
                R.string.OK,
                new MXAlertDialog.AlertListener() {
                    @Override
                    public void onPositiveClick() {
                    }
                }
        );
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // The same condition is checked again in onResume, so the toolbar stays hidden whenever
        // showBaseInfo() is false.
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initExtraViews() {

    }

    /**
     * args is the fragment's own arguments Bundle, so removing "binderId" and replacing the real
     * signees change this fragment's arguments too.
     */
    @Override
    public void onItemAction(EntityBase object) {
        Bundle args = getArguments();
        args.remove("binderId");

        final List<BinderSigneeVO> signees = new ArrayList<>();
        // When realSignees is null or empty an empty list is still stored, overwriting any earlier
        // value under that key.
        if (realSignees != null && !realSignees.isEmpty()) {
            for (SignatureRequest signee : realSignees) {
                BinderSigneeVO vo = new BinderSigneeVO();
                vo.copyFrom(signee);
                signees.add(vo);
            }
        }
        args.putParcelable("workflow_esign_real_signees", Parcels.wrap(signees));
        // With hasEntity() the presenter's loaded sign info and signed file are opened. Otherwise
        // binder and entity are needed, and nothing opens if either is null.
        if (hasEntity()) {
            BinderNavigator.openEntity(requireContext(), presenter.getSignInfo(), presenter.getSignedFile(), false, false, args);
        } else if (binder != null && entity != null) {
            BinderNavigator.openEntity(requireContext(), binder, entity, false, false, args);
        }
    }

    @Override
    protected boolean isAddButtonEnabled() {
        // No add button while hasEntity() is true. Otherwise the base class's canAddFile()
        // decides.
        if (hasEntity()) {
            return false;
        }
        return canAddFile();
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public void showGenericError() {
        Log.i(LOG_TAG, "showGenericError");
        Toast.makeText(this.getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }


    @Override
    public void refreshView() {
        // flowHelper can still be null here. The menu rebuild below does not depend on it.
        if (flowHelper != null) {
            flowHelper.bindData();
        }
        if (shouldInvalidateMenu()) {
            getHostActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void showSignatureFile(SignatureFile signatureFile) {
        if (flowHelper != null) {
            // The file is set first so the attachment and step updates that follow read the new
            // one.
            flowHelper.setSignFile(signatureFile);
            flowHelper.updateAttachments();
            flowHelper.updateSteps();
        }
    }

    @Override
    protected void onFeedMenuItemExtra(MenuItem item, DecoratedFeed decoratedFeed) {
        if (decoratedFeed == null) {
            return;
        }
        // Only item 1033 is handled here: it deletes the signature attachment of the tapped feed.
        // A null decoratedFeed or any other id does nothing.
        switch (item.getItemId()) {
            case 1033:
                if (presenter != null) {
                    presenter.deleteESignAttachment(decoratedFeed.getFeed().getSignatureAttachment());
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 125 carries a decline reason under "KEY_DECLINE_REASON" and is acted on only
        // with RESULT_OK, so a cancelled result does nothing. Every other request code goes to the
        // base class.
        if (requestCode == 125) {
            if (resultCode == Activity.RESULT_OK) {
                String reason = data.getStringExtra("KEY_DECLINE_REASON");
                if (presenter != null) {
                    presenter.declineSign(reason);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; onSubscribeEvent receives the posted
        // ItemPayload events.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        new IntentFilter("action_kill_activity");

        String binderId = null;
        // Without a "BinderFileVO" argument entity stays as the base class left it, and that value
        // is what setSignatureFile receives at the end.
        if (super.getArguments().containsKey("BinderFileVO")) {
            BinderFileVO signFileVO = Parcels.unwrap(super.getArguments().getParcelable("BinderFileVO"));
            entity = signFileVO.toSignatureFile();
        }
        if (super.getArguments().containsKey("workflow_step_position")) {
            stepPosition = getArguments().getInt("workflow_step_position", -1);
        }
        if (super.getArguments().containsKey("binderId")) {
            binderId = super.getArguments().getString("binderId");
        }
        // The file picker, chat controller lookup and presenter binder id are set up only for a
        // non-empty "binderId" argument. chatConfig is read only when a controller was registered
        // under that id.
        if (!TextUtils.isEmpty(binderId)) {
            attachmentHelper = new FlowFilePicker(this, mPermissionHelper, this, this);
            attachmentHelper.setBinderId(binderId);
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
            presenter.setBinderId(binderId);
        }
        if (super.getArguments() != null) {
            workflowPreviewType = super.getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence");
        // Runs last so the presenter gets the entity unwrapped above.
        presenter.setSignatureFile(entity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A workflow step on the entity marks the workflow as started and drives every branch
        // below.
        boolean workflowStarted = entity.getWorkflowStep() != null;
        // Edit content needs the entity to allow content edits and the user to edit the binder. On
        // top of that, either the org must enable content editing or the workflow must already be
        // started.
        if (WorkflowUtil.canEditContent(entity)
                && super.canEditBinder()
                && (SessionManager.getInstance().getOrgConfig().isContentEditEnabled() || workflowStarted)) {
            menu.add(0, 1034, 0, R.string.edit_content);
        }
        if (workflowStarted) {
            // From a tag, a started step offers only View in Timeline. Otherwise Add Step After
            // and Remove Step each need WorkflowUtil's approval and edit rights.
            if (isStartedFromTag()) {
                menu.add(0, 1023, 0, R.string.View_in_Timeline);
            } else {
                if (WorkflowUtil.canAddStepAfter(entity.getWorkflowStep()) && super.canEditBinder()) {
                    menu.add(0, 1036, 0, R.string.Add_Step_After);
                }
                if (WorkflowUtil.canRemoveStep(entity.getWorkflowStep()) && super.canEditBinder()) {
                    menu.add(0, 1035, 0, R.string.Remove_Step);
                }
            }
        } else {

            if (isStartedFromTag()) {
                if (canPinToConversation()) {
                    // An empty pin id means the file is not pinned, so the label offers pinning.
                    // The tag path uses the "to/from Conversation" wording.
                    menu.add(0, 1026, 0, getString(TextUtils.isEmpty(entity.getPinId()) ? R.string.Pin_to_Conversation : R.string.Unpin_from_Conversation));
                }
                menu.add(0, 1023, 0, R.string.View_in_Timeline);
            } else {
                if (canPinToConversation()) {
                    menu.add(0, 1026, 0, getString(TextUtils.isEmpty(entity.getPinId()) ? R.string.Pin : R.string.Unpin));
                }
                final ChatPermissions permissions = new ChatPermissions(binder, presenter.getCurrentUser());
                // Delete appears only for an editable signature when the chat permissions allow
                // moving items. The span colours its whole title red.
                if (EntityFileUtil.isEditableSignature(entity) && permissions.canMoveItems()) {
                    MenuItem removeItem = menu.add(0, 1002, 0, R.string.Delete);
                    SpannableString spanString = new SpannableString(removeItem.getTitle());
                    int red = ContextCompat.getColor(getContext(), R.color.mxRed);
                    spanString.setSpan(new ForegroundColorSpan(red), 0, spanString.length(), 0);
                    removeItem.setTitle(spanString);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id switch is a plain dispatch; the base class's onOptionsItemSelected is called
        // after it for every item.
        switch (item.getItemId()) {
            case 1002:
                confirmDeleteSignature();
                break;
            case 1023:
                MepClient.openChat(entity.getObjectId(), feedSequence, null);
                break;
            case 1034:
                // With hasEntity() the entity id is stored as "mock_signature_id" in the
                // fragment's own arguments, and the edit screen opens with the
                // "workflow_binder_id" argument. Otherwise a confirmation dialog comes first.
                if (hasEntity()) {
                    getArguments().putString("mock_signature_id", entity.getId());
                    requireContext().startActivity(
                            ESignActivity.newEditIntent(requireContext(), getArguments().getString("workflow_binder_id"), presenter.getSignedFile(), 4, getArguments())
                    );
                } else {
                    showEditConfirmDialog();
                }
                break;
            case 1036: {
                // A flow at the step limit shows the step limit alert instead of opening the new step
                // screen.
                if (WorkflowUtil.isStepLimitReached(getBinderInfo())) {
                    BinderActionUtil.showStepLimitReachedAlert(requireContext(), getBinderInfo().getFlowId(), 200, null);
                    break;
                }
                Intent createIntent = NewFlowStepActivity.Companion.createIntent(requireContext(), entity.getWorkflowStep());
                startActivity(createIntent);
                break;
            }
            case 1035:
                // Passes the position computed in onViewCreated, which may be -1 when no step
                // index was found.
                showForwardDialog(stepPosition, entity.getWorkflowStep());
                break;
            case 1026:
                // Same test as the menu label: an empty pin id pins the file, a non-empty one
                // unpins it.
                boolean isPin = TextUtils.isEmpty(entity.getPinId());
                presenter.setPinned("signature", entity.getId(), isPin);
                break;
            case 1027: {
                // The due date can only be changed while the file is not finished.
                if (!entity.isFinished()) {
                    showDatePicker(entity.getDueDate());
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(View.GONE);
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ItemPayload event) {
        // Events 229, 228 and 230 show their snackbar on the toolbar's root view, and are skipped
        // when there is no toolbar.
        switch (event.getType()) {
            case 229:
                Log.d(LOG_TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED");
                if (toolbar != null) {
                    SnackbarUtil.showResourceSnackbar(toolbar.getRootView(), R.string.action_updated, Snackbar.LENGTH_SHORT);
                }
                break;
            case 228:
                Log.d(LOG_TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED");
                if (toolbar != null) {
                    SnackbarUtil.showResourceSnackbar(toolbar.getRootView(), R.string.step_added, Snackbar.LENGTH_SHORT);
                }
                break;
            case 230:
                Log.d(LOG_TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED");
                if (toolbar != null) {
                    SnackbarUtil.showResourceSnackbar(toolbar.getRootView(), R.string.step_edited, Snackbar.LENGTH_SHORT);
                }
                break;
            // Runs only when real signees were supplied. A new SignatureFile carrying only the
            // stored item and binder ids is built, and realSignees is replaced by its signees
            // before the step list is redrawn.
            case 221:
                // Reload the signees of the mock file so the list shows their current state
                if (realSignees != null && realSignees.size() > 0) {
                    final SignatureFile mockFile = new SignatureFile();
                    mockFile.setId(signeeState.itemId);
                    mockFile.setObjectId(signeeState.binderId);
                    // Sign info is reloaded only if this freshly built file reports a workflow
                    // step.
                    if (mockFile.getWorkflowStep() != null) {
                        String mockTempBinderViewToken = mockFile.getWorkflowStep().getViewToken();
                        presenter.loadSignInfo(mockTempBinderViewToken);
                    }
                    realSignees = mockFile.getSignees();
                    ((SignStepViewHolder) flowHelper).setRealSignees(realSignees);
                    flowHelper.updateSteps();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isToolbarVisible()) {
            toolbar = view.findViewById(R.id.toolbar_flow_detail);
            toolbar.setTitleTextColor(MaterialColors.getColor(toolbar, R.attr.colorOnSurface));
            toolbar.setSubtitleTextColor(MaterialColors.getColor(toolbar, R.attr.colorOnSurface));
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
            FragmentActivity activity = this.getHostActivity();
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity compatActivity = (AppCompatActivity) activity;
                compatActivity.setSupportActionBar(toolbar);

                final ActionBar actionBar = compatActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);

                    // Computed here only when no "workflow_step_position" argument supplied one.
                    if (stepPosition == -1) {
                        stepPosition = WorkflowUtil.getStepIndex(binder, entity);
                    }
                    // Title selection, for example: position -1 shows the creator's name and
                    // creation time; position 0 with type 102 shows "Step Details"; position 2
                    // with type 102 formats "Step_Details_Step_pos" with 2; any other type uses
                    // the "Step preview" strings.
                    if (stepPosition == -1) {
                        if (entity != null) {
                            BoardUser creator = entity.getCreator();
                            long time = entity.getCreatedTime();
                            actionBar.setTitle(UserNameUtil.getGroupName(creator));
                            actionBar.setSubtitle(DateTimeUtils.formatDateOrTime(time));
                        }
                    } else {
                        if (workflowPreviewType == 102) {
                            if (stepPosition == 0) {
                                actionBar.setTitle(getString(R.string.Step_Details));
                            } else {
                                actionBar.setTitle(getString(R.string.Step_Details_Step_pos, stepPosition));
                            }
                        } else {
                            if (stepPosition == 0) {
                                actionBar.setTitle(getString(R.string.Step_preview));
                            } else {
                                actionBar.setTitle(getString(R.string.Step_preview_Step_pos, stepPosition));
                            }
                        }
                    }
                }
                // Reached only when the host is an AppCompatActivity, so other hosts get no
                // options menu from this fragment.
                this.setHasOptionsMenu(true);
            }
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
            toolbar.setNavigationOnClickListener(this::onNavigationClick);

            // Children 1 and 2 of the toolbar are looked up by index. Each may be absent, which
            // the null checks allow.
            View offlineView = toolbar.getChildAt(1);
            if (offlineView != null) {
                offlineView.setOnClickListener(this::onSignatureMenuClick);
            }

            View progressView = toolbar.getChildAt(2);
            if (progressView != null) {
                progressView.setOnClickListener(this::onSignatureEditClick);
            }
        }

        if (attachmentHelper != null) {
            attachmentHelper.restoreFileSelector(this.getChildFragmentManager());
        }
        if (entity != null) {
            if (flowHelper != null) {
                // The item is pushed to the flow helper here only when hasEntity() is true. In
                // that case sign info is loaded with the temp binder view token from the arguments
                // after the view refresh.
                if (hasEntity()) {
                    flowHelper.setItem(entity);
                }
            }
        }
        refreshView();
        if (hasEntity()) {
            String mockTempBinderViewToken = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.loadSignInfo(mockTempBinderViewToken);
        }
    }

    /**
     * Opens the creator's profile only for a non-step view (position -1). onSignatureEditClick
     * below behaves the same way.
     */
    private void onSignatureMenuClick(View view) {
        if (entity == null) {
            return;
        }
        if (stepPosition == -1) {
            openUserProfile(entity.getCreator());
        }
    }

    private void onSignatureEditClick(View view) {
        if (entity == null) {
            return;
        }
        if (stepPosition == -1) {
            openUserProfile(entity.getCreator());
        }
    }

    @Override
    public void showSignatureFileDetails(SignatureFile signatureFile) {
        // Replaces the entity with the loaded file. A missing binder is built from the file's
        // object id so the later canEditBinder and menu checks have one.
        entity = signatureFile;
        if (binder == null) {
            binder = new Binder2();
            binder.setObjectId(signatureFile.getObjectId());
        }
        if (flowHelper != null) {
            flowHelper.setItem(entity);
            flowHelper.setEnabled(canEditBinder());
            flowHelper.setActivity(getHostActivity());
        }
        // Runs after the helper has the new item, so the menu rebuild and sign info reload see it.
        notifyEntityUpdated();
        updateInputBoxVisibility();

        if (canEditBinder() && showKeyboard()) {
            // The keyboard is shown 1000 ms later, and only when the user can edit and
            // showKeyboard() asks for it.
            handler.postDelayed(this::refreshDelayed, (long) 1000);
        }

        // Kept last because initSignees reads entity.getId() and entity.getObjectId() from the
        // file just set.
        initSignees();
    }

    @Override
    protected void updateInputBoxVisibility() {
        super.updateInputBoxVisibility();
        if (inputBoxLayout != null) {
            // The input box is shown only to users who can edit the binder and only when
            // hasEntity() is false.
            inputBoxLayout.setVisibility(canEditBinder() && !hasEntity() ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshDelayed() {
        showInputKeyboard(true);
    }

    private void onNavigationClick(View view) {
        onClose();
    }

    private void showEditConfirmDialog() {
        // Wording depends on the binder type. Cancel has a null listener, so it only dismisses the
        // dialog; the positive button opens the editor through startEditFromDialog.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(binder.isStandardType() ? R.string.Step_in_progress : R.string.Action_in_progress)
                .setMessage(R.string.This_action_has_already_started_and_the_assignee_can_review_and_act_on_the_step_while_you_are_editing_Any_already_completed_progress_will_be_lost)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(binder.isStandardType() ? R.string.Edit_step : R.string.Edit, this::startEditFromDialog)
                .show();
    }

    private void startEditFromDialog(DialogInterface dialog, int which) {
        requireContext().startActivity(ESignActivity.newIntentWithOrg(requireContext(), entity.getObjectId(), entity, null, null, 4, true, null));
    }

    /**
     * Receives the contact picker outcome for the signee held in fragment.signeeState, then asks
     * the presenter to perform the reassignment.
     */
    class ReassignCallback implements Callback<String> {

        final SignatureDetailFragment fragment;

        ReassignCallback(SignatureDetailFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Error 120 shows the max participants dialog with no retry. Any other error offers a
            // retry, marked offline when the code is 3000.
            if (errorCode == 120) {
                UserCapUtil.showMaxParticipantsDialog(fragment.requireActivity());
                return;
            }
            showRetryDialog(errorCode == 3000);
        }

        private void onRetryClick(DialogInterface dialog, int which) {
            // Retries from the start by relaunching the picker for the same signee, which is why
            // signeeState is not cleared on error.
            fragment.onItemSelected(fragment.signeeState.selectedSignee);
        }

        final void showRetryDialog(boolean offline) {
            UiUtils.showErrorDialog(fragment.requireActivity(), offline, this::onRetryClick, null);
        }

        /**
         * The binderId argument is the picker's result, while signeeState.binderId is the binder
         * the step lives in. A null signeeState.signee passes a null user id.
         */
        @Override
        public void onCompleted(String binderId) {
            // The presenter receives the stored binder and item ids, the real signee, the resolved
            // user id and the picker's binder id. Completion goes to ReassignedCallback.
            BoardUser signee = fragment.signeeState.signee;
            fragment.presenter.sign(fragment.signeeState.binderId, fragment.signeeState.itemId, fragment.signeeState.selectedSignee, signee == null ? null : signee.getUserId(), binderId, new ReassignedCallback(this));
        }

        /**
         * Finishes the reassignment begun by ReassignCallback and reuses its fragment and retry
         * dialog.
         */
        class ReassignedCallback implements Callback<Void> {

            final ReassignCallback callback;

            ReassignedCallback(ReassignCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onCompleted(Void successful) {
                // Clearing both fields makes a later picker result be ignored by onReassignResult
                // until another signee is chosen.
                callback.fragment.signeeState.selectedSignee = null;
                callback.fragment.signeeState.signee = null;
                SnackbarUtil.showResourceSnackbar(callback.fragment.mRootView, R.string.Reassigned, Snackbar.LENGTH_SHORT);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // State is kept here, so the retry button can rerun onItemSelected with the same
                // signee.
                callback.showRetryDialog(errorCode == 3000);
            }
        }
    }
}
