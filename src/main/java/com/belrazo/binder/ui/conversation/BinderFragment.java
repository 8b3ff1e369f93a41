/*
 * Hosts one binder conversation: onCreate reads the binder from the UserBinderVO argument and
 * builds a MiviBexPresenter, onViewCreated adds the Chat tab plus whichever of Files, Actions and
 * Flow are enabled, and tab selection swaps child fragments in content_container by hiding one and
 * showing or adding the next. Deep-link requests from the scrollTo methods resolve a numeric id
 * through presenter.fetchEntityBySequence and open other ids directly, parking them until
 * onBinderReady. Not-found reports arrive in scrollToPage(long), which checks a workflow step,
 * shows a warning, or retries the feed after a delay. An ActionEvent on the EventBus replaces the
 * binder and presenter in place.
 */
package com.belrazo.binder.ui.conversation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.BaseTaskEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.binder.model.entity.WorkflowFolder;
import conversation.WorkflowFragment;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.ChatController;
import com.belrazo.sdk.chat.controller.TodoController;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.TodoImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.notification.NotificationHelper;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import app.analytics.EventTrackManager;
import app.mivibex.MiviBexPresenter;
import app.mivibex.BinderView;
import app.mivibex.EventRouter;
import app.mivibex.UserBinderView;
import app.branding.BrandingManager;
import app.callback.Callback;
import core.AppContext;
import core.IntentActions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.deeplink.MeetUtils;
import galdaza.MeetStateHolder;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.addfile.BinderFragment2;
import app.notify.NotificationController;
import app.payload.ActionEvent;
import app.payload.ItemPayload;
import app.search.BinderLoader;
import app.board.SessionManager;
import icepick.Icepick;
import todo.TodoDetailsFragment;
import app.util.BinderUtil2;
import app.util.FragmentUtils;
import app.util.MeetNavigator;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Binder screen with up to three tab fragments, which are shown and hidden rather than replaced:
 * chat has id 0, files id 1 and actions id 2. It also receives the MiviBexPresenter view
 * callbacks. Deep-link targets that arrive before the binder is ready are held in the pending
 * fields and replayed by onBinderReady.
 */
