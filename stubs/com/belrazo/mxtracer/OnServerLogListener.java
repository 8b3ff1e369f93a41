// Stand-in for the native tracer library (native library can't be had): its server-log channel,
// the lines the tracer wants sent to the server.
package com.belrazo.mxtracer;

public interface OnServerLogListener {
    void onOutputServerLog(String tag, int level, String message);
}
