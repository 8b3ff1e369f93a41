package app.util;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.callback.Callback;
import app.callback.Member;

/**
 * Reports user activities (files downloaded, scanned or shared, to-dos created, copied or
 * forwarded, transactions acted on, sessions expired) to the server through Member, which sends
 * them as POST_USER_ACTIVITY requests.
 */
public class PostActivityUtil {

    private static final String TAG = "PostActivityUtil";

    /**
     * File types recorded with setFileType, by file id; used as detail when the file is reported.
     */
    private static final Map<String, String> sFileTypes = new HashMap<>();

    private static void post(String actionGroupId, String actionTypeId, String binderId, String detail) {
        new Member().inviteUser(null, actionGroupId, actionTypeId, null, binderId, detail, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "posted {}", actionTypeId);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "post {} failed: {} {}", actionTypeId, errorCode, message);
            }
        });
    }

    private static String fileDetail(EntityBase file, String fallback) {
        String type = file == null ? null : sFileTypes.get(file.getId());
        return type != null ? type : fallback;
    }

    public static void setFileType(EntityBase file, String type) {
        if (file != null && file.getId() != null) {
            sFileTypes.put(file.getId(), type);
        }
    }

    public static void postFileDownloadedLog(EntityBase file) {
        if (file != null) {
            post("FILE", "FILE_DOWNLOADED", file.getObjectId(), fileDetail(file, file.getId()));
        }
    }

    public static void recordDownload(EntityBase file) {
        postFileDownloadedLog(file);
    }

    public static void trackShare(EntityBase file) {
        if (file != null) {
            post("FILE", "FILE_SHARED", file.getObjectId(), fileDetail(file, file.getId()));
        }
    }

    public static void postFileScannedLog(EntityBase file, String type) {
        if (file != null) {
            setFileType(file, type);
            post("FILE", "FILE_SCANNED", file.getObjectId(), type);
        }
    }

    public static void postClipActivityLog(EntityBase file, String mimeType) {
        if (file != null) {
            post("FILE", "CLIP_CREATED", file.getObjectId(), mimeType);
        }
    }

    public static void postTodoCreatedLog(EntityBase binder, EntityBase todo) {
        if (binder != null && todo != null) {
            post("TO_DO", "TO_DO_CREATED", binder.getObjectId(), todo.getId());
        }
    }

    public static void postTodoCopiedLog(EntityBase fromBinder, EntityBase toBinder, EntityBase todo) {
        if (toBinder != null && todo != null) {
            post("TO_DO", "TO_DO_COPIED", toBinder.getObjectId(), fromBinder == null ? todo.getId() : fromBinder.getObjectId());
        }
    }

    public static void postTodoForwardedLog(EntityBase fromBinder, EntityBase toBinder, EntityBase todo) {
        if (toBinder != null && todo != null) {
            post("TO_DO", "TO_DO_FORWARDED", toBinder.getObjectId(), fromBinder == null ? todo.getId() : fromBinder.getObjectId());
        }
    }

    public static void postTransactionActedLog(EntityBase transaction) {
        if (transaction != null) {
            post("TRANSACTION", "TRANSACTION_ACTED", transaction.getObjectId(), transaction.getId());
        }
    }

    public static void postSessionExpiredLog() {
        post("SESSION", "SESSION_EXPIRED", null, null);
    }

    public static void postSessionExpiredForBoardLog(String userId) {
        post("SESSION", "SESSION_EXPIRED", null, userId);
    }
}
