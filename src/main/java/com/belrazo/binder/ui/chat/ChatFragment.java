package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.addfile.FileImportFragment;
import app.binder.files.VoiceInputBar;
import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.callback.BinderApi2;
import app.textmessage.TextMessageDetailFragment;
import chat.feed.DecoratedFeed;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import android.widget.MultiAutoCompleteTextView;
import app.util.MemberListUpdater;
import mention.MentionAdapter;
import permission.PermissionRequester;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab of the conversation screen (BinderFragment): the feed list and the compose bar,
 * driven by ChatPresenterImpl. The chat comes from the "UserBinderVO" argument; a "BinderFeedVO"
 * argument names a feed to scroll to once the feeds are shown.
 */
public class ChatFragment extends BaseFragment implements ChatView, View.OnClickListener, VoiceInputBar.VoiceInputListener {

    private static final String TAG = "ChatFragment";

    ListView listView;
    ChatFeedAdapter chatAdapter;

    private ChatPresenterImpl presenter;
    private UserBinder userBinder;
    private BinderFragment delegate;

    private EditText inputView;
    private View sendButton;
    private View composeBar;
    private TextView noticeView;
    private TextView typingView;

    private boolean loading;
    private boolean sendButtonVisible = true;
    private String pendingFeedId;
    private List<BoardUser> members = new ArrayList<>();
    private MentionAdapter mentionAdapter;
    private AcdStatusController acdStatus;
    private VoiceInputBar voiceBar;
    /** The pending feed of the voice note being recorded (presenter.showFeedById -> startRecording). */
    private BinderFeed voiceFeed;

    public void setDelegate(BinderFragment delegate) {
        this.delegate = delegate;
    }

