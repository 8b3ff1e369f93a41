// Stand-in for the co-browse engine (com.belrazo.mxcb), a native SDK no registry serves.
// The settings the app fills before starting or joining a co-browse session.
package com.belrazo.mxcb;

public class QuaraRaConfig {
    public String pageSequence;
    public String userName;
    public String host;
    public final TpConfig tpConfig = new TpConfig();

    /** Where the engine's transport connects. */
    public static class TpConfig {
        public String meetId;
        public String rosterId;
        public String serverAddr;
        public String serverUrl;
        public String token;
        public int tcpPort;
    }
}
