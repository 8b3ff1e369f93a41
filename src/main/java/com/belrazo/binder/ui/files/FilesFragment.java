/*
 * Shows one binder's files and folders in a RecyclerView that can switch between list and tile
 * layouts, and turns taps, menus and dialogs into requests on a FilesPresenter, which hands
 * results back through the view callbacks implemented here. The presenter is created in onCreate
 * (or replaced by setBinder when an ActionEvent arrives), attached to this view in onViewCreated,
 * detached in onDestroyView and cleaned up in onDestroy. A select mode, held in selectMode and
 * mirrored in the adapter and the ViewFlipper, gates bulk move, copy, share and delete, and
 * incoming list updates are ignored until it ends. Confirmation and text dialogs are CommonDialog
 * instances told apart by tag: getView builds their content and onClickPositive acts on the ids
 * stored in their argument Bundle. Sort field and order are loaded from and saved to
 * SortOrderStore per user and binder, and the list or tile choice is kept in ConfigPrefs.
 */
package com.belrazo.binder.ui.files;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ConfigPrefs;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.DividerItemDecoration2;
import com.belrazo.binder.ui.widget.EsignDownloadDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import app.addfile.FileImportFragment;
import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.mivibex.UserBinderView;
import app.board.SessionManager;
import app.board.helpers.FileNameUtils;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import core.AppContext;
import app.deeplink.SortOrderStore;
import app.deeplink.UserOrders;
import app.fileinfo.BinderView;
import app.fileinfo.FileInfoFragment;
import app.rearrange.RearrangeFragment;
import app.fileinfo.FileItem;
import app.fileinfo.FileItemHolder;
import app.fileinfo.FileListView;
import app.fileinfo.FilesPresenter;
import app.folder.SelectFilesFragment;
import app.forward.SelectBinderFragment;
import app.payload.ActionEvent;
import app.payload.ItemPayload;
import app.selectfiles.SelectFilesItemListener;
import app.selectfiles.ViewMode;
import app.signature.decline.DeclineReasonFragment;
import app.signature.decline.SignStatusFragment;
import app.util.BinderUtil2;
import app.util.ChatPermissions;
import app.util.DownloadHelper;
import app.util.EntityFileUtil;
import app.util.FragmentUtils;
import app.util.MemberListUpdater;
import app.util.PageHelper;
import app.util.PostActivityUtil;
import app.util.SnackbarUtil;
import app.util.UserNameUtil;
import mention.MentionAdapter;
import galdaza.MeetStateHolder;
import sharing.ShareManager;
import permission.PermissionRequester;
import org.parceler.Parcels;
import icepick.Icepick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One instance serves as the click listener for every button, the popup menu listener, the divider
 * filter and the listener for all of its CommonDialogs, so each callback must first tell its
 * source apart by view id, menu id or dialog tag.
 */
