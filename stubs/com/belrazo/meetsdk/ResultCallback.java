// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// Completion callback of the sharing components.
package com.belrazo.meetsdk;

public interface ResultCallback<T> {
    void onCompleted(T result);

    void onFailed(ErrorInfo error);
}
