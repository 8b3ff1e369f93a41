/*
 * Classifies boards by their flags, social type and tags, and looks a board up on the server by
 * id. canApplyDefaultNotificationSettings runs a fixed chain of exclusions, using
 * isGenericChannelBoard and isQuickLinkBoard for the tag checks, and only a board that passes all
 * of them qualifies. queryWithBinderId checks its input, builds a query request aimed at the SDK's
 * server URL, and reports through the callback. It passes either a minimal UserBinder holding the
 * returned id or the response's error code and message.
 */
package app.board.helpers;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.binder.model.KeyValue;
import app.callback.Callback;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import meeting.sdk.BinderSdk;

import java.util.List;
import java.util.UUID;

public class BoardSettingsUtils {
    /**
     * Returns false for null and at the first matching exclusion, checked in this order: isMeet,
     * isAcd, isSr, a generic channel or quick link tag, then a non-zero social type. The null
     * check must stay first because the tag helpers call binder.getTags() without guarding against
     * null.
     */
    public static boolean canApplyDefaultNotificationSettings(UserBinder binder) {
        if (binder == null) return false;

        if (binder.isMeet()) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore meet board");
            return false;
        }

        if (binder.isAcd()) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore ACD board");
            return false;
        }

        if (binder.isSr()) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore SR board");
            return false;
        }

        if (isGenericChannelBoard(binder) || isQuickLinkBoard(binder)) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore subscription board");
            return false;
        }

        // Social type 0 is the only value that lets a board through; any other value, positive or
        // negative, excludes it.
        if (binder.getSocialType() != 0) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore social board");
            return false;
        }

        return true;
    }

    /**
     * True when any tag is named exactly API_Is_Generic_Channel and has the value exactly "1"; a
     * value of "true" does not count. Null tags and a null list give false, and the scan goes on
     * to later duplicates when an earlier one does not match.
     */
    public static boolean isGenericChannelBoard(UserBinder binder) {
        List<KeyValue> tags = binder.getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_Is_Generic_Channel".equals(tag.getName())) {
                    if ("1".equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same scan as isGenericChannelBoard, but for the tag name API_IS_QUICK_LINK and accepting
     * both "true" and "1". So ("API_IS_QUICK_LINK", "true") yields true, while
     * ("API_Is_Generic_Channel", "true") would not.
     */
    public static boolean isQuickLinkBoard(UserBinder binder) {
        List<KeyValue> tags = binder.getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_IS_QUICK_LINK".equals(tag.getName())) {
                    if ("true".equals(tag.getValue()) || "1".equals(tag.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports through the callback on every path: 400 for a null or empty id, 500 when no SDK
     * instance is available, otherwise the server result. A null callback is tolerated throughout.
     */
    public static void queryWithBinderId(String binderId, Callback<UserBinder> callback) {
        if (TextUtils.isEmpty(binderId)) {
            Log.w("CoreSdkUtils", "queryWithBinderId(), invalid binder id!");
            if (callback != null) {
                callback.onError(400, "invalid binder id");
            }
            return;
        }

        BinderSdk coreSdk = LoggerProvider.getInstance();
        if (coreSdk == null)  {
            Log.w("CoreSdkUtils", "queryWithBinderId(), invalid core sdk!");
            if (callback != null) {
                callback.onError(500, "invalid core sdk");
            }
            return;
        }

        ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
        req.setRequestId(UUID.randomUUID().toString());

        // The server URL is read once and captured, so the same value becomes the request target
        // and later the result's object id.
        final String svrUrl = coreSdk.getServerUrl();
        req.setTarget(svrUrl);
        req.addParam("id", binderId);
        Log.d("CoreSdkUtils", "queryWithBinderId(), req={}", req);

        coreSdk.createBinder(req, (res, r) -> {
            Log.d("CoreSdkUtils", "queryWithBinderId(), requestId={} response={}", r, res);
            if (res.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                // A successful response without data, or without a non-empty id, still completes
                // with a null binder, so callers must handle null on success.
                UserBinder binder = null;
                ResponseData data = res.getData();
                if (data != null) {
                    String id = data.getString("id");
                    if (!TextUtils.isEmpty(id)) {
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(svrUrl);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(binder);
                }
            } else if (callback != null) {
                callback.onError(res.getErrorCode(), res.getErrorMessage());
            }
        });
    }
}
