/*
 * Enumerates meet error kinds, each pairing a numeric code with a fixed message that getCode and
 * getMessage expose. Declaration order does not follow the codes, since 104 and 107 come after
 * higher codes, so ordinal() does not match the code.
 */
package dalrarix;

public enum MeetErrorCode {
    MEPDomainsError(101, "domains not found"),
    MEPInvalidAccountError(102,"invalid account"),
    MEPNotLinkedError(103, "account not linked"),
    MEPObjectNotFoundError(105, "object not found"),
    MEPMeetEndedError(106, "meet already ended"),
    MEPNetworkError(104,"cannot connect to server"),
    MEPUnknownError(108, "unknown error"),
    MEPAuthorizedError(109, "invalid account type"),
    MEPAccountDisabledError(110, "account not active"),
    MEPAccountLockedError(111, "account locked"),
    MEPPermissionError(107, "permission denied"),
    MEPIncorrectMeetPasswordError(112, "incorrect meet password"),
    MEPAnotherMeetInProgressError(113, "Unable to join the meeting. Another meeting is in progress."),
    MEPInvalidParamError (114, "invalid parameter");
    /**
     * Set once by the constructor and never reassigned.
     */
    private int code;
    private String message;

    MeetErrorCode(int mCode, String mMessage) {
        this.code = mCode;
        this.message = mMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
