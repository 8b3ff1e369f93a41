/*
 * Shows a file-import menu for a conversation flow, turns each chosen menu action into a
 * permission request followed by a picker, camera, map, scanner or editor launch, and hands each
 * result to a FilePickerCallback. Results come back by three routes: the multiple-document
 * launcher registered in the constructor, onActivityResult, which the host fragment must forward,
 * and ItemPayload events received from EventBus. The menu is a FileImportFragment kept in the
 * layout_chat_buttons container, and each time it is shown or hidden a PickerListener is told.
 * Build the picker while its fragment can still register for results, forward onActivityResult to
 * it, and call release when done.
 */
package app.binder.files;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.addfile.AppListFragment;
import app.addfile.FileImportFragment;
import app.binder.model.BotVariant;
import app.fileinfo.FileItem;
import app.forward.SelectBinderFragment;
import app.location.MapFragment;
import app.media.MediaProcessTask;
import app.payload.ItemPayload;
import app.util.CameraIntents;
import app.util.ContactVCardUtil;
import app.util.FileChooser;
import app.util.FilePathUtils;
import app.util.FragmentUtils;
import app.util.ImagePickHelper;
import app.util.PageHelper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.webclip.WebClipFragment;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.mepsdk.R;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import app.launcher.Launcher;

import ezvcard.Ezvcard;
import ezvcard.VCard;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import galdaza.MeetStateHolder;

import org.parceler.Parcels;

import permission.PermissionRequester;

