package filesource;

import android.content.Context;
import android.os.Bundle;

/**
 * A host app's file source (a cloud drive, ...) offered in the file pickers: it handles the picker
 * action with the given id.
 */
public interface FileSourceHandler {
    void handleAction(Context context, int actionId, Bundle extra);
}
