/*
 * Adapts a co-browse core to the MeetingSession and SessionCallbacks interfaces, mapping most
 * interface calls onto one core operation and turning core completion callbacks into Callback
 * results, with errors converted by MeetErrorImpl. A session begins with joinQuaraRa or
 * startQuaraRa. Each stores the status callback, pushes user info, builds a config from binder
 * settings and hands over a copy of the app proxy, and only their success sets the active flag.
 * Core listener events go to two fields: eventListener, set through setListener, and
 * statusCallback, where onError(null) signals an end without a core error. Quitting, force ending,
 * error notifications and a None status clear active. releaseInstance detaches both listeners and
 * quits, if needed, before releasing the core.
 */
package quarara;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.board.SessionManager;
import app.board.helpers.CollectionUtils;
import app.callback.LiveSessionInteractorImpl;
import app.meet.error.MeetErrorImpl;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.MeetingSession;
import com.belrazo.mxcb.QuaraRaConfig;
import com.belrazo.mxcb.QuaraRaCore;
import com.belrazo.mxcb.CBProvider.CBErrorCode;
import com.belrazo.mxcb.QuaraRaCore.Status;
import com.belrazo.mxcb.QuaraRaCore.Tool;
import com.belrazo.mxcb.QuaraRaCore.ToolCallback;
import com.belrazo.mxcb.Tab;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import meet.session.SessionCallbacks;
import proxy.ProxyManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Co-Browse module implementation built on the co-browse core,
 * exposed through the MeetingSession interface.
 */
public class QuaraRaManager implements MeetingSession, SessionCallbacks {
    private static final String TAG = "a";
    /**
     * True only between a successful joinQuaraRa or startQuaraRa and the next quit, force end,
     * core error notification or None status. It decides whether a None status is reported and
     * whether releaseInstance must quit first.
     */
    private boolean active = false;
    /**
     * Set by the first controller notification and never cleared in this class. Over the life of
     * this manager only the very first controller change is withheld from eventListener, even if
     * several sessions are joined.
     */
    private boolean controllerNotified = false;
    /**
     * Receives controller, open-URL, tab and tool events from the core listener; while null those
     * events are only logged.
     */
    @Nullable
    private MeetingSessionListener eventListener;
    /**
     * Replaced by every joinQuaraRa and startQuaraRa call. onError with a converted code means a
     * core failure; onError(null) means the session ended through a None status, a quit or a force
     * end.
     */
    @Nullable
    private MeetingErrorCallback statusCallback;
    /**
     * Source of the connection settings read in buildConfig, all looked up under the current
     * binder id.
     */
    @NonNull
    private final BinderSdk settings;
    /**
     * Supplies the binder id, the local roster entry and the page being shared.
     */
    @NonNull
    private final LiveSessionInteractorImpl meetContext;

