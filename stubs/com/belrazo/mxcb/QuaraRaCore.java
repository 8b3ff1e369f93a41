// Stand-in for the co-browse engine (com.belrazo.mxcb), a native SDK no registry serves.
// Only the members the app calls. The session lives in memory: tabs open in one WebView, the
// user who starts or joins holds control, and every request completes at once.
package com.belrazo.mxcb;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.List;

public class QuaraRaCore implements CBProvider {

    public enum Status { None, Connecting, Active }

    /** Drawing tools of the shared page. */
    public enum Tool {
        None(0), Pointer(1), Pen(2), Highlighter(3), Eraser(4);

        private final int id;

        Tool(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static Tool fromId(int id) {
            for (Tool t : values()) {
                if (t.id == id) {
                    return t;
                }
            }
            return None;
        }
    }

    public interface Listener {
        void onCBErrorNotification(QuaraRaCore core, CBErrorCode error);

        void onCBStatusNotification(QuaraRaCore core, Status status);

        void onCBConnectionNotification(QuaraRaCore core, boolean connected);

        void onCBControllerNotification(QuaraRaCore core, String controller);

        void onCBOpenUrl(QuaraRaCore core);

        void onCBTabUpdate(QuaraRaCore core);

        void onCBSwitchTool(QuaraRaCore core, Tool tool);
    }

    public interface CompletionCallback {
        void onError(CBErrorCode errorCode);

        void onSuccess();
    }

    public interface ToolCallback {
        void onError(CBErrorCode errorCode);

        void onSuccess(Tool tool);
    }

    private static QuaraRaCore sInstance;

    private final Context context;
    private final Listener listener;
    private final List<Tab> tabs = new ArrayList<>();
    private WebView contentView;
    private Status status = Status.None;
    private Tool tool = Tool.None;
    private String userId;
    private String controller;
    private boolean recording;
    private int nextTabId = 1;

    private QuaraRaCore(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static synchronized QuaraRaCore create(Context context, Listener listener) throws Exception {
        sInstance = new QuaraRaCore(context, listener);
        return sInstance;
    }

    public static synchronized void releaseInstance() {
        sInstance = null;
    }

    public void setUserInfo(String userId, String userName) {
        this.userId = userId;
    }

    private void begin(String url, CompletionCallback cb) {
        status = Status.Active;
        controller = userId;
        listener.onCBConnectionNotification(this, true);
        listener.onCBStatusNotification(this, status);
        if (url != null) {
            openUrl(url, null);
        }
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public void startQuaraRa(QuaraRaConfig config, NetworkProxy proxy, String initialUrl, CompletionCallback cb) {
        begin(initialUrl, cb);
    }

    public void joinQuaraRa(QuaraRaConfig config, NetworkProxy proxy, CompletionCallback cb) {
        begin(null, cb);
    }

    private void end(CompletionCallback cb) {
        if (status == Status.None) {
            if (cb != null) {
                cb.onError(CBErrorCode.NOT_STARTED);
            }
            return;
        }
        status = Status.None;
        tabs.clear();
        recording = false;
        listener.onCBStatusNotification(this, status);
        listener.onCBConnectionNotification(this, false);
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public void quitQuaraRa(CompletionCallback cb) {
        end(cb);
    }

    public void forceEndQuaraRa(CompletionCallback cb) {
        end(cb);
    }

    public void openUrl(String url, CompletionCallback cb) {
        Tab tab = new Tab(String.valueOf(nextTabId++), url);
        tabs.add(tab);
        getContentView().loadUrl(url);
        listener.onCBOpenUrl(this);
        listener.onCBTabUpdate(this);
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public Tab[] getTabs() {
        return tabs.toArray(new Tab[0]);
    }

    public void selectTab(String tabId) {
        for (Tab tab : tabs) {
            if (tab.getId().equals(tabId)) {
                getContentView().loadUrl(tab.getUrl());
                listener.onCBTabUpdate(this);
                return;
            }
        }
        listener.onCBErrorNotification(this, CBErrorCode.INVALID_TAB);
    }

    public void closeTab(String tabId) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).getId().equals(tabId)) {
                tabs.remove(i);
                listener.onCBTabUpdate(this);
                return;
            }
        }
    }

    public void selectTool(Tool tool, CompletionCallback cb) {
        this.tool = tool;
        listener.onCBSwitchTool(this, tool);
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public void getTool(ToolCallback cb) {
        cb.onSuccess(tool);
    }

    public String getController() {
        return controller;
    }

    public void assignControl(String controller, CompletionCallback cb) {
        this.controller = controller;
        listener.onCBControllerNotification(this, controller);
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public WebView getContentView() {
        if (contentView == null) {
            contentView = new WebView(context);
        }
        return contentView;
    }

    public void startRecording(CompletionCallback cb) {
        recording = true;
        if (cb != null) {
            cb.onSuccess();
        }
    }

    public void stopRecording(CompletionCallback cb) {
        recording = false;
        if (cb != null) {
            cb.onSuccess();
        }
    }
}
