/*
 * Process-wide singleton that owns the SDK client for a session and the per-session managers built
 * on it. start stores the context and session id, registers sync-state and connection callbacks
 * with the client, and builds every manager through initManagers, resetting them at once if the
 * client is not connected. The sync callback releases the session when the state becomes NONE and
 * rebuilds the managers when it leaves NONE. The connection callback updates presence and notifies
 * ConnectionListener instances only when CONNECTED is entered or left. stop unregisters both
 * callbacks, drops all listeners and releases the session, while the getters return the current
 * manager objects directly.
 */
package app.board;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import app.binder.client.LoggerProvider;

import com.belrazo.util.Log;

import app.callback.BinderController;
import app.callback.ProfileInteractorImpl;
import app.callback.TeamManager;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.List;

public final class SessionManager {
    private static final String LOG_TAG = "j";

    private Context context;
    private BinderSdk client;
    /**
     * Saved by start so reconnect can repeat it with the same context and id.
     */
    private String sessionId;

    /**
     * Null before the first sync report after start or stop; that first report only records a
     * baseline.
     */
    private BinderSdk.SyncState userState; // user state
    /**
     * Null at first, so the first CONNECTED report counts as a change.
     */
    private BinderSdk.ConnectionState connectionState; // connection state

    private TransactionFeedCache rosterManager;
    private BoardBinderCache contactManager;
    private AcdBoardSync accountManager;
    private UserBinderListSync binderManager;
    private BinderCache syncManager;
    private SearchManager pageManager;
    private ActionItemSync meetingManager;
    private GroupManager orgManager;

    private BinderFeatures chatManager;
    private PresenceManager presenceManager;

    private SubscriptionFeedCache teamManager;
    private SubscriptionFeedLoader profileManager;
    private TeamMemberManager teamMemberManager;
    private UserNotificationManager sessionStore;

    /**
     * ArraySet keeps each listener once; addConnectionListener ignores null.
     */
    private final ArraySet<ConnectionListener> connectionListeners = new ArraySet<>();
    private final ArraySet<BinderSdk.SyncListener> userStateListeners = new ArraySet<>();

    private final BinderSdk.SyncListener userStateCallback = new BinderSdk.SyncListener() {
        @Override
        public void onUserStateChanged(BinderSdk.SyncState state, int result) {
            Log.d(LOG_TAG, "onUserStateChanged: " + state + ", " + result);

            // A change counts only when a previous state exists and differs. After start, the
            // first report is stored without release, rebuild or notification, even when it is
            // NONE.
            boolean changed = userState != null && userState != state;
            if (changed) {
                // NONE即Session销毁或session id 失效
                if (BinderSdk.SyncState.NONE == state) {
                    releaseSession();
                } else if(BinderSdk.SyncState.NONE == userState) {
                    // Leaving NONE for any other state rebuilds all managers from the saved client
                    // and sessionId, replacing the released objects.
                    initManagers();
                }
            }
            userState = state;

            if (changed) {
                // Listeners hear only real transitions, with the SDK result code passed through
                // unchanged.
                notifyUserStateChanged(userState, result);
            }
        }
    };

    private final BinderSdk.ConnectionListener connectionStateCallback = new BinderSdk.ConnectionListener() {
        @Override
        public void onConnectionStateChanged(BinderSdk.ConnectionState state, BinderSdk.ProxyError error, BinderSdk.ErrorType errorType) {
            Log.d(LOG_TAG, "onConnectionStateChanged: " + state);

            // Only entering or leaving CONNECTED counts; a move between two other states sets
            // changed back to false. Example: null to CONNECTED notifies true, CONNECTED to
            // another state notifies false, and one other state to another is silent.
            boolean changed = connectionState != state;
            if (changed) {
                // connected
                if (BinderSdk.ConnectionState.CONNECTED == state) {
                    // 网络连接
                    if (presenceManager != null) {
                        presenceManager.setNetworkOnline(true);
                    }
                } else if (BinderSdk.ConnectionState.CONNECTED == connectionState) {
                    // 网络断开
                    if (presenceManager != null) {
                        presenceManager.setNetworkOnline(false);
                    }
                } else {
                    // neither old nor new state is connected, ignore
                    changed = false;
                }
            }
            // Stored even when not counted as a change, so the next comparison is against the
            // latest state.
            connectionState = state;

            if (changed) {
                notifyConnectionChanged(connectionState == BinderSdk.ConnectionState.CONNECTED);
            }
        }
    };

