/*
 * Common entry point BiometricManager calls on whichever backend it chose; each authenticate2 call
 * reports back through the given AuthCallback.
 */
package biometric;

import android.os.CancellationSignal;

import androidx.annotation.NonNull;

public interface AuthBackend {
    void authenticate2(String keyname, int mode,String response, @NonNull CancellationSignal cancel, @NonNull BiometricManager.AuthCallback callback);
    void cancel();
}
