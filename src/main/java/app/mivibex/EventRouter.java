/*
 * Receives ItemPayload events from the default EventBus and either runs a file import itself or
 * forwards the event to a presenter held only weakly. init() creates the single router on first
 * use and registers it. release() unregisters it but keeps the instance, so a later init() reuses
 * it. Events arriving with no view set, or after the presenter was collected, are dropped. Events
 * whose extras give REQUEST_FROM as MEET are ignored for every type.
 */
package app.mivibex;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util.EntityFileUtil;

import app.payload.ItemPayload;
import app.fileinfo.FileItem;
import app.config2.ConfigManager;

import org.parceler.Parcels;

/**
 *  Event dispatch router 
 */
public class EventRouter {

    private static final String TAG = "a";

    /**
     * Created by init() and never cleared.
     */
    private static EventRouter INSTANCE;

    /**
     * Weak, so the router does not keep the presenter alive; getView() returns null once it is
     * cleared. setView() replaces it at any time, and its value is used as a MeetEventListener in
     * dispatch.
     */
    private static WeakReference<MiviBexPresenter> viewRef;

    /**
     * Does nothing if init() was never called.
     */
    public  static void release() {
        if (INSTANCE != null) {
            INSTANCE.unregister();
        }
    }

    public static MiviBexPresenter getView() {
        if (viewRef != null) {
            return viewRef.get();
        }
        return null;
    }

    private  EventRouter() {
    }

    /**
     * The isRegistered() check makes repeated init() calls harmless; EventBus throws when the same
     * subscriber registers twice.
     */
    private void register() {
        Log.d(TAG, "register()");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unregister() {
        Log.d(TAG, "unregister()");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public  static void setView(MiviBexPresenter view) {
        viewRef = new WeakReference<>(view);
    }

    public static void init() {
        if (INSTANCE == null) {
            INSTANCE = new EventRouter();
        }
        INSTANCE.register();
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload event) {
        if(event.getExtras() != null && "MEET".equals(event.getExtras().getString(
                "REQUEST_FROM"))) {
            // Ignore events coming from the meet screen
            return;
        }

        // Types not listed below pass without action.
        switch (event.getType()) {
            // Copies the FileItems from getData() into the binder named by the params' binder_id;
            // if either is missing, an error is logged before anything is created.
            case 121: {
                List<FileItem> fileItems = (List<FileItem>) event.getData();
                Bundle params = (Bundle) event.getParams();
                String binderId = params.getString("binder_id", null);
                if(fileItems == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    return;
                }

                List<BinderFile> bfList = new ArrayList<>();
                for(FileItem fileItem : fileItems) {
                    // Each item's entity must be a BinderFile, or the cast throws.
                    BinderFile binderFile = (BinderFile)fileItem.getEntity();
                    bfList.add(binderFile);
                }

                final BinderFileInteractor interactor = new BinderFileManager();
                // The target binder object carries only its id.
                Binder2 binder = new Binder2();
                binder.setObjectId(binderId);

                // Optional target folder; if it is absent or unwraps to null, binderFolder stays
                // null.
                BinderFolderVO binderFolderVO = (BinderFolderVO)Parcels.unwrap(((Bundle)event.getParams()).getParcelable("BinderFolderVO"));
                BinderFolder binderFolder = null;
                if(binderFolderVO != null) {
                    binderFolder = binderFolderVO.toBinderFolder();
                }
                String sourceBoardId = ((Bundle)event.getParams()).getString("sourceBoardId", null);
                boolean suppressFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file) == true;
                interactor.signDocument(binder, null, null);

                ArrayList<String> sourceFileIds = event.getExtras().getStringArrayList(
                        "arg_file_list");
                // Names come from the files together with the source file ids in the extras'
                // arg_file_list.
                List<String> uniqueNamesList = EntityFileUtil.buildUniqueNames(bfList, sourceFileIds);
                // The interactor is released on both success and error, so every upload ends with
                // cleanup().
                interactor.uploadFiles(bfList, sourceBoardId, binderFolder, uniqueNamesList, suppressFeed, false, new Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> binderFiles) {
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String s) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, s);
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }
                });
                break;
            }
            // Unlike the other forwarded types, this also needs non-null extras, so an invite
            // without extras is dropped.
            case 123: {
                if(event.getExtras() != null && !"MEET".equals(event.getExtras().getString(
                        "REQUEST_FROM"))) {
                    if (viewRef != null) {
                        MeetEventListener listener = viewRef.get();
                        if (listener != null) {
                            listener.onMeetInvite(event);
                        }
                    }
                }
                break;
            }
            // The cases from here on forward the event unchanged through the same lookup: 132 file
            // updated, 136 folder changed, 145 share state, 162 screen share stopped, 165 user
            // joined, 198 signature, 215 page added, 128 and 129 recording started and stopped.
            case 132: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onFileUpdated(event);
                    }
                }
                break;
            }
            case 136: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onFolderChanged(event);
                    }
                }
                break;
            }
            case 145: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onShareStateChanged(event);
                    }
                }
                break;
            }
            case 162: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onScreenShareStopped(event);
                    }
                }
                break;
            }
            case 165: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onUserJoined(event);
                    }
                }
                break;
            }
            case 198: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onSignatureUpdated(event);
                    }
                }
                break;
            }
            case 215: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onPageAdded(event);
                    }
                }
                break;
            }
            case 128: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onRecordingStarted(event);
                    }
                }
                break;
            }

            case 129: {
                if (viewRef != null) {
                    MeetEventListener listener = viewRef.get();
                    if (listener != null) {
                        listener.onRecordingStopped(event);
                    }
                }
                break;
            }
        }
    }
}
