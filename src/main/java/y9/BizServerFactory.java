package y9;

/**
 * Gives the server settings in use (AppContext keeps the factory).
 */
public interface BizServerFactory {

    BizServerConfig getProvider();
}
