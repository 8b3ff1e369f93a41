/*
 * Lets a live meet add content by turning the actions of a file import dialog into permission
 * requests, pickers, camera captures, editors and screen launches tied to one host fragment, then
 * reporting what comes back through a single MeetFilePickerCallback. Results return three ways:
 * the document launcher registered at construction, onActivityResult (which the host must forward)
 * followed by ImagePickHelper's Message dispatch, and EventBus ItemPayload events from screens
 * opened with REQUEST_FROM set to MEET. Each asynchronous path rechecks that the fragment still
 * has an activity and that the callback is non-null before delivering. Construct it early in the
 * fragment's life and call release when done, since the constructor registers on the default
 * EventBus.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.util.Log;

import app.addfile.AppListFragment;
import app.addfile.FileImportFragment;
import app.callback.Callback;
import app.fileinfo.FileItem;
import filesource.FileSourceHandler;
import app.forward.SelectBinderFragment;
import app.location.MapFragment;
import app.location.Place;
import app.media.MediaProcessTask.MediaItem;
import app.media.MediaProcessTask.VideoInfo;
import app.binder.model.BotVariant;
import app.payload.ItemPayload;
import app.util.CameraIntents;
import app.util.FileChooser;
import app.util.FilePathUtils;
import app.util.ImagePickHelper;
import app.util.PageHelper;

import galdaza.MeetStateHolder;

import org.parceler.Parcels;

import permission.PermissionRequester;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import core.AppContext;
import core.FileSourceSettings;
import core.LocationProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks files, media and locations for a meet.
 */
public class MeetFilePicker {

    private final static String LOG_TAG = "l0";

    /**
     * Host fragment that owns every launch and receives the results; once its getActivity()
     * returns null, isFragmentDestroyed treats it as gone and most entry points drop their work.
     */
    private final Fragment fragment;
    private final PermissionRequester permissionRequester;

    /**
     * Receiver of every result; release sets it to null, which is why each delivery checks it
     * first.
     */
    private MeetFilePickerCallback callback;
    /**
     * Built by the first showFileSelector call and reused by later ones until release clears it.
     */
    private FileImportFragment fileSelectorDialog;

    private ActivityResultLauncher<String[]> filePickerLauncher;

