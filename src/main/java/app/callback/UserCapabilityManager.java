/*
 * Caches two sets of account limits, the current user's and a session owner's, each a
 * String-to-Long map filled by parseUserCaps from a GET_USER_CAP or GET_MEET_OWNER_USER_CAP
 * response. fetchFlows fills the user map; setFlowMarked either fetches the owner map or, when
 * forced, empties it, and deleteFlow is always the unforced fetch. getOffset answers lookups from
 * whichever map applies and falls back to the caller's default. One instance exists, created
 * through the nested holder on the first getInstance call.
 */
package app.callback;

import android.text.TextUtils;

import app.binder.client.LoggerProvider;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

public class UserCapabilityManager implements FlowActionRepository {
    private static final String TAG = "v3";

    /**
     * Every value is a Long: numeric limits as returned, booleans stored as 1L for true and 0L for
     * false.
     */
    private Map<String, Long> userCaps = new HashMap<>();          // 用户的权限
    private Map<String, Long> sessionCaps = new HashMap<>();       // Session Owner 的权限
    private BinderSdk apiClient = LoggerProvider.getInstance();

    /**
     * 请求 Session Owner 的权限；force 为 true 时直接使用用户的权限
     */
    @Override
    public void setFlowMarked(String sessionKey, boolean force,Callback<Void> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            // Returns before touching either map and without calling the callback, so a caller
            // waiting on it for an empty key gets no reply.
            return;
        }
        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", force);
        if (force) {
            // An empty session map makes getOffset read the user's own map. A later non-forced
            // session fetch fills it again without touching the user's map.
            sessionCaps.clear();
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            ApiRequest req = new ApiRequest("GET_MEET_OWNER_USER_CAP");
            req.setRequestId(UUID.randomUUID().toString());
            req.setServerUrl(apiClient.getServerUrl());
            req.addParam("session_key", sessionKey);
            Log.i(TAG, "fetchSessionOwnerCap(), req="+"{}", req);

            apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse resp, String errorMsg) {
                    // Fills only the session map; the user map stays as it was.
                    parseUserCaps(resp, sessionCaps, callback);
                }
            });
        }
    }

    @Override
    public long getOffset(int i, String id, long l) {
        Long caps;
        // Any i other than 1 prefers the session map, but only while it has entries. Example: i=2
        // after a forced setFlowMarked finds sessionCaps empty and reads userCaps; if
        // board_users_max is 50 there it returns 50, and an absent key returns l unchanged.
        if (i != 1 && !sessionCaps.isEmpty()) {
            caps = sessionCaps.get(id);
        } else {
            caps = userCaps.get(id);
        }
        return (caps == null ? l : caps);
    }

    /**
     * 请求当前用户的权限
     */
    @Override
    public void fetchFlows(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setServerUrl(apiClient.getServerUrl());
        Log.i(TAG, "fetchUserCap(), req="+"{}", req);

        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String errorMsg) {
                parseUserCaps(resp, userCaps, callback);
            }
        });
    }

    protected void parseUserCaps(ApiResponse resp, Map<String, Long> targetMap, Callback<Void> callback) {
        // Any status other than SUCCESS goes to onError with the response's code and message, and
        // the map is left untouched.
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            final ResponseData respData = resp.getData();
            if (respData != null) {
                final ResponseData capData = respData.getObject("user_cap");
                // A successful response without data or without a user_cap object still reaches
                // onCompleted, leaving the map as it was.
                if (capData != null) {
                    // Each put overwrites the earlier value without clearing the map first; the
                    // same eighteen keys are written every time, so a later fetch replaces every
                    // entry.
                    targetMap.put("board_history_max", capData.getLong("board_history_max"));
                    // Booleans become 1L or 0L to fit the Long map, so getOffset returns 1 for
                    // true and 0 for false.
                    targetMap.put("allow_meet_voip", capData.getBoolean("allow_meet_voip") ? 1L : 0L);
                    targetMap.put("allow_meet_telephony", capData.getBoolean("allow_meet_telephony") ? 1L : 0L);
                    targetMap.put("team_members_max", capData.getLong("team_members_max"));
                    targetMap.put("user_boards_max", capData.getLong("user_boards_max"));
                    targetMap.put("board_users_max", capData.getLong("board_users_max"));
                    targetMap.put("board_pages_max", capData.getLong("board_pages_max"));
                    targetMap.put("session_users_max", capData.getLong("session_users_max"));
                    targetMap.put("user_cloud_max", capData.getLong("user_cloud_max"));
                    targetMap.put("monthly_upload_max", capData.getLong("monthly_upload_max"));
                    targetMap.put("monthly_upload_current", capData.getLong("monthly_upload_current"));
                    targetMap.put("monthly_upload_time_left", capData.getLong("monthly_upload_time_left"));
                    targetMap.put("client_max_body_size", capData.getLong("client_max_body_size"));
                    targetMap.put("meet_duration_max", capData.getLong("meet_duration_max"));
                    targetMap.put("allow_meet_recording", capData.getBoolean("allow_meet_recording") ? 1L : 0L);
                    targetMap.put("user_agent_max", capData.getLong("user_agent_max"));
                    targetMap.put("require_domain_suffix", capData.getBoolean("require_domain_suffix") ? 1L : 0L);
                    targetMap.put("group_boards_max", capData.getLong("group_boards_max"));
                }
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    private static class SingletonHolder {
        /**
         * Class initialization of this holder creates the single instance the first time
         * getInstance reads it; the private constructor keeps other classes from making another.
         */
        public static final FlowActionRepository INSTANCE = new UserCapabilityManager();
    }

    private UserCapabilityManager() {
    }

    public static FlowActionRepository getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void deleteFlow(String sessionKey,Callback<Void> callback) {
        // Always the network path: passing false means the owner map is fetched, never cleared.
        setFlowMarked(sessionKey, false,callback);
    }

}
