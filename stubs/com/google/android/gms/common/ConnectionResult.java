// Stand-in for Play services' ConnectionResult (the status codes, values as the real ones).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_UPDATING = 18;
}
