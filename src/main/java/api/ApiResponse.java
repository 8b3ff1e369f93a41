package api;

/**
 * Answer to an {@link ApiRequest}: a status, error code and message when it failed, and the data.
 * A PENDING answer reports progress and is followed by a final SUCCESS or ERROR answer.
 */
public class ApiResponse {

    public enum ResponseStatus {
        SUCCESS,
        ERROR,
        PENDING
    }

    /** Status names some callers use; the values are those of {@link ResponseStatus}. */
    public interface Status {
        ResponseStatus SUCCESS = ResponseStatus.SUCCESS;
    }

    public interface Result {
        ResponseStatus SUCCESS = ResponseStatus.SUCCESS;
    }

    public static final int ERROR_NOT_FOUND = 404;

    private final ResponseStatus status;
    private final int errorCode;
    private final String errorMessage;
    private final String errorDescription;
    private final ResponseData data;
    /** The answer's data (the same object as getData()), as some callers read it. */
    public final ResponseData content;
    private String requestId;

    public ApiResponse(ResponseStatus status, int errorCode, String errorMessage, String errorDescription,
                       ResponseData data) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDescription = errorDescription;
        this.data = data;
        this.content = data;
    }

    /** Done with the answer: it holds nothing to give back, so this does nothing. */
    public void recycle() {
    }

    public static ApiResponse success(ResponseData data) {
        return new ApiResponse(ResponseStatus.SUCCESS, 0, null, null, data);
    }

    public static ApiResponse pending(ResponseData data) {
        return new ApiResponse(ResponseStatus.PENDING, 0, null, null, data);
    }

    public static ApiResponse error(int errorCode, String errorMessage) {
        return new ApiResponse(ResponseStatus.ERROR, errorCode, errorMessage, errorMessage, null);
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public ResponseStatus getResultCode() {
        return status;
    }

    public boolean isSuccess() {
        return status == ResponseStatus.SUCCESS;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public boolean isOk() {
        return isSuccess();
    }

    public boolean isPending() {
        return status == ResponseStatus.PENDING;
    }

    public boolean isAccepted() {
        return status != ResponseStatus.ERROR;
    }

    /** True for the final answer (SUCCESS or ERROR), false while PENDING. */
    public boolean isFinished() {
        return status != ResponseStatus.PENDING;
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public boolean isError() {
        return status == ResponseStatus.ERROR;
    }

    public boolean hasError() {
        return isError();
    }

    public boolean isFailed() {
        return isError();
    }

    public boolean isNotFound() {
        return isError() && errorCode == ERROR_NOT_FOUND;
    }

    /** A failure that only says the request had nothing to do (not found). */
    public boolean isIgnorable() {
        return isNotFound();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public ResponseData getData() {
        return data;
    }

    public ResponseData getDataNode() {
        return data;
    }

    public ResponseData getContent() {
        return data;
    }

    public ResponseData getDetails() {
        return data;
    }

    public ResponseData getErrorData() {
        return data;
    }

    /** The strings listed under key in the data, or null. */
    public String[] getStringArray(String key) {
        java.util.List<String> list = data == null ? null : data.getStringList(key);
        return list == null ? null : list.toArray(new String[0]);
    }

    /** Id of the work that a PENDING answer reports on. */
    public String getPendingId() {
        return data == null ? null : data.getString("pending_id");
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "ApiResponse{status=" + status + ", errorCode=" + errorCode + ", errorMessage='" + errorMessage
                + "', data=" + data + '}';
    }
}