    /**
     * Creates new instances on every call and overwrites the fields. Order follows constructor
     * inputs: chatManager takes orgManager, syncManager takes contactManager, binderManager and
     * accountManager, and pageManager takes syncManager. The profile's current user supplies the
     * org id, the customer flag and the user for sessionStore.
     */
    private void initManagers() {
        BinderController profileInteractor = ProfileInteractorImpl.getInstance();
        orgManager = new GroupManager(client, sessionId, profileInteractor.getBinderInfo().getOrgId());
        contactManager = new BoardBinderCache(client, profileInteractor.getBinderInfo().isCustomer());
        chatManager = new BinderFeatures(orgManager, profileInteractor);
        presenceManager = new PresenceManager(client, profileInteractor);
        rosterManager = new TransactionFeedCache(client);
        accountManager = new AcdBoardSync(client);
        binderManager = new UserBinderListSync(client);
        teamManager = new SubscriptionFeedCache(client);
        profileManager = new SubscriptionFeedLoader(client);
        syncManager = new BinderCache(contactManager, binderManager, accountManager, context);
        pageManager = new SearchManager(client, syncManager);
        meetingManager = new ActionItemSync(client);
        teamMemberManager = new TeamMemberManager(new TeamManager());
        sessionStore = new UserNotificationManager(client, profileInteractor.getBinderInfo());
    }

    /**
     * orgManager is released only here. The reset done by start on a disconnected client leaves it
     * live. The profile's subscription and role go with the session, so the next user's are fetched.
     */
    private void releaseSession() {
        if (orgManager != null) {
            orgManager.release();
        }
        ProfileInteractorImpl.getInstance().release();
        releaseManagers();
    }

    /**
     * Resets or releases each existing manager but leaves the fields set, so getters keep
     * returning these objects. pageManager goes before syncManager, which goes before the caches
     * it was built from; teamMemberManager and its cache are not touched.
     */
    private void releaseManagers() {
        if (rosterManager != null) {
            rosterManager.reset();
        }
        if (pageManager != null) {
            pageManager.release();
        }
        if (syncManager != null) {
            syncManager.release();
        }
        if (presenceManager != null) {
            presenceManager.destroy();
        }
        if (chatManager != null) {
            chatManager.clearListeners();
        }
        if (contactManager != null) {
            contactManager.clear();
        }
        if (accountManager != null) {
            accountManager.reset();
        }
        if (binderManager != null) {
            binderManager.reset();
        }
        if (teamManager != null) {
            teamManager.reset();
        }
        if (profileManager != null) {
            profileManager.reset();
        }
        if (meetingManager != null) {
            meetingManager.reset();
        }
        if (sessionStore != null) {
            sessionStore.reset();
        }
    }

    private void notifyConnectionChanged(boolean connected) {
        // notify the copy list so that any changes made by the callback
        // are effected only after notification
        List<ConnectionListener> listenerCopy = new ArrayList<>(connectionListeners);
        for (ConnectionListener listener : listenerCopy) {
            listener.onConnectionChanged(connected);
        }
    }

    private void notifyUserStateChanged(BinderSdk.SyncState state, int result) {
        // notify the copy list so that any changes made by the callback
        // are effected only after notification
        List<BinderSdk.SyncListener> listenerCopy = new ArrayList<>(userStateListeners);
        for (BinderSdk.SyncListener listener : listenerCopy) {
            listener.onUserStateChanged(state, result);
        }
    }

