/*
 * Connects a fragment to the file import dialog and sends picked files, photos and videos back
 * through SrShareFileListener. Each dialog action asks for a permission, checks that the fragment
 * still has an activity and then starts a picker or the camera. Documents come back through an
 * AndroidX result launcher. Photos and videos come back through handleActivityResult, which the
 * host fragment must call. Binder selections come back as EventBus ItemPayload events. The
 * constructor registers with EventBus and the launcher, so each helper needs a matching release().
 */
package app.sr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.addfile.FileImportFragment;
import app.media.MediaProcessTask;
import app.payload.ItemPayload;
import app.util.CameraIntents;
import app.util.FileChooser;
import app.util.FragmentUtils;
import app.util.ImagePickHelper;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permission.PermissionRequester;

/**
 * The helper class for creating shareFile dialog and return the result via the listener.
 */
public class SrShareFileHelper {
    private static final String TAG = "SRShareFileHelper";
    private SrShareFileListener listener;
    private SrShareFileCallback callback;
    private String binderId;

    /**
     * Built once in the constructor and handed to every newly created dialog.
     */
    private FileImportFragment.FileImportListener dialogListener = null;
    /**
     * Refreshed from the fragment manager on each show or restore, so it tracks the dialog
     * currently attached to the container.
     */
    private FileImportFragment dialog;
    private final PermissionRequester<BaseFragment> presenterView;
    /**
     * Set only in the constructor; the null check before launching covers a call before
     * registration.
     */
    private ActivityResultLauncher<String[]> pickDocumentsLauncher;

    private final Fragment fragment;

    /**
     * The order matters: the launcher must exist before any action runs, and the dialog listener
     * before showFileSelector creates a dialog.
     */
    public SrShareFileHelper(Fragment fragment, PermissionRequester<BaseFragment> presenterView,
                             SrShareFileListener listener, SrShareFileCallback callback) {
        this.fragment = fragment;
        this.presenterView = presenterView;
        this.listener = listener;
        this.callback = callback;
        EventBus.getDefault().register(this);
        // AndroidX only accepts registerForActivityResult before the fragment has moved past its
        // created state, so the helper has to be built early.
        registerLaunchers();
        initDialogListener();
    }

