/*
 * Application class that installs on-demand feature modules through Play Core split install and
 * reports each outcome to the listener registered for that module. install records the listener by
 * module name before handing off to the superclass. requestModuleInstall starts an install
 * session. If the session starts, its id is mapped to the module name so that stateListener can
 * turn later status updates into INSTALLED or FAILED callbacks; if it fails to start, FAILED is
 * reported at once. Outside legacy mode, onCreate sets up the manager and its listener first. It
 * also sets an FcmPushManager as the meet event listener when Google Play services are available
 * or updating, and only then calls super.onCreate.
 */
package com.belrazo.mepwl.bundle;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.SessionTimeoutApplication;
import com.belrazo.mepwl.fcm.FcmPushManager;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import dynamicmodule.ModuleInstaller;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

public class SplitWLApp extends SessionTimeoutApplication {
    private static final String TAG = "SplitWLApp";
    private SplitInstallManager splitInstallManager;

    /**
     * Updates for a session id not yet in sessionIdToModule are dropped, since the module name
     * comes back empty. Status 5 is reported as INSTALLED and 6 as FAILED; every other status is
     * only logged, and a module with no stored listener gets nothing.
     */
    private SplitInstallStateUpdatedListener stateListener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(@NonNull SplitInstallSessionState state) {
            Log.i(TAG, "onStateUpdate: state={}, mInstallSessionId={}", state);
            String moduleName = sessionIdToModule.get(state.getSessionId());
            if (!TextUtils.isEmpty(moduleName)) {
                ModuleInstaller.ModuleInstallListener callback = moduleCallbacks.get(moduleName);
                switch (state.getStatus()) {
                    case 5:
                        if (callback != null) {
                            callback.onInstallStateChanged(ModuleInstaller.InstallState.INSTALLED);
                        }
                        break;
                    case 6:
                        if (callback != null) {
                            callback.onInstallStateChanged(ModuleInstaller.InstallState.FAILED);
                        }
                        break;
                    default:
                        Log.i(TAG, "onStateUpdate: status={}", state.getStatus());
                }
            }
        }
    };

    /**
     * Both maps start with capacity 5 and are never cleared in this class, so a later install of
     * the same module name replaces its stored listener.
     */
    private SparseArray<String> sessionIdToModule = new SparseArray<>(5);
    private Map<String, ModuleInstaller.ModuleInstallListener> moduleCallbacks = new HashMap<>(5);

    /**
     * The Integer is the session id delivered by startInstall's success callback; it is unboxed as
     * the SparseArray key.
     */
    private void mapSessionToModule(String moduleName, Integer result) {
        Log.i(TAG, "onSuccess: result={}", result);
        sessionIdToModule.put(result, moduleName);
    }

    @Override
    public void install(String moduleName, ModuleInstaller.ModuleInstallListener listener) {
        Log.i(TAG, "install: moduleName={}", moduleName);
        // The listener is stored before super.install so it is already in place when a request's
        // success, failure or state callbacks look it up.
        moduleCallbacks.put(moduleName, listener);
        super.install(moduleName, listener);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // SplitCompat.install must follow super.attachBaseContext so the base context exists when
        // module code and resources are made reachable from the application.
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        // In legacy mode splitInstallManager stays null; shouldInstallModule checks isLegacyMode
        // first and so never touches it there.
        if (!isLegacyMode()) {
            splitInstallManager = SplitInstallManagerFactory.create(this);
            splitInstallManager.registerListener(stateListener);
            Log.i(TAG, "installed modules: {}", splitInstallManager.getInstalledModules());

            int playCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this);
            // Only SUCCESS and SERVICE_UPDATING set the push manager; any other code is logged,
            // and no meet event listener is set here.
            switch (playCode) {
                case ConnectionResult.SUCCESS:
                case ConnectionResult.SERVICE_UPDATING:
                    MepClientInternal.setMeetEventListener(new FcmPushManager());
                    break;
                default:
                    Log.i(TAG, "Google service is unavailable({}) right now.", playCode);
            }
        }
        // Called last so the split install manager and the push listener already exist when the
        // superclass's startup runs.
        super.onCreate();
    }

    @Override
    protected void requestModuleInstall(String moduleName) {
        SplitInstallRequest request = SplitInstallRequest.newBuilder()
                .addModule(moduleName)
                .build();

        // The success path only records the session mapping; the final INSTALLED or FAILED result
        // then arrives through stateListener.
        splitInstallManager.startInstall(request)
                .addOnSuccessListener(result -> mapSessionToModule(moduleName, result))
                .addOnFailureListener(e -> {
                    logFailure(e);
                    ModuleInstaller.ModuleInstallListener callback = moduleCallbacks.get(moduleName);
                    if (callback != null) {
                        callback.onInstallStateChanged(ModuleInstaller.InstallState.FAILED);
                    }
                });
    }

    /**
     * Prints an install failure. The module's listener is told FAILED by requestModuleInstall.
     */
    private static void logFailure(Exception e) {
        e.printStackTrace();
    }

    @Override
    protected boolean shouldInstallModule(String moduleName) {
        // Always true in legacy mode without touching the manager; otherwise true only when Play
        // Core already lists the module as installed.
        return isLegacyMode() || splitInstallManager.getInstalledModules().contains(moduleName);
    }

    @Override
    public void installActivity(Context context) {
        // Gives the given activity context access to installed module code and resources.
        SplitCompat.installActivity(context);
    }
}
