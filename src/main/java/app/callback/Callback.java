package app.callback;

/**
 * Callback listener interface for async request.
 */
public interface Callback<T> {

    void onCompleted(T t);

    /**
     * Implementations here pass the server error code, or -1 when required data is missing.
     */
    void onError(int error, String errorMsg);
}
