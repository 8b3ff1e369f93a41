/*
 * Answers boolean flags from a single lazily created instance: each flag id is read once as a
 * boolean resource through the stored context, wrapped in a ToggleState, and cached. setContext
 * must be called before isEnabled reaches an uncached id.
 */
package app.config2;

import android.content.Context;
import android.util.SparseArray;

import flags.ToggleState;

public final class ConfigManager {

    /**
     * Being volatile lets the double-checked null test in getInstance see a fully constructed
     * object without taking the lock.
     */
    private static volatile ConfigManager instance;
    private SparseArray<ToggleState> flagCache = new SparseArray<ToggleState>();
    private Context context;

    private ConfigManager() {
    }

    /**
     * Returns the cached entry when one exists, so a context set later does not change flags that
     * were already read.
     */
    private ToggleState getFlag(int flag) {
        ToggleState cachedFlag = flagCache.get(flag);
        if (cachedFlag != null) {
            return cachedFlag;
        }

        boolean booleanVal = context.getResources().getBoolean(flag);
        ToggleState newFlag = new ToggleState(booleanVal, true);
        flagCache.put(flag, newFlag);

        return newFlag;
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            // Thread safe
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isEnabled(int flag) {
        return getFlag(flag).getChecked();
    }
}
