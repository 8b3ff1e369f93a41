/*
 * Runs the live meeting chat screen: a list of chat notes shown through ChatAdapter, a text box
 * with a send button, and an add button that opens a file picker for attachments. A ChatPresenter
 * is created in onCreate, attached to this view in onViewCreated, detached in onDestroyView and
 * cleaned up in onDestroy. Typed text, picked files, photos and videos all go to the presenter,
 * and it pushes notes back through setListItems and addParticipants. The input, send and add
 * controls are enabled from presenter.isChatEnabled(). A download tap in the adapter first asks
 * for a permission, then lets DownloadHelper choose between sharing a link and sharing files, each
 * routed back to the presenter.
 */
package app.livechat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.NoteEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.files.FlowFilePicker;
import app.binder.model.BotVariant;
import app.board.SessionManager;
import app.fileinfo.AnnotationSource;
import app.media.MediaProcessTask;
import permission.PermissionRequester;
import app.signing.FileInfo;
import app.util.ClipboardUtil;
import app.util.DownloadHelper;
import app.util.PostActivityUtil;
import galdaza.MeetFeatureConfig;

import java.util.List;

/**
 * Serves as its own click, picker and download listener, so both ChatAdapter and FlowFilePicker
 * call straight back into this fragment.
 */
public class ChatFragment extends BaseListFragment implements ShareView, View.OnClickListener, View.OnLongClickListener, FlowFilePicker.FilePickerCallback, FlowFilePicker.PickerListener, ChatAdapter.OnDownloadListener {
static final String TAG = ChatFragment.class.getSimpleName();

    public interface ChatViewListener {
    }

    private ChatAdapter adapter;
    /**
     * Stored by setChatListener; the interface declares no methods.
     */
    private ChatViewListener listener;
    /**
     * Non-null from onCreate until onDestroy. updateSendButton and collapseAttachmentsIfDisabled
     * use it without a null check, so they must only run inside that window.
     */
    private ChatPresenter presenter;
    protected FlowFilePicker attachmentHelper;

    private EditText commentInput;
    private Button addButton, sendButton;

    private ImageView backgroundView;
    private LinearLayout buttonsLayout;



    /**
     * Reads the binder id from the fragment arguments and falls back to an empty string when there
     * are none; both the presenter and the file picker receive this value.
     */
    private String getBinderId() {
        if (getArguments() != null) {
            return getArguments().getString("binder_id");
        }
        return "";
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker takes the permission helper and this fragment as both its callback and its
        // listener; it is released in onDestroy.
        attachmentHelper = new FlowFilePicker(this, permissionHelper, this, this, "MEET_CHAT");
        // The presenter gets its binder id now but no view until onViewCreated attaches one.
        presenter = new SharePresenter();
        presenter.setData(getBinderId());
    }


