package y9;

/**
 * Version information of the SDK as the server sees it.
 */
public interface VersionProvider {
}
