// Stand-in for the native tracer library's log listener (native library can't be had).
package com.belrazo.mxtracer;

public interface OnNativeLogListener {

    void onOutputLocalLog(String tag, MXLogLevel level, String message);
}
