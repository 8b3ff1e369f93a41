package galdaza;

import android.os.Bundle;

/**
 * The interface of bundle callback.
 */

public interface BundleListener {

    /**
     * Receives a plugin id and an instance id with a bundle payload.
     */
    void onEvent(String pluginId, String instanceId, Bundle dataObject);
}
