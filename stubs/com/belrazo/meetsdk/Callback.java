// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The engine's completion callback.
package com.belrazo.meetsdk;

public interface Callback<T> {
    void onCompleted(T result);

    void onFailed(MeetError error);
}