    public void start(Context context, @NonNull final String sessionId) {
        this.context = context;
        this.sessionId = sessionId;

        // The client is looked up again on each start, so reconnect registers the callbacks on
        // whatever instance LoggerProvider returns then.
        client = LoggerProvider.getInstance();
        client.addSyncListener(userStateCallback);
        client.setConnectionListener(connectionStateCallback);

        initManagers();

        // Offline, the freshly built managers are reset straight away, so the getters still return
        // objects rather than null.
        if (!client.isConnected()) {
            releaseManagers();
        }
    }

    public void stop() {
        // client is null if start never ran; the listener sets and states are cleared either way.
        if (client != null) {
            client.removeConnectionListener(connectionStateCallback);
            client.removeSyncListener(userStateCallback);
        }

        connectionListeners.clear();
        userStateListeners.clear();

        // With both states null, the next start treats the first sync report as a baseline and the
        // first CONNECTED as a change.
        connectionState = null;
        userState = null;
        releaseSession();
    }

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        /**
         * The JVM creates INSTANCE when InstanceHolder is first loaded, that is on the first
         * getInstance call.
         */
        static final SessionManager INSTANCE = new SessionManager();
    }

    public SubscriptionFeedCache getTeamManager() {
        return teamManager;
    }

    public TeamMemberManager getTeamMemberManager() {
        return teamMemberManager;
    }

    /**
     * Returns rosterManager, the TransactionFeedCache.
     */
    public TransactionFeedCache getContactManager() {
        return rosterManager;
    }

    public UserNotificationManager getSessionStore() {
        return sessionStore;
    }

    public boolean isConnected() {
        return connectionState == BinderSdk.ConnectionState.CONNECTED;
    }

    public void reconnect() {
        // Reuses the context and id from the last start; initManagers replaces the manager objects
        // without releasing the old ones first.
        start(context, sessionId);
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Returns accountManager, the AcdBoardSync.
     */
    public AcdBoardSync getOrgManager() {
        return accountManager;
    }

    public BinderFeatures getChatManager() {
        return chatManager;
    }

    /**
     * Returns meetingManager, the ActionItemSync.
     */
    public ActionItemSync getAccountManager() {
        return meetingManager;
    }

    public BinderCache getSyncManager() {
        return syncManager;
    }

    public SubscriptionFeedLoader getProfileManager() {
        return profileManager;
    }

    /**
     * orgManager is also returned by getGroupManager, getOrgSession and getGroupInteractor.
     */
    public GroupManager getSessionInfo() {
        return orgManager;
    }

    public GroupManager.OrgConfig getOrgConfig() {
        // orgManager is set only by initManagers, so start must have run before this call.
        return orgManager.getOrgConfig();
    }

    /** The org's and role's feature switches (= getChatManager()). */
    public BinderFeatures getFeatureConfig() {
        return getChatManager();
    }

    /** The signed-in user (the profile's CurrentUser). */
    public com.belrazo.binder.model.entity.CurrentUser getCurrentUser() {
        return app.callback.ProfileInteractorImpl.getInstance().getBinderInfo();
    }

    public SearchManager getPageManager() {
        return pageManager;
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public UserRelationManager getMeetingState() {
        // pageManager is set only by initManagers, so start must have run before this call.
        return pageManager.getSyncer();
    }

    public GroupManager getGroupManager() {
        return orgManager;
    }

    public GroupManager getOrgSession() {
        return orgManager;
    }

    public GroupManager getGroupInteractor() {
        return orgManager;
    }

    /**
     * Same chatManager object as getChatManager, getFeatureConfig and getBinderFeatures.
     */
    public BinderFeatures getAclManager() {
        return chatManager;
    }

    public BinderFeatures getBinderFeatures() {
        return chatManager;
    }

    public UserRelationManager getUserRelationManager() {
        return getMeetingState();
    }

    public UserNotificationManager getUserNotificationManager() {
        return sessionStore;
    }

    public UserBinderListSync getBinderManager() {
        return binderManager;
    }
}
