package y9;

/**
 * Where the server is (base URL, web socket URL, host) and which app talks to it.
 */
public interface BizServerConfig {

    String getAppName();

    int getVersionCode();

    String getBaseUrl();

    String getWebSocketUrl();

    String getHost();
}
