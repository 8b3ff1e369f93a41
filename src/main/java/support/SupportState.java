/*
 * Holds one step of a support request for LiveData observers: a SendState that defaults to IDLE
 * and an error code that only the two-argument constructor sets.
 */
package support;

public class SupportState {

    private SendState status = SendState.IDLE; // 发送状态

    private int errorCode;

    public SupportState(){

    }
    public SupportState(SendState status) {
        this.status = status;
    }

    public SupportState(SendState status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    public SendState getStatus() {
        return status;
    }


    public enum SendState {
        IDLE,
        SENDING,
        SUCCESS,
        FAILED
    }


}
