/*
 * Runs a detail screen for one binder object with its activity feed listed below it. A presenter
 * created in onCreate, and rebuilt in showSummary, loads the data and calls back into the view
 * methods (showPreview, showNewItems, showAddedItems, showUpdates, showRemovedItems), which fill a
 * FlowAdapter in a RecyclerView whose header row is the subclass's flow helper. New text and voice
 * messages come from a voice input bar, and attachments come from a file picker. Editing an
 * existing comment swaps that bar for a separate edit box, and long-pressing a feed opens a
 * context menu whose entries depend on feed type, permissions and time windows. The fields
 * editingFeed and selectedFeed carry the long-pressed item into the edit, copy and delete paths,
 * while lifecycle methods pair setup with teardown for the back-stack listener, presenter activity
 * and the audio player.
 */
package app.binder.files;

import android.app.Activity;
import android.Manifest;
import androidx.fragment.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.WorkflowFolder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.base.PresenterSupportFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.meet.participant.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.InviteViaEmailActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import app.config2.ConfigManager;
import core.AppContext;
import core.IntentActions;
import app.datepicker.DatePickerDialog;
import app.deeplink.DateTimeUtil;
import chat.feed.DecoratedFeed;
import app.media.MediaProcessTask;
import mention.MentionAdapter;
import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.BotVariant;
import app.binder.model.FeedItem;
import app.binder.model.WorkflowStep;
import org.parceler.Parcels;
import permission.PermissionRequester;
import util.StringUtils;
import todo.CustomButtonDatePickerDialog;
import app.util.BinderUtil;
import app.util.ChatPermissions;
import app.util.ClipboardUtil;
import app.util.DateUtil;
import app.util.FeedMessageHelper;
import app.util.BinderActionUtil;
import app.util.MemberListUpdater;
import app.util.SnackbarUtil;
import app.util.UserCapUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * AbsFlowDetailsFragment should be used as the abstract super class for any binder object related list fragments, like flows.
 * Any common logic should be put here.
 */
