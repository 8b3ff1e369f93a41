// Stand-in for the binder engine and its server (the native engine and the service behind it
// can't be had): keeps orgs, users, boards and their content in memory, answers requests from that
// store through the area handlers in app.sdk.handlers, and serves entity property reads from it.
package app.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;
import yc.api.FeatureFlags;
import yc.api.RangeProvider;

public class BinderSdkImpl implements BinderSdk {

    /**
     * Areas whose handler class app.sdk.handlers.&lt;Area&gt;Handler is loaded when present. A part
     * adds a handler by writing that class; a new area name is added here.
     */
    static final String[] AREAS = {
            "Common", "Login", "Profile", "Org", "Home", "Chat", "Files", "Pages", "ESign", "Actions", "Flow",
            "Meet", "People", "Search", "Notify", "Support", "Account"
    };

    /** The data and the session outlive engine instances, as the server and its session do. */
    private static final Store STORE = new Store();
    private static volatile String currentUserId;
    /** The server domain the engine was last set up for (initialize). */
    private static volatile String setupDomain;
    private static boolean seeded;

    private final Dispatcher dispatcher = new Dispatcher();
    private final Handler main = new Handler(Looper.getMainLooper());

    private final Map<String, ResponseCallback> callbacks = new HashMap<>();
    private final Set<String> persistent = new HashSet<>();
    private final Set<String> answered = new HashSet<>();
    private final Map<String, Set<String>> topics = new HashMap<>();

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<SyncListener> syncListeners = new CopyOnWriteArrayList<>();
    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<BundleListener> bundleListeners = new CopyOnWriteArrayList<>();
    private final Set<String> deviceTokens = new LinkedHashSet<>();
    private CredentialListener credentialListener;
    private InitListener initListener;
    private FeatureFlags featureFlags;
    private Context context;
    private boolean initialized;

    /**
     * The anonymous user this client joined a meeting (or its waiting room) as while nobody is signed in (JOIN_MEET,
     * CREATE_WAITING_USER of a guest): the server's session of that guest, which requests then act as (getUserId);
     * not a sign-in (isConnected).
     */
    public volatile String guestUserId;

    /** Every engine client (each device's engine) the server talks to. */
    private static final Set<BinderSdkImpl> CLIENTS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static List<BinderSdkImpl> clients() {
        synchronized (CLIENTS) {
            return new ArrayList<>(CLIENTS);
        }
    }

    public BinderSdkImpl() {
        CLIENTS.add(this);
        for (String area : AREAS) {
            try {
                Class<?> c = Class.forName("app.sdk.handlers." + area + "Handler");
                ((AreaHandler) c.getDeclaredConstructor().newInstance()).register(dispatcher);
            } catch (ClassNotFoundException e) {
                // area not written yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create handler for " + area, e);
            }
        }
        synchronized (STORE) {
            if (!seeded) {
                seeded = true;
                java.io.InputStream in = BinderSdkImpl.class.getResourceAsStream("seed.json");
                java.io.File file = new java.io.File("stubs/app/sdk/seed.json");
                if (in == null && file.isFile()) {
                    try {
                        in = new java.io.FileInputStream(file);
                    } catch (java.io.FileNotFoundException ignored) {
                        // checked just above
                    }
                }
                Seed.load(STORE, in, this);
            }
        }
    }

    // ---- what handlers use ----

    public Store store() {
        return STORE;
    }

    public Dispatcher dispatcher() {
        return dispatcher;
    }

    public Context getContext() {
        return context;
    }

    /** The server domain the engine is set up for, or null before any set-up. */
    public String getSetupDomain() {
        return setupDomain;
    }

    public FeatureFlags getFeatureFlags() {
        return featureFlags;
    }

    /** Makes the user the signed-in one and tells the listeners. */
    public void signIn(String userId) {
        currentUserId = userId;
        guestUserId = null;
        notifySession();
    }

    public void signOut() {
        currentUserId = null;
        notifySession();
    }

    private void notifySession() {
        final String uid = currentUserId;
        final SyncState state = getSyncState();
        main.post(() -> {
            if (credentialListener != null) {
                credentialListener.onCredentialsUpdated(uid == null ? null : STORE.getString(uid, Store.SELF, "org_id"), uid);
            }
            for (SyncListener l : syncListeners) {
                l.onUserStateChanged(state, 0);
            }
        });
    }

    /** Data of an event answer: {"event":[{"name": name}]}. */
    public static ResponseData event(String name) {
        List<ResponseData> events = new ArrayList<>();
        events.add(new ResponseData().put("name", name));
        return new ResponseData().put("event", events);
    }

