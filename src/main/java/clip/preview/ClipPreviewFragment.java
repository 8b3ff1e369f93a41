/*
 * Base screen that previews a newly recorded clip before it is shared. onCreate reads the clip's
 * path, name and duration, plus the target entity and folder, from the arguments; when an entity
 * is present it creates a ClipPresenterImpl for it. onViewCreated binds the views, reads the
 * clip's duration, size and a still frame, writes background and thumbnail JPEGs next to the clip,
 * shows the info line and then attaches the presenter. The clip fields filled in here are what the
 * presenter later uploads. Discarding or pressing back deletes the clip file; subclasses supply
 * the share action and the progress display.
 */
package clip.preview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import app.media.MediaProcessTask;
import app.util.BitmapLoader;
import app.util.FilePathUtils;
import chat.feed.MediaInfo;
import org.parceler.Parcels;
import core.AppContext;

import java.io.File;
import java.io.IOException;

public abstract class ClipPreviewFragment extends BaseFragment implements ClipPreviewView, View.OnClickListener, BaseActivity2.BackPressInterceptor {
    private static final String TAG = ClipPreviewFragment.class.getSimpleName();
    /**
     * Built fresh in loadArguments and changed by extractMetadata; subclasses pass it to the
     * presenter.
     */
    protected MediaInfo clip;
    /**
     * Only its object id is set from the arguments; while it is null there is no presenter, so
     * attach, share and cleanup are skipped.
     */
    private Binder2 entity = null;
    protected BinderFolder folder = null;
    protected ClipPresenter presenter;
    private ImageView thumbnailView;
    private TextView infoView;
    private Button shareButton;
    private Button discardButton;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;

