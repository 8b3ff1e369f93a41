/*
 * Routes each add-content action the user picks to a permission request, a picker, camera,
 * scanner, editor or launcher, then passes what comes back to the presenter, which creates or
 * uploads files in the binder, and in a folder when one applies. The entry point is
 * onActionSelected. It first rewrites the fragment arguments with the action's extras, and later
 * callbacks read REQUEST_FROM and BinderFolderVO from those arguments. Results return by three
 * routes: activity-result launchers, onActivityResult handing results to ImagePickHelper (which
 * calls onResult and then handleMessage), and a local whiteboard broadcast registered in onCreate
 * and removed in onDestroy. mUserBinder must be set by the subclass before any action or result
 * arrives.
 */
package app.addfile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.base.PresenterFragment
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.binder.ui.webclip.WebClipFragment
import com.belrazo.binder.ui.webnote.WEditorFragment
import com.belrazo.mepsdk.R
import com.belrazo.mxvideo.util.MXCamerasUtil
import com.belrazo.util.Log

import core.AppContext
import app.core.Config
import app.forward.SelectBinderFragment
import app.launcher.Launcher
import app.location.MapFragment
import app.media.MediaProcessTask
import app.util.BinderUtil2
import app.util.CameraIntents
import app.util.ContactVCardUtil
import app.util.DateUtil
import app.util.FileChooser
import app.util.ImagePickHelper
import app.util.PageHelper

import contentlibrary.ContentLibraryListFragment
import galdaza.MeetStateHolder
import org.parceler.Parcels

import java.io.File

/**
 * This Fragment include file import functions.
 */