public class BinderFragment extends BinderFragment2<MiviBexPresenter> implements BinderView,
        View.OnClickListener, TabLayout.OnTabSelectedListener,
        BaseActivity2.BackPressInterceptor, UserBinderView, TodoController.TodoDetailActionListener {

    private static final String TAG = "BinderFragment";

    /**
     * Read from the chat controller in onActivityCreated and null when no controller exists for
     * this board; isFilesTabEnabled treats null as enabled.
     */
    private ChatConfig chatConfig;

    private TabLayout tabLayout;
    private View contentView;

    /**
     * Cached tab fragments, created lazily by createTabFragment or re-bound by tag from the child
     * FragmentManager in onCreate after recreation; handleBackPress and setDoneEnabled act only on
     * the ones that are non-null.
     */
    private ActionsFragment actionsFragment;
    private WorkflowFragment workflowFragment;
    private FilesFragment filesFragment;
    private ChatFragment chatFragment;

    private ChatControllerImpl chatController;
    /**
     * Holds the entity of the last CREATE_WHITEBOARD event handled by processEvents.
     */
    private BinderFolder whiteboardEntity;


    private int pendingTab = 0;

    /**
     * Package-private rather than private because the Icepick injector in this package reads and
     * writes it directly under the key mCurrentFragmentTag.
     */
    String mCurrentFragmentTag;

    /**
     * Id of the shown tab, not its position (3 is Flow); set by showTab, restored by Icepick, and
     * on first creation taken from arg_jump_to_tab or the target-view argument. Package-private
     * for the same Icepick access.
     */
    int mSelectedTab = 0;

    /**
     * The fragment the next showTab hides; onCreate seeds it from whatever already sits in
     * content_container, so after recreation the previously visible tab gets hidden on the first
     * switch.
     */
    private Fragment currentTabFragment;

    /**
     * Taken from the arguments and opened in refreshUi, but only while openTodoDetail is
     * true.
     */
    private TaskEntity pendingTodo = null;

    /**
     * Boxed Boolean that defaults to true and is overwritten from arg_open_todo_detail only when
     * the arguments carry a BinderTodoVO.
     */
    private Boolean openTodoDetail = true;

    /**
     * Feed id parked until the binder is ready, or set by scrollToPage(long) for the delayed
     * retry; createTabFragment may consume a non-numeric one before onBinderReady runs.
     */
    private String pendingFeedId = null;

    /**
     * Used by scrollToPage. A file id parked by scrollToFile is held in pendingFileId.
     */
    private String pendingPageId = null;

    private String pendingFileId = null;

    /**
     * Parked by scrollToTodo before the binder is ready and replayed by onBinderReady; only the
     * latest id is kept.
     */
    private String pendingTodoId = null;

    /**
     * Parked by scrollToSignature before the binder is ready and replayed by onBinderReady; only
     * the latest id is kept.
     */
    private String pendingSignatureId = null;

    /**
     * Set by onBinderReady, and never reset.
     */
    private boolean binderReady = false;

    /**
     * Set by onBinderUpToDate. Once true, a missing feed shows the not-found dialog at once instead of
     * waiting.
     */
    private boolean binderUpToDate = false;

    /**
     * Non-null only while a workflow step lookup started by loadStep is running; both callbacks
     * clear it through cancelStepLoad.
     */
    private BinderLoader stepLoader = null;

    /**
     * The background step does nothing, so this task acts as a delayed retry of pendingFeedId.
     * onStop and onBinderUpToDate cancel it.
     */
    private final ThreadUtils.Task<Object> scrollToFeedTask = new ThreadUtils.Task<Object>() {

        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onSuccess(Object result) {
            // pendingFeedId may have been cleared meanwhile by onBinderReady or another
            // scrollToFeed2 call, in which case the retry does nothing.
            if (pendingFeedId != null) {
                scrollToFeed2(pendingFeedId);
            }
        }

        @Override
        public void onFail(Throwable e) {

        }

        @Override
        public void onCancel() {

        }
    };

    /**
     * Creates each tab fragment once and reuses the cached instance on later calls. Only ids 0 to
     * 3 (Flow) are handled.
     */
    private Fragment createTabFragment(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    Bundle bundle = getArguments();

                    // A non-numeric feed id goes to the chat fragment as a BinderFeedVO in its
                    // arguments, and is cleared so onBinderReady does not replay it. Numeric ids
                    // stay pending and go through the sequence lookup. The Bundle is this
                    // fragment's own arguments instance, so the entry is added there too.
                    if (pendingFeedId != null && !isNumericId(pendingFeedId)) {
                        BinderFeedVO feedVO = new BinderFeedVO();
                        feedVO.setItemId(pendingFeedId);
                        feedVO.setObjectId(mUserBinder.getBoardId());
                        bundle.putParcelable("BinderFeedVO", Parcels.wrap(feedVO));
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(bundle);
                    Log.i(TAG, "First time to init chat fragment");
                }
                // Runs on every call, including for a cached instance, so the visibility hint and
                // this fragment as delegate are re-applied each time showTab has to add the chat
                // tab.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;
            case 1:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    // Files, Actions and Flow fragments receive this fragment's own arguments
                    // Bundle instance, the same one the chat fragment gets.
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case 2:
                if (actionsFragment == null) {
                    actionsFragment = new ActionsFragment();
                    actionsFragment.setArguments(getArguments());
                }
                actionsFragment.setUserVisibleHint(true);
                fragment = actionsFragment;
                break;
            case 3:
                if (workflowFragment == null) {
                    workflowFragment = new WorkflowFragment();
                    workflowFragment.setArguments(getArguments());
                }
                fragment = workflowFragment;
                break;
        }
        return fragment;
    }

    /**
     * onCreate and showTab look the tab fragments up by these tags; any id outside 0 to 3 yields
     * null.
     */
    private String getTabFragmentTag(final int position) {
        String tag = null;

        switch (position) {
            case 0:
                tag = ChatFragment.class.getSimpleName();
                break;
            case 1:
                tag = FilesFragment.class.getSimpleName();
                break;
            case 2:
                tag = ActionsFragment.class.getSimpleName();
                break;
            case 3:
                tag = WorkflowFragment.class.getSimpleName();
        }
        return tag;
    }

    /**
     * Matches on the id set with Tab.setId, not on position, because disabled tabs are left out
     * and positions shift: with Files disabled, Actions (id 2) sits at position 1. Returns null
     * when the tab layout is missing or no tab has the id.
     */
    private TabLayout.Tab findTabById(int tabId) {
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null && tab.getId() == tabId) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * A flow conversation (its last workflow has steps) shows the flow's step list in a Flow tab, as the create-flow
     * preview (FlowPreviewFragment) shows it.
     */
    private boolean isFlowTabEnabled() {
        // Builds a Binder2 from the board id only to read its last workflow; with no binder there
        // is no flow and so no Flow tab.
        WorkflowFolder flow = mUserBinder != null ? new Binder2(mUserBinder.getBoardId()).getLastWorkflow() : null;
        return flow != null && !flow.getSteps().isEmpty();
    }

    /**
     * Channel binders never get an Actions tab; for other binders the org config from the session
     * decides.
     */
    private boolean isActionsTabEnabled() {
        if (mUserBinder != null && BinderUtil2.isChannelBinder(mUserBinder)) return false;

        return !SessionManager.getInstance().getSessionInfo().getOrgConfig().isActionsTabDisabled();
    }

    /**
     * A binder with files disabled hides the tab; otherwise ChatConfig decides, and a missing
     * config counts as enabled.
     */
    private boolean isFilesTabEnabled() {
        if (mUserBinder != null && mUserBinder.isFilesDisabled()) return false;

        return chatConfig != null ? chatConfig.isAddFileEnabled() : true;
    }

    /**
     * If the tab layout already has the wanted id selected, selecting it again would fire
     * onTabReselected rather than onTabSelected, so showTab is called directly to attach the
     * content; otherwise selectTab routes through onTabSelected, which calls showTab. An id with
     * no added tab shows nothing here.
     */
    private void restoreSelectedTab() {
        Log.i(TAG, "The initial selected tab is: {}", mSelectedTab);
        // getSelectedTabPosition gives -1 when nothing is selected and getTabAt then returns null,
        // so that case falls through to the lookup by id below.
        int selectTabIndex = tabLayout.getSelectedTabPosition();
        TabLayout.Tab selectedTab = tabLayout.getTabAt(selectTabIndex);
        if (selectedTab != null && selectedTab.getId() == mSelectedTab) {
            showTab(mSelectedTab);
            return;
        }
        TabLayout.Tab tab = findTabById(mSelectedTab);
        if (tab != null) {
            tabLayout.selectTab(tab);
        }
    }

    /**
     * True only for a non-empty run of ASCII digits: "42" passes, "-42", "4a" and "" do not.
     * Callers then call Long.parseLong, which throws NumberFormatException for digit runs above
     * Long.MAX_VALUE.
     */
    private boolean isNumericId(String numericId) {
        if (TextUtils.isEmpty(numericId)) return false;
        return numericId.matches("[0-9]+");
    }

    /**
     * Only vertical moves of the content view count: an unchanged top returns early; otherwise any
     * active meet state gets the new top and the view's on-screen y from getLocationOnScreen.
     */
    private void onContentLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (top == oldTop) return;

        if (MeetStateHolder.getMeetState() != null) {
            final int[] l = new int[2];
            contentView.getLocationOnScreen(l);
            MeetStateHolder.getMeetState().onContentOffsetChanged(top, l[1]);
        }
    }

    @Override
    public void showBinderInfo(Binder2 obj) {

    }

    /**
     * Asks whether to jump to the given binder; the target travels as a wrapped UserBinderVO in
     * the dialog arguments and is read back in onClickPositive through the dialog tag
     * jump_to_target_binder.
     */
    @Override
    public void showUserBinder(UserBinder userBinder) {
        if (userBinder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        builder.setMessage(AppContext.getString(R.string.do_you_want_to_jump_to_the_destination_binder));
        // This fragment is the listener for both buttons; only the positive path acts, in
        // onClickPositive.
        builder.setPositiveButton(R.string.Jump, this);
        builder.setNegativeButton(R.string.NO, this);

        Bundle arguments = new Bundle();
        UserBinderVO target = new UserBinderVO();
        target.copyFrom(userBinder);
        arguments.putParcelable("UserBinderVO", Parcels.wrap(target));
        builder.setArguments(arguments);
        CommonDialog dialog = builder.create();
        super.showDialog(dialog, "jump_to_target_binder");
    }

    @Override
    public void showHint(String entity) {

    }

    @Override
    public void showStartingProgress() {
        ProgressHudManager.showProgress(getHostActivity(), AppContext.getString(R.string.Starting));
    }

    /**
     * Announces the update as a local broadcast inside this process; this method updates no views
     * itself.
     */
    @Override
    public void refreshBinderInfo() {
        Intent intent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public void showConnectingProgress() {
        ProgressHudManager.showProgress(getHostActivity(), AppContext.getString(R.string.Connecting));
    }

    @Override
    public void onInviteSentFailed(int code, String message) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", code, message);
    }

    /**
     * Posted sticky, so a subscriber that registers after this call still receives the payload;
     * 128 is the same payload code scrollToFeed2 uses for non-numeric feed ids.
     */
    @Override
    public void showDetails(BinderFeed binderFlow) {
        if (binderFlow != null) {
            final ItemPayload payload = new ItemPayload(binderFlow, 128);
            EventBus.getDefault().postSticky(payload);
        }
    }

    /**
     * Opens the task through onOpenTodo with autoFocusEditText set to true.
     */
    @Override
    public void showInvite(BaseTaskEntity item) {
        onOpenTodo(item, true);
    }

    /**
     * Opens the detail only for a task of this binder, comparing the task's binder id with the
     * board id; a null task or a null binder is skipped with a warning.
     */
    @Override
    public void showTemplate(TaskEntity item) {
        if (item != null && mUserBinder != null && item.getBinderId().equals(mUserBinder.getBoardId())) {
            openTodoDetail(item);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
        }
    }

    @Override
    public void showMember(FeedItem item) {
        openFlowDetail(item);
    }

    /**
     * Only the board id is set on the Binder2 handed to navigation, so mUserBinder must be
     * non-null here.
     */
    @Override
    public void showPage(PageEntity entity) {
        Binder2 binder = new Binder2();
        binder.setObjectId(mUserBinder.getBoardId());
        BinderNavigator.navigateToObjectAtPageView(getHostActivity(), binder, entity);
    }

    @Override
    public void showSignature(SignatureFile signature) {
        BinderNavigator.navigateToBinderFile(requireActivity(), mUserBinder.getBoardId(), signature);
    }

    /**
     * A file whose parent folder has folder type 20 opens through navigateToPageViewWithFlags with
     * all three flags set; every other file opens at the page view the way showPage does.
     */
    @Override
    public void showFile(BinderFile file) {
        Binder2 binder = new Binder2();
        binder.setObjectId(mUserBinder.getBoardId());
        BinderFolder parentFolder = file.getParentFolder();
        if (parentFolder != null && parentFolder.getFolderType() == 20) {
            BinderNavigator.navigateToPageViewWithFlags(getHostActivity(), binder, file, true, true, true);
        } else {
            BinderNavigator.navigateToObjectAtPageView(getHostActivity(), binder, file);
        }

    }

    /**
     * Applies only to tab fragments that already exist; tabs not yet created are not updated now.
     */
    @Override
    public void setDoneEnabled(boolean enable) {
        if (filesFragment != null) {
            filesFragment.setInteractive(enable);
        }

        if (chatFragment != null) {
            chatFragment.setSendButtonVisible(enable);
        }
    }

    @Override
    public void setAudioMuted(boolean muted) {
        if (!muted) {
            if (chatConfig != null) {
                chatConfig.isTabsEnabled();
            }
        }
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
    }

    @Override
    public void setProgressVisible(boolean enabled) {
    }

    @Override
    public void selectChatTab() {
        selectTabById(0);
    }

    @Override
    public void startBinderAction() {
        if (filesFragment != null) {
            filesFragment.showCreateFolderDialog();
        }
    }

    /**
     * On phones the host activity is finished; on other devices nothing happens.
     */
    @Override
    public void hideLoading() {
        if (UiUtils.isPhone(getHostActivity())) {
            getHostActivity().finish();
        }
    }

    @Override
    public boolean handleBackPress() {
        boolean interrupt = false;
        if (mSelectedTab == 0) {
            if (chatFragment != null && chatFragment.handleBackPressed()) {
                interrupt = true;
            }
        } else if (mSelectedTab == 1) {
            if (filesFragment != null && filesFragment.handleBackPressed()) {
                interrupt = true;
            }
        } else if (mSelectedTab == 2) {
            if (actionsFragment != null && actionsFragment.onBackPressed()) {
                interrupt = true;
            }
        }
        Fragment todoDetailFragment = FragmentUtils.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentUtils.hideFragment(getChildFragmentManager(), todoDetailFragment, R.anim.push_bottom_out);
            return true;
        }
        return interrupt;
    }

    /**
     * A registered chat-delete listener takes over entirely and gets a null event; otherwise the
     * host is finished only on a phone and only if it is not already finishing.
     */
    @Override
    public void finishActivity() {
        if (chatController != null && chatController.getOnChatDeleteEventListener() != null) {
            chatController.getOnChatDeleteEventListener().onEvent(null);
            return;
        }

        if (UiUtils.isPhone(getHostActivity()) && !getHostActivity().isFinishing()) {
            getHostActivity().finish();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void setEditable(boolean enable) {
        updateTabs();
    }

    /**
     * Marks this binder as current and as the opened binder for notifications; onStop clears the
     * current binder and onDestroy clears the opened id.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        if (mUserBinder != null) {
            AppContext.getBinderManager().setCurrentBinder(mUserBinder);
            NotificationController.getInstance().setOpenedBinderId(mUserBinder.getBoardId());
        }
    }

    /**
     * Cancelling here stops a delayed feed retry from firing while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        AppContext.getBinderManager().setCurrentBinder(null);
        ThreadUtils.cancel(scrollToFeedTask);
    }

    /**
     * Unregisters from the EventBus registration made in onCreate and dismisses any progress HUD
     * tied to the host activity.
     */
    @Override
    public void onDestroy() {
        NotificationController.getInstance().setOpenedBinderId(null);
        EventBus.getDefault().unregister(this);
        pendingTodo = null;
        ProgressHudManager.dismissForContext(getHostActivity());
        super.onDestroy();
    }


    /**
     * Forwards the wrapped UserBinderVO parcelable unchanged in an ACTION_OPEN_BINDER local
     * broadcast; dialogs with other tags are left to the superclass.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("jump_to_target_binder".equals(tag)) {
            Bundle arguments = dialog.getArguments();
            Parcelable b = arguments.getParcelable("UserBinderVO");
            Intent intent = new Intent(IntentActions.ACTION_OPEN_BINDER);
            intent.putExtra("UserBinderVO", b);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * An id of -1 is ignored. The previous tab fragment is hidden, not removed, so each tab keeps
     * its state; the target is found by tag and added only when missing or not attached, otherwise
     * shown. commitAllowingStateLoss lets the switch go through even after state has been saved.
     */
    private void showTab(int targetTabView) {
        if (targetTabView == -1) return;
        DimenUtil.hideKeyboard(getHostActivity());
        // Updated before the transaction so handleBackPress and the Icepick save see the new id
        // straight away.
        mSelectedTab = targetTabView;
        Log.i(TAG, "Switch to tab: {}", targetTabView);
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();

        String tag = getTabFragmentTag(targetTabView);
        if (currentTabFragment != null) {
            transaction.hide(currentTabFragment);
        }

        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null || !fragment.isAdded()) {
            fragment = createTabFragment(targetTabView);
            // Tagged with the fragment's runtime simple name, which is what getTabFragmentTag
            // returns when the class is one of the four it names.
            transaction.add(R.id.content_container, fragment, fragment.getClass().getSimpleName());
        } else {
            transaction.show(fragment);
        }

        currentTabFragment = fragment;
        transaction.commitAllowingStateLoss();
    }

    private void addExtraTabs() {
        if (chatController != null && chatController.getExtraTabs() != null && !chatController.getExtraTabs().isEmpty()) {
            for (ChatController.ChatTab chatTab : chatController.getExtraTabs()) {
                if (chatTab.getTitleResId() != 0) {
                    chatTab.getTitleResId();
                }
            }
        }
    }


    /**
     * Cleans up and drops the loader; does nothing when no loader exists.
     */
    private void cancelStepLoad() {
        if (stepLoader != null) {
            stepLoader.cleanup5();
            stepLoader = null;
        }
    }

    /**
     * An empty object type skips the lookup. When the loader returns no entity, a non-cancelable
     * dialog says the step was removed; an error only cleans up. Both callbacks call
     * cancelStepLoad first, so stepLoader is cleared before anything else runs.
     */
    private void loadStep(String objectType, long objectId) {
        if (!TextUtils.isEmpty(objectType)) {
            stepLoader = new BinderLoader(mUserBinder.getBoardId(), objectType, objectId, new Callback<EntityBase>() {
                @Override
                public void onCompleted(@Nullable EntityBase entry) {
                    cancelStepLoad();
                    if (entry == null) {
                        new MaterialAlertDialogBuilder(getHostActivity())
                                .setTitle(getString(R.string.Step_was_removed))
                                .setMessage(R.string.Step_was_removed_msg)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Dismiss, null)
                                .show();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    cancelStepLoad();
                }
            });
            stepLoader.load();
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Uses the tab's id, not its position, then points the app bar's lift-on-scroll at the tab's
     * list: the files recycler for id 1, the actions recycler for id 2, none otherwise.
     * Programmatic selection through selectTabById or restoreSelectedTab also passes through here,
     * so those switches are tracked as click events too.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final int targetTabView = tab.getId();
        showTab(targetTabView);
        if (getHostActivity() != null) {
            AppBarLayout appbarLayout = getHostActivity().findViewById(R.id.app_bar_layout);

            if (appbarLayout != null) {
                if (targetTabView == 1) {
                    appbarLayout.setLiftOnScrollTargetViewId(R.id.recyclerview_files);
                } else if (targetTabView == 2) {
                    appbarLayout.setLiftOnScrollTargetViewId(R.id.recyclerview_actions);
                } else {
                    appbarLayout.setLiftOnScrollTargetViewId(View.NO_ID);
                }
            }
        }
        if (targetTabView == 1) {
            EventTrackManager.getInstance().addClickEvent("binder_view", "files_tab");
        } else if (targetTabView == 2) {
            EventTrackManager.getInstance().addClickEvent("binder_view", "actions_tab");
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Defaults to 0 (chat) when there are no arguments or no target-view entry.
     */
    private int getTargetTabFromArgs() {
        if (getArguments() == null) return 0;
        return getArguments().getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
    }

    /**
     * Returns null without arguments; otherwise whatever Parcels.unwrap yields for the
     * UserBinderVO entry.
     */
    public UserBinderVO getUserBinderArgs() {
        if (getArguments() == null) return null;
        return (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        Bundle args = getArguments();
        // The binder comes only from the "UserBinderVO" argument. switchToNewBinder rewrites that
        // argument, so a recreation reopens the latest binder.
        mUserBinder = getUserBinderArgs().toUserBinder();
        if (mUserBinder != null) {
            AppContext.getBinderManager().setCurrentBinder(mUserBinder);
        }

        //restore states
        FragmentManager fragmentManager = super.getChildFragmentManager();
        // After recreation the child FragmentManager has re-added the tab fragments, so they are
        // re-bound by tag; this makes the cached fields used by handleBackPress, setDoneEnabled
        // and others point at those instances instead of staying null.
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(getTabFragmentTag(0));
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }

            fragment = fragmentManager.findFragmentByTag(getTabFragmentTag(1));
            if (fragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) fragment;
            }

            fragment = fragmentManager.findFragmentByTag(getTabFragmentTag(2));
            if (fragment instanceof ActionsFragment) {
                actionsFragment = (ActionsFragment) fragment;
            }

            fragment = fragmentManager.findFragmentByTag(getTabFragmentTag(3));
            if (fragment instanceof WorkflowFragment) {
                workflowFragment = (WorkflowFragment) fragment;
            }
        }

        // Whatever fragment sits in the container now (a restored tab, or null on first creation)
        // becomes the one showTab hides next.
        currentTabFragment = fragmentManager.findFragmentById(R.id.content_container);

        // Restores mSelectedTab and mCurrentFragmentTag; the injector's restore returns early on a
        // null Bundle, so the field defaults stay on first creation.
        Icepick.restoreInstanceState(this, savedInstanceState);

        Log.i(TAG, "Open binder: {}", mUserBinder.getBoardId());
        presenter = new MiviBexPresenter();
        presenter.setupBinder(mUserBinder);

        // The tab comes from the arguments only on first creation, so after recreation the Icepick
        // value wins; arg_jump_to_tab takes precedence over the target-view key.
        if (savedInstanceState == null) {
            //Read the args to check which tab is needed to be shown.
            if (args.containsKey("arg_jump_to_tab")) {
                mSelectedTab = args.getInt("arg_jump_to_tab");
            } else {
                mSelectedTab = getTargetTabFromArgs();
            }
        }
        Log.i(TAG, "onCreate: mSelectedTab={}", mSelectedTab);

        // openTodoDetail is read only alongside a BinderTodoVO; without one it stays true, but
        // pendingTodo stays null, so refreshUi opens nothing.
        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO binderTodoVO = (BinderTodoVO) Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (binderTodoVO != null) {
                pendingTodo = binderTodoVO.toBinderTodo();
            }
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        //clear notification for this binder
        NotificationHelper.clearNotificationByBinderId(mUserBinder.getBoardId());
        // Registered here and unregistered in onDestroy, so ActionEvents arrive for the whole
        // lifetime of the fragment, including while it is stopped.
        EventBus.getDefault().register(this);

        // The presenter is registered with EventRouter here and again on each onResume.
        EventRouter.setView(presenter);
    }

    /**
     * Returns true here, so onCreateView takes the branded-theme branch whatever the device type;
     * a subclass can override it.
     */
    protected boolean useThemedInflater() {
        return true;
    }

    /**
     * Clones the inflater with a ContextThemeWrapper over the branding theme, so theme attributes
     * in the layout resolve to the branding values.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (UiUtils.isTablet(getHostActivity()) || useThemedInflater()) {
            Context themeWrapper = new ContextThemeWrapper(getHostActivity(), BrandingManager.getInstance().getThemeRes(requireContext()));
            LayoutInflater themeAwareInflater = inflater.cloneInContext(themeWrapper);
            mRootView = themeAwareInflater.inflate(R.layout.fragment_binder, container, false);
        } else {
            mRootView = inflater.inflate(R.layout.fragment_binder, container, false);
        }
        return mRootView;
    }

    /**
     * Tabs are added in the fixed order Chat, Files, Actions, Flow, each carrying its id as tab
     * id, so position and id differ once a tab before the last is disabled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.addOnTabSelectedListener(this);
        TabLayout.Tab chatTab = tabLayout.newTab();
        chatTab.setText(R.string.Chat);
        chatTab.setId(0);
        chatTab.setContentDescription(R.string.Chat);
        tabLayout.addTab(chatTab);
        if (isFilesTabEnabled()) {
            TabLayout.Tab fileTab = tabLayout.newTab();
            fileTab.setText(R.string.Files);
            fileTab.setId(1);
            fileTab.setContentDescription(R.string.Files);
            tabLayout.addTab(fileTab);
        }
        if (isActionsTabEnabled()) {
            TabLayout.Tab actionTab = tabLayout.newTab();
            actionTab.setText(R.string.Actions);
            actionTab.setId(2);
            actionTab.setContentDescription(R.string.Actions);
            tabLayout.addTab(actionTab);
        }
        if (isFlowTabEnabled()) {
            TabLayout.Tab flowTab = tabLayout.newTab();
            flowTab.setText(R.string.tab_flow);
            flowTab.setId(3);
            flowTab.setContentDescription(R.string.tab_flow);
            tabLayout.addTab(flowTab);
        }

        contentView = view.findViewById(R.id.content);
        // The listener forwards every layout change to onContentLayoutChanged, which acts only
        // when the top edge moved.
        contentView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                onContentLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller is fetched by board id under the key ChatController and cast to
        // ChatControllerImpl; a null result leaves both chatController and chatConfig null.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(mUserBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // The tab bar is hidden only when a config exists and disables tabs; the presenter is
        // attached to this view last, after the config and the chat delegate are in place.
        if (chatConfig != null && !chatConfig.isTabsEnabled()) {
            tabLayout.setVisibility(View.GONE);
        }

        updateTabs();
        addExtraTabs();

        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }

        if (presenter != null) {
            presenter.attachBinderView(this);
        }
    }

    /**
     * Non-OK results are ignored. Request code 124 passes returned invitees to the presenter; 133
     * carries a meeting binder from the calendar, which is joined when join_meer_flag is set and
     * otherwise started as a scheduled meet.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 124) {
            if (data != null) {
                InviteesVO invitees = Parcels.unwrap(data.getParcelableExtra(InviteesVO.EXTRA_INVITEES));
                if (presenter != null) {
                    presenter.inviteMembers(invitees);
                }
            }
        } else if (requestCode == 133) {
            Bundle extras = data.getExtras();
            boolean joinMeet = data.getBooleanExtra("join_meer_flag", false);
            if (presenter != null) {
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
                if (userBinderVO != null) {
                    UserBinder meetBinder = userBinderVO.toUserBinder();
                    if (joinMeet) {
                        // prepareJoin runs before the navigator check, so it applies even when the
                        // meet is opened elsewhere.
                        MeetUtils.prepareJoin(meetBinder);
                        // stop here if the meet is handled elsewhere
                        if (MeetNavigator.openMeetBinder(meetBinder, getHostActivity())) {
                            return;
                        }
                        presenter.joinMeet(meetBinder);
                    } else {
                        presenter.startScheduledMeet(meetBinder);
                    }
                }
            }
        }
    }

    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }


    @Override
    public void onResume() {
        EventRouter.setView(presenter);
        super.onResume();
    }

    /**
     * Icepick writes mSelectedTab and mCurrentFragmentTag after the superclass has saved its own
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void showUnreadCount(String type, long sequence) {
        if (sequence == -1) {
            Bundle args = getArguments();
            sequence = args.getLong("feed_sequence", -1);
            type = args.getString("type", "");
        }

        if (sequence != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                presenter.fetchEntityBySequence(type, sequence);
            } else if (type.equals("todo")) {
                presenter.fetchEntityBySequence(type, sequence);
            } else if (type.equals("feed")) {
                presenter.fetchEntityBySequence(type, sequence);
            } else if (type.equals("page")) {
                presenter.fetchEntityBySequence(type, sequence);
            } else if (type.equals("file")) {
                presenter.fetchEntityBySequence(type, sequence);
            } else if (type.equals("signature")) {
                presenter.fetchEntityBySequence(type, sequence);
            }
        }
    }

    @Override
    public void selectActionsTab() {
        selectTabById(2);
    }

    @Override
    public void onBinderReady() {
        binderReady = true;

        if (pendingFeedId != null) {
            scrollToFeed2(pendingFeedId);
        }

        if (pendingPageId != null) {
            scrollToPage(pendingPageId);
        }

        if (pendingFileId != null) {
            scrollToFile(pendingFileId);
        }

        if (pendingTodoId != null) {
            scrollToTodo(pendingTodoId);
        }

        if (pendingSignatureId != null) {
            scrollToSignature(pendingSignatureId);
        }
    }

    @Override
    public void refreshUi() {
        restoreSelectedTab();
        if (pendingTodo != null && openTodoDetail) {
            openTodoDetail(pendingTodo);
        }
        if (mUserBinder != null) {
            AppContext.getBinderManager().setCurrentBinder(mUserBinder);
        }
    }

    @Override
    public void showInviteSent() {
        DimenUtil.showToast(getContext(), R.string.FR_Tip_invite_sent);
    }

    /**
     * Opens the task with autoFocusEditText false.
     */
    public boolean openTodoDetail(BaseTaskEntity item) {
        return openTodo(item, false);
    }

    public boolean openTodo(BaseTaskEntity item, boolean autoFocusEditText) {
        final ItemPayload payload = new ItemPayload(108);
        payload.setData(item);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 2);
        payload.setExtras(extras);
        EventBus.getDefault().post(payload);
        Bundle bundle = new Bundle();
        if (item instanceof TaskEntity) {
            BinderTodoVO binderTodo = new BinderTodoVO();
            binderTodo.copyFrom((TaskEntity) item);
            bundle.putParcelable("BinderTodoVO", Parcels.wrap(binderTodo));
            bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
            DimenUtil.showFragmentInActivity(getHostActivity(), BinderNavigator.getActivityClass(8), TodoDetailsFragment.class.getName(), bundle, "TodoDetailsFragment");
        } else if (item instanceof FeedItem) {
            FeedItem binderFlow = (FeedItem) item;
            BinderFlowVO binderFlowVO = new BinderFlowVO();
            binderFlowVO.copyFrom(binderFlow);
            bundle.putParcelable("BinderFlowVO", Parcels.wrap(binderFlowVO));
            BinderNavigator.navigateToFlowWithKeyboardOption(getHostActivity(), binderFlow, false, autoFocusEditText);
        }
        return false;
    }

    @Override
    public void selectPage(int pageNum) {

    }

    @Override
    public void notifyDataChanged() {

    }

    /**
     * Selection goes through the TabLayout, so onTabSelected fires and calls showTab; an id with
     * no tab, or a missing tab layout, does nothing, and an already selected tab fires only the
     * empty onTabReselected.
     */
    private void selectTabById(int id) {
        if (tabLayout != null) {
            TabLayout.Tab tab = findTabById(id);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }

    /**
     * Every ActionEvent switches the binder first, even when it names the current one; a
     * CREATE_WHITEBOARD event then has the new presenter create a whiteboard file, passing the two
     * values from getScreenSize.
     */
    @Subscribe
    public void processEvents(ActionEvent event) {
        switchToNewBinder(event.getBinder());
        if (event.getSource() == ActionEvent.Trigger.CREATE_WHITEBOARD && presenter != null) {
            whiteboardEntity = event.getEntity();
            final int[] size = UiUtils.getScreenSize(AppContext.getContext());
            presenter.createWhiteboardFile(event.getEntity(), size[0], size[1], event.getBody(), null);
        }
    }

    /**
     * Detaches and cleans up the old presenter before swapping mUserBinder, rewrites the
     * UserBinderVO argument so onCreate reopens the new binder after recreation, then builds and
     * attaches a fresh presenter. Tab fragments, binderReady and the pending ids are left as they
     * were.
     */
    private void switchToNewBinder(UserBinder target) {
        Log.d(TAG, "switchToNewBinder()");
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        mUserBinder = target;
        if (getArguments() != null) {
            final UserBinderVO v = UserBinderVO.fromUserBinder(target);
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(v));
        }
        AppContext.getBinderManager().setCurrentBinder(target);

        NotificationController.getInstance().setOpenedBinderId(mUserBinder.getBoardId());

        presenter = new MiviBexPresenter();
        presenter.setupBinder(mUserBinder);
        presenter.attachBinderView(this);
    }

    /**
     * Before the binder is ready, only the latest id is parked. A numeric id goes through the
     * sequence lookup, so "42" calls fetchEntityBySequence("feed", 42). Any other id is posted as
     * a BinderFeed event.
     */
    public void scrollToFeed2(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        if (!binderReady) {
            pendingFeedId = feedId;
            return;
        }
        // Cleared before handling so neither onBinderReady nor the delayed task replays the same
        // id.
        pendingFeedId = null;
        if (isNumericId(feedId)) {
            showUnreadCount("feed", Long.parseLong(feedId));
        } else {
            BinderFeed binderFeed = new BinderFeed();
            binderFeed.setId(feedId);
            binderFeed.setObjectId(mUserBinder.getBoardId());
            final ItemPayload payload = new ItemPayload(binderFeed, 128);
            EventBus.getDefault().post(payload);
        }
    }

    /**
     * Parks like scrollToFeed2. A non-numeric id builds a TaskEntity with only its id and board id
     * set and opens it through showInvite, which focuses the edit text.
     */
    public void scrollToTodo(String todoId) {
        if (!binderReady) {
            pendingTodoId = todoId;
            return;
        }
        pendingTodoId = null;
        if (isNumericId(todoId)) {
            showUnreadCount("todo", Long.parseLong(todoId));
        } else {
            TaskEntity binderTask = new TaskEntity();
            binderTask.setId(todoId);
            binderTask.setObjectId(mUserBinder.getBoardId());
            showInvite(binderTask);
        }
    }

    /**
     * Parks the id in pendingFileId, so a later scrollToFile call before ready replaces it.
     */
    public void scrollToFile(String fileId) {
        if (!binderReady) {
            pendingFileId = fileId;
            return;
        }
        pendingFileId = null;
        // A non-numeric file id is opened as a PageEntity through showPage, exactly as
        // scrollToPage does.
        if (isNumericId(fileId)) {
            showUnreadCount("file", Long.parseLong(fileId));
        } else {
            PageEntity pageEntity = new PageEntity();
            pageEntity.setId(fileId);
            pageEntity.setObjectId(mUserBinder.getBoardId());
            showPage(pageEntity);
        }
    }

    /**
     * Parks like scrollToFeed2; a numeric id becomes a page sequence lookup, any other id opens a
     * PageEntity built from the id and the board id.
     */
    public void scrollToPage(String pageId) {
        if (!binderReady) {
            pendingPageId = pageId;
            return;
        }
        pendingPageId = null;
        if (isNumericId(pageId)) {
            showUnreadCount("page", Long.parseLong(pageId));
        } else {
            PageEntity pageEntity = new PageEntity();
            pageEntity.setId(pageId);
            pageEntity.setObjectId(mUserBinder.getBoardId());
            showPage(pageEntity);
        }
    }

    @Override
    public void onOpenTodo(BaseTaskEntity binderTask, boolean autoFocusEditText) {
        if (chatController != null && chatController.getOpenTodoActionListener() != null) {
            chatController.getOpenTodoActionListener().onAction(null, new TodoImpl(binderTask));
        } else {
            openTodo(binderTask, autoFocusEditText);

        }
    }

    public boolean closeTodoDetail() {
        Fragment todoDetailFragment = FragmentUtils.findFragmentByTag(getChildFragmentManager(), "todo_detail_fragment_tag");
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentUtils.hideFragment(getChildFragmentManager(), todoDetailFragment, R.anim.push_bottom_out);
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        closeTodoDetail();
    }

    @Override
    public void openLiveMeet(String title) {

        Bundle bundle = new Bundle();
        BinderNavigator.navigateToLiveMeet(getContext(), bundle);
    }

    @Override
    public void showSubtitle(String subtitle) {

    }

    @Override
    public void showEntities(ArrayList<EntityVO> entities) {

    }

    /**
     * Marks the binder up to date and, when the arguments ask for the not-found warning, swaps the
     * delayed retry for an immediate one. If that retry reports not found again through
     * scrollToPage(long), binderUpToDate is now true, so the dialog shows instead of another wait.
     */
    @Override
    public void onBinderUpToDate() {
        binderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");

        boolean showFeedNotFoundWarning = getArguments() != null
                && getArguments().getBoolean("show_no_feed_found_warning", false);

        if (showFeedNotFoundWarning) {
            ThreadUtils.cancel(scrollToFeedTask);
            if (pendingFeedId != null) {
                scrollToFeed2(pendingFeedId);
            }
        }
    }

    @Override
    public void showCallError() {
        DimenUtil.showErrorToast(getContext());
    }

    /**
     * Handles a not-found report for sequence pageNum. A workflow binder whose arguments carry
     * objectType and a non-zero objectSequence checks that step instead. Otherwise it broadcasts
     * action_feed_not_found and, if the warning flag is set, shows the dialog at once when the
     * binder is up to date, or else parks the sequence and retries after 20 seconds while
     * scrollToFeedTask.isDone() is false. E.g. pageNum 42, not up to date, fresh task:
     * pendingFeedId becomes "42".
     */
    @Override
    public void scrollToPage(long pageNum) {
        final String pendingObjectType = getArguments().getString("objectType", "");
        final long pendingObjectId = getArguments().getLong("objectSequence", 0);
        if (mUserBinder != null && mUserBinder.isWorkflow()
                && !TextUtils.isEmpty(pendingObjectType) && pendingObjectId != 0) {
            loadStep(pendingObjectType, pendingObjectId);
        } else {
            Intent intent = new Intent("action_feed_not_found");
            intent.putExtra("entity_sequence", pageNum);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            boolean showFeedNotFoundWarning = getArguments() != null
                    && getArguments().getBoolean("show_no_feed_found_warning", false);

            Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}",
                    showFeedNotFoundWarning, binderUpToDate, scrollToFeedTask.isDone());

            if (showFeedNotFoundWarning) {
                if (binderUpToDate) {
                    showBinderNotFoundDialog(getContext());
                } else if (!scrollToFeedTask.isDone()) { // OK, let's wait for a while
                    pendingFeedId = String.valueOf(pageNum);
                    ThreadUtils.executeByCpuWithDelay(scrollToFeedTask, 20L, TimeUnit.SECONDS);
                }
            }
        }
    }

    private void showBinderNotFoundDialog(Context context) {
        new ColoredAlertDialogBuilder(context).setTitle(AppContext.getString(R.string.No_longer_exists))
                .setMessage(AppContext.getString(R.string.This_content_may_have_been_deleted_or_otherwise_removed))
                .setNegativeButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Parks like scrollToFeed2; a non-numeric id opens a SignatureFile built from the id and the
     * board id through showSignature.
     */
    public void scrollToSignature(String signatureId) {
        if (!binderReady) {
            pendingSignatureId = signatureId;
            return;
        }
        pendingSignatureId = null;

        if (isNumericId(signatureId)) {
            showUnreadCount("signature", Long.parseLong(signatureId));
        } else {
            SignatureFile signatureEntity = new SignatureFile();
            signatureEntity.setId(signatureId);
            signatureEntity.setObjectId(mUserBinder.getBoardId());
            showSignature(signatureEntity);
        }
    }

    /**
     * A null peer only logs a warning; otherwise the peer goes in as a UserImpl under
     * call_peer_user and the meet screen opens with no binder.
     */
    @Override
    public void onCallPeerReady(BoardUser member) {
        if (member == null) {
            Log.w(TAG, "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("call_peer_user", new UserImpl(member));
        BinderNavigator.navigateToMeet(getHostActivity(), null, bundle);
    }

    public void openFlowDetail(FeedItem feedItem) {
        Log.i(TAG, "openFlowDetail: flow={}", feedItem);
        BinderNavigator.navigateToFlowWithKeyboard(getContext(), feedItem, false);
    }
}
