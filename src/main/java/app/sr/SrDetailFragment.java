/*
 * Shows one request's conversation feed as a chat-style screen with a reply box, an edit box for
 * the user's own messages, attachment picking and a toolbar action that changes the request's
 * status. onCreate builds the presenter, attachment helper and chat controller from the
 * "UserBinderVO" argument, onViewCreated binds the views and then attaches the presenter, and
 * later presenter callbacks (the show* methods) update the adapter, status and menu. The numeric
 * status in the status field is shared by the options menu, the context menu and updateViewState:
 * 10 and 20 keep replying open, 30 and 40 switch to the closed layout, and 40 also hides the
 * toolbar action. User actions are routed to presenter methods, and file picks come back through
 * SrShareFileHelper callbacks.
 */
package app.sr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.GridSizes;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;

import java.util.List;

import app.binder.model.CommentPosition;
import app.board.SessionManager;
import core.AppContext;
import app.media.MediaProcessTask;
import app.util.BinderUtil;
import app.util.ChatPermissions;
import app.util.ExpiryTimeUtil;
import app.util.FeedMessageHelper;
import app.util.SnackbarUtil;
import galdaza.MeetFeatureConfig;
import org.parceler.Parcels;

public class SrDetailFragment extends PresenterFragment<BinderResourceView> implements ResourceListView, TextWatcher, View.OnClickListener, SrShareFileHelper.SrShareFileListener, SrShareFileHelper.SrShareFileCallback, SrDetailAdapter.ActionListener2 {
    public static final String TAG = SrDetailFragment.class.getSimpleName();
    private RecyclerView feedRecyclerView;
    private SrDetailAdapter feedAdapter;
    private LinearLayout chatButtonsLayout;
    private EmojiconAutoMentionedTextView inputText;
    private MaterialButton addButton;     //Add
    private MaterialButton sendButton;    //Send
    private View sendTextLayout;
    /**
     * Feed whose message is being edited; set by startEditMessage and read when Save is tapped,
     * and hideEditMessageBox leaves it set.
     */
    private BinderFeed currentBinderEntity;
    private UserBinder userBinder;
    private View agentCloseLine;
    /**
     * First holds the inflated layout, then initViews replaces it with the R.id.root_layout view,
     * which is the view snackbars are attached to.
     */
    private View rootView;
    private ChatControllerImpl chatController;
    private LinearLayout editMessageBoxLayout;
    private EmojiconAutoMentionedTextView editMessageInput;
    private AppCompatTextView cancelButton;
    private AppCompatTextView saveButton;
    private LinearLayout inputBoxLayout;
    /**
     * Created in onCreate with this fragment as both listener and callback, so picked videos,
     * photos, documents and binders come back through the on*Picked and onBindersSelected methods
     * below.
     */
    private SrShareFileHelper attachmentHelper;
    /**
     * Current request status code; 10 and 20 allow replies, edits and deletes, 30 and 40 show the
     * closed layout, and 40 also hides the toolbar action. It is loaded from the UserBinder in
     * onCreate and changed by showProgressCount and showNoResources.
     */
    private long status;
    private TextView agentCloseText;
    private RelativeLayout inputLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sr_detail, container, false);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain a parceled UserBinderVO under "UserBinderVO"; the status,
        // presenter data, helper board id and chat controller below all read userBinder.
        UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            userBinder = binderVO.toUserBinder();
        }
        status = userBinder.getAcdSrStatus();
        // The presenter exists from onCreate on but is only attached to this view in
        // onViewCreated, after the views are bound.
        presenter = new FeedPresenter();
        presenter.setData(userBinder);
        attachmentHelper = new SrShareFileHelper(this, mPermissionHelper, this, this);
        attachmentHelper.setBinderId(userBinder.getBoardId());
        chatController = new ChatControllerImpl(new ChatImpl(userBinder));
        // Must run after chatController is assigned, since initChatConfig does nothing while the
        // controller is null.
        initChatConfig();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_create_sr_submit, menu);
        MenuItem item = menu.findItem(R.id.menu_item_sr_submit);
        SpannableString itemTitle;
        // Statuses 10 and 20 offer Complete; any other status offers Reopen, and for 40 the item
        // is hidden at the end of this method.
        if (status == 10L || status == 20L) {
            itemTitle = new SpannableString(AppContext.getString(R.string.Complete));
        } else {
            itemTitle = new SpannableString(AppContext.getString(R.string.Reopen));
        }
        // Colours the whole title with the theme's colorPrimary through a span over its full
        // length; 0 is used if the attribute cannot be resolved.
        itemTitle.setSpan(new ForegroundColorSpan(MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0)), 0, itemTitle.length(), 0);
        item.setTitle(itemTitle);
        item.setVisible(status != 40L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getHostActivity().finish();
        } else if (id == R.id.menu_item_sr_submit && presenter != null) {
            // At status 30 the action is Reopen and calls showCount(10) without asking; at any
            // other visible status it is Complete, which needs confirmation because the dialog
            // states it cannot be undone.
            if (status == 30L) {
                presenter.showCount(10);
            } else {
                new ColoredAlertDialogBuilder(getContext())
                        .setTitle(AppContext.getString(R.string.Mark_as_complete))
                        .setMessage(AppContext.getString(R.string.You_are_unable_to_reopen_it_once_marked_as_complete_Are_you_sure_you_want_to_continue))
                        .setNegativeButton(AppContext.getString(R.string.Cancel), null)
                        .setPositiveButton(AppContext.getString(R.string.Complete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Before showCount(40), the keyboard is hidden and any open file
                                // selector is dismissed, since the screen is about to switch to
                                // the closed layout.
                                DimenUtil.hideSoftKeyboard(getHostActivity());
                                attachmentHelper.dismissFileSelector();
                                presenter.showCount(40);
                            }
                        })
                        .show();
            }
        }

        // Every path, including the handled ones, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is only enabled when the toolbar was installed as the action
                // bar, so without a host activity no status action appears.
                setHasOptionsMenu(true);
            }
        }
        //list recyclerView
        feedRecyclerView = view.findViewById(R.id.sr_feed_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setAutoMeasureEnabled(true);
        feedRecyclerView.setHasFixedSize(true);
        feedRecyclerView.setNestedScrollingEnabled(false);
        feedRecyclerView.setLayoutManager(layoutManager);
        feedAdapter = new SrDetailAdapter();
        feedAdapter.setUserBinder(userBinder);
        feedAdapter.setTypeColor(getBadgeColor());
        // Badge colour and sequence number come from the arguments, with defaults when absent; see
        // getBadgeColor and getChannelSequence.
        feedAdapter.setEntityNumber(getChannelSequence());
        feedAdapter.setActionListener(this);
        feedRecyclerView.setAdapter(feedAdapter);
        // Long-pressing the list builds this fragment's context menu, which acts on the adapter's
        // currently selected item.
        feedRecyclerView.setOnCreateContextMenuListener(this);
        initViews(view);
        // Attached only after the adapter and views exist, so list and status callbacks from the
        // presenter have something to update.
        presenter.attachView(this);
        if (attachmentHelper != null) {
            // Reconnects a file selector dialog that the child fragment manager kept across
            // recreation.
            attachmentHelper.restoreFileSelector(getChildFragmentManager());
        }

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Only the reply box reports here. For example, typing "a" shows Send and clears the right
     * margin; deleting back to empty hides Send and reserves 44dp at the right of the text layout.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        if (sendButton != null) {
            sendButton.setVisibility(TextUtils.isEmpty(charSequence) ? View.GONE : View.VISIBLE);
        }
        if (sendTextLayout != null) {
            // A new LayoutParams object is built on every keystroke, so any other params set on
            // sendTextLayout in the layout file are replaced.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!TextUtils.isEmpty(charSequence)) {
                lp.setMargins(0, 0, 0, 0);
            } else {
                lp.setMargins(0, 0, DimenUtil.dpToPx(getHostActivity(), 44f), 0);
            }
            sendTextLayout.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            String text = inputText.getText().toString();
            // Text made only of whitespace, such as "   ", is ignored and the box keeps it;
            // otherwise the untrimmed text goes to the presenter and the box is cleared.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            presenter.showError(text);
            if (inputText != null) {
                inputText.setText("");
            }
        } else if (view.getId() == R.id.iv_addbutton) {
            DimenUtil.hideSoftKeyboard(getHostActivity());
            attachmentHelper.showFileSelector(getChildFragmentManager(), userBinder.getBoardId(), "SR");
        } else if (view.getId() == R.id.tv_cancel) {
            hideEditMessageBox();
        } else if (view.getId() == R.id.tv_save && currentBinderEntity != null) {
            // Save only reaches the presenter when the trimmed edit text differs from the
            // message's current title; an unchanged message just closes the box. The untrimmed
            // text is what gets passed on.
            if (!BinderUtil.getTitle(currentBinderEntity.getBoardComment()).equals(editMessageInput.getText().toString().trim())) {
                presenter.showResourceAdded(currentBinderEntity, editMessageInput.getText().toString());
            }
            // The edit box closes whether or not anything changed.
            hideEditMessageBox();
        }
    }

    @Override
    public void onVideoPicked(MediaProcessTask.VideoInfo videoInfo) {
        if (presenter != null) {
            presenter.showBinderFile(videoInfo, null);
        }
    }

    @Override
    public void showInvalidContent() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_type_not_allowed), new MXAlertDialog.AlertCallback() {
            @Override
            public void onConfirm() {

            }
        });
    }

    /**
     * The message includes the maximum file size from the settings store, formatted for display.
     */
    @Override
    public void showUnsupportedContent() {
        String sizeString = FileSizeFormatter.format(MeetFeatureConfig.getSettingsStore().getMaxFileSize());
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_size_not_allowed, sizeString), new MXAlertDialog.AlertCallback() {
            @Override
            public void onConfirm() {

            }
        });
    }

    @Override
    public void onUploadDone() {

    }

    @Override
    public void showListRefresh(List<BinderFeed> feeds) {
        // Replaces the whole list; showBinderResources below appends instead. Both scroll to the
        // end afterwards.
        if (feedAdapter != null) {
            feedAdapter.setItems(feeds);
            feedAdapter.notifyDataSetChanged();
        }
        scrollToBottom();
    }

    @Override
    public void showBinderResources(List<BinderFeed> feeds) {
        if (feedAdapter != null) {
            feedAdapter.addItems(feeds);
            feedAdapter.notifyDataSetChanged();
        }
        scrollToBottom();
    }

    @Override
    public void showUploadedFiles(List<BinderFile> files) {
        if (feedAdapter != null) {
            // A null file list counts as zero attachments.
            feedAdapter.setAttachmentCount(files == null ? 0 : files.size());
        }
    }

    @Override
    public void showAddedResources(List<BinderFeed> feeds) {
        // Only redraws; unlike the other list callbacks it does not pass the feeds to the adapter.
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showRemovedResources(List<BinderFeed> feeds) {
        if (feedAdapter != null) {
            feedAdapter.removeItems(feeds);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showNoResources() {
        // Records status 40 and shows the completion snackbar on rootView. The menu and closed
        // layout follow the new status the next time showProgressCount or updateViewState runs.
        status = 40L;
        if (rootView != null) {
            SnackbarUtil.showResourceSnackbar(rootView, R.string.Completed_marked, 0);
        }
    }

    @Override
    public void showProgressCount(int count) {
        // The presenter reports the new status as this count; the menu is rebuilt so the
        // Complete/Reopen title and visibility follow it, and the input area is switched to match.
        status = count;
        getHostActivity().invalidateOptionsMenu();
        updateViewState();
    }

    @Override
    public void showFailure(int code, String errorMessage) {
        UiUtils.showFileErrorDialog(getContext(), code, errorMessage);
    }

    /**
     * Leaves the screen by finishing the host activity.
     */
    @Override
    public void hideEmptyState() {
        getHostActivity().finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // No context menu while chat is disabled or the status is anything but 10 or 20, so closed
        // requests cannot be edited or deleted from here.
        if (!SessionManager.getInstance().getChatManager().isChatEnabled()) {
            return;
        }
        if (status != 20L && status != 10L) {
            return;
        }
        BinderFeed feed = feedAdapter.getSelectedItem();
        if (feed == null) {
            return;
        }
        ChatPermissions permissions = new ChatPermissions(feed.getViewTokenActor(), false);
        // Edit and Delete each have their own time window, measured from the message's creation,
        // and each option is added only when its window and ownership/permission checks all pass;
        // it is possible to get Edit only, Delete only, both or an empty menu.
        boolean isEligibleToEdit = FeedMessageHelper.isWithinCreatedWindow(feed, ExpiryTimeUtil.getEffectiveModifyExpireTime(null));
        boolean isEligibleToDelete = FeedMessageHelper.isWithinCreatedWindow(feed, ExpiryTimeUtil.getEffectiveDeleteExpireTime(null));
        if (isEligibleToEdit && FeedMessageHelper.isMyself(feed) && permissions.isVisible()) {
            // Item ids 101 (Edit) and 102 (Delete) must match the cases in onContextItemSelected.
            menu.add(Menu.FIRST, 101, Menu.NONE, getString(R.string.Edit));
        }
        if (isEligibleToDelete && FeedMessageHelper.isPendingForSelf(feed) && permissions.canDeleteBinder()) {
            menu.add(Menu.FIRST, 102, Menu.NONE, getString(R.string.Delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The selected item is read again here rather than stored when the menu was built; if it
        // is gone, the superclass handles the item.
        BinderFeed feed = feedAdapter.getSelectedItem();
        if (feed == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {
            case 101:
                startEditMessage(feed, feed.getBoardComment());
                return true;
            case 102:
                confirmDeleteReply(feed);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Replaces the reply box with the edit box, filled with the message's title and the cursor at
     * its end. With a null message only currentBinderEntity is set and no box opens.
     */
    private void startEditMessage(BinderFeed binderFeed, BinderMessage binderMessage) {
        if (binderFeed == null || inputText == null) {
            return;
        }
        currentBinderEntity = binderFeed;
        if (binderMessage != null) {
            String text = BinderUtil.getTitle(binderMessage);
            if (inputBoxLayout != null) inputBoxLayout.setVisibility(View.GONE);
            editMessageBoxLayout.setVisibility(View.VISIBLE);
            editMessageInput.setText(text);
            editMessageInput.setSelection(text.length());
            // Focus and the keyboard are requested 200 ms later, after the edit box has been
            // switched to VISIBLE.
            editMessageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    editMessageInput.requestFocus();
                    DimenUtil.showSoftKeyboard(editMessageInput.getContext(), editMessageInput);
                }
            }, 200);
        }
    }

    /**
     * Picks the target by priority: the page of a page comment, then the page in a CommentPosition
     * flow reference, then the file when the feed has no first page, and otherwise the first page
     * in getPages() that is not null and not deleted. For example, pages [deleted A, B] open B; if
     * every page is deleted, null is passed and openEntity does nothing.
     */
    @Override
    public void onActionClick(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        // Open the page or file this feed refers to
        if (feed.getPageComment() != null) {
            PageEntity pageEntity = feed.getPageComment().getPage();
            if (pageEntity != null) {
                openEntity(feed, pageEntity);
                return;
            }
        }
        if (feed.getFlow() != null && feed.getFlow().getReference() != null && feed.getFlow().getReference() instanceof CommentPosition) {
            PageEntity pageEntity = ((CommentPosition) feed.getFlow().getReference()).getPage();
            if (pageEntity != null) {
                openEntity(feed, pageEntity);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openEntity(feed, feed.getFile());
            return;
        }
        PageEntity page = null;
        List<PageEntity> pages = feed.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                PageEntity candidate = pages.get(i);
                if (candidate != null && !candidate.isDeleted()) {
                    page = candidate;
                    break;
                }
            }
        }
        openEntity(feed, page);
    }

    /**
     * Only PageEntity and BinderFile targets are opened; a null or any other entity type is
     * ignored.
     */
    private void openEntity(BinderFeed binderFeed, EntityBase entity) {
        if (binderFeed == null || entity == null) {
            return;
        }
        if (entity instanceof PageEntity || entity instanceof BinderFile) {
            BinderNavigator.navigateToObjectAtPageView(getHostActivity(), binderFeed.getViewTokenActor(), entity);
        }

    }

    @Override
    public void onDocumentsPicked(BinderFolder binderFolder, List<Uri> list, boolean b) {
        if (presenter != null) {
            presenter.showImportedUris(binderFolder, list);
        }
    }

    @Override
    public void onPhotoItemsPicked(List<MediaProcessTask.MediaItem> list) {
        // A single item goes to showChannelFile; any other count, including an empty list, goes to
        // showChannelFiles as a batch.
        if (list.size() == 1) {
            MediaProcessTask.MediaItem mediaItem = list.get(0);
            if (presenter != null) {
                presenter.showChannelFile(mediaItem, null);
            }
        } else if (presenter != null) {
            presenter.showChannelFiles(list, null);
        }

    }

    @Override
    public void onBindersSelected(BinderFolder binderFolder, List<String> list) {
        if (presenter != null) {
            presenter.showUploadedNames(binderFolder, list);
        }
    }

    @Override
    public void onDialogDismissed() {
        // The chat buttons row is shown only while the file selector dialog is open.
        if (chatButtonsLayout != null) {
            chatButtonsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDialogShown() {
        if (chatButtonsLayout != null) {
            chatButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showSelectionHint() {

    }

    private void initViews(View view) {
        rootView = view.findViewById(R.id.root_layout);
        View voiceView = view.findViewById(R.id.iv_voice);
        inputBoxLayout = view.findViewById(R.id.layout_input_box);
        // The voice button is always hidden on this screen.
        voiceView.setVisibility(View.GONE);
        chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);
        inputText = view.findViewById(R.id.et_input);
        // With chat disabled the text field is hidden, but Send, Add and the rest of the input
        // area are still wired up.
        if (!SessionManager.getInstance().getChatManager().isChatEnabled()) {
            inputText.setVisibility(View.GONE);
        }
        inputText.addTextChangedListener(this);
        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        sendTextLayout = view.findViewById(R.id.layout_send_text);
        addButton = view.findViewById(R.id.iv_addbutton);
        // The Add button appears only when adding files is allowed overall; tapping it opens the
        // file selector for this board with the "SR" tag.
        addButton.setVisibility(MeetFeatureConfig.canAddFileOverall() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(this);
        //edit box
        editMessageBoxLayout = view.findViewById(R.id.layout_edit_message_box);
        editMessageInput = view.findViewById(R.id.et_msg_input);
        editMessageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (saveButton != null) {
                    // Save is enabled only when the edit text has something other than whitespace,
                    // so a message cannot be saved as blank.
                    saveButton.setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
                }
            }
        });
        cancelButton = view.findViewById(R.id.tv_cancel);
        saveButton = view.findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        //closed ui
        agentCloseText = view.findViewById(R.id.agent_close);
        inputLayout = view.findViewById(R.id.input_layout);
        agentCloseLine = view.findViewById(R.id.agent_close_line);
        // Applies the status loaded in onCreate now that the views it touches are bound.
        updateViewState();
    }

    /**
     * Statuses 30 and 40 dim the feed to half opacity, hide the input area and show the closing
     * line with a message: 40 says it cannot be reopened, 30 asks to reopen to reply. Every other
     * status restores full opacity and the input area. Each view is null-checked because
     * showProgressCount can call this before initViews.
     */
    private void updateViewState() {
        if (status == 40L || status == 30L) {
            if (feedRecyclerView != null) {
                feedRecyclerView.setAlpha(0.5f);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }
            if (agentCloseLine != null) {
                agentCloseLine.setVisibility(View.VISIBLE);
            }
            if (agentCloseText != null) {
                agentCloseText.setVisibility(View.VISIBLE);
                if (status == 40L) {
                    agentCloseText.setText(R.string.It_is_finalized_and_cant_be_reopened);
                } else {
                    agentCloseText.setText(R.string.Reopen_it_to_enable_replies);
                }
            }
        } else {
            if (feedRecyclerView != null) {
                feedRecyclerView.setAlpha(1);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.VISIBLE);
            }
            if (agentCloseLine != null) {
                agentCloseLine.setVisibility(View.GONE);
            }
            if (agentCloseText != null) {
                agentCloseText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the reply box and hides the keyboard using the edit field's window token;
     * currentBinderEntity is left as it was.
     */
    private void hideEditMessageBox() {
        if (editMessageBoxLayout != null) {
            editMessageBoxLayout.setVisibility(View.GONE);
        }
        if (inputBoxLayout != null) {
            inputBoxLayout.setVisibility(View.VISIBLE);
        }
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editMessageInput.getWindowToken(), 0);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped here, so the attachment helper only sees
        // RESULT_OK.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (attachmentHelper != null) {
            attachmentHelper.handleActivityResult(requestCode, resultCode, data);
        }

    }

    private void confirmDeleteReply(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        builder.setTitle(R.string.Delete_Reply)
                .setMessage(R.string.Delete_your_reply)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter != null) {
                            // The feed is captured by the dialog listener, so the delete acts on
                            // the message selected when the dialog opened, even if the selection
                            // changes later.
                            presenter.showResource(feed);
                        }
                    }
                });
        builder.show();
    }

    @Override
    public void onDestroy() {
        if (chatController != null) {
            chatController.cleanup();
            chatController = null;
        }
        if (presenter != null) {
            presenter.cleanup();
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
        }
        super.onDestroy();
    }

    private String getBadgeColor() {
        // Falls back to the first entry of GridSizes.BADGE_COLORS when the argument is missing.
        return super.getArguments().getString("type_badge_color", GridSizes.BADGE_COLORS[0]);
    }

    private long getChannelSequence() {
        // Defaults to 0 when the argument is missing.
        return super.getArguments().getLong("type_channel_sequence", 0);
    }

    private void initChatConfig() {
        // A default ChatConfig is applied; it is only set if the controller already exists, hence
        // the call at the end of onCreate.
        ChatConfig config = new ChatConfig();
        if (chatController != null) {
            chatController.setChatConfig(config);
        }

    }

    private void scrollToBottom() {
        // Posted 20 ms later on the calling thread's looper, so the adapter change notified just
        // before is processed first. It only scrolls when there are at least two items, and it
        // scrolls to the last one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (feedAdapter != null && feedAdapter.getItemCount() > 1) {
                    if (feedRecyclerView != null) {
                        feedRecyclerView.smoothScrollToPosition(feedAdapter.getItemCount() - 1);
                    }
                }
            }
        }, 20);
    }

}