public class FilesFragment extends BaseFragment implements BinderView, View.OnClickListener, AdapterView.OnItemClickListener,
        SelectFilesItemListener, PopupMenu.OnMenuItemClickListener, DividerItemDecoration2.Filter2, CommonDialog.DialogListener {
    private static final String TAG = "files_fragment";

    /**
     * Request codes sent as "action_id" in the picker arguments. COPY_REQUEST_CODE is also the
     * request code of the decline-reason screen started in onPositionRemoved, and onActivityResult
     * matches it to read the reason.
     */
    private static final int MOVE_REQUEST_CODE = 126;
    private static final int COPY_REQUEST_CODE = 125;
    /**
     * Tags passed to showDialog; getView, onClickPositive and hideDialogKeyboard switch on
     * dlg.getTag() against these, so each dialog kind needs its own tag. RENAME_FOLDER_TAG is used
     * for renaming both files and folders.
     */
    private static final String CREATE_FOLDER_TAG = "create_folder_dlg";
    private static final String RENAME_FOLDER_TAG = "rename_file_dlg";
    private static final String DELETE_FILE_TAG = "delete_file_dlg";
    private static final String CANCEL_UPLOADING_TAG = "cancel_uploading_dlg";
    private static final String CREATE_TODO_TAG = "create_todo_dlg";

    /**
     * Menu ids are the keys of the SparseIntArray built in showFileActionsDialog and are read back
     * as the menu adapter's item id. SparseIntArray keeps its keys sorted ascending, so these
     * numeric values fix the order of entries inside the array. MENU_ID_MOVE and MENU_ID_COPY are
     * also the item ids of the popup built in showMovePopup.
     */
    private static final int MENU_ID_FILE_INFO = -10;
    private static final int MENU_ID_EDITABLE_BY = -9;
    private static final int MENU_ID_MOVE = 0;
    private static final int MENU_ID_COPY = 1;
    private static final int MENU_ID_DEL = 11;
    /**
     * This id carries the Pin or Unpin entry: its label depends on the file's getPinId, and
     * onFileMenuAction sends it to toggleEditable, which calls presenter.setPinned.
     */
    private static final int MENU_ID_MARK_AS_EDITABLE_BY_GUEST = 10;
    private static final int MENU_ID_COPY_PAGE_ADDRESS = 2;
    private static final int MENU_ID_SIGN_ACTIVITY = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_RENAME = 9;
    private static final int MENU_ID_REARRANGE = 8;
    private static final int MENU_ID_ADD_TODO = 5;
    private static final int MENU_ID_CREATE_APPROVAL = 6;
    private static final int MENU_ID_CREATE_ACKNOWLEDGMENT = 7;

    /**
     * Request code handed to mPermissionHelper in saveSignedFile before a download starts.
     */
    private static final int REQUEST_CODE_WRITE_STORAGE = 20160;

    private ViewFlipper flipper;
    private MaterialButton deleteButton;
    private MaterialButton moveButton;
    private MaterialButton shareButton;
    private ProgressBar progressBar;
    private TextView emptyTitleView;
    private Button addFileButton;
    private Button selectAllButton;
    private Button cancelButton;
    private Button selectButton;
    private View bottomBar;
    private View addPageContainer;
    private MaterialButton closePanelButton;
    private TextView selectedNumView;
    private DividerItemDecoration2 itemDecoration;
    private ImageView viewModeButton;
    private TextView folderNameView;
    private View backToParentView;
    private ImageView sortDropdownView;
    private TextView sortTypeView;
    private RecyclerView recyclerView;
    private View emptyView;
    private View listHeaderView;
    private AlertDialog actionDialog;
    private LinearLayoutManager listLayoutManager;
    private GridLayoutManager gridLayoutManager;
    /**
     * Set through setInteractive. It is one of the conditions isAddFileAvailable ANDs together, so
     * false hides the add button whatever the permissions say.
     */
    private boolean addFileAllowed = true;
    /**
     * Holds the cancel-upload confirmation built in showCancelUploadDialog; showFolders dismisses
     * it and nulls it once the upload named in its arguments completes, and onDestroy drops the
     * reference.
     */
    private CommonDialog dialog;
    /**
     * Read in showBinderInfo to open the copy target when the jump-after-copy flag is on; that
     * step is skipped while it is null.
     */
    private UserBinderView navigator;
    /**
     * Created in onCreate with an empty list and refilled by showAssignees and showMembers; the
     * to-do dialog's mention field filters it as the user types.
     */
    private MentionAdapter mentionAdapter;
    /**
     * Looked up from ActionListenerManager by binder id. When present, its listeners can take over
     * add-file, share, 2FA checks and copy or move notifications, and its ChatConfig supplies the
     * delete time limit and add-file enablement.
     */
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * The file picked for Download in the action menu. saveSignedFile returns at once while it is
     * null, and each download callback sets it back to null.
     */
    private BinderFile pendingUploadFile = null;
    /**
     * Name of the last signature file opened or sent to decline; showEmptyState puts it into its
     * alert text.
     */
    private String fileName;
    /**
     * Signature file chosen in onPositionChanged or onPositionRemoved. onActivityResult passes it
     * with the decline reason to the presenter, so it must still hold the same file when the
     * decline screen returns.
     */
    private SignatureFile signFile;
    /**
     * Set while the action dialog for a signature file is open and cleared by that dialog's
     * dismiss listener.
     */
    private SignatureFile actionSignFile;
    /**
     * Registered on the adapter in onViewCreated and unregistered in onDestroy; every insert,
     * remove or full change re-runs updateEmptyView.
     */
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Read from the "is_from_workflow" argument in onCreate.
     */
    private boolean isFromWorkflow;
    private FilesPresenter presenter;
    private FilesAdapter adapter;
    private Binder2 binder;
    /**
     * True from enterSelectMode or onSelectAllClicked until reloadList. While true,
     * shouldHandleFile and shouldHandleFolder turn away every incoming list update, and
     * showBinderInfo and showBinder reload the list after a copy or move finishes.
     */
    private boolean selectMode;
    /**
     * Start as date, descending; loadSortPreference may replace both with the stored choice, and
     * showSortMenu changes and saves them.
     */
    FilesAdapter.SortField mSortType = FilesAdapter.SortField.DATE;
    FilesAdapter.SortOrder mOrdering = FilesAdapter.SortOrder.DESC;
    /**
     * Child FileImportFragment hosted in R.id.fragment_container; removeItem tells it the current
     * folder and resetPanels scrolls it to the top.
     */
    private FileImportFragment pathFragment;
    /**
     * 0 for list, 1 for tile. On a fresh start it comes from the "file_view_mode" preference, 1
     * when unset, and showItem uses it to pick the layout for ordinary folders.
     */
    int mLastViewMode;
    /**
     * Wrapped BinderFolderVO of the last non-null folder seen in removeItem. onViewCreated reopens
     * it when the view is rebuilt on the same fragment instance, before looking at the folder in
     * the arguments.
     */
    Parcelable mParcelable;

    /**
     * The returned fragment has no arguments. onCreate then builds no binder, and onViewCreated
     * reads binder.getObjectId() in loadSortPreference, so arguments with "binder_id" or
     * "UserBinderVO" must be set before the fragment is created.
     */
    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    /**
     * Asks for confirmation before cancelling an upload; a null file shows nothing. Both buttons
     * report to this fragment, and onClickPositive handles the confirm under CANCEL_UPLOADING_TAG.
     */
    private void showCancelUploadDialog(BinderFile binderFile) {
        if (binderFile == null) return;
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        builder.setMessage(AppContext.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(AppContext.getString(R.string.Confirm), this);
        builder.setNegativeButton(AppContext.getString(R.string.Cancel), this);

        // Only the two ids travel in the arguments: onClickPositive rebuilds a stub BinderFile
        // from them, and showFolders compares them with finished uploads.
        Bundle args = new Bundle();
        args.putString("objectId", binderFile.getObjectId());
        args.putString("itemId", binderFile.getId());
        builder.setArguments(args);
        // Kept in the field so showFolders can close the dialog itself if that upload finishes
        // while it is still showing.
        dialog = builder.build();
        super.showDialog(dialog, CANCEL_UPLOADING_TAG);
    }

    /**
     * Lets the user pick between two downloads for a signature file that has a signed copy. The
     * first option calls saveSignedFile(false) and the second saveSignedFile(true);
     * pendingUploadFile must already be set, as onFileMenuAction does before calling this.
     */
    private void showUploadSourceDialog() {
        final EsignDownloadDialog dlg = new EsignDownloadDialog(getHostActivity());
        dlg.setListener(new EsignDownloadDialog.DownloadOptionListener() {
            @Override
            public void onDocumentDownload() {
                FilesFragment.this.saveSignedFile(false);
            }

            @Override
            public void onCocDownload() {
                FilesFragment.this.saveSignedFile(true);
            }
        });
        dlg.showOptions();
    }

    /**
     * Builds the per-item action menu from three branches: items whose isSelected() is true get
     * folder entries, signature files a short list, and other files the full list, each entry
     * gated by ChatPermissions. The picked id goes to onFolderMenuAction or onFileMenuAction,
     * matching the branch.
     */
    private void showFileActionsDialog(FileItem item) {
        if (item == null || item.getEntity() == null) return;

        // Built fresh on each call so the entries reflect the binder and the owner-delegate state
        // at the moment the menu opens.
        final ChatPermissions permission = new ChatPermissions(binder, presenter.hasBoardOwnerDelegate());
        // True when isActionCreatedWithin finds the item inside the delete time window taken from
        // chatConfig. Only the folder Delete entry depends on it; files use canDeleteFile instead.
        boolean expired = EntityFileUtil.isActionCreatedWithin(item, BinderUtil2.getFileDeleteExpireTime(chatConfig));

        SparseIntArray menus = new SparseIntArray();
        if (item.isSelected()) {
            // Items whose getType() is 10 never get a Rename entry in this branch.
            if (item.getType() != 10 && permission.canRename()) {
                menus.put(MENU_ID_RENAME, R.string.Rename_Folder);
            }
            if (expired && permission.canDeleteFolder()) {
                menus.put(MENU_ID_DEL, R.string.Delete_Folder);
            }
        } else if (item.isSignatureFile()) {
            // The cast relies on isSignatureFile() being true only for SignatureFile entities; the
            // file is also kept in actionSignFile while the dialog is open.
            SignatureFile sign_file = (SignatureFile) item.getEntity();
            actionSignFile = sign_file;
            menus.put(MENU_ID_FILE_INFO, R.string.File_Info);
            if (EntityFileUtil.hasSignActivities(sign_file, false)) {
                menus.put(MENU_ID_SIGN_ACTIVITY, R.string.Sign_Activities);
            }
            if (EntityFileUtil.canShareSignFile(sign_file) && permission.canShareSignFile()) {
                menus.put(MENU_ID_SHARE, R.string.Share);
            }
            if (EntityFileUtil.canDownloadSignFile(sign_file) && permission.canDownloadSignFile()) {
                menus.put(MENU_ID_DOWNLOAD, R.string.Download);
            }

        } else {
            BinderFile binder_file = (BinderFile) item.getEntity();

            // hidden and validFile come from the parent folder. Inside a folder of type 20, the
            // one removeItem labels Attachments, most editing entries are left out, and a file
            // there whose original resource has status 0 also loses Rename.
            boolean hidden = false;
            boolean validFile = true;
            BinderFolder folder = binder_file.getParentFolder();
            if (folder != null && folder.getFolderType() == 20) {
                hidden = true;
                if (binder_file.getOriginalResource() != null && binder_file.getOriginalResource().getStatus() == 0) {
                    validFile = false;
                }
            }
            boolean canDoComment = PageHelper.hasPositionComments(binder_file);

            menus.put(MENU_ID_FILE_INFO, R.string.File_Info);

            boolean editableisViewExist = PageHelper.hasEditableView(binder_file);
            // Editable by needs three things together: the current user has the feature enabled,
            // the file has an editable view, and the file is not in a type-20 folder.
            if (ProfileInteractorImpl.getInstance().getCurrentUser().isEditableByEnabled() && editableisViewExist && !hidden)
                menus.put(MENU_ID_EDITABLE_BY, R.string.Editable_by);
            if (permission.canMove() && !hidden) menus.put(MENU_ID_MOVE, R.string.Move_to);

            if (permission.canCopy()) {
                menus.put(MENU_ID_COPY, R.string.Copy_to);
            }
            if (PageHelper.hasPageAddress(binder_file.getFirstPage())
                    && permission.canCopyAddress() && !hidden) {
                menus.put(MENU_ID_COPY_PAGE_ADDRESS, R.string.copy_address);
            }
            if (permission.canShare()) menus.put(MENU_ID_SHARE, R.string.Share);
            if (permission.canAddTodo() && !hidden) {
                menus.put(MENU_ID_ADD_TODO, R.string.Add_a_To_Do);
            }

            // Approval and acknowledgement are offered only for files with neither an editable
            // view nor position comments, so a file that has either one shows neither entry.
            if (permission.canCreateApproval() && !hidden && !editableisViewExist && !canDoComment)
                menus.put(MENU_ID_CREATE_APPROVAL, R.string.create_approval);
            if (permission.canCreateAcknowledgement() && !hidden && !editableisViewExist && !canDoComment)
                menus.put(MENU_ID_CREATE_ACKNOWLEDGMENT, R.string.create_acknowledgement);
            if (permission.canRename() && validFile) {
                menus.put(MENU_ID_RENAME, R.string.Rename_File);
            }
            // Rearrange appears only for files with more than one page: a 1-page file gets no
            // entry, a 2-page file does.
            if (permission.canMove() && !hidden && binder_file.getPageCount() > 1) {
                menus.put(MENU_ID_REARRANGE, R.string.Rearrange_Pages);
            }
            if (permission.canPin()) {
                // The same id shows Pin while the file has no pin id and Unpin once it has one;
                // toggleEditable later repeats the same test to decide the direction.
                menus.put(MENU_ID_MARK_AS_EDITABLE_BY_GUEST, TextUtils.isEmpty(binder_file.getPinId())
                        ? R.string.Pin : R.string.Unpin);
            }
            // Deletion goes through canDeleteFile, which adds the time window and the entity's own
            // state to the permission check.
            if (canDeleteFile(binder_file) && !hidden) {
                menus.put(MENU_ID_DEL, R.string.Delete_File);
            }
            if (permission.canDownload()) {
                menus.put(MENU_ID_DOWNLOAD, R.string.Download);
            }
        }
        // Turns the id-to-string map into dialog rows whose item ids are the menu ids.
        ArrayAdapter adapter = UiUtils.createMenuAdapter(getHostActivity(), menus);
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        builder.setTitle(item.getName())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // adapter here is the local ArrayAdapter declared above, which shadows the
                        // FilesAdapter field; its item id is the menu id put into the map.
                        int menuId = (int) adapter.getItemId(i);
                        if (item.isSelected()) {
                            onFolderMenuAction(item, menuId);
                        } else {
                            onFileMenuAction(item, menuId);
                        }
                    }
                });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dismiss listener clears actionDialog and actionSignFile however the dialog closes,
        // including right after an entry is picked.
        actionDialog = builder.show();
        actionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                actionDialog = null;
                actionSignFile = null;
            }
        });
    }

    /**
     * Shows flipper child state with a fade; 0 is the normal header and 1 the select-mode bar, as
     * reloadList and enterSelectMode pass them. updateSelectionUi runs first so the bar's label
     * and buttons are already current when it fades in.
     */
    private void switchViewState(int state) {
        updateSelectionUi();
        if (flipper != null) {
            flipper.setInAnimation(getHostActivity(), androidx.appcompat.R.anim.abc_fade_in);
            flipper.setOutAnimation(getHostActivity(), androidx.appcompat.R.anim.abc_fade_out);
            flipper.setDisplayedChild(state);
        }
    }

    /**
     * Closes the add panel and leaves select mode before asking the presenter for the parent
     * folder, so the parent is not shown with an open panel or a leftover selection.
     */
    private void leaveFolder() {
        resetPanels();
        reloadList();
        if (presenter != null) {
            presenter.navigateUp();
        }
    }

    /**
     * Rebinds the fragment to another binder. The old presenter is detached and cleaned before the
     * new one is created and attached, so callbacks for the old binder stop reaching this view.
     */
    private void setBinder(UserBinder binder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        this.binder = new Binder2();
        this.binder.setObjectId(binder.getBinderId());
        // Rewrites the arguments in the form they came in: a non-empty "binder_id" is replaced,
        // otherwise "UserBinderVO" is replaced. getBinderId and getUserBinder read these
        // arguments, so afterwards they report the new binder.
        if (getArguments() != null) {
            if (!TextUtils.isEmpty(getArguments().getString("binder_id"))) {
                getArguments().putString("binder_id", binder.getBinderId());
            } else {
                getArguments().putParcelable("UserBinderVO",
                        Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
            }
        }
        presenter = new FilesPresenter();
        presenter.setData(this.binder);
        presenter.attachView(this);
        // When no controller is registered, chatController becomes null but chatConfig keeps the
        // value from the previous binder.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }
    }

    /**
     * A file is deletable only when all three hold: it is inside the delete time window from
     * chatConfig, EntityFileUtil says its state allows deletion, and the user's ChatPermissions
     * allow deleting files.
     */
    private boolean canDeleteFile(BinderFile binderFile) {
        long expiredTime = BinderUtil2.getFileDeleteExpireTime(chatConfig);
        ChatPermissions permissions = new ChatPermissions(binder, presenter.hasBoardOwnerDelegate());
        return EntityFileUtil.isWithinDeleteTime(binderFile, expiredTime)
                && EntityFileUtil.isDeletable(binderFile) && permissions.canDeleteFile();
    }

    /**
     * Refreshes the select-mode bar from the adapter's current selection: the count label and its
     * colours, the move and delete buttons, and the select-all toggle. It is called after every
     * checkbox change and on each switchViewState.
     */
    private void updateSelectionUi() {
        if (presenter != null) {
            presenter.isEditable();
        }
        List<BinderFile> files = null;
        boolean selected = false;
        // With a null adapter, files stays null and selected stays false, so move and delete end
        // up disabled; this is the path taken by the early switchViewState(0) in onViewCreated,
        // before selectedNumView is found.
        if (adapter != null) {
            files = adapter.getSelectedFiles();
            if (files != null) {
                if (files.size() > 0) {
                    selectedNumView.setTextColor(MaterialColors.getColor(selectedNumView, R.attr.colorOnPrimary));
                    // A LightingColorFilter computes source times the multiply colour plus the add
                    // colour per channel. Multiplying by black zeroes the drawable's own colour,
                    // so the background becomes exactly the added theme colour: primary while
                    // something is selected, surface when nothing is.
                    LightingColorFilter bgColor = new LightingColorFilter(Color.BLACK,
                            MaterialColors.getColor(selectedNumView, R.attr.colorPrimary));
                    selectedNumView.getBackground().setColorFilter(bgColor);
                } else {
                    selectedNumView.setTextColor(MaterialColors.getColor(selectedNumView, R.attr.colorOnSurfaceVariant));
                    LightingColorFilter bgColor = new LightingColorFilter(Color.BLACK,
                            MaterialColors.getColor(selectedNumView, R.attr.colorSurface));
                    selectedNumView.getBackground().setColorFilter(bgColor);
                }
                // For example, three selected files give the formatted Selected string for 3 in
                // upper case.
                selectedNumView.setText(AppContext.getFormattedString(R.string.Selected, files.size()).toUpperCase());
                selected = !files.isEmpty();

                hasPendingFile(files);
                files.isEmpty();
            }
        }

        // The move button opens a popup that may hold Copy to, so its visibility follows
        // canCopyFiles; with no chat manager it stays visible. It is enabled only while at least
        // one file is selected.
        boolean isAbleToMoveFile = true;
        if (SessionManager.getInstance().getChatManager() != null) {
            isAbleToMoveFile = SessionManager.getInstance().getChatManager().canCopyFiles();
        }

        if (moveButton != null) {
            moveButton.setEnabled(selected);
            moveButton.setVisibility(isAbleToMoveFile ? View.VISIBLE : View.GONE);
        }

        if (deleteButton != null) {

            // Delete is enabled only when the selection is non-empty and every selected file
            // passes canDeleteFile; otherwise it is disabled but left visible.
            if (canDeleteAll(files) && selected) {
                deleteButton.setEnabled(true);
                deleteButton.setVisibility(View.VISIBLE);

            } else {
                deleteButton.setEnabled(false);
            }
        }

        if (selectAllButton != null) {
            boolean selectAll = adapter != null && adapter.isAllSelected();
            selectAllButton.setText(selectAll ? R.string.DESELECT : R.string.Select_All);
            // The tag, not the text, tells onSelectAllClicked which action to run on the next tap.
            selectAllButton.setTag(selectAll ? "deselect" : "select_all");
        }
    }

    /**
     * Returns true for a null or empty list, so callers pair it with their own non-empty check, as
     * updateSelectionUi does with selected. Stops at the first file that fails canDeleteFile.
     */
    private boolean canDeleteAll(List<BinderFile> files) {
        if (files != null) {
            for (BinderFile file : files) {
                if (!canDeleteFile(file)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True only for a non-empty list in which no file has resource status 0; a null or empty list,
     * or any file with status 0, gives false. Null entries are skipped.
     */
    private boolean hasPendingFile(List<BinderFile> binderFiles) {
        if (binderFiles != null && !binderFiles.isEmpty()) {
            for (BinderFile binderFile : binderFiles) {
                if (binderFile != null && binderFile.getResourceStatus() == 0) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    private void updateSortLabel() {
        if (mSortType == FilesAdapter.SortField.DATE) {
            sortTypeView.setText(R.string.File_Modified_Date);
        } else if (mSortType == FilesAdapter.SortField.NAME) {
            sortTypeView.setText(R.string.File_Name);
        } else if (mSortType == FilesAdapter.SortField.TYPE) {
            sortTypeView.setText(R.string.File_Type);
        }
    }

    /**
     * Flips between ascending and descending; showSortMenu calls it when the same sort field is
     * picked again.
     */
    private void toggleOrdering() {
        if (mOrdering == FilesAdapter.SortOrder.ASC) {
            mOrdering = FilesAdapter.SortOrder.DESC;
        } else {
            mOrdering = FilesAdapter.SortOrder.ASC;
        }
    }

    // 0 is the list mode, 1 the tile mode
    private void toggleViewMode() {
        // Passing true to the switch methods also writes the new mode to the "file_view_mode"
        // preference.
        if (mLastViewMode == 0) {
            mLastViewMode = 1;
            switchToTileView(true);
        } else {
            mLastViewMode = 0;
            switchToListView(true);
        }
    }

    /**
     * Shows either the empty view or the list, and updates the select button and list header to
     * match. Nothing happens until both emptyView and adapter exist.
     */
    private void updateEmptyView() {
        if (emptyView != null && adapter != null) {
            boolean isEmpty = adapter.isEmpty();
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            if (recyclerView != null) {
                recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }

            if (selectButton != null) {
                boolean isSyncing = presenter.isSyncing();
                boolean canSelect = adapter.hasFiles();
                // Select shows only when the presenter is not syncing, the list is not empty, the
                // add panel is closed and the adapter holds files; a list of folders only keeps it
                // hidden.
                selectButton.setVisibility(!isSyncing && !isEmpty
                        && addPageContainer.getVisibility() == View.GONE && canSelect
                        ? View.VISIBLE : View.GONE);
            }


            if (listHeaderView != null) {
                listHeaderView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
            if (presenter != null && emptyTitleView != null) {
                emptyTitleView.setText(getString(R.string.Add_files));
            }
        }
    }

    /**
     * Three paths, checked in order: an external add-files listener on the chat controller takes
     * over entirely, otherwise a registered 2FA listener must report true before the add panel
     * opens, otherwise the panel opens at once. A 2FA error only logs.
     */
    private void onAddFileClicked() {
        if (chatController != null && chatController.getAddFilesActionListener() != null) {
            // Records this binder for the external handler before it is invoked.
            MeetStateHolder.setBindingPair(binder, null);
            chatController.getAddFilesActionListener().onAction(null, null);
        } else if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showAddFileControls();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showAddFileControls();
        }
    }

    /**
     * Same 2FA gate as adding files: select mode starts only after the listener reports true, or
     * at once when no 2FA listener is registered.
     */
    private void onSelectClicked() {
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(selectButton, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment select file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        enterSelectMode();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment select file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment select file 2FA: no 2FA required");
            enterSelectMode();
        }
    }

    /**
     * Reads the "select_all" or "deselect" tag that updateSelectionUi put on the button. Select
     * mode is forced on first so the adapter shows checkboxes before the selection changes.
     */
    private void onSelectAllClicked(View view) {
        final String action = (String) view.getTag();
        selectMode = true;
        if (adapter != null) {
            adapter.setSelectMode(true);
            if ("select_all".equals(action)) {
                adapter.selectAll();
            } else if ("deselect".equals(action)) {
                adapter.deselectAll();
            }
        }

        updateSelectionUi();
    }

    private void onDeleteClicked() {
        showDeleteConfirm();
    }

    /**
     * Returns the screen to its idle layout: closes the add panel and its close button,
     * re-evaluates the add button and empty state, and scrolls the path fragment to the top.
     * Called on item taps, back presses and leaving folders.
     */
    private void resetPanels() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.GONE);
        }

        if (addFileButton != null) {
            // Visibility is recomputed from isAddFileAvailable rather than just shown, since the
            // user may have lost the right while the panel was open.
            addFileButton.setVisibility(isAddFileAvailable() ? View.VISIBLE : View.GONE);
        }

        updateEmptyView();
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.GONE);
        }

        if (pathFragment != null) {
            pathFragment.scrollToTop();
        }
    }

    /**
     * All conditions are ANDed: presenter present and editable, the chat manager allows adding (or
     * there is none), ChatConfig enables adding (or is null), setInteractive has not turned it
     * off, the member is not restricted, and BinderUtil2.hasActiveMember is false.
     */
    private boolean isAddFileAvailable() {
        boolean available = chatConfig != null ? chatConfig.isAddFileEnabled() : true;
        boolean chatAllowed = true;
        if (SessionManager.getInstance().getChatManager() != null) {
            chatAllowed = SessionManager.getInstance().getChatManager().isAddFileAllowed();
        }

        return presenter != null && presenter.isEditable() && chatAllowed && available
                && addFileAllowed && !isMemberRestricted()
                && !BinderUtil2.hasActiveMember(binder);
    }

    /**
     * For a channel the current user does not own: being in the removed users gives true, and
     * being found among members returns that member's restricted flag at once. Otherwise a channel
     * counts as restricted when its status is 20 or 10. For example, an unrestricted member of a
     * status-20 channel gets false, because the member loop returns first.
     */
    private boolean isMemberRestricted() {
        if (BinderUtil2.isChannelEntity(binder) && !binder.getOwner().isMyself()) {
            for (BoardUser user : binder.getRemovedUsers()) {
                if (user.isCurrentUser()) {
                    return true;
                }
            }

            for (BoardUser user : binder.getMembers()) {
                if (user.isCurrentUser()) {
                    return user.isRestricted();
                }
            }
        }

        return BinderUtil2.isChannelEntity(binder) && (BinderUtil2.getChannelStatus(binder) == 20
                || BinderUtil2.getChannelStatus(binder) == 10);
    }

    /**
     * Fills the mention list used by the to-do dialog.
     */
    @Override
    public void showAssignees(List<BoardUser> assignees) {
        MemberListUpdater.reloadMembers(mentionAdapter, assignees);
    }

    /**
     * Reports a failed copy with a toast.
     */
    @Override
    public void hideError() {
        DimenUtil.showToast(AppContext.getAppContext(), R.string.Failed_to_copy);
    }

    @Override
    public void refreshSort() {
        if (adapter != null) {
            adapter.sortAndRefresh();
        }
    }

    /**
     * Handles the decline-reason screen started by onPositionRemoved: only RESULT_OK is acted on,
     * and the reason extra goes with signFile to presenter.declineSignature.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == COPY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (presenter != null) {
                presenter.declineSignature(signFile, reason);
            }
        }
    }

    /**
     * Dispatches by view id for every button registered in onViewCreated. Both the back arrow and
     * the folder name leave the current folder, and Cancel ends select mode through reloadList.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            reloadList();
        } else if (id == R.id.btn_file_delete) {
            onDeleteClicked();
        } else if (id == R.id.btn_back_to_parent) {
            leaveFolder();
        } else if (id == R.id.btn_file_move) {
            showMovePopup(v);
        } else if (id == R.id.btn_file_share) {
            shareSelectedFiles();
        } else if (id == R.id.btn_folder_name) {
            leaveFolder();
        } else if (id == R.id.btn_select) {
            onSelectClicked();
        } else if (id == R.id.btn_select_all) {
            onSelectAllClicked(v);
        } else if (id == R.id.btn_add_file) {
            onAddFileClicked();
        } else if (id == R.id.btn_close_panel) {
            resetPanels();
        } else if (id == R.id.iv_view_mode) {
            toggleViewMode();
        } else if (id == R.id.tv_sort_type || id == R.id.iv_sort_dropdown) {
            showSortMenu(v);
        }
    }

    @Override
    public void onClickNegative(CommonDialog dlg) {
        // The base handling runs first; the keyboard of dialogs that have a text field is then
        // hidden.
        super.onClickNegative(dlg);

        //hide keyboard if necassary
        hideDialogKeyboard(dlg);
    }

    /**
     * Acts on the confirmed dialog according to its tag. Every branch rebuilds the target from ids
     * stored in the dialog arguments, not from live adapter items, since the list may have changed
     * while the dialog was open.
     */
    @Override
    public void onClickPositive(final CommonDialog dlg) {
        super.onClickPositive(dlg);
        String tag = dlg.getTag();
        if (CREATE_FOLDER_TAG.equals(tag)) {
            EditText et = (EditText) dlg.getDialog().findViewById(R.id.editText);
            String name = et.getText().toString();
            // Names that are empty or only whitespace are ignored; the name passed on is not
            // trimmed.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
                if (presenter != null) {
                    presenter.createFolder(name);
                }
            }

            //hide keyboard
            DimenUtil.hideKeyboard(getHostActivity(), et);
        } else if (CREATE_TODO_TAG.equals(tag)) {
            EditText et = (EditText) dlg.getDialog().findViewById(R.id.editText);
            String name = et.getText().toString();
            // After the to-do is created, the file or page stored under "entity" is attached to it
            // by building a stub entity carrying only the item and object ids.
            if (name.trim().length() > 0) {
                if (presenter != null) {
                    presenter.createTodo(name, null, new Callback<TaskEntity>() {
                        @Override
                        public void onCompleted(TaskEntity taskEntity) {
                            DimenUtil.showSuccessToast(getHostActivity(), R.string.New_To_Do_added);
                            //link file to task
                            if (presenter != null && taskEntity != null) {
                                BinderFileVO entityVo = null;
                                BinderPageVO pageEntityVo = null;
                                Parcelable parcelable = dlg.getArguments().getParcelable("entity");
                                Object realObject = Parcels.unwrap(parcelable);
                                // Only BinderFileVO and BinderPageVO are handled; any other stored
                                // object leaves the new to-do without an attachment.
                                if (realObject instanceof BinderFileVO) {
                                    List<EntityBase> entities = new ArrayList<>();
                                    BinderFile file = new BinderFile();
                                    entityVo = (BinderFileVO) realObject;
                                    file.setItemId(entityVo.getItemId());
                                    file.setObjectId(entityVo.getObjectId());
                                    entities.add(file);
                                    presenter.attachToTodo(taskEntity, entities);
                                } else if (realObject instanceof BinderPageVO) {
                                    List<EntityBase> entities = new ArrayList<>();
                                    PageEntity page = new PageEntity();
                                    pageEntityVo = (BinderPageVO) realObject;
                                    page.setItemId(pageEntityVo.getItemId());
                                    page.setObjectId(pageEntityVo.getObjectId());
                                    entities.add(page);
                                    presenter.attachToTodo(taskEntity, entities);
                                }
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "addTodoItem(), errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }
            DimenUtil.hideKeyboard(getHostActivity(), et);
        } else if (DELETE_FILE_TAG.equals(tag)) {
            if (presenter != null) {
                // A single item comes under "entity" from deleteItem, a bulk selection under
                // "files" from showDeleteConfirm.
                if (dlg.getArguments().containsKey("entity")) {
                    Object object = Parcels.unwrap(dlg.getArguments().getParcelable("entity"));
                    if (object instanceof BinderFileVO) {
                        BinderFileVO vo = (BinderFileVO) object;
                        if (vo.isSignFile()) {
                            // A signature file whose sign status is 30 is refused with the generic
                            // retry message instead of being deleted; the same rule applies to
                            // rename below.
                            if (vo.toSignatureFile().getSignStatus() == 30) {
                                showNoPermission();
                                return;
                            }
                            presenter.deleteFiles(Arrays.asList(new BinderFile[]{vo.toSignatureFile()}));
                        } else {
                            presenter.deleteFiles(Arrays.asList(new BinderFile[]{vo.toBinderFile()}));
                        }
                    } else if (object instanceof BinderFolderVO) {
                        BinderFolder f = new BinderFolder();
                        BinderFolderVO vo = (BinderFolderVO) object;

                        f.setItemId(vo.getItemId());
                        f.setObjectId(vo.getObjectId());
                        presenter.deleteFolder(f);
                    }
                } else if (dlg.getArguments().containsKey("files")) {
                    Parcelable parcelable = dlg.getArguments().getParcelable("files");
                    Object object = Parcels.unwrap(parcelable);
                    if (object instanceof ArrayList) {
                        List<BinderFile> files = new ArrayList<>();
                        for (BinderFileVO binderFileVO : (ArrayList<BinderFileVO>) object) {
                            if (binderFileVO.isSignFile()) {
                                files.add(binderFileVO.toSignatureFile());
                            } else {
                                files.add(binderFileVO.toBinderFile());
                            }
                        }

                        presenter.deleteFiles(files);
                    }

                    // Ends select mode after a bulk delete, whichever way the argument check went.
                    reloadList();
                }
            }
        } else if (RENAME_FOLDER_TAG.equals(tag)) {
            EditText et = (EditText) dlg.getDialog().findViewById(R.id.editText);
            String name = et.getText().toString();
            // A blank or whitespace-only name does nothing, but the keyboard is still hidden.
            if (name.trim().length() > 0) {
                if (presenter != null) {
                    Parcelable parcelable = dlg.getArguments().getParcelable("entity");
                    Object object = Parcels.unwrap(parcelable);
                    if (object instanceof BinderFileVO) {
                        BinderFileVO vo = (BinderFileVO) object;
                        if (vo.isSignFile()) {
                            if (vo.toSignatureFile().getSignStatus() == 30) {
                                showNoPermission();
                                return;
                            }
                            presenter.renameFile(vo.toSignatureFile(), name);
                        } else {
                            presenter.renameFile(vo.toBinderFile(), name);
                        }
                    } else if (object instanceof BinderFolderVO) {
                        BinderFolder f = new BinderFolder();
                        BinderFolderVO vo = (BinderFolderVO) object;

                        f.setItemId(vo.getItemId());
                        f.setObjectId(vo.getObjectId());
                        presenter.renameFolder(f, name);
                    }
                }
            }

            //hide keyboard
            DimenUtil.hideKeyboard(getHostActivity(), et);
        } else if (CANCEL_UPLOADING_TAG.equals(tag)) {
            // Builds a stub BinderFile with only the object and item ids saved by
            // showCancelUploadDialog; the presenter identifies the upload from those.
            if (presenter != null) {
                Bundle bundle = dlg.getArguments();
                String objectID = bundle.getString("objectId");
                String itemID = bundle.getString("itemId");
                BinderFile binderFile = new BinderFile();
                binderFile.setObjectId(objectID);
                binderFile.setItemId(itemID);
                presenter.cancelUpload(binderFile);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Icepick restores its managed fields before super.onCreate, so they are set before any
        // base-class setup that runs there.
        Icepick.restoreInstanceState(this, savedInstanceState);

        super.onCreate(savedInstanceState);
        if (super.getArguments() != null) {

            // The binder comes from "binder_id" when present, otherwise from a wrapped
            // "UserBinderVO"; with neither, binder and presenter stay null.
            String binderId = super.getArguments().getString("binder_id");
            isFromWorkflow = super.getArguments().getBoolean("is_from_workflow");

            if (!TextUtils.isEmpty(binderId)) {
                binder = new Binder2();
                binder.setObjectId(binderId);
            } else {
                Parcelable parcelable = super.getArguments().getParcelable("UserBinderVO");

                UserBinderVO vo = (UserBinderVO) Parcels.unwrap(parcelable);
                if (vo != null) {
                    UserBinder userBinder = vo.toUserBinder();

                    binder = new Binder2();
                    binder.setObjectId(userBinder.getBinderId());
                }
            }

            if (binder != null) {
                // The presenter is created here but attached to this view only in onViewCreated,
                // and detached again in onDestroyView, so it outlives individual views.
                presenter = new FilesPresenter();
                presenter.setData(binder);
                chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getUserBinder().getBinderId(), "ChatController");
                if (chatController != null) {
                    chatConfig = chatController.getChatConfig();
                }
            }
        }

        mentionAdapter = new MentionAdapter(getHostActivity(), new ArrayList<BoardUser>());
        mentionAdapter.setBinder(binder);
        // Registers for processEvents; onDestroy unregisters, so the subscription lasts the whole
        // fragment lifetime.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * Tears down in the reverse order of setup: the adapter observer, then the presenter, then
     * pending share tasks and the event bus registration.
     */
    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
        }
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        ShareManager.getInstance().cancelTasks();
        dialog = null;

        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * The presenter is only detached here, not cleaned up, so the fragment can attach it again
     * when the view is rebuilt.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }

        super.unregisterForContextMenu(sortTypeView);
        super.onDestroyView();
    }

    /**
     * Handles the move popup from showMovePopup. Move passes the selection as returned, while Copy
     * proceeds only with a non-empty selection. Returning false does not mark the click consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case MENU_ID_MOVE:
                if (adapter != null) {
                    List<BinderFile> files = adapter.getSelectedFiles();
                    moveFiles(files);
                }
                break;
            case MENU_ID_COPY:
                List<BinderFile> files = getSelectedFiles();
                if (files != null && !files.isEmpty()) {
                    copyFiles(files);
                }
                break;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Finds the views and wires them to this fragment, builds the adapter with the loaded sort
     * order, sets up the path fragment, attaches the presenter and finally opens the starting
     * folder. The presenter is attached after the adapter is set on the RecyclerView, so content
     * it delivers has somewhere to go.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModeButton = (ImageView) view.findViewById(R.id.iv_view_mode);
        viewModeButton.setOnClickListener(this);

        sortTypeView = (TextView) view.findViewById(R.id.tv_sort_type);
        sortTypeView.setOnClickListener(this);

        listHeaderView = view.findViewById(R.id.layout_list_header);

        // Runs before the adapter is created so adapter.setSort below starts with the stored
        // order. It reads binder.getObjectId(), so a binder must exist here.
        loadSortPreference();
        updateSortLabel();

        // Paired with unregisterForContextMenu in onDestroyView.
        super.registerForContextMenu(sortTypeView);

        sortDropdownView = (ImageView) view.findViewById(R.id.iv_sort_dropdown);
        sortDropdownView.setOnClickListener(this);

        slideInAnimation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.slidein_from_left);
        slideOutAnimation = AnimationUtils.loadAnimation(getHostActivity(), R.anim.slideout_to_left);
        fadeInAnimation = AnimationUtils.loadAnimation(getHostActivity(), androidx.appcompat.R.anim.abc_fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getHostActivity(), androidx.appcompat.R.anim.abc_fade_out);

        emptyView = view.findViewById(R.id.files_empty);
        flipper = (ViewFlipper) view.findViewById(R.id.flipper02);
        bottomBar = view.findViewById(R.id.bottom_bar);
        // Called before the adapter and most buttons exist; updateSelectionUi null-checks them and
        // skips selectedNumView while the adapter is null.
        switchViewState(0);

        addPageContainer = view.findViewById(R.id.add_page_container);
        addPageContainer.setVisibility(View.GONE);


        backToParentView = view.findViewById(R.id.btn_back_to_parent);
        backToParentView.setOnClickListener(this);

        folderNameView = (TextView) view.findViewById(R.id.btn_folder_name);
        folderNameView.setOnClickListener(this);

        progressBar = (ProgressBar) view.findViewById(R.id.pb_binder_loading);

        itemDecoration = new DividerItemDecoration2(null);
        // The filter is this fragment, so shouldDecorate decides which rows get a divider.
        itemDecoration.setFilter(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_files);

        // The fragment is passed twice, as the two listener roles the adapter takes, so item
        // clicks, long presses and checkbox changes come back to the callbacks below.
        adapter = new FilesAdapter(this, this, BinderUtil2.isLargeGroup(binder), binder);
        adapter.setSort(mSortType, mOrdering);

        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);

        if (savedInstanceState == null) {
            // Icepick restores the mode instead when there is saved state.
            mLastViewMode = ConfigPrefs.getInt("file_view_mode", 1);
        } else {
            Icepick.restoreInstanceState(this, savedInstanceState);
        }

        // The child fragment is added only on a fresh start. After recreation the fragment manager
        // brings it back, so it is looked up in the container and its listener reattached. The
        // parent fragment must implement FileImportListener or the cast fails.
        if (savedInstanceState == null && pathFragment == null) {
            pathFragment = FileImportFragment.newInstance(
                    (FileImportFragment.FileImportListener) getParentFragment(), binder.getUserBinder().getBinderId(), false);
            Bundle fileImportArgs = pathFragment.getArguments();
            fileImportArgs.putString("REQUEST_FROM", "FILES");
            FragmentUtils.addFragment(getChildFragmentManager(), pathFragment, fileImportArgs, R.id.fragment_container);
        } else {
            pathFragment = (FileImportFragment) FragmentUtils.findFragment(
                    getChildFragmentManager(), R.id.fragment_container);
            if (pathFragment != null) {
                pathFragment.setListener((FileImportFragment.FileImportListener) getParentFragment());
            }
        }

        addFileButton = (Button) view.findViewById(R.id.btn_add_file);
        addFileButton.setText(AppContext.getFormattedString(R.string.add_format, getString(R.string.Add)));
        addFileButton.setOnClickListener(this);

        emptyTitleView = (TextView) view.findViewById(R.id.tv_empty_title);
        selectButton = (Button) view.findViewById(R.id.btn_select);
        selectButton.setOnClickListener(this);

        closePanelButton = (MaterialButton) view.findViewById(R.id.btn_close_panel);
        closePanelButton.setOnClickListener(this);

        selectAllButton = (Button) view.findViewById(R.id.btn_select_all);
        selectAllButton.setOnClickListener(this);

        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        deleteButton = (MaterialButton) view.findViewById(R.id.btn_file_delete);
        deleteButton.setOnClickListener(this);

        moveButton = (MaterialButton) view.findViewById(R.id.btn_file_move);
        moveButton.setOnClickListener(this);

        shareButton = (MaterialButton) view.findViewById(R.id.btn_file_share);
        shareButton.setOnClickListener(this);

        selectedNumView = (TextView) view.findViewById(R.id.file_selected_num);

        boolean canShare = presenter != null && presenter.canShare();
        if (chatConfig != null && canShare) {
            chatConfig.isShareFileEnabled();
        }
        adapter.setChatConfig(chatConfig);
        // The ChatConfig is handed to the adapter before it is set on the RecyclerView.
        recyclerView.setAdapter(adapter);

        // The share button in the select bar is always hidden here; bulk sharing is reached only
        // through shareSelectedFiles.
        shareButton.setVisibility(View.GONE);

        if (presenter != null) {
            presenter.attachView(this);
        }

        // The cached folder wins over the one in the arguments, so a rebuilt view returns to where
        // the user was. Only the arguments path posts notifyFolderOpened.
        if (mParcelable != null) {
            BinderFolder entry = ((BinderFolderVO) Parcels.unwrap(mParcelable)).toBinderFolder();
            openFolder(entry);
        } else if (savedInstanceState == null) {

            BinderFolder folder = getFolderFromArgs();
            Log.i(TAG, "onViewCreated: open folder={}", folder);
            if (folder != null) {
                openFolder(folder);
                notifyFolderOpened();
            }
        }
    }

    /**
     * Opens the action menu for the item at position, behind the same 2FA gate as adding files.
     * The item is fetched before the check so the later callback uses the item that was under the
     * finger.
     */
    @Override
    public void onItemHover(View view, int position, final long itemId) {
        if (adapter == null) {
            return;
        }

        final FileItem item = adapter.getItem(position);
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "FilesFragment add file 2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        showFileActionsDialog(item);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "FilesFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "FilesFragment add file 2FA: no 2FA required");
            showFileActionsDialog(item);
        }
    }

    /**
     * Every ActionEvent rebinds the fragment to the event's binder through setBinder. A folder is
     * then created only for CREATE_FOLDER events with a non-empty title, using the new presenter.
     */
    @org.greenrobot.eventbus.Subscribe
    public void processEvents(ActionEvent event) {

        setBinder(event.getBinder());
        if (event.getSource() == ActionEvent.Trigger.CREATE_FOLDER && presenter != null && !TextUtils.isEmpty(event.getTitle())) {
            presenter.createFolder(event.getTitle());
        }
    }

    /**
     * Routes a share request. A registered share listener on the chat controller takes it over and
     * nothing else runs; otherwise ShareManager's earlier tasks are cancelled and it is pointed at
     * this activity and presenter. Folders get link options, single files are queued through
     * EntityFileUtil, and lists get share options.
     */
    @Override
    public <T> void showUpdate(T entity, String dialogTitle, String title, String text) {
        if (presenter != null) {
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(dialogTitle, text));
                return;
            }

            ShareManager.getInstance().cancelTasks();
            ShareManager.getInstance().setActivity(getHostActivity());
            ShareManager.getInstance().setApiService(presenter);
            if (entity instanceof BinderFolder) {
                BinderFolder binderFolder = (BinderFolder) entity;
                ShareManager.getInstance().setTarget(binderFolder);
                ShareManager.getInstance().showLinkOptions(dialogTitle, 3);
            } else if (entity instanceof BinderFile) {
                BinderFile bf = (BinderFile) entity;
                EntityFileUtil.queueSignatureUpload(presenter, bf, dialogTitle);
            } else if (entity instanceof List) {
                ShareManager.getInstance().setTarget(entity);
                ShareManager.getInstance().showShareOptions(true, false, dialogTitle, 3);
            }
        }
    }

    @Override
    public <T> void showActionResult(T data, int action, String message) {

    }

    /**
     * Removes each given folder from the adapter, skipping nulls and everything while in select
     * mode. notifyDataSetChanged runs once per removed folder.
     */
    @Override
    public void showFileList(List<? extends BinderFolder> folders) {
        if (folders != null && adapter != null) {
            for (BinderFolder folder : folders) {
                if (shouldHandleFolder(folder)) {
                    adapter.removeFolder(folder);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates each given folder in the adapter, with the same null and select-mode filtering.
     */
    @Override
    public void removeItems(List<? extends BinderFolder> folders) {
        if (folders != null && adapter != null) {
            for (BinderFolder folder : folders) {
                if (shouldHandleFolder(folder)) {
                    adapter.updateFolder(folder);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called after a copy succeeds. It ends select mode, and when the target differs from the
     * binder in the arguments, either notifies the chat controller's copy listener or, without
     * one, opens the target binder if the jump-after-copy flag is enabled.
     */
    @Override
    public void showBinderInfo(UserBinder binder) {
        DimenUtil.showToast(AppContext.getAppContext(), R.string.Copied_Successfully);
        if (selectMode) {
            reloadList();
        }

        if (!BinderUtil2.isSameBinder(binder, getUserBinder())) {
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
            } else {
                if (navigator != null && ConfigManager.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                    navigator.showUserBinder(binder);
                }
            }
        }
    }

    /**
     * Reads only the "UserBinderVO" argument; a fragment started with "binder_id" gets null here,
     * which makes the comparison in showBinderInfo treat any target as different.
     */
    private UserBinder getUserBinder() {
        if (super.getArguments() != null) {
            Parcelable parcelable = super.getArguments().getParcelable("UserBinderVO");
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(parcelable);
            return vo != null ? vo.toUserBinder() : null;
        }

        return null;
    }

    /**
     * Shows an alert that a folder holding files cannot be deleted; the OK button only closes it.
     */
    @Override
    public void stopRefreshing() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.You_cannot_delete_this_folder_as_it_contains_files_in_it),
                R.string.OK, new MXAlertDialog.Listener() {
                    @Override
                    public void onPositiveClick() {
                    }
                });
    }

    /**
     * Shows that the file named in fileName has been deleted; fileName comes from the last
     * signature file opened or declined.
     */
    @Override
    public void showEmptyState() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, fileName), R.string.OK,
                new MXAlertDialog.Listener() {
                    @Override
                    public void onPositiveClick() {
                    }
                });
    }

    /**
     * Switches between list and tile layout and saves the choice.
     */
    @Override
    public void onItemReleased(View view, int position, long id) {
        toggleViewMode();
    }

    @Override
    public void onItemCheckedChange(View view, int position, long id, boolean isChecked) {
        updateSelectionUi();
    }

    /**
     * Adds each given folder and re-sorts after every addition, so the list stays ordered even
     * partway through.
     */
    @Override
    public void appendItems(List<? extends BinderFolder> folders) {
        if (folders != null && adapter != null) {
            for (BinderFolder binderFolder : folders) {
                if (shouldHandleFolder(binderFolder)) {
                    adapter.addFolder(binderFolder);
                    adapter.sortAndRefresh();
                }
            }
        }
    }

    /**
     * Applies file updates outside select mode. A file with transfer status 10 only has its
     * visible progress bar moved; once any file with another status is seen, refresh stays true,
     * so it and every later file also go through adapter.updateFile. For statuses 10, 30, 10: the
     * first only updates progress, the second is updated, the third gets both.
     */
    @Override
    public void showFolders(List<? extends BinderFile> fileList) {
        if (fileList != null && adapter
                != null) {
            // uploading files only update their progress until a finished file has been seen
            boolean refresh = false;
            for (BinderFile file : fileList) {
                if (shouldHandleFile(file)) {
                    int status = file.getTransferStatus();
                    if (status == 10) {
                        refreshFileProgress(file);
                    } else {
                        refresh = true;
                    }

                    if (refresh) {
                        adapter.updateFile(file);
                    }
                }

                // Runs for every file, even in select mode, so the cancel-upload dialog closes as
                // soon as the upload it names reports completion.
                if (dialog != null && dialog.isAdded()) {
                    Bundle args = dialog.getArguments();
                    String objectId = args.getString("objectId");
                    String itemId = args.getString("itemId");
                    if (file.isUploadCompleted() && file.getObjectId().equals(objectId) && file.getId().equals(itemId)) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            }
        }
    }

    /**
     * Moves the progress bar of the row showing file, but only when that row is on screen.
     * GridLayoutManager is a LinearLayoutManager, so both layouts go through the first branch;
     * with any other manager only position 0 counts as visible.
     */
    public void refreshFileProgress(BinderFile file) {
        ProgressBar progressView = null;
        if (recyclerView != null && adapter != null) {
            int position = adapter.indexOf(file);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            int firstPosition = 0;
            int lastPosition;
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
                firstPosition = manager.findFirstVisibleItemPosition();
                lastPosition = manager.findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager manager = (GridLayoutManager) layoutManager;
                firstPosition = manager.findFirstVisibleItemPosition();
                lastPosition = manager.findLastVisibleItemPosition();
            } else {
                lastPosition = 0;
            }
            // findViewHolderForAdapterPosition can return null or another holder type, hence the
            // instanceof check.
            if (position >= firstPosition && position <= lastPosition) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder instanceof FileItemHolder) {
                    progressView = ((FileItemHolder) holder).progressBar;
                }
            }
        }

        if (progressView != null) {
            EntityBase entity = ((FileItem) progressView.getTag()).getEntity();
            // The row's tag is a FileItem; progress is set only when its entity is the very same
            // object as file, so a recycled row showing another item is left alone. The float
            // progress is truncated to int.
            if (entity instanceof BinderFile && entity == file) {
                progressView.setProgress((int) file.getUploadProgress());
            }
        }
    }

    /**
     * Updates the breadcrumb for the folder now shown, where null means the top level. It sets the
     * path fragment's folder, shows or hides the back arrow and folder name with animations,
     * labels special folder types, and caches a non-null folder in mParcelable.
     */
    @Override
    public void removeItem(BinderFolder parent) {
        if (pathFragment != null) {
            pathFragment.setBinderFolder(parent);
        }

        if (backToParentView != null) {
            // The slide-in runs only when the arrow was not already visible, so moving between
            // subfolders does not replay it.
            if (parent != null && backToParentView.getVisibility() != View.VISIBLE) {
                backToParentView.setVisibility(View.VISIBLE);
                backToParentView.startAnimation(slideInAnimation);
            } else if (parent == null) {
                backToParentView.setVisibility(View.GONE);
                backToParentView.startAnimation(slideOutAnimation);
            }
        }

        if (folderNameView != null) {
            folderNameView.setVisibility(parent != null ? View.VISIBLE : View.GONE);
            if (folderNameView.getVisibility() == View.VISIBLE) {
                folderNameView.startAnimation(fadeInAnimation);
            } else {
                folderNameView.startAnimation(fadeOutAnimation);
            }

            boolean showViewMode = true;
            // Type 30 folders are labelled Signature Files and hide the view-mode button, because
            // showItem keeps them in list mode; types 10 and 20 use fixed labels and others their
            // own name.
            if (parent != null && parent.getFolderType() == 30) {
                folderNameView.setText(R.string.Signature_Files);
                showViewMode = false;
            } else if (parent != null) {
                if (parent.getFolderType() == 10) {
                    folderNameView.setText(getString(R.string.Emails_Folder));
                } else if (parent.getFolderType() == 20) {
                    folderNameView.setText(getString(R.string.Attachments));
                } else {
                    folderNameView.setText(parent.getName());
                }
            } else {
                folderNameView.setText("");
            }

            viewModeButton.setVisibility(showViewMode ? View.VISIBLE : View.GONE);
        }

        if (parent != null) {
            // cache the folder
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(parent);
            mParcelable = Parcels.wrap(folderVO);
        }
    }

    @Override
    public void swapItems(BinderFolder parent, BinderFolder child) {

    }

    @Override
    public void showMembers(List<Bot> users) {
        MemberListUpdater.reloadBots2(mentionAdapter, users);
    }

    /**
     * Draws dividers only under ordinary rows: headers, footers and items whose isSelected() is
     * true get none, and an unknown position gets none.
     */
    @Override
    public boolean shouldDecorate(RecyclerView recyclerView, int groupItemPosition, long groupItemId) {
        if (adapter == null) {
            return false;
        }

        FileItem item = adapter.getItem(groupItemPosition);
        if (item == null) {
            return false;
        }

        return !item.isHeader() && !item.isFooter() && !item.isSelected();
    }

    /**
     * Leaves select mode everywhere it is held: the flag, the count label, the adapter and the
     * presenter's selection. It then flips back to the normal header.
     */
    @Override
    public void reloadList() {
        selectMode = false;
        selectedNumView.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.setSelectMode(false);
        }
        if (presenter != null) {
            presenter.clearSelection();
        }

        switchViewState(0);
    }

    /**
     * Re-evaluates the add button only while the add panel is closed, since the open panel hides
     * it on purpose; the adapter's can-add state follows presenter.isEditable.
     */
    @Override
    public void showSignDone() {
        if (addPageContainer.getVisibility() == View.GONE) {
            addFileButton.setVisibility(isAddFileAvailable() ? View.VISIBLE : View.GONE);
        }

        if (adapter != null) {
            boolean canAdd = presenter != null && presenter.isEditable();
            adapter.setCanAdd(canAdd);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the signing screen for the signature file at the given position. Nothing happens
     * without a network connection. The entity is cast to SignatureFile, so this is meant only for
     * rows holding one.
     */
    @Override
    public void onPositionChanged(int groupItemPosition) {
        if (!UiUtils.isNetworkConnected(getContext())) {
            return;
        }

        if (adapter == null) {
            return;
        }

        FileItem item = adapter.getItem(groupItemPosition);
        if (item == null) {
            return;
        }
        signFile = (SignatureFile) item.getEntity();
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        EntityVO fileVO = new BinderFileVO();
        fileVO.setObjectId(signFile.getObjectId());
        fileVO.setItemId(signFile.getId());
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        DimenUtil.startFragmentActivityByName(AppContext.getAppContext(), MXSignActivity.class,
                SignatureInitialsFragment.class.getName(), args);
    }

    /**
     * Opens the decline-reason screen for the signature file at this position, as a result with
     * COPY_REQUEST_CODE. signFile and fileName are stored first so onActivityResult and
     * showEmptyState can use them. Nothing happens offline.
     */
    @Override
    public void onPositionRemoved(int groupPosition) {
        if (!UiUtils.isNetworkConnected(getContext())) {
            return;
        }

        if (adapter == null) {
            return;
        }

        FileItem item = adapter.getItem(groupPosition);
        if (item == null) {
            return;
        }
        signFile = (SignatureFile) item.getEntity();
        fileName = signFile.getName();
        // Copies the fragment's own arguments so the screen also gets the binder reference stored
        // there.
        Bundle args = new Bundle(getArguments());
        args.putParcelable("KEY_SIGN_FILE", signFile);
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        DimenUtil.startFragmentActivityForResult(getHostActivity(), this, COPY_REQUEST_CODE, BinderNavigator.getActivityClass(8),
                DeclineReasonFragment.class.getName(), args);
    }

    /**
     * Adds each file not already in the adapter, skipping nulls and everything in select mode,
     * then sorts and refreshes once at the end.
     */
    @Override
    public void showFolderList(List<? extends BinderFile> folderList) {
        if (folderList == null || adapter == null) {
            return;
        }

        for (BinderFile file : folderList) {
            if (shouldHandleFile(file)) {
                if (adapter.findItem(file) == null) {
                    adapter.addFile(file);
                }
            }
        }
        adapter.sortAndRefresh();
    }

    /**
     * Turns adding files on or off from outside; the button is recomputed only once the view
     * exists.
     */
    public void setInteractive(boolean interactive) {
        addFileAllowed = interactive;
        if (addFileButton != null) {
            addFileButton.setVisibility(isAddFileAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Replaces the whole list with the given folders and files. The select button shows only when
     * not syncing and at least one file exists; folders alone do not count.
     */
    @Override
    public void showContents(List<BinderFolder> folders, List<BinderFile> files) {
        if (adapter != null) {
            boolean canAdd = presenter != null && presenter.isEditable();
            adapter.setCanAdd(canAdd);

            adapter.setData(folders, files);
            boolean isSyncing = presenter != null && presenter.isSyncing();
            boolean canSelect = files != null && files.size() != 0;
            selectButton.setVisibility(!isSyncing && canSelect ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes each given file from the adapter, again skipping nulls and everything in select
     * mode.
     */
    @Override
    public void showShareTargets(List<? extends BinderFile> results) {
        if (results != null && adapter != null) {
            for (BinderFile file : results) {
                if (shouldHandleFile(file)) {
                    adapter.removeFile(file);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles a tap: panels close first, then the create-folder row opens its dialog, items whose
     * isSelected() is true open as folders, and everything else opens as a file.
     */
    @Override
    public void onItemClick3(View view, int position, long id) {
        if (adapter == null) {
            return;
        }

        FileItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        resetPanels();
        if (item.isCreateFolderItem()) {
            showCreateFolderDialog();
        } else if (item.isSelected()) {
            onFolderItemClick(item);
        } else {
            onFileItemClick(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

    }

    /**
     * Starts the download of fileUrl under fileName and records the download for the file.
     */
    @Override
    public void showFolderInfo(String fileUrl, String fileName, BinderFile file) {
        DownloadHelper.download(getHostActivity(), Uri.parse(fileUrl.toString()), fileName);
        PostActivityUtil.recordDownload(file);
    }

    /**
     * Builds the content of each text dialog by tag; a tag with no text field gets null. In all
     * three, the positive button is enabled only while the trimmed text is non-empty.
     */
    @Override
    public View getView(final CommonDialog dlg) {
        String tag = dlg.getTag();
        if (CREATE_FOLDER_TAG.equals(tag)) {
            LayoutInflater inflater = getHostActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_create_folder, null);
            EditText etEmailList = (EditText) dialogView.findViewById(R.id.editText);
            etEmailList.setHint(R.string.Enter_Folder_Name);
            etEmailList.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null || (s != null && s.toString().trim().length() <= 0)) {
                        dlg.setPositiveButtonEnabled(false);
                    } else {
                        dlg.setPositiveButtonEnabled(true);
                    }
                }
            });
            return dialogView;
        } else if (CREATE_TODO_TAG.equals(tag)) {
            LayoutInflater inflater = getHostActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_with_auto_mention_edit, null);
            AutoMentionedTextView etEmailList = (AutoMentionedTextView) dialogView.findViewById(R.id.editText);
            // The to-do field uses the mention adapter; a query filters it and clearing the
            // mention resets it to the full list.
            etEmailList.setAdapter(mentionAdapter);
            etEmailList.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionQuery(CharSequence constraint) {
                    if (mentionAdapter != null) {
                        mentionAdapter.filter(constraint.toString());
                    }
                }

                @Override
                public void onMentionCleared() {
                    if (mentionAdapter != null) {
                        MemberListUpdater.reset(mentionAdapter);
                    }
                }
            });
            etEmailList.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s.toString().trim().length() > 0) {
                        dlg.setPositiveButtonEnabled(true);
                    } else {
                        dlg.setPositiveButtonEnabled(false);
                    }
                }
            });
            return dialogView;
        } else if (RENAME_FOLDER_TAG.equals(tag)) {
            LayoutInflater inflater = getHostActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_create_folder, null);
            EditText etEmailList = (EditText) dialogView.findViewById(R.id.editText);
            etEmailList.setSingleLine();
            etEmailList.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null || (s != null && s.toString().trim().length() <= 0)) {
                        dlg.setPositiveButtonEnabled(false);
                    } else {
                        dlg.setPositiveButtonEnabled(true);
                    }
                }
            });
            // The rename field starts with the base name stored by renameItem, fully selected so
            // typing replaces it.
            String oldName = dlg.getArguments().getString("defaultText");
            etEmailList.setText(oldName);
            etEmailList.selectAll();
            return dialogView;
        }
        return null;
    }

    @Override
    public void onDialogDismissed(CommonDialog dlg) {

        hideDialogKeyboard(dlg);
    }

    /**
     * Shows a generic retry message as a long toast; it is also used when an item is still
     * processing or a signature file has sign status 30.
     */
    @Override
    public void showNoPermission() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    /**
     * Reports a failed move with a toast.
     */
    @Override
    public void dismissDialog() {
        DimenUtil.showToast(AppContext.getAppContext(), R.string.Failed_to_move);
    }

    /**
     * Returns the screen to its idle layout through resetPanels.
     */
    @Override
    public void dismissLoading() {
        resetPanels();
    }

    @Override
    public void showMessage(int type, String message) {

    }

    @Override
    public void onPinChanged(boolean pinned) {
        // Uses the root view kept by onCreateView as the snackbar anchor.
        SnackbarUtil.show(mRootView, pinned ? R.string.Pinned_item_added : R.string.Pinned_item_removed, 0);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout is kept in mRootView, which onPinChanged uses for its snackbar.
        return mRootView = inflater.inflate(R.layout.fragment_files, container, false);
    }

    /**
     * Turns away nulls and, while in select mode, every file, so the list does not shift under a
     * selection in progress.
     */
    private boolean shouldHandleFile(BinderFile file) {
        if (file == null) {
            return false;
        }

        return !selectMode;
    }

    /**
     * The same rule as shouldHandleFile, for folders.
     */
    private boolean shouldHandleFolder(BinderFolder folder) {
        if (folder == null) {
            return false;
        }

        return !selectMode;
    }

    /**
     * Returns true when the back press was used: an open add panel is closed first, otherwise an
     * open folder is left. At the top level with the panel closed it returns false and the host
     * handles back.
     */
    public boolean handleBackPressed() {
        if (addPageContainer != null && addPageContainer.getVisibility() == View.VISIBLE) {
            resetPanels();
            return true;
        }

        if (presenter != null && presenter.getEntry() != null) {
            leaveFolder();
            return true;
        }

        return false;
    }

    /**
     * In select mode a folder tap is ignored, so the selection is never carried into another
     * folder.
     */
    private void onFolderItemClick(FileItem item) {
        if (adapter != null && adapter.isSelectMode()) {
            Log.w(TAG, "onFolderItemClick: disabled for multi selection mode");
            return;
        }

        if (item != null) {
            BinderFolder folder = (BinderFolder) item.getEntity();
            openFolder(folder);
        }
    }

    /**
     * Signature files open in the signature viewer; other files open with the current sort field
     * and order, so the viewer can follow the list's order. Inside a type-20 folder the file opens
     * view-only with position comments allowed.
     */
    private void onFileItemClick(FileItem item) {
        if (item == null) {
            return;
        }
        EntityBase entity = item.getEntity();
        if (item.isSignatureFile() == true) {
            fileName = ((SignatureFile) item.getEntity()).getName();
            BinderNavigator.openSignatureFile(getHostActivity(), binder, (SignatureFile) item.getEntity(), false);
        } else if (entity instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) entity;

            Bundle args = null;
            if (presenter != null) {
                BinderFolder folder = presenter.getEntry();
                if (folder != null && folder.getFolderType() == 20) {
                    args = new Bundle();
                    Log.d(TAG, "onFileItemClick: legacy action folders mode");
                    args.putBoolean("extra_is_view_only", true);
                    args.putBoolean("extra_can_do_position_comments", true);
                }
            }
            BinderNavigator.openFile(getHostActivity(), binder, binderFile, mSortType, mOrdering, true, args);
        }
    }

    /**
     * Posts an ItemPayload of type 204 carrying the binder id on the event bus; onViewCreated does
     * this only after opening a folder from the arguments.
     */
    private void notifyFolderOpened() {
        ItemPayload payload = new ItemPayload(204);
        payload.setData(getBinderId());
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    private void openFolder(BinderFolder folder) {
        if (presenter != null) {
            presenter.openFolder(folder);
        }
    }

    /**
     * The files are stored on the presenter before the picker starts, so the copy can run when a
     * target is chosen. The picker gets the source binder, the copy action and COPY_REQUEST_CODE.
     */
    private void copyFiles(List<BinderFile> files) {
        if (presenter == null) {
            return;
        }

        if (files != null) {
            presenter.setFilesToCopy(files);
            Bundle args = new Bundle();
            args.putString("sourceBoardId", getBinderId());
            args.putString("action_type", "action_copy");
            args.putBoolean("only_show_folders", true);
            args.putBoolean("show_create_binder", ConfigManager.getInstance().isEnabled(R.bool.enable_create_binder));
            args.putBoolean("show_current_binder", true);
            // Forwards "UserBinderVO" from the fragment arguments, which is null when the fragment
            // was started with "binder_id".
            args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            args.putInt("action_id", COPY_REQUEST_CODE);

            // Without copying to another binder the picker goes straight to folder selection.
            // Otherwise it starts with binder selection.
            if (presenter == null || !presenter.canCopyMoveToOtherBinder()) {
                args.putBoolean("arg_jump_to_select_folder_fragment", true);
                DimenUtil.startFragmentActivityWithTag(getHostActivity(), BinderNavigator.getActivityClass(8),
                        SelectFilesFragment.class.getName(), args, SelectFilesFragment.TAG);
            } else {
                DimenUtil.startFragmentActivityWithTag(getHostActivity(), BinderNavigator.getActivityClass(8),
                        SelectBinderFragment.class.getName(), args, "select_binder_fragment");
            }
        }
    }

    /**
     * Like copyFiles, but always goes straight to folder selection within the picker and carries
     * action module 5 and MOVE_REQUEST_CODE.
     */
    private void moveFiles(List<BinderFile> files) {
        if (presenter == null) {
            return;
        }

        if (files != null) {
            presenter.setFilesToMove(files);
            Bundle args = new Bundle();
            args.putString("sourceBoardId", getBinderId());
            args.putBoolean("only_show_folders", true);
            args.putString("action_type", "action_move_files");
            args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
            args.putInt("action_id", MOVE_REQUEST_CODE);
            args.putInt("action_module", 5);
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            DimenUtil.startFragmentActivityWithTag(getHostActivity(), BinderNavigator.getActivityClass(8),
                    SelectFilesFragment.class.getName(), args, SelectFilesFragment.TAG);
        }
    }

    /**
     * Builds the Move and Copy popup for the selection. Move to appears only when the presenter is
     * editable and Copy to only when the chat manager allows copying (or there is none); with
     * neither, no popup shows.
     */
    private void showMovePopup(View view) {
        List<BinderFile> files = adapter.getSelectedFiles();
        long expired = BinderUtil2.getFileDeleteExpireTime(chatConfig);
        if (files != null && expired >= 0) {
            for (BinderFile file : files) {
                if (EntityFileUtil.isWithinDeleteTime(file, expired)) {
                    break;
                }
            }
        }

        ContextThemeWrapper wrapper = new ContextThemeWrapper(getHostActivity(), R.style.MXAppTheme);
        PopupMenu popup = new PopupMenu(wrapper, view);
        popup.setOnMenuItemClickListener(this);

        boolean isAbleToMoveFile = true;
        if (SessionManager.getInstance().getChatManager() != null) {
            isAbleToMoveFile = SessionManager.getInstance().getChatManager().canCopyFiles();
        }

        if (presenter != null && presenter.isEditable()) {
            popup.getMenu().add(Menu.NONE, MENU_ID_MOVE, 0, R.string.Move_to);
        }
        if (isAbleToMoveFile) {
            popup.getMenu().add(Menu.NONE, MENU_ID_COPY, 0, R.string.Copy_to);
        }

        if (popup.getMenu().size() > 0) {
            popup.show();
        }
    }

    /**
     * Returns an empty list instead of null when there is no adapter.
     */
    private List<BinderFile> getSelectedFiles() {
        if (adapter != null) {
            return adapter.getSelectedFiles();
        }
        return new ArrayList<>();
    }

    /**
     * Carries out a menu entry picked for a file. binderFile stays null for non-file entities, and
     * each file-only action checks it first.
     */
    private void onFileMenuAction(FileItem item, int menuId) {
        BinderFile binderFile = null;
        if (item.getEntity() instanceof BinderFile) {
            binderFile = (BinderFile) item.getEntity();
        }
        switch (menuId) {
            case MENU_ID_DOWNLOAD:
                if (binderFile == null) {
                    break;
                }
                // Kept in the field because the download may wait for the choice dialog and the
                // permission request; saveSignedFile reads it and its callbacks clear it.
                pendingUploadFile = binderFile;
                if (binderFile instanceof SignatureFile && EntityFileUtil.hasSignedCopy((SignatureFile) binderFile)) {
                    showUploadSourceDialog();
                } else {
                    saveSignedFile(false);
                }
                break;
            case MENU_ID_ADD_TODO:
                if (binderFile == null) {
                    Log.w(TAG, "MENU_ID_ADD_TODO: invalid file!");
                    break;
                }
                startActivity(NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 200, binderFile));
                break;
            case MENU_ID_CREATE_APPROVAL:
            case MENU_ID_CREATE_ACKNOWLEDGMENT:
                if (binderFile == null) {
                    Log.w(TAG, "fileInfoClicked: new action, invalid file!");
                    break;
                }
                // Approval and acknowledgement share one path and differ only in the type code, 10
                // or 20, passed to createFileIntent.
                Intent intent = menuId == MENU_ID_CREATE_APPROVAL
                        ? NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 10, binderFile)
                        : NewActionActivity.createFileIntent(requireContext(), binder.getObjectId(), 20, binderFile);
                startActivity(intent);
                break;
            case MENU_ID_SIGN_ACTIVITY:
                openSignFileInfo(item);
                break;
            case MENU_ID_FILE_INFO:
                showFileInfo(item);
                break;
            case MENU_ID_REARRANGE:
                showFileInfo(item, RearrangeFragment.class);
                break;
            case MENU_ID_DEL:
                deleteItem(item);
                break;
            case MENU_ID_COPY:
                if (binderFile != null) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(binderFile);
                    copyFiles(files);
                }
                break;
            case MENU_ID_MOVE:
                if (binderFile != null) {
                    List<BinderFile> files = new ArrayList<>();
                    files.add(binderFile);
                    moveFiles(files);
                }
                break;
            case MENU_ID_EDITABLE_BY:
                showEditableBy(item);
                break;
            case MENU_ID_MARK_AS_EDITABLE_BY_GUEST:
                toggleEditable(item);
                break;
            case MENU_ID_SHARE:
                shareItem(item);
                break;
            case MENU_ID_RENAME:
                renameItem(item);
                break;
            default:
                break;
        }
    }

    /**
     * Folder entries handled here are Delete, Share and Rename; other ids do nothing.
     */
    private void onFolderMenuAction(FileItem item, int menuId) {
        switch (menuId) {
            case MENU_ID_DEL:
                deleteFolderItem(item);
                break;

            case MENU_ID_SHARE:
                shareItem(item);
                break;
            case MENU_ID_RENAME:
                renameItem(item);
                break;
            default:

                break;
        }
    }

    /**
     * Deletes at once through the presenter, without the confirmation that deleteItem shows for
     * files.
     */
    private void deleteFolderItem(FileItem item) {
        EntityBase entity = item.getEntity();
        if (presenter != null) {
            if (entity instanceof BinderFolder) {
                presenter.deleteFolder((BinderFolder) entity);
            }
        }
    }

    /**
     * Pins when the file has no pin id and unpins when it has one. SignatureFile is tested first
     * because it is itself a BinderFile and must be sent as "signature" rather than "file".
     */
    private void toggleEditable(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        EntityBase entity = item.getEntity();
        if (entity instanceof SignatureFile) {
            presenter.setPinned("signature", entity.getId(), TextUtils.isEmpty(((BinderFile) entity).getPinId()));
        } else if (entity instanceof BinderFile) {
            presenter.setPinned("file", entity.getId(), TextUtils.isEmpty(((BinderFile) entity).getPinId()));
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    /**
     * The editable-by screen works on the file's first page.
     */
    private void showEditableBy(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuEditableBy: file invalid!");
            return;
        }
        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFile) {
            BinderPage page = ((BinderFile) entity).getFirstPage();
            startActivity(EditableByActivity.createIntent(getContext(), page));
        } else {
            Log.w(TAG, "onMenuEditableBy: unknown file!");
        }
    }

    private void showFileInfo(FileItem item) {
        showFileInfo(item, FileInfoFragment.class);
    }

    /** Opens the screen for the file (its info, or its pages to rearrange) with the file as "vo". */
    private void showFileInfo(FileItem item, Class<?> screen) {

        if (item == null) {
            Log.w(TAG, "onMenuFileInfo: file invalid!");
            return;
        }

        // For a non-file entity the bundle stays empty and the screen opens without a "vo".
        Bundle args = new Bundle();
        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFile) {
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.setSignFile(entity instanceof SignatureFile);
            fileVO.copyFrom((BinderFile) entity);
            args.putParcelable("vo", Parcels.wrap(fileVO));
        }

        DimenUtil.startFragmentActivity(getContext(), MXStackActivity.class, screen, args);
    }

    /**
     * Folders and files are shared through different presenter calls; other entity types are
     * ignored.
     */
    private void shareItem(FileItem item) {
        if (item == null) {
            Log.w(TAG, "onMenuShare(), no share object.");
            return;
        }

        if (presenter == null) {
            return;
        }
        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFolder) {
            BinderFolder binderFolder = (BinderFolder) entity;
            presenter.shareFolder(binderFolder);
        } else if (entity instanceof BinderFile) {
            BinderFile bf = (BinderFile) entity;
            presenter.shareFile(bf);
        }
    }

    /**
     * Opens the rename dialog for a file or folder. Items still processing are refused with the
     * retry message. The dialog carries the base name as its default text and the entity's ids
     * wrapped as a VO, with the sign flag set for signature files.
     */
    private void renameItem(FileItem item) {
        if (item == null) {
            return;
        }

        if(item.isProcessing()) {
            showNoPermission();
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        if (item.isSelected()) {
            builder.setTitle(AppContext.getString(R.string.Rename_Folder));
        } else {
            builder.setTitle(AppContext.getString(R.string.Rename_File));
        }
        builder.setPositiveButton(AppContext.getString(R.string.Rename), this);
        builder.setNegativeButton(AppContext.getString(R.string.Cancel), this);
        builder.setOnDismissListener(this);
        builder.setViewProvider(this);

        Bundle args = new Bundle();
        args.putString("defaultText", FileNameUtils.getBaseName(item.getName()));
        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFolder) {
            EntityVO vo = new BinderFolderVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            BinderFileVO binderFileVO = new BinderFileVO();
            binderFileVO.setItemId(entity.getId());
            binderFileVO.setObjectId(entity.getObjectId());
            if (item.isSignatureFile()) {
                binderFileVO.setSignFile(true);
            }
            args.putParcelable("entity", Parcels.wrap(binderFileVO));
        }
        builder.setArguments(args);

        super.showDialog(builder.build(), RENAME_FOLDER_TAG);
    }

    /**
     * Asks before deleting one file or folder, with a message that depends on whether it is a
     * folder, a signature file or another file. The entity's ids travel as "entity" for
     * onClickPositive; items still processing are refused.
     */
    private void deleteItem(FileItem item) {
        if (item == null) {
            return;
        }
        if(item.isProcessing()) {
            showNoPermission();
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        if (item.isSelected()) {
            builder.setTitle(AppContext.getString(R.string.Confirm));
            builder.setMessage(AppContext.getString(R.string.Do_you_want_to_delete_the_folder));
        } else {
            builder.setTitle(AppContext.getString(R.string.Dlg_title_delete_file));

            builder.setMessage(AppContext.getString(item.isSignatureFile() ? R.string.Msg_delete_sign_file : R.string.Msg_delete_file));
        }
        builder.setPositiveButton(AppContext.getString(R.string.Remove), this);
        builder.setNegativeButton(AppContext.getString(R.string.Cancel), this);

        Bundle args = new Bundle();
        EntityBase entity = item.getEntity();
        if (entity instanceof BinderFolder) {
            EntityVO vo = new BinderFolderVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(vo));
        } else if (entity instanceof BinderFile) {
            BinderFileVO vo = new BinderFileVO();
            vo.setItemId(entity.getId());
            vo.setObjectId(entity.getObjectId());
            if (item.isSignatureFile()) {
                vo.setSignFile(true);
            }
            args.putParcelable("entity", Parcels.wrap(vo));
        }
        builder.setArguments(args);
        super.showDialog(builder.build(), DELETE_FILE_TAG);
    }

    /**
     * Passes the current selection to the presenter for sharing, an empty list when there is no
     * adapter.
     */
    private void shareSelectedFiles() {
        List<BinderFile> files = getSelectedFiles();

        if (presenter != null) {
            presenter.shareFiles(files);
        }
    }

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Called after a move succeeds: ends select mode and, when set, notifies the chat controller's
     * move listener with the target binder.
     */
    @Override
    public void showBinder(UserBinder binder) {
        DimenUtil.showToast(AppContext.getAppContext(), R.string.Move_successfully);
        if (selectMode) {
            reloadList();
        }

        if (chatController != null&&chatController.getMoveFileEventListener() != null) {
            chatController.getMoveFileEventListener().onEvent(new ChatImpl(binder));
        }
    }

    /**
     * Hides the keyboard for the three dialogs that have an editText; confirmation dialogs have
     * none and are skipped.
     */
    private void hideDialogKeyboard(CommonDialog dlg) {
        String tag = dlg.getTag();
        if (CREATE_FOLDER_TAG.equals(tag)) {
            EditText et = (EditText) dlg.getDialog().findViewById(R.id.editText);
            DimenUtil.hideKeyboard(getHostActivity(), et);
        } else if (RENAME_FOLDER_TAG.equals(tag)) {
            EditText et = (EditText) dlg.getDialog().findViewById(R.id.editText);
            DimenUtil.hideKeyboard(getHostActivity(), et);
        } else if (CREATE_TODO_TAG.equals(tag)) {
            EditText et = (EditText) dlg.getDialog().findViewById(R.id.editText);
            DimenUtil.hideKeyboard(getHostActivity(), et);
        }
    }

    /**
     * Opens the sign status screen for the item, marked as a signature file; the cast requires the
     * entity to be a BinderFile.
     */
    private void openSignFileInfo(FileItem item) {
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom((BinderFile) item.getEntity());
        fileVO.setSignFile(true);
        Bundle args = new Bundle(getArguments());
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        DimenUtil.startFragmentActivity(getContext(), BinderNavigator.getActivityClass(8),
                SignStatusFragment.class, args);
    }

    /**
     * Shows the sort popup with an arrow on the current field. Picking a new field sets date to
     * descending and name or type to ascending; picking the current field flips its order. For
     * example date-descending then Name gives name-ascending, and Name again gives
     * name-descending. The choice is applied to the adapter, saved and shown on the label.
     */
    private void showSortMenu(View view) {
        PopupMenu popup = new PopupMenu(getHostActivity(), view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // check if user has modified sort field
                FilesAdapter.SortField sortType = FilesAdapter.SortField.fromOrder(item.getOrder());
                if (mSortType != sortType) {
                    mSortType = sortType;
                    if (sortType == FilesAdapter.SortField.DATE) {
                        mOrdering = FilesAdapter.SortOrder.DESC;
                    } else {
                        mOrdering = FilesAdapter.SortOrder.ASC;
                    }
                } else {
                    toggleOrdering();
                }

                if (adapter != null) {
                    adapter.setSort(mSortType, mOrdering);
                    adapter.sortAndRefresh();
                }

                // save the sort preferences
                UserOrders.SortOrder sortOrder = new UserOrders.SortOrder();
                if (mSortType == FilesAdapter.SortField.DATE) {
                    sortOrder.setOrderBy("date");
                } else if (mSortType == FilesAdapter.SortField.NAME) {
                    sortOrder.setOrderBy("name");
                } else if (mSortType == FilesAdapter.SortField.TYPE) {
                    sortOrder.setOrderBy("type");
                }

                if (mOrdering == FilesAdapter.SortOrder.DESC) {
                    sortOrder.setDescending();
                } else {
                    sortOrder.setAscending();
                }

                SortOrderStore.save(ProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), binder.getObjectId(), sortOrder);
                updateSortLabel();
                return false;
            }
        });
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.menu_file_sort, menu);

        if (mSortType == null) {
            mSortType = FilesAdapter.SortField.DATE;
        }

        // The current field's entry gets a tab and an up arrow for ascending or a down arrow for
        // descending; the other entries keep their plain titles.
        MenuItem item = menu.getItem(mSortType.getIndex());
        String title = String.format("%s\t%s", item.getTitle(),
                mOrdering == FilesAdapter.SortOrder.ASC ? "\u2191" : "\u2193");
        menu.getItem(mSortType.getIndex()).setTitle(title);
        popup.show();
    }

    /**
     * userAction true saves list mode as the preference; showItem passes false so a forced layout
     * never overwrites the user's choice.
     */
    private void switchToListView(boolean userAction) {
        if (userAction) {
            ConfigPrefs.putInt("file_view_mode", 0);
        }

        listLayoutManager = new LinearLayoutManager(getHostActivity());
        // Removing before adding keeps the decoration from being added twice when list mode is set
        // again.
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(listLayoutManager);

        if (viewModeButton != null) {
            viewModeButton.setImageResource(R.drawable.file_action_collection);
            viewModeButton.setContentDescription("Switch to tiled mode");
        }
        if (adapter != null) {
            adapter.setViewMode(ViewMode.LIST);
        }
    }

    /**
     * Builds a grid whose column count comes from an integer resource and removes the list
     * dividers.
     */
    private void switchToTileView(boolean userAction) {
        if (userAction) {
            ConfigPrefs.putInt("file_view_mode", 1);
        }

        gridLayoutManager = new GridLayoutManager(getHostActivity(), AppContext.getInteger(R.integer.pages_thumb_grid_columns));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // isFullWidthItem is true for the full-width rows (header, footer, folders), which span
                // the whole row. For example, with 3 columns a header takes all 3 spans and each
                // file tile takes 1.
                return adapter != null && !adapter.isFullWidthItem(position) ? 1 : gridLayoutManager.getSpanCount();
            }
        });

        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(gridLayoutManager);

        if (viewModeButton != null) {
            viewModeButton.setImageResource(R.drawable.file_action_list);
            viewModeButton.setContentDescription("Switch to list mode");
        }

        if (adapter != null) {
            adapter.setViewMode(ViewMode.TILE);
        }
    }

    /**
     * Loads the stored sort for this user and binder. The order is set from the stored direction;
     * an orderBy other than name, date or type leaves the field unchanged. Without a stored entry
     * both keep their defaults.
     */
    private void loadSortPreference() {
        UserOrders userOrders = SortOrderStore.load(ProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
        if (userOrders != null) {
            UserOrders.BinderOrderSet binderOrderSet = userOrders.getBinderOrderSet(binder.getObjectId());
            if (binderOrderSet != null) {
                UserOrders.SortOrder itemsOrderSet = binderOrderSet.getFileOrder();
                if (itemsOrderSet != null) {
                    mOrdering = itemsOrderSet.isAscending() ? FilesAdapter.SortOrder.ASC : FilesAdapter.SortOrder.DESC;
                    if (itemsOrderSet.getOrderBy().equals("name")) {
                        mSortType = FilesAdapter.SortField.NAME;
                    } else if (itemsOrderSet.getOrderBy().equals("date")) {
                        mSortType = FilesAdapter.SortField.DATE;
                    } else if (itemsOrderSet.getOrderBy().equals("type")) {
                        mSortType = FilesAdapter.SortField.TYPE;
                    }
                }
            }
        }
    }

    /**
     * Picks the layout for the folder being shown. A type-30 folder is always shown as a list with
     * tile mode disabled in the adapter; any other folder or the top level uses mLastViewMode with
     * tile mode enabled. Neither path saves a preference.
     */
    @Override
    public void showItem(BinderFolder folder) {
        if (folder != null && folder.getFolderType() == 30) {
            switchToListView(false);
            adapter.setTileModeEnabled(false);
        } else {
            if (mLastViewMode == 1) {
                switchToTileView(false);
            } else {
                switchToListView(false);
            }
            adapter.setTileModeEnabled(true);
        }
    }

    /**
     * Opens the create-folder dialog unless select mode is on. It cannot be cancelled by tapping
     * outside, so it closes only through its buttons.
     */
    public void showCreateFolderDialog() {
        if (adapter != null && adapter.isSelectMode()) {
            Log.w(TAG, "showCreateFolderDialog: disabled for multi selection mode");
            return;
        }

        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        builder.setTitle(AppContext.getString(R.string.Folder_Name));
        builder.setViewProvider(this);
        builder.setPositiveButton(AppContext.getString(R.string.Done), this);
        builder.setNegativeButton(AppContext.getString(R.string.Cancel), this);
        builder.setCancelable(false);
        builder.setOnDismissListener(this);
        super.showDialog(builder.build(), CREATE_FOLDER_TAG);
    }

    private String getBinderId() {
        // Without fragment arguments there is no binder id. Without a "UserBinderVO" entry the
        // "binder_id" argument is used.
        if (getArguments() == null) {
            return null;
        }

        Parcelable parcelable = super.getArguments().getParcelable("UserBinderVO");
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(parcelable);
        if (vo == null) {
            return getArguments().getString("binder_id");
        }
        UserBinder binder = vo.toUserBinder();

        return binder.getBinderId();
    }

    /**
     * Returns the folder wrapped as "BinderFolderVO" in the arguments, or null when there are no
     * arguments or no such entry.
     */
    private BinderFolder getFolderFromArgs() {
        if (getArguments() == null) {
            return null;
        }
        Parcelable parcelable = getArguments().getParcelable("BinderFolderVO");
        BinderFolderVO vo = (BinderFolderVO) Parcels.unwrap(parcelable);
        return vo != null ? vo.toBinderFolder() : null;
    }

    /**
     * Asks before deleting the whole selection; with nothing selected no dialog appears. Only the
     * item and object ids of each file go into "files", which onClickPositive turns back into
     * files to delete.
     */
    private void showDeleteConfirm() {
        if (adapter != null) {
            final List<BinderFile> files = adapter.getSelectedFiles();
            if (files == null || files.isEmpty()) {
                return;
            }

            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
            builder.setTitle(AppContext.getString(R.string.Confirm));
            builder.setMessage(AppContext.getString(R.string.Do_you_want_to_delete_the_selected_files));
            builder.setPositiveButton(AppContext.getString(R.string.Remove), this);
            builder.setNegativeButton(AppContext.getString(R.string.Cancel), this);

            Bundle args = new Bundle();
            List<BinderFileVO> entities = new ArrayList<>();
            for (BinderFile file : files) {
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.setItemId(file.getId());
                binderFileVO.setObjectId(file.getObjectId());
                entities.add(binderFileVO);
            }
            args.putParcelable("files", Parcels.wrap(entities));
            builder.setArguments(args);
            super.showDialog(builder.build(), DELETE_FILE_TAG);
        }
    }

    /**
     * Turns on select mode in the flag, the count label and the adapter, then flips to the select
     * bar, which also refreshes its buttons.
     */
    private void enterSelectMode() {
        selectMode = true;
        selectedNumView.setVisibility(View.VISIBLE);
        if (adapter != null) {
            adapter.setSelectMode(true);
        }
        switchViewState(1);
    }

    /**
     * Opens the add panel and its close button while hiding the add and select buttons;
     * resetPanels undoes each of these.
     */
    private void showAddFileControls() {
        if (addPageContainer != null) {
            addPageContainer.setVisibility(View.VISIBLE);
        }
        if (addFileButton != null) {
            addFileButton.setVisibility(View.GONE);
        }
        if (closePanelButton != null) {
            closePanelButton.setVisibility(View.VISIBLE);
        }
        if (selectButton != null) {
            selectButton.setVisibility(View.GONE);
        }
    }

    /**
     * The bottom bar follows the given editable state, while the add button is recomputed from all
     * of isAddFileAvailable's conditions.
     */
    @Override
    public void setEditable(boolean status) {
        addFileButton.setVisibility(isAddFileAvailable() ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the download of pendingUploadFile after asking for storage permission. With save true
     * the signature path is used and the file is cast to SignatureFile, which holds because
     * showUploadSourceDialog is offered only for signature files. Either path hands the link or
     * pages to the presenter and clears pendingUploadFile.
     */
    public void saveSignedFile(boolean save) {

        if (pendingUploadFile == null) return;

        final FragmentActivity activity = getHostActivity();
        // Stops when the fragment is no longer attached to an activity, so no permission request
        // is made without one.
        if (activity == null) return;
        mPermissionHelper.requestPermission(activity, REQUEST_CODE_WRITE_STORAGE, new PermissionRequester.PermissionCallback() {

            @Override
            public void onResult(int requestCode) {
                if (save) {
                    DownloadHelper.shareSignature(FilesFragment.this.getHostActivity(),
                            presenter,
                            (SignatureFile) pendingUploadFile,
                            new DownloadHelper.ShareCallback() {
                                @Override
                                public void onLink(String url, ResourceEntity entity) {
                                    if (presenter != null) {
                                        presenter.handleDownloadLink(url, entity, pendingUploadFile);
                                    }
                                    pendingUploadFile = null;
                                }

                                @Override
                                public void onFiles(String url, List<PageEntity> pages, boolean isShared) {
                                    if (presenter != null) {
                                        presenter.handleDownloadFiles(url, new ArrayList<PageEntity>(pages), isShared);
                                    }
                                    pendingUploadFile = null;
                                }
                            });
                } else {
                    DownloadHelper.shareItem(FilesFragment.this.getHostActivity(), presenter, pendingUploadFile, new DownloadHelper.ShareCallback() {
                        @Override
                        public void onLink(String url, ResourceEntity entity) {
                            if (presenter != null) {
                                presenter.handleDownloadLink(url, entity, pendingUploadFile);
                            }
                            pendingUploadFile = null;
                        }

                        @Override
                        public void onFiles(String url, List<PageEntity> pages, boolean isShared) {
                            if (presenter != null) {
                                presenter.handleDownloadFiles(url, new ArrayList<PageEntity>(pages), isShared);
                            }
                            pendingUploadFile = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Offers to cancel the upload of the touched item when it is a file; folders and empty
     * positions are ignored.
     */
    @Override
    public void onItemTouched(View view, int groupItemPosition, long groupItemId) {
        if (adapter == null) {
            return;
        }
        FileItem item = adapter.getItem(groupItemPosition);
        if (item != null) {
            EntityBase entity = item.getEntity();
            if (entity instanceof BinderFile) {
                BinderFile file = (BinderFile) entity;
                showCancelUploadDialog(file);
            }
        }
    }

}
