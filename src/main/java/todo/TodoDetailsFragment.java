package todo;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.flow.step.NewFlowStepActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.binder.files.AbsFlowDetailsFragment;
import app.binder.files.FlowFilePicker;
import app.forward.ForwardBinderFragment;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import config.AppConfig;
import app.binder.model.BoardUser;
import app.ui.datetime.DateTimePicker;
import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.ClipboardUtil;
import app.util.DateTimeUtils;
import app.util.SnackbarUtil;
import app.util.UserCapUtil;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;
import app.board.SessionManager;
import chat.feed.DecoratedFeed;

import java.util.ArrayList;
import java.util.List;

public class TodoDetailsFragment extends AbsFlowDetailsFragment<
        TodoDetailPresenter, TaskEntity, TodoFlowViewHolder> implements TodoView
{
    private static final String TAG = "TodoDetailsFragment";

    /**
     * -1 means the step position is not known. It is set from the "workflow_step_position"
     * argument, or computed in onViewCreated. If it is still -1 after that, the item is treated as
     * a plain to-do: the title shows the creator, and clicking the title opens their profile.
     */
    private int workflowStepPosition = -1;

    /**
     * Read in onCreate, defaulting to 102. Only 102 gives the "Step Details" titles and allows the
     * edit-content, reminder and reopen menu items.
     */
    private int workflowPreviewType;

    /**
     * Read from "feed_sequence", defaulting to 0. It is passed to openChat by the View in Timeline
     * item (1023).
     */
    private long feedSequence;

    /**
     * Registered in a field initializer so that registration happens before onCreate. The Activity
     * Result API requires this before the fragment starts. Results go to handleActivityResult.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::handleActivityResult);

    /**
     * Finishes the host activity when the local broadcast arrives. Its lifetime matches the
     * fragment: it is registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    public TodoDetailsFragment() {
    }

    /**
     * True only when "arg_start_from_tag" is 4. onCreate treats both 1 and 4 as opened from the
     * to-do list, but only 4 counts here. A value of 4 cuts the step menu down to View in
     * Timeline, uses the Conversation wording for pin titles, and hides Delete.
     */
    private boolean isStartedFromFlow(){
        return  super.getArguments().containsKey("arg_start_from_tag")
                && super.getArguments().getInt("arg_start_from_tag") == 4;
    }

    /**
     * Reached from menu item 1002. A null or already deleted entity does nothing. A completed
     * to-do only shows the unable-to-delete notice. Otherwise a confirm dialog names the to-do,
     * and its positive button runs onDeleteConfirmed.
     */
    private void clickDelete() {
        if (entity != null){
            if(entity.isDeleted()){
                return;
            }
            if(entity.isCompleted()){
                BinderActionUtil.showUnableToDelete(requireContext(), getString(R.string.To_Do_));
            } else {
                BinderActionUtil.showDeleteConfirm(requireContext(), entity.getName(), this::onDeleteConfirmed);
            }
        }
    }

    /**
     * Repeats the checks from clickDelete because setTodo can replace entity while the dialog is
     * showing.
     */
    private void onDeleteConfirmed(DialogInterface dialogInterface, int i){
        if (entity != null){
            if(entity.isDeleted()){
                return;
            }
            if(entity.isCompleted()){
                BinderActionUtil.showUnableToDelete(requireContext(), getString(R.string.To_Do_));
            } else {
                // deleteTodo takes no argument, so the presenter deletes the object it was given
                // through setBaseObject.
                if (presenter != null) {
                    presenter.deleteTodo();
                }
            }

        }
    }

    /**
     * Reached from menu item 1004 and passes false. clickMove passes true for the same presenter
     * call.
     */
    private void clickCopyTo() {
        Log.i(TAG, "clickOnCopyTo");
        if (presenter != null){
            presenter.copyOrMoveTo(false);
        }
    }
    /**
     * Mapped to menu item 1008 in onOptionsItemSelected.
     */
    private void clickMove() {
        Log.i(TAG, "clickOnMove");
        if (presenter != null) {
            presenter.copyOrMoveTo(true);
        }
    }

    /**
     * The menu items depend on entity, so the menu is rebuilt on every update. For a fetched step
     * entity the detail is reloaded with the step's binder view token.
     */
    @Override
    public void notifyEntityUpdated() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = ", entity);
        super.notifyEntityUpdated();
        requireActivity().invalidateOptionsMenu();
        // Only a to-do that belongs to a workflow step reaches loadTodoDetail. Plain to-dos stop
        // after the menu refresh.
        if (hasEntity()) {
            presenter.loadTodoDetail(entity.getWorkflowStep().getViewToken());
        }
    }

    @Override
    public void showLoading() {
        // Only the menu is refreshed here. The null check covers a fragment that is no longer
        // attached to an activity.
        if (getHostActivity() != null) {
            // updateView menu
            getHostActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void showAttachments(List<TodoEntity> attachments) {
        // Passes the attachment list straight to the view holder. Nothing is stored in this
        // fragment.
        if (flowHelper != null) {
            flowHelper.bindAttachments(attachments);
        }
    }

    @Override
    public void onFlowStepAdded() {
        if (mRootView != null){
            SnackbarUtil.showResourceSnackbar(mRootView, R.string.step_added, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onFlowStepEdited() {
        if (mRootView != null){
            SnackbarUtil.showResourceSnackbar(mRootView, R.string.step_edited, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void onRegularObjectEdited() {
        if (mRootView != null){
            SnackbarUtil.showResourceSnackbar(mRootView, R.string.action_updated, Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Handles the extra feed context-menu ids. 1013 deletes the attachment the feed refers to.
     * 1021 starts editing the comment. 1020 copies the comment's title text to the clipboard. 1022
     * deletes a reply. A null feed and any other id are ignored.
     */
    @Override
    protected void onFeedMenuItemExtra(MenuItem menuItem, DecoratedFeed decoratedFeed) {
        if (decoratedFeed == null) {
            return;
        }

        BinderMessage binderMessage = decoratedFeed.getFeed().getTodoComment();
        switch (menuItem.getItemId()) {
            case 1013:
                deleteAttachment(decoratedFeed.getFeed().getTodoReference());
                break;
            case 1021: {

                // save reference comment view
                selectedFeed = decoratedFeed.getFeed();
                editingFeed = binderMessage;
                editMode = 5;
                enterEditMode();
                break;
            }
            case 1020: {
                String text = BinderUtil.getTitle(binderMessage);
                ClipboardUtil.copyToClipboard(getHostActivity(), text);
                break;
            }
            case 1022:
                // When the enable_show_delete_message config flag is on, a confirmation dialog
                // comes first. Otherwise deleteFeed calls presenter.deleteComment right away.
                if (AppConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(decoratedFeed.getFeed());
                }else{
                    deleteFeed(decoratedFeed.getFeed());
                }
                break;

        }
    }

    /**
     * Adds no entries of its own. Feed actions are handled in onFeedMenuItemExtra.
     */
    @Override
    protected void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void closeView() {
        Log.i(TAG, "closeView");
        super.onClose();
    }

    @Override
    public void refreshAttachments() {
        Log.i(TAG, "updateUI");
        if (flowHelper != null) {
            // Rebinds the whole item from entity, not only its attachments, so any field changed
            // on entity shows as well.
            flowHelper.bindTodoItem(entity);
        }
    }

    @Override
    public void showDueDate(long reminderDate) {
        // Besides binding the reminder, the menu is rebuilt so that item 1031 switches between
        // Edit Reminder and Remind Me. The label depends on whether reminderTime is above 0.
        Log.i(TAG, "setReminderDate: time={}", reminderDate);
        if (flowHelper != null) {
            flowHelper.bindReminder(reminderDate);
        }
        // updateView the menu
        FragmentActivity fragmentActivity = getHostActivity();
        // No null check here, so the fragment must be attached when the presenter calls this.
        fragmentActivity.invalidateOptionsMenu();
    }

    /**
     * The order here matters. entity is taken from the BinderTodoVO argument before anything reads it.
     * The file picker and chat controller are set up only when entity exists. presenter.setTodo
     * receives entity even when it is null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("action_kill_activity");
        // Registered here and unregistered in onDestroy, so broadcasts reach this fragment only
        // while it exists.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killActivityReceiver, intentFilter);

        // getArguments() is dereferenced without a check here and in the next lines, so arguments
        // must be set before onCreate.
        if (super.getArguments().containsKey("BinderTodoVO")) {
            BinderTodoVO binderTodoVO = Parcels.unwrap(super.getArguments().getParcelable("BinderTodoVO"));
            // entity must be set here for anything below it to run. Without "BinderTodoVO" it
            // stays as the base left it.
            entity = binderTodoVO.toBinderTodo();
        }
        if (super.getArguments().containsKey("workflow_step_position")) {
            workflowStepPosition = getArguments().getInt("workflow_step_position", -1);
        }

        if (entity != null) {
            // The picker is scoped to entity's binder through setBinderId. It exists only when
            // entity exists, and onViewCreated checks for null before using it.
            attachmentHelper = new FlowFilePicker(this, mPermissionHelper, this, this);
            attachmentHelper.setBinderId(entity.getBinderId());
            // The chat controller is looked up by binder id and the "ChatController" key.
            // chatConfig is copied only when one is found.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(entity.getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
        if (super.getArguments() != null) {
            workflowPreviewType = super.getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence", 0);
        presenter.setBaseObject(entity);

        if (super.getArguments().containsKey("arg_start_from_tag")) {
            int nSubTag = super.getArguments().getInt("arg_start_from_tag");
            // Tags 1 and 4 both mark the screen as opened from the to-do list. Any other tag
            // passes false. Without the argument, setFromMyTodoList is not called.
            presenter.setFromMyTodoList(nSubTag == 1 ||
                    nSubTag == 4);// start from todo list.
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killActivityReceiver);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_flow_detail);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        FragmentActivity fragmentActivity = getHostActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            // Making the toolbar the support action bar is what lets the options menu below appear
            // on it.
            appCompatActivity.setSupportActionBar(toolbar);

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // When no position came in the arguments, it is computed from binder and entity.
                // -1 means entity is not a step of that binder.
                if (workflowStepPosition == -1) {
                    workflowStepPosition = WorkflowUtil.getStepIndex(binder, entity);
                }
                if (workflowStepPosition != -1) {
                    // Example: with preview type 102 and position 3, the title is
                    // Step_Details_Step_pos formatted with 3, and position 0 gives plain
                    // Step_Details. Any other preview type gives the Step_preview variants.
                    if (workflowPreviewType == 102) {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(R.string.Step_Details));
                        } else {
                            actionBar.setTitle(getString(R.string.Step_Details_Step_pos, workflowStepPosition));
                        }
                    } else {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(R.string.Step_preview));
                        } else {
                            actionBar.setTitle(getString(R.string.Step_preview_Step_pos, workflowStepPosition));
                        }
                    }
                } else {
                    // A plain to-do shows the creator's group name as the title and the formatted
                    // creation time as the subtitle. entity must be non-null on this path.
                    BoardUser boardUser = entity.getCreator();
                    long timestamp = entity.getCreatedTime();
                    String title = UserNameUtil.getGroupName(boardUser);
                    actionBar.setTitle(title);
                    actionBar.setSubtitle(DateTimeUtils.formatDateOrTime(timestamp));
                }
            }
            // The menu is turned on only when the host is an AppCompatActivity. Otherwise
            // onCreateOptionsMenu is not requested.
            setHasOptionsMenu(true);
        }

        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // The toolbar children at indexes 1 and 2 get click handlers. Both handlers open the
        // creator's profile only when workflowStepPosition is -1.
        View titleView = toolbar.getChildAt(1);
        if (titleView != null) {
            titleView.setOnClickListener(this::onToolbarFirstChildClick);
        }
        View subTitleView = toolbar.getChildAt(2);
        if (subTitleView != null) {
            subTitleView.setOnClickListener(this::onToolbarSecondChildClick);
        }
        if (attachmentHelper != null) {
            // The picker exists only when onCreate found an entity. It is handed the child
            // fragment manager.
            attachmentHelper.restoreFileSelector(getChildFragmentManager());
        }
        // Only a step entity is bound here. A plain to-do reaches the view holder through setTodo.
        if (entity != null && flowHelper != null) {
            if(hasEntity()){
                flowHelper.setItem(entity);
            }
        }
        if(hasEntity()){
            Bundle bundle = getArguments();
            // getString returns null when "workflow_step_temp_binder_view_token" is absent, and
            // that null is passed on to loadTodoDetail.
            String tempBinderViewToken = bundle.getString("workflow_step_temp_binder_view_token");
            presenter.loadTodoDetail(tempBinderViewToken);
        }
    }

    /**
     * entity is read without a null check, so it must be set before the menu is built. Step items get
     * edit content (1034), plus add-after (1036) and remove (1035) unless opened from a flow,
     * where only "View in Timeline" is added. Other items build the regular to-do menu below.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        boolean workFlowStep = false;
        boolean myself = false;
        if (entity.getWorkflowStep() != null) {
            workFlowStep = true;
        }
        if (entity.getCreator() != null) {
            myself = entity.getCreator().isMyself();
        }
        if (workFlowStep) {
            if (WorkflowUtil.canEditContent(entity) && canEditBinder()) {
                menu.add(Menu.NONE, 1034, Menu.NONE, R.string.edit_content);
            }
            if(!isStartedFromFlow()) {
                if (WorkflowUtil.canAddStepAfter(entity.getWorkflowStep()) && canEditBinder()) {
                    menu.add(Menu.NONE, 1036, Menu.NONE, R.string.Add_Step_After);
                }
                if (WorkflowUtil.canRemoveStep(entity.getWorkflowStep()) && canEditBinder()) {
                    menu.add(Menu.NONE, 1035, Menu.NONE, R.string.Remove_Step);
                }
            }else{
                menu.add(Menu.NONE, 1023, Menu.NONE, R.string.View_in_Timeline);
            }
        } else {
            boolean bAddedEditContent = false;
            // Edit content (1030) needs preview type 102 and canEditFeeds.
            if (workflowPreviewType == 102 && canEditFeeds()) {
                bAddedEditContent = true;
                menu.add(Menu.NONE, 1030, Menu.NONE, R.string.edit_content);
            }
            // canEditRemind2 differs from canEditFeeds only by skipping the internal-user lock.
            // Since 1031 needs edit content not to have been added, it appears only when the item
            // is locked by internal users.
            if (workflowPreviewType == 102 && canEditRemind2() && !bAddedEditContent) {
                if (entity.getReminderTime() > 0) {
                    menu.add(Menu.NONE, 1031, Menu.NONE, R.string.Edit_Reminder);
                }else{
                    menu.add(Menu.NONE, 1031, Menu.NONE, R.string.Remind_Me);
                }
            }
            // Reopen (1029) is offered only for a completed to-do in preview type 102, when the
            // binder is editable and not locked by internal users.
            if (workflowPreviewType == 102 &&
                    entity != null && entity.isCompleted()
                    && canEditBinder()
                    && !isLockedByInternalUsers()) {
                menu.add(Menu.NONE, 1029, Menu.NONE, R.string.Reopen);
            }
            boolean isChatEnable = true;
            // Chat counts as enabled when no chat manager exists. Only a present manager can turn
            // Copy to off.
            if(SessionManager.getInstance().getChatManager() != null){
                isChatEnable = SessionManager.getInstance().getChatManager().isChatEnabled();
            }
            if (isChatEnable && entity != null && !entity.isCompleted()) {
                menu.add(Menu.NONE, 1004, Menu.NONE, R.string.Copy_to);
            }
            // When opened from a flow, the pin item uses the Conversation wording and View in
            // Timeline is added. Otherwise the pin item uses the short Pin or Unpin label.
            if (isStartedFromFlow()) {
                if (canPin()) {
                    String title;
                    if (TextUtils.isEmpty(entity.getPin())) {
                        title = getString(R.string.Pin_to_Conversation);
                    } else {
                        title = getString(R.string.Unpin_from_Conversation);
                    }
                    menu.add(Menu.NONE, 1026, Menu.NONE, title);
                }
                menu.add(Menu.NONE, 1023, Menu.NONE, R.string.View_in_Timeline);
            } else {
                if (canPin()) {
                    String title;
                    if (TextUtils.isEmpty(entity.getPin())) {
                        title = getString(R.string.Pin);
                    } else {
                        title = getString(R.string.Unpin);
                    }
                    menu.add(Menu.NONE, 1026, Menu.NONE, title);
                }
            }
            if (!isStartedFromFlow() && canEditFeeds()) {
                // Delete needs binder admin rights, or an editable editor type of 0. The item's
                // title is then wrapped in a span that colors it red.
                if (ProfileInteractorImpl.getInstance().getBinderInfo().isBinderAdmin() || entity.getEditableEditorType() == 0) {
                    MenuItem item = menu.add(Menu.NONE, 1002, Menu.NONE, R.string.Delete);
                    SpannableString s = new SpannableString(item.getTitle());
                    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mxRed)), 0, s.length(), 0);
                    item.setTitle(s);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1002:
                clickDelete();
                break;
            case 1004:
                clickCopyTo();
                break;
            case 1008:
                clickMove();
                break;
            case 1031:
                // A completed to-do ignores the reminder item. The picked time goes to
                // setRemindDate and then to the presenter.
                if (!entity.isCompleted()) {
                    DateTimePicker.showReminderPicker(getContext(), this, entity.getReminderTime(),
                            "REMIND_DATE_PICKER", this, this::setRemindDate);
                }
                break;
            case 1026:
                // An empty pin means the to-do is not pinned yet, so true asks for pinning. A
                // non-empty pin gives false and unpins.
                boolean pinned = TextUtils.isEmpty(entity.getPin());
                presenter.setPinned("todo", entity.getId(), pinned);
                break;
            case 1027:
                if (!entity.isCompleted()) {
                    showDatePicker(entity.getDueDate());
                }
                break;
            case 1029:
                // Passing false moves a completed to-do back to open. This is the Reopen item.
                onCompleteTodo(false);
                break;
            case 1030:
                showEditConfirmDialog();
                break;
            case 1023:
                // Opens the conversation for entity's binder at feedSequence. This is the only use
                // of that field.
                MepClient.openChat(entity.getBinderId(), feedSequence, null);
                break;
            case 1034:
                // A step entity opens the edit screen directly, with the step's object id.
                // Otherwise the user must first confirm in showEditConfirmDialog.
                if(hasEntity()){
                    Log.d(TAG, "MENU_ID_EDIT_CONTENT: editing mocked to-do: {}...", entity);
                    startActivity(NewActionActivity.createTodoEditIntent(requireContext(),
                            entity.getWorkflowStep().getObjectId(), entity, workflowStepPosition));
                }else{
                    Log.d(TAG, "MENU_ID_EDIT_CONTENT: editing to-do base object...");
                    showEditConfirmDialog();
                }
                break;
            case 1036:
                // A flow at the step limit cannot take a new step, so the limit alert is shown instead of
                // opening NewFlowStepActivity.
                if (WorkflowUtil.isStepLimitReached(getBinderInfo())) {
                    BinderActionUtil.showStepLimitReachedAlert(requireContext(), getBinderInfo().getFlowId(), 200, null);
                } else {
                    startActivity(NewFlowStepActivity.newIntent(requireContext(), entity.getWorkflowStep()));
                }
                break;
            case 1035:
                // Removing a step goes through showForwardDialog, with the step's position and its
                // workflow step.
                showForwardDialog(workflowStepPosition, entity.getWorkflowStep());
                break;

        }
        // super is called for every item, including ones handled above, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getBinderId() {
        // Returns "" when entity is null.
        return entity != null ? entity.getBinderId() : "";
    }

    @Override
    protected boolean canEditFeeds() {
        // A step entity is never editable from this screen. Otherwise it must be present, not
        // completed, in an editable binder and not locked by internal users.
        boolean b = hasEntity();
        if(b){
            return false;
        }
        Log.d(TAG, "canEdit() binderTodo={}, isCompleted={}", entity, entity != null && entity.isCompleted());
        return entity != null && !entity.isCompleted() && canEditBinder() && !isLockedByInternalUsers();
    }

    /**
     * Same as canEditFeeds except that the internal-user lock is not checked.
     */
    protected boolean canEditRemind2(){
        boolean b = hasEntity();
        if(b){
            return false;
        }
        Log.d(TAG, "canEditRemind() binderTodo={}, isCompleted={}", entity, entity != null && entity.isCompleted());
        return entity != null && !entity.isCompleted() && canEditBinder();
    }

    @Override
    protected boolean isAddButtonEnabled() {
        // A step entity never shows the add button. Other items follow canAddFile.
        if(hasEntity()){
            return false;
        }
        return canAddFile();
    }

    /**
     * A fetched step entity: the to-do must also belong to a workflow step (a plain to-do has none).
     */
    @Override
    public boolean hasEntity() {
        return super.hasEntity() && entity.getWorkflowStep() != null;
    }

    @Override
    protected TodoDetailPresenter createPresenter() {
        return new TodoDetailPresenter();
    }

    @Override
    protected TodoFlowViewHolder createFlowHelper() {
        // mRootView is set here as a side effect. The snackbar methods use it, and it is inflated
        // without being attached to recyclerView.
        mRootView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_todo_details, recyclerView, false);
        return new TodoFlowViewHolder(getContext(), mRootView, this, getArguments());
    }

    @Override
    public void setTodo(TaskEntity binderTodo) {
        // binderTodo must be non-null, because its binder id is read below when binder is null.
        entity = binderTodo;
        if(binder == null){
            // When no binder is loaded yet, a stand-alone Binder2 carrying only the to-do's binder
            // id is created. canPin, showEditConfirmDialog and startEditAction all read binder.
            binder = new Binder2();
            binder.setObjectId(binderTodo.getBinderId());
        }
        if (flowHelper != null) {
            flowHelper.setItem(entity);
            flowHelper.setEnabled(canEditBinder());
            flowHelper.setActivity(getHostActivity());
        }
        // Rebuilds the menu, and for a step entity reloads its detail.
        notifyEntityUpdated();

        updateInputBoxVisibility();

        // After a one-second delay the input keyboard opens, but only when the binder is editable
        // and showKeyboard() allows it.
        if (canEditBinder() && showKeyboard()) {
            handler.postDelayed(this::scheduleRefresh, 1000);
        }
    }

    final void launchStepDetails() {
        // Builds the assignee picker intent. Its result returns through resultLauncher to
        // handleActivityResult.
        Intent intent = BinderActionUtil.createInviteIntentForAssignee(requireActivity(), entity.getBinderId(), entity.getAssignee());
        // With completable editor type 10, the picker gets "arg_is_internal_only". The flag goes
        // inside the nested "primary_fragment_args" bundle when one exists, and otherwise becomes
        // a top-level extra.
        if(entity.getCompletableEditorType() == 10){
            Bundle b = intent.getBundleExtra("primary_fragment_args");
            if(b != null){
                b.putBoolean("arg_is_internal_only", true);
            }else{
                intent.putExtra("arg_is_internal_only", true);
            }

        }
        resultLauncher.launch(intent);
    }

    private void showEditConfirmDialog() {
        // binder must be non-null. Its standard type picks both the title and the positive button
        // label. Confirming runs startEditAction.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(binder.isStandardType() ? R.string.Step_in_progress : R.string.Action_in_progress)
                .setMessage(R.string.This_action_has_already_started_and_the_assignee_can_review_and_act_on_the_step_while_you_are_editing_Any_already_completed_progress_will_be_lost)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(binder.isStandardType() ? R.string.Edit_step : R.string.Edit,
                        this::startEditAction)
                .show();
    }

    /**
     * Standard binders use entity's binder id. Others use the binder's object id, or "" when binder is
     * null.
     */
    private void startEditAction(DialogInterface dialog, int which){
        if(binder.isStandardType()) {
            startActivity(NewActionActivity.createTodoEditIntent(requireContext(), getBinderId(), entity, workflowStepPosition));
        } else {
            startActivity(NewActionActivity.createTodoEditIntent(requireContext(), binder != null ? binder.getObjectId() : "", entity, workflowStepPosition));
        }
    }

    /**
     * Results that arrive with entity null are dropped. The callback keeps the result so it can read
     * the picked contacts.
     */
    private void handleActivityResult(ActivityResult result) {
        if (entity == null) {
            return;
        }

        BinderActionUtil.onContactsPicked(result, entity.getObjectId(), new ContactSelectCallback(this, result));
    }

    @Override
    public void onItemAction(EntityBase item) {
        // A step entity navigates with the presenter's fetched entity and to-do, and does nothing
        // until both are loaded. A plain to-do uses binder and entity instead.
        if(hasEntity()){
            if(presenter.getFetchedEntity() != null && presenter.getFetchedTodo() != null){
                BinderNavigator.navigateToAttachmentPageView(getHostActivity(),
                        presenter.getFetchedEntity(),
                        presenter.getFetchedTodo(),
                        item,
                        true,
                        true,
                        false,
                        isStartedFromFlow(),
                        false,
                        false);
            }
        }else{
            if (binder != null && entity != null) {
                BinderNavigator.navigateToAttachmentPageView(getHostActivity(), binder,
                        entity, item, true, false, false, isStartedFromFlow(), true, true);
            }
        }
    }

    /**
     * A standard-type binder never allows pinning. A pin editor type of 0 lets anyone pin. Any
     * other type, or a null binder, falls back to binder admin rights.
     */
    public boolean canPin() {
        if (binder != null && binder.isStandardType()) {
            return false;
        }
        if (binder != null && binder.getPinEditorType() == 0) {
            return true;
        } else {
            return ProfileInteractorImpl.getInstance().getBinderInfo().isBinderAdmin();
        }
    }

    @Override
    public void onClosed() {
        // The dialog cannot be cancelled by tapping outside. Only Dismiss closes it.
        ColoredAlertDialogBuilder dialog = new ColoredAlertDialogBuilder(getContext());
        dialog.setTitle(R.string.Unable_to_edit)
                .setMessage(R.string.Editing_of_this_todo_was_locked_by_internal_users)
                .setCancelable(false)
                .setNegativeButton(R.string.Dismiss, null);
        dialog.show();
    }

    /**
     * The current binder is listed only for a copy (isMove false). The source binder id is added
     * only when entity is set.
     */
    @Override
    public void onCopyOrMoveChanged(boolean isMove) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        args.putBoolean("show_current_binder", !isMove);
        args.putBoolean("show_flow_conversation", false);
        if(entity != null){
            args.putString("sourceBoardId", entity.getBinderId());
        }
        // Opens ForwardBinderFragment in the activity class returned for 8, with the arguments
        // built above.
        DimenUtil.startFragmentActivity(getHostActivity(),
                BinderNavigator.getActivityClass(8),
                ForwardBinderFragment.class, args);

    }


    @Override
    public void onTodoMoved() {
        Toast.makeText(getHostActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTodoCopied() {
        Toast.makeText(getHostActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    public void deleteAttachment(TodoEntity todoEntity) {
        if (presenter != null) {
            presenter.deleteTodoAttachment(todoEntity);
        }
    }

    private void scheduleRefresh() {
        showInputKeyboard(true);
    }

    private void onNavigationClick(View v) {
        onClose();
    }

    private void onToolbarFirstChildClick(View v) {
        if (entity != null && workflowStepPosition == -1) {
            openUserProfile(entity.getCreator());
        }
    }

    private void onToolbarSecondChildClick(View v) {
        if (entity != null && workflowStepPosition == -1) {
            openUserProfile(entity.getCreator());
        }
    }

    @Override
    public void onDismiss2() {
        new Binder2().setObjectId(entity.getBinderId());
        this.launchStepDetails();
    }

    @Override
    public void onAssigneeChanged() {
        SnackbarUtil.showResourceSnackbar(mRootView, R.string.Reassigned, Snackbar.LENGTH_SHORT);
    }

    @Override
    public void onCompletedStateChanged(boolean isCompleted) {
        if (flowHelper != null) {
            flowHelper.showApproved(isCompleted);
        }
    }

    @Override
    public void onClickPositive(CommonDialog commonDialog) {
        if ("delete_todo_attachment_dlg".equals(commonDialog.getTag())) {
            if (presenter!= null) {
                Bundle bundle = commonDialog.getArguments();
                String objectId = bundle.getString("objectId");
                String attachmentId = bundle.getString("itemId");

                TodoEntity binderAttachment = new TodoEntity();
                binderAttachment.setObjectId(objectId);
                binderAttachment.setId(attachmentId);
                deleteAttachment(binderAttachment);
            }
        } else {
            super.onClickPositive(commonDialog);
        }
    }

    private void setRemindDate(long reminderDate) {
        if (presenter != null) {
            // The picked reminder time goes to the presenter. The view is updated when the
            // presenter calls showDueDate.
            presenter.onTimestampChanged(reminderDate);
        }
    }

    @Override
    protected void deleteFeed(BinderFeed feed) {
        presenter.deleteComment(feed);
    }

    public void submitComment(String message) {
        // Sends the edited text for the feed saved when editing started. Clearing it afterwards
        // keeps a later send from reusing it.
        presenter.updateComment(selectedFeed, message, null);
        selectedFeed = null;
    }

    @Override
    protected void sendEditedMessage() {
        // Only runs when the input view exists. The whole text is submitted, empty or not.
        if (messageInput != null) {
            submitComment(messageInput.getText().toString());
        }
    }

    @Override
    protected BinderFeed getBinderFeed() {
        // entity must be non-null when the base class asks for the feed.
        return entity.getBaseObjectFeed();
    }

    /**
     * Carries the fragment and the picker result, so that the chosen contacts can be read once the
     * token callback arrives.
     */
    final static class ContactSelectCallback implements Callback<String> {
        final TodoDetailsFragment fragment;
        final ActivityResult result;

        @Override
        public void onCompleted(String token) {
            // A step entity is reassigned by updateTitle with the token, and the result is
            // reported by ReassignResultCallback. For a plain to-do, an empty token clears the
            // assignee.
            if (((TaskEntity) fragment.entity).getWorkflowStep() != null) {
                fragment.presenter.updateTitle(token, new ReassignResultCallback(this));
            } else if (TextUtils.isEmpty(token)) {
                fragment.presenter.assignTo(null);
            } else {
                ArrayList<ContactInfo> contacts
                        = result.getData().getParcelableArrayListExtra("contacts");
                if (contacts != null && !contacts.isEmpty()) {
                    Object item = contacts.get(0).getItem();
                    if (item instanceof UserBase) {
                        fragment.presenter.assignTo((UserBase) item);
                    }
                }
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            // Error 120 opens the max-participants dialog. Any other code shows the network error
            // dialog, flagged as a network error only for 3000.
            if (errorCode == 120) {
                UserCapUtil.showMaxParticipantsDialog(fragment.requireActivity());
            } else {
                showErrorDialog(errorCode == 3000);
            }
        }

        final void showErrorDialog(boolean networkError) {
            UiUtils.showNetworkErrorDialog(fragment.requireActivity(), networkError,
                    this::onRetryClicked, null);
        }

        /**
         * Retry opens the assignee picker again, so the whole pick-and-assign flow restarts.
         */
        private void onRetryClicked(DialogInterface dialog, int which) {
            fragment.launchStepDetails();
        }

        ContactSelectCallback(TodoDetailsFragment fragment, ActivityResult result) {
            this.fragment = fragment;
            this.result = result;
        }
    }

    /**
     * Reports the result of a step reassignment. A failure reuses the outer callback's error
     * dialog, so its retry also reopens the picker.
     */
    final static class ReassignResultCallback implements Callback<Void> {
        final ContactSelectCallback contactSelectCallback;

        ReassignResultCallback(ContactSelectCallback callback) {
            this.contactSelectCallback = callback;
        }

        @Override
        public void onCompleted(Void param) {
            SnackbarUtil.showResourceSnackbar(contactSelectCallback.fragment.mRootView,
                    R.string.Reassigned, Snackbar.LENGTH_SHORT);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            contactSelectCallback.showErrorDialog(errorCode == 3000);
        }
    }

    @Override
    protected void updateInputBoxVisibility() {
        super.updateInputBoxVisibility();
        if (inputBoxLayout != null) {
            // The input box shows only when the binder is editable and the item is not a step
            // entity.
            inputBoxLayout.setVisibility(canEditBinder() && !hasEntity() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean isLockedByInternalUsers() {
        // True only when the binder info from ProfileInteractorImpl has internal-only enabled and
        // entity's editable editor type is 10. A null entity gives false.
        if (ProfileInteractorImpl.getInstance().getBinderInfo().isInternalOnlyEnabled()) {
            if (entity != null && entity.getEditableEditorType() == 10) {
                return true;
            }
        }
        return false;
    }


}