    /**
     * The host turns sending off and on with the binder's edit state.
     */
    public void setSendButtonVisible(boolean visible) {
        sendButtonVisible = visible;
        if (composeBar != null) {
            composeBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nothing of the chat tab holds the back key.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            UserBinderVO binderVO = Parcels.unwrap(args.getParcelable(UserBinderVO.NAME));
            if (binderVO != null) {
                userBinder = binderVO.toUserBinder();
            }
            BinderFeedVO feedVO = Parcels.unwrap(args.getParcelable("BinderFeedVO"));
            if (feedVO != null) {
                pendingFeedId = feedVO.getItemId();
            }
        }
        presenter = new ChatPresenterImpl();
        if (userBinder != null) {
            presenter.bindBinder(userBinder);
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_chat);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(R.id.chat_list);
        inputView = view.findViewById(R.id.et_input);
        sendButton = view.findViewById(R.id.btn_send);
        composeBar = view.findViewById(R.id.chat_compose_bar);
        noticeView = view.findViewById(R.id.chat_notice);
        typingView = view.findViewById(R.id.chat_typing);

        chatAdapter = new ChatFeedAdapter(getContext(), presenter);
        listView.setAdapter(chatAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DecoratedFeed item = chatAdapter.getItem(position);
                if (item != null && item.getFeed() != ChatFeedAdapter.newMessageLine) {
                    showFeedDetail2(item.getFeed());
                }
            }
        });

        // Hold (or double tap) the voice button to record a voice note; the bar's send button stays this fragment's.
        voiceBar = VoiceInputBar.create().attach(getActivity(), view).setVoiceEnabled(true).setListener(this);
        sendButton.setOnClickListener(this);
        sendButton.setEnabled(false);
        view.findViewById(R.id.btn_chat_add_file).setOnClickListener(this);
        inputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }
        });
        composeBar.setVisibility(sendButtonVisible ? View.VISIBLE : View.GONE);
        setUpMentions();

        // Text shared into this chat is put into the compose field, not sent.
        Bundle args = getArguments();
        String shareText = args != null ? args.getString("extra_open_in_share_text") : null;
        if (!TextUtils.isEmpty(shareText)) {
            inputView.setText(shareText);
        }
        if (userBinder != null) {
            presenter.attachView(this);
            // Files shared into the app wait for the chat they were shared to.
            presenter.uploadOpenInFiles(userBinder);
        }
    }

    @Override
    public void onDestroyView() {
        if (acdStatus != null) {
            acdStatus.release();
            acdStatus = null;
        }
        if (voiceBar != null) {
            voiceBar.dismiss();
        }
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String text = inputView.getText().toString().trim();
            // An empty message is not sent.
            if (text.isEmpty()) {
                return;
            }
            if (presenter != null) {
                List<String> mentionIds = mentionAdapter == null || userBinder == null ? null
                        : MemberListUpdater.findMentionedNames(text, new ArrayList<>(mentionAdapter.getItems()), userBinder);
                presenter.sendTextMessage(text, null, 0, null, mentionIds == null || mentionIds.isEmpty() ? null : mentionIds, null);
            }
            inputView.setText("");
        } else if (v.getId() == R.id.btn_chat_add_file) {
            showAddFiles();
        }
    }

    /**
     * The conversation's add-files panel (as the files tab shows it); the host (BinderFragment) picks and uploads the
     * files, tagged as coming from the chat.
     */
    private void showAddFiles() {
        if (userBinder == null || delegate == null || presenter == null || !presenter.canAddFile()) {
            return;
        }
        FileImportFragment panel = FileImportFragment.newInstance(delegate, userBinder.getBinderId(), true);
        panel.getArguments().putString("REQUEST_FROM", "CHAT");
        panel.show(getChildFragmentManager(), "add_files_panel");
    }

    // ---------------------------------------------------------------- feed list

    private void showIfPending() {
        if (pendingFeedId != null) {
            int position = chatAdapter.findPositionById(pendingFeedId);
            if (position >= 0) {
                pendingFeedId = null;
                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollToPositionListener(this, position));
            }
        }
    }

    @Override
    public void setListItems(List<BinderFeed> items) {
        loading = false;
        chatAdapter.setFeeds(new ArrayList<>(items), 0);
        chatAdapter.refresh();
        if (pendingFeedId != null) {
            showIfPending();
        } else {
            scrollToBottom();
        }
    }

    @Override
    public void updateFeedList(List<BinderFeed> feeds, boolean noMoreFeeds) {
        // Live feeds join the list only when it already shows the newest feeds.
        if (noMoreFeeds) {
            chatAdapter.appendFeeds(feeds);
            chatAdapter.refresh();
            scrollToBottom();
        } else {
            updateNewMessages(true, feeds.size());
        }
    }

    @Override
    public void showFeedPage(List<BinderFeed> feeds, boolean upwards, boolean onlyCached) {
        loading = false;
        if (upwards) {
            chatAdapter.prependFeeds(feeds);
        } else {
            chatAdapter.appendFeeds(feeds);
        }
        chatAdapter.refresh();
        showIfPending();
    }

    @Override
    public void updateFeeds(List<BinderFeed> feeds) {
        chatAdapter.resetDecoratedFeeds(feeds);
        chatAdapter.refresh();
    }

    @Override
    public void notifyItemsUpdated(List<BinderFeed> binderFeeds) {
        updateFeeds(binderFeeds);
    }

    @Override
    public void removeFeeds(List<BinderFeed> feeds) {
        for (BinderFeed feed : feeds) {
            chatAdapter.removeBinder(feed);
        }
        chatAdapter.refresh();
    }

    @Override
    public void onItemsDeleted(List<BinderFeed> items) {
        removeFeeds(items);
    }

    @Override
    public void onItemsAdded(List<BinderFeed> items, boolean addedAtHead) {
        if (addedAtHead) {
            chatAdapter.prependFeeds(items);
        } else {
            chatAdapter.appendFeeds(items);
        }
        chatAdapter.refresh();
    }

    @Override
    public void refreshItems() {
        chatAdapter.refresh();
    }

    @Override
    public void onDataChanged() {
        chatAdapter.refresh();
    }

    @Override
    public void updateTimestamps(List<String> ids, boolean changed) {
        if (changed) {
            chatAdapter.refresh();
        }
    }

    @Override
    public void showFeedLoading(boolean loading, int count) {
        this.loading = loading;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void scrollToBottom() {
        if (listView != null && chatAdapter.getCount() > 0) {
            listView.setSelection(chatAdapter.getCount() - 1);
        }
    }

    @Override
    public void scrollToFeed(BinderObject object, boolean add) {
        if (object == null) {
            return;
        }
        pendingFeedId = object.getId();
        showIfPending();
    }

    @Override
    public void showFeedsAround(BinderFeed feed) {
        if (feed != null) {
            pendingFeedId = feed.getId();
        }
    }

    @Override
    public void updateNewMessages(boolean showAlerter, int newMessageCnt) {
        if (noticeView != null) {
            noticeView.setVisibility(showAlerter && newMessageCnt > 0 ? View.VISIBLE : View.GONE);
            noticeView.setText(R.string.New_Messages);
            noticeView.setOnClickListener(v -> {
                noticeView.setVisibility(View.GONE);
                if (presenter != null) {
                    presenter.reloadFeeds();
                }
            });
        }
    }

    @Override
    public void selectPage(long pageNumber) {
        if (listView != null && pageNumber >= 0 && pageNumber < chatAdapter.getCount()) {
            listView.setSelection((int) pageNumber);
        }
    }

    // ---------------------------------------------------------------- sending

    @Override
    public void sendTextMessage(String msg) {
        if (presenter != null && !TextUtils.isEmpty(msg)) {
            presenter.sendTextMessage(msg, null, 0, null, null, null);
        }
    }

    @Override
    public void sendInitMessage() {
        scrollToBottom();
    }

    @Override
    public void showMentions(List<String> mentionIds, List<BoardUser> members) {
        if (members != null) {
            this.members = members;
        }
    }

    /** "@" in the input lists the conversation's members (MentionAdapter); picking one puts "@name " in the text. */
    private void setUpMentions() {
        if (!(inputView instanceof AutoMentionedTextView)) {
            return;
        }
        final AutoMentionedTextView input = (AutoMentionedTextView) inputView;
        mentionAdapter = new MentionAdapter(getContext(), new ArrayList<>());
        MemberListUpdater.reloadMembers(mentionAdapter, members);
        input.setAdapter(mentionAdapter);
        input.setThreshold(1);
        input.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                for (int i = cursor - 1; i >= 0 && !Character.isWhitespace(text.charAt(i)); i--) {
                    if (text.charAt(i) == '@') {
                        return i; // the token keeps its "@", so "@" alone is enough to list the members
                    }
                }
                return cursor;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                return "@" + text + " ";
            }
        });
        input.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionKeyword(CharSequence keyWord) {
                mentionAdapter.filter(keyWord.toString());
                if (mentionAdapter.getCount() > 0 && input.getWindowToken() != null) {
                    input.showDropDown();
                }
            }
        });
    }

    @Override
    public void setMembers(List<BoardUser> members) {
        this.members = members != null ? members : new ArrayList<>();
        if (mentionAdapter != null) {
            MemberListUpdater.reloadMembers(mentionAdapter, this.members);
        }
    }

    @Override
    public void showTyping(BoardUser member, long gapsBetweenTimestamp) {
        if (typingView == null || member == null) {
            return;
        }
        typingView.setText(getString(R.string.chat_typing, member.getName()));
        typingView.setVisibility(View.VISIBLE);
        typingView.removeCallbacks(hideTyping);
        typingView.postDelayed(hideTyping, Math.max(gapsBetweenTimestamp, 3000));
    }

    private final Runnable hideTyping = new Runnable() {
        @Override
        public void run() {
            if (typingView != null) {
                typingView.setVisibility(View.GONE);
            }
        }
    };

    // ---------------------------------------------------------------- screen state

    private void setTitle(CharSequence title) {
        Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
                return;
            }
        }
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void setBoardTitle(String title) {
        setTitle(title);
    }

    @Override
    public void showChatHeader(Binder2 binder) {
        if (binder != null) {
            setTitle(binder.getName());
        }
    }

    @Override
    public void showBoardInfo(Binder2 board) {
        if (noticeView != null && board != null && !TextUtils.isEmpty(board.getDescription())) {
            noticeView.setText(board.getDescription());
            noticeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBinderInfoUpdated(Binder2 binder2, boolean allowed) {
        showChatHeader(binder2);
        setToolbarVisible(allowed);
    }

    @Override
    public void onBinderUpdated(UserBinder binder, boolean renamed) {
        if (renamed && binder != null) {
            setTitle(binder.getName());
        }
    }

    @Override
    public void showOfflineNotice() {
        if (noticeView != null) {
            noticeView.setText(R.string.chat_offline_notice);
            noticeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBoardReady() {
        if (noticeView != null && noticeView.getText().toString().equals(getString(R.string.chat_offline_notice))) {
            noticeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpToDate() {
        hideProgress();
    }

    @Override
    public void showProgressView() {
        showProgress();
    }

    @Override
    public void showEmptyState() {
        chatAdapter.clearBinders();
        chatAdapter.refresh();
    }

    @Override
    public void showRetry() {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void setToolbarState(boolean visible, boolean invite, boolean enable, boolean expand) {
        // The presenter passes (available, locked, a special state: channel in review, suspended, inbox ...,
        // ACD): an available conversation keeps its compose bar.
        setToolbarVisible(visible);
    }

    @Override
    public void setToolbarVisible(boolean visible) {
        setSendButtonVisible(visible);
    }

    @Override
    public void setAddButtonVisible(boolean visible) {
        refreshOptionsMenu();
    }

    @Override
    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void hideKeyboard() {
        DimenUtil.hideKeyboard(getActivity());
    }

    @Override
    public void dismissDialog() {
        hideProgress();
    }

    @Override
    public void handleCloseEvent() {
        if (delegate != null) {
            delegate.finishActivity();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // ---------------------------------------------------------------- errors

    @Override
    public void showError(int errorCode, String message) {
        hideProgress();
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void showErrorDialog(int errorCode) {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void onSyncError(int errorCode) {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void showAnnotationError(BinderMessage message) {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void showDownloadError(int errorCode, String message) {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void showShareError(int errorCode, String message) {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void showSocialError(int errorCode, UserBinder binder, boolean reactivate) {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void onMoveFailed() {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void onMoveFilesFailed() {
        DimenUtil.showErrorToast(getContext());
    }

    @Override
    public void showRefreshRequired() {
        if (presenter != null) {
            presenter.reloadFeeds();
        }
    }

    // ---------------------------------------------------------------- feed actions and details

    @Override
    public void showFeedDetail(BinderFeed feed, boolean fromNotification) {
        showFeedDetail2(feed);
    }

    /**
     * Opens a text message's detail screen in the stack activity.
     */
    @Override
    public void showFeedDetail2(BinderFeed feed) {
        if (feed == null || feed.getBoardComment() == null) {
            return;
        }
        BinderFeedVO feedVO = new BinderFeedVO();
        feedVO.copyFrom(feed);
        Bundle args = new Bundle();
        args.putParcelable(BinderFeedVO.NAME, Parcels.wrap(feedVO));
        DimenUtil.startFragment(getContext(), BinderNavigator.getActivityClass(8), TextMessageDetailFragment.class.getName(), args);
    }

    @Override
    public void openLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }

    @Override
    public void showFeedLink(String link) {
        DimenUtil.showToast(getContext(), link);
    }

    @Override
    public void showDownloadLink(String downloadUrl, String fileName, BinderFile file) {
        openLink(downloadUrl);
    }

    @Override
    public void showPublicViewLink(BinderFeed feed, String viewUrl, String pictureUrl, String downloadUrl) {
        showFeedLink(viewUrl);
    }

    @Override
    public void showPublicViewUrl(BinderFile file, List<PageEntity> pages, String viewUrl, String pictureUrl, String downloadUrl) {
        showFeedLink(viewUrl);
    }

    @Override
    public void openAttachment(String fileType, String previewUrl, BinderFile attachment) {
        if (delegate != null && attachment != null) {
            delegate.showFile(attachment);
        }
    }

    @Override
    public void showMiviBex(BinderFeed item) {
        showFeedDetail2(item);
    }

    @Override
    public void openChatEntry(BinderFeed feed, String roomId, String text, String title) {
        showFeedDetail2(feed);
    }

    @Override
    public void onPinChanged(boolean pinned) {
        setPinnedState(pinned);
    }

    @Override
    public void setPinnedState(boolean pinned) {
        DimenUtil.showToast(getContext(), pinned ? R.string.Pinned : R.string.Unpinned);
    }

    @Override
    public void onLinkPreviewRemoved() {
        chatAdapter.refresh();
    }

    @Override
    public void onAnnotationDeleted() {
        chatAdapter.refresh();
    }

    @Override
    public void onCopyCompleted(UserBinder target, boolean isCurrentBinder) {
        if (!isCurrentBinder && delegate != null) {
            delegate.showUserBinder(target);
        }
    }

    @Override
    public void onBinderCopied(UserBinder binder, boolean newBinder) {
        onCopyCompleted(binder, !newBinder);
    }

    @Override
    public void onMoveSucceeded(UserBinder binder) {
        showMovedFiles(binder);
    }

    @Override
    public void showMovedFiles(UserBinder target) {
        if (delegate != null && target != null) {
            delegate.showUserBinder(target);
        }
    }

    @Override
    public void onTargetSelected(int operation, UserBinder target, boolean cancelled) {
        Log.d(TAG, "onTargetSelected(), operation={}, cancelled={}", operation, cancelled);
    }

    @Override
    public void onPagesNotReady(int convertingPage, String fileName) {
        DimenUtil.showToast(getContext(), fileName);
    }

    @Override
    public void onResultReceived(int requestCode, String resultStr) {
        Log.d(TAG, "onResultReceived(), requestCode={}", requestCode);
    }

    @Override
    public void onResourceShareRequested(int resourceType, String resourceId) {
        Log.d(TAG, "onResourceShareRequested(), type={}, id={}", resourceType, resourceId);
    }

    @Override
    public void openShareDialog(BinderFile item, List<PageEntity> selectedItems, String title, String nonChatToken, String fileNameForToken) {
        Log.d(TAG, "openShareDialog(), title={}", title);
    }

    @Override
    public void saveActionItems(List<String> founds, boolean hasAnnotation) {
        Log.d(TAG, "saveActionItems(), count={}", founds != null ? founds.size() : 0);
    }

    @Override
    public void showBinderList(List<BinderFeed> items, boolean forceShow, boolean isQuickReply) {
        onItemsAdded(items, false);
    }

    @Override
    public void startRecording(BinderFeed feed) {
        Log.d(TAG, "startRecording()");
        voiceFeed = feed;
    }

    // ---------------------------------------------------------------- voice notes (VoiceInputBar)

    @Override
    public boolean isVoiceAllowed() {
        if (getActivity() == null) {
            return false;
        }
        // Voice notes need the microphone; ask for it when missing (the user records again after granting it).
        if (!PermissionRequester.hasPermissions(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 20190);
            return false;
        }
        return true;
    }

    @Override
    public void onRecordingStarted(String absPath) {
        if (presenter != null) {
            presenter.showFeedById(absPath);
        }
    }

    @Override
    public void onRecordingFinished(String absPath, long duration) {
        if (presenter != null && voiceFeed != null) {
            presenter.sendVoiceMessage(voiceFeed, absPath, duration, getString(R.string.Audio));
        }
        voiceFeed = null;
    }

    @Override
    public void onRecordingCancelled() {
        voiceFeed = null;
    }

    @Override
    public void onSendText(String text) {
        sendTextMessage(text);
    }

    @Override
    public void onAddClicked(View view) {
        showAddFiles();
    }

    @Override
    public void onRecordingStarting() {
    }

    @Override
    public void onInputFocused() {
    }

    @Override
    public void onVoiceTouchReleased() {
    }

    @Override
    public void onRecordingStopped() {
    }

    // ---------------------------------------------------------------- members and status

    @Override
    public void showMemberPicker(List<String> currentAssignees, List<BoardUser> binderFollowers) {
        setMembers(binderFollowers);
    }

    @Override
    public void showAddMemberMenu(View anchorView) {
        onResendInvitation(anchorView);
    }

    @Override
    public void onResendInvitation(View view) {
        if (delegate != null) {
            delegate.showStartingProgress();
        }
    }

    @Override
    public void updatePendingInvites(int count) {
        setPendingCount(count);
    }

    @Override
    public void setPendingCount(int count) {
        Log.d(TAG, "setPendingCount(), count={}", count);
    }

    @Override
    public void onFeedAdded(BoardUser member, long sn) {
        chatAdapter.refresh();
    }

    @Override
    public void onFilesUpdated(List<BoardUser> updatedMembers) {
        chatAdapter.refresh();
    }

    @Override
    public void onMediaUpdated(List<Bot> bots) {
        setBots(bots);
    }

    @Override
    public void setBots(List<Bot> bots) {
        Log.d(TAG, "setBots(), count={}", bots != null ? bots.size() : 0);
    }

    @Override
    public void showBinderInfo(CurrentUser user) {
        Log.d(TAG, "showBinderInfo()");
    }

    @Override
    public void showBinderRecord(BinderApi2.BinderRecord binderRecord) {
        updateRecord(binderRecord);
    }

    @Override
    public void updateRecord(BinderApi2.BinderRecord record) {
        chatAdapter.refresh();
    }

    @Override
    public void onUserRelationPending(boolean isPending) {
        setToolbarVisible(!isPending);
    }

    @Override
    public void setInboxVisible(boolean visible) {
        setInboxTipVisible(visible);
    }

    @Override
    public void setInboxTipVisible(boolean visible) {
        Log.d(TAG, "setInboxTipVisible(), visible={}", visible);
    }

    @Override
    public void setSocialSuspended(boolean suspended) {
        setToolbarVisible(!suspended);
    }

    @Override
    public void showSocialStatus(UserBinder binder, boolean success) {
        if (!success) {
            DimenUtil.showErrorToast(getContext());
        }
    }

    @Override
    public void showChannelState(Binder2 board, boolean changed) {
        if (changed) {
            chatAdapter.refresh();
        }
        // A live chat shows its routing state (and the office hours while closed) above the feeds.
        if (board != null && board.isAcd() && getView() != null) {
            if (acdStatus == null) {
                acdStatus = new AcdStatusController();
                acdStatus.attach(getActivity(), getView().findViewById(R.id.acd_status_layout), new AcdStatusController.AcdActionListener() {
                    @Override
                    public void setRoutingStatus(long status) {
                        if (presenter != null) {
                            presenter.updateFeedStatus(status);
                        }
                    }

                    @Override
                    public void startAcd(app.callback.Callback<Void> handler) {
                        // Only a channel with a bot shows the start button; none is known here.
                    }
                });
            }
            acdStatus.updateStatus(board, false);
        }
    }

    @Override
    public void updateAccessTime(long accessTime) {
        Log.d(TAG, "updateAccessTime(), accessTime={}", accessTime);
    }
}
