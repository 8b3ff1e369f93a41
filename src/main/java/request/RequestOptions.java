package request;

/**
 * Options of one request made through {@link RequestApi}; callers pass null for the defaults.
 */
public class RequestOptions {
}
