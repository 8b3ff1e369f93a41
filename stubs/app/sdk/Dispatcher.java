// Stand-in for the binder engine and its server: routes requests and property reads.
package app.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Request type to handler, and computed property name to provider. Areas register into it.
 */
public final class Dispatcher {

    /** Answers one request; see {@link Call}. */
    public interface RequestHandler {
        void handle(Call call);
    }

    /**
     * Computes a property that is not stored as such (for example "is_myself"). Returns
     * {@link #NOT_HANDLED} to fall back to the stored value.
     */
    public interface PropertyProvider {
        Object get(BinderSdkImpl sdk, String objectId, String id);
    }

    public static final Object NOT_HANDLED = new Object();

    private final Map<String, RequestHandler> handlers = new HashMap<>();
    private final Map<String, RequestHandler> lists = new HashMap<>();
    private final Map<String, PropertyProvider> properties = new HashMap<>();

    public void on(String type, RequestHandler handler) {
        handlers.put(type, handler);
    }

    /**
     * Answers RETRIEVE_LIST for one "property" (list name) when the default (the items of that
     * list in the store, see Lists) does not fit.
     */
    public void onList(String property, RequestHandler handler) {
        lists.put(property, handler);
    }

    public RequestHandler listHandler(String property) {
        return lists.get(property);
    }

    public void property(String name, PropertyProvider provider) {
        properties.put(name, provider);
    }

    RequestHandler handler(String type) {
        return handlers.get(type);
    }

    PropertyProvider provider(String name) {
        return properties.get(name);
    }
}
