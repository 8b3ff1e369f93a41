/*
 * Holds one process-wide SDK instance, plus a static app context and log prefix that are only
 * stored and returned here. createLogger builds a new SDK implementation, installs a native log
 * listener, and stores the result as the shared instance. getInstance creates that instance lazily
 * on first use. Both methods lock on BinderSdk.class, and instance is volatile so the unlocked
 * first check in getInstance sees a fully published value.
 */
package app.binder.client;

import android.content.Context;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import app.sdk.BinderSdkImpl;

public class LoggerProvider {

    private static volatile BinderSdk instance;

    private static String logPrefix;
    private static android.content.Context appContext;

    /**
     * Creates the SDK instance and routes native log output to {@link Log}.
     */
    public static BinderSdk createLogger() {
        // Each direct call builds a new SDK, replaces the native listener and overwrites instance.
        // The lock is reentrant, so getInstance calling this while it already holds the lock does
        // not block.
        synchronized (BinderSdk.class) {
            BinderSdkImpl bsdk = new BinderSdkImpl();

            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String tag, MXLogLevel level, String message) {
                    // Native Info messages go to debug level, Warn to warn, and Error to error.
                    switch (level) {
                        case Info:
                            Log.d(tag, message);
                            break;
                        case Warn:
                            Log.w(tag, message);
                            break;
                        case Error:
                            Log.e(tag, message);
                            break;
                        // All other levels are dropped and never reach Log.
                        default:
                            break;
                    }
                }
            });

            instance = bsdk;
            return bsdk;
        }
    }

    public static BinderSdk getInstance() {
        if (instance == null) {
            synchronized (BinderSdk.class) {
                if (instance == null) {
                    instance = createLogger();
                }
            }
        }
        return instance;
    }

    public static android.content.Context getAppContext() {
        return appContext;
    }

    public static String getLogPrefix() {
        return logPrefix;
    }

    public static void setAppContext(android.content.Context appContext) {
        LoggerProvider.appContext = appContext;
    }

    public static void setLogPrefix(String logPrefix) {
        LoggerProvider.logPrefix = logPrefix;
    }

    /** The device and OS, as support reports show them. */
    public static String getDeviceInfo() {
        // Yields the manufacturer and the model separated by a space, then ", Android " and the OS
        // release string.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE;
    }
}
