/*
 * Provides the same encrypt-or-decrypt-after-authentication contract for API 28 and later, using
 * the system BiometricPrompt instead of a custom dialog. authenticate2 records its arguments in
 * fields that the inner callback reads later. It builds a prompt whose negative button cancels,
 * then starts authentication with a keystore crypto object built from the IV saved under keyName.
 * On success, the cipher either decrypts data or encrypts it and saves the ciphertext and IV in
 * the "key_biometric_file_name" preferences. All outcomes reach the caller through
 * BiometricManager.AuthCallback.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.belrazo.mepwl.R;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import core.AppContext;

@RequiresApi(api = Build.VERSION_CODES.P)
public class FingerprintAuthApi28 implements AuthBackend {
    private CancellationSignal cancelSignal;
    private Activity activity;
    private FingerprintManager fingerprintManager;
    private BiometricPrompt prompt;
    private BiometricManager.AuthCallback callback;
    private String data;
    private int mode = Cipher.ENCRYPT_MODE;
    private String keyName;

    public FingerprintAuthApi28(Activity activity) {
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
        PreferenceStore store = new PreferenceStore(activity, "key_biometric_file_name");
        return store.getString(keyName, "");
    }

    @Override
    public void authenticate2(@NonNull String keyName,
                              int mode,
                              @Nullable String data,
                              @NonNull CancellationSignal cancel,
                              @NonNull BiometricManager.AuthCallback callback) {
        // These fields are read by the inner callback, so a second call before the first finishes
        // replaces them.
        this.data = data;
        this.mode = mode;
        this.keyName = keyName;
        // The cancel argument is not used. Each call makes its own signal, and calling cancel() on
        // this object is how a caller aborts.
        this.cancelSignal = new CancellationSignal();
        // R.string.Touch_ID_for_x is formatted with the app name to form the prompt's description.
        String description = activity.getString(R.string.Touch_ID_for_x, AppContext.getAppName());
        this.callback = callback;

        prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.fingerprint))
                .setDescription(description)
                .setNegativeButton(activity.getResources().getString(R.string.Cancel),
                        activity.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button both cancels the running prompt and reports onCancel
                        // to the caller.
                        if (cancelSignal != null) {
                            cancelSignal.cancel();
                        }
                        if (FingerprintAuthApi28.this.callback != null) {
                            FingerprintAuthApi28.this.callback.onCancel();
                        }
                    }
                }).build();

        // A cancellation through cancel() reaches the caller by this listener.
        cancelSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                FingerprintAuthApi28.this.callback.onCancel();
            }
        });

        try {
            KeystoreCipherFactory factory = new KeystoreCipherFactory();
            // Unlike the API 23 factory call, this method takes the stored IV bytes first and the
            // mode second.
            BiometricPrompt.CryptoObject cryptoObject = factory.createBiometricCryptoObject(
                    Base64.decode(loadStoredValue(), Base64.URL_SAFE),
                    mode);
            // Callbacks are delivered on the activity's main executor.
            prompt.authenticate(cryptoObject,
                    cancelSignal,
                    activity.getMainExecutor(),
                    new FingerprintAuthCallback28());

        } catch (Exception e) {
            // Exceptions here are printed and reported to the caller as error 200 with an empty
            // message.
            e.printStackTrace();
            callback.onError(200, "");
        }
    }

    @Override
    public void cancel() {
        // The isCanceled check makes every call after the first do nothing.
        if (cancelSignal != null && !cancelSignal.isCanceled()) {
            cancelSignal.cancel();
        }
    }

    /**
     * Returns false when no FingerprintManager was obtained.
     */
    public boolean hasEnrolledFingerprints() {
        return fingerprintManager != null ? fingerprintManager.hasEnrolledFingerprints() : false;
    }

    /**
     * Shares the preference file with loadStoredValue. A false result makes the encrypt path
     * report failure.
     */
    public boolean storeValue(String key, String value) {
        PreferenceStore store = new PreferenceStore(activity, "key_biometric_file_name");
        return store.putString2(key, value);
    }

    /**
     * Asks the package manager for the fingerprint system feature, whether or not a manager was
     * obtained.
     */
    public boolean hasFingerprintFeature() {
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    private class FingerprintAuthCallback28 extends BiometricPrompt.AuthenticationCallback {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // Cancellation (5), lockout (7) and user cancellation (10) are treated as
            // cancellation. Other codes reach the caller as errors along with their message.
            if (errorCode == 5 || errorCode == 7
                    || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                callback.onCancel();
            } else {
                callback.onError(errorCode, errString.toString());
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            callback.onFailed();
        }

        @Override
        public void onAuthenticationHelp(int i, CharSequence charSequence) {
            super.onAuthenticationHelp(i, charSequence);
            // Every help message, whatever its id, is reported as a failed attempt.
            callback.onFailed();
        }

        @Override
        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // Without a caller callback there is nowhere to deliver the result, so the cipher is
            // left unused.
            if (callback == null) {
                return;
            }

            BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
            if (cryptoObject == null) {
                callback.onFailed();
                return;
            }
            Cipher cipher = cryptoObject.getCipher();
            if (mode == Cipher.DECRYPT_MODE) {
                // An empty data value in decrypt mode is a failure. Otherwise data must be
                // URL-safe Base64 ciphertext.
                if (TextUtils.isEmpty(data)) {
                    callback.onFailed();
                    return;
                }
                try {
                    // The decrypted bytes become a string using the platform default charset.
                    byte[] decryptedData = cipher.doFinal(Base64.decode(data, Base64.URL_SAFE));
                    callback.onSucceeded(new String(decryptedData));
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                    callback.onFailed();
                }
            } else {
                try {
                    // The plaintext bytes come from the platform default charset. The IV is read
                    // after encryption because the value stored under keyName feeds the next
                    // decryption.
                    byte[] dataBytes = cipher.doFinal(data.getBytes());
                    byte[] ivBytes = cipher.getIV();
                    String encryptedData = Base64.encodeToString(dataBytes, Base64.URL_SAFE);
                    String encryptedData2 = Base64.encodeToString(ivBytes, Base64.URL_SAFE);

                    // A failed ciphertext write short-circuits the IV write. On success the caller
                    // gets the Base64 ciphertext.
                    if (storeValue("se_key_name", encryptedData) &&
                            storeValue(keyName, encryptedData2)) {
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
