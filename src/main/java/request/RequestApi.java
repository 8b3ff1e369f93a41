/*
 * Declares a request executor that reports whether it runs synchronously or asynchronously.
 */
package request;

public interface RequestApi {

    enum ExecMode {
        Synchronous,
        Asynchronous
    }

    ExecMode getMode();

    void request(RequestOptions options, String url, Listener lis) throws BaseEntity;

    public interface Listener {
    }
}
