/*
 * Handles the home app link by treating every uri as valid and, when handled, only calling its
 * listener's onSuccess. It does no parsing or network work, so the listener alone decides what
 * comes next.
 */
package com.belrazo.mepwl.integration;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

import link.BaseLinkHandler;

class HomeLinkHandler extends BaseLinkHandler {
    private final static String TAG = "d";
    private final HomeLinkListener listener;

    public HomeLinkHandler(@NonNull Uri uri, @NonNull HomeLinkListener listener) {
        super(uri);
        Log.d(TAG, "HomeLinkHandler: ");
        this.listener = listener;
    }

    @Override
    public void handle() {
        Log.d(TAG, "handleLink: ");
        // The constructor marks the listener non-null, but a null listener is still skipped here
        // without error.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public interface HomeLinkListener extends LinkCallback {

        void onSuccess();
    }
}
