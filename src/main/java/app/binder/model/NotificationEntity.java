/*
 * Interprets a notification record whose 'aps' and 'request' values are JSON strings. Two private
 * getters parse each string once and keep only its 'alert' or 'object' sub-object. If the string
 * is missing, malformed or lacks that key, they cache an empty object instead, so nothing is
 * parsed twice. The public getters walk from these cached objects into board, user or group data,
 * reading only the first element of each array. When a level is absent they return -1, an empty
 * string, false or an empty array.
 */
package app.binder.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.callback.ProfileInteractorImpl;

import com.belrazo.binder.model.entity.EntityBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationEntity extends EntityBase {

    /**
     * Boxed so that null can mean not yet read. Any value, negative ones included, is cached after
     * the first read.
     */
    private Long createdTime = null;
    private JSONObject apsAlert = null;
    private JSONObject requestObject = null;

    public NotificationEntity(String id, String obj) {
        super(id, obj);
    }

    /**
     * Parse errors are printed and swallowed. The empty fallback object is cached too, so a bad
     * 'aps' string is parsed only once.
     */
    @NonNull
    private JSONObject getApsAlert() {
        if (apsAlert == null) {
            String aps = getString2("aps");
            if (!TextUtils.isEmpty(aps)) {
                try {
                    apsAlert = new JSONObject(aps).optJSONObject("alert");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (apsAlert == null) {
                apsAlert = new JSONObject();
            }
        }
        return apsAlert;
    }

    @NonNull
    private JSONObject getRequestObject() {
        if (requestObject == null) {
            String request = getString2("request");
            if (!TextUtils.isEmpty(request)) {
                try {
                    requestObject = new JSONObject(request).optJSONObject("object");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (requestObject == null) {
                requestObject = new JSONObject();
            }
        }
        return requestObject;
    }

    /**
     * Returns the sequence of the first entry in board.feeds, e.g. {board:{feeds:[{sequence:5}]}}
     * gives 5. A missing board, empty array or missing sequence gives -1.
     */
    public long getBoardFeedSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            JSONArray feeds = board.optJSONArray("feeds");
            if (null != feeds && feeds.length() > 0) {
                JSONObject feed = feeds.optJSONObject(0);
                return feed.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * Gives one string per loc_args entry, using optString so non-string values become text. A
     * missing array gives a zero-length array, not null.
     */
    public String[] getLocArgs() {
        JSONArray locArgs = getApsAlert().optJSONArray("loc_args");
        if (null == locArgs) {
            return new String[0];
        }
        String[] args = new String[locArgs.length()];
        for (int i = 0; i < locArgs.length(); i++) {
            args[i] = locArgs.optString(i, "");
        }
        return args;
    }

    /**
     * Applies the same first-element rule as the board getters to user.relations.
     */
    public long getUserRelationSequence() {
        JSONObject user = getRequestObject().optJSONObject("user");
        if (null != user) {
            JSONArray relations = user.optJSONArray("relations");
            if (null != relations && relations.length() > 0) {
                JSONObject relation = relations.optJSONObject(0);
                return relation.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * Returns an empty string, not null, when there is no group or no id.
     */
    public String getGroupId() {
        JSONObject group = getRequestObject().optJSONObject("group");
        if (null != group) {
            return group.optString("id", "");
        }
        return "";
    }

    public long getBoardTodoSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            JSONArray todos = board.optJSONArray("todos");
            if (null != todos && todos.length() > 0) {
                JSONObject todo = todos.optJSONObject(0);
                return todo.optLong("sequence", -1);
            }
        }
        return -1;
    }

    public long getBoardTransactionSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (null != transactions && transactions.length() > 0) {
                JSONObject tx = transactions.optJSONObject(0);
                return tx.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * Reads the same first transaction that getBoardTransactionSequence uses.
     */
    public String getBoardTransactionType() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (null != transactions && transactions.length() > 0) {
                JSONObject tx = transactions.optJSONObject(0);
                return tx.optString("type", "");
            }
        }
        return "";
    }

    public boolean isContentLibrary() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            return board.optBoolean("is_content_library", false);
        }
        return false;
    }

    /**
     * True only when board.transactions[0].steps[0].assignee.user.id equals the current user's id.
     * Any missing level on that path yields false.
     */
    public boolean isAssignedToMe() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            JSONArray transactions = board.optJSONArray("transactions");
            if (null != transactions && transactions.length() > 0) {
                JSONObject tx = transactions.optJSONObject(0);
                JSONArray steps = tx.optJSONArray("steps");
                if (null != steps && steps.length() > 0) {
                    JSONObject step = steps.optJSONObject(0);
                    JSONObject assignee = step.optJSONObject("assignee");
                    JSONObject user = assignee != null ? assignee.optJSONObject("user") : null;
                    if (user != null && user.optString("id", "").equals(ProfileInteractorImpl.getInstance().getBinderInfo().getUserId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public long getCreatedTime() {
        if (createdTime == null) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    public String getBoardId() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            return board.optString("id", "");
        }
        return "";
    }

    public String getBoardType() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            return board.optString("type", "");
        }
        return "";
    }

    public long getSignatureSequence() {
        JSONObject board = getRequestObject().optJSONObject("board");
        if (null != board) {
            JSONArray signatureFeeds = board.optJSONArray("signatures");
            if (null != signatureFeeds && signatureFeeds.length() > 0) {
                JSONObject feed = signatureFeeds.optJSONObject(0);
                return feed.optLong("sequence", -1);
            }
        }
        return -1;
    }

    /**
     * Zero-pads the sequence into the last group of a UUID-shaped string; e.g. 42 becomes
     * 00000000-0000-0000-0000-000000000042. A sequence longer than 12 digits widens that group.
     */
    public String formatUuid(long sequence) {
        return String.format("00000000-0000-0000-0000-%012d", sequence);
    }

    /**
     * Read from the same cached alert object as getLocArgs.
     */
    public String getLocKey() {
        return getApsAlert().optString("loc_key", "");
    }

    /**
     * Compares the board type exactly, with case. An absent type returns false.
     */
    public boolean isWorkflowBoard() {
        return "BOARD_TYPE_WORKFLOW".equals(getBoardType());
    }

    /**
     * Read directly from the entity's store, not from the request JSON.
     */
    public boolean isHidden() {
        return getBoolean("is_hidden");
    }
}