abstract class BinderFragment2<P : AddFilePresenter<*>> : PresenterFragment<P>(),
    FileImportFragment.FileImportListener, StatusView,
    ImagePickHelper.ResultCallback {
    /**
     * Non-null while an import progress dialog is shown with this callback as its handle.
     */
    private var cancelCallback: MXAlertDialog.DismissCallback? = null

    /**
     * Written only by action 60, and only when REQUEST_FROM is CHAT or FILES; any other action
     * leaves the last value in place for later whiteboard broadcasts.
     */
    private var binderFolder: BinderFolder? = null
    /**
     * Must be initialized by the subclass before any action or result callback runs, since almost
     * every path reads it and an early read throws UninitializedPropertyAccessException.
     */
    protected lateinit var mUserBinder: UserBinder

    /**
     * Registered in a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as the Activity Result API requires; the picked content
     * URIs go to onFilesPicked.
     */
    private val filePickerLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uriList ->
            onFilesPicked(
                uriList
            )
        }

    /**
     * The picked contact URI, or null when the user backs out, goes to onContactPicked.
     */
    private val contactPickerLauncher: ActivityResultLauncher<Void?> =
        registerForActivityResult<Void?, Uri?>(ActivityResultContracts.PickContact()) { uri -> onContactPicked(uri) }

    /**
     * Used only for the document scanner; the whole ActivityResult goes to onScanResult, which
     * checks the result code itself.
     */
    private val scanLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> onScanResult(result) }

    /**
     * This only handles the whiteboard broadcast, and only when REQUEST_FROM is CHAT or FILES. The
     * field binderFolder is assigned by action 60, with no folder for CHAT and the chosen folder
     * for FILES.
     */
    private val whiteboardReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action
            val requestFrom: String? = requestFrom
            if ("com.belrazo.temp.whiteboard" == action) {
                if ("CHAT" == requestFrom || "FILES" == requestFrom) {
                    // REQUEST_FROM is read when the broadcast arrives, so it reflects the extras
                    // of the most recent onActionSelected, not those present when action 60 ran.
                    val page: BinderPageVO? =
                        Parcels.unwrap<BinderPageVO>(intent.getParcelableExtra<Parcelable>("pager")) as BinderPageVO?
                    if (page != null) {
                        val fileName: String =
                            AppContext.getString(R.string.Whiteboard) + "_" + DateUtil.formatCurrentDateTime(
                                hostActivity
                            )
                        // The first two entries of the screen size are passed as the board
                        // dimensions, in the same order as for action 60.
                        val size: IntArray =
                            UiUtils.getScreenSize(requireActivity().getApplication())
                        // Throws if the presenter is gone when the broadcast arrives; the folder
                        // comes from the field set by action 60.
                        presenter!!.createWhiteboardFile(
                            binderFolder, size.get(0), size.get(1), fileName, page.toBinderPage()
                        )
                    }
                }
            }
        }
    }

    /**
     * Only RESULT_OK goes on to the save confirmation; a cancelled scan does nothing.
     */
    private fun onScanResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            UiUtils.confirmSaveFiles(
                context,
                true,
                mUserBinder,
                binderFolderOf
            ) { dialog, which -> onScanFileCreated(result, dialog, which) }
        }
    }

    /**
     * Runs after the user confirms the save dialog; dialog and which are not consulted.
     */
    private fun onScanFileCreated(activityResult: ActivityResult, dialog: DialogInterface?, which: Int) {
        val data = activityResult.data

        // An OK scan result must carry the file path under "file_name", otherwise File(path!!)
        // below throws.
        val path = data?.getStringExtra("file_name")
        Log.d(TAG, "Doc Scan file created: $path")

        if (presenter != null) {
            val file = File(path!!)
            // The upload name is the last path segment; for example "/x/scan_1.pdf" uploads as
            // "scan_1.pdf".
            presenter!!.uploadPdfFile(binderFolderOf, file.path, file.name)
        }
    }

    /**
     * Reads the arguments again on each access, so the folder follows the latest extras merged by
     * onActionSelected; returns null when no BinderFolderVO key is present.
     */
    private val binderFolderOf: BinderFolder?
        get() {
            if (requireArguments().containsKey("BinderFolderVO")) {
                val vo: BinderFolderVO =
                    Parcels.unwrap<BinderFolderVO>(requireArguments().getParcelable<Parcelable>("BinderFolderVO")) as BinderFolderVO
                return vo.toBinderFolder()
            }
            return null
        }

    /**
     * Reached through onResult; null messages and any what other than 1012 are ignored.
     */
    private fun handleMessage(msg: Message?) {
        if (msg == null) {
            return
        }
        if (msg.what == 1012) {
            // arg1 tells which kind of media request delivered the result
            when (msg.arg1) {
                2 -> {
                    // The obj casts are unchecked, so a payload of the wrong type for its arg1
                    // throws ClassCastException.
                    onPickPhotos2(msg.obj as List<MediaProcessTask.MediaItem>)
                    return
                }

                4 -> {
                    onPickVideos2(msg.obj as MediaProcessTask.VideoInfo)
                    return
                }

                // Both arg1 values 1 and 6 are treated as a single taken photo.
                1, 6 -> {
                    onTakePhoto2(msg.obj as MediaProcessTask.MediaItem)
                    return
                }

                8 -> {
                    onGeoLocationPicked(msg.obj as MediaProcessTask.MediaItem)
                    return
                }

                5 -> {
                    onTakeVideo2(msg.obj as MediaProcessTask.VideoInfo)
                    return
                }

                else -> {}
            }
        }
    }

    /**
     * Passes the current UserBinderVO and BinderFolderVO arguments through unchanged, so the
     * selector receives the same folder chosen by the last action.
     */
    private fun openBinderSelector() {
        val args = Bundle()
        args.putString("sourceBoardId", mUserBinder.binderId)
        // show files
        args.putBoolean("show_files", true)
        // hide create binder
        args.putBoolean("show_create_binder", false)
        args.putBoolean("show_current_binder", true)
        args.putBoolean("show_binder_directly", true)
        args.putInt("action_id", 121)
        args.putParcelable(
            "UserBinderVO",
            requireArguments().getParcelable<Parcelable>("UserBinderVO")
        )
        args.putParcelable(
            "BinderFolderVO",
            requireArguments().getParcelable<Parcelable>("BinderFolderVO")
        )
        DimenUtil.launchStackFragment(
            hostActivity,
            MXStackActivity::class.java,
            SelectBinderFragment::class.java.getName(),
            args,
            "select_binder_fragment"
        )
    }

    /**
     * A cancelled picker gives null or an empty list, and nothing is shown in that case.
     */
    private fun onFilesPicked(uriList: List<Uri>?) {
        Log.d(TAG, "Pick files, {}", uriList)
        if (uriList == null || uriList.isEmpty()) return
        UiUtils.confirmSaveFiles(
            context,
            true,
            mUserBinder,
            binderFolderOf
        ) { dialog, which -> onFilesConfirmed(uriList, dialog, which) }
    }

    private fun onFilesConfirmed(uriList: List<Uri>?, dialog: DialogInterface?, which: Int) {
        // The whole URI list goes to the presenter in one call, with the folder read again at
        // confirmation time.
        presenter!!.uploadFiles(uriList, binderFolderOf)
    }

    /**
     * Null when the fragment has no arguments or no REQUEST_FROM key.
     */
    private val requestFrom: String?
        get() {
            val args = arguments
            return args?.getString("REQUEST_FROM")
        }

    private fun onGeoLocationPicked(item: MediaProcessTask.MediaItem?) {
        Log.d(TAG, "onGeoLocation()")
        if (item == null) {
            Log.e(TAG, "Invalid parameters location=$item")
            return
        }
        val requestFrom: String? = requestFrom
        var binderFolder: BinderFolder? = null
        // Only FILES requests target a folder; CHAT or any other source passes a null folder.
        if ("FILES" == requestFrom) {
            binderFolder = binderFolderOf
        }
        // The file name is the display text PageHelper builds for the location item.
        val fileName: String = PageHelper.getLocationDisplay(item, hostActivity)
        presenter?.createLocationFile(item, binderFolder, fileName)
    }

    private fun onPickPhotos2(items: List<MediaProcessTask.MediaItem>?) {
        Log.d(TAG, "onPickPhotos()")
        if (items == null) {
            Log.e(TAG, "Invalid parameters pics=$items")
            return
        }
        val requestFrom: String? = requestFrom
        var binderFolder: BinderFolder? = null
        if ("FILES" == requestFrom) {
            binderFolder = binderFolderOf
        }
        // Exactly one item goes to createImageFile; any other count, including an empty list, goes
        // to createImageFiles3.
        if (items.size == 1) {
            val photo = items[0]
            presenter?.createImageFile(photo, binderFolder)
        } else {
            presenter?.createImageFiles3(items, binderFolder)
        }
    }

    private fun onPickVideos2(video: MediaProcessTask.VideoInfo?) {
        if (video == null) return
        Log.d(TAG, "onPickVideos() - succeed")

        val requestFrom: String? = requestFrom
        var binderFolder: BinderFolder? = null
        if ("FILES" == requestFrom) {
            binderFolder = binderFolderOf
        }
        presenter?.createVideoFile(video, binderFolder)
    }

    private fun onTakePhoto2(item: MediaProcessTask.MediaItem?) {
        // Orientation is unlocked before the null check, so a capture with no item still releases
        // the lock set in startTakePhoto.
        UiUtils.lockOrientation(false, hostActivity)
        if (item == null) return
        Log.d(TAG, "onTakePhoto() succeed")

        val requestFrom: String? = requestFrom
        var binderFolder: BinderFolder? = null
        if ("FILES" == requestFrom) {
            binderFolder = binderFolderOf
        }
        presenter?.createImageFile(item, binderFolder)
    }

    private fun onTakeVideo2(video: MediaProcessTask.VideoInfo?) {
        // As with photos, the lock taken in startTakeVideo is released even when no video arrives.
        UiUtils.lockOrientation(false, hostActivity)
        if (video == null) return
        Log.d(TAG, "onTakeVideo() succeed")

        val requestFrom: String? = requestFrom
        var binderFolder: BinderFolder? = null
        if ("FILES" == requestFrom) {
            binderFolder = binderFolderOf
        }
        presenter?.createVideoFile(video, binderFolder)
    }


    private fun openLocalContact() {
        Log.d(TAG, "openLocalContact()")
        // With no host activity nothing happens; otherwise the picker opens only through the
        // permission callback.
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20130) { requestCode -> launchContactPicker(requestCode) }
    }

    private fun openLocalStorage() {
        Log.d(TAG, "openLocalStorage()")
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20150) { requestCode -> launchFilePicker(requestCode) }
    }

    private fun launchFilePicker(requestCode: Int) {
        try {
            filePickerLauncher.launch(arrayOf("*/*"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(
                context, R.string.Unable_to_access_files,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun openLocation() {
        Log.d(TAG, "openLocation()")
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20180) { requestCode -> launchLocationPicker(requestCode) }
    }

    private fun launchLocationPicker(requestCode: Int) {
        // Opens the map screen with request code 10, and its result returns through
        // onActivityResult, which forwards every request code to ImagePickHelper.
        DimenUtil.launchStackFragmentForResult(
            hostActivity, this, 10, MXStackActivity::class.java,
            MapFragment::class.java.getName(), null, null
        )
    }

    private fun onContactPicked(uri: Uri?) {
        if (uri == null) {
            return
        }
        // The save confirmation is shown before the contact is exported, so declining leaves no
        // exported file.
        UiUtils.confirmSaveFiles(
            context,
            true,
            mUserBinder,
            binderFolderOf
        ) { dialog, which -> onContactUriConfirmed(uri, dialog, which) }
    }

    private fun onContactUriConfirmed(uri: Uri, dialog: DialogInterface, which: Int) {
        // When the export returns no path nothing is uploaded; otherwise the file's own name
        // becomes the upload name.
        val path: String? = ContactVCardUtil.exportContactToFile(hostActivity, uri)
        if (path != null) {
            val file = File(path)
            presenter?.uploadNamedFile(binderFolderOf, path, file.name)
        }
    }

    private fun pickPhotos2() {
        Log.d(TAG, "pickPhotos()")
        val activity: FragmentActivity = hostActivity ?: return
        // The image picker opens with request code 12 once permission is granted; picked photos
        // come back as message arg1 2 through onActivityResult and ImagePickHelper.
        mPermissionHelper.requestPermission(activity, 20151) { requestCode -> requestPhotoAction(requestCode) }
    }

    private fun pickVideos4() {
        Log.d(TAG, "pickVideos()")
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20152) { requestCode -> requestVideoAction(requestCode) }
    }

    private fun scanDoc() {
        Log.d(TAG, "scanDoc()")
        val activity: FragmentActivity = hostActivity ?: return
        // Check the SDK version, not supported by Android 4.X
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        mPermissionHelper.requestPermission(activity, 20290) { requestCode -> launchScanActivity(activity, requestCode) }
    }

    private fun launchScanActivity(activity: FragmentActivity, requestCode: Int) {
        val intent = Intent(activity, DocScanActivity::class.java)
        // The result is routed by scanLauncher to onScanResult, separately from the permission
        // request code.
        scanLauncher.launch(intent)
    }

    /**
     * Subclasses supply the behavior run for action 10.
     */
    abstract fun startBinderAction()

    private fun openBinderClip() {
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20140) { requestCode ->
            startBinderClip(
                activity,
                requestCode
            )
        }
    }

    private fun startBinderClip(activity: FragmentActivity, requestCode: Int) {
        // A live meeting in progress blocks the clip and shows an alert instead.
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.show(
                AppContext.getContext(),
                AppContext.getString(R.string.Concurrent_Audio_Device),
                null
            )
            return
        }
        Log.d(TAG, "all permission already granted, prepare binder clip...")
        // A front camera id of -1 is treated as having no camera for the clip, and the method only
        // logs and returns.
        if (MXCamerasUtil.getFrontCameraId() == -1) {
            Log.i(TAG, "no camera can do binder clip...")
            return
        }
        BinderNavigator.navigateToBinderClipAtPageView2(activity, mUserBinder, binderFolderOf)
    }

    private fun takePhoto4() {
        Log.d(TAG, "takePhoto()")
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20170) { requestCode -> startTakePhoto(requestCode) }
    }

    private fun startTakePhoto(requestCode: Int) {
        // Orientation stays locked while the camera runs; onTakePhoto2 unlocks it when the
        // captured item arrives.
        UiUtils.lockOrientation(true, hostActivity)
        CameraIntents.startImageCapture(this, 3)
    }

    private fun takeVideo4() {
        Log.d(TAG, "takeVideo()")
        val activity: FragmentActivity = hostActivity ?: return
        mPermissionHelper.requestPermission(activity, 20171) { requestCode -> startTakeVideo(requestCode) }
    }

    private fun startTakeVideo(requestCode: Int) {
        UiUtils.lockOrientation(true, hostActivity)
        // Locked here as for photos; onTakeVideo2 releases it.
        CameraIntents.startVideoCapture(this, 6)
    }

    private fun requestPhotoAction(requestCode: Int) {
        FileChooser.openImagePicker(this, 12, true)
    }

    private fun requestVideoAction(requestCode: Int) {
        FileChooser.openVideoPicker(this, 5, false)
    }

    private fun launchContactPicker(requestCode: Int) {
        contactPickerLauncher.launch(null)
    }

    /**
     * Merges the action's extras into the fragment arguments, then dispatches on actionID through
     * a chain of comparisons; any id not matched falls to the configured Launcher at the end.
     * Several branches dereference ex with !!, so those actions need extras.
     */
    override fun onActionSelected(listener: View.OnClickListener?, actionID: Int, anchor: View?, ex: Bundle?) {
        if (getArguments() == null) {
            setArguments(Bundle())
        }
        // A folder left over from an earlier action is removed first, so if ex has no
        // BinderFolderVO, binderFolderOf returns null instead of the old folder.
        if (requireArguments().containsKey("BinderFolderVO")) {
            requireArguments().remove("BinderFolderVO")
        }
        requireArguments().putAll(ex)
        // Read after the merge, so it is the folder sent with this action.
        val binderFolder: BinderFolder? = binderFolderOf

        if (9 == actionID) {
            openBinderSelector()
        } else if (320 == actionID) {
            takePhoto4()
        } else if (330 == actionID) {
            takeVideo4()
        } else if (300 == actionID) {
            pickPhotos2()
        } else if (310 == actionID) {
            pickVideos4()
        } else if (60 == actionID) {
            // The whiteboard action only sets up a board; the page later arrives as a broadcast
            // handled by whiteboardReceiver. Sources other than CHAT and FILES do nothing here and
            // leave the field unchanged.
            val requestFrom: String? = ex!!.getString("REQUEST_FROM")
            val fileName: String =
                AppContext.getString(R.string.Whiteboard) + "_" + DateUtil.formatCurrentDateTime(
                    hostActivity
                )
            val size: IntArray =
                UiUtils.getScreenSize(requireActivity().getApplication())
            if (presenter != null) {
                if ("CHAT" == requestFrom) {
                    this.binderFolder = null
                    presenter!!.syncLocalBoard(null, size.get(0), size.get(1), fileName)
                } else if ("FILES" == requestFrom) {
                    this.binderFolder = binderFolder
                    presenter!!.syncLocalBoard(binderFolder, size.get(0), size.get(1), fileName)
                }
            }
        } else if (50 == actionID) {
            val requestFrom: String? = ex!!.getString("REQUEST_FROM")
            if ("CHAT" == requestFrom) {
                // The editor starts with request code 300; CHAT passes no folder and FILES passes
                // the merged folder.
                WEditorFragment.startCreate(
                    hostActivity,
                    this,
                    300,
                    null,
                    mUserBinder
                )
            } else if ("FILES" == requestFrom) {
                WEditorFragment.startCreate(
                    hostActivity,
                    this,
                    300,
                    binderFolder,
                    mUserBinder
                )
            }
        } else if (40 == actionID) {
            openLocalStorage()
        } else if (80 == actionID) {
            val requestFrom: String? = ex!!.getString("REQUEST_FROM")
            if ("CHAT" == requestFrom) {
                WebClipFragment.launch(mUserBinder, null)
            } else if ("FILES" == requestFrom) {
                WebClipFragment.launch(mUserBinder, binderFolder)
            }
        } else if (500 == actionID) {
            // When the presenter does not handle more-files itself, the app list screen opens with
            // the action's extras as its arguments.
            if (!presenter!!.handleMoreFiles(binderFolder)) {
                DimenUtil.showStackFragment(
                    hostActivity,
                    MXStackActivity::class.java,
                    AppListFragment::class.java.getName(),
                    ex
                )
            }
        } else if (110 == actionID) {
            // Meeting links, when present, replace the location picker for this action.
            if (MeetStateHolder.getMeetLinks() != null) {
                MeetStateHolder.getMeetLinks().openLink(mUserBinder.binderId, null)
            } else {
                openLocation()
            }
        } else if (34 == actionID) {
            val channelId: String? = mUserBinder.binderId
            var intent: Intent? = null
            if (channelId != null) {
                // The transaction intents differ only in the number passed: action 34 passes 200,
                // 31 passes 10, 32 passes 20 and 33 passes 30.
                intent = NewActionActivity.createTransactionIntent(
                    requireContext(),
                    channelId, 200
                )
            }
            startActivity(intent)
        } else if (70 == actionID) {
            openBinderClip()
        } else if (10 == actionID) {
            startBinderAction()
        } else if (100 == actionID) {
            openLocalContact()
        } else if (11 == actionID) {
            scanDoc()
        } else if (24 == actionID) {
            // The tag is cleared before the click is forwarded; anchor must be non-null for this
            // action.
            anchor!!.setTag(R.id.tag_key, null)
            listener?.onClick(anchor)
        } else if (8 == actionID) {
            val args = Bundle()
            args.putString("binder_id", mUserBinder.binderId)
            val from: String? = ex!!.getString("REQUEST_FROM")
            args.putString("REQUEST_FROM", from)
            // E-sign is offered only when the binder is neither a channel binder nor
            // isBoardType100.
            args.putBoolean(
                "arg_enable_esign_in_content_library",
                !BinderUtil2.isChannelBinder(mUserBinder) && !mUserBinder.isBoardType100
            )
            // A request from "actions" also turns off files in the content library.
            if ("actions" == from) {
                args.putBoolean(
                    "arg_enable_file_in_content_library",
                    false
                )
            }
            // The folder is wrapped again from a fresh BinderFolderVO copy, and only for FILES
            // requests that came with a folder.
            if ("FILES" == from && binderFolder != null) {
                val vo: BinderFolderVO = BinderFolderVO()
                vo.copyFrom(binderFolder)
                args.putParcelable(
                    "BinderFolderVO",
                    Parcels.wrap(vo)
                )
            }
            // support transaction in normal binder
            args.putBoolean(
                "arg_is_support_transaction",
                !BinderUtil2.isChannelBinder(mUserBinder)
                        && !mUserBinder.isAcd && !mUserBinder.isSr
                        && !mUserBinder.isBoardType100
            )
            DimenUtil.launchStackFragment(
                hostActivity,
                MXStackActivity::class.java,
                ContentLibraryListFragment::class.java.getName(),
                args,
                ContentLibraryListFragment::class.java.getName()
            )
        } else if (31 == actionID) {
            val channelId: String? = mUserBinder.binderId
            var intent: Intent? = null
            if (channelId != null) {
                intent = NewActionActivity.createTransactionIntent(
                    requireContext(),
                    channelId, 10
                )
            }
            startActivity(intent)
        } else if (32 == actionID) {
            val channelId: String? = mUserBinder.binderId
            var intent: Intent? = null
            if (channelId != null) {
                intent = NewActionActivity.createTransactionIntent(
                    requireContext(),
                    channelId, 20
                )
            }
            startActivity(intent)
        } else if (33 == actionID) {
            val channelId: String? = mUserBinder.binderId
            var intent: Intent? = null
            if (channelId != null) {
                intent = NewActionActivity.createTransactionIntent(
                    requireContext(),
                    channelId, 30
                )
            }
            startActivity(intent)
        } else {
            // With no config or no launcher, an unmatched action does nothing at all.
            val config: Config? = AppContext.getAppState().getConfig()
            if (config != null) {
                val launcher: Launcher? = config.getLauncher()
                if (launcher != null) {
                    val args: Bundle = Bundle()
                    args.putString("downloads", AppContext.getAppState().getDownloadsPath())
                    val requestFrom: String? = ex!!.getString("REQUEST_FROM")
                    args.putString("REQUEST_FROM", requestFrom)
                    args.putBoolean("flattened", false)
                    if ("CHAT" == requestFrom) {
                        // We don't need binder folder for CHAT
                    } else if ("FILES" == requestFrom) {
                        // Unlike action 8, the folder is forwarded still wrapped, exactly as it
                        // sits in the arguments.
                        args.putParcelable(
                            "BinderFolderVO",
                            requireArguments().getParcelable<Parcelable>("BinderFolderVO")
                        )
                    }
                    launcher.launch(hostActivity, actionID, args)
                }
            }
        }
    }

    override fun setDoneEnabled(enabled: Boolean) {
    }

    override fun showImportProgress() {
        // The callback object is reused as the handle for the dialog, and hideImportProgress dismisses
        // by that same object. When the dialog is dismissed, the field is cleared so the next show
        // builds a fresh callback.
        if (cancelCallback == null) {
            cancelCallback = MXAlertDialog.DismissCallback { clearCancelCallback() }
        }
        MXAlertDialog.show(
            hostActivity,
            getString(
                R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation
            ),
            cancelCallback
        )
    }

    override fun hideImportProgress() {
        // With no callback stored nothing is dismissed, so calling this without a prior show does
        // nothing.
        if (cancelCallback != null) {
            MXAlertDialog.dismiss(cancelCallback)
        }
    }

    private fun clearCancelCallback() {
        cancelCallback = null
    }

    override fun showMessage(code: Int, msg: String?) {
        // The code and message go unchanged to the shared file error dialog.
        UiUtils.showFileErrorDialog(context, code, msg)
    }

    override fun onResult(msg: Message?) {
        // ImagePickHelper delivers picked or captured media here as a Message, which handleMessage
        // then dispatches.
        handleMessage(msg)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every request code, including 10 from the map screen and 300 from the editor, is
        // forwarded to ImagePickHelper along with the binder and the current folder.
        super.onActivityResult(requestCode, resultCode, data)
        ImagePickHelper.handleActivityResult(
            hostActivity,
            this,
            requestCode,
            resultCode,
            data,
            true,
            mUserBinder,
            binderFolderOf
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with onDestroy; LocalBroadcastManager only delivers broadcasts sent within this
        // app process.
        val filter: IntentFilter = IntentFilter("com.belrazo.temp.whiteboard")
        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(whiteboardReceiver, filter)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no whiteboard broadcast reaches a fragment that
        // is being destroyed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(whiteboardReceiver)
        super.onDestroy()
    }

    companion object {
        /**
         * Log tag used by every log call in this class.
         */
        private const val TAG: String = "BinderFragment"
    }
}
