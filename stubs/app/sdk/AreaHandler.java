// Stand-in for the binder engine and its server: one area's request handlers.
package app.sdk;

/**
 * One area of the engine (sign-in, chat, files, ...). An implementation lives in
 * app.sdk.handlers, is named after its area (see {@link BinderSdkImpl#AREAS}), has a public no-arg
 * constructor and registers its request types and computed properties in {@link #register}.
 */
public interface AreaHandler {

    void register(Dispatcher dispatcher);
}
