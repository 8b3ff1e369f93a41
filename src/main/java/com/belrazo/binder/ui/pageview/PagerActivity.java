/*
 * Builds the launch Intents for a file and page viewer screen, and hosts the single page-view
 * fragment that acts on those Intents. Each static factory packs the binder id, a small value
 * object holding just the object id and item id of the chosen file or page (wrapped with Parcels),
 * and mode flags such as annotation, recording, whiteboard, comment, web-doc editing or signing.
 * onCreate hands all Intent extras to the fragment as its arguments, or finds the restored
 * fragment after recreation. onResume and onNewIntent then call handleIntentExtras, which turns
 * one-shot flags into fragment calls and removes each flag it acts on so it does not fire again. A
 * local broadcast receiver, registered in onCreate and unregistered in onDestroy, closes the
 * screen on request.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import util.StringUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.util.FragmentUtils;

/**
 * File Pager Activity
 */
public class PagerActivity extends BaseActivity2 {

    /**
     * Log tag shared by the static factories and the close receiver.
     */
    private static final String TAG = PagerActivity.class.getSimpleName();

    /**
     * The hosted fragment, set in onCreate either as a new PageViewFragment or as the one restored
     * into R.id.layout_content_container; handleIntentExtras and onBackPressed cast it to
     * PageViewFragment before calling it.
     */
    private BasePageViewFragment pageFragment;

