/*
 * Runs the detail screen for one binder file and turns its context menu into actions: delete after
 * a confirm dialog, copy into another binder or folder, share, download after a permission
 * request, or copy a page's location address. Menu items are added only when session, config,
 * meeting and edit checks allow them, and they are dispatched by id. Share and download work goes
 * to the presenter, which reports back through the FileDetailView callbacks; those hand the result
 * to the shared ShareManager singleton. A delete request carries only the file's id and object id
 * through the dialog arguments, and a minimal file is rebuilt from them when the user confirms.
 */
package binder.filedetail;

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
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.UIUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;

import java.util.List;

import app.config2.ConfigManager;
import core.AppContext;
import app.binder.model.FeedItem;
import app.binder.files.AbsFlowDetailsFragment;
import app.binder.files.FileSharePresenter;
import app.folder.SelectFilesFragment;
import app.forward.SelectBinderFragment;
import galdaza.MeetFeatureConfig;
import permission.PermissionRequester;
import app.board.BinderFeatures;
import app.board.SessionManager;
import sharing.ShareManager;
import app.util.BinderUtil2;
import app.util.DownloadHelper;
import app.util.EntityFileUtil;
import app.util.PageHelper;
import app.util.PostActivityUtil;

import org.parceler.Parcels;

/**
 * File detail screen fragment.
 */
public class FileDetailFragment extends AbsFlowDetailsFragment<FileSharePresenter, BinderFile, FileDetailViewHolder> implements FileDetailView, FileDetailViewHolder.Listener {
    public static final String TAG = FileDetailFragment.class.getSimpleName();

