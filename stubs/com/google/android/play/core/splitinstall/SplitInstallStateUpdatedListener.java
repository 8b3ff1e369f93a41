// Stand-in for Play Core split install's SplitInstallStateUpdatedListener.
package splitinstall;

public interface SplitInstallStateUpdatedListener {
    void onStateUpdate(SplitInstallSessionState state);
}
