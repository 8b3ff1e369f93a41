// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// Completion callback of the chat and file-share components (same shape as Callback).
package com.belrazo.meetsdk;

public interface DalraRix<T> extends Callback<T> {
}
