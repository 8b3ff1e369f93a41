/*
 * Drives the file detail screen for baseObject. Sharing updates the file's original resource
 * record and hands the returned id, url and password to the view; the resource is remembered so a
 * later email event (type 112, link type 2) can send it to the chosen contacts. Event 119 with
 * module 4 copies baseObject into the binder and folder chosen in the picker. Change callbacks for
 * files and pages refresh the view or show a snackbar when they concern baseObject; the other
 * change callbacks do nothing or only log.
 */
package binder.filedetail;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.config2.ConfigManager;
import app.binder.files.FileSharePresenter;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.EventListener2;
import app.payload.ItemPayload;
import app.util.EntityFileUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

/**
 * File detail screen presenter implements the presentation logic for file details to show.
 */
public class FileDetailPresenter extends FileSharePresenter<BinderFile> {
    public static final String TAG = "b";

    /**
     * Set only after a successful updateRecord in bindItem. The email branch reads it and clears
     * it whether the send succeeds or fails, so each shared resource can be emailed once.
     */
    private ResourceEntity lastUploadedResource = null;

    /**
     * A null file is logged and ignored. A file with no original resource shares its first page
     * instead. Otherwise progress is shown, and the updateRecord result reaches showFileShare or
     * showResourceNotReady.
     */
    @Override
    public void bindItem(final BinderFile file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        final ResourceEntity resource = file.getOriginalResource();
        if (resource == null) {
            Log.w(TAG, "No original resource found!");
            shareFile(file.getFirstPage());
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        dataInteractor.updateRecord(resource, new EventListener2() {
            @Override
            public void onSuccess(String id, String url, String password) {
                if (view != null) {
                    view.hideProgress();
                    view.showFileShare(file, id, url, password);
                }
                // Recorded even when the view is already gone, so a later email event can still
                // use the resource.
                lastUploadedResource = resource;
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showResourceNotReady(errorCode, message);
                }
            }

        });
    }

    @Override
    public void initController() {
        super.initController();
        // Fetches the files of baseObject's parent folder; without a base object it only logs.
        if (baseObject != null) {
            BinderFolder folder = baseObject.getParentFolder();
            controller.fetchFiles(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    /**
     * Handles two event types and then passes the payload to super. The early returns (no last
     * resource for an email event, no binder for a copy event) leave before super is reached.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        switch (payload.getType()) {
            case 112:
                Bundle extras = payload.getExtras();
                // collect the e-mails of the selected contacts
                int type = extras.getInt("email_public_link_type");
                // A null contact list gives an empty email list, and the update is still sent for
                // type 2.
                List<ContactInfo> contactInfoList = (List<ContactInfo>) payload.getData();
                List<String> emailList = new ArrayList<>();
                if (null != contactInfoList) {
                    for (ContactInfo info : contactInfoList) {
                        emailList.add(info.getEmail());
                    }
                }
                if (type == 2) {
                    //email last uploaded resource
                    if (lastUploadedResource == null) {
                        return;
                    }
                    // A new repository instance is used here instead of the dataInteractor field,
                    // with a null event listener registered.
                    BinderApi2 dataInteractor = new BinderRepository();
                    dataInteractor.addEventListener(null);
                    dataInteractor.updateMembers(lastUploadedResource, emailList, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            lastUploadedResource = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            lastUploadedResource = null;
                        }
                    });
                }
                break;
            case 119:
                Bundle bundle = payload.getExtras();
                int module = bundle.getInt("action_module");
                if (module == 4) {
                    // folder stays null when the bundle carries no BinderFolderVO.
                    BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(bundle.getParcelable("BinderFolderVO"));
                    BinderFolder folder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
                    UserBinder binder = (UserBinder) payload.getData();
                    if (binder == null) {
                        return;
                    }

                    // Only baseObject is copied, wrapped in a one-element list. Nothing happens if
                    // it or the controller is null.
                    BinderFile file = baseObject;
                    if (file != null && controller != null) {
                        List<BinderFile> files = new ArrayList<>();
                        files.add(file);
                        showProgress();
                        boolean suppressFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                        // Target names are made from the file and the names listed under
                        // "arg_file_list".
                        List<String> names = EntityFileUtil.buildUniqueNames(files, bundle.getStringArrayList("arg_file_list"));
                        // Progress is hidden on both success and error; whether feed posts are
                        // suppressed comes from config.
                        controller.uploadFiles(files, binder.getBoardId(), folder, names, suppressFeed, false, new Callback<List<BinderFile>>() {
                            @Override
                            public void onCompleted(List<BinderFile> files) {
                                hideProgress();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                hideProgress();
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }

        super.onSubscribeEvent(payload);
    }

    /**
     * Notifies the view once if any updated file has baseObject's id; the loop stops at the first
     * match. baseObject must be non-null here.
     */
    @Override
    public void onFilesUpdated(List<BinderFile> items) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (BinderFile file : items) {
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    view.notifyEntityUpdated();
                }
                break;
            }
        }
    }

    /**
     * Same id match as onFilesUpdated, but it shows a snackbar because the shown file was deleted.
     */
    @Override
    public void onFilesDeleted(List<BinderFile> items) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (BinderFile file : items) {
            if (TextUtils.equals(file.getId(), baseObject.getId())) {
                if (view != null) {
                    view.showSnackbar();
                }
                break;
            }
        }
    }

    /**
     * Matches pages whose parent entity has baseObject's id. The scan stops entirely at the first
     * page with no parent, so later pages are not checked.
     */
    @Override
    public void onFileMoved(List<PageEntity> items) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (PageEntity page : items) {
            EntityBase parent = page.getParentEntity();
            if (parent == null) {
                return;
            }
            if (TextUtils.equals(parent.getId(), baseObject.getId())) {
                if (view != null) {
                    view.notifyEntityUpdated();
                }
                break;
            }
        }
    }

    /**
     * Same parent matching as onFileMoved, but it shows a snackbar for removed pages.
     */
    @Override
    public void onFilesRemoved(List<PageEntity> items) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (PageEntity page : items) {
            EntityBase parent = page.getParentEntity();
            if (parent == null) {
                return;
            }
            if (TextUtils.equals(parent.getId(), baseObject.getId())) {
                if (view != null) {
                    view.showSnackbar();
                }
                break;
            }
        }
    }

    @Override
    public void onFolderChanged(BinderFolder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    /**
     * Progress updates and the folder and clear callbacks below are intentionally left empty.
     */
    @Override
    public void onProgress(int percentage) {
    }

    @Override
    public void onCleared2() {
    }


    @Override
    public void onFoldersRemoved(List<BinderFolder> items) {

    }

    @Override
    public void onFoldersAdded(List<BinderFolder> items) {

    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> items) {

    }

    @Override
    public void onFilesCreated(List<BinderFile> items) {
        Log.i(TAG, "onBinderFilesCreated");

    }

    @Override
    public void onFilesAdded(List<PageEntity> items) {
        Log.i(TAG, "onBinderPagesCreated");

    }
}
