package app.hook;

import android.app.Activity;

/**
 * An optional listener told when an activity gets its base context. None is installed by default.
 */
public class ActivityHooks {

    public interface Listener {
        void onActivityAttached(Activity activity);
    }

    private static Listener sListener;

    public static Listener getListener() {
        return sListener;
    }

    public static void setListener(Listener listener) {
        sListener = listener;
    }
}
