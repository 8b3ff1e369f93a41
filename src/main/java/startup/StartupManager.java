package startup;

import android.content.Context;

/**
 * Holds what the app's start work needs from the process: the application context, given once
 * by the Application.
 */
public final class StartupManager {
    private static final StartupManager INSTANCE = new StartupManager();
    private Context context;

    private StartupManager() {
    }

    public static StartupManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
