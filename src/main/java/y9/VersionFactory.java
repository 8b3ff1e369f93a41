package y9;

/**
 * Gives the version provider in use (AppContext keeps the factory).
 */
public interface VersionFactory {

    VersionProvider getVersionProvider();
}
