/*
 * Encrypts and decrypts strings with AES in GCM mode, using either raw key bytes or a ready Key.
 * encrypt pads the text with spaces and lets the cipher pick a fresh IV. It returns the Base64
 * ciphertext and appends the Base64 IV to the caller's StringBuilder. decrypt needs that same IV
 * string and key, and it strips the padding. One Cipher instance is reused and re-initialised on
 * every call.
 */
package proxy;

import android.util.Base64;

import com.belrazo.util.Log;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private static final String TAG = "a";

    /**
     * Either a SecretKeySpec built from raw bytes or a key-store key; each constructor sets it
     * once.
     */
    private final Key keySpec;
    /**
     * Created in each constructor; if getInstance throws, the error is only logged, construction
     * still succeeds and the field stays null.
     */
    private Cipher cipher;

    public AesCipher(byte[] key) throws Exception {
        if (key == null) {
            throw new Exception("Key is null");
        }

        keySpec = new SecretKeySpec(key, "AES");
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * For a key that stays in the device's key store.
     */
    public AesCipher(Key key) throws Exception {
        if (key == null) {
            throw new Exception("Key is null");
        }

        keySpec = key;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Pads with spaces to the next multiple of 16. A length that is already a multiple gets a full
     * 16 more. Example: 5 chars become 16, and 16 become 32. decrypt strips the padding,
     * along with any trailing whitespace the text had.
     */
    private static String padToBlock(String plain) {
        // plain.length() % 16 is 0 to 15, so diff is always 1 to 16 and at least one space is
        // added.
        int diff = 16 - plain.length() % 16;
        for (int i = 0; i < diff; i++) {
            plain += " ";
        }
        return plain;
    }

    public String encrypt(String plain, StringBuilder iv) throws Exception {
        if (plain == null || plain.length() == 0) {
            throw new Exception("Empty string");
        }

        String encrypted;
        try {
            // Init without parameters makes the cipher generate a new random IV, so the same text
            // gives a different IV and ciphertext on each call.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            /* Base64 encode IV */
            iv.append(Base64.encodeToString(cipher.getIV(), Base64.DEFAULT));
            // getBytes uses the platform default charset, which must match the one new String uses
            // in decrypt; doFinal appends the GCM tag to the ciphertext.
            encrypted = Base64.encodeToString(cipher.doFinal(padToBlock(plain).getBytes()),
                    Base64.DEFAULT);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            // Every failure, including one from init, is rethrown with an "[encrypt] " prefix on
            // its message.
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }

    public String decrypt(String encrypted, String iv) throws Exception {
        if (encrypted == null || encrypted.length() == 0) {
            throw new Exception("Empty string");
        }

        String decrypted;
        try {
            // The IV must be the Base64 string that encrypt appended; a different IV or key, or
            // altered ciphertext, makes doFinal fail the tag check and throw.
            cipher.init(Cipher.DECRYPT_MODE, keySpec,
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT)));
            // The regex removes the whole trailing run of characters 0x00 to 0x20: "ab " padded to
            // 16 chars comes back as "ab", so its own trailing space is gone as well.
            decrypted = (new String((cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)))))
                    .replaceFirst("[\\x00-\\x20]+$", "");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return decrypted;
    }
}