    /**
     * Asks for the permission first; the document picker launches in the callback, with all MIME
     * types allowed.
     */
    private void openLocalStorage() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        presenterView.requestPermissionsById(activity, 20150, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int resultCode) {
                // The permission answer can arrive after the fragment has lost its activity, so
                // each callback checks again before starting UI.
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
                    return;
                }
                if (pickDocumentsLauncher != null) {
                    String[] mimeTypes = new String[]{"*/*"};
                    pickDocumentsLauncher.launch(mimeTypes);
                }
            }
        });
    }

    /**
     * Opens the image picker from the fragment, so the result comes back through the fragment's
     * activity result and then handleActivityResult.
     */
    private void pickPhotos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        presenterView.requestPermissionsById(activity, 20151, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int resultCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "pickPhotos: original fragment is destroyed!!");
                    return;
                }
                FileChooser.openImagePicker(fragment, 12, true);
            }
        });
    }

    /**
     * Same permission-then-launch flow as pickPhotos, using the video picker.
     */
    private void pickVideos3() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        presenterView.requestPermissionsById(activity, 20152, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int resultCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "pickVideos()");
                FileChooser.openVideoPicker(fragment, 5, false);
            }
        });
    }

    /**
     * Locks the orientation before the camera opens; onTakePhoto unlocks it when the result
     * arrives.
     */
    private void takePhoto3() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        presenterView.requestPermissionsById(activity, 20170, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int resultCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "takePhoto()");
                UiUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startImageCapture(fragment, 3);
            }
        });
    }

    /**
     * Same flow as takePhoto3 for video capture; onTakeVideo unlocks the orientation.
     */
    private void takeVideo3() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        presenterView.requestPermissionsById(activity, 20171, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int resultCode) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "takeVideo()");
                UiUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startVideoCapture(fragment, 6);
            }
        });
    }

    /**
     * Returns false when the payload has no extras, so only payloads marked with the MEET origin
     * pass.
     */
    private boolean isFromMeet(ItemPayload payload) {
        if (payload.getExtras() != null) {
            return "MEET".equals(payload.getExtras().getString("REQUEST_FROM"));
        } else {
            return false;
        }
    }

    /**
     * A cancelled document picker gives an empty list, which is still forwarded; the folder is
     * null and isCloud is false.
     */
    private void onPickDocuments(List value) {
        Log.d(TAG, "pick files ={}", value);
        if (listener != null) {
            listener.onDocumentsPicked(null, value, false);
        }
    }

    /**
     * A null list is logged and dropped; an empty list is passed on to the listener.
     */
    private void onPhotosPicked(List<MediaProcessTask.MediaItem> pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        if (listener != null) {
            listener.onPhotoItemsPicked(pics);
        }
    }

    /**
     * Drops a null result before the destroyed check, so nothing is logged for it.
     */
    private void onVideosPicked(MediaProcessTask.VideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if (listener != null) {
            listener.onVideoPicked(videoInfo);
        }
    }

    /**
     * The orientation is unlocked before the null check, so a cancelled capture still releases the
     * lock from takePhoto3.
     */
    private void onTakePhoto(MediaProcessTask.MediaItem item) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        UiUtils.lockOrientation(false, fragment.getActivity());
        if (item == null) {
            return;
        }
        if (listener != null) {
            // Wraps the single captured photo in a list so photos from both sources reach the same
            // listener method.
            listener.onPhotoItemsPicked(Arrays.asList(item));
        }
    }

    /**
     * Mirrors onTakePhoto: the lock from takeVideo3 is released even when no video came back.
     */
    private void onTakeVideo(MediaProcessTask.VideoInfo item) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        UiUtils.lockOrientation(false, fragment.getActivity());
        if (item == null) {
            return;
        }
        if (listener != null) {
            listener.onVideoPicked(item);
        }
    }

    /**
     * Acts as a toggle. A visible dialog is dismissed. A missing one is created with its arguments
     * and added into the chat buttons container. One that exists but is hidden is shown again.
     */
    public void showFileSelector(FragmentManager fm, String binderId, String requestFrom) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        final int containerId = R.id.layout_chat_buttons;
        dialog = (FileImportFragment) FragmentUtils.findFragmentById(fm, containerId);
        // This branch returns right after dismissing, so onDialogShown is not called for it.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
            if (callback != null) {
                callback.onDialogDismissed();
            }
            return;
        }
        if (dialog == null) {
            dialog = FileImportFragment.newInstance(dialogListener, binderId, false);
            Bundle args = dialog.getArguments();
            // Assumes newInstance has already set an arguments Bundle; the binder id is added only
            // when it is non-empty.
            args.putString("REQUEST_FROM", requestFrom);
            if (!TextUtils.isEmpty(binderId)) {
                args.putString("current_binder_id", binderId);
            }
            FragmentUtils.addFragmentToContainerWithArgs(fm, dialog, args, containerId);
        } else {
            // A dialog that already exists keeps the arguments it was created with; requestFrom
            // and binderId are not applied again.
            dialog.show(fm, null);
        }
        if (callback != null) {
            callback.onDialogShown();
        }
    }

    /**
     * Only reconnects to a dialog the fragment manager kept; it tells the callback the dialog is
     * shown and does not create one.
     */
    public void restoreFileSelector(FragmentManager fm) {
        final int containerId = R.id.layout_chat_buttons;
        dialog = (FileImportFragment) FragmentUtils.findFragmentById(fm, containerId);
        if (dialog != null && dialog.isAdded()) {
            if (callback != null) {
                callback.onDialogShown();
            }
        }
    }

    /**
     * Clears the listener so results that arrive later are dropped, and unregisters from EventBus
     * so this helper stops getting ItemPayload events.
     */
    public void release() {
        listener = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives every ItemPayload posted on the default EventBus while the helper is registered;
     * every type other than 123 is ignored.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload item) {
        switch (item.getType()) {
            case 123: {
                // only for MEET
                if (isFromMeet(item)) {
                    // Assumes that for this type the tag holds a BinderFolder and the data holds a
                    // list of binder id strings.
                    BinderFolder folder = (BinderFolder) item.getTag();
                    List<String> binderIds = (List<String>) item.getData();
                    if (listener != null) {
                        listener.onBindersSelected(folder, binderIds);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Does nothing unless the dialog is visible, so onDialogDismissed fires only on a real
     * dismissal.
     */
    public void dismissFileSelector() {
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
            if (callback != null) {
                callback.onDialogDismissed();
            }
        }
    }

    /**
     * The host fragment must forward its activity results here; ImagePickHelper turns each one
     * into a Message that the callback below dispatches.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }

        ImagePickHelper.handleActivityResult(fragment.getContext(), new ImagePickHelper.ResultCallback() {
            @Override
            public void onResult(Message msg) {
                // Only messages with what equal to 1012 and a data Bundle are handled. arg1 picks
                // the handler: 5 for a captured video, 4 for a picked video, 2 for a list of
                // picked photos and 1 for a captured photo.
                if (msg.what == 1012 && msg.getData() != null) {
                    int what = msg.arg1;
                    if (what == 5) {
                        MediaProcessTask.VideoInfo info = (MediaProcessTask.VideoInfo) msg.obj;
                        onTakeVideo(info);
                    } else if (what == 4) {
                        MediaProcessTask.VideoInfo info = (MediaProcessTask.VideoInfo) msg.obj;
                        onVideosPicked(info);
                    } else if (what == 2) {
                        List<MediaProcessTask.MediaItem> pics = (List<MediaProcessTask.MediaItem>) msg.obj;
                        onPhotosPicked(pics);
                    } else if (what == 1) {
                        MediaProcessTask.MediaItem item = (MediaProcessTask.MediaItem) msg.obj;
                        onTakePhoto(item);
                    }
                }
            }
        }, requestCode, resultCode, data);
    }

    /**
     * Picked document URIs go to onPickDocuments, which passes them to the listener.
     */
    private void registerLaunchers() {
        pickDocumentsLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), list -> onPickDocuments(list));
    }

    /**
     * Maps the dialog's action codes to the permission-and-launch methods above; unknown codes
     * launch nothing.
     */
    private void initDialogListener() {
        dialogListener = new FileImportFragment.FileImportListener() {
            @Override
            public void onActionSelected(View.OnClickListener listener, int action, View button, Bundle savedInstanceState) {
                switch (action) {
                    case 40: {
                        openLocalStorage();
                        break;
                    }

                    case 320: {
                        takePhoto3();
                        break;
                    }

                    case 330: {
                        takeVideo3();
                        break;
                    }

                    case 300: {
                        pickPhotos();
                        break;
                    }

                    case 310: {
                        pickVideos3();
                        break;
                    }
                }

                // Runs after every action, including unknown codes, so picking any option closes
                // the selector.
                dismissFileSelector();
            }

            @Override
            public void setDoneEnabled(boolean enabled) {
                // not needed
            }
        };
    }

    /**
     * Treats a fragment without an activity as destroyed; every result path and launch callback
     * checks this first.
     */
    private boolean isFragmentDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * Implemented by the host to receive the picked items; folder is null for documents picked
     * through the launcher.
     */
    public interface SrShareFileListener {
        /**
         * Callback when documents are picked
         */
        void onDocumentsPicked(final BinderFolder folder,
                               final List<Uri> selectedFiles,
                               final boolean isCloud);

        /**
         * Callback when user select one or more binder(s) to share
         */
        void onBindersSelected(final BinderFolder folder,
                               final List<String> binderId);

        /**
         * Callback when user select one video
         */
        void onVideoPicked(final MediaProcessTask.VideoInfo vi);

        /**
         * Callback when user select one or more photo(s)
         */
        void onPhotoItemsPicked(final List<MediaProcessTask.MediaItem> items);
    }

    /**
     * Tells the host when the selector opens or closes.
     */
    public interface SrShareFileCallback {

        void onDialogShown();

        void onDialogDismissed();

    }

}
