// Stand-in for the native transport library's proxy settings (com.belrazo.mxtp), which no
// registry serves: the plain settings holder the app fills and reads.
package com.belrazo.mxtp;

public class NetworkProxy {
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean authorization;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
}
