/*
 * Asks a bot agent, with an AGENT_REQUEST_UPLOAD_RESOURCE request, to bring an entry into a board,
 * then maps the response to Callback completion or error. Each import stores a fresh UUID as
 * requestId before sending. cleanup() passes the latest id to removeDeviceToken and clears it.
 * bind() only stores the binder and listener it is given.
 */
package app.callback;

import api.ApiRequest;
import api.ApiResponse;
import app.binder.client.LoggerProvider;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;
import app.binder.model.BotVariant;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EntryImporterImpl implements EntryImporter {
    private final static String TAG = "n4";

    private BinderSdk client;

    private Map<String, BotVariant> cache = new HashMap<String, BotVariant>();

    private UserBase binder;
    private ImportListener listener;
    /**
     * Holds only the most recent import's id; each importEntry call overwrites it, so cleanup()
     * acts on that last request alone.
     */
    private String requestId;

    public EntryImporterImpl() {
        client = LoggerProvider.getInstance();
    }

    @Override
    public void cleanup() {
        cancelRequest();
    }

    @Override
    public void bind(UserBase binder, ImportListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void importEntry(final BotVariant agent, final NestedEntity entry,
                            final String boardId, final Callback<Void> callback) {
        // Invalid input is logged and the method returns without calling the callback, so the
        // caller gets neither completion nor error.
        if (agent == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(boardId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        // The object id and server URL come from the agent, not from client.getServerUrl() as in
        // the other requests of this package.
        req.setObjectId(agent.getId());
        req.setServerUrl(agent.getServerUrl());
        req.addParam("board_id", boardId);
        req.addParam("entry_id", entry.getId());

        Log.i(TAG, "importEntryTo(), req={}", req);
        client.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String sessionId) {
                // A null callback is allowed. SUCCESS calls onCompleted(null); any other status
                // passes the response's error code and message to onError.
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

    private void cancelRequest() {
        // Does nothing if no import was issued or the id was already cleared.
        if (!StringUtils.isEmpty(requestId)) {
            client.removeDeviceToken(requestId);
            requestId = null;
        }
    }
}
