/*
 * Asked to open an SSO login page at a non-null Uri.
 */
package com.belrazo.mepwl.login;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface UriCallback {
    void openSsoLoginUrl(@NonNull Uri uri);
}
