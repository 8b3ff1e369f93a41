// Stand-in for the native tracer library's log level (native library can't be had).
package com.belrazo.mxtracer;

public enum MXLogLevel {
    Debug,
    Info,
    Warn,
    Error
}
