package setup;

/**
 * Options for setting up the server domain (MepClient.setupDomain2); create() gives the defaults.
 */
public class DomainOptions {
    public static DomainOptions create() {
        return new DomainOptions();
    }
}
