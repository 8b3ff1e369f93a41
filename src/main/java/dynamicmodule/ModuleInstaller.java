package dynamicmodule;

import android.content.Context;

/**
 * Installs a feature module on demand and tells the listener how it went; installActivity makes
 * installed modules reachable from an activity.
 */
public interface ModuleInstaller {
    void install(String moduleName, ModuleInstallListener listener);

    void installActivity(Context context);

    interface ModuleInstallListener {
        void onInstallStateChanged(InstallState state);
    }

    enum InstallState {
        INSTALLED,
        FAILED
    }
}
