package factory;

/**
 * The SDK's service factory that ChatClientInternal.initialize hands to AppContext; nothing asks it
 * for a service yet.
 */
public class ServiceFactoryImpl {
}
