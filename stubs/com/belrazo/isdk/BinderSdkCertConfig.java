// Stand-in for the binder engine's certificate settings (com.belrazo.isdk): the values
// ChatClientInternal.configureSdk fills from a LinkConfig; the stand-in engine makes no TLS connection.
package com.belrazo.isdk;

public class BinderSdkCertConfig {
    public String sslPemstring;
    public String certOrgnization;
    public boolean ignorBadCert;
}
