package app.launcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opens what an add-file action of the host app's own (one the add-file sheet does not handle
 * itself, e.g. an import from another app) stands for.
 */
public interface Launcher {

    void launch(Activity activity, int actionId, Bundle args);
}