    /**
     * Listener for co-browse core events.
     */
    private final QuaraRaCore.Listener quaraRaListener = new QuaraRaCore.Listener() {

        // Any core error ends the session as far as this class is concerned. active is cleared, so
        // a later None status is not reported a second time.
        @Override
        public void onCBErrorNotification(QuaraRaCore quaraRaCore, CBErrorCode error) {
            Log.d(TAG, "onCBErrorNotification: {}", error);
            active = false;
            if (statusCallback != null) {
                statusCallback.onError(MeetErrorImpl.fromCallbackError(error));
            }
        }

        @Override
        public void onCBStatusNotification(QuaraRaCore quaraRaCore, Status status) {
            // Clearing active before reporting makes this fire at most once per session. A None
            // that arrives while inactive, such as after a quit that already cleared active,
            // reports nothing.
            if (active && status == Status.None) {
                active = false;
                if (statusCallback != null) {
                    statusCallback.onError(null);
                }
            }
            Log.d(TAG, "onCBStatusNotification: {}", status);
        }

        @Override
        public void onCBConnectionNotification(QuaraRaCore quaraRaCore, boolean connected) {
            Log.d(TAG, "onCBConnectionNotification: {}", connected);
        }

        @Override
        public void onCBControllerNotification(QuaraRaCore quaraRaCore, String controller) {
            Log.d(TAG, "onCBControllerNotification: {}", controller);
            // the first controller notification is skipped
            if (!controllerNotified) {
                controllerNotified = true;
                return;
            }
            if (eventListener != null) {
                eventListener.onMessage(controller);
            }

        }

        // Core events go to differently named listener methods: an opened URL goes to onClosed, a
        // tab update to onLeft, and a tool switch to onStateChanged with the tool's numeric id.
        @Override
        public void onCBOpenUrl(QuaraRaCore quaraRaCore) {
            Log.d(TAG, "onCBOpenUrl");
            if (eventListener != null) {
                eventListener.onClosed();
            }
        }

        @Override
        public void onCBTabUpdate(QuaraRaCore quaraRaCore) {
            Log.d(TAG, "onCBTabUpdate");
            if (eventListener != null) {
                eventListener.onLeft();
            }
        }

        @Override
        public void onCBSwitchTool(QuaraRaCore quaraRaCore, Tool tool) {
            Log.d(TAG, "onCBSwitchTool: {}", tool);
            if (eventListener != null) {
                eventListener.onStateChanged(tool.getId());
            }
        }
    };

    /*
     * The instance of the Co-Browse core component
     */
    @NonNull
    private final QuaraRaCore quaraRaCore;

    /**
     * Constructs a Co-Browse manager
     *
     * @param ctx     the context
     * @param sdk     the settings
     * @param context the meet context
     * @throws Exception the exception generated while initializing co-browse core
     */
    public QuaraRaManager(@NonNull Context ctx, @NonNull BinderSdk sdk, @NonNull LiveSessionInteractorImpl context)
            throws Exception {
        // quaraRaListener is a field initializer, so it is already set when the constructor body
        // passes it here. An exception from create propagates and no instance is built.
        // MutableContextWrapper lets the base context be swapped later through setBaseContext.
        this.quaraRaCore = QuaraRaCore.create(new MutableContextWrapper(ctx), quaraRaListener);
        this.settings = sdk;
        this.meetContext = context;
    }

    /*
     * Build Co-Browse config from the binder settings and the session
     * @param sequence sequence of the current binder page, may be null
     */
    private QuaraRaConfig buildConfig(String sequence) {
        // Each value below is read under this binder id with an empty second key; the address,
        // URL, port, meeting id and token all come from the desktop share settings.
        String binderId = meetContext.getBinderId();
        String addr = settings.getString(binderId, "", "desktop_share_conf_address");
        String url = settings.getString(binderId, "", "desktop_share_conf_url");
        // The numeric setting is cast to int before it becomes the TCP port.
        int port = (int) settings.getNumber(binderId, "", "desktop_share_conf_port");

        QuaraRaConfig cfg = new QuaraRaConfig();
        // Left at QuaraRaConfig's default when null. startQuaraRa always passes null;
        // joinQuaraRa passes the current page's sequence when a page exists.
        if (sequence != null) {
            cfg.pageSequence = sequence;
        }
        // The chained calls assume a current session with a profile; the display name comes from
        // there, not from the MeetingConfig passed to join or start.
        cfg.userName = SessionManager.getInstance().getSessionInfo().getProfile().getName();
        cfg.tpConfig.meetId = settings.getString(binderId, "", "desktop_share_conf_id");
        cfg.tpConfig.rosterId = meetContext.getMyRoster().getParticipantId();
        // The bare address setting gets the secure WebSocket scheme in front and the /ds path
        // after it, while the separate URL setting is used unchanged.
        cfg.tpConfig.serverAddr = String.format("wss://%s/ds", addr);
        cfg.tpConfig.serverUrl = url;
        cfg.tpConfig.token = settings.getString(binderId, "", "desktop_share_conf_token");
        cfg.tpConfig.tcpPort = port;
        // The host is taken from the configured URL; Uri.getHost returns null when the URL has no
        // authority part, and that null is stored as is.
        cfg.host = Uri.parse(url).getHost();
        return cfg;
    }

