// Stand-in for the native tracer library (native library can't be had): there is no native code
// here to log, so the listener is only kept.
package com.belrazo.mxtracer;

public final class MXTracer {

    private static volatile OnNativeLogListener listener;
    private static volatile OnServerLogListener serverLogListener;

    private MXTracer() {
    }

    public static void setNativeLogListener(OnNativeLogListener l) {
        listener = l;
    }

    public static void setServerLogListener(OnServerLogListener l) {
        serverLogListener = l;
    }
}
