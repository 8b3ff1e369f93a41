/*
 * Represents one transaction item listed under a UserBinder. Its constructor is private, so it is
 * made only through create, with the binder's inner board id as its object id. It keeps a
 * reference to that binder and delegates the display title, unread count and access time to it.
 * The binder's board id is mixed into equals and hashCode, so the same transaction id under
 * different boards stays distinct. getExtraFields turns the list-view JSON into display strings
 * once and keeps them, and submitStep sends a step's primary action to the server.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import api.ApiRequest;
import api.ApiResponse;
import app.callback.Callback;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserBinderTransaction extends BinderTransaction {

    /**
     * Keys skipped, case-insensitively, when collecting extra fields.
     */
    private static final String[] EXCLUDED_KEYS = {
            "id", "amount_color"
    };

    private final String logTag = UserBinderTransaction.class.getSimpleName();

    @NonNull
    private final UserBinder binder;
    /**
     * Result of getExtraFields. It stays null after a parse failure, so the next call parses
     * again.
     */
    private String[] fieldsCache;

    private UserBinderTransaction(@NonNull String objId, @NonNull String id, @NonNull UserBinder binder) {
        super(objId, id);
        this.binder = binder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserBinderTransaction that = (UserBinderTransaction) o;
        // Agrees with hashCode, which mixes in the same board id.
        return binder.getBoardId().equals(that.binder.getBoardId());
    }

    public String[] getExtraFields() {
        // Parses getListView as a JSON array of objects and collects the string form of every
        // value whose key is not excluded. Example: [{"id":"7","amount":"5","note":"paid"}] yields
        // "5" and "paid". Any exception is logged and leaves null as the result.
        if (fieldsCache == null) {
            try {
                LinkedList<String> fields = new LinkedList<>();
                String listView = getListView();
                JSONArray jsonFields = new JSONArray(listView);
                int cnt = jsonFields.length();
                for (int n = 0; n < cnt; ++n) {
                    JSONObject jo = jsonFields.getJSONObject(n);
                    Iterator<String> iter = jo.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        boolean validKey = true;
                        for (String eKey : EXCLUDED_KEYS) {
                            if (eKey.equalsIgnoreCase(key)) {
                                validKey = false;
                                break;
                            }
                        }
                        if (validKey) {
                            Object value = jo.get(key);
                            fields.add(value.toString());
                        }
                    }
                }
                fieldsCache = fields.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(logTag, "Malformed listview, {}", getListView());
            }
        }
        return fieldsCache;
    }

    public void submitStep(BinderTransaction.Step step, final Callback<Void> callback) {
        // Uses the first action marked primary. With no such action, or an empty id, it reports
        // error -1 and sends nothing.
        String btnId = null;
        List<BinderTransaction.StepAction> buttons = step.getActions();
        for (BinderTransaction.StepAction button : buttons) {
            if (button.isPrimary) {
                btnId = button.id;
                break;
            }
        }
        if (TextUtils.isEmpty(btnId)) {
            Log.w(logTag, "Malformed step, {}", step);
            if (callback != null) {
                callback.onError(-1, "Empty button ID");
            }
            return;
        }
        // One request carries the step id and button id for this transaction id, under the inner
        // board as object id.
        ApiRequest req = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.setItemId(id);
        req.addParam("step_id", step.getId());
        req.addParam("btn_id", btnId);
        Log.d(logTag, "submit step, req={}", req);
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String wdata) {
                Log.d(logTag, "submit step, resp={}", resp);
                // Only a SUCCESS status completes; other statuses pass the server's code and
                // message to onError.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    static UserBinderTransaction create(@NonNull UserBinder binder, @NonNull String txId) {
        // The object id comes from the binder's inner board id, so a binder without one yields a
        // transaction without an object id.
        return new UserBinderTransaction(binder.getInnerBoardId(), txId, binder);
    }

    @Override
    public final String getDisplayTitle() {
        return binder.getBoardId();
    }

    @Override
    public int getAttachmentLimit() {
        return 300;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), binder.getBoardId());
    }

    public int getUnreadFeedCount() {
        return binder.getUnreadFeedCount();
    }
    public UserBinder getBinder() {
        return binder;
    }

    /**
     * @return true if the {@link UserBinder} was last accessed no later than this transaction's creation time.
     */
    public boolean isAccessedBeforeCreated() {
        return binder.getAccessedTime() <= getCreatedTime();
    }

    public int getAssignmentMode() {
        return getInt("assignment_mode");
    }
}
