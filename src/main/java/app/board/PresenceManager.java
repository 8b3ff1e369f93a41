/*
 * Tracks presence for the current account by combining a PresenceInteractor, which queries and
 * pushes presence data, with a BinderController tag that stores custom presence templates as a
 * JSON array. Presence pushes go through statusListener, which forwards the current user's own
 * entry to the self listeners and the whole batch to the update listeners; tag events for the
 * template key are parsed and passed to the template listeners. The online flag, set at
 * construction and by setNetworkOnline, decides whether questions about the current user are
 * answered locally with the fixed selfStatus. The constructor registers both service listeners and
 * destroy removes them and clears every listener set, so destroy is meant to be the last call.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import app.callback.BinderController;
import app.callback.Callback;
import app.callback.MxTag;
import app.callback.PresenceInteractor;
import app.callback.UserPresenceManager;

import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类提供用户离线状态查询和订阅能力.
 * <p>
 * 另外提供用户自定义的离线状态模板定制和订阅能力.
 *
 * @see PresenceTemplate
 */
public final class PresenceManager {

    private static final String TAG = "r";

    /**
     * Id used to recognise the current user's own entries in pushes and query results; read from
     * sdk.getServerUrl() once at construction.
     */
    private final String userId;
    /**
     * Starts from the SDK connection state and is then changed only by setNetworkOnline; every
     * query path reads it to decide whether the current user gets selfStatus instead of service
     * data.
     */
    private boolean online;
    /**
     * Built once in the constructor and never changed, so every offline answer for the current
     * user carries the same values, including zero timestamps and an empty title.
     */
    private final PresenceInteractor.PresenceData selfStatus;
    /**
     * ArraySet ignores duplicate registrations, here and in the two sets below, so a listener
     * added twice is notified once and a single remove call unregisters it.
     */
    private final Set<SelfPresenceListener> selfPresenceListeners = new ArraySet<>();
    private final Set<PresenceUpdateListener> presenceUpdateListeners = new ArraySet<>();
    private final Set<TemplatesListener> templateListeners = new ArraySet<>();
    private final PresenceInteractor.PresenceListener statusListener = new PresenceInteractor.PresenceListener() {
        @Override
        public void onPresenceUpdated(@NonNull List<PresenceInteractor.PresenceData> presenceStatuses) {
            for (PresenceInteractor.PresenceData st : presenceStatuses) {
                // Only the first entry matching the current user goes to self listeners; the break
                // stops there. Example: a batch of [me, alice] gives self listeners the "me"
                // entry, then gives update listeners both entries.
                if (st.userId.equals(userId)) {
                    Log.d(TAG, "Self presence status updated: " + st);
                    for (SelfPresenceListener l : selfPresenceListeners) {
                        l.onSelfPresenceChanged(st);
                    }
                    break;
                }
            }
            // Update listeners always get the full batch, the current user's entry included,
            // whether or not a self entry was found above.
            for (PresenceUpdateListener l : presenceUpdateListeners) {
                l.onPresenceChanged(presenceStatuses);
            }
        }
    };
    private final BinderController tagService;
    /**
     * Reacts only to the tag keyed MXPRESENCE_TEMPLATES; events for any other tag return early.
     */
    private final BinderController.TagListener tagListener = new BinderController.TagListener() {
        private void notifyTemplates(List<PresenceTemplate> templates) {
            for (TemplatesListener l : templateListeners) {
                l.onTemplatesChanged(templates);
            }
        }

        @Override
        public void onTagAdded(MxTag tag) {
            if (!PresenceManager.MXPRESENCE_TEMPLATES.equals(tag.getKey())) {
                return;
            }
            // Added and updated tags both re-parse the whole stored JSON, so listeners always
            // receive the complete list and never a delta.
            notifyTemplates(PresenceTemplate.parseTemplates(tag.getValue()));
        }

        @Override
        public void onTagUpdated(MxTag tag) {
            if (!PresenceManager.MXPRESENCE_TEMPLATES.equals(tag.getKey())) {
                return;
            }
            notifyTemplates(PresenceTemplate.parseTemplates(tag.getValue()));
        }

        @Override
        public void onTagRemoved(MxTag tag) {
            if (!PresenceManager.MXPRESENCE_TEMPLATES.equals(tag.getKey())) {
                return;
            }
            // Removal is reported as an empty list, the same result getTemplates gives when no
            // template tag exists.
            notifyTemplates(Collections.emptyList());
        }
    };