    /** Topic of the app's subscription to the session's user (SUBSCRIBE_USER), whichever user that is. */
    public static final String SESSION_TOPIC = "session:user";

    public static String objectTopic(String objectId) {
        return "object:" + objectId;
    }

    synchronized void subscribe(String topic, String requestId) {
        topics.computeIfAbsent(topic, k -> new LinkedHashSet<>()).add(requestId);
        persistent.add(requestId);
    }

    /** Sends the data as an update to every request subscribed to the topic. */
    public void publish(String topic, ResponseData data) {
        List<String> ids;
        synchronized (this) {
            Set<String> set = topics.get(topic);
            ids = set == null ? new ArrayList<>() : new ArrayList<>(set);
        }
        for (String id : ids) {
            deliver(id, ApiResponse.success(data), false);
        }
    }

    /** Hands an answer to the listener of the request, on the main thread. */
    void deliver(final String requestId, final ApiResponse response, boolean last) {
        deliver(requestId, response, last, false);
    }

    /** As above; with now = true the listener is called on the calling thread before this returns. */
    void deliver(final String requestId, final ApiResponse response, boolean last, boolean now) {
        response.setRequestId(requestId);
        final ResponseCallback cb;
        final boolean first;
        synchronized (this) {
            cb = callbacks.get(requestId);
            first = response.isPending() || answered.add(requestId);
            if (last && !persistent.contains(requestId)) {
                callbacks.remove(requestId);
                answered.remove(requestId);
            }
        }
        if (cb == null) {
            return;
        }
        Runnable r = () -> {
            if (cb instanceof BinderResponseCallback) {
                if (first) {
                    ((BinderResponseCallback) cb).onExecute(response, requestId);
                } else {
                    ((BinderResponseCallback) cb).onUpdate(response, requestId);
                }
            } else {
                cb.onResponse(response, requestId);
            }
        };
        if (now) {
            r.run();
        } else {
            main.post(r);
        }
    }

    /** Runs the request's handler; returns its final answer when it gave one at once, else PENDING. */
    private ApiResponse dispatch(ApiRequest request, ResponseCallback callback) {
        String requestId = request.getRequestId();
        if (requestId == null || requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString();
            request.setRequestId(requestId);
        }
        synchronized (this) {
            if (callback != null) {
                callbacks.put(requestId, callback);
            }
            if (request.isSubscribe()) {
                persistent.add(requestId);
            }
        }
        Call call = new Call(this, request, requestId);
        Dispatcher.RequestHandler handler = dispatcher.handler(request.getType());
        if (handler != null) {
            handler.handle(call);
        } else if (request.getType() != null && request.getType().startsWith("UNSUBSCRIBE")) {
            removeDeviceToken(requestId);
            call.reply();
        } else {
            call.fail(501, "Request type " + request.getType() + " is not supported");
        }
        ApiResponse done = call.finalResponse();
        return done != null ? done : ApiResponse.pending(null);
    }

    // ---- requests ----

    @Override
    public ApiResponse createBinder(ApiRequest apiRequest, ResponseCallback responseCallback) {
        return dispatch(apiRequest, responseCallback);
    }

    @Override
    public ApiResponse openBinder(ApiRequest apiRequest, ResponseCallback responseCallback) {
        return createBinder(apiRequest, responseCallback);
    }

    /** Sends a request whose answers go to the listener registered under its id (fetchBinder). */
    @Override
    public void setTransferListener(ApiRequest apiRequest) {
        dispatch(apiRequest, null);
    }

    /** Registers a lasting listener for the answers to the request with this id. */
    @Override
    public synchronized void fetchBinder(String requestId, BinderResponseCallback callback) {
        callbacks.put(requestId, callback);
        persistent.add(requestId);
    }

    /** Ends the subscription with this request id. */
    @Override
    public synchronized void removeDeviceToken(String requestId) {
        callbacks.remove(requestId);
        persistent.remove(requestId);
        answered.remove(requestId);
        for (Set<String> ids : topics.values()) {
            ids.remove(requestId);
        }
    }

    @Override
    public void joinMeet(String meetId, String firstName, String lastName, String email, ResponseCallback responseCallback) {
        ApiRequest req = new ApiRequest("JOIN_MEET");
        req.setItemId(meetId);
        req.addParam("first_name", firstName);
        req.addParam("last_name", lastName);
        req.addParam("email", email);
        createBinder(req, responseCallback);
    }

