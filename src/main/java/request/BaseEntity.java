package request;

/**
 * Failure of a request made through {@link RequestApi}.
 */
public class BaseEntity extends Exception {
    public BaseEntity(String message) {
        super(message);
    }
}