    /**
     * Inflates with a null parent and passes this fragment as both the item-action and click
     * listener; setListener then sends file and thumbnail clicks to onFileItemClicked.
     * setInfoVisible runs before any bind, so the first bind already follows showBaseInfo().
     */
    @Override
    protected FileDetailViewHolder createFlowHelper() {
        View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_file_details, null, false);
        FileDetailViewHolder helper = new FileDetailViewHolder(getContext(), view, this, this);
        helper.setInfoVisible(showBaseInfo());
        helper.setListener(this);
        return helper;
    }

    /**
     * Both buttons report back to this fragment, and onClickPositive recognises the dialog by the
     * "delete_file_dlg" tag. If entity is null no arguments are attached, so confirming deletes
     * nothing.
     */
    private void showDeleteDialog() {
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getHostActivity());
        String title = AppContext.getString(R.string.Dlg_title_delete_file);
        String message = AppContext.getString(R.string.Msg_delete_file);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, FileDetailFragment.this);
        builder.setNegativeButton(R.string.Cancel, FileDetailFragment.this);
        if (entity != null) {
            Bundle args = new Bundle();
            // Only the item id and object id travel through the bundle; onClickPositive rebuilds a
            // BinderFile from exactly these two values.
            EntityVO binderFile = new BinderFileVO();
            binderFile.setItemId(entity.getId());
            binderFile.setObjectId(entity.getObjectId());
            args.putParcelable("entity", Parcels.wrap(binderFile));
            builder.setArguments(args);
        }
        super.showDialog(builder.build(), "delete_file_dlg");
    }

    /**
     * Returns early without a host activity. The permission result comes back asynchronously, so
     * entity is checked again inside the callback. DownloadHelper.shareItem answers through either
     * onLink or onFiles, and each is forwarded only while the presenter still exists (onDestroy
     * sets it to null).
     */
    private void downloadFile() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermissionsById(activity, 20160, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (entity == null) {
                    return;
                }
                DownloadHelper.shareItem(getHostActivity(), presenter, entity, new DownloadHelper.ShareCallback() {
                    @Override
                    public void onLink(String url, ResourceEntity resource) {
                        if (presenter != null) {
                            presenter.fetchPublicViewUrl(url, resource);
                        }
                    }

                    @Override
                    public void onFiles(String shareIdOrKey, List<PageEntity> files, boolean shareByExternal) {
                        if (presenter != null) {
                            presenter.requestPublicViewUrl(shareIdOrKey, files, shareByExternal);
                        }
                    }
                });
            }
        });
    }

    /**
     * In FileDetailPresenter, bindItem updates the file's original resource and answers through
     * showFileShare or showResourceNotReady. With no original resource it shares the first page
     * instead.
     */
    private void shareFile() {
        if (presenter != null) {
            presenter.bindItem(entity);
        }
    }

    private void onContextMenuAction(MenuItem item) {
        // These ids are the ones populateContextMenu adds to group 20; any other id is ignored.
        switch (item.getItemId()) {
            case 1002:
                showDeleteDialog();
                break;
            case 1004:
                copyToBinder();
                break;
            case 1005:
                shareFile();
                break;
            case 1006:
                downloadFile();
                break;
            case 1007:
                List<? extends PageEntity> pages = entity.getPages();
                // Uses the first page's location, or null when the file has no pages.
                PageHelper.copyLocation(pages == null || pages.isEmpty() ? null : pages.get(0));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the arguments for the destination picker. action_module 4 is the value the
     * presenter's type-119 event branch checks before copying baseObject into the chosen binder
     * and folder.
     */
    private void copyToBinder() {
        Bundle data = new Bundle();
        // binder and its user board must already be loaded, because getBoardId is called on them
        // with no null check.
        data.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        data.putString("action_type", "action_copy_feed_resource");
        data.putInt("action_id", 119);
        data.putInt("action_module", 4);
        data.putBoolean("only_show_folders", true);
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_create_binder)) {
            data.putBoolean("show_create_binder", true);
        } else {
            data.putBoolean("show_create_binder", false);
        }
        if (canEditBinder()) {
            data.putBoolean("show_current_binder", true);
        } else {
            data.putBoolean("show_current_binder", false);
        }
        // Passes on the UserBinderVO this fragment was opened with; this needs the fragment to
        // have arguments.
        data.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        // When sharing is allowed the user first picks a binder. Otherwise the picker jumps
        // straight to folder selection inside the same host activity class.
        if (presenter != null && presenter.isShareAllowed()) {
            UIUtils.showFragment(getHostActivity(), BinderNavigator.getActivityClass(8), SelectBinderFragment.class.getName(), data, "select_binder_fragment");
        } else {
            data.putBoolean("arg_jump_to_select_folder_fragment", true);
            UIUtils.showFragment(getHostActivity(), BinderNavigator.getActivityClass(8), SelectFilesFragment.class.getName(), data, SelectFilesFragment.TAG);
        }
    }

    /**
     * The toolbar's navigation icon acts like the system back button on the host activity, if
     * there is one.
     */
    @Override
    protected void initExtraViews() {
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar_flow_detail);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitleTextAppearance(getContext(), R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * Every item goes into group 20, the only group onContextItemSelected dispatches. The location
     * address comes from the first page only, so a file with no pages gets no copy-address item.
     */
    @Override
    protected void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        List<? extends PageEntity> pages = entity.getPages();
        PageEntity page = (pages == null || pages.isEmpty()) ? null : pages.get(0);
        String address = PageHelper.getLocationAddress(page);
        if (!TextUtils.isEmpty(address)) {
            menu.add(20, 1007, 0, getString(R.string.copy_address));
        }

        BinderFeatures chatManager = SessionManager.getInstance().getChatManager();
        // With no chat manager in the session, copying is allowed by default; download below uses
        // the same default.
        boolean canCopy = chatManager != null ? SessionManager.getInstance().getChatManager().canCopyFiles() : true;
        if (canCopy) {
            menu.add(20, 1004, 0, getString(R.string.Copy_to));
        }

        boolean canShare = presenter != null ? presenter.isShareAllowed() : false;
        if (canShare) {
            menu.add(20, 1005, 0, getString(R.string.Share));
        }

        boolean canDownload = SessionManager.getInstance().getChatManager() != null ? SessionManager.getInstance().getChatManager().canDownloadFiles() : true;
        // Download needs an empty address while copy-address needs a non-empty one, so the menu
        // never shows both.
        if (MeetFeatureConfig.canDownloadFilesInMeet() && TextUtils.isEmpty(address) && canDownload) {
            menu.add(20, 1006, 0, getString(R.string.Download));
        }

        // Delete needs edit rights and a creation time within the limit taken from chatConfig. For
        // example, with a limit L, a file created longer than L ago gets no Delete item.
        long deleteTimeLimit = BinderUtil2.getFileDeleteExpireTime(chatConfig);
        if (canEditBinder() && isDeletable(deleteTimeLimit)) {
            menu.add(20, 1002, 0, getString(R.string.Delete));
        }
    }

    private boolean isDeletable(long deleteTimeLimit) {
        return EntityFileUtil.isCreatedWithin(entity, deleteTimeLimit);
    }

    /**
     * Opens the clicked file (the parameter, not the field) in the page view. The Binder2 is
     * filled with only the current flow's binder id, and nothing happens when binderContext is
     * null.
     */
    @Override
    public void onFileItemClicked(View view, FeedItem binderContext, BinderFile entity) {
        if (binderContext != null) {
            Binder2 binder = new Binder2();
            binder.setObjectId(binderFlow.getBinderId());
            BinderNavigator.navigateToObjectAtPageView(getContext(), binder, entity);
        }
    }

    /**
     * Handles only the delete dialog and returns without calling super, so the base class never
     * sees that tag. Any other dialog goes to the superclass.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle bundle = dialog.getArguments();
            if (bundle != null) {
                Object unwrapped = Parcels.unwrap(bundle.getParcelable("entity"));
                // The instanceof check also rejects a missing "entity" parcel, so a bundle without
                // it deletes nothing.
                if (unwrapped instanceof BinderFileVO) {
                    BinderFile binderFile = new BinderFile();
                    EntityVO entityVO = (BinderFileVO) unwrapped;
                    binderFile.setId(entityVO.getItemId());
                    binderFile.setObjectId(entityVO.getObjectId());
                    if (presenter != null) {
                        presenter.deleteFile(binderFile);
                    }
                }
            }
            return;
        }
        super.onClickPositive(dialog);
    }

    @Override
    protected FileSharePresenter createPresenter() {
        return new FileDetailPresenter();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(canEditBinder() && ConfigManager.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showPagesNotReady(int errorCode, String message) {
        // The presenter gets the first chance to handle the error; the toast appears only when
        // reportError returns false.
        if (presenter != null && !presenter.reportError(errorCode, message)) {
            UIUtils.showToast(AppContext.getContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Errors sent here are ignored.
     */
    @Override
    public void onShowError(int errCode, String errMsg) {

    }

    @Override
    public void showFileShare(BinderFile file, String id, String url, String password) {
        // If onShareResult returns false, the ShareManager singleton's pending tasks are cancelled
        // before it is pointed at this presenter, activity and file, and the share options are
        // shown. Signature files skip the linked-item lookup and pass false with option mode 2;
        // other files pass mode 3.
        if (presenter != null && !presenter.onShareResult(id, url, password)) {
            ShareManager.getInstance().cancelTasks();
            ShareManager.getInstance().setApiService(presenter);
            ShareManager.getInstance().setActivity(getHostActivity());
            ShareManager.getInstance().setTarget(file);
            if (file instanceof SignatureFile) {
                ShareManager.getInstance().showShareOptions(true, false, id, 2);
            } else {
                boolean hasLinkedItem = EntityFileUtil.hasLinkedItems(presenter, file);
                ShareManager.getInstance().showShareOptions(true, hasLinkedItem, id, 3);
            }
        }
    }

    @Override
    public void showPageShare(PageEntity page, String id, String url, String password) {
        if (presenter != null && !presenter.onShareResult(id, url, password)) {
            ShareManager.getInstance().cancelTasks();
            ShareManager.getInstance().setApiService(presenter);
            ShareManager.getInstance().setActivity(getHostActivity());
            ShareManager.getInstance().setTarget(page);
            // Linked items count as present when loadElements returns at least one element for the
            // page; pages use mode 1.
            boolean hasLinkedItem = presenter.loadElements(page).size() > 0;
            ShareManager.getInstance().showShareOptions(true, hasLinkedItem, id, 1);
        }
    }

    @Override
    public void showResourceNotReady(int errorCode, String message) {
        if (presenter != null && !presenter.reportError(errorCode, message)) {
            UIUtils.showToast(AppContext.getContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void openFileUri(String downloadUrl, String fileName, BinderFile entity) {
        // Starts the download of the parsed URL under the given name, then posts a file-downloaded
        // activity log for the entity.
        DownloadHelper.downloadFile(getHostActivity(), Uri.parse(downloadUrl), fileName);
        PostActivityUtil.postFileDownloadedLog(entity);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group-20 items are acted on, but super is always called and its result returned, so
        // other menu groups still reach the base class.
        if (item.getGroupId() == 20) {
            onContextMenuAction(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // After cleanup the field is set to null, so the null checks in late callbacks
        // (permission, download, share) skip their work.
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Only detaches the view; the presenter lives until onDestroy, so view callbacks between
        // these two points find no view.
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null && !showBaseInfo()) {
            toolbar.setVisibility(canEditBinder() && ConfigManager.getInstance().isEnabled(R.bool.enable_todo_option) ? View.VISIBLE : View.GONE);
        }
    }
}
