// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// An error handed to a ResultCallback.
package com.belrazo.meetsdk;

public interface ErrorInfo {
    int getCode();

    String getMessage();
}
