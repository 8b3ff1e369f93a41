package com.belrazo.mepsdk;

import androidx.databinding.ObservableField;

/**
 * Client-wide state that screens observe.
 */
public class ClientState {
    /**
     * True while the signed-in session has expired and the user has not signed in again.
     */
    public static final ObservableField<Boolean> sessionExpiredFlag = new ObservableField<>(false);
}