public abstract class AbsFlowDetailsFragment<T extends BinderObjectPresenter, K extends EntityBase, V extends BinderItemViewHolder> extends PresenterSupportFragment<T>
        implements FlowView,
        VoiceInputBar.VoiceInputListener,
        View.OnClickListener,
        FlowFilePicker.FilePickerCallback,
        BaseFragment.BackPressInterceptor,
        FlowAdapter.OnFlowActionListener,
        BinderItemViewHolder.ItemActionListener,
        CustomButtonDatePickerDialog.OnCustomButtonClickListener,
        AudioPlayer.PlaybackListener,
        FlowFilePicker.PickerListener {

    private static final String TAG = "AbsFlowDetailsFragment";
    /**
     * Tag under which the reminder date picker is added, so onInitViews can find a surviving
     * picker and reattach this fragment as its custom-button listener, and onCustomButtonClick can
     * tell its clicks apart.
     */
    protected static final String REMIND_DATE_PICKER_FRAGMENT_TAG = "REMIND_DATE_PICKER";
    /**
     * Request code for the e-mail invite screen; onActivityResult consumes results with this code
     * itself and never passes them on to the file picker.
     */
    private static final int REQUEST_INVITE_EMAIL = 1301;

    /**
     * Tag of the reply-delete confirmation; onClickPositive compares dialog tags against it to
     * choose the action for the positive button.
     */
    private static final String ARG_DELETE_CHAT_REPLY_DLG = "delete_chat_reply_dlg";
    /**
     * Protected so subclasses can show their own base-object delete confirmation under this tag;
     * its positive button ends in onDeleteBaseObject.
     */
    protected static final String ARG_DELETE_BASE_OBJ_DLG = "delete_base_obj_dlg";

    /* edit mode */
    private static final int EDIT_MODE_COMMENT = 1;
    /**
     * EDIT_MODE_COMMENT is the only value this class ever assigns, both here and when Edit is
     * chosen from the context menu.
     */
    public int editMode = EDIT_MODE_COMMENT;

    /* selected feed for edit */
    public BinderFeed selectedFeed = null;

    /**
     * Looked up by binder id in onCreate, and only when a flow was passed in, so it can stay null;
     * chatConfig is read from it.
     */
    protected ChatControllerImpl chatController;

    /**
     * The compose bar for text and voice; onInitViews builds it and passes it the fragment as
     * listener, and onPause and back-stack changes dismiss it.
     */
    protected VoiceInputBar inputBoxHelper;
    protected LinearLayout inputBoxLayout;
    protected LinearLayout editMessageBox;
    /**
     * Text field of the edit box used to change an existing comment; each text change enables or
     * disables saveButton.
     */
    protected EmojiconAutoMentionedTextView messageInput;
    protected TextView saveButton;
    /**
     * Whether a voice message is being recorded.
     */
    protected boolean recording;
    /**
     * Created in onCreate only when a flow is present, so every use is guarded by a null check;
     * released and cleared in onDestroy.
     */
    protected FlowFilePicker attachmentHelper;
    /**
     * Created lazily on the first audio click through ensureVoiceRecordHelper, and released and
     * nulled in both onPause and onDestroy.
     */
    private AudioPlayer voiceRecordHelper;
    public ContextMenuRecyclerView recyclerView;
    protected FlowAdapter feedAdapter;
    /**
     * Built by the subclass in onInitViews and set as the adapter header, so adapter position 0 is
     * this header rather than a feed.
     */
    protected V flowHelper;
    /**
     * Stays null when no chat controller was found; isCopyEnabled then treats copy as allowed, and
     * the ChatPermissions expire-time lookups receive the null as is.
     */
    protected ChatConfig chatConfig;
    private View snackbarHolder;
    /**
     * Created on the first showMembers call and anchored to snackbarHolder; onDestroyView
     * dismisses its alert and drops it.
     */
    private PingUserAlertsManager mentionPicker;
    private FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Message of the feed chosen in the context menu. enterEditMode and deleteFeed act only while
     * it is non-null, and resetInputBox clears it.
     */
    protected BinderMessage editingFeed;
    private MentionAdapter mentionAdapter;
    /**
     * Taken from the "BinderFlowVO" argument in onCreate or passed to showPreview; while it is
     * null the input box stays hidden and no file picker exists.
     */
    protected FeedItem binderFlow;
    /**
     * Set by showPreview from the flow's binder id, or by showSummary from the entity's object id
     * when still unset; getBinderId, permissions and mentions read it.
     */
    protected Binder2 binder;
    /**
     * User has scrolled the message list
     */
    private boolean userScrolling;
    /**
     * binder object
     */
    public K entity;

    /**
     * Shared by showEmpty and dismiss. It is cleared when the progress alert completes, so dismiss
     * only closes an alert that is still open, and the next showEmpty builds a fresh listener.
     */
    private MXAlertDialog.AlertListener importDialogListener = null;
    protected MaterialToolbar toolbar;
    /**
     * Read from the "arg_flow_show_is_half" argument in onCreate, with false as the default.
     */
    protected boolean halfScreen = false;
    /**
     * Used by showPreview to open the keyboard one second after a large-group flow is shown.
     */
    protected Handler handler = new Handler();
    /**
     * Raised when the user sends text or finishes a voice recording; the next showAddedItems
     * consumes it and scrolls to the end once.
     */
    protected boolean scrollToBottomOnLoad = false;

    /**
     * setRetainInstance(true) keeps this instance, and so its presenter, flow and binder fields,
     * across activity recreation; only the views are rebuilt in onInitViews.
     */
    public AbsFlowDetailsFragment() {
        // Required empty public constructor.
        setRetainInstance(true);
    }

    /**
     * Builds the whole view tree. initExtraViews runs right after the content view is set, the
     * adapter and its header exist before the RecyclerView gets the adapter, and
     * presenter.initWithView runs only after every widget it may reach has been looked up.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        mRootView = mInflater.inflate(R.layout.fragment_abs_flow_details, null, false);
        setContentView(mRootView);
        initExtraViews();
        showLoading();

        snackbarHolder = findViewById(R.id.snackbar_holder);
        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getHostActivity()));
        feedAdapter = new FlowAdapter(this);
        flowHelper = createFlowHelper();
        // Whether the header shows the binder name comes from the
        // "arg_flow_detail_show_binder_name" argument and defaults to false.
        flowHelper.setShowMeta(showBinderName());
        feedAdapter.setHeader(flowHelper);
        recyclerView.setAdapter(feedAdapter);
        // A drag closes any open file selector so the list stays visible; userScrolling is set on
        // each scroll step and cleared once the list comes to rest.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (null != attachmentHelper) {
                        attachmentHelper.dismissFileSelector();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }
        });

        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The list got shorter at the bottom, as when the keyboard opens under
                // ADJUST_RESIZE. After 100 ms it scrolls to the last row so the newest item stays
                // visible.
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int lastPosition = recyclerView.getAdapter().getItemCount() - 1;
                            // A count of 1 means only the header row exists, so lastPosition 0 is
                            // skipped. For example, with 5 rows the list scrolls to position 4.
                            if (lastPosition > 0) {
                                recyclerView.smoothScrollToPosition(lastPosition);
                            }
                        }
                    }, 100);
                }
            }
        });

        recyclerView.setOnCreateContextMenuListener(contextMenuListener);
        // The add button follows isAddButtonEnabled (false here) and voice input follows
        // showAddFileButton (true here), so subclasses switch both through those hooks.
        inputBoxHelper = VoiceInputBar.create()
                .attach(getHostActivity(), getContentView())
                .setAddButtonEnabled(isAddButtonEnabled())
                .setVoiceEnabled(showAddFileButton())
                .setListener(this);
        inputBoxLayout = (LinearLayout) findViewById(R.id.layout_input_box);
        // Without a flow there is nothing to post to, so the compose bar is hidden;
        // updateInputBoxVisibility later resets it from write permission.
        inputBoxLayout.setVisibility(binderFlow == null ? View.GONE : View.VISIBLE);

        // A date picker shown before activity recreation is restored by the fragment manager
        // without its click listener, so this fragment is set as the listener again.
        if (getHostActivity() != null) {
            FragmentManager fragmentManager = getHostActivity().getSupportFragmentManager();
            if (fragmentManager != null) {
                CustomButtonDatePickerDialog datePicker = (CustomButtonDatePickerDialog) fragmentManager.findFragmentByTag(REMIND_DATE_PICKER_FRAGMENT_TAG);
                if (datePicker != null) {
                    datePicker.setOnCustomButtonClickListener(this);
                }
            }
        }

        editMessageBox = (LinearLayout) findViewById(R.id.layout_edit_message_box);
        messageInput = (EmojiconAutoMentionedTextView) findViewById(R.id.et_msg_input);
        // While the edit field has focus the window resizes around the keyboard, which triggers
        // the scroll-to-end layout listener. Otherwise it pans, the same mode set in
        // onActivityCreated.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getHostActivity() != null) {
                    if (hasFocus) {
                        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text with only whitespace counts as empty. For example, "   " disables Save
                // while " a " enables it.
                boolean isInputValid = !TextUtils.isEmpty(s.toString().trim());
                if (saveButton != null) {
                    saveButton.setEnabled(isInputValid);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);

        // The presenter is normally created in onCreate, which runs before this; attaching here
        // lets it reach the views that now exist.
        if (presenter != null) {
            presenter.initWithView(this);
        }

        // Any back-stack change closes the voice input bar. The listener is kept in a field so
        // onDestroyView can remove it from the activity's fragment manager.
        backStackListener = new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i(TAG, "onBackStackChanged");

                if (inputBoxHelper != null) {
                    inputBoxHelper.dismiss();
                }
            }
        };
        getHostActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adjust screen when the keyboard is shown.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * Invite results are handled here alone. All other request codes go to the file picker, which
     * owns the camera, gallery and document picks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INVITE_EMAIL) {
            if (resultCode == Activity.RESULT_OK && data != null && presenter != null) {
                // The invite screen returns the address under the "email" extra, and the presenter
                // sends the invitation.
                presenter.inviteUser(data.getStringExtra("email"));
            }
            return;
        }
        if (attachmentHelper != null) {
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After the view is rebuilt, the file picker restores its selector from the child fragment
     * manager, if one was showing.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (attachmentHelper != null) {
            attachmentHelper.restoreFileSelector(getChildFragmentManager());
        }
    }

    /**
     * Returns the UI to compose mode by clearing the text, hiding the edit box, showing the
     * compose bar, dropping editingFeed and closing the keyboard. It shows the compose bar
     * whatever the permission, which is why setEditable recomputes visibility after calling it.
     */
    private void resetInputBox() {
        if (messageInput != null) {
            messageInput.setText("");
        }
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.GONE);
        }
        if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(View.VISIBLE);
        }
        editingFeed = null;
        // Closes the keyboard through the window of the activity's content view, since
        // messageInput may not hold the focus.
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Handles only the Cancel and Save buttons of the edit box; other views are ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            resetInputBox();
        } else if (id == R.id.tv_save) {
            String newTitle = messageInput != null
                    ? messageInput.getText().toString()
                    : "";
            // Saving whitespace-only text does nothing and leaves edit mode open, matching the
            // disabled Save button.
            if (TextUtils.isEmpty(newTitle.trim())) {
                return;
            }
            String previousTitle = BinderUtil.getTitle(editingFeed);
            // Text identical to the title of the feed being edited only closes the editor, and the
            // server is not called.
            if (messageInput != null && (StringUtils.equals(newTitle, previousTitle))) {
                // do nothing, if text not changed
                resetInputBox();
            } else {
                // Sending must come before resetInputBox, because the reset empties messageInput,
                // which sendEditedMessage reads.
                sendEditedMessage();
                resetInputBox();
            }
        }
    }

    /**
     * Reply deletion rebuilds a BinderFeed from the "objectId" and "itemId" stored in the dialog
     * arguments by showDeleteReplyDialog, since only those ids reach this callback.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if (ARG_DELETE_CHAT_REPLY_DLG.equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String binderId = args.getString("objectId");
                String feedId = args.getString("itemId");

                BinderFeed feedItem = new BinderFeed();
                feedItem.setObjectId(binderId);
                feedItem.setId(feedId);
                // deleteFeed still requires editingFeed to be set from the context-menu selection,
                // otherwise the delete does nothing.
                deleteFeed(feedItem);
            }
        } else if (ARG_DELETE_BASE_OBJ_DLG.equals(tag)) {
            onDeleteBaseObject();
        }
    }

    /**
     * Reached from the back press and from the deleted-binder alert; it lets the presenter post
     * its show event before the host activity is finished.
     */
    @Override
    public void onClose() {
        if (presenter != null) {
            presenter.postShowEvent();
        }
        DimenUtil.finishActivity(getHostActivity());
    }

    /**
     * Called in case of positive button pressed on base object delete confirmation.
     */
    protected void onDeleteBaseObject() {
    }

    /**
     * Deletes only while editingFeed is non-null, which onFeedMenuItemSelected ensures before
     * reaching here, and then clears it so a second call does nothing.
     */
    protected void deleteFeed(BinderFeed feedItem) {
        if (editingFeed != null && presenter != null) {
            presenter.deleteComment(feedItem);
            editingFeed = null;
        }
    }

    /**
     * This method will be called when an item in the context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The user has selected an item from the context menu.
        if (item.getGroupId() == 18) {
            // Only group 18 entries, which contextMenuListener adds for feed rows, are routed
            // here; the super call still runs for every item.
            onFeedMenuItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Defines the context menu displayed in the flow window.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        // Builds the long-press menu for one row. Every entry uses group 18, and item ids are
        // chosen per feed type so onFeedMenuItemSelected can branch on them.
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
            // Without adapter menu info the pressed row is unknown, so no menu is shown.
            if (menuinfo == null) {
                return;
            }

            // Position 0 is the header set in onInitViews, so its menu belongs to the subclass;
            // every other position maps to a feed in the adapter.
            int position = ((AdapterView.AdapterContextMenuInfo) menuinfo).position;
            if (position == 0) {
                AbsFlowDetailsFragment.this.populateContextMenu(menu, view, menuinfo);
            } else {
                DecoratedFeed decoratedFeed = null;
                if (feedAdapter != null) {
                    decoratedFeed = feedAdapter.getItem(position);
                }
                if (decoratedFeed == null) {
                    return;
                }
                // Opening a menu ends any edit in progress and clears editingFeed, so the
                // selection below starts from a clean state.
                resetInputBox();
                BinderFeed feedItem = decoratedFeed.getFeed();
                // Three time windows are derived from the feed's creation time and the configured
                // expiry times: canModify gates Edit, canDelete gates message Delete, and
                // canDeleteFile gates Delete for types 1206 and 1231.
                boolean canModify = FeedMessageHelper.isWithinCreatedWindow(feedItem, ChatPermissions.getEffectiveModifyExpireTime(chatConfig));
                boolean canDelete = FeedMessageHelper.isWithinCreatedWindow(feedItem, ChatPermissions.getEffectiveDeleteExpireTime(chatConfig));
                boolean canDeleteFile = FeedMessageHelper.isWithinCreatedWindow(feedItem, ChatPermissions.getFileDeleteExpireTime(chatConfig));
                int feedType = feedItem.getType();
                // Types 102, 260 and 605 share one rule set. Copy needs an unshared message and
                // copy enabled, while Edit and Delete need an embedded file and write access. Edit
                // also needs an unshared message within canModify, and Delete needs the config
                // flag within canDelete.
                if (feedType == 102) {
                    if (!BinderUtil.isShared(FeedMessageHelper.getMessage(feedItem)) && isCopyEnabled()) {
                        // Only the ids 1001 to 1003 used for type 102 have cases in
                        // onFeedMenuItemSelected; the ids for the other types go to
                        // onFeedMenuItemExtra.
                        menu.add(18, 1003, 0, getString(R.string.Copy));
                    }
                    if (decoratedFeed.hasEmbeddedFile() && canEditBinder()) {
                        if (!BinderUtil.isShared(FeedMessageHelper.getMessage(feedItem)) && canModify) {
                            menu.add(18, 1001, 0, getString(R.string.Edit));
                        }
                        if (ConfigManager.getInstance().isEnabled(R.bool.enable_delete_binder_content) && canDelete) {
                            menu.add(18, 1002, 0, getString(R.string.Delete));
                        }
                    }
                } else if (feedType == 606) {
                    TaskEntity t = feedItem.getTodo();
                    // Type 606 offers Delete only when its reference is not deleted, the task
                    // exists and is not completed. Preview mode then decides by sharing
                    // restriction, and otherwise write access decides.
                    boolean visible = !feedItem.getTodoReference().isDeleted() && t != null && !t.isCompleted();
                    if (visible) {
                        if (presenter.isPreviewMode()) {
                            visible = presenter.hasSharingRestriction();
                        } else {
                            visible = canEditBinder();
                        }
                    }
                    if (visible) {
                        menu.add(18, 1013, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 1206) {
                    // Type 1206 follows the same reference and permission checks without a
                    // completion test, and also needs the file-delete window.
                    boolean visible = !feedItem.getSignatureReference().isDeleted();
                    if (visible) {
                        if (presenter.isPreviewMode()) {
                            visible = presenter.hasSharingRestriction();
                        } else {
                            visible = canEditBinder();
                        }
                    }
                    if (visible && canDeleteFile) {
                        menu.add(18, 1033, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 1231) {
                    // Type 1231 mirrors type 1206, using the transaction reference and its own
                    // item id 1034.
                    boolean visible = !feedItem.getTransactionReference().isDeleted();
                    if (visible) {
                        if (presenter.isPreviewMode()) {
                            visible = presenter.hasSharingRestriction();
                        } else {
                            visible = canEditBinder();
                        }
                    }
                    if (visible && canDeleteFile) {
                        menu.add(18, 1034, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 260) {
                    // Placeholder rows of type 260 get no menu entries at all.
                    if (!decoratedFeed.isPlaceholder()) {
                        if (!BinderUtil.isShared(FeedMessageHelper.getMessage(feedItem)) && isCopyEnabled()) {
                            menu.add(18, 1017, 0, getString(R.string.Copy));
                        }

                        if (decoratedFeed.hasEmbeddedFile() && canEditBinder()) {
                            if (!BinderUtil.isShared(FeedMessageHelper.getMessage(feedItem)) && canModify) {
                                menu.add(18, 1018, 0, getString(R.string.Edit));
                            }
                            if (ConfigManager.getInstance().isEnabled(R.bool.enable_delete_binder_content) && canDelete) {
                                menu.add(18, 1019, 0, getString(R.string.Delete));
                            }
                        }
                    }
                } else if (feedType == 605) {
                    // Type 605 repeats the type 260 rules with its own ids 1020 to 1022, and
                    // placeholders are skipped here too.
                    if (!decoratedFeed.isPlaceholder()) {
                        if (!BinderUtil.isShared(FeedMessageHelper.getMessage(feedItem)) && isCopyEnabled()) {
                            menu.add(18, 1020, 0, getString(R.string.Copy));
                        }

                        if (decoratedFeed.hasEmbeddedFile() && canEditBinder()) {
                            if (!BinderUtil.isShared(FeedMessageHelper.getMessage(feedItem)) && canModify) {
                                menu.add(18, 1021, 0, getString(R.string.Edit));
                            }
                            if (ConfigManager.getInstance().isEnabled(R.bool.enable_delete_binder_content) && canDelete) {
                                menu.add(18, 1022, 0, getString(R.string.Delete));
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Populates the flow context menu.
     *
     * @param menuInfo The extra menu information to add.
     */
    abstract protected void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);

    /**
     * Handler the selection of a flow item.
     */
    private void onFeedMenuItemSelected(MenuItem item) {
        // The menu position is resolved to the same adapter row that built the menu, and
        // editingFeed is set to that row's message before the switch so the cases below can use
        // it.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DecoratedFeed item1 = null;
        if (feedAdapter != null) {
            item1 = feedAdapter.getItem(menuInfo.position);
        }
        if (item1 == null) {
            return;
        }
        editingFeed = FeedMessageHelper.getMessage(item1.getFeed());

        switch (item.getItemId()) {
            // Edit keeps the whole feed in selectedFeed as well, because sendEditedMessage checks
            // its type, and then opens the edit box.
            case 1001:
                if (editingFeed != null) {
                    selectedFeed = item1.getFeed();
                    editMode = EDIT_MODE_COMMENT;
                    enterEditMode();
                }
                break;
            case 1003:
                // Copy puts the message description on the clipboard and clears editingFeed, since
                // no edit follows.
                if (editingFeed != null) {
                    String text = BinderUtil.getDescription(editingFeed);
                    ClipboardUtil.copyToClipboard(getHostActivity(), text);
                    editingFeed = null;
                }
                break;
            // Delete leaves editingFeed set, because deleteFeed needs it, whether it is called now
            // or after the confirmation dialog's positive button.
            case 1002:
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(item1.getFeed());
                } else {
                    deleteFeed(item1.getFeed());
                }
                break;
            // Any other id, including those for types 260, 605, 606, 1206 and 1231, clears
            // editingFeed and is passed to the subclass hook.
            default:
                editingFeed = null;
                onFeedMenuItemExtra(item, item1);
        }
    }

    /**
     * Sends the edit box text as the new body of selectedFeed, along with the names mentioned in
     * it.
     */
    protected void sendEditedMessage() {
        if (messageInput == null) {
            return;
        }
        String inputMessage = messageInput.getText().toString();
        // The text must keep something after spaces and newlines are removed. For example, " \n "
        // becomes empty and nothing is sent.
        if (!TextUtils.isEmpty(inputMessage) && !TextUtils.isEmpty(inputMessage.replaceAll(" ", "").replaceAll("\n", ""))) {
            // Only type 102 feeds are updated; for other types the keyboard still closes but
            // nothing is sent.
            if (selectedFeed != null && selectedFeed.getType() == 102) {
                if (presenter != null) {
                    presenter.updateComment(selectedFeed, inputMessage, null, getMentionCandidates(inputMessage));
                }
            }
            DimenUtil.hideKeyboard(messageInput.getContext(), messageInput);
        }
    }


    /**
     * Handler the selection of a flow item.
     */
    protected void onFeedMenuItemExtra(MenuItem item, DecoratedFeed decoratedFeed) {
    }

    /**
     * Swaps the compose bar for the edit box, fills it with the current title and places the
     * cursor at its end. It does nothing unless a feed was chosen.
     */
    protected void enterEditMode() {
        if (editingFeed == null) {
            return;
        }
        String text = BinderUtil.getTitle(editingFeed);
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.VISIBLE);
        }
        if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(View.GONE);
        }
        if (messageInput != null) {
            messageInput.setText(text);
            messageInput.setSelection(text.length());
            // Auto open the soft keyboard with a delay
            getHostActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             // The delayed runnable checks the field again, because the view may
                             // be gone after the 200 ms wait.
                             if (messageInput != null) {
                                 messageInput.requestFocus();
                                 DimenUtil.showKeyboard(messageInput.getContext(), messageInput);
                             }
                         }
                     },
                    200);
        }
    }

    /**
     * Called in onCreate and again on each showSummary; showSummary cleans up the previous
     * presenter before replacing it.
     */
    protected abstract T createPresenter();

    /**
     * Called once per view creation in onInitViews; the result becomes the adapter header at
     * position 0.
     */
    protected abstract V createFlowHelper();

    /**
     * Hook for subclasses that runs after the content view is set and before the shared widgets
     * are looked up and wired.
     */
    protected void initExtraViews() {
    }

    public void openUserProfile(BoardUser userObj) {
        // Nothing opens for a missing, deleted or own user, when the profile page is disabled in
        // config, or when no activity is attached.
        if (userObj == null || userObj.isMyself() || userObj.isDeleted()) {
            return;
        }
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_user_profile_page)) {
            return;
        }

        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        Intent userDetailIntent = ProfileDetailsActivity.createIntent(activity, userObj, true, true);
        startActivity(userDetailIntent);
    }

    /**
     * The object shown here could not be loaded or is gone.
     */
    @Override
    public void showSnackbar() {
        if (mRootView != null) {
            SnackbarUtil.showResourceSnackbar(mRootView, R.string.This_content_may_have_been_deleted_or_otherwise_removed, 0);
        }
    }

    /**
     * Shows the pinned-added or pinned-removed snackbar, then invalidates the options menu so it
     * is rebuilt for the new pin state.
     */
    @Override
    public void setRefreshing(boolean isAdded) {
        if (mRootView != null) {
            SnackbarUtil.showResourceSnackbar(
                    mRootView,
                    isAdded ? R.string.Pinned_item_added : R.string.Pinned_item_removed,
                    0);
        } else {
            Log.w(TAG, "showPinMessage: root view is invalid!");
        }
        if (getHostActivity() != null) {
            getHostActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Does nothing here, although onInitViews, showPreview and setEditable all call it.
     */
    @Override
    public void showLoading() {

    }

    /**
     * Shows a progress alert for an import in progress. The listener is reused while one exists
     * and reset to null when the alert completes.
     */
    @Override
    public void showEmpty() {
        if (importDialogListener == null) {
            importDialogListener = new MXAlertDialog.AlertListener() {
                @Override
                public void onComplete() {
                    importDialogListener = null;
                }
            };
        }

        MXAlertDialog.showProgressAlert(
                getHostActivity(),
                getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation),
                importDialogListener);
    }

    /**
     * Closes the import progress alert only while its listener is still set.
     */
    @Override
    public void dismiss() {
        if (importDialogListener != null) {
            MXAlertDialog.dismissAlert(importDialogListener);
        }
    }

    private void ensureVoiceRecordHelper() {
        if (voiceRecordHelper == null) {
            voiceRecordHelper = new AudioPlayer(this);
        }
    }

    /**
     * Detaches the presenter before the views go away, and removes the back-stack listener and
     * mention picker that were tied to this view. The presenter itself survives, since the
     * instance is retained.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        if (backStackListener != null && getHostActivity() != null) {
            getHostActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        if (mentionPicker != null) {
            mentionPicker.dismissAlert();
            mentionPicker = null;
        }
        super.onDestroyView();
    }

    /**
     * Rebinds the screen to a new entity. The old presenter is cleaned up and a fresh one is built
     * with no flow, given the entity and its binder id, and attached to this view. The binder is
     * created from the entity only when none exists yet.
     */
    @Override
    public void showSummary(EntityBase object) {
        this.entity = (K) object;
        if (binder == null) {
            binder = new Binder2(entity.getObjectId());
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        T newPresenter = createPresenter();
        presenter = newPresenter;
        newPresenter.initWithFlow(null);
        presenter.setBaseObject(entity);
        flowHelper.setItem(entity);
        presenter.setBinderId(entity.getObjectId());
        // The presenter is inactive whenever the "workflow_preview_type" argument is present,
        // whatever its value; onCreate applies the same rule.
        presenter.setInactive(getArguments().containsKey("workflow_preview_type"));
        presenter.initWithView(this);
    }

    /**
     * Stores the flow and rebuilds binder from the flow's binder id. The entity is taken from the
     * flow only when none was set, and a null flow keeps the earlier state but still refreshes the
     * header and list.
     */
    @Override
    public void showPreview(FeedItem binderFlow) {
        if (binderFlow != null) {
            this.binderFlow = binderFlow;
            if (entity == null) {
                entity = (K) binderFlow.getBaseObject();
            }
            binder = new Binder2();
            binder.setObjectId(binderFlow.getBinderId());
        }

        if (flowHelper != null) {
            flowHelper.setBinderContext(binderFlow);
            flowHelper.setItem(entity);
            flowHelper.setEnabled(canEditBinder());
            flowHelper.setActivity(getHostActivity());
        }
        notifyEntityUpdated();
        showLoading();

        // Editing is turned on only for large groups; otherwise setEditable(false) resets the
        // input. The keyboard opens one second later when the "arg_flow_detail_show_keyboard"
        // argument asks for it.
        boolean largeGroup = ChatPermissions.isLargeGroup(binder);
        setEditable(largeGroup);
        if (largeGroup && showKeyboard()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showInputKeyboard(true);
                }
            }, 1000);
        }
    }

    /**
     * Shows the compose bar only with write access, and refreshes the add button from
     * isAddButtonEnabled.
     */
    protected void updateInputBoxVisibility() {
        if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(canEditBinder() ? View.VISIBLE : View.GONE);
        }
        if (inputBoxHelper != null) {
            inputBoxHelper.setAddButtonEnabled(isAddButtonEnabled());
        }
    }

    /** The entity is the stand-in (mock) of a flow step not started yet: its real object does not exist. */
    public boolean hasEntity() {
        return entity != null && entity.isMock();
    }

    /**
     * When editing is turned off, resetInputBox forces the compose bar visible, so visibility is
     * computed a second time afterwards to apply the permission again.
     */
    @Override
    public void setEditable(boolean show) {
        showLoading();
        updateInputBoxVisibility();
        if (flowHelper != null) {
            flowHelper.setEnabledState(show);
        }
        if (!show) {
            resetInputBox();
            updateInputBoxVisibility();
        }
    }

    @Override
    public void showError2(int errorCode, String error) {
        UiUtils.showFileErrorDialog(getContext(), errorCode, error);
    }

    /**
     * Write access comes from the presenter; with no presenter the answer is false.
     */
    protected boolean canEditBinder() {
        return presenter != null && presenter.canWrite();
    }

    /**
     * With a binder, the copy permission in the current preview mode decides. Without a binder a
     * warning is logged and forwarding is allowed.
     */
    protected boolean canForwardMessage() {
        if (binder != null) {
            return new ChatPermissions(binder, presenter.isPreviewMode()).canCopy();
        }
        Log.w(TAG, "canForwardMessage: invalid binder object!");
        return true;
    }

    /**
     * Three conditions must hold: a presenter exists, it allows adding files, and the chat config
     * allows it. A missing controller or config counts as allowed.
     */
    protected boolean canAddFile() {
        ChatControllerImpl impl = (ChatControllerImpl) ActionListenerManager
                .getInstance()
                .getObject(getBinderId(), "ChatController");
        boolean isAddFileEnabled = true;
        if (impl != null && impl.getChatConfig() != null) {
            isAddFileEnabled = impl.getChatConfig().isAddFileEnabled();
        }
        return presenter != null && presenter.isAddFileAllowed() && isAddFileEnabled;
    }

    /**
     * Returns the binder's object id, with a fixed fallback when no binder is set.
     */
    protected String getBinderId() {
        if (binder != null) {
            return binder.getObjectId();
        }

        return "";
    }

    /**
     * Prefers the flow's base-object feed, and returns null when neither a flow nor the argument
     * provides one.
     */
    protected BinderFeed getBinderFeed() {
        if (binderFlow != null) {
            return binderFlow.getBaseObjectFeed();
        }
        // Opened from a feed (navigateToFlowFromFeed, a chat message): the feed comes as "BinderFeedVO".
        if (getArguments() != null && getArguments().containsKey(BinderFeedVO.NAME)) {
            return ((BinderFeedVO) Parcels.unwrap(getArguments().getParcelable(BinderFeedVO.NAME))).toBinderFeed();
        }

        return null;
    }

    /**
     * With no binder yet, a Binder2 is built from the entity's object id to read its last
     * workflow. The result is null when neither binder nor entity exists.
     */
    protected WorkflowFolder getBinderInfo() {
        if (binder != null) {
            return binder.getLastWorkflow();
        } else if (entity != null) {
            Binder2 binder = new Binder2(entity.getObjectId());
            return binder.getLastWorkflow();
        }

        return null;
    }

    /**
     * Falls back to a Binder2 built from the entity's object id when no binder has been set.
     */
    protected boolean isBinderOwnerMyself() {
        if (binder != null) {
            return binder.getOwner().isMyself();
        } else {
            Binder2 binder = new Binder2(entity.getObjectId());
            return binder.getOwner().isMyself();
        }
    }

    /**
     * Sends a local VOICE_RECORDING broadcast whose boolean extra is true when recording starts
     * and false when it stops or the voice button is released.
     */
    private void sendVoiceRecordBroadcast(boolean state) {
        Intent intent = new Intent(IntentActions.VOICE_RECORDING);
        intent.putExtra("key_voice_message_record", state);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Points the mention adapter at the presenter's binder, then wires it into both the compose
     * bar and the edit field unless the presenter reports mentions disabled. Typing a keyword
     * filters it, and clearing the mention reloads the full member names.
     */
    private void updateMentionAdapter() {
        if (mentionAdapter != null && presenter != null) {
            mentionAdapter.setBinder(presenter.getBinder());
        }

        if (presenter == null || !presenter.isMentionDisabled()) {
            if (inputBoxHelper != null) {
                inputBoxHelper.setAutoCompleteAdapter(mentionAdapter);
            }
            if (messageInput != null) {
                messageInput.setAdapter(mentionAdapter);
                messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onMentionKeyword(CharSequence keyWord) {
                        if (mentionAdapter != null) {
                            mentionAdapter.filter(keyWord.toString());
                        }
                    }

                    @Override
                    public void onMentionCleared() {
                        if (mentionAdapter != null) {
                            MemberListUpdater.refreshMemberNames(mentionAdapter);
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads bots into the mention adapter and then rewires it, so the new entries are offered as
     * mention suggestions.
     */
    @Override
    public void showMemberList(List<Bot> members) {
        MemberListUpdater.reloadBots2(mentionAdapter, members);
        updateMentionAdapter();
    }

    /**
     * Loads contacts into the mention adapter and then rewires it in the same way as
     * showMemberList.
     */
    @Override
    public void showContacts(List<BoardUser> contacts) {
        MemberListUpdater.reloadMembers(mentionAdapter, contacts);
        updateMentionAdapter();
    }

    /**
     * Lets the picker decide whether to show an alert for these users in this binder. Choosing a
     * user sends an invite by e-mail, unless the user cap check for users.size() reports the limit
     * reached.
     */
    @Override
    public void showMembers(List<String> userIds, List<BoardUser> users) {
        if (mentionPicker == null) {
            mentionPicker = new PingUserAlertsManager(getHostActivity(), snackbarHolder);
        }
        if (binder != null) {
            mentionPicker.checkIfNeedShowAlert(binder.getUserBoard(), userIds, users, new PingUserAlertsManager.UserSelectListener() {
                @Override
                public void onUserSelected(UserBase user) {
                    if (!UserCapUtil.isLimitExceeded(getContext(), users.size())) {
                        presenter.inviteUser(user.getEmail());
                    }
                }
            });
        }
    }

    /**
     * Closes the mention alert once its backup user shows up among the partners.
     */
    @Override
    public void showPartners(List<BoardUser> partners) {
        if (mentionPicker != null) {
            UserBase contact = mentionPicker.getBackupUser();
            if (contact != null && ChatPermissions.containsContact(partners, contact)) {
                mentionPicker.dismissAlert();
            }
        }
    }

    /**
     * Opens the page viewer only with a flow and a file whose first page has type 0. A fresh
     * Binder2 with the flow's binder id is passed to the navigator.
     */
    @Override
    public void showDetail(BinderFile binderFile) {
        if (null != binderFlow
                && null != binderFile
                && null != binderFile.getFirstPage()
                && binderFile.getFirstPage().getPageType() == 0) {
            Binder2 binder = new Binder2();
            binder.setObjectId(binderFlow.getBinderId());
            BinderNavigator.navigateToObjectAtPageView(getHostActivity(), binder, binderFile);
        }
    }

    /**
     * A feed that the audio player is currently on is stopped before its row is removed, so
     * playback does not continue for a row that is gone.
     */
    @Override
    public void showRemovedItems(List<BinderFeed> binderFeeds) {
        if (feedAdapter == null) {
            return;
        }

        if (binderFeeds != null && !binderFeeds.isEmpty()) {
            for (BinderFeed item : binderFeeds) {
                if (voiceRecordHelper != null && voiceRecordHelper.isCurrentEntity(item)) {
                    stopVoiceRecord();
                }
                feedAdapter.remove(item);
            }
        }
    }

    /**
     * Each changed feed is updated in the adapter in place.
     */
    @Override
    public void showUpdates(List<BinderFeed> binderFeeds) {
        if (feedAdapter == null) {
            return;
        }
        if (binderFeeds != null && !binderFeeds.isEmpty()) {
            for (BinderFeed item : binderFeeds) {
                feedAdapter.update(item);
            }
        }
    }

    @Override
    public void showNewItems(List<BinderFeed> binderFeeds) {
        if (binderFeeds == null) {
            return;
        }

        List<DecoratedFeed> items = new ArrayList<>();
        BinderFeed signatureFeed = null;
        BinderFeed todoFeed = null;
        for (BinderFeed item : binderFeeds) {
            if (item.getType() == 604) {
                todoFeed = item;
                break;
            }

            if (item.getType() == 1200) {
                signatureFeed = item;
                break;
            }
        }

        for (BinderFeed item : binderFeeds) {
            if (!FeedMessageHelper.isDisplayable(item)) {
                Log.w(TAG, "setListData: not supported feed type: {}", item.getType());
                continue;
            }

            if (signatureFeed != null && FeedMessageHelper.isSignatureCompleted(signatureFeed, item)) {
                Log.w(TAG, "setListData: signature created feed is not supported!");
                continue;
            }

            if (todoFeed != null && todoFeed.equals(item)) {
                Log.w(TAG, "setListData: first todo assignee feed is not supported!");
                continue;
            }

            items.add(DecoratedFeed.create(item));
        }

        feedAdapter.setItems(items);
        feedAdapter.notifyDataSetChanged();
    }

    /**
     * Appends feeds at the end. After a send, the scroll waits 600 ms and reads the item count
     * only when it runs, so it reaches the newly added rows.
     */
    @Override
    public void showAddedItems(List<BinderFeed> binderFeeds) {
        if (feedAdapter == null) {
            return;
        }
        if (binderFeeds != null && !binderFeeds.isEmpty()) {
            feedAdapter.addAll(binderFeeds);
        }
        if (scrollToBottomOnLoad) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(feedAdapter.getItemCount());
                }
            }, 600);
            // The flag is cleared at once, so only the first batch after a send scrolls, even if
            // that batch is empty.
            scrollToBottomOnLoad = false;
        }
    }

    /**
     * Despite its name, parses the string as a URL and opens it; a malformed string is only
     * printed.
     */
    @Override
    public void showTitle(String webUrl) {
        if (!TextUtils.isEmpty(webUrl)) {
            URL url = null;
            try {
                url = new URL(webUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            DimenUtil.openUrl(getHostActivity(), url);
        }

    }

    /**
     * Rebinds every row, including the header, after the entity or permissions change.
     */
    @Override
    public void notifyEntityUpdated() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        getHostActivity().invalidateOptionsMenu();
        notifyEntityUpdated();
    }

    /**
     * Applies the same rule for blank text as sendEditedMessage. The scroll flag is raised before
     * sending so the resulting showAddedItems scrolls to the new message.
     */
    @Override
    public void onSendText(String message) {
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(message.replaceAll(" ", "").replaceAll("\n", ""))) {
            scrollToBottomOnLoad = true;
            if (presenter != null) {
                presenter.sendTextMessage(message, MemberListUpdater.findMentionedNames(message, new ArrayList<>(mentionAdapter.getItems()), binder.getUserBoard()));
            }
        }
    }

    protected void showInputKeyboard(boolean show) {
        if (null != inputBoxHelper) {
            inputBoxHelper.focusInput(show);
        }
    }

    /**
     * Off here; subclasses override it. onInitViews, updateInputBoxVisibility and clearSelection
     * read it.
     */
    protected boolean isAddButtonEnabled() {
        return false;
    }

    protected boolean canEditFeeds() {
        return canEditBinder();
    }

    /**
     * Clicks on add are ignored while the presenter reports the object locked.
     */
    @Override
    public void onAddClicked(View anchor) {
        if (!presenter.isLocked()) {
            runTwoFactorCheck(anchor);
        }
    }

    /**
     * If the chat controller for this binder has a two-factor listener, the file selector opens
     * only after it reports allowed, and errors are just logged. With no controller or no
     * listener, the selector opens at once.
     */
    private void runTwoFactorCheck(View view) {

        ChatControllerImpl chatController = (ChatControllerImpl)
                ActionListenerManager.getInstance().getObject(binder.getObjectId(), "ChatController");
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean isAllow) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", isAllow);
                    if (isAllow) {
                        if (null != attachmentHelper) {
                            attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getObjectId());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (null != attachmentHelper) {
                attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getObjectId());
            }
        }
    }

    /**
     * Returns the add button to the state that isAddButtonEnabled reports.
     */
    @Override
    public void clearSelection() {
        if (null != inputBoxHelper) {
            inputBoxHelper.setAddButtonEnabled(isAddButtonEnabled());
        }
    }

    protected boolean isCopyEnabled() {
        return chatConfig == null || chatConfig.isCopyMessageEnabled();
    }

    @Override
    public void onFilesSelected(BinderFolder object, List<Uri> uris, boolean bUploadAllowed) {
        if (presenter != null) {
            presenter.uploadFileUris(object, uris, bUploadAllowed);
        }
    }

    /**
     * Added file paths go the same way as scanned documents, with isNew false.
     */
    @Override
    public void onFilesAdded(BinderFolder object, List<String> paths) {
        onDocScanned(object, paths, false);
    }

    @Override
    public void onDocScanned(BinderFolder folder, List<String> imagePaths, boolean isNew) {
        Log.i(TAG, "uploadFile");
        if (presenter != null) {
            presenter.uploadFilePaths(folder, imagePaths, isNew);
        }
    }

    /** Asks for an e-mail address again (an invite failed); the result invites it. */
    @Override
    public void showEditor() {
        startActivityForResult(InviteViaEmailActivity.createEmailInviteIntent(getHostActivity()), REQUEST_INVITE_EMAIL);
    }

    @Override
    public void onPhotosPicked(List<MediaProcessTask.MediaItem> mediaList) {
        Log.i(TAG, "createImageFiles");
        if (null != presenter) {
            presenter.createImageWithGroup(mediaList);
        }
    }

    @Override
    public void onVideoPicked(MediaProcessTask.VideoInfo videoInfo) {
        Log.i(TAG, "createVideoFile");
        if (null != presenter) {
            presenter.createVideoFile(videoInfo);
        }
    }

    @Override
    public void onWebClipAdded(String url, String title) {
        Log.i(TAG, "createUrlFile");
        if (null != presenter) {
            presenter.createUrlFile(url, title);
        }
    }

    @Override
    public void onLocationPicked(MediaProcessTask.MediaItem item, String locationName) {
        Log.i(TAG, "createGeoLocation");
        if (null != presenter) {
            presenter.createLocationFile(item, locationName);
        }
    }

    @Override
    public void onWebNoteCreated(String title, String note) {
        Log.i(TAG, "createWebNote");
        if (null != presenter) {
            presenter.createWebFile(title, note, 0, 0, null);
        }
    }

    @Override
    public void onPagesImported(String title, List<BinderFile> list) {
        Log.i(TAG, "onCopyBinderFiles");
        if (null != presenter) {
            presenter.copyFilesToBinder(title, list);
        }
    }

    @Override
    public void onWhiteboardRequested() {
        Log.i(TAG, "createWhiteboardFile");
        if (null != presenter) {
            // The name joins the localized Whiteboard label, an underscore and the current
            // date-time; width and height come from the screen size.
            String fileName = AppContext.getString(R.string.Whiteboard) + "_" + DateUtil.formatCurrentDateTime(getHostActivity());
            int[] size = UiUtils.getScreenSize(getHostActivity().getApplication());
            presenter.createWhiteboardFile(size[0], size[1], fileName);
        }
    }

    /**
     * Keeps the add button's selected state in step with the file selector: cleared on hide and
     * set on show.
     */
    @Override
    public void onDismiss() {
        Log.i(TAG, "onFileSelectorHidden");
        if (inputBoxHelper != null) {
            inputBoxHelper.setAddSelected(false);
        }
    }

    @Override
    public void onShow() {
        Log.i(TAG, "onFileSelectorShown");
        if (inputBoxHelper != null) {
            inputBoxHelper.setAddSelected(true);
        }
    }

    @Override
    public void onCompleteTodo(boolean completed) {
        Log.i(TAG, "onCompleteTodo");
        if (null != presenter) {
            presenter.completeTodo(completed);
        }
    }

    /**
     * Focusing the text input closes the file selector, so the two are never open at once.
     */
    @Override
    public void onInputFocused() {
        if (attachmentHelper != null) {
            attachmentHelper.dismissFileSelector();
        }
    }

    /**
     * Defaults to showing the toolbar when there are no arguments or the "show_toolbar" key is
     * missing.
     */
    protected boolean shouldShowToolbar() {
        return getArguments() == null || getArguments().getBoolean("show_toolbar", true);
    }

    /*
     * Back press dismisses the file selector if it is showing, otherwise closes this view.
     */
    @Override
    public boolean handleBackPress() {
        if (null != attachmentHelper) {
            if (attachmentHelper.isFileSelectorShowing()) {
                attachmentHelper.dismissFileSelector();
                return true;
            }
        }
        onClose();
        return true;
    }

    public MentionAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    /**
     * Matches names in the text against a copy of the mention adapter's current items and the
     * binder's user board.
     */
    public List<String> getMentionCandidates(String content) {
        return MemberListUpdater.findMentionedNames(content, new ArrayList<>(mentionAdapter.getItems()), binder.getUserBoard());
    }

    /**
     * Recording and playback must not overlap, so any playing audio is stopped as recording
     * begins. The recording flag also keeps onFeedReply from unlocking orientation.
     */
    @Override
    public void onRecordingStarting() {
        recording = true;
        sendVoiceRecordBroadcast(true);
        stopVoiceRecord();
    }

    @Override
    public void onRecordingStarted(String path) {
        Log.i(TAG, "onCreateAudioFeed: path={}", path);
        if (null != presenter) {
            presenter.selectActivity(path);
        }
    }

    @Override
    public void onRecordingStopped() {
        recording = false;
        sendVoiceRecordBroadcast(false);
    }

    /**
     * The recorded file is sent with the localized Audio label as its title, and the list scrolls
     * to it once it is added.
     */
    @Override
    public void onRecordingFinished(String path, long duration) {
        scrollToBottomOnLoad = true;
        if (null != presenter) {
            presenter.sendMediaComment(path, duration, getHostActivity().getString(R.string.Audio));
        }
    }

    @Override
    public void onRecordingCancelled() {
        Log.w(TAG, "The operation not supported!");
    }

    /**
     * Only broadcasts false; the recording flag is cleared separately in onRecordingStopped.
     */
    @Override
    public void onVoiceTouchReleased() {
        sendVoiceRecordBroadcast(false);
    }

    /**
     * Like the other empty callbacks below, this interface method has no behavior here and is left
     * to subclasses.
     */
    @Override
    public void onItemAction(EntityBase entity) {

    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onDismiss2() {
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onItemSelected(@NonNull SignatureRequest signatureRequest) {

    }

    @Override
    public void onTransactionSelected(@NonNull BinderTransaction.Step transactionAssignee) {

    }

    /**
     * The custom button of the reminder date picker sends timestamp 0 to the presenter.
     */
    @Override
    public void onCustomButtonClick(String tag, View v) {
        if (REMIND_DATE_PICKER_FRAGMENT_TAG.equals(tag)) {
            if (presenter != null) {
                presenter.onTimestampChanged(0);
            }
        }

    }

    /**
     * Opens at selectedTime only when it lies in the future, otherwise at today, and past dates
     * cannot be picked. The Clear button appears only when selectedTime is non-zero, and a result
     * without a date change reports 0.
     */
    public void showDatePicker(long selectedTime) {
        Calendar currentDate = Calendar.getInstance();
        if (selectedTime > currentDate.getTimeInMillis()) {
            currentDate.setTimeInMillis(selectedTime);
        }

        new DatePickerDialog.DatePickerBuilder(getHostActivity())
                .setSelectionMode(1)
                .setThemeColor(MaterialColors.getColor(getContext(), R.attr.colorPrimary, 0))
                .setPositiveButton(getString(R.string.OK), (View.OnClickListener) null)
                .setNegativeButton(getString(R.string.Cancel), (View.OnClickListener) null)
                .setNeutralButton(selectedTime != 0
                        ? getString(R.string.Clear).toUpperCase(Locale.getDefault())
                        : null, (View.OnClickListener) null)
                .setHeaderTitle(getString(R.string.Select_Date))
                .setMinDate(Calendar.getInstance())
                .setInitialDate(currentDate)
                .setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth, boolean isDateChanged) {
                        long time;
                        if (isDateChanged) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, monthOfYear, dayOfMonth);
                            // A changed date is reduced to the start of that day. For example,
                            // picking a date at any hour yields that date's midnight in millis.
                            time = DateTimeUtil.getDayStartMillis(calendar.getTimeInMillis());
                        } else {
                            time = 0;
                        }
                        presenter.onPageChanged(time);
                    }
                }).show();
    }

    /**
     * Hidden by default when the argument is absent.
     */
    protected boolean showBinderName() {
        if (super.getArguments().containsKey("arg_flow_detail_show_binder_name")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
        }
        return false;
    }

    /**
     * Shown by default when the argument is absent.
     */
    protected boolean showBaseInfo() {
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        }
        return true;
    }

    /**
     * onInitViews uses this value to enable voice input on the compose bar.
     */
    protected boolean showAddFileButton() {
        return true;
    }

    /**
     * Runs before onInitViews. It reads the flow and half-screen arguments, creates the mention
     * adapter and the first presenter (with a null flow when none was passed), and sets up the
     * file picker and chat config only when a flow exists.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard starts hidden when the screen opens.
        getHostActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (super.getArguments().containsKey("BinderFlowVO")) {
            BinderFlowVO binderFlowVo = Parcels.unwrap(super.getArguments().getParcelable("BinderFlowVO"));
            binderFlow = binderFlowVo.toBinderFlow();
        }
        halfScreen = getArguments().getBoolean("arg_flow_show_is_half", false);

        mentionAdapter = new MentionAdapter(getHostActivity(), new ArrayList<UserBase>());

        T newPresenter = createPresenter();
        presenter = newPresenter;
        newPresenter.initWithFlow(binderFlow);
        presenter.setInactive(getArguments().containsKey("workflow_preview_type"));

        if (binderFlow != null) {
            attachmentHelper = new FlowFilePicker(this, mPermissionHelper, this, this);
            attachmentHelper.setBinderId(binderFlow.getBinderId());
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderFlow.getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
    }

    /**
     * The presenter is marked active only between resume and pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.setActive(true);
        }
    }

    /**
     * Besides deactivating the presenter, pausing stops and frees the audio player and closes the
     * input bar; the player is recreated on the next audio click.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.setActive(false);
        }

        if (voiceRecordHelper != null) {
            stopVoiceRecord();
            voiceRecordHelper.release();
            voiceRecordHelper = null;
        }
        if (inputBoxHelper != null) {
            inputBoxHelper.dismiss();
        }
    }

    /**
     * Stops playback and unlocks screen orientation, except on API 26, where the orientation is
     * left as it is.
     */
    public void stopVoiceRecord() {
        if (voiceRecordHelper != null) {
            voiceRecordHelper.stop();
        }
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            UiUtils.lockOrientation(false, getHostActivity());
        }
    }

    /**
     * Frees every helper and clears the header's listener and the feed references, since the
     * retained instance can outlive its views.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
            attachmentHelper = null;
        }
        if (voiceRecordHelper != null) {
            voiceRecordHelper.release();
            voiceRecordHelper = null;
        }
        if (flowHelper != null) {
            flowHelper.listener = null;
            flowHelper = null;
        }
        editingFeed = null;
        selectedFeed = null;
    }

    /**
     * Without the microphone permission it starts a request with id 20190 and returns false, so
     * this press records nothing.
     */
    @Override
    public boolean isVoiceAllowed() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return false;
        }

        // Voice messages need the microphone permission; request it if missing.
        if (!PermissionRequester.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            mPermissionHelper.requestPermissionsById(activity, 20190, null);
            return false;
        }

        return true;
    }

    /**
     * Looks for a view holder only when the item's row is on screen. The row is rebound only if
     * its play button is tagged with this very item, so a recycled row now showing another feed is
     * left alone.
     */
    @Override
    public void onPlaybackUpdated(DecoratedFeed item) {
        FeedItemViewHolder viewHolder = null;
        if (recyclerView != null && feedAdapter != null) {
            int position = feedAdapter.indexOf(item);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                int firstVisible = linearManager.findFirstVisibleItemPosition();
                int lastVisible = linearManager.findLastVisibleItemPosition();
                if (position >= firstVisible && position <= lastVisible) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null && holder instanceof FeedItemViewHolder) {
                        viewHolder = (FeedItemViewHolder) holder;
                    }
                }
            }
        }

        AudioItemViewHolder holder = (viewHolder != null) ? viewHolder.actionHelper : null;
        if (holder != null) {
            ImageView playButton = holder.playButton;
            if (playButton != null && (playButton.getTag() == item)) {
                holder.bind(item);
            }
        }
    }

    /**
     * When a clip ends, playback may continue with the next clip through onFeedReply.
     */
    @Override
    public void onPlaybackEnded(DecoratedFeed item) {
        onFeedReply(item);
    }

    /**
     * Plays the next row at once when it comes from the same actor, so consecutive voice messages
     * run as one. Otherwise orientation is unlocked, unless a recording is in progress.
     */
    private void onFeedReply(DecoratedFeed item) {
        DecoratedFeed nextItem = feedAdapter.getNextItem(item);
        if (nextItem != null && item != null) {
            BinderFeed next = nextItem.getFeed();
            BinderFeed current = item.getFeed();
            if (TextUtils.equals(next.getActorId(), current.getActorId())) {
                // continue to play the next audio item from the same actor.
                handleAudioClick(nextItem);
                return;
            }
        }
        if (!recording) {
            // unlock the screen orientation
            UiUtils.lockOrientation(false, getHostActivity());
        }
    }

    /**
     * The player is created on demand; toggle starts or stops playback of the given feed.
     */
    protected void handleAudioClick(DecoratedFeed decoratedFeed) {
        if (voiceRecordHelper == null) {
            ensureVoiceRecordHelper();
        }
        if (voiceRecordHelper != null) {
            voiceRecordHelper.toggle(decoratedFeed);
        }
    }

    @Override
    public void onFlowAction(FlowAdapter.FlowAction action, DecoratedFeed decoratedFeed, View view, Object payload) {
        switch (action) {
            case AUDIO:
                handleAudioClick(decoratedFeed);
                break;
            case ATTACHMENT:
                onAttachmentClick(decoratedFeed);
                break;
            default:
                break;
        }
    }

    /**
     * For types 606, 1206 and 1231 with a live reference, opens the feed's first entity. The
     * fragment's entity is cast to TaskEntity, SignatureFile or BinderTransaction respectively, so
     * its class must match the feed type.
     */
    private void onAttachmentClick(DecoratedFeed decoratedFeed) {
        Log.i(TAG, "onAttachmentClick: feed={}", decoratedFeed);
        if (decoratedFeed == null) {
            return;
        }

        BinderFeed baseObjectFeed = decoratedFeed.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", baseObjectFeed);
        if (baseObjectFeed != null) {
            if (baseObjectFeed.getType() == 606) {
                boolean visible = !baseObjectFeed.getTodoReference().isDeleted();
                if (visible) {
                    List<EntityBase> base = baseObjectFeed.getEntities();
                    if (base != null && !base.isEmpty()) {
                        EntityBase attachment = base.get(0);
                        if (attachment != null) {
                            BinderNavigator.navigateToAttachmentsPageViewDefault(getContext(), binder, (TaskEntity) entity, attachment);
                        }
                    }
                }
            } else if (baseObjectFeed.getType() == 1206) {
                boolean allow = !baseObjectFeed.getSignatureReference().isDeleted();
                if (allow) {
                    List<EntityBase> base = baseObjectFeed.getEntities();
                    if (base != null && !base.isEmpty()) {
                        EntityBase attachment = base.get(0);
                        if (attachment != null) {
                            BinderNavigator.navigateToSignatureAttachmentPageView(getContext(), binder, (SignatureFile) entity, attachment);
                        }
                    }
                }
            } else if (baseObjectFeed.getType() == 1231) {
                boolean allow = !baseObjectFeed.getTransactionReference().isDeleted();
                if (allow) {
                    List<EntityBase> base = baseObjectFeed.getEntities();
                    if (base != null && !base.isEmpty()) {
                        EntityBase attachment = base.get(0);
                        if (attachment != null) {
                            BinderNavigator.navigateToTransactionAttachmentPageView(getContext(), binder, (BinderTransaction) entity, attachment);
                        }
                    }
                }
            }
        }
    }

    /**
     * The keyboard is not opened unless the argument asks for it.
     */
    protected boolean showKeyboard() {
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }
        return false;
    }

    /**
     * Repeats the checks of showForwardDialog after confirmation: owner only, step and folder
     * status not above 10, and more than one step. Only then does the presenter remove the step.
     */
    private void onForwardConfirmed(WorkflowStep step, WorkflowFolder folder, DialogInterface dialog, int which) {
        if (!isBinderOwnerMyself()) {
            return;
        }
        if (step.getStatus() > 10) {
            BinderActionUtil.showUnableToRemove(requireContext(), FeedMessageHelper.getItemTypeLabel(step));
            return;
        }
        if (folder.getStatus() > 10) {
            return;
        }
        if (folder.getSteps().size() == 1) {
            BinderActionUtil.showUnableToRemoveStep(requireContext());
            return;
        }
        presenter.removeFlowStep(step);
    }

    /**
     * Only the binder owner may remove a step. A step with status above 10 shows an
     * unable-to-remove message, a folder above 10 returns silently, and the last remaining step
     * cannot be removed. Otherwise a confirmation opens.
     */
    protected void showForwardDialog(int index, WorkflowStep item) {
        WorkflowFolder flow = getBinderInfo();
        if (flow == null || !isBinderOwnerMyself()) {
            return;
        }
        if (item.getStatus() > 10) {
            BinderActionUtil.showUnableToRemove(requireContext(), FeedMessageHelper.getItemTypeLabel(item));
            return;
        }
        if (flow.getStatus() > 10) {
            return;
        }
        if (flow.getSteps().size() == 1) {
            BinderActionUtil.showUnableToRemoveStep(requireContext());
            return;
        }
        String message = FeedMessageHelper.getItemName(item);
        BinderActionUtil.showRemoveConfirm(requireContext(), message, (dialog, button) ->
                onForwardConfirmed(item, flow, dialog, button));
    }

    /**
     * Passes the event and object to the presenter to import desktop files.
     */
    @Override
    public void onFlowEvent(BotVariant event, NestedEntity object) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (null != presenter) {
            presenter.importDesktopFiles(event, object);
        }
    }

    /**
     * The alert's OK button closes the screen through onClose.
     */
    @Override
    public void showBinderDeletedAlert() {
        if (getHostActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_flow_binder_deleted), R.string.OK, new MXAlertDialog.AlertListener() {
            @Override
            public void onComplete() {
                onClose();
            }
        });
    }

    /**
     * Broadcasts OPEN_FEED with the binder's user board, the base-object feed when there is one,
     * and "arg_open_todo_detail" set to false.
     */
    @Override
    public void onNameClicked(View v) {
        Intent intent = new Intent(IntentActions.OPEN_FEED);
        UserBinderVO userBinderVo = new UserBinderVO();
        userBinderVo.copyFrom(binder.getUserBoard());
        intent.putExtra("UserBinderVO", Parcels.wrap(userBinderVo));
        if (getBinderFeed() != null) {
            BinderFeedVO binderFeedVO = new BinderFeedVO();
            binderFeedVO.copyFrom(getBinderFeed());
            intent.putExtra("BinderFeedVO", Parcels.wrap(binderFeedVO));
        }
        intent.putExtra("arg_open_todo_detail", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Stores the feed's object id and item id in the dialog arguments for onClickPositive, with
     * this fragment as listener for both buttons; a null feed shows nothing.
     */
    protected void showDeleteReplyDialog(final BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder alertBuilder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        String title = AppContext.getString(R.string.Delete_Reply);
        String message = AppContext.getString(R.string.Delete_your_reply);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(R.string.Delete, this);
        alertBuilder.setNegativeButton(R.string.Cancel, this);
        Bundle params = new Bundle();
        params.putString("objectId", feedItem.getObjectId());
        params.putString("itemId", feedItem.getId());
        alertBuilder.setArguments(params);
        super.showDialog(alertBuilder.create(), ARG_DELETE_CHAT_REPLY_DLG);
    }
}