    @Override
    public void onDestroy() {
        // The keyboard is hidden before the presenter and the picker are torn down. Both fields
        // are then nulled, so later callbacks that null-check them do nothing.
        UiUtils.hideKeyboard(getFragmentActivity(), getView());
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
            attachmentHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // The presenter is only detached here; it survives a view rebuild and is attached
            // again to the new view in onViewCreated.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        super.onViewCreated(v, state);

        super.getListView().setDivider(null);
        // A new adapter is made for each view, and it stays empty until the presenter supplies
        // notes. setListItems uses it without a null check, so it must exist before the presenter
        // is attached.
        adapter = new ChatAdapter(getContext(), this);
        super.getListView().setAdapter(adapter);

        // A long press on a row builds the context menu below, which offers Copy for text notes.
        super.getListView().setOnCreateContextMenuListener(contextMenuListener);

        buttonsLayout = v.findViewById(R.id.layout_chat_buttons);

        addButton = v.findViewById(R.id.iv_addbutton);
        // The add button shows only when the session's group allows chat files and the meet
        // feature config allows adding files.
        addButton.setVisibility(SessionManager.getInstance().getSessionInfo().getGroup().isChatFileEnabled() && MeetFeatureConfig.isAddFileAllowed() ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(this);

        sendButton = v.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        commentInput = v.findViewById(R.id.et_comments);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text counts as empty. For example, "  " trims to length 0 and
                // keeps send disabled even while chat is enabled.
                boolean isEmpty = s == null || s.toString().trim().length() <= 0;
                if (sendButton != null) {
                    sendButton.setEnabled(!isEmpty && presenter.isChatEnabled());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // A soft-keyboard send action arrives with a null event. A hardware key fires
                    // both down and up, and only the up sends, so one press sends once. Returning
                    // false leaves the event to default handling.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        sendComment(sendButton);
                    }
                }
                return false;
            }
        });

        if (presenter != null) {
            presenter.attachView(this);
        }

        backgroundView = v.findViewById(R.id.iv_chat_background);
        // setForceDarkAllowed exists from API 29 (Q). In dark mode the background image is kept
        // out of forced darkening and tinted grey instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getContext() != null && UiUtils.isDarkMode(getContext())) {
            backgroundView.setForceDarkAllowed(false);
            backgroundView.setColorFilter(getResources().getColor(R.color.mxGrey60));
        }

        // Sets the initial enabled state, since the TextWatcher only reacts to later text changes.
        updateSendButton();
    }

    private void onAddButtonClick() {
        // The selected state is flipped first because updateChatButtons reads it to decide whether
        // to open or close the panel.
        toggleAddButton();
        updateChatButtons();
    }

    private void updateChatButtons() {
        if (buttonsLayout == null || addButton == null) {
            return;
        }
        DimenUtil.hideSoftInput(commentInput.getContext(), commentInput);
        // Expand the attachment list
        if (addButton.isSelected()) {
            commentInput.requestFocus();
            buttonsLayout.setVisibility(View.VISIBLE);
            showAttachmentPicker();
        } else {
            buttonsLayout.setVisibility(View.GONE);
            if (attachmentHelper != null) {
                attachmentHelper.dismissFileSelector();
            }
        }
    }

    private void sendComment(View v) {
        UiUtils.hideKeyboard(v.getContext(), v);
        Editable txt = commentInput.getText();
        // Whitespace-only input is ignored, but text that passes the check is sent untrimmed.
        if (txt == null || txt.toString().trim().length() == 0)
            return;
        if (presenter != null) presenter.sendMessage(txt.toString());
        // Clearing the box fires the TextWatcher, which disables send again.
        commentInput.setText("");
    }

    protected void showAttachmentPicker() {
        if (attachmentHelper != null) {
            attachmentHelper.showFileSelector(getRetainedChildFragmentManager(), getBinderId());
        }
    }

    public void setChatListener(final ChatViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setListItems(List<RosterEntry> list) {
        // A null or empty list is ignored and the current rows stay.
        if (list == null || list.isEmpty()) {
            return;
        }

        // Per-add notifications are turned off for the loop, and a single notifyDataSetChanged
        // redraws the list afterwards. Each entry must really be a NoteEntity, or the cast throws
        // ClassCastException.
        adapter.setNotifyOnChange(false);
        for (RosterEntry rosterEntry : list) {
            adapter.add((NoteEntity) rosterEntry);
        }
        adapter.notifyDataSetChanged();
    }

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            NoteEntity item = (NoteEntity) getListView().getItemAtPosition(position);
            // Only text notes (type 1) offer Copy. It is added with id 1 and order 0; the id is
            // what onContextItemSelected matches on.
            if (item != null && item.getNoteType() == 1) {
                menu.add(0, 1, 0, R.string.Copy);
                // The keyboard is hidden only when the menu actually offers Copy.
                DimenUtil.hideSoftInput(getFragmentActivity(), commentInput);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        NoteEntity noteEntity = null;
        try {
            // A failed lookup is logged and treated as no item, so the method returns false.
            noteEntity = (NoteEntity) super.getListView().getItemAtPosition(info.position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null == noteEntity)
            return false;

        // Id 1 marks the Copy item, the only item this fragment adds.
        if (item.getItemId() == 1) {
            ClipboardUtil.copyText(getContext(), noteEntity.getText());
            DimenUtil.showToast(getContext(), R.string.Copied_Successfully);
            return true;
        }

        // Any other id falls through to the default handling.
        return super.onContextItemSelected(item);
    }

    @Override
    public void addParticipants(List<RosterEntry> list) {
        if (adapter == null || list == null) {
            return;
        }
        // Entries are appended in list order; like setListItems, this requires each one to be a
        // NoteEntity.
        for (RosterEntry entry : list) {
            adapter.add((NoteEntity) entry);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the picker while it exists; after onDestroy it is null and
        // results are dropped.
        if (attachmentHelper != null) {
            attachmentHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {
            sendComment(v);

        } else if (id == R.id.iv_addbutton) {
            onAddButtonClick();
        }
    }


    @Override
    public boolean onLongClick(View v) {
        // Consumes every long click it is registered for and does nothing else.
        return true;
    }

    private void updateSendButton() {
        // When chat is disabled, input, send and add all turn off together. Send also needs text,
        // but here only an empty box counts as empty; sendComment still ignores whitespace-only
        // text.
        boolean sendFlag = presenter.isChatEnabled();
        commentInput.setEnabled(sendFlag);
        sendButton.setEnabled(sendFlag && !TextUtils.isEmpty(commentInput.getText()));
        addButton.setEnabled(sendFlag);
    }

    @Override
    public void showError22(int code, String message) {

    }

    @Override
    public void onWhiteboardRequested() {

    }

    @Override
    public void onFilesSelected(BinderFolder folder, List<Uri> files, boolean includeLocalFolders) {
        // Each picked Uri becomes its own FileInfo and a separate upload. Once the presenter is
        // gone, the files are dropped.
        for (int i = 0; i < files.size(); i++) {
            FileInfo fileInfo = FileInfo.fromUri(getFragmentActivity(), files.get(i));
            if (presenter != null) {
                presenter.uploadFile(fileInfo);
            }
        }
    }

    @Override
    public void onWebClipAdded(String url, String cssFilter) {

    }

    @Override
    public void onWebNoteCreated(String url, String cssFilter) {

    }

    @Override
    public void onDocScanned(BinderFolder folder, List<String> pages, boolean multiple_pages) {

    }

    @Override
    public void onFilesAdded(BinderFolder folder, List<String> items) {

    }

    @Override
    public void onFlowEvent(BotVariant botVariant, NestedEntity nestedEntity) {

    }

    @Override
    public void onDismiss() {
        // Keeps the add button's selected state in step with the picker when it closes, so the
        // next tap opens it again.
        addButton.setSelected(false);
    }

    @Override
    public void onLocationPicked(MediaProcessTask.MediaItem pickedItem, String addr) {

    }

    @Override
    public void onPagesImported(String boardId, List<BinderFile> pageIds) {

    }

    @Override
    public void onShow() {
        // Marks the add button selected while the picker is showing.
        addButton.setSelected(true);
    }

    @Override
    public void onVideoPicked(MediaProcessTask.VideoInfo pickedItem) {
        Log.i(TAG, "createVideoFile");
        FileInfo fileInfo = FileInfo.fromUri(getFragmentActivity(), pickedItem.uri);
        if (presenter != null) {
            presenter.uploadFile(fileInfo);
        }
    }

    @Override
    public void onPhotosPicked(List<MediaProcessTask.MediaItem> pickedItems) {
        Log.i(TAG, "createImageFiles");
        for (int i = 0; i < pickedItems.size(); i++) {
            MediaProcessTask.MediaItem item = pickedItems.get(i);
            FileInfo fileInfo = FileInfo.fromUri(getFragmentActivity(), item.uri);
            if (presenter != null) {
                presenter.uploadFile(fileInfo);
            }
        }
    }

    public void toggleAddButton() {
        if (addButton != null) {
            addButton.setSelected(!addButton.isSelected());
        }
    }

    // Closes the attachment panel once chatting is no longer allowed.
    public void collapseAttachmentsIfDisabled() {
        boolean chatEnabled = presenter.isChatEnabled();
        // onAddButtonClick flips the selection to false, then hides the buttons panel and
        // dismisses the picker.
        if (addButton.isSelected() && !chatEnabled) {
            onAddButtonClick();
        }
    }

    @Override
    public void updateParticipants(List<RosterEntry> list) {
        if (adapter == null || list == null) {
            return;
        }
        // Updated entries stay where they are; the list redraws them.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeParticipants(List<RosterEntry> list) {
        // Rows are only redrawn here; the adapter keeps all its entries.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void setRecording(boolean recording) {
        // The recording flag is not stored; every row is simply redrawn.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownload(BinderFile binderFile){
        if (binderFile == null) {
            return;
        }
        FragmentActivity activity = getFragmentActivity();
        if (activity == null) {
            return;
        }
        // The download continues only from the permission callback, and binderFile is captured for
        // use inside it.
        permissionHelper.requestPermission(activity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int permRequestCode) {
                // This cast requires the presenter to also implement AnnotationSource.
                AnnotationSource annotationSource = (AnnotationSource) presenter;
                DownloadHelper.shareEntity(getFragmentActivity(), annotationSource, binderFile, new DownloadHelper.ShareCallback() {
                    @Override
                    public void onLink(String binderId, ResourceEntity resource) {
                        if (presenter != null) {
                            presenter.shareLink(binderId, resource, binderFile);
                        }
                    }

                    @Override
                    public void onFiles(String binderId, List<PageEntity> pages, boolean sameName) {
                        if (presenter != null) {
                            presenter.shareFiles(binderId, pages, sameName);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void showShareLink(String binderId, String name, BinderFile binderFile) {
        // The first argument is parsed as a URI and downloaded under the given name, and the share
        // is then recorded for binderFile.
        Uri fileUri = Uri.parse(binderId.toString());
        DownloadHelper.download(getFragmentActivity(), fileUri, name);
        PostActivityUtil.trackShare(binderFile);
    }
}