    @Override
    public void scheduleMeet(String topic, String startTimeIn8601, String durationIn8601, String timeZone,
                             String encryptedAttachmentContent, ResponseCallback responseCallback) {
        ApiRequest req = new ApiRequest("SCHEDULE_MEET");
        req.addParam("topic", topic);
        req.addParam("start_time", startTimeIn8601);
        req.addParam("duration", durationIn8601);
        req.addParam("timezone", timeZone);
        req.addParam("attachment", encryptedAttachmentContent);
        createBinder(req, responseCallback);
    }

    @Override
    public void updateUserProfile(String firstName, String lastName) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.addParam("first_name", firstName);
        req.addParam("last_name", lastName);
        createBinder(req, null);
    }

    @Override
    public void registerDevice(String token, String voipToken, String extra, String packageName, ResponseCallback responseCallback) {
        ApiRequest req = new ApiRequest("REGISTER_DEVICE");
        req.addParam("device_token", token);
        req.addParam("voip_token", voipToken);
        req.addParam("extra", extra);
        req.addParam("package_name", packageName);
        createBinder(req, responseCallback);
    }

    @Override
    public void updateAccountDevice(String accountId, String token, String voipToken, String extra, String packageName,
                                    ResponseCallback responseCallback) {
        ApiRequest req = new ApiRequest("REGISTER_DEVICE");
        req.setObjectId(accountId);
        req.addParam("device_token", token);
        req.addParam("voip_token", voipToken);
        req.addParam("extra", extra);
        req.addParam("package_name", packageName);
        createBinder(req, responseCallback);
    }

    @Override
    public void registerDeviceToken(String token, String appKey) {
        setDeviceToken(token);
    }

    @Override
    public synchronized void setDeviceToken(String token) {
        deviceTokens.add(token);
    }

    // ---- entity property reads: (object id, item id, property name) ----

    /** A computed property when an area provides one, else the stored value. */
    public Object property(String objectId, String id, String name) {
        Dispatcher.PropertyProvider p = dispatcher.provider(name);
        if (p != null) {
            Object v = p.get(this, objectId, id == null ? Store.SELF : id);
            if (v != Dispatcher.NOT_HANDLED) {
                return v;
            }
        }
        String item = bySequence(objectId, id == null ? Store.SELF : id);
        Object v = STORE.get(objectId, item, name);
        if (v == null && Store.SELF.equals(item) && STORE.exists(objectId, item)) {
            List<String> ids = Lists.ids(STORE, objectId, name);
            if (!ids.isEmpty()) {
                return ids;
            }
        }
        return v;
    }

    /**
     * The app names an item it knows only by its sequence (a notification's to-do, e-sign file or
     * transaction) "00000000-0000-0000-0000-" + the sequence in 12 digits: that is the object's item
     * of that sequence. Any other id is itself.
     */
    private static String bySequence(String objectId, String id) {
        if (!id.startsWith("00000000-0000-0000-0000-") || STORE.exists(objectId, id)) {
            return id;
        }
        for (String item : STORE.itemIds(objectId)) {
            if (id.equals(String.format("00000000-0000-0000-0000-%012d", STORE.getLong(objectId, item, "sequence")))) {
                return item;
            }
        }
        return id;
    }

    @Override
    public String getAccessToken(String objectId, String id, String property) {
        Object v = property(objectId, id, property);
        return v == null || v instanceof List ? null : String.valueOf(v);
    }

    @Override
    public boolean verifyCredentials(String objectId, String id, String property) {
        Object v = property(objectId, id, property);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v instanceof String && ("true".equalsIgnoreCase((String) v) || "1".equals(v));
    }

    @Override
    public long getLastSyncTime(String objectId, String id, String property) {
        Object v = property(objectId, id, property);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof List) {
            return ((List<?>) v).size();
        }
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getUnreadCount(String objectId, String id, String property) {
        return (int) getLastSyncTime(objectId, id, property);
    }

    @Override
    @SuppressWarnings("unchecked")
    public ArrayList<String> getBinderIds(String objectId, String id, String property) {
        Object v = property(objectId, id, property);
        if (v instanceof List) {
            ArrayList<String> out = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                out.add(String.valueOf(o));
            }
            return out;
        }
        return null;
    }

    // ---- session ----

    /** The signed-in user's id; while nobody is signed in, the guest's this client joined a meeting as, or null. */
    @Override
    public String getUserId() {
        return currentUserId != null ? currentUserId : guestUserId;
    }

    /** The signed-in user's object, which holds the user's lists; "" while signed out. */
    @Override
    public String getServerUrl() {
        String uid = currentUserId;
        return uid == null ? "" : uid;
    }

    @Override
    public String getUserBoardId() {
        return getServerUrl();
    }

    @Override
    public String getOrgId() {
        String uid = currentUserId;
        return uid == null ? null : STORE.getString(uid, Store.SELF, "org_id");
    }

    @Override
    public boolean hasAccount(String objectId) {
        return currentUserId != null;
    }

    @Override
    public void logout() {
        signOut();
    }

    // ---- lifecycle, connection, sync ----

    @Override
    public void initialize(Context context, BinderSdkConfig config) {
        this.context = context == null ? null : context.getApplicationContext();
        this.initialized = true;
        if (config != null && config.domain != null) {
            setupDomain = config.domain.replaceFirst("^https?://", "");
            useDomain(config.domain);
        }
        final InitListener l = initListener;
        if (l != null) {
            main.post(() -> l.onSuccess(new Bundle()));
        }
    }

    /**
     * The engine keeps a session per server domain (each signed-in "account" object, LOGGED_IN):
     * set up for a domain, it goes on as the user signed in there, the one signed in last when
     * several are; the current session stays when it belongs to the domain or none does.
     */
    private void useDomain(String domain) {
        String host = domain.replaceFirst("^https?://", "");
        String userId = null;
        long latest = -1;
        for (String accountId : STORE.objectIds("account")) {
            String d = STORE.getString(accountId, Store.SELF, "domain");
            if (d == null || !host.equals(d.replaceFirst("^https?://", ""))
                    || !"LOGGED_IN".equals(STORE.getString(accountId, Store.SELF, "status"))) {
                continue;
            }
            String user = STORE.getString(accountId, Store.SELF, "user_id");
            if (user != null && user.equals(currentUserId)) {
                return;
            }
            long time = STORE.getLong(accountId, Store.SELF, "login_time");
            if (time > latest) {
                latest = time;
                userId = user;
            }
        }
        if (userId != null) {
            String before = currentUserId;
            signIn(userId);
            if (before != null) { // the session's user changes: its subscribers hear the new user load
                publish(SESSION_TOPIC, event("USER_LOADING"));
                publish(SESSION_TOPIC, event("USER_LOAD_COMPLETE"));
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return initialized;
    }

    @Override
    public void setInitListener(InitListener initListener) {
        this.initListener = initListener;
    }

    /** Adds a connection listener; it is told at once that the engine is connected. */
    @Override
    public void setConnectionListener(final ConnectionListener l) {
        if (l != null && !connectionListeners.contains(l)) {
            connectionListeners.add(l);
            main.post(() -> l.onConnectionStateChanged(ConnectionState.CONNECTED, ProxyError.NONE, ErrorType.NONE));
        }
    }

    @Override
    public void removeConnectionListener(ConnectionListener l) {
        connectionListeners.remove(l);
    }

    @Override
    public void addSyncListener(final SyncListener l) {
        if (l != null && !syncListeners.contains(l)) {
            syncListeners.add(l);
            final SyncState state = getSyncState();
            main.post(() -> l.onUserStateChanged(state, 0));
        }
    }

    @Override
    public void removeSyncListener(SyncListener l) {
        syncListeners.remove(l);
    }

    @Override
    public SyncState getSyncState() {
        return currentUserId == null ? SyncState.NONE : SyncState.ONLINE;
    }

    @Override
    public boolean isConnected() {
        return currentUserId != null;
    }

    @Override
    public ConnectionState getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public void reconnect() {
        for (ConnectionListener l : connectionListeners) {
            main.post(() -> l.onConnectionStateChanged(ConnectionState.CONNECTED, ProxyError.NONE, ErrorType.NONE));
        }
    }

    @Override
    public void setProxyConfig(BinderSdkProxyConfig config) {
    }

    @Override
    public void setNotificationEnabled(String objectId, boolean enabled) {
        if (objectId != null) {
            STORE.set(objectId, Store.SELF, "notification_enabled", enabled);
        }
    }

    @Override
    public void registerCallback(FeatureFlags featureFlags) {
        this.featureFlags = featureFlags;
    }

    @Override
    public void unregisterCallback(RangeProvider rangeProvider) {
    }

    @Override
    public void addMessageListener(MessageListener l) {
        messageListeners.add(l);
    }

    @Override
    public void addBundleListener(BundleListener l) {
        bundleListeners.add(l);
    }

    @Override
    public void setCredentialListener(CredentialListener l) {
        this.credentialListener = l;
    }

    @Override
    public void flush() {
    }

    @Override
    public synchronized void cleanup() {
        callbacks.clear();
        persistent.clear();
        answered.clear();
        topics.clear();
    }
}
