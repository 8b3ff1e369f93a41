/*
 * Builds AES/GCM/NoPadding ciphers from one AndroidKeyStore key kept under a fixed alias, creating
 * the key on first use, and wraps them as crypto objects for BiometricPrompt on API 28 or
 * FingerprintManager on API 23. The key requires user authentication, so a cipher from here works
 * only once the prompt it is handed to succeeds.
 */
package biometric;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

@RequiresApi(api = Build.VERSION_CODES.M)
public class KeystoreCipherFactory {
    KeyStore keyStore;

    public KeystoreCipherFactory() throws Exception {
        // The AndroidKeyStore provider takes no stream; load(null) must run before any entry
        // lookup.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    private void createKey() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        keyGenerator.init(new KeyGenParameterSpec.Builder("se_key_name",
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .build());
        // The key is stored under the alias inside the keystore; getKey reads it back, and nothing
        // is returned here.
        keyGenerator.generateKey();
    }

    private Key getKey() throws Exception {
        // Created only when missing, so encrypt and decrypt share one key until the entry is
        // deleted.
        if (!keyStore.isKeyEntry("se_key_name"))
            createKey();
        return keyStore.getKey("se_key_name", null);
    }

    // IV is only generated when encrypt.
    private Cipher createCipher(int mode, byte[] iv) throws Exception {
        Key key = getKey();

        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
            KeyProperties.BLOCK_MODE_GCM + "/" +
            KeyProperties.ENCRYPTION_PADDING_NONE);

        try {
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
            } else {
                // Decryption needs the IV saved from encryption, and the 128-bit tag length must
                // match the one used then.
                cipher.init(mode, key, new GCMParameterSpec(128, iv));
            }
        } catch (InvalidKeyException e) {
            keyStore.deleteEntry("se_key_name");

            key = getKey();
            if (mode == Cipher.ENCRYPT_MODE) {
                cipher.init(mode, key);
            } else {
                cipher.init(mode, key, new GCMParameterSpec(128, iv));
            }
        }
        return cipher;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public BiometricPrompt.CryptoObject createBiometricCryptoObject(byte[] iv, int mode) throws Exception {
        // Argument order here is iv then mode, the reverse of createFingerprintCryptoObject.
        Cipher cipher = createCipher(mode, iv);
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public FingerprintManager.CryptoObject createFingerprintCryptoObject(int mode, byte[] iv) throws Exception {
        Cipher cipher = createCipher(mode, iv);
        return new FingerprintManager.CryptoObject(cipher);
    }
}
