/*
 * Shows one file page with its comment feed and sends user actions to the FileDetailPresenter that
 * createPresenter returns. populateContextMenu adds menu items in group 20, and handleContextItem
 * sends them to the delete, copy, share, download or copy-address flows. Deleting goes through a
 * confirmation dialog that stores the file's ids in its arguments; onClickPositive rebuilds a file
 * from those ids for the presenter. Share results come back through showFileShare and
 * showPageShare, which set up the ShareManager singleton before it shows options. Comment edits
 * and deletes go to the base class for feed type 102 and to the presenter for other types.
 */
package binder.filedetail2;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.R;

import app.binder.files.AbsFlowDetailsFragment;
import app.binder.files.FileSharePresenter;
import app.binder.model.BoardUser;
import app.binder.model.FeedItem;
import app.board.BinderFeatures;
import app.board.SessionManager;
import app.config2.ConfigManager;
import app.folder.SelectFilesFragment;
import app.forward.SelectBinderFragment;
import app.util.BinderUtil;
import app.util.BinderUtil2;
import app.util.ClipboardUtil;
import app.util.DownloadHelper;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.PostActivityUtil;
import binder.filedetail.FileDetailView;
import chat.feed.DecoratedFeed;
import galdaza.MeetFeatureConfig;
import permission.PermissionRequester;
import sharing.ShareManager;
import core.AppContext;

import java.util.List;

import org.parceler.Parcels;

public class FileDetailFragment extends AbsFlowDetailsFragment<FileSharePresenter, PageEntity, FileItemViewHolder> implements FileDetailView, FileItemViewHolder.ItemClickListener {
    /**
     * The tag is taken from the class of the same simple name in the binder.filedetail package, so
     * both log under the same name.
     */
    public static final String TAG = binder.filedetail.FileDetailFragment.class.getSimpleName();

    /**
     * Returns false at once when the binder is not editable. When the presenter has a board owner
     * delegate, the presenter's sharing-restriction flag alone decides. Otherwise deleting is
     * allowed only when the page has a file and the current user created it.
     */
    private boolean canDeleteFile() {
        if (!this.canEditBinder()) {
            return false;
        }
        if ((this.presenter) != null) {
            if (this.presenter.hasBoardOwnerDelegate()) {
                return presenter.hasSharingRestriction();
            }
        }
        PageEntity baseObject = this.entity;
        BinderFile binderFile = baseObject.getFile();
        if (binderFile == null) {
            return false;
        }
        BoardUser creator = binderFile.getCreator();
        if (creator != null && creator.isMyself()) {
            return true;
        }
        return false;
    }

    /**
     *  Show the delete file dialog.
     */
    private void showDeleteDialog() {
        // The fragment handles both buttons; onClickPositive checks the "delete_file_dlg" tag
        // passed to showDialog, so the two strings must stay equal.
        CommonDialog.AlertDialogBuilder dlg = new CommonDialog.AlertDialogBuilder(getHostActivity());
        String dlgTitle = AppContext.getString(R.string.Dlg_title_delete_file);
        String desc = AppContext.getString(R.string.Msg_delete_file);
        dlg.setTitle(dlgTitle);
        dlg.setMessage(desc);

        dlg.setPositiveButton(R.string.Delete, this);
        dlg.setNegativeButton(R.string.Cancel, this);
        // The file's id and object id are wrapped as a BinderFileVO under "entity" so the positive
        // button can rebuild the file. If the page has no file, the dialog has no arguments and
        // confirming it deletes nothing.
        BinderFile binderFile = this.entity.getFile();
        if (binderFile != null) {
            Bundle args = new Bundle();
            BinderFileVO binderFileVo = new BinderFileVO();
            binderFileVo.setItemId(binderFile.getId());
            binderFileVo.setObjectId(binderFile.getObjectId());
            args.putParcelable("entity", Parcels.wrap(binderFileVo));
            dlg.setArguments(args);
        }

        CommonDialog dialog = dlg.build();
        super.showDialog(dialog, "delete_file_dlg");
    }

