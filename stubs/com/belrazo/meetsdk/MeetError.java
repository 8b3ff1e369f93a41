// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// An error the engine reports; app.meet.error.MeetErrorImpl makes them.
package com.belrazo.meetsdk;

public interface MeetError extends ErrorInfo {
    int getCode();

    String getMessage();

    default int getErrorCode() {
        return getCode();
    }

    default String getErrorMessage() {
        return getMessage();
    }
}