    /**
     * Fills in length, width, height, background path and thumbnail path from the clip file
     * itself. It returns with nothing changed when the path is empty or the file is missing. Any
     * exception inside the retriever block is only logged, which can leave the fields partly set.
     */
    private void extractMetadata(MediaInfo clip) {
        if (TextUtils.isEmpty(clip.getPath()))
            return;

        File clipFile = new File(clip.getPath());
        if (!clipFile.exists())
            return;

        File baseDir = clipFile.getParentFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clip.getPath());
            String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                // A missing duration arrives as null, which parseLong rejects with
                // NumberFormatException, so the length taken from the arguments is kept.
                clip.setLength(Long.parseLong(length));
            } catch (NumberFormatException e) {
                // Ignore, leave length unchanged
                e.printStackTrace();
            }

            // getFrameAtTime takes microseconds, so this asks for the frame at 0.5 s (500000); if
            // none comes back it tries a negative time and finally the no-argument overload.
            Bitmap bitmap = retriever.getFrameAtTime((int) (0.5 * 1000000));
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime((int) (-0.5 * 1000000));
                if (bitmap == null)
                    bitmap = retriever.getFrameAtTime();
            }
            // Dimensions and both images are produced only when a frame was found; without one,
            // the clip keeps its width, height and image paths as they were.
            if (bitmap != null) {
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    clip.setWidth(Integer.parseInt(width));
                } catch (NumberFormatException e) {
                    // Use default value: 1024
                    clip.setWidth(1024);
                }

                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    clip.setHeight(Integer.parseInt(height));
                } catch (NumberFormatException e) {
                    // Use default value: 1024
                    clip.setHeight(1024);
                }

                // Save background
                String ts = String.valueOf(System.currentTimeMillis());
                File background = new File(baseDir, ts + "background.jpg");
                // The background is sized by computeScaledSize within a 1024 by 1024 bound and
                // saved at quality 85; the path returned by saveBitmap is what gets stored.
                int[] bgSize = MediaProcessTask.computeScaledSize(
                        clip.getWidth(),
                        clip.getHeight(),
                        1024,
                        1024);
                String backgroundPath = BitmapLoader.saveBitmap(bitmap,
                        background,
                        bgSize[0],
                        bgSize[1],
                        85);
                clip.setBackgroundPath(backgroundPath);

                // Save thumbnail
                File thumbnail = new File(clipFile.getParentFile(), ts + "thumbnail.jpg");
                // The thumbnail uses a 380 by 336 bound and quality 90.
                int[] thumbnailSize = MediaProcessTask.computeScaledSize(
                        clip.getWidth(),
                        clip.getHeight(),
                        380,
                        336);
                String thumbnailPath = BitmapLoader.saveThumbnail(bitmap,
                        thumbnail,
                        thumbnailSize[0],
                        thumbnailSize[1],
                        90);
                clip.setThumbnailPath(thumbnailPath);
            }
        } catch (Exception e) {
            Log.e(TAG, "createRecord()", e);
        } finally {
            try {
                // MediaMetadataRetriever.close exists from API 29 (Q), and older releases use
                // release instead; close declares IOException, which is only logged here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    retriever.close();
                else
                    retriever.release();
            } catch (java.io.IOException e) {
                Log.e(TAG, "createRecord(), release retriever", e);
            }
        }
    }

    /**
     * Removes the recorded file; a null clip or an empty path does nothing, and a failed delete
     * only prints the stack trace.
     */
    private void deleteClip() {
        if (clip != null && !TextUtils.isEmpty(clip.getPath())) {
            Log.i(TAG, "deleting clip: {}", clip.getPath());
            try {
                FileUtilsCompat.forceDelete(new File(clip.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before the views are bound, because it creates the clip that extractMetadata and
     * showClipInfo read. If an argument is missing, the duration is 0 and the name and path are
     * empty.
     */
    private void loadArguments() {
        clip = new MediaInfo();

        Bundle args = getArguments();
        if (args != null) {
            clip.setLength(args.getLong("duration", 0));
            clip.setName(args.getString("recordName", ""));
            clip.setPath(args.getString("path", ""));
            Object object = Parcels.unwrap(args.getParcelable("entity"));
            // Only an EntityVO yields an entity, and only its object id is copied into the new
            // Binder2.
            if (object instanceof EntityVO) {
                entity = new Binder2();
                entity.setObjectId(((EntityVO) object).getObjectId());
            }

            object = Parcels.unwrap(args.getParcelable("folder"));
            if (object != null && object instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) object).toBinderFolder();
            }
        }

        if (entity != null) {
            presenter = new ClipPresenterImpl();
            presenter.setData(entity);
            // The chat controller is looked up here by the user board's board id, while the
            // presenter looks it up by binder id.
            chatController =
                    (ChatControllerImpl) ActionListenerManager.getInstance().getObject(entity.getUserBoard().getBoardId(), "ChatController");
            if (chatController != null)
                chatConfig = chatController.getChatConfig();
        }
    }

    private void prepareClip() {
        // Metadata must be extracted first, because showClipInfo reads the thumbnail path and
        // length it sets.
        extractMetadata(clip);
        showClipInfo();
    }

    private void showClipInfo() {
        // Skips the update once the fragment is detached, so views are not touched after that
        // point.
        if (clip == null || super.isDetached())
            return;

        thumbnailView.setImageDrawable(Drawable.createFromPath(clip.getThumbnailPath()));

        String displaySize = null;
        if (!TextUtils.isEmpty(clip.getPath())) {
            File file = new File(clip.getPath());
            if (file != null && file.exists())
                displaySize = FileUtilsCompat.byteCountToDisplaySize(FileUtilsCompat.sizeOf(file));
        }

        // The info line reads as the formatDuration text, " | ", then the display size, with "0"
        // in place of the size when the file is gone.
        displaySize = TextUtils.isEmpty(displaySize) ? "0" : displaySize;
        infoView.setText(String.format("%s | %s", UiUtils.formatDuration(clip.getLength()), displaySize));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Playback passes a URI built by FilePathUtils for the clip file to viewFile; an empty
        // path does nothing.
        if (id == R.id.image_play) {
            if (!TextUtils.isEmpty(clip.getPath())) {
                DimenUtil.viewFile(AppContext.getContext(), FilePathUtils.getFileUri(AppContext.getContext(), new File(clip.getPath())));
            }
        } else if (id == R.id.clip_discard_button) {
            deleteClip();
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before the view exists, so the presenter is ready when onViewCreated
        // attaches it.
        loadArguments();

        String message = null;
        if (super.getArguments() != null) {
            message = super.getArguments().getString("message");
        }

        // An optional message argument is shown in an alert, with this fragment as the OK button
        // listener.
        if (message != null && !message.isEmpty()) {
            CommonDialog.AlertDialogBuilder cmBuilder = new CommonDialog.AlertDialogBuilder(getHostActivity());
            cmBuilder.setMessage(message);
            cmBuilder.setPositiveButton(R.string.OK, this);
            super.showDialog(cmBuilder.create(), "dialog_message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is also kept in mRootView from the base class.
        return mRootView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
    }

    @Override
    public void onDestroy() {
        // Presenter cleanup runs on destroy, after onDestroyView has already detached the view.
        super.onDestroy();

        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching before super keeps late presenter callbacks from reaching views that are being
        // torn down.
        if (presenter != null) {
            presenter.detachView();
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_clip_preview);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);

        // setup info
        infoView = (TextView) view.findViewById(R.id.tv_info);

        // play
        View play = view.findViewById(R.id.image_play);
        play.setOnClickListener(this);

        // share button
        shareButton = (Button) view.findViewById(R.id.clip_share_button);
        shareButton.setOnClickListener(this);

        // discard button
        discardButton = (Button) view.findViewById(R.id.clip_discard_button);
        discardButton.setOnClickListener(this);

        // load the clip
        prepareClip();

        if (presenter != null)
            presenter.attachView(this);
    }

    @Override
    public void onClipShared(BinderFile file) {
        // The presenter calls dismiss right after this, so the page view is opened from a host
        // that is about to close.
        if (entity != null && file != null) {
            BinderNavigator.navigateToPageView2(getHostActivity(), entity, file, true);
        }
    }

    @Override
    public boolean handleBackPress() {
        // Back discards the recorded clip just like the discard button, then returns false.
        deleteClip();
        return false;
    }

    @Override
    public void showError(int errorCode, String message) {
        UiUtils.showFileErrorDialog(getContext(), errorCode, message);
    }

    @Override
    public void dismiss() {
        // Closes the whole host activity, not only this fragment.
        DimenUtil.closeActivity(getHostActivity());
    }
}
