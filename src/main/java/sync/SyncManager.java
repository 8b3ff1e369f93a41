package sync;

import android.content.Context;

import app.board.SessionManager;

import java.util.UUID;

/**
 * Starts syncing with the engine for this process: the session's managers are built and follow
 * the engine's user and connection states from then on.
 */
public class SyncManager {
    private static final SyncManager INSTANCE = new SyncManager();

    private Context context;
    private String sessionId;

    public static SyncManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
    }

    public void start() {
        SessionManager.getInstance().start(context, sessionId);
    }
}