    private void downloadFile() {
        FragmentActivity activity = getHostActivity();
        if (activity == null)
            return;

        // The callback runs later, so entity is checked again inside it. The cast treats entity as
        // a BinderPage at runtime. A single-resource result asks the presenter for a public view
        // URL, and a page list asks for URLs for those pages with the commentary flag.
        mPermissionHelper.requestPermissionsById(activity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (entity == null)
                    return;

                DownloadHelper.shareFileOrSignatureAll(getHostActivity(), presenter, (BinderPage) entity, new DownloadHelper.ShareCallback() {
                    @Override
                    public void onLink(String requestId, ResourceEntity re) {
                        if (presenter != null) {
                            presenter.fetchPublicViewUrl(requestId, re);
                        }
                    }

                    @Override
                    public void onFiles(String requestId, List<PageEntity> pages, boolean withCommentary) {
                        if (presenter != null) {
                            presenter.requestPublicViewUrl(requestId, pages, withCommentary);
                        }
                    }
                });
            }
        });
    }

    /**
     * The presenter's bindItem calls its inherited shareFile for the current page; nothing happens
     * when the presenter is already gone.
     */
    private void shareFile() {
        if (presenter == null)
            return;

        presenter.bindItem(entity);
    }

    private void handleContextItem(MenuItem item) {
        // The ids match those added in populateContextMenu: 1002 delete, 1004 copy to, 1005 share,
        // 1006 download, 1007 copy address. Other ids are ignored.
        int id = item.getItemId();
        switch (id) {
            case 1002:
                showDeleteDialog();
                break;
            case 1004:
                copyToFolder();
                break;

            case 1005: {
                this.shareFile();
            }
            break;

            case 1006:
                downloadFile();
                break;

            case 1007:
                PageHelper.copyLocation(entity);
                break;

        }
    }

    private void copyToFolder() {
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        // The action id 119 and module 3 are what FileDetailPresenter.onSubscribeEvent matches
        // when the picker returns its ItemPayload; changing them here without changing it there
        // stops the copy.
        args.putString("action_type", "action_copy_feed_resource");
        args.putInt("action_id", 119);
        args.putInt("action_module", 3);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", ConfigManager.getInstance().isEnabled(R.bool.enable_create_binder));
        args.putBoolean("show_current_binder", this.canEditBinder());
        // The UserBinderVO is forwarded from this fragment's own arguments, so those arguments
        // must be present.
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // When sharing is allowed, the binder picker opens, and it lists the current binder only
        // if it is editable. Otherwise the folder picker opens directly with the jump flag set.
        if (presenter != null && ((FileSharePresenter)presenter).isShareAllowed()) {
            DimenUtil.showFragment(getHostActivity(), BinderNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            DimenUtil.showFragment(getHostActivity(), BinderNavigator.getActivityClass(8), SelectFilesFragment.class.getName(),
                    args, SelectFilesFragment.TAG);
        }
    }

    /**
     * This function is invoked when some error occurs while sharing pages.
     */

    @Override
    public void showPagesNotReady(int errCode, String message) {
        // The toast appears only when the presenter's reportError returns false. With no
        // presenter, nothing is shown.
        if (presenter != null) {
            // show toast if the error is not handled
            boolean handled = presenter.reportError(errCode, message);
            if (!handled) {
                DimenUtil.showToast(AppContext.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    @Override
    protected FileItemViewHolder createFlowHelper() {
        // The layout is inflated with no parent, and the holder owns the root view. showBaseInfo
        // decides whether the holder shows the file's info.
        View rootView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_file_details, null, false);
        FileItemViewHolder holder = new FileItemViewHolder(getContext(), rootView, this, this);
        holder.setShowFileInfo(showBaseInfo());
        holder.setItemClickListener(this);
        return holder;
    }

    /**
     * Edits the comment of selectedFeed, which is set by the edit menu item 1018, with no added
     * members. The presenter ignores a null feed. selectedFeed is cleared afterwards.
     */
    public void sendComment(String text) {
        ((FileDetailPresenter) presenter).updateComment4(selectedFeed, text, null);
        selectedFeed = null;
    }

    @Override
    protected void deleteFeed(BinderFeed feed) {
        // Type 102 feeds are deleted by the base class; all other types are treated as page
        // comments and removed through the presenter's deleteComment5.
        int type = feed.getType();
        if (type == 102) {
            super.deleteFeed(feed);
        } else {
            ((FileDetailPresenter) presenter).deleteComment5(feed);
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();

        // Hide todo options if need show base info
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(canEditBinder() && ConfigManager.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showFileShare(BinderFile file, String objId, String orgId, String filename) {
        if (presenter == null)
            return;

        // The presenter gets the first chance to handle the result; if it returns true, nothing
        // else runs. Otherwise earlier share tasks are cancelled and the singleton is set to this
        // presenter, activity and file before options are shown.
        boolean eventHandle = presenter.onShareResult(objId, orgId, filename);
        if (!eventHandle) {
            ShareManager.getInstance().cancelTasks();
            ShareManager.getInstance().setApiService(presenter);
            ShareManager.getInstance().setActivity(getHostActivity());
            ShareManager.getInstance().setTarget(file);

            // Signature files pass false for the second flag and mode 2. Other files pass whether
            // the presenter finds linked items for the file, and mode 3.
            if (file instanceof SignatureFile) {
                ShareManager.getInstance().showShareOptions(true, false, objId, 2);
            } else {
                ShareManager.getInstance().showShareOptions(true, EntityFileUtil.hasLinkedItems(presenter, file), objId, 3);
            }
        }
    }

    @Override
    public void showResourceNotReady(int errCode, String message) {
        // Works like showPagesNotReady but shows the resource message; the toast appears only if
        // reportError does not handle the error.
        if (presenter != null) {
            // show toast if the error is not handled
            boolean handled = presenter.reportError(errCode, message);
            if (!handled) {
                DimenUtil.showToast(AppContext.getAppContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
            }
        }
    }

    @Override
    protected void initExtraViews() {
        this.toolbar = (MaterialToolbar) this.findViewById(R.id.toolbar_flow_detail);
        this.toolbar.setVisibility(View.VISIBLE);
        this.toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        // The back arrow forwards to the host activity's back press; the null check covers a
        // fragment that is no longer attached.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void openFileUri(String fileUri, String mediaType, BinderFile file) {
        // The URI string is parsed and downloaded with its media type, then the download is logged
        // for the file.
        DownloadHelper.download2(getHostActivity(), Uri.parse(fileUri), mediaType);
        PostActivityUtil.postFileDownloadedLog(file);
    }


    @Override
    protected void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // All items go in group 20 so that onContextItemSelected sends them to handleContextItem.
        // Copy address appears only when the page has a location.
        final PageEntity baseObject = this.entity;
        boolean viewable = PageHelper.isViewable3(baseObject);
        String location = PageHelper.getLocationAddress(baseObject);
        if (!TextUtils.isEmpty(location)) {
            menu.add(20, 1007, 0, this.getString(R.string.copy_address));
        }
        boolean allowed = true;
        // Copy to is gated on the chat manager's canStartRecording and is allowed when there is no
        // chat manager.
        BinderFeatures mep = SessionManager.getInstance().getChatManager();
        if (mep != null) {
            allowed = SessionManager.getInstance().getChatManager().canStartRecording();
        }
        if (allowed) {
            menu.add(20, 1004, 0, this.getString(R.string.Copy_to));
        }

        // The flag is reset and recomputed from canCreateTasks, and this one value gates both
        // Share and Download.
        allowed = true;
        if (SessionManager.getInstance().getChatManager() != null) {
            allowed = SessionManager.getInstance().getChatManager().canCreateTasks();
        }
        if (presenter != null && presenter.isShareAllowed() && allowed) {
            menu.add(20, 1005, 0, this.getString(R.string.Share));
        }
        // Download is offered only for a viewable file without location info.
        if (viewable && MeetFeatureConfig.canDownloadFilesInMeet() && TextUtils.isEmpty(location) && allowed) {
            menu.add(20, 1006, 0, this.getString(R.string.Download));
        }
        // isCreatedWithin treats -1 as no limit, so delete then depends only on canDeleteFile.
        long expireTime = BinderUtil2.getFileDeleteExpireTime(chatConfig);
        if (canDeleteFile() && isCreatedWithin(expireTime)) {
            menu.add(20, 1002, 0, this.getString(R.string.Delete));
        }
    }

    @Override
    protected void onFeedMenuItemExtra(MenuItem item, DecoratedFeed feed) {
        // 1017 copies the comment's title. 1018 stores the feed and comment and enters edit mode 4
        // for sendEditedMessage. 1019 asks for confirmation when config enables it and otherwise
        // deletes at once.
        BinderMessage pageFlowTodo = feed.getFeed().getPageComment();
        int itemId = item.getItemId();
        switch (itemId) {
            case 1017: {
                String content = BinderUtil.getTitle(pageFlowTodo);
                ClipboardUtil.copyToClipboard(getHostActivity(), content);
                break;
            }

            case 1018: {
                selectedFeed = feed.getFeed();
                editingFeed = pageFlowTodo;
                editMode = 4;
                enterEditMode();
                break;
            }
            case 1019: {
                if (ConfigManager.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    showDeleteReplyDialog(feed.getFeed());
                } else {
                    deleteFeed(feed.getFeed());
                }
                break;
            }
        }
    }

    @Override
    protected void sendEditedMessage() {
        if (messageInput == null)
            return;

        // selectedFeed must be set here, as it is by menu item 1018. Type 102 goes to the base
        // class; any other type sends the input text as an edit of that comment.
        if (selectedFeed.getType() == 102) {
            super.sendEditedMessage();

        } else {
            sendComment(messageInput.getText().toString());
        }
    }

    @Override
    public void onShowError(int errorCode, String message) {
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Only the delete dialog is handled here; all other dialogs go to the base class. Missing
        // arguments or a payload that is not a BinderFileVO cancel the delete without notice. The
        // rebuilt file carries only its id and object id.
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle args = dialog.getArguments();
            if (args != null) {
                BinderFileVO binderFileVO = null;
                Object object = Parcels.unwrap(args.getParcelable("entity"));
                if (object instanceof BinderFileVO) {
                    binderFileVO = (BinderFileVO) object;
                }
                if (binderFileVO != null) {
                    BinderFile binderFile = new BinderFile();
                    binderFile.setId(binderFileVO.getItemId());
                    binderFile.setObjectId(binderFileVO.getObjectId());
                    if (presenter != null) {
                        presenter.deleteFile(binderFile);
                    }
                }
            }
        } else {
            super.onClickPositive(dialog);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 is handled here, but the base class still sees every item, and its return
        // value is returned.
        if (item.getGroupId() == 20) {
            this.handleContextItem(item);
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The presenter is cleaned up and set to null after the base teardown; every presenter use
        // in this class checks for null first.
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Only detaches the view; the presenter stays alive until onDestroy.
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hide todo options if need show base info
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(canEditBinder() && ConfigManager.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, FeedItem feedItem, PageEntity pageEntity) {
        // Opens the page view only when a feed item was clicked. The target binder is built from
        // the flow's binder id alone.
        if (feedItem != null) {
            Binder2 binderTo = new Binder2();
            binderTo.setObjectId(binderFlow.getBinderId());
            BinderNavigator.navigateToObjectAtPageView(getContext(), binderTo, pageEntity);
        }
    }
    @Override
    public void showPageShare(PageEntity page, String groupId, String orgId, String filename) {
        if (presenter == null)
            return;

        boolean eventHandle = presenter.onShareResult(groupId, orgId, filename);
        if (!eventHandle) {
            ShareManager.getInstance().cancelTasks();
            ShareManager.getInstance().setApiService(presenter);
            ShareManager.getInstance().setActivity(getHostActivity());
            ShareManager.getInstance().setTarget(page);

            // The page-sharing flag is true when the presenter loads at least one element for the
            // page, and mode 1 is used.
            List<?> elements = presenter.loadElements(page);
            boolean sharePage = elements.size() > 0;

            ShareManager.getInstance().showShareOptions(true, sharePage, groupId, 1);
        }
    }

    /**
     * Example: with a limit of 3600000 ms, a file created 2000000 ms ago gives true and one
     * created 4000000 ms ago gives false; a limit of -1 always gives true.
     */
    private boolean isCreatedWithin(long duration) {
        if (duration == -1) {
            return true;
        } else {
            return (System.currentTimeMillis() - this.entity.getCreatedTime()) <= duration;
        }
    }

    /**
     * The casts to FileDetailPresenter in sendComment and deleteFeed depend on this return type.
     */
    @Override
    protected FileSharePresenter createPresenter() {
        return new FileDetailPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