    private static final String MXPRESENCE_TEMPLATES = "MXPRESENCE_TEMPLATES";
    private final PresenceInteractor presenceService;

    /**
     * Registers with both services at once, so events that arrive before any caller listener is
     * added reach empty sets and are dropped.
     */
    PresenceManager(BinderSdk sdk, BinderController tagService) {
        this.userId = sdk.getServerUrl();
        this.online = sdk.getConnectionState() == BinderSdk.ConnectionState.CONNECTED;
        // 断网时作为自己的状态返回
        this.selfStatus = new PresenceInteractor.PresenceData(userId,
                300,
                0L,
                0L,
                "",
                false,
                0L,
                false,
                0L,
                null);
        // The presence service is created and owned here, which is why destroy calls its cleanup;
        // tagService comes from the caller and only has the listener removed.
        this.presenceService = new UserPresenceManager(sdk);
        presenceService.addPresenceListener(statusListener);
        this.tagService = tagService;
        this.tagService.addTagListener(tagListener);
    }

    @Nullable
    private MxTag findTemplateTag() {
        List<MxTag> tags = tagService.getTags();
        for (MxTag tag : tags) {
            if (!MXPRESENCE_TEMPLATES.equals(tag.getKey())) {
                continue;
            }
            return tag;
        }
        return null;
    }

    /**
     * Undoes both constructor registrations and empties all three listener sets, so no caller
     * listener is reached through this instance afterwards.
     */
    void destroy() {
        presenceService.removePresenceListener(statusListener);
        presenceService.cleanup();
        this.tagService.removeTagListener(tagListener);
        selfPresenceListeners.clear();
        presenceUpdateListeners.clear();
        templateListeners.clear();
    }

    /**
     * Returns a new mutable list on each call, empty when there is no template tag or its value
     * fails to parse; editing it does not change the stored tag.
     */
    public List<PresenceTemplate> getTemplates() {
        List<PresenceTemplate> templates = new ArrayList<>();
        MxTag tag = findTemplateTag();
        if (tag != null) {
            templates.addAll(PresenceTemplate.parseTemplates(tag.getValue()));
        }
        return templates;
    }

    /**
     * Records the new state and, only if someone listens for self presence, pushes the current
     * user's status: a fresh query when back online, the fixed selfStatus when offline. With no
     * self listeners only the flag changes.
     */
    void setNetworkOnline(boolean online) {
        Log.d(TAG, "onNetworkStateUpdated: " + online);
        this.online = online;
        if (selfPresenceListeners.isEmpty()) {
            return;
        }
        if (online) {
            // 将自己的最新状态推送出去
            queryUserPresence(new com.belrazo.binder.model.entity.UserBase(userId, null), new Callback<PresenceInteractor.PresenceData>() {
                @Override
                public void onCompleted(PresenceInteractor.PresenceData status) {
                    for (SelfPresenceListener l : selfPresenceListeners) {
                        l.onSelfPresenceChanged(status);
                    }
                }

                @Override
                public void onError(int i, String s) {

                }
            });
        } else {
            // 将自己的离线状态推送出去
            for (SelfPresenceListener l : selfPresenceListeners) {
                l.onSelfPresenceChanged(selfStatus);
            }
        }
    }

