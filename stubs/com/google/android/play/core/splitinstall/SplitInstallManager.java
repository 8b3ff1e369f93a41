// Stand-in for Play Core split install's SplitInstallManager. There is no store to download
// modules from here: every module's code is already in the one build, so a requested install
// succeeds at once; its session state (INSTALLED) reaches the listeners on the main loop, after
// the returned task's own listeners.
package com.google.android.play.core.splitinstall;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SplitInstallManager {
    private final Set<String> installedModules = new HashSet<>();
    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    private int lastSessionId;

    SplitInstallManager() {
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(installedModules);
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        int sessionId = ++lastSessionId;
        installedModules.addAll(request.getModuleNames());
        SplitInstallSessionState state = new SplitInstallSessionState(sessionId, SplitInstallSessionState.INSTALLED);
        // Posted twice, so the state comes after the returned task's listeners, which run on the
        // main loop too.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> handler.post(() -> {
            for (SplitInstallStateUpdatedListener l : new ArrayList<>(listeners)) {
                l.onStateUpdate(state);
            }
        }));
        return Tasks.forResult(sessionId);
    }
}
