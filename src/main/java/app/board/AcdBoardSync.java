/*
 * Keeps a list of board entries for the "acd_boards" property in step with server change records,
 * and sends the request that leaves a message on an ACD routing channel. The base subscription
 * calls convertItems for a full list and splitChanges for incremental records. Both build each
 * entry from the record's "id" paired with the inherited binderId. leaveMessage goes straight
 * through the SDK client and answers through the caller's callback.
 */
package app.board;

import androidx.annotation.NonNull;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.callback.Callback;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public final class AcdBoardSync extends ListSubscription<UserBinder> {
    /**
     * The same client handed to the superclass, kept here to send requests.
     */
    private BinderSdk client2;

    public AcdBoardSync(@NonNull final BinderSdk client) {
        super(client, client.getServerUrl(), "acd_boards");
        this.client2 = client;
    }

    @Override
    protected Collection<UserBinder> convertItems(@NonNull final Collection<ResponseData> res) {
        // Builds a fresh list on every call, one entry per record in record order.
        final Collection<UserBinder> items = new ArrayList<>();
        for (ResponseData r : res) {
            final String id = r.getString("id");
            items.add(new UserBinder(binderId, id));
        }
        return items;
    }

    @Override
    protected void splitChanges(@NonNull final Collection<ResponseData> res,
                                @NonNull final Collection<UserBinder> added,
                                @NonNull final Collection<UserBinder> updated,
                                @NonNull final Collection<UserBinder> deleted) {

        for (ResponseData r : res) {
            final String id = r.getString("id");
            final UserBinder item = new UserBinder(binderId, id);
            final String oper = r.getString("operation");
            // ADD and UPDATE are handled alike. An entry already in the inherited items goes to
            // updated; otherwise it is stored and reported as added. For example, two ADD records
            // for id "x" in one batch yield one added and one updated entry. Operation values
            // other than ADD, UPDATE and DELETE are ignored.
            if ("ADD".equals(oper) || "UPDATE".equals(oper)) {
                if (items.contains(item)) {
                    updated.add(item);
                } else {
                    items.add(item);
                    added.add(item);
                }
            } else if ("DELETE".equals(oper)) {
                // Removes every stored entry equal to the record's entry, and only entries that
                // were present are reported as deleted.
                final Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    final UserBinder todo = it.next();
                    if (item.equals(todo)) {
                        it.remove();
                        deleted.add(todo);
                    }
                }
            }
        }
    }

    public void leaveMessage(String originBoardId, long todoSeq, long channelId, Callback<ApiResponse> callback) {
        ApiRequest req = new ApiRequest("ACD_SR_LEAVE_MESSAGE");
        // Each call gets a new random request id.
        String uuid = UUID.randomUUID().toString();
        req.setRequestId(uuid);
        req.addArg("temp_board_id", originBoardId);
        req.addArg("todo_sequence", todoSeq);
        req.addArg("routing_channel", channelId);

        Log.i("ACDManager","leaveMessage req={}", req);
        client2.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String id) {
                Log.i("ACDManager","leaveMessage response={}", response);
                if (response.isSuccess()) {
                    callback.onCompleted(response);
                } else {
                    // On failure the callback receives the response's error code and message. The
                    // callback is used without a null check, so it must be supplied.
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }
}