    /**
     * Returns null and logs a warning when binder, flow or attachment is missing, so callers must
     * check the result before starting it. An attachment that is neither a BinderFile nor a
     * BinderPage passes the checks but yields no "entity" extra. The transaction is copied into a
     * BinderTransactionVO under "transaction", and all six booleans are always written, so the
     * receiver never falls back to its defaults for them.
     */
    public static Intent getTransactionStartIntent(@NonNull Context context, Binder2 binder, BinderTransaction flow, EntityBase mAttachment, MandatoryReadAttachmentVO mandatoryVO, boolean just_show_this_file, boolean isViewOnly, boolean isTC,
                                                   boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (flow == null) {
            Log.w(TAG, "getStartIntent: no flow object!");
            return null;
        }
        if (mAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        // Every factory here resolves its target class through this same call, so a change of
        // target has to be made in each of them.
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        // Only the two ids travel; handleIntentExtras later rebuilds a bare BinderPage or
        // BinderFile from them rather than receiving the full entity.
        if (mAttachment instanceof BinderFile) {
            BinderFileVO file = new BinderFileVO();
            file.setObjectId(mAttachment.getObjectId());
            file.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (mAttachment instanceof BinderPage) {
            BinderPageVO page = new BinderPageVO();
            page.setObjectId(mAttachment.getObjectId());
            page.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }

        BinderTransactionVO transactionVO = new BinderTransactionVO();
        transactionVO.copyFrom(flow);
        intent.putExtra("transaction", Parcels.wrap(transactionVO));
        intent.putExtra("extra_just_show_this_file", just_show_this_file);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTC);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        // Passed to putExtra directly rather than through Parcels.wrap, so whoever reads this key
        // must fetch it without unwrapping.
        if (mandatoryVO != null) {
            intent.putExtra("MandatoryReadAttachmentVO.KEY", mandatoryVO);
        }

        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK,
        // because no existing task is attached to that context; every factory applies the same
        // rule.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Delegates with a feed sequence of -1 and no destination board. The fragment therefore gets
     * -1 under "file_page_feed_sequence", which is also the default handleIntentExtras uses when
     * that key is absent.
     */
    public static Intent getBasicIntent(@NonNull Context context, Binder2 binder, EntityBase mAttachment) {
        return getFeedIntent(context, binder, mAttachment, -1L, null);
    }

    /**
     * Unlike the null-returning factories, this one throws IllegalArgumentException on a null
     * binder. The attachment is optional. The parameter named binderId is stored as
     * "file_page_feed_sequence", and that value is what handleIntentExtras later passes to
     * setBinderId. showInFolder is stored under "extra_just_show_this_file".
     */
    public static Intent getBinderFolderIntent(@NonNull Context context, Binder2 binder, EntityBase attachment, long binderId,
                                               String dstBoardId, boolean showInFolder, BinderFolderVO folderVO) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        intent.putExtra("file_page_feed_sequence", binderId);
        // An empty dstBoardId leaves the key out entirely instead of storing an empty value.
        if (!StringUtils.isEmpty(dstBoardId)) {
            intent.putExtra("extra_args_content_library_dst_binder_id", dstBoardId);
        }
        if (folderVO != null) {
            // This key differs from the "folder" key used by getClipIntent and getCommentIntent,
            // so a reader must know which factory produced the Intent.
            intent.putExtra("BinderFolderVO", Parcels.wrap(folderVO));
        }
        intent.putExtra("extra_just_show_this_file", showInFolder);

        if (attachment != null) {
            if (attachment instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(attachment.getObjectId());
                file.setItemId(attachment.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (attachment instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(attachment.getObjectId());
                page.setItemId(attachment.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Same as getBinderFolderIntent with showInFolder false and no folder value object.
     */
    public static Intent getFeedIntent(@NonNull Context context, Binder2 binder, EntityBase attachment, long binderId,
                                       String dstBoardId) {
        return getBinderFolderIntent(context, binder, attachment, binderId, dstBoardId, false, null);
    }

    /**
     * Returns null and logs a warning when binder or attachment is missing. It carries only the
     * entity and three flags, with none of the transaction, show-more or T&C extras.
     */
    public static Intent getFileViewIntent(@NonNull Context context, Binder2 binder, EntityBase mAttachment, boolean just_show_this_file, boolean isViewOnly, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (mAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment instanceof BinderFile) {
            EntityVO file = new BinderFileVO();
            file.setObjectId(mAttachment.getObjectId());
            file.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (mAttachment instanceof BinderPage) {
            EntityVO page = new BinderPageVO();
            page.setObjectId(mAttachment.getObjectId());
            page.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }
        intent.putExtra("extra_just_show_this_file", just_show_this_file);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Returns null and logs a warning when binder, signature file or attachment is missing. The
     * signature file is copied into a BinderFileVO under "signatureFile". The attachment goes
     * under "entity" and no SignMode flag is set, so none of the signing branches in
     * handleIntentExtras fire for this Intent, since those read "entity_file" or "entity_page".
     */
    public static Intent getSignatureIntent(@NonNull Context context, Binder2 binder, SignatureFile signatureFile, EntityBase mAttachment, boolean just_show_this_file, boolean isViewOnly, boolean isTC,
                                            boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (signatureFile == null) {
            Log.w(TAG, "getStartIntent: no signatureFile object!");
            return null;
        }
        if (mAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment instanceof BinderFile) {
            EntityVO file = new BinderFileVO();
            file.setObjectId(mAttachment.getObjectId());
            file.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (mAttachment instanceof BinderPage) {
            EntityVO page = new BinderPageVO();
            page.setObjectId(mAttachment.getObjectId());
            page.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }

        BinderFileVO signFileVO = new BinderFileVO();
        signFileVO.copyFrom(signatureFile);
        intent.putExtra("signatureFile", Parcels.wrap(signFileVO));
        intent.putExtra("extra_just_show_this_file", just_show_this_file);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTC);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getTodoIntent(@NonNull Context context, Binder2 binder, TaskEntity todoEntity, EntityBase mAttachment, boolean just_show_this_file, boolean isViewOnly, boolean isTC,
                                       boolean isFromTransactionOverview, boolean isShowMoreButton, boolean canDoPositionComments) {
        if (binder == null) {
            Log.w(TAG, "getStartIntent: no binder object!");
            return null;
        }
        if (todoEntity == null) {
            Log.w(TAG, "getStartIntent: no todo object!");
            return null;
        }
        if (mAttachment == null) {
            Log.w(TAG, "getStartIntent: no opened attachment!");
            return null;
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment instanceof BinderFile) {
            EntityVO file = new BinderFileVO();
            file.setObjectId(mAttachment.getObjectId());
            file.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (mAttachment instanceof BinderPage) {
            EntityVO page = new BinderPageVO();
            page.setObjectId(mAttachment.getObjectId());
            page.setItemId(mAttachment.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }

        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(todoEntity);
        intent.putExtra("todo", Parcels.wrap(todoVO));
        intent.putExtra("extra_just_show_this_file", just_show_this_file);
        intent.putExtra("extra_is_view_only", isViewOnly);
        intent.putExtra("extra_is_show_more_button", isShowMoreButton);
        intent.putExtra("extra_is_transaction_tc", isTC);
        intent.putExtra("extra_is_from_transaction_overview", isFromTransactionOverview);
        intent.putExtra("extra_can_do_position_comments", canDoPositionComments);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Throws on a null binder, and the attachment may be null. "autoEnableAnno" is always true
     * here; handleIntentExtras turns it into a single switchToAnnotationTray(true) call and then
     * removes it. callerIsApp is stored under "caller_annotation_sdk".
     */
    public static Intent getAnnotationIntent(@NonNull Context context, Binder2 binder, EntityBase mAttachment, boolean callerIsApp) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment != null) {
            if (mAttachment instanceof BinderFile) {
                EntityVO file = new BinderFileVO();
                file.setObjectId(mAttachment.getObjectId());
                file.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (mAttachment instanceof BinderPage) {
                EntityVO page = new BinderPageVO();
                page.setObjectId(mAttachment.getObjectId());
                page.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        intent.putExtra("autoEnableAnno", true);
        intent.putExtra("caller_annotation_sdk", callerIsApp);

        // The launch animation is suppressed only when callerIsApp is true.
        if (callerIsApp) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Throws on a null binder, and the attachment may be null.
     */
    public static Intent getRecordingIntent(@NonNull Context context, Binder2 binder, EntityBase mAttachment) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment != null) {
            if (mAttachment instanceof BinderFile) {
                EntityVO file = new BinderFileVO();
                file.setObjectId(mAttachment.getObjectId());
                file.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (mAttachment instanceof BinderPage) {
                EntityVO page = new BinderPageVO();
                page.setObjectId(mAttachment.getObjectId());
                page.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        // handleIntentExtras never reads this key; it reaches the fragment only through the
        // arguments bundle that onCreate builds from the Intent extras.
        intent.putExtra("startRecording", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }


    /**
     * Takes a UserBinder and stores its getBoardId() under "binderId", where the other factories
     * use a Binder2 object id. No attachment is added, only the clip flag and an optional folder
     * copied into a BinderFolderVO.
     */
    public static Intent getClipIntent(Context context, UserBinder binder, BinderFolder folder) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getBoardId());
        intent.putExtra("binder-clip", true);

        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVO));
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Throws on a null binder. A null attachment fails both instanceof tests, so the Intent simply
     * has no "entity".
     */
    public static Intent getCommentIntent(@NonNull Context context, Binder2 binder, BinderFolder folder, EntityBase attachment, Bundle extras) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            intent.putExtra("folder", Parcels.wrap(folderVO));
        }

        if (attachment instanceof BinderFile) {
            EntityVO file = new BinderFileVO();
            file.setObjectId(attachment.getObjectId());
            file.setItemId(attachment.getId());
            intent.putExtra("entity", Parcels.wrap(file));
        } else if (attachment instanceof BinderPage) {
            EntityVO page = new BinderPageVO();
            page.setObjectId(attachment.getObjectId());
            page.setItemId(attachment.getId());
            intent.putExtra("entity", Parcels.wrap(page));
        }

        intent.putExtra("autoEnableComment", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // putExtras runs last and overwrites keys already set. For example, an extras bundle
        // holding "autoEnableComment" = false cancels the true written above.
        if(extras!=null){
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Throws on a null binder, and the attachment may be null.
     */
    public static Intent getWhiteBoardIntent(@NonNull Context context, Binder2 binder, EntityBase mAttachment) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment != null) {
            if (mAttachment instanceof BinderFile) {
                EntityVO file = new BinderFileVO();
                file.setObjectId(mAttachment.getObjectId());
                file.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (mAttachment instanceof BinderPage) {
                EntityVO page = new BinderPageVO();
                page.setObjectId(mAttachment.getObjectId());
                page.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        // handleIntentExtras tests only whether this key is present, not its value, and then calls
        // showWhiteboardAnnotationTray.
        intent.putExtra("createTempWhiteBoard", true);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Throws on a null binder, and the attachment may be null.
     */
    public static Intent getWebDocEditIntent(@NonNull Context context, Binder2 binder, EntityBase mAttachment, boolean autoEdit) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (mAttachment != null) {
            if (mAttachment instanceof BinderFile) {
                BinderFileVO file = new BinderFileVO();
                file.setObjectId(mAttachment.getObjectId());
                file.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(file));
            } else if (mAttachment instanceof BinderPage) {
                BinderPageVO page = new BinderPageVO();
                page.setObjectId(mAttachment.getObjectId());
                page.setItemId(mAttachment.getId());
                intent.putExtra("entity", Parcels.wrap(page));
            }
        }
        // handleIntentExtras checks only whether "autoEditWebDoc" is present, so writing false
        // would still start editing. For that reason the key is added only when autoEdit is true.
        if (autoEdit) {
            intent.putExtra("autoEditWebDoc", true);
        }

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Delegates with feedId -1, the same default that handleIntentExtras uses for a missing feed
     * sequence.
     */
    public static Intent getSignIntent(@NonNull Context context, Binder2 binder, EntityBase attachment, SignMode mySignMode, boolean callerIsApp, boolean autoEnableComment, Bundle extras) {
        return buildSignIntent(context, binder, attachment, mySignMode, callerIsApp, autoEnableComment, extras, -1);
    }

    /**
     * Throws on a null binder. The attachment goes under "entity_file" or "entity_page" rather
     * than "entity", and those are the keys the signing branches of handleIntentExtras read.
     * feedId is stored under "file_page_feed_sequence". Caller extras are merged last and override
     * any key set earlier.
     */
    public static Intent buildSignIntent(@NonNull Context context, Binder2 binder, EntityBase attachment, SignMode mySignMode, boolean callerIsApp, boolean autoEnableComment, Bundle extras, long feedId) {
        if (binder == null) {
            throw new IllegalArgumentException("<binder> must not be null!");
        }
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(7));
        intent.putExtra("binderId", binder.getObjectId());
        if (attachment != null) {
            if (attachment instanceof BinderFile) {
                EntityVO file = new BinderFileVO();
                file.setObjectId(attachment.getObjectId());
                file.setItemId(attachment.getId());
                intent.putExtra("entity_file", Parcels.wrap(file));
            } else if (attachment instanceof BinderPage) {
                EntityVO page = new BinderPageVO();
                page.setObjectId(attachment.getObjectId());
                page.setItemId(attachment.getId());
                intent.putExtra("entity_page", Parcels.wrap(page));
            }
        }
        // Each mode sets one flag: PREPARING sets continue_prep_sign, SIGN sets my_turn_to_sign
        // and VIEW sets view_sign_file; a null mode sets none. Only the SIGN handler also accepts
        // a page; PREPARING and VIEW act only when "entity_file" is present.
        if (mySignMode == SignMode.PREPARING) {
            intent.putExtra("continue_prep_sign", true);
        } else if (mySignMode == SignMode.SIGN) {
            intent.putExtra("my_turn_to_sign", true);
        } else if (mySignMode == SignMode.VIEW) {
            intent.putExtra("view_sign_file", true);
        }

        intent.putExtra("caller_annotation_sdk", callerIsApp);
        if (callerIsApp) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        intent.putExtra("file_page_feed_sequence", feedId);
        intent.putExtra("autoEnableComment", autoEnableComment);

        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if(extras!=null){
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * Runs on every onResume and on each onNewIntent that is not relaunched, so each one-shot key
     * is removed once handled; otherwise a later resume would, for example, reopen the annotation
     * tray. Because onNewIntent calls setIntent first, getIntent here returns the latest Intent.
     * The feed sequence is pushed to the fragment on every call, as -1 when absent.
     */
    private void handleIntentExtras() {
        Intent intent = super.getIntent();
        if (intent != null) {
            ((PageViewFragment) pageFragment).setBinderId(intent.getLongExtra("file_page_feed_sequence", -1L));
            // A refresh is run only when the flag is present and true. The flag is then removed,
            // so the opened page is selected once.
            if (intent.hasExtra("@pageview_refresh@")
                    && intent.getBooleanExtra("@pageview_refresh@", false)) {
                // "entity" holds either a page value object or a file value object; in both cases
                // a bare entity is rebuilt from the two ids alone.
                Object elementVO = Parcels.unwrap(intent.getParcelableExtra("entity"));
                BinderPage page = null;
                if (elementVO instanceof BinderPageVO) {
                    page = new BinderPage();
                    BinderPageVO pageVO = (BinderPageVO) elementVO;
                    page.setId(pageVO.getItemId());
                    page.setObjectId(pageVO.getObjectId());
                } else if (elementVO instanceof BinderFileVO) {
                    BinderFile file = new BinderFile();
                    BinderFileVO fileVO = (BinderFileVO) elementVO;
                    file.setId(fileVO.getItemId());
                    file.setObjectId(fileVO.getObjectId());
                    // For a file, the first page of the id-only BinderFile is used. If that
                    // returns null, the page != null check below skips the fragment call.
                    page = file.getFirstPage();
                }
                if (page != null) {
                    ((PageViewFragment) pageFragment).setBinderId(intent.getLongExtra("file_page_feed_sequence", -1L));
                    ((PageViewFragment) pageFragment).showFileRemoved(page);
                }
                // The key is removed only inside this branch, so a present but false flag stays in
                // the Intent; it is harmless because the branch requires true.
                intent.removeExtra("@pageview_refresh@");
            }
            // The key is removed before acting, so the whiteboard tray opens at most once per
            // Intent even if pageFragment is null at that moment.
            if (intent.hasExtra("createTempWhiteBoard")) {
                intent.removeExtra("createTempWhiteBoard");
                if (pageFragment != null) {
                    ((PageViewFragment) pageFragment).showWhiteboardAnnotationTray();
                }
            }
            // The key is removed whether its value is true or false; only true switches the
            // fragment to the annotation tray.
            if (intent.hasExtra("autoEnableAnno")) {
                boolean autoEnableAnno = intent.getBooleanExtra("autoEnableAnno", false);
                intent.removeExtra("autoEnableAnno");
                if (autoEnableAnno) {
                    if (pageFragment != null) {
                        ((PageViewFragment) pageFragment).switchToAnnotationTray(true);
                    }
                }
            }
            // A file takes precedence: when both "entity_file" and "entity_page" are present, only
            // startSignature on the file runs, and startMySign on the page is used only when no
            // file key exists.
            if (intent.hasExtra("my_turn_to_sign")) {
                boolean my_turn_to_sign = intent.getBooleanExtra("my_turn_to_sign", false);
                intent.removeExtra("my_turn_to_sign");
                if (my_turn_to_sign && pageFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO attachment = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageFragment).startSignature(attachment.toSignatureFile());
                    } else if (intent.hasExtra("entity_page")) {
                        BinderPageVO attachment = (BinderPageVO) Parcels.unwrap(intent.getParcelableExtra("entity_page"));
                        ((PageViewFragment) pageFragment).startMySign(attachment.toBinderPage());
                    }
                }
                intent.removeExtra("my_turn_to_sign");
            }
            // Only a file can continue preparation; an "entity_page" alone is ignored, but the
            // flag is still removed.
            if (intent.hasExtra("continue_prep_sign")) {
                boolean continue_prep_sign = intent.getBooleanExtra("continue_prep_sign", false);
                if (continue_prep_sign && pageFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO nonSignFile = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageFragment).showSignature(nonSignFile.toSignatureFile());
                    }
                }
                intent.removeExtra("continue_prep_sign");
            }

            // The signed file opens in its send view. As with the other signing flags, a false
            // value or a missing file still removes the key.
            if (intent.hasExtra("view_sign_file")) {
                boolean viewSignFile = intent.getBooleanExtra("view_sign_file", false);
                if (viewSignFile && pageFragment != null) {
                    if (intent.hasExtra("entity_file")) {
                        BinderFileVO file = (BinderFileVO) Parcels.unwrap(intent.getParcelableExtra("entity_file"));
                        ((PageViewFragment) pageFragment).showSignatureSend(file.toSignatureFile());
                    }
                }
                intent.removeExtra("view_sign_file");
            }

            // The key is removed before the entity is examined, so a missing or unusable entity
            // cancels the edit request instead of retrying it on the next resume.
            if (intent.hasExtra("autoEditWebDoc")) {
                intent.removeExtra("autoEditWebDoc");
                BinderPage attachment = null;
                if (intent.hasExtra("entity")) {
                    // The "entity" extra holds a BinderPageVO, or a BinderFileVO that maps to its first page.
                    Object entityVO = Parcels.unwrap(intent.getParcelableExtra("entity"));
                    if (entityVO instanceof BinderPageVO) {
                        attachment = ((BinderPageVO) entityVO).toBinderPage();
                    } else if (entityVO instanceof BinderFileVO) {
                        BinderFile file = new BinderFile();
                        file.setId(((BinderFileVO) entityVO).getItemId());
                        file.setObjectId(((BinderFileVO) entityVO).getObjectId());
                        attachment = file.getFirstPage();
                    }
                }
                if (attachment != null) {
                    ((PageViewFragment) pageFragment).startEditWebDoc(attachment);
                }
            }
        }
    }

    /**
     * The mention container is hidden on every press. A visible comment layer makes the press show
     * the no-permission view and stop there. Fullscreen mode or audio playback swallow the press.
     * If pageFragment is null, super is never called and the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (pageFragment != null) {
            ((PageViewFragment) pageFragment).hideMentionContainer();
            if (((PageViewFragment) pageFragment).isCommentLayerVisible()) {
                ((PageViewFragment) pageFragment).showNoPermission();
                return;
            }

            if (pageFragment.isFullscreen()) {
                return;
            }
            if (((PageViewFragment) pageFragment).isAudioPlaying()) {
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    /**
     * The close receiver is registered before the fragment is set up. On a first start, a new
     * PageViewFragment is added under the tag "PageView" with all Intent extras as its arguments.
     * After recreation, the fragment manager has already restored the fragment, so it is looked up
     * by container id instead of adding a second copy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_page_detail);

        IntentFilter intentFilter = new IntentFilter("action_close_page_from_content_library");
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, intentFilter);

        if (savedInstanceState == null) {
            pageFragment = (BasePageViewFragment) Fragment.instantiate(this, PageViewFragment.class.getName());
            Intent intent = getIntent();
            Bundle args = intent != null ? intent.getExtras() : null;
            FragmentUtils.addFragmentToContent(getSupportFragmentManager(), pageFragment, args, "PageView");
        } else {
            pageFragment = (BasePageViewFragment) FragmentUtils.findFragmentById(getSupportFragmentManager(), R.id.layout_content_container);
        }
    }

    /**
     * Pairs with the registration in onCreate; without this, LocalBroadcastManager would keep the
     * receiver, and with it this activity, after destruction.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the new Intent, so handleIntentExtras reads and removes its
     * keys. An Intent carrying "flow" or "content_library" is restarted as a fresh activity and
     * this one finishes, so those Intents are processed from onCreate arguments instead. Since
     * onResume follows onNewIntent, handleIntentExtras runs twice for one Intent, and the key
     * removals keep the second run from repeating any action.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && (intent.hasExtra("flow") || intent.hasExtra("content_library"))) {
            startActivity(intent);
            finish();
        } else {
            handleIntentExtras();
        }
    }

    /**
     * On the first start this is the first call of handleIntentExtras, after onCreate has added
     * the fragment.
     */
    @Override
    protected void onResume() {
        super.onResume();
        handleIntentExtras();
    }


    /**
     * Finishes the screen when the matching local broadcast arrives. The action is checked again
     * inside onReceive even though the filter already limits delivery to it.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_close_page_from_content_library".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_CLOSE_PAGE_FROM_CONTENT_LIBRARY");
                finish();
            }
        }
    };

    /**
     * Chooses which single signing flag buildSignIntent writes, and with it which signing branch
     * of handleIntentExtras runs.
     */
    public enum SignMode {
        PREPARING,
        SIGN,
        VIEW
    }
}
