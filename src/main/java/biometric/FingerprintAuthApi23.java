/*
 * Runs fingerprint authentication on API 23 and later through FingerprintManager, pairs it with
 * its own FingerprintDialog, and uses the authenticated cipher to encrypt or decrypt a value.
 * authenticate2 copies its arguments into fields, shows the dialog, links the dialog to the
 * cancellation signal, and starts authentication with a keystore crypto object. The inner callback
 * later reads those same fields, so each instance serves one authentication at a time. Encryption
 * stores the ciphertext and the cipher's IV in the preference file "key_biometric_file_name". A
 * later decryption builds its cipher from that stored IV.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.belrazo.util.Log;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintAuthApi23 implements AuthBackend {
    private CancellationSignal cancelSignal;
    private Activity activity;
    private FingerprintManager fingerprintManager;
    private FingerprintManager.AuthenticationCallback authCallback = new FingerprintAuthCallback23();
    private FingerprintDialog dialog;
    private static String TAG = "BiometricPromptApi23";
    private BiometricManager.AuthCallback callback;
    private String data;
    private int mode = Cipher.ENCRYPT_MODE;
    private String keyName;

    public FingerprintAuthApi23(Activity activity) {
        this.activity = activity;
        this.fingerprintManager = getFingerprintManager(activity);
    }

    private FingerprintManager getFingerprintManager(Context context) {
        if (fingerprintManager == null) {
            fingerprintManager = context.getSystemService(FingerprintManager.class);
        }
        return fingerprintManager;
    }

    private String loadStoredValue() {
        // Returns the Base64 value saved under the current keyName, which the encrypt path writes
        // as the IV. The result is empty when nothing has been saved yet.
        PreferenceStore store = new PreferenceStore(activity, "key_biometric_file_name");
        return store.getString(keyName, "");
    }

    @Override
    public void authenticate2(@NonNull String keyName,
                              int mode,
                              @Nullable String data,
                              @Nullable CancellationSignal cancel,
                              @NonNull BiometricManager.AuthCallback callback) {
        this.data = data;
        this.mode = mode;
        this.keyName = keyName;
        this.callback = callback;

        // The dialog mode selects the starting text. In encrypt mode, the dialog cannot be
        // cancelled with back or an outside touch.
        if (mode == Cipher.ENCRYPT_MODE) {
            dialog = FingerprintDialog.newInstance(1);
            dialog.setCancelable(false);
        } else {
            dialog = FingerprintDialog.newInstance(2);
            dialog.setCancelable(true);
        }
        dialog.setListener(new FingerprintDialog.Listener() {
            @Override
            public void onDismissed() {
                // Dismissing the dialog by any route aborts the pending scan. The isCanceled check
                // skips a signal that is already cancelled.
                if (cancelSignal != null && !cancelSignal.isCanceled()) {
                    cancelSignal.cancel();
                }
            }

            @Override
            public void onCancel() {
                if (FingerprintAuthApi23.this.callback != null) {
                    FingerprintAuthApi23.this.callback.onCancel();
                }
            }
        });
        dialog.show(activity.getFragmentManager(), TAG);

        // A caller-supplied signal is reused so the caller can abort. Without one, a private
        // signal is created so the dialog can still stop the scan.
        this.cancelSignal = cancel;
        if (cancel == null) {
            cancelSignal = new CancellationSignal();
        }
        // Cancelling the signal from outside closes the dialog, which keeps the dialog and the
        // signal in step with the listener above.
        cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        try {
            KeystoreCipherFactory factory = new KeystoreCipherFactory();
            FingerprintManager.CryptoObject cryptoObject = factory.createFingerprintCryptoObject(
                    mode,
                    Base64.decode(loadStoredValue(), Base64.URL_SAFE));
            getFingerprintManager(activity).authenticate(cryptoObject, cancelSignal, 0 /* flags */, authCallback, null);
        } catch (Exception e) {
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
            callback.onError(200, "");
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        // Only a visible dialog is dismissed; its dismissal then cancels the signal through the
        // dialog listener.
        if (dialog != null && dialog.isVisible()) {
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Both hardware checks return false when no FingerprintManager could be obtained.
     */
    public boolean hasEnrolledFingerprints() {
        return fingerprintManager != null ? fingerprintManager.hasEnrolledFingerprints() : false;
    }

    public boolean isHardwareDetected() {
        return fingerprintManager != null ? fingerprintManager.isHardwareDetected() : false;
    }

    /**
     * Writes into the same preference file that loadStoredValue reads. The encrypt path treats a
     * false result as failure.
     */
    public boolean storeValue(String key, String value) {
        PreferenceStore store = new PreferenceStore(activity, "key_biometric_file_name");
        return store.putString2(key, value);
    }

    private class FingerprintAuthCallback23 extends FingerprintManager.AuthenticationCallback {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            Log.d(TAG, "onAuthenticationError() called with: errorCode = [" + errorCode + "], errString = [" + errString + "]");
            if (dialog != null && dialog.isVisible()) {
                dialog.dismissAllowingStateLoss();
            }
            // Codes 5 and 7 are FingerprintManager's canceled and lockout errors, and they reach
            // the caller as a cancellation. Any other error is passed on with its message.
            if (errorCode == 5 || errorCode == 7) {
                callback.onCancel();
            } else {
                callback.onError(errorCode, errString.toString());
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            Log.d(TAG, "onAuthenticationFailed() called");
            if (dialog != null) {
                // State 2 switches the dialog text to the not-recognized message.
                dialog.updateState(2);
            }
            callback.onFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            // Help message 1021 is dropped. Every other help message changes the dialog text and
            // is reported like a failed match.
            if (helpMsgId == 1021) {
                // Ignore this message
                return;
            }
            if (dialog != null) {
                dialog.updateState(2);
            }
            callback.onFailed();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (dialog != null) {
                // State 4 shows the verified text before the cipher is used, even if the later
                // steps fail.
                dialog.updateState(4);
            }
            if (callback == null) {
                return;
            }

            FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
            if (cryptoObject == null) {
                callback.onFailed();
                return;
            }
            Cipher cipher = cryptoObject.getCipher();
            if (mode == Cipher.DECRYPT_MODE) {
                // Decryption needs URL-safe Base64 ciphertext in data. An empty value is reported
                // as a failure without calling the cipher.
                if (TextUtils.isEmpty(data)) {
                    callback.onFailed();
                    return;
                }
                try {
                    byte[] decryptedData = cipher.doFinal(Base64.decode(data, Base64.URL_SAFE));
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                    callback.onSucceeded(new String(decryptedData));
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                    callback.onFailed();
                }
            } else {
                try {
                    byte[] dataBytes = cipher.doFinal(data.getBytes());
                    // The IV is read from the cipher after encryption and stored under keyName,
                    // which is where the next decryption looks for it.
                    byte[] ivBytes = cipher.getIV();
                    String encryptedData = Base64.encodeToString(dataBytes, Base64.URL_SAFE);
                    String encryptedData2 = Base64.encodeToString(ivBytes, Base64.URL_SAFE);

                    if (storeValue("se_key_name", encryptedData) &&
                            storeValue(keyName, encryptedData2)) {
                        if (dialog != null) {
                            dialog.dismissAllowingStateLoss();
                        }
                        callback.onSucceeded(encryptedData);
                    } else {
                        callback.onFailed();
                    }
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                    callback.onFailed();
                }
            }
        }
    }
}