import core.AppContext;
import app.core.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FlowFilePicker {
    private static final String TAG = "l";

    /**
     * Request code for the contact pick started by openLocalContact; onActivityResult reads the
     * chosen contact URI under this code.
     */
    private static final int SELECT_FILE_REQUEST_CODE = 135;

    /**
     * Every launch, context lookup and result registration goes through this fragment, so the
     * picker only works while the fragment is attached to an activity.
     */
    @NonNull
    private final Fragment fragment;

    @NonNull
    private final PermissionRequester permissionRequester;

    /**
     * Receives every picked or created item; release sets it to null, after which results are
     * dropped because each call site checks for null.
     */
    private FilePickerCallback callback;
    /**
     * Told when the import menu is shown or hidden; release does not clear it.
     */
    private PickerListener listener;

    /**
     * The import menu last found in or added to the layout_chat_buttons container; null until
     * showFileSelector or restoreFileSelector runs, and again after release.
     */
    private FileImportFragment dialog;
    /**
     * Built once by initListener and passed to each new FileImportFragment; it reads fields such
     * as requestFrom when an action is clicked, not when it is created.
     */
    private FileImportFragment.FileImportListener itemClickListener = null;
    /**
     * When set and non-empty, openLocation opens meet links for this binder instead of the map;
     * only setBinderId changes it.
     */
    private String binderId;
    /**
     * Put into the menu arguments and the plugin launch bundle as REQUEST_FROM; the five-argument
     * constructor replaces this default.
     */
    private String requestFrom = "FLOW";
    /**
     * A random id unique to this picker, sent with importBinderPages and compared in
     * onSubscribeEvent so that a page import started by another picker is not handled here as
     * well.
     */
    private String requestUuid = UUID.randomUUID().toString();
    private ActivityResultLauncher<String[]> filePickerLauncher;

    public FlowFilePicker(@NonNull Fragment fragment,
                          @NonNull PermissionRequester permissionRequester,
                          FilePickerCallback callback,
                          PickerListener listener) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        this.callback = callback;
        this.listener = listener;
        // EventBus holds a reference to the registered subscriber, so the picker stays reachable
        // and keeps receiving events until release unregisters it.
        EventBus.getDefault().register(this);
        // AndroidX only accepts result registrations before the fragment is started, which is why
        // this runs in the constructor; building the picker later would throw.
        registerActivityResult();
        initListener();
    }

    public FlowFilePicker(@NonNull Fragment fragment,
                          @NonNull PermissionRequester permissionRequester,
                          FilePickerCallback callback,
                          PickerListener listener, String from) {
        this.fragment = fragment;
        this.permissionRequester = permissionRequester;
        this.callback = callback;
        this.listener = listener;
        EventBus.getDefault().register(this);
        registerActivityResult();
        initListener();
        // Assigned after initListener, which is harmless because the click listener reads
        // requestFrom only when an action is chosen.
        this.requestFrom = from;
    }

    /**
     * check is event from flow file picker
     *
     * @return true if event is from flow file picker, false if not from.
     */
    private boolean isFromFlow(ItemPayload packet) {
        // Compares against the literal "FLOW", not this instance's requestFrom; a packet with no
        // extras is rejected.
        if (packet.getExtras() != null) {
            String requestFrom = packet.getExtras().getString("REQUEST_FROM");
            return "FLOW".equals(requestFrom);
        }
        return false;
    }

    private void initListener() {
        itemClickListener = new FileImportFragment.FileImportListener() {
            @Override
            public void onActionSelected(View.OnClickListener onClickListener, int actionId, View view, Bundle extras) {
                switch (actionId) {
                    case 40:
                        requestLocalStorage();
                        break;
                    case 320:
                        takePhoto();
                        break;
                    case 330:
                        takeVideo();
                        break;
                    case 300:
                        pickPhotos();
                        break;
                    case 310:
                        pickVideos();
                        break;
                    case 80:
                        WebClipFragment.launchForResult(fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        break;
                    case 50:
                        WEditorFragment.startCreateForFlow(fragment.getContext(), fragment, 300, null, null);
                        break;
                    case 100:
                        openLocalContact();
                        break;
                    case 110:
                        openLocation();
                        break;
                    case 11:
                        scanDocument();
                        break;
                    case 9:
                        importBinderPages();
                        break;
                    case 24:
                        // The fragment is stored on the view under tag_key_2 before the supplied
                        // click listener runs, so that listener can read it from the view.
                        view.setTag(R.id.tag_key_2, fragment);
                        if (onClickListener != null) {
                            onClickListener.onClick(view);
                        }
                        break;
                    case 60:
                        if (callback != null) {
                            callback.onWhiteboardRequested();
                        }
                        break;
                    case 500:
                        // interceptCardAction returns false here, so the app list always opens
                        // unless a subclass overrides it to take over.
                        if (!interceptCardAction(fragment.getContext(), null)) {
                            DimenUtil.startFragment(fragment.getContext(), BinderNavigator.getActivityClass(8),
                                    AppListFragment.class.getName(), extras);
                        }
                        break;
                    // Does nothing except the dismissal below.
                    case 130: {
                        break;
                    }
                    default:
                        // Plugin
                        Config plugin = AppContext.getAppState().getConfig();
                        if (plugin != null) {
                            Launcher externalFileAction = plugin.getLauncher();
                            if (externalFileAction != null) {
                                Bundle args = new Bundle();
                                args.putString("downloads", AppContext.getInstance().getDownloadsPath());
                                args.putString("REQUEST_FROM", requestFrom);
                                args.putBoolean("flattened", true);
                                externalFileAction.launch(fragment.getActivity(), actionId, args);
                            }
                        }
                        break;
                }

                // Runs after each case above, including the plugin launch and the no-op case.
                dismissFileSelector();
            }

            @Override
            public void setDoneEnabled(boolean enabled) {

            }
        };
    }

    private boolean isFragmentDestroyed() {
        // Treated as gone once the fragment is detached from its activity, which every result and
        // launch path checks before using the fragment.
        return fragment == null || fragment.getActivity() == null;
    }

    private void registerActivityResult() {
        // The contract hands back the chosen document URIs; on cancel it delivers an empty list,
        // which is still passed on.
        filePickerLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uris -> {
            onFilesPicked(uris);
        });
    }

    /**
     * Forwards the URIs with no destination folder and autoScroll off; the list is passed through
     * unchanged, even when it is empty.
     */
    private void onFilesPicked(List uris) {
        Log.d(TAG, "pick files ={}", uris);
        if (callback != null) {
            callback.onFilesSelected(null, uris, false);
        }
    }

    private void openLocalStorage(int requestId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (filePickerLauncher != null) {
            filePickerLauncher.launch(new String[]{"*/*"});
        }
    }

    private void requestLocalStorage() {
        // Permission check for local storage
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Only opens the document picker once the permission request calls back; the request id it
        // receives is not used by openLocalStorage.
        permissionRequester.requestPermissionsById(activity,
                20150,
                requestId -> openLocalStorage(requestId));
    }

    /**
     * Reached from the ImagePickHelper result with tag 8; the display string is built from the
     * item before both are handed to the callback.
     */
    private void onGeoLocation(MediaProcessTask.MediaItem info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onGeoLocation()");
        if (info == null) {
            Log.e(TAG, "Invalid parameters info=" + info);
            return;
        }
        String location = PageHelper.getLocationDisplay(info, fragment.getActivity());
        if (callback != null) {
            callback.onLocationPicked(info, location);
        }
    }

    private void openLocation() {
        // With meet links available and a known binder id, the map, its permission and the
        // location result are all skipped.
        if (MeetStateHolder.getMeetLinks() != null && !TextUtils.isEmpty(binderId)) {
            MeetStateHolder.getMeetLinks().open(binderId, null);
            return;
        }
        // Permission check for location
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20180, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestId) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "openLocation: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "openLocation()");
                // The map result comes back through onActivityResult under request code 10, which
                // the switch there leaves to ImagePickHelper.
                DimenUtil.startFragmentForResult(fragment.getContext(), fragment, 10, BinderNavigator.getActivityClass(8),
                        MapFragment.class.getName(), null, null);
            }
        });
    }

    /**
     * Reached from the ImagePickHelper result with tag 2; a null list is logged and dropped.
     */
    private void onPickPhotos(List<MediaProcessTask.MediaItem> pics) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        if (callback != null) {
            callback.onPhotosPicked(pics);
        }
    }

    private void pickPhotos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        // The grant may arrive after the fragment has gone, so the callback checks the fragment
        // again.
        permissionRequester.requestPermissionsById(activity, 20151, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestId) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "pickPhotos: original fragment is destroyed!!");
                    return;
                }
                // The picked images return through onActivityResult, where ImagePickHelper turns
                // them into media items.
                FileChooser.openImagePicker(fragment, 12, true);
            }
        });
    }

    /**
     * A null result returns silently before the fragment check, so nothing is logged for it.
     */
    private void onPickVideos(MediaProcessTask.VideoInfo info) {
        if (info == null) {
            return;
        }
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if (callback != null) {
            callback.onVideoPicked(info);
        }
    }

    private void pickVideos() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20152, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestId) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "pickVideos: original fragment is destroyed!!");
                    return;
                }
                Log.d(TAG, "pickVideos()");
                // The picked video returns through onActivityResult and ImagePickHelper, which
                // delivers a VideoInfo to onPickVideos.
                FileChooser.openVideoPicker(fragment, 5, false);
            }
        });
    }

    /**
     * The orientation lock set in takePhoto is released before the null check, so a cancelled or
     * failed capture still frees the screen rotation.
     */
    private void onTakePhoto(MediaProcessTask.MediaItem info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        UiUtils.lockOrientation(false, fragment.getActivity());
        if (info == null) {
            return;
        }
        if (callback != null) {
            callback.onPhotosPicked(Arrays.asList(info));
        }
    }

    private void takePhoto() {
        // Permission check for Camera
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        permissionRequester.requestPermissionsById(activity, 20170, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestId) {
                if (isFragmentDestroyed()) {
                    Log.w(TAG, "takePhoto: original fragment is destroyed!!");
                    return;
                }

                Log.d(TAG, "takePhoto()");
                // Holds the screen orientation while the camera is open; onTakePhoto releases it
                // when the result arrives.
                UiUtils.lockOrientation(true, fragment.getActivity());
                CameraIntents.startImageCapture(fragment, 3);
            }
        });
    }

    private void onTakeVideo(MediaProcessTask.VideoInfo info) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        // Releases the lock taken in takeVideo even when no video came back.
        UiUtils.lockOrientation(false, fragment.getActivity());
        if (info == null) {
            return;
        }
        if (callback != null) {
            callback.onVideoPicked(info);
        }
    }

    private void takeVideo() {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity,
                20171,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onResult(int requestId) {
                        if (isFragmentDestroyed()) {
                            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
                            return;
                        }
                        Log.d(TAG, "takeVideo()");
                        // Paired with the unlock in onTakeVideo; if the result never reaches that
                        // method the lock stays on.
                        UiUtils.lockOrientation(true, fragment.getActivity());
                        CameraIntents.startVideoCapture(fragment, 6);
                    }
                });
    }

    @Subscribe
    public void onSubscribeEvent(final ItemPayload packet) {
        int type = packet.getType();
        switch (type) {
            case 123:
                // filter not current module picked file paths
                if (!isFromFlow(packet)) {
                    return;
                }
                // The tag holds the destination folder and the data holds the list of file paths.
                BinderFolder destFolder = (BinderFolder) packet.getTag();
                List<String> paths = (List<String>) packet.getData();
                if (callback != null) {
                    callback.onFilesAdded(destFolder, paths);
                }
                break;
            case 184:
                // ignore imports requested by another picker
                Bundle extras = packet.getExtras();
                // Only a packet carrying a different id is rejected; a packet without the
                // TAG_randomUUID key is handled. With this picker's id "A", a packet tagged "B"
                // returns here, while one with no tag goes on.
                if (extras != null && extras.containsKey("TAG_randomUUID")
                        && !TextUtils.equals(extras.getString("TAG_randomUUID"), requestUuid)) {
                    return;
                }
                List<FileItem> files = (List<FileItem>) packet.getTag();
                Bundle bundle = (Bundle) packet.getData();
                // The binder id comes from the data bundle; a null file list or a missing binder
                // id logs an error and skips the callback.
                final String binderId = bundle.getString("binder_id", null);
                if (files == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    break;
                }

                List<BinderFile> binderFiles = new ArrayList<>();
                // Each selected FileItem is expected to wrap a BinderFile entity, which the cast
                // requires.
                for (FileItem file : files) {
                    binderFiles.add((BinderFile) file.getEntity());
                }
                if (callback != null) {
                    callback.onPagesImported(binderId, binderFiles);
                }
                break;
            case 183:
                // No source filter applies here, so every picker registered on EventBus passes
                // this event to its callback.
                BotVariant variant = (BotVariant) packet.getTag();
                NestedEntity entity = (NestedEntity) packet.getData();
                if (callback != null) {
                    callback.onFlowEvent(variant, entity);
                }
                break;
        }
    }

    /**
     * Used only by openLocation; showFileSelector takes its own binder id and does not change this
     * field.
     */
    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    private void scanDocument() {
        Log.d(TAG, "scanDoc()");
        final Context context = fragment.getActivity();
        if (context == null) {
            return;
        }

        // On devices below Lollipop document scanning silently does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        permissionRequester.requestPermissionsById(context, 20290, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestId) {
                Intent intent = new Intent(context, DocScanActivity.class);
                // The scanner's output comes back in onActivityResult under request code 140 as a
                // file_name extra.
                fragment.startActivityForResult(intent, 140);
            }
        });
    }

    /**
     * The host fragment must forward its activity results here. Results for the contact pick,
     * scanner, web clip and web note editors are handled in the switch, and every result, whatever
     * its code, is then also given to ImagePickHelper for the media, camera and map flows.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case SELECT_FILE_REQUEST_CODE:
                if (data != null) {
                    // The data URI names the chosen contact; it is queried for the row that holds
                    // its lookup key.
                    Uri contactUri = data.getData();

                    if (contactUri != null) {
                        String vCard = "";
                        ContentResolver cr = fragment.getActivity().getContentResolver();
                        Cursor cursor = cr.query(contactUri, null, null, null, null);

                        try {
                        if (cursor.moveToFirst()) {
                            AssetFileDescriptor fd = null;
                            FileInputStream fis = null;
                            FileOutputStream os = null;
                            // The lookup key is appended to the contacts vCard URI to fetch the
                            // contact exported as vCard text.
                            String LookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, LookupKey);
                            try {
                                fd = fragment.getActivity().getContentResolver().
                                        openAssetFileDescriptor(uri, "r");

                                fis = fd.createInputStream();
                                // The buffer is sized from the declared length and filled by
                                // reading until it is full or the stream ends.
                                byte[] buf = new byte[(int) fd.getDeclaredLength()];
                                int off = 0;
                                int n;
                                while (off < buf.length && (n = fis.read(buf, off, buf.length - off)) > 0) {
                                    off += n;
                                }
                                fis.close();
                                vCard = new String(buf, 0, off);
                                // Only the first vCard parsed from the text is used, and its
                                // formatted name becomes the temp file name.
                                VCard vc = Ezvcard.parse(vCard).first();
                                String name = vc.getFormattedName().getValue();
                                String path = AppContext.getTempPath() + File.separator + name + ".vcf";
                                // Canonical paths resolve any separators or ".." in the contact
                                // name. A name such as "A/B" gives a parent of temp/A, which
                                // differs from the temp folder, so the write is refused by the
                                // throw below and the catch builds the file another way.
                                File target = new File(path).getCanonicalFile();
                                File tempDir = new File(AppContext.getTempPath() + File.separator).getCanonicalFile();
                                if (!tempDir.equals(target.getParentFile())) {
                                    throw new IOException("Invalid contact file name: " + name);
                                }
                                os = new FileOutputStream(path, false);
                                os.write(vCard.getBytes());
                                os.close();
                                if (callback != null) {
                                    callback.onFilesAdded(null, Arrays.asList(path));
                                }
                                Log.d(TAG, vCard);
                            } catch (Exception e) {
                                // Any failure above, from reading, parsing, a missing formatted
                                // name or a rejected name, falls back to ContactVCardUtil building
                                // the vCard file from the same cursor row.
                                e.printStackTrace();
                                Log.e(TAG, "Upload contact error:", e);
                                String path = ContactVCardUtil.buildVCardFile(fragment.getContext(), cursor);
                                if (callback != null) {
                                    callback.onFilesAdded(null, Arrays.asList(path));
                                }
                            } finally {
                                // Closes whatever the success path left open, such as after an
                                // exception thrown before the explicit close calls.
                                IOUtilsCompat.closeQuietly(fd);
                                IOUtilsCompat.closeQuietly(fis);
                                IOUtilsCompat.closeQuietly(os);
                            }
                        }
                        } finally {
                            // The cursor is closed whether or not a row was found.
                            cursor.close();
                        }
                    }
                }
                break;
            case 140:
                // A missing or empty file name sends nothing; otherwise the absolute path is sent
                // with autoScroll on and no destination folder.
                String fileName = null;
                if (data != null) {
                    fileName = data.getStringExtra("file_name");
                }
                Log.d(TAG, "Doc Scan file created: " + fileName);
                if (!TextUtils.isEmpty(fileName) && callback != null) {
                    File file = new File(fileName);
                    callback.onDocScanned(null, Collections.singletonList(file.getAbsolutePath()), true);
                }
                break;
            case 301:
                // A returned web_url takes precedence over web_clip_path; the URL is passed with
                // no path, while a clip image is added as a file.
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("web_url")) {
                        String url = data.getExtras().getString("web_url");
                        if (callback != null) {
                            callback.onWebClipAdded(url, null);
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String imagePath = data.getExtras().getString("web_clip_path");
                        if (callback != null) {
                            callback.onFilesAdded(null, Arrays.asList(imagePath));
                        }
                    }
                }
                break;
            case 300:
                // Only results marked with the web note create action are passed on, with the file
                // path resolved from the returned URI.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(data.getAction())) {
                    Uri uri = data.getData();
                    String name = data.getExtras().getString("file_name");
                    if (callback != null) {
                        callback.onWebNoteCreated(FilePathUtils.getPath(AppContext.getContext(), uri), name);
                    }
                }
                break;
            // The page entity is rebuilt from the BinderPageVO parcel, holding only its item id
            // and object id.
            case 302:
                BinderPageVO pageVO = null;
                PageEntity pageEntity = null;
                if (data != null) {
                    Object vo = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                    if (vo instanceof BinderPageVO) {
                        pageEntity = new PageEntity();
                        pageVO = (BinderPageVO) vo;
                        pageEntity.setId(pageVO.getItemId());
                        pageEntity.setObjectId(pageVO.getObjectId());
                    }
                }

                // unlock the page
                LiveMeetManager.getInstance().lockPageEditor(pageEntity, false);
                // The note is updated only on RESULT_OK with the update action and a non-null URI.
                if (resultCode == Activity.RESULT_OK &&
                        "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        LiveMeetManager.getInstance().updateWebNote(pageEntity, uri.getPath());
                    }
                }
                break;
            default:
                break;
        }
        // handle media picker and camera results
        ImagePickHelper.handleActivityResult(fragment.getContext(), new ImagePickHelper.ResultCallback() {
            @Override
            public void onResult(Message msg1) {
                switch (msg1.what) {
                    case 1012:
                        if (msg1.getData() != null) {
                            int tag = msg1.arg1;
                            if (tag == 2) {
                                List<MediaProcessTask.MediaItem> pics = (List<MediaProcessTask.MediaItem>) msg1.obj;
                                onPickPhotos(pics);
                            } else if (tag == 4) {
                                MediaProcessTask.VideoInfo info = (MediaProcessTask.VideoInfo) msg1.obj;
                                onPickVideos(info);
                            } else if (tag == 5) {
                                MediaProcessTask.VideoInfo info = (MediaProcessTask.VideoInfo) msg1.obj;
                                onTakeVideo(info);
                            } else if (tag == 1) {
                                MediaProcessTask.MediaItem info = (MediaProcessTask.MediaItem) msg1.obj;
                                onTakePhoto(info);
                            } else if (tag == 8) {
                                MediaProcessTask.MediaItem info = (MediaProcessTask.MediaItem) msg1.obj;
                                onGeoLocation(info);
                            }
                        }
                        break;
                }
            }
        }, requestCode, resultCode, data);
    }

    /**
     * Protected so a subclass can replace how a contact is picked; the chosen contact URI comes
     * back in onActivityResult under SELECT_FILE_REQUEST_CODE.
     */
    protected void openLocalContact() {
        // Permission check for contact
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        permissionRequester.requestPermissionsById(activity, 20130, new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(int requestId) {
                Log.d(TAG, "openLocalContact()");
                // Get a contact
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setData(ContactsContract.Contacts.CONTENT_URI);
                fragment.startActivityForResult(intent, SELECT_FILE_REQUEST_CODE);
            }
        });
    }

    /**
     * Open file importing selector
     */
    public void showFileSelector(@NonNull FragmentManager fragmentManager, String binderId) {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }
        // Looked up by container id each time, so a menu restored by the fragment manager is
        // reused instead of being added twice.
        dialog = (FileImportFragment) FragmentUtils.findFragmentById(fragmentManager, R.id.layout_chat_buttons);
        if (dialog != null && dialog.isVisible()) {  // if the dialog is showing, hide it
            dialog.dismiss();
            if (listener != null) {
                listener.onDismiss();
            }
        } else { // if the dialog is not existing or hidden, then show it
            if (dialog == null) {
                dialog = FileImportFragment.newInstance(itemClickListener, binderId, false);
                Bundle args = dialog.getArguments();
                args.putString("REQUEST_FROM", requestFrom);
                if (!TextUtils.isEmpty(binderId)) {
                    args.putString("current_binder_id", binderId);
                }
                FragmentUtils.addFragmentToContainerWithArgs(fragmentManager, dialog, args, R.id.layout_chat_buttons);
            } else {
                dialog.show(fragmentManager, null);
            }
            if (listener != null) {
                listener.onShow();
            }
        }
    }

    /**
     * Reflects the menu from the last lookup; after release it returns false.
     */
    public boolean isFileSelectorShowing() {
        return dialog != null && dialog.isVisible();
    }

    /**
     * Used after recreation to pick up a menu the fragment manager restored. It checks isAdded
     * rather than isVisible, only reports onShow and does not show the menu itself.
     */
    public void restoreFileSelector(FragmentManager fragmentManager) {
        dialog = (FileImportFragment) FragmentUtils.findFragmentById(fragmentManager, R.id.layout_chat_buttons);
        if (dialog != null && dialog.isAdded()) {
            if (listener != null) {
                listener.onShow();
            }
        }
    }

    /**
     * Does nothing unless the menu is visible, so onDismiss fires only on a real change from shown
     * to dismissed.
     */
    public void dismissFileSelector() {
        if (dialog != null && dialog.isVisible()) {
            dialog.dismiss();
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    // Open a binder select activity and import pages
    private void importBinderPages() {
        if (isFragmentDestroyed()) {
            Log.w(TAG, "importBinderPages: original fragment is destroyed!!");
            return;
        }
        Bundle bundle = new Bundle();
        // show all binder files
        bundle.putBoolean("show_files", true);
        // hide binder's create button
        bundle.putBoolean("show_create_binder", false);
        // hide current binder.
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 184);
        bundle.putString("TAG_randomUUID", requestUuid);
        DimenUtil.startFragmentWithTag(fragment.getContext(), BinderNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
    }

    /**
     * Drops the callback and menu reference and stops EventBus delivery. The listener and the
     * result launcher stay in place, so activity results forwarded later still run but reach no
     * callback.
     */
    public void release() {
        callback = null;
        dialog = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Activity callback when item is import on binder
     */
    public interface FilePickerCallback {

        /**
         * Video picked callback
         *
         * @param info The video object
         */
        void onVideoPicked(MediaProcessTask.VideoInfo info);

        /**
         * Photos picked callback
         *
         * @param items The photo object
         */
        void onPhotosPicked(List<MediaProcessTask.MediaItem> items);

        /**
         * WebNote callback
         *
         * @param path The file path of web note
         * @param name The file name of web note
         */
        void onWebNoteCreated(String path, String name);

        /**
         * Called for a web clip URL with a null path; a clip image instead arrives through
         * onFilesAdded.
         */
        void onWebClipAdded(String url, String path);

        /**
         * Files selected callback
         */
        void onFilesSelected(BinderFolder destFolder, List<Uri> uris, boolean autoScroll);

        /**
         * File added callback
         *
         * @param destFolder The destination folder
         * @param paths      The list of file path
         */
        void onFilesAdded(BinderFolder destFolder, List<String> paths);

        /**
         * Doc scanned callback
         *
         * @param paths The list of scan document file path
         */
        void onDocScanned(BinderFolder destFolder, List<String> paths, boolean autoScroll);

        /**
         * Pages imported callback
         *
         * @param files The imported binder files
         */
        void onPagesImported(String binderId, List<BinderFile> files);

        /**
         * Location picked callback
         *
         * @param item     The location object
         * @param location The location string
         */
        void onLocationPicked(MediaProcessTask.MediaItem item, String location);

        /**
         * Receives the bot variant and entity from EventBus type 183 events, whichever picker
         * started them.
         */
        void onFlowEvent(BotVariant variant, NestedEntity entity);
        /**
         * Requested from the menu's whiteboard action, which only hands the request on.
         */
        void onWhiteboardRequested();
    }

    /**
     * Listener for file selector shown or hidden
     */
    public interface PickerListener {
        /**
         * Fired by showFileSelector when the menu is shown and by restoreFileSelector when a
         * restored menu is found.
         */
        void onShow();

        /**
         * Fired by showFileSelector and dismissFileSelector only when a visible menu is dismissed.
         */
        void onDismiss();
    }

    /**
     * Always false here and neither argument is read, so action 500 opens the app list; a subclass
     * may return true to handle that action itself.
     */
    public boolean interceptCardAction(Context context, BinderFolder folder) {
        return false;
    }
}
