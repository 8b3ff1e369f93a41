// Stand-in for Play Core split install's SplitInstallStateUpdatedListener.
package com.google.android.play.core.splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
