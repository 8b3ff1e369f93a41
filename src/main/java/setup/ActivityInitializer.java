package setup;

import android.app.Activity;

import dynamicmodule.ModuleInstaller;

/**
 * Prepares an activity that may show module screens: the application's module installer makes the
 * installed modules reachable from it.
 */
public final class ActivityInitializer {
    private ActivityInitializer() {
    }

    public static void init(Activity activity) {
        if (activity.getApplication() instanceof ModuleInstaller) {
            ((ModuleInstaller) activity.getApplication()).installActivity(activity);
        }
    }
}
