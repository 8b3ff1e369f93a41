package com.belrazo.sdk;

/**
 * How to trust the server when linking: a pinned certificate (public key in PEM and its
 * organisation), or accepting bad certificates.
 */
public class LinkConfig {
    private String certPublicKey;
    private String certOrganization;
    private boolean ignoreBadCert;

    public String getCertPublicKey() {
        return certPublicKey;
    }

    public void setCertPublicKey(String certPublicKey) {
        this.certPublicKey = certPublicKey;
    }

    public String getCertOrganization() {
        return certOrganization;
    }

    public void setCertOrganization(String certOrganization) {
        this.certOrganization = certOrganization;
    }

    public boolean isIgnoreBadCert() {
        return ignoreBadCert;
    }

    public void setIgnoreBadCert(boolean ignoreBadCert) {
        this.ignoreBadCert = ignoreBadCert;
    }
}
