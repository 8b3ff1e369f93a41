// Stand-in for Play Core split install's SplitInstallManagerFactory.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    public static SplitInstallManager create(Context context) {
        return new SplitInstallManager();
    }
}
