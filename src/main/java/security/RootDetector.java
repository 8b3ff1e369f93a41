package security;

import android.content.Context;

import java.io.File;

/**
 * Tells whether the device is rooted: a su binary in one of the usual places, or a root manager
 * app installed.
 */
public class RootDetector {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/su/bin/su"};
    private static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser"};
    private final Context context;

    public RootDetector(Context context) {
        this.context = context;
    }

    public boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        for (String pkg : ROOT_PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
                // not installed
            }
        }
        return false;
    }
}