    /**
     * Copy proxy settings
     */
    private static NetworkProxy copyNetworkProxy() {
        NetworkProxy currentProxy = ProxyManager.getInstance().getProxy();
        // Returns null when no proxy is configured or its host string is null or empty. Otherwise
        // it returns a new NetworkProxy with each field copied, so the core holds its own object
        // rather than the ProxyManager's.
        if (currentProxy != null && !TextUtils.isEmpty(currentProxy.proxy)) {
            NetworkProxy sdkProxy = new NetworkProxy();
            sdkProxy.proxy = currentProxy.proxy;
            sdkProxy.port = currentProxy.port;
            sdkProxy.authorization = currentProxy.authorization;
            sdkProxy.name = currentProxy.name;
            sdkProxy.pass = currentProxy.pass;
            sdkProxy.httpEnabled = currentProxy.httpEnabled;
            sdkProxy.httpsEnabled = currentProxy.httpsEnabled;
            sdkProxy.socket5Enabled = currentProxy.socket5Enabled;
            return sdkProxy;
        }
        return null;
    }

    /**
     * Detaches both listeners first, so the quit issued below reports to nobody.
     * QuaraRaCore.releaseInstance() is then called right away, without waiting for that quit to
     * complete.
     */
    public void releaseInstance() {
        eventListener = null;
        statusCallback = null;
        // A session that never became active, or has already ended, skips the quit and goes
        // straight to releasing the core.
        if (active) {
            start(null);
        }
        Log.d(TAG, "releaseInstance...");
        QuaraRaCore.releaseInstance();
    }

