package resource;

/**
 * A value loading in the background, with its state: requesting, completed or failed (with an
 * error code and message, or a throwable).
 */
public class Resource<T> {

    public enum Status implements ResourceStatus {
        REQUESTING,
        LOAD_MORE_REQUESTING,
        COMPLETED,
        LOAD_MORE_COMPLETED,
        FAILED
    }

    /** The states under the name some callers use; the values are the {@link Status} ones. */
    public interface ResourceStatus {
        Status REQUESTING = Status.REQUESTING;
        Status LOAD_MORE_REQUESTING = Status.LOAD_MORE_REQUESTING;
        Status COMPLETED = Status.COMPLETED;
        Status LOAD_MORE_COMPLETED = Status.LOAD_MORE_COMPLETED;
        Status FAILED = Status.FAILED;
    }

    private Status status;
    private T data;
    private int errorCode;
    private String message;
    private Throwable throwable;

    public Resource() {
    }

    public Resource(Status status) {
        this.status = status;
    }

    /** A completed value. */
    public Resource(T data) {
        this(data, Status.COMPLETED);
    }

    public Resource(T data, Status status) {
        this.data = data;
        this.status = status;
    }

    public Resource(Status status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    public Resource(Status status, int errorCode, String message) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
    }

    public Resource(Status status, Throwable throwable) {
        this.status = status;
        this.throwable = throwable;
        this.message = throwable != null ? throwable.getMessage() : null;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return "Resource{status=" + status + ", data=" + data + ", errorCode=" + errorCode
                + ", message=" + message + '}';
    }
}
