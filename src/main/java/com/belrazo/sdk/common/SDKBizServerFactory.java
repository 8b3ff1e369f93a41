/*
 * Supplies server settings for the BizServerFactory contract through one inner BizServerConfig,
 * which is created with the factory. An instance is set up either with a bare host or with
 * separate HTTP and WebSocket URLs, and each constructor leaves the other mode's fields null. When
 * a host is set, every getter uses it: the base URL and the WebSocket URL add or swap the scheme
 * on it, and the host is returned exactly as given. Otherwise the explicit URLs are returned, and
 * the host is read from the HTTP URL, with a fixed fallback.
 */
package com.belrazo.sdk.common;

import android.net.Uri;

import core.AppContext;
import y9.BizServerConfig;
import y9.BizServerFactory;

public class SDKBizServerFactory implements BizServerFactory {
    private BizServerConfig provider = new DefaultBizServerConfig();
    private final String httpUrl;
    private final String webSocketUrl;
    private final String serverHost;

    public SDKBizServerFactory(String httpUrl, String webSocketUrl) {
        this.serverHost = null;
        this.httpUrl = httpUrl;
        this.webSocketUrl = webSocketUrl;
    }

    public SDKBizServerFactory(String serverHost) {
        this.serverHost = serverHost;
        this.httpUrl = null;
        this.webSocketUrl = null;
    }

    @Override
    public BizServerConfig getProvider() {
        return this.provider;
    }

    private class DefaultBizServerConfig implements BizServerConfig {
        @Override
        public String getAppName() {
            String appName = AppContext.getInstance().getAppName();
            if (util.StringUtils.isEmpty(appName)) {
                appName = "Example App";
            }
            return appName;
        }

        @Override
        public int getVersionCode() {
            return 221019;
        }

        @Override
        public String getBaseUrl() {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(serverHost)) {
                return serverHost.startsWith("https://") ? serverHost : "https://" + serverHost;
            }
            return httpUrl;
        }

        @Override
        public String getWebSocketUrl() {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(serverHost)) {
                return serverHost.startsWith("https://") ? serverHost.replaceFirst("https://", "wss://") : "wss://" + serverHost;
            }
            return webSocketUrl;
        }

        @Override
        public String getHost() {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(serverHost)) {
                // A host given with a scheme is returned with that scheme still on it.
                return serverHost;
            }
            if (!org.apache.commons.lang3.StringUtils.isEmpty(httpUrl)) {
                Uri uri = Uri.parse(httpUrl);
                if (!org.apache.commons.lang3.StringUtils.isEmpty(uri.getHost())) {
                    return uri.getHost();
                }
            }
            // Reached when no host is set and httpUrl is empty or parses to a URI that has no
            // host.
            return "server.example";
        }
    }
}