    /**
     * Registers the document launcher right away because AndroidX only allows
     * registerForActivityResult early in a fragment's lifecycle (no later than onCreate) and
     * throws IllegalStateException otherwise, so this picker must be constructed that early.
     */
    public MeetFilePicker(Fragment fragment, PermissionRequester permissionRequester, MeetFilePickerCallback callback) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        registerFilePicker();
        this.callback = callback;
        // Subscribes onSubscribeEvent to the default bus; release must be called to undo this, or
        // the bus keeps this object and its fragment reachable.
        EventBus.getDefault().register(this);
    }

    /**
     * True only when the payload's extras hold REQUEST_FROM equal to MEET, the marker
     * showFileSelector puts into bundles for the app list and file-source screens; null extras
     * give false.
     */
    private boolean isRequestFromMeet(ItemPayload payload) {
        if (payload.getExtras() != null) {
            return "MEET".equals(payload.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    /**
     * Called when the user has picked files
     *
     * @param uriList the Uris of the picked files.
     */
    private void onFilesPicked(List<Uri> uriList) {
        // Forwards each Uri on its own, in list order; the OpenMultipleDocuments contract hands
        // back an empty list when nothing is chosen, so no callback fires then.
        for (int i = 0; i < uriList.size(); i++) {
            Uri pdf = uriList.get(i);
            Log.d(LOG_TAG, "pick file, uri=" + pdf);

            if (callback != null) {
                callback.onFilePicked(pdf);
            }
        }

    }

    /**
     * Reached from the ImagePickHelper dispatch when arg1 is 8; builds a display address from the
     * item using the host activity and passes both to the callback.
     */
    private void onLocationPicked(MediaItem info) {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onGeoLocation()");
        if (info == null) {
            Log.e(LOG_TAG, "Invalid parameters info=" + info);
            return;
        }

        String address = PageHelper.getLocationDisplay(info, fragment.getActivity());
        if (callback != null) {
            callback.onLocationSelected(info, address);
        }
    }

    /**
     * Picked photos reuse onFilePicked with each item's uri, so the callback cannot tell them
     * apart from documents chosen through the launcher; a null list is logged and ignored, an
     * empty one does nothing.
     */
    private void onPhotosPicked(List<MediaItem> pics) {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(LOG_TAG, "Invalid parameters pics=" + pics);
            return;
        }

        for (int i = 0; i < pics.size(); i++) {
            MediaItem info = pics.get(i);
            if (callback != null) {
                callback.onFilePicked(info.uri);
            }
        }
    }

    /**
     * Unlike the other handlers, a null info returns before the destroyed check and without
     * logging.
     */
    private void onVideosPicked(VideoInfo info) {
        if (info == null) {
            return;
        }

        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(LOG_TAG, "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideoSelected(info);
        }
    }

    /**
     * Unlocks the orientation that takePhoto locked before launching the camera; the unlock comes
     * ahead of the null check so rotation is restored even when no item comes back.
     */
    private void onPhotoTaken(MediaItem info) {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        UiUtils.lockOrientation(false, fragment.getActivity());

        if (info == null) {
            return;
        }

        if (callback != null) {
            // Delivers the scaled file path rather than a Uri.
            callback.onFilePathPicked(info.scaledPath);
        }
    }

    /**
     * Same shape as onPhotoTaken, undoing the orientation lock set in takeVideo.
     */
    private void onVideoTaken(VideoInfo info) {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        UiUtils.lockOrientation(false, fragment.getActivity());

        if (info == null) {
            return;
        }

        if (callback != null) {
            callback.onVideoSelected(info);
        }
    }

    private void pickFile() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20150, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                // The permission prompt can outlive the fragment, so the destroyed check is
                // repeated inside each callback.
                if (isFragmentDestroyed()) {
                    Log.w(LOG_TAG, "openLocalStorage: original fragment is destroyed!!");
                    return;
                }

                if (filePickerLauncher != null) {
                    filePickerLauncher.launch(new String[]{"*/*"});
                }
            }
        });
    }

    /**
     * If the meet-links handler and the user's board are both present, hands the board id to that
     * handler and returns without showing the map. Otherwise it requests group 20180 and opens
     * MapFragment for result with request code 10, which onActivityResult leaves to
     * ImagePickHelper.
     */
    private void openLocation() {
        UserBinder binder = LiveMeetManager.getInstance().getBinderObject().getUserBoard();
        if (MeetStateHolder.getMeetLinks() != null && binder != null) {

            MeetStateHolder.getMeetLinks().open(binder.getBoardId(), null);
            return;
        }

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20180, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(LOG_TAG, "openLocation: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "openLocation()");
                DimenUtil.startFragmentForResult(fragment.getContext(), fragment, 10,
                        BinderNavigator.getActivityClass(8), MapFragment.class.getName(), null, null);
            }
        });
    }

    /**
     * Requests group 20152, then opens the video picker with request code 5; its result is read in
     * onActivityResult.
     */
    private void pickVideos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20152, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(LOG_TAG, "pickVideos: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "pickVideos()");
                FileChooser.openVideoPicker(fragment, 5, false);
            }
        });
    }

    /**
     * Locks the screen orientation before launching image capture with request code 3;
     * onPhotoTaken releases the lock.
     */
    private void takePhoto() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20170, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(LOG_TAG, "takePhoto: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "takePhoto()");
                UiUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startImageCapture(fragment, 3);
            }
        });
    }

    /**
     * Mirrors takePhoto for video capture, with permission group 20171 and request code 6;
     * onVideoTaken releases the lock.
     */
    private void takeVideo() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20171, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(LOG_TAG, "takeVideo: original fragment is destroyed!!");
                    return;
                }

                Log.d(LOG_TAG, "takeVideo()");
                UiUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startVideoCapture(fragment, 6);
            }
        });
    }

    /**
     * Requests group 20151, then opens the image picker with request code 12.
     */
    private void pickPhotos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20151, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (isFragmentDestroyed()) {
                    Log.w(LOG_TAG, "pickPhotos: original fragment is destroyed!!");
                    return;
                }
                FileChooser.openImagePicker(fragment, 12, true);
            }
        });
    }

    /**
     * Opens the binder selector showing files only, with no create or current-binder entries,
     * tagged select_binder_fragment; action_id 140 is the same number as the payload type that
     * onSubscribeEvent handles for imported pages.
     */
    private void importBinderPages() {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("show_files", true);
        extras.putBoolean("show_create_binder", false);
        extras.putBoolean("show_current_binder", false);
        extras.putInt("action_id", 140);
        DimenUtil.startFragmentWithTag(fragment.getContext(),
                BinderNavigator.getActivityClass(8), SelectBinderFragment.class.getName(),
                extras, "select_binder_fragment");
    }

    /**
     * Codes 300, 301 and 302 get meet-specific handling first; then every result, including those
     * three and any other code, is also handed to ImagePickHelper, whose callback routes media and
     * locations by message.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case 300: { // create web note for meet
                // Only an OK result whose action names the live-meet note is accepted; the note
                // Uri is resolved to a cache path and passed along with the file_name extra.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {
                    Uri noteUri = data.getData();
                    String name = data.getExtras().getString("file_name");
                    if (callback != null) {
                        callback.onWebNoteCreated(FilePathUtils.getCachePath(AppContext.getContext(), noteUri), name);
                    }
                }
                break;
            }
            case 301: { // create web clip for meet
                if (resultCode == Activity.RESULT_OK) {
                    // A web_url extra takes precedence and is labelled with the Web_Page string;
                    // web_clip_path is read only when no URL is present, and an OK result with
                    // neither does nothing.
                    if (data.getExtras().containsKey("web_url")) {
                        String url = data.getExtras().getString("web_url");
                        if (callback != null) {
                            callback.onWebPageAdded(url, AppContext.getString(R.string.Web_Page));
                        }

                    } else if (data.getExtras().containsKey("web_clip_path")) {

                        String clipPath = data.getExtras().getString("web_clip_path");
                        if (callback != null) {
                            callback.onFilePathPicked(clipPath);
                        }
                    }
                }
                break;
            }
            case 302: {

                // Rebuilds a minimal page holding only the item id and object id from the returned
                // BinderPageVO; page stays null when data is missing or the parcel holds another
                // type.
                BinderPage page = null;
                if (data != null) {
                    Object obj = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                    if (obj instanceof BinderPageVO) {
                        page = new BinderPage();
                        EntityVO vo = (BinderPageVO) obj;
                        page.setId(vo.getItemId());
                        page.setObjectId(vo.getObjectId());
                    }
                }
                // The editor lock is released for any result code, even with a null page, before
                // the update is considered.
                LiveMeetManager.getInstance().lockPageEditor(page, false);
                // The note is updated only for RESULT_OK with the update action and a non-null
                // Uri, using that Uri's cache path.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri noteUri = data.getData();
                    if (noteUri != null) {
                        LiveMeetManager.getInstance().updateWebNote(page, FilePathUtils.getCachePath(AppContext.getContext(), noteUri));
                    }
                }
                break;
            }
            default:
                break;
        }
        // The general handling.
        ImagePickHelper.handleActivityResult(fragment.getContext(),
                new ImagePickHelper.ResultCallback() {
                    @Override
                    public void onResult(final Message msg) {
                        // Only messages with what 1012 and a data bundle are handled; arg1 selects
                        // the kind: 2 a photo list, 4 a picked video, 5 a captured video, 1 or 6 a
                        // captured photo, 8 a location. Any other arg1 is ignored.
                        if (msg.what != 1012 || msg.getData() == null) {
                            return;
                        }

                        if (msg.arg1 == 2) {

                            // msg.obj is cast without checking, so the helper must send the type
                            // that matches each arg1.
                            List<MediaItem> pics = (List<MediaItem>) msg.obj;
                            onPhotosPicked(pics);

                        } else if (msg.arg1 == 4) {
                            VideoInfo info = (VideoInfo) msg.obj;
                            onVideosPicked(info);

                        } else if (msg.arg1 == 5) { // Capture video from camera
                            VideoInfo info = (VideoInfo) msg.obj;
                            onVideoTaken(info);

                        } else if (msg.arg1 == 1 || msg.arg1 == 6) { // Capture a new photo
                            MediaItem info = (MediaItem) msg.obj;
                            onPhotoTaken(info);

                        } else if (msg.arg1 == 8) {
                            MediaItem info = (MediaItem) msg.obj;
                            onLocationPicked(info);
                        }

                    }
                }, requestCode, resultCode, data);
    }

    /**
     * Shows the import dialog, building it on first use with a listener that maps action ids to
     * the methods above and dismisses the dialog after any action. The board id is read only when
     * the dialog is built, so later calls reuse the first board; REQUEST_FROM is written into its
     * arguments on every call.
     */
    public void showFileSelector(FragmentManager fm) {
        if (isFragmentDestroyed()) {
            Log.w(LOG_TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        if (fileSelectorDialog == null) {
            fileSelectorDialog = FileImportFragment.newInstance(new FileImportFragment.FileImportListener() {
                @Override
                public void onActionSelected(View.OnClickListener listener, int actionId, View view, Bundle bundle) {
                    switch (actionId) {
                        case 8:
                            if (callback != null) {
                                callback.onBinderFilesSelected();
                            }
                            break;
                        case 500:
                            // Action 500 first tries the session controller's add-sharing
                            // listener; only when that is absent does it open the app list,
                            // copying the caller's bundle and adding REQUEST_FROM so the returned
                            // payload passes isRequestFromMeet.
                            if (!tryAddSharingFiles(fragment.getContext(), null)) {
                                Bundle b = new Bundle();
                                if (bundle != null) {
                                    b.putAll(bundle);
                                }
                                // add request from extras.
                                b.putString("REQUEST_FROM", "MEET");
                                DimenUtil.startFragment(fragment.getContext(),
                                        BinderNavigator.getActivityClass(8), AppListFragment.class.getName(),
                                        b);
                            }
                            break;
                        case 300:
                            pickPhotos();
                            break;
                        case 310:
                            pickVideos();
                            break;
                        case 320:
                            takePhoto();
                            break;
                        case 110:
                            openLocation();
                            break;
                        case 40:
                            pickFile();
                            break;
                        case 9:
                            importBinderPages();
                            break;
                        case 50: // 50- Notes
                            // Uses request code 300 so the note case in onActivityResult picks up
                            // the result.
                            WEditorFragment.startCreateForLiveMeet(fragment.getContext(),
                                    fragment,
                                    300,
                                    null,
                                    null);
                            break;
                        case 330:
                            takeVideo();
                            break;
                        case 60: { // cloud file
                            if (callback != null) {
                                callback.onCloudFileSelected();
                            }
                            break;
                        }
                        case 80: // attach link
                            // Request code 301 ties the result to the web clip case in
                            // onActivityResult.
                            WebClipFragment.launchForResult(fragment, 301,
                                    "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                            break;
                        default:
                            // Any unlisted id goes to the configured file source handler with the
                            // downloads path, the meet marker and flattened set; without settings
                            // or a handler nothing happens, but the dialog is still dismissed
                            // below.
                            FileSourceSettings settings = AppContext.getConfig().getFileSourceSettings();
                            if (settings == null) {
                                break;
                            }
                            FileSourceHandler handler = settings.getHandler();
                            if (handler != null) {
                                Bundle extra = new Bundle();
                                extra.putString("downloads", AppContext.getConfig().getDownloadsPath());
                                extra.putString("REQUEST_FROM", "MEET");
                                extra.putBoolean("flattened", true);
                                handler.handleAction(fragment.getContext(), actionId, extra);
                            }
                            break;
                    }
                    if (fileSelectorDialog != null) {
                        fileSelectorDialog.dismiss();
                    }
                }

                @Override
                public void setDoneEnabled(boolean enabled) {
                }
            }, LiveMeetManager.getInstance().getBinderObject().getUserBoard().getBoardId(), true);
        }
        Bundle arguments = fileSelectorDialog.getArguments();
        // add request from extras.
        arguments.putString("REQUEST_FROM", "MEET");
        fileSelectorDialog.setArguments(arguments);
        fileSelectorDialog.show(fm, null);
    }

    /**
     * Receives ItemPayload events from the default bus. Type 123 forwards each path only when the
     * payload came from the meet; 140 delivers pages chosen in the binder selector; 160 passes a
     * command and entity straight through; other types are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        int action = payload.getType();
        switch (action) {
            case 123:
                if (isRequestFromMeet(payload)) {
                    List<String> files = (List) payload.getData();
                    for (int i = 0; i < files.size(); i++) {
                        if (callback != null) {
                            callback.onFilePathPicked(files.get(i));
                        }
                    }
                }
                break;
            case 140: {
                // Files ride in the tag and the target binder id in the data bundle; both must be
                // present, and each item's entity is cast to BinderFile.
                List<FileItem> files = (List) payload.getTag();
                Bundle data = (Bundle) payload.getData();
                String binderId = data.getString("binder_id", null);
                if (files == null || binderId == null) {
                    Log.e(LOG_TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }

                List<BinderFile> binderFiles = new ArrayList<>();
                for (FileItem item : files) {
                    binderFiles.add((BinderFile) item.getEntity());
                }
                if (callback != null) {
                    callback.onPagesImported(binderId, binderFiles);
                }
                break;
            }
            case 160:
                BotVariant command = (BotVariant) payload.getTag();
                NestedEntity entity = (NestedEntity) payload.getData();
                if (callback != null) {
                    callback.onMeetEvent(command, entity);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests permission group 20180, shows progress if the host is a BaseView, and asks the
     * configured location provider for the current place. The place is wrapped under the place key
     * and fed to onActivityResult with request code 10 and RESULT_OK, the code MapFragment results
     * use, so it takes the same ImagePickHelper path. Progress is hidden on every outcome,
     * including a missing provider.
     */
    public void fetchCurrentLocation() {
        final Context ctx = fragment.getContext();

        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20180, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestCode) {
                if (fragment instanceof BaseView) {
                    ((BaseView) fragment).showProgress();
                }
                LocationProvider provider = AppContext.getConfig().getLocationProvider();
                if (provider == null) {
                    if (fragment instanceof BaseView) {
                        ((BaseView) fragment).hideProgress();
                    }
                    return;
                }
                provider.getLocationTool().requestCurrentPlace(ctx, new Callback<Place>() {
                    @Override
                    public void onCompleted(Place place) {
                        if (fragment instanceof BaseView) {
                            ((BaseView) fragment).hideProgress();
                        }
                        Intent data = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("place", place);
                        data.putExtras(bundle);
                        onActivityResult(10, Activity.RESULT_OK, data);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(LOG_TAG, "errorCode:" + errorCode + ", message:" + errorMsg);
                        if (fragment instanceof BaseView) {
                            ((BaseView) fragment).hideProgress();
                        }
                    }
                });
            }
        });
    }

    /**
     * After this, late results are dropped by the callback null checks, the next showFileSelector
     * builds a fresh dialog, and the bus stops delivering payloads here.
     */
    public void release() {
        callback = null;
        fileSelectorDialog = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Records the meet binder and folder as the binding pair first, so it is set even when false
     * is returned. Returns true only if a MeetSessionController is registered under the meet's
     * session key and has an add-sharing-files listener, which is then invoked with null
     * arguments.
     */
    public boolean tryAddSharingFiles(Context ctx, BinderFolder folder) {

        MeetStateHolder.setBindingPair(LiveMeetManager.getInstance().getBinderObject(), folder);

        MeetSessionControllerImpl sessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                .getObject(LiveMeetManager.getInstance().getSessionKey(), "MeetSessionController");

        if (sessionController != null && sessionController.getAddSharingFilesActionListener() != null) {

            sessionController.getAddSharingFilesActionListener().onAction(null, null);

            return true;
        }
        return false;
    }


    /**
     * Implemented by the host. onFilePicked gets Uris from the document and photo pickers;
     * onFilePathPicked gets captured photo paths, web clip paths and type 123 payload paths;
     * onVideoSelected serves both picked and captured video.
     */
    public interface MeetFilePickerCallback {
        void onFilePicked(Uri uri);

        void onPagesImported(String binderId, List<BinderFile> files);

        void onBinderFilesSelected();

        void onMeetEvent(BotVariant command, NestedEntity entity);

        void onFilePathPicked(String path);

        void onWebNoteCreated(String cachePath, String name);

        void onWebPageAdded(String url, String string);

        void onLocationSelected(MediaItem info, String address);

        void onVideoSelected(VideoInfo info);

        void onCloudFileSelected();
    }

    /**
     * True when there is no fragment or it is no longer attached to an activity.
     */
    private boolean isFragmentDestroyed() {

        return fragment == null || fragment.getActivity() == null;
    }

    private void registerFilePicker() {
        // The lambda forwards the list from OpenMultipleDocuments, which may be empty.
        filePickerLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), list -> onFilesPicked(list));
    }

}
