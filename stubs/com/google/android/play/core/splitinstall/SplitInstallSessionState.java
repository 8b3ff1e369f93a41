// Stand-in for Play Core split install's SplitInstallSessionState (status 5 = INSTALLED,
// 6 = FAILED, as the real one).
package com.google.android.play.core.splitinstall;

public class SplitInstallSessionState {
    public static final int INSTALLED = 5;
    public static final int FAILED = 6;
    private final int sessionId;
    private final int status;

    SplitInstallSessionState(int sessionId, int status) {
        this.sessionId = sessionId;
        this.status = status;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getStatus() {
        return status;
    }
}