    @Override
    public void endMeeting(@Nullable final Callback<Void> cb) {
        Log.d(TAG, "forceEndQuaraRa...");
        // active is cleared before the request rather than on completion, so a None status
        // arriving while the force end is in flight is not reported through the listener path.
        active = false;
        quaraRaCore.forceEndQuaraRa(new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "forceEndQuaraRa failed: error={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }
                // The status callback hears of the end even when the force end failed; the failure
                // code goes only to cb.
                if (statusCallback != null) {
                    statusCallback.onError(null);
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "forceEndQuaraRa successfully!");
                if (cb != null) {
                    cb.onCompleted(null);
                }
                if (statusCallback != null) {
                    statusCallback.onError(null);
                }
            }
        });
    }

    /**
     * The message text is handed to the core as a URL to open. The result comes back through cb
     * alone, and statusCallback is not touched.
     */
    @Override
    public void sendMessage(@NonNull String message, @Nullable final Callback<Void> cb) {
        Log.d(TAG, "openUrl: {}...", message);
        quaraRaCore.openUrl(message, new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "openUrl failed: code={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "openUrl successfully!");
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        });
    }

    /**
     * Quits co-browse through quitQuaraRa; releaseInstance calls it with a null callback for that
     * purpose.
     */
    @Override
    public void start(@Nullable final Callback<Void> cb) {
        Log.d(TAG, "quitQuaraRa...");
        // Same ordering as endMeeting: active drops at once. Both completion branches then send
        // onError(null) to whatever statusCallback holds when the quit completes, which is null
        // after releaseInstance.
        active = false;
        quaraRaCore.quitQuaraRa(new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "quitQuaraRa failed: error={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }

                if (statusCallback != null) {
                    statusCallback.onError(null);
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "quitQuaraRa successfully!");

                if (cb != null) {
                    cb.onCompleted(null);
                }

                if (statusCallback != null) {
                    statusCallback.onError(null);
                }
            }
        });
    }

    /**
     * The integer is turned into a Tool with Tool.fromId; getCount and onCBSwitchTool hand out
     * tool ids through getId.
     */
    @Override
    public void setLayout(int toolId, @Nullable final Callback<Void> cb) {
        Log.d(TAG, "selectTool: {}...", toolId);
        quaraRaCore.selectTool(Tool.fromId(toolId), new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "selectTool failed: code={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "selectTool successfully!");
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        });
    }

    /**
     * Closes the core tab with the given tab's id; no completion is reported to the caller.
     */
    @Override
    public void addMember(@NonNull Tab tab) {
        Log.d(TAG, "closeTab: {}", tab.getId());
        quaraRaCore.closeTab(tab.getId());
    }

    /**
     * Asks the core for its current tool and completes with that tool's id. With a null callback
     * the core is never queried, since nobody would receive the answer.
     */
    @Override
    public void getCount(@Nullable final Callback<Integer> callback) {
        if (callback == null) {
            Log.d(TAG, "getTool aborted: no callback");
            return;
        }
        quaraRaCore.getTool(new ToolCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                Log.d(TAG, "getTool failed: error={}", errorCode);
                callback.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
            }

            @Override
            public void onSuccess(Tool tool) {
                Log.d(TAG, "getTool: {}", tool);
                callback.onCompleted(tool.getId());
            }
        });
    }

    /**
     * Hands out the core's content WebView itself as the session view.
     */
    @NonNull
    @Override
    public View getView() {
        WebView view = quaraRaCore.getContentView();
        Log.d(TAG, "getContentView: {}", view);
        return view;
    }

    /**
     * Returns the core's current controller, the same kind of value that controller notifications
     * pass to eventListener.onMessage.
     */
    @NonNull
    @Override
    public String getMeetingId() {
        String controller = quaraRaCore.getController();
        Log.d(TAG, "getController: {}", controller);
        return controller;
    }

    /**
     * Hands control to the given controller through assignControl; the result reaches cb only.
     */
    @Override
    public void renameMeeting(@NonNull String controller, @Nullable final Callback<Void> cb) {
        Log.d(TAG, "assignControl: {}...", controller);
        quaraRaCore.assignControl(controller, new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "assignControl failed: code={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "assignControl successfully!");
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        });
    }

    /**
     * Recording start, like stopRecording below, reports only through cb and leaves active
     * unchanged.
     */
    @Override
    public void startRecording(@Nullable final Callback<Void> cb) {
        Log.d(TAG, "startRecording...");
        quaraRaCore.startRecording(new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "startRecording failed, error={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "startRecording successfully!");
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        });
    }

    /**
     * Arrays.asList wraps the core's tab array in a fixed-size list backed by that array, so
     * callers cannot add or remove entries.
     */
    @NonNull
    @Override
    public Collection<Tab> getMembers() {
        List<Tab> tabs = Arrays.asList(quaraRaCore.getTabs());
        Log.d(TAG, "getTabs: {}", CollectionUtils.join(tabs));
        return tabs;
    }

    /**
     * Only the event listener is set here; statusCallback is set by joinQuaraRa and startQuaraRa.
     */
    @Override
    public void setListener(@Nullable MeetingSessionListener listener) {
        this.eventListener = listener;
    }

    /**
     * The session lifecycle callbacks are empty. This class tracks session state only through the
     * core listener and its own completions.
     */
    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onSessionFailed() {
    }

    @Override
    public void onSessionStopped() {
    }

    /**
     * Selects the core tab with the given tab's id; like addMember it returns without a
     * completion.
     */
    @Override
    public void removeMember(@NonNull Tab tab) {
        Log.d(TAG, "selectTab: {}", tab.getId());
        quaraRaCore.selectTab(tab.getId());
    }

    /**
     * Join a co-browse session
     *
     * @param cfg     the session config
     * @param errorCb the status callback
     * @param cb      the callback
     */
    public void joinQuaraRa(@NonNull MeetingConfig cfg, @Nullable final MeetingErrorCallback errorCb,
                             @Nullable final Callback<Void> cb) {
        Log.d(TAG, "joinQuaraRa...");
        // Stored before the core call, so a core error notification raised during the join already
        // reaches this callback; any previous session's callback is dropped.
        this.statusCallback = errorCb;
        // User id and name from cfg go to the core directly, while the config built below carries
        // the profile name from SessionManager.
        quaraRaCore.setUserInfo(cfg.userId, cfg.userName);
        // When a page is being shared, its sequence number is sent as a decimal string. With no
        // page the sequence stays null and buildConfig leaves the config's default.
        PageEntity page = meetContext.getSharingPage();
        String sequence = null;
        if (page != null) {
            sequence = String.valueOf(page.getSequence());
        }
        quaraRaCore.joinQuaraRa(buildConfig(sequence), copyNetworkProxy(),
                new QuaraRaCore.CompletionCallback() {
                    @Override
                    public void onError(CBErrorCode errorCode) {
                        // invoked when fail
                        Log.d(TAG, "joinQuaraRa failed, error={}", errorCode);
                        // A failed join leaves the session inactive, and only cb hears of it;
                        // statusCallback is not called here.
                        active = false;
                        if (cb != null) {
                            cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // invoked when success
                        Log.d(TAG, "joinQuaraRa successfully!");
                        // Success is the point where active turns true, which enables None status
                        // reporting and the quit in releaseInstance.
                        active = true;
                        if (cb != null) {
                            cb.onCompleted(null);
                        }
                    }
                });
    }

    /**
     * Start co-browse sharing.
     *
     * @param cfg     the session config
     * @param errorCb the status callback
     * @param cb      the callback
     */
    public void startQuaraRa(@NonNull MeetingConfig cfg,
                              @Nullable final MeetingErrorCallback errorCb, @Nullable final Callback<Void> cb) {
        // Unlike joinQuaraRa, no page sequence is sent, and cfg.initialUrl is passed to the core
        // along with the config.
        Log.d(TAG, "startQuaraRa: {}...", cfg);
        this.statusCallback = errorCb;
        quaraRaCore.setUserInfo(cfg.userId, cfg.userName);
        quaraRaCore.startQuaraRa(buildConfig(null), copyNetworkProxy(), cfg.initialUrl, new
                QuaraRaCore.CompletionCallback() {
                    @Override
                    public void onError(CBErrorCode errorCode) {
                        // invoked when fail
                        Log.d(TAG, "startQuaraRa failed, error={}", errorCode);
                        // Failure mirrors joinQuaraRa: active is cleared, cb is told, and
                        // statusCallback is left untouched.
                        active = false;
                        if (cb != null) {
                            cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                        }
                    }

                    @Override
                    public void onSuccess() {
                        // invoked when success
                        Log.d(TAG, "startQuaraRa successfully!");
                        // Same rule as in joinQuaraRa: only a successful start marks the session
                        // active.
                        active = true;
                        if (cb != null) {
                            cb.onCompleted(null);
                        }
                    }
                });
    }

    /**
     * Stop recording.
     *
     * @param cb the callback
     */
    public void stopRecording(@Nullable final Callback<Void> cb) {
        // A public method of this class rather than an interface override; like startRecording it
        // does not change active.
        Log.d(TAG, "stopRecording...");
        quaraRaCore.stopRecording(new QuaraRaCore.CompletionCallback() {
            @Override
            public void onError(CBErrorCode errorCode) {
                // invoked when fail
                Log.d(TAG, "stopRecording failed, error={}", errorCode);
                if (cb != null) {
                    cb.onFailed(MeetErrorImpl.fromCallbackError(errorCode));
                }
            }

            @Override
            public void onSuccess() {
                // invoked when success
                Log.d(TAG, "stopRecording successfully!");
                if (cb != null) {
                    cb.onCompleted(null);
                }
            }
        });
    }
}
