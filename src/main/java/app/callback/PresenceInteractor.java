/*
 * Declares presence calls: setting out-of-office and status, querying selected users or all
 * contacts, and registering listeners. It also declares the value types those calls return.
 * PresenceData holds one user's presence, and its title, message, type and index come from parsing
 * a JSON string with PresenceStatusInfo.parse. PresenceStatusInfo can also write its fields back
 * to JSON with toJson, under the keys that parse reads. Listeners are added and removed
 * individually and receive a non-null list of PresenceData.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBase;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface PresenceInteractor {
    void updateOutOfOffice(long startTime, long endTime, int status, String title, String message,
                     Callback<Void> callback);

    /**
     * userIds must not be null. The matching presences come back as a list.
     */
    void queryPresence(@NonNull final Collection<String> userIds,
                        final Callback<List<PresenceData>> callback);

    /**
     * The callback may be null.
     */
    void queryAllContacts(@Nullable Callback<List<PresenceData>> callback);

    void updateStatus(int presence, String note, String msg,
                           String type, Callback<Void> callback);

    // add presence listener
    void addPresenceListener(PresenceInteractor.PresenceListener listener);

    // remove the presence listener
    void removePresenceListener(PresenceInteractor.PresenceListener listener);

    void cleanup();

    interface PresenceListener {
        void onPresenceUpdated(@NonNull List<PresenceData> data);
    }

    /**
     * Immutable: every field is final and assigned once in the constructor.
     */
    final class PresenceData {
        public final String userId;
        public final int status;
        public final String title;
        public final String message;
        public final String type;
        public final int index;
        public final long startTime;
        public final long endTime;
        public final boolean isCustomized;
        public final long accessedTime;
        public final boolean hasPushNtf;
        public final long updateTime;
        public final UserBase extra;

        public PresenceData(String userId, int status, long startTime, long endTime,
                            String json, boolean isCustomized, long accessedTime, boolean hasPushNtf,
                            long updateTime, UserBase extra) {
            this.userId = userId;
            this.status = status;
            this.startTime = startTime;
            this.endTime = endTime;
            // The json string itself is not kept; only the parsed fields are. Empty or malformed
            // json leaves an empty title and message, index -1 and type "".
            PresenceStatusInfo info = PresenceStatusInfo.parse(json);
            this.title = info.title;
            this.index  = info.defaultIndex;
            this.message = info.message;
            this.type = info.type;
            this.isCustomized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNtf = hasPushNtf;
            this.updateTime = updateTime;
            this.extra = extra;
        }

        public boolean isBusy() {
            return status == 400;
        }

        /**
         * All four conditions must hold. For example, status 300, not customized, push on and
         * accessedTime 1 gives true, while accessedTime 0 gives false.
         */
        public boolean isNotifiable() {
            return status == 300 && !isCustomized && hasPushNtf && accessedTime > 0;
        }

        @Override
        public String toString() {
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", type='" + type + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + isCustomized +
                    ", accessedTime=" + accessedTime +
                    ", hasPushNtf=" + hasPushNtf +
                    '}';
        }
    }

    final class PresenceStatusInfo {
        public final String title;
        public final String message;
        public final String type;
        public final int defaultIndex;

        /**
         * Title null becomes "". The message is kept only when defaultIndex is negative, so index
         * 2 with message "away" stores "". Type is stored as given and may be null.
         */
        PresenceStatusInfo(String title, int defaultIndex, String message, String type) {
            this.title = (title != null) ? title : "";
            this.defaultIndex = defaultIndex;
            this.message = (defaultIndex < 0 && message != null) ? message : "";
            this.type = type;
        }

        /**
         * Null or empty data, or any JSONException (including a DefaultIndex that is not an int),
         * is printed rather than thrown and gives the fallback ("", -1, "", ""). A missing
         * DefaultIndex gives -1, and optString gives "" for a missing title, msg or type. For
         * example, a title "Out", DefaultIndex 1 and msg "x" yield index 1 with an empty message.
         */
        public static PresenceStatusInfo parse(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    String title = json.optString("title");
                    int index = json.has("DefaultIndex") ? json.getInt("DefaultIndex") : -1;
                    String msg = json.optString("msg");
                    String type = json.optString("type");
                    return new PresenceStatusInfo(title, index, msg, type);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            return new PresenceStatusInfo("", -1, "", "");
        }

        /**
         * DefaultIndex is written only when non-negative, and msg and type only when non-empty, so
         * parse reads an omitted index back as -1. On a JSONException the stack trace is printed
         * and whatever was already put is returned.
         */
        String toJson() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty("title")) {
                    json.put("title", title);
                }
                if (defaultIndex >= 0) {
                    json.put("DefaultIndex", defaultIndex);
                }
                if (!TextUtils.isEmpty(message)) {
                    json.put("msg", message);
                }
                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            return json.toString();
        }
    }
}