    /**
     * 查询用户离线状态
     */
    public void queryUserPresence(@NonNull com.belrazo.binder.model.entity.UserBase user,
                                  final Callback<PresenceInteractor.PresenceData> callback) {
        // Stays null when the caller passes no callback; the query is still sent but no result is
        // delivered, and the offline shortcut below is skipped.
        Callback<List<PresenceInteractor.PresenceData>> queryCallback = null;
        if (callback != null) {
            // Offline questions about the current user are answered synchronously with selfStatus
            // and never reach the service; other users are still queried while offline.
            if (!online && TextUtils.equals(userId, user.getUserId())) {
                callback.onCompleted(selfStatus);
                return;
            }
            queryCallback = new Callback<List<PresenceInteractor.PresenceData>>() {
                @Override
                public void onCompleted(List<PresenceInteractor.PresenceData> state) {
                    // Only the first result is passed on. An empty list is just logged, and
                    // neither onCompleted nor onError is called.
                    if (state.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", user.getUserId());
                    } else {
                        Log.d(TAG, "User({}) presence status query result: {}", user.getUserId(), state.get(0));
                        callback.onCompleted(state.get(0));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            };
        }
        presenceService.queryPresence(Collections.singletonList(user.getUserId()), queryCallback);
    }

    /**
     * 批量查询用户离线状态, 并将结果写入对应的用户对象
     */
    public <T extends com.belrazo.binder.model.entity.UserBase> void queryPresenceForUsers(@NonNull List<T> users, final Callback<Void> callback) {
        Log.d(TAG, "query, users size = {}", users != null ? users.size() : 0);
        // Null users and users with empty ids are skipped. Duplicate ids collapse to the last
        // object in the list, so only that one is written. Example: [A(id1), B(id1)] updates B
        // only.
        final Map<String, T> usersById = new HashMap<>();
        for (T user : users) {
            if (user == null || TextUtils.isEmpty(user.getUserId())) {
                continue;
            }
            usersById.put(user.getUserId(), user);
        }
        // A HashMap key set is a view of the map, so the usersById.clear() in the callback also
        // empties this set.
        Set<String> keys = usersById.keySet();
        presenceService.queryPresence(keys, new Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceInteractor.PresenceData> states) {
                for (PresenceInteractor.PresenceData pd : states) {
                    // Results whose id was not requested find no user and are ignored.
                    com.belrazo.binder.model.entity.UserBase u = usersById.get(pd.userId);
                    if (u != null) {
                        // While offline, the current user's object gets selfStatus instead of the
                        // returned entry, which matches the offline answer of queryUserPresence.
                        if (!online && TextUtils.equals(userId, u.getUserId())) {
                            u.setPresenceStatus(selfStatus.status);
                            u.setOutOfOfficeStatus(selfStatus);
                        } else {
                            u.setPresenceStatus(pd.status);
                            u.setOutOfOfficeStatus(pd);
                        }
                    }
                }
                // Drops the references to the caller's objects once they are written; the
                // completion carries no data because the results live in those objects.
                usersById.clear();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * 批量查询用户离线状态
     *
     * @param users 待查询的用户
     */
    public <T extends com.belrazo.binder.model.entity.UserBase> void queryPresenceStatuses(@NonNull List<T> users,
                                                                                          final Callback<List<PresenceInteractor.PresenceData>> callback) {
        Log.d(TAG, "query, users size = {}", users != null ? users.size() : 0);
        // The map here only removes duplicate and empty ids. Results go straight to the callback,
        // with no offline substitution for the current user.
        final Map<String, T> usersById = new HashMap<>();
        for (T user : users) {
            if (user == null || TextUtils.isEmpty(user.getUserId())) {
                continue;
            }
            usersById.put(user.getUserId(), user);
        }
        Set<String> keys = usersById.keySet();
        presenceService.queryPresence(keys, new Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onCompleted(List<PresenceInteractor.PresenceData> states) {
                usersById.clear();
                // An empty result is only logged; the callback is not called in that case.
                if (states.isEmpty()) {
                    Log.w(TAG, "Users({}) presence status query result empty!", users);
                } else {
                    if (callback != null) {
                        callback.onCompleted(states);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }
            }
        });
    }

    /**
     * 提交自定义的离线模板，内部使用自定义标记进行实现
     *
     * @param templates 模板不能为null
     */
    public void updateTemplates(@NonNull List<PresenceTemplate> templates, Callback<Void> callback) {
        // Serialises the whole list and replaces the stored value, so passing a shorter list drops
        // the missing templates. An existing tag is updated in place; otherwise the value is
        // written under the template key through tagService.setPassword.
        MxTag tag = findTemplateTag();
        String content = PresenceTemplate.toJson(templates);
        if (tag != null) {
            tagService.updateTag(tag, content, callback);
        } else {
            tagService.setPassword(MXPRESENCE_TEMPLATES, content, callback);
        }
    }

    /**
     * 加载所有用户的离线状态
     */
    public void loadAllPresence(@Nullable Callback<List<PresenceInteractor.PresenceData>> callback) {
        presenceService.queryAllContacts(callback);
    }

    /**
     * 监听自定义的离线状态模板更新
     */
    public void addTemplatesListener(TemplatesListener l) {
        templateListeners.add(l);
    }

    /**
     * 订阅状态更新
     */
    public void addPresenceUpdateListener(PresenceUpdateListener l) {
        presenceUpdateListeners.add(l);
    }

    /**
     * 订阅自己的状态更新
     */
    public void addSelfPresenceListener(SelfPresenceListener l) {
        selfPresenceListeners.add(l);
    }

    /**
     * 恢复最新的状态
     */
    public void resetSelfPresence(Callback<Void> callback) {
        presenceService.updateOutOfOffice(0L, 0L, -1, "", "", callback);
    }

    /**
     * Passes the caller's values unchanged to updateOutOfOffice; resetSelfPresence makes the same
     * service call with fixed values: zero times, status -1 and empty texts.
     */
    public void updateSelfPresence(long start, long end, int status, String title, String description, Callback<Void> callback) {
        presenceService.updateOutOfOffice(start, end, status, title, description, callback);
    }

    /**
     * 取消状态模板更新订阅
     */
    public void removeTemplatesListener(TemplatesListener l) {
        templateListeners.remove(l);
    }

    /**
     * 取消订阅用户状态更新
     */
    public void removePresenceUpdateListener(PresenceUpdateListener l) {
        presenceUpdateListeners.remove(l);
    }

    /**
     * 取消订阅自己的状态更新
     */
    public void removeSelfPresenceListener(SelfPresenceListener l) {
        selfPresenceListeners.remove(l);
    }

    /**
     * Uses the service's updateStatus call, which takes a time zone but no start or end time,
     * unlike updateSelfPresence.
     */
    public void updateSelfStatus(int status, String title, String description, String timeZone, Callback<Void> callback) {
        presenceService.updateStatus(status, title, description, timeZone, callback);
    }

    /**
     * 自己的离线状态监听
     */
    public interface SelfPresenceListener {
        /**
         * 自己的离线状态更新
         */
        void onSelfPresenceChanged(PresenceInteractor.PresenceData ps);
    }

    /**
     * 用户的离线状态更新监听
     *
     * @see PresenceInteractor.PresenceData
     */
    public interface PresenceUpdateListener {
        /**
         * 用户的离线状态变化
         */
        void onPresenceChanged(@NonNull Collection<PresenceInteractor.PresenceData> ps);
    }

    /**
     * 用户自定义离线状态模板更新监听
     */
    public interface TemplatesListener {

        /**
         * 离线状态模板有更新
         *
         * @param tls 最新的模板
         */
        void onTemplatesChanged(List<PresenceTemplate> tls);
    }

    /**
     * 用户自定义的离线状态模板
     */
    public static final class PresenceTemplate {

        public final int status;
        public final String title;
        public final String description;

        public PresenceTemplate(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        /**
         * Entries without status or title are skipped, and a missing description becomes an empty
         * string. A JSON error stops parsing and returns the templates read so far, so bad input
         * gives an empty or partial list instead of an exception. Example:
         * [{"status":1,"title":"A"},{"title":"B"}] gives one template.
         */
        private static List<PresenceTemplate> parseTemplates(String input) {
            List<PresenceTemplate> templates = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(input);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    if (!json.has("status") || !json.has("title")) {
                        continue;
                    }
                    templates.add(new PresenceTemplate(json.getInt("status"), json.getString("title"), json.optString("description")));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return templates;
        }

        /**
         * Empty or null descriptions are left out, and parseTemplates reads them back as an empty
         * string, so a null description comes back as "" after a round trip.
         */
        private static String toJson(List<PresenceTemplate> tls) {
            JSONArray array = new JSONArray();
            try {
                for (PresenceTemplate t : tls) {
                    JSONObject object = new JSONObject();
                    object.put("status", t.status);
                    object.put("title", t.title);
                    if (!TextUtils.isEmpty(t.description)) {
                        object.put("description", t.description);
                    }
                    array.put(object);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return array.toString();
        }

        /**
         * Compares all three fields, matching hashCode below, so a parsed template equals the one
         * it was serialised from when its description was non-null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PresenceTemplate that = (PresenceTemplate) o;
            return status == that.status &&
                    Objects.equals(title, that.title) &&
                    Objects.equals(description, that.description);
        }

        public boolean isBadRequest() {
            return status == 400;
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, title, description);
        }
    }
}
