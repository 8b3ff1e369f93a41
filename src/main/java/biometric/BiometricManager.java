/*
 * Selects a fingerprint backend by OS version when constructed, forwards authentication requests
 * to it, and answers availability questions, casting the backend to its concrete class where
 * needed. It also keeps per-domain biometric state in one private preferences file: a
 * comma-separated list of enrolled domains, a comma-separated list of domain-plus-userId entries,
 * and one stored value per domain under a prefixed key. Below API 23 no backend is set, so
 * availability checks return false before touching it.
 */
package biometric;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;

import util.StringUtils;

/**
 * Manage biometric authentication with fingerprint and password securely.
 */
public class BiometricManager {
    /**
     * Name of the preferences file, not a key; BiometricPromptHelper.removeDomainUsers opens the
     * same file directly.
     */
    public static final String BIOMETRIC_USER_NAME = "key_biometric_file_name";

    /**
     * Key of a comma-separated list whose entries are the domain immediately followed by the
     * userId, with no separator between them.
     */
    public static final String BIOMETRIC_USER_KEY = "key_biometric_user_id";

    /**
     * Key of a comma-separated list of domains that finished enrollment; hasDomain reads it.
     */
    public static final String BIOMETRIC_DOMAIN_KEY = "key_biometric_domain";

    /**
     * Prefix only: the domain is appended, giving one stored value per domain, e.g.
     * key_biometric_password followed by a.com.
     */
    public static final String BIOMETRIC_PASSWORD_KEY = "key_biometric_password";


    // Cypher mode for encrypt data
    public static final int CYPHER_MODE_ENCRYPT = 1;

    // Cypher mode for decrypt data
    public static final int CYPHER_MODE_DECRYPT = 2;

    private Activity activity;

    private PreferenceStore prefs;

    private AuthBackend backend;

    private static boolean isPieOrAbove() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
    private static boolean isMarshmallowOrAbove() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The callback interface for biometric prompt,
     */
    public interface AuthCallback {

        /**
         * Called when the authentication succeeded
         */
        void onSucceeded(String result);

        /**
         * Called when the authentication failed.
         */
        void onFailed();

        /**
         * Called when the authentication was cancelled.
         */
        void onCancel();


        /**
         * Called when an error has been encountered.
         *
         * @param errorCode code of error
         * @param message message of error
         */
        void onError(int errorCode, String message);
    }

    /**
     * API 28 and up gets FingerprintAuthApi28, API 23 to 27 gets FingerprintAuthApi23, and older
     * versions leave backend null.
     */
    public BiometricManager(Activity activity) {
        this.activity = activity;
        this.prefs = new PreferenceStore(activity, BIOMETRIC_USER_NAME);

        if(isPieOrAbove()){
            backend = new FingerprintAuthApi28(activity);
        }
        else if (isMarshmallowOrAbove()) {
            backend = new FingerprintAuthApi23(activity);
        }
    }

    /**
     * Authenticate using fingerprint.
     */
    public void authenticate(String domain,int cipherMode,String response, @NonNull AuthCallback callback) {
        // A new CancellationSignal is made per call and not kept here, so cancel() goes through
        // the backend instead.
        backend.authenticate2(domain, cipherMode,response, new CancellationSignal(), callback);
    }

    /**
     * Cancel fingerprint authentication.
     */
    public void cancel() {
        if (backend != null) {
            backend.cancel();
        }
    }
    /**
     * Exact match against each comma-separated entry: saved a.com,b.com gives true for b.com and
     * false for b; an empty or missing list gives false.
     */
    public boolean hasDomain(String domain) {
        String saved = prefs.getString(BIOMETRIC_DOMAIN_KEY, "");

        if (StringUtils.isEmpty(saved)) {
            return false;
        }

        String[] split = saved.split(",");
        for (int i = 0; i < split.length; ++i) {
            if (split[i].equals(domain)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Return if there is any fingerprint enrolled.
     */
    public boolean hasEnrolledFingerprints() {
        // These casts rely on the same version checks as the constructor, which decide the
        // backend's concrete class.
        if (isPieOrAbove()) {
            return ((FingerprintAuthApi28) backend).hasEnrolledFingerprints();
        } else if (isMarshmallowOrAbove()) {
            return ((FingerprintAuthApi23) backend).hasEnrolledFingerprints();
        }
        return false;
    }

    /**
     * Return if fingerprint is available on device: hardware detected, fingerprints enrolled
     * and a secure lock screen set.
     */
    public boolean isAvailable() {
        // Order matters: the version check runs first, so older devices return false before any
        // cast of a null backend.
        return isMarshmallowOrAbove() && isHardwareAvailable() && hasEnrolledFingerprints() && isDeviceSecure();
    }

    /**
     * Return if fingerprint hardware is detected.
     */
    public boolean isHardwareAvailable() {
        if (isPieOrAbove()) {
            return ((FingerprintAuthApi28) backend).hasFingerprintFeature();
        }
        else if (isMarshmallowOrAbove()) {
            return ((FingerprintAuthApi23) backend).isHardwareDetected();
        }
        return false;
    }

    public boolean isDeviceSecure() {

        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // True when the lock screen is secured by a PIN, pattern or password.
        if (km.isKeyguardSecure()) {
            return true;
        }

        return false;

    }

    public String getPassword(String domain) {
        // Empty string when the domain has no stored value; the helper stores the result of an
        // encrypt-mode authentication here.
        return prefs.getString(BIOMETRIC_PASSWORD_KEY + domain, "");
    }

    public void savePassword(String domain, String password) {
        prefs.putString2(BIOMETRIC_PASSWORD_KEY + domain, password);
    }

    /**
     * Drops every existing entry starting with domain, then appends domain plus userId, so a
     * domain keeps one user. Example: saved a.comu1,b.comu2 and saveUser(a.com, u3) stores
     * ,b.comu2,a.comu3; the leading comma makes split() yield an empty first entry.
     */
    public void saveUser(String domain,String userId){
        String s = prefs.getString(BiometricManager.BIOMETRIC_USER_KEY, "");
        String tmp = "";
        if (StringUtils.isEmpty(s)) {
            tmp = domain + userId;
        } else {
            String[] split = s.split(",");
            for (int i = 0; i < split.length; ++i) {
                if (!split[i].startsWith(domain)) {
                    tmp += "," + split[i];
                }
            }
            tmp += "," + domain + userId;
        }
        prefs.putString2(BiometricManager.BIOMETRIC_USER_KEY, tmp);
    }
    /**
     * Appends only when hasDomain finds it absent, so repeat calls add no duplicates; e.g. a.com
     * then saveDomain(b.com) stores a.com,b.com.
     */
    public void saveDomain(String domain) {
        if (!hasDomain(domain)) {
            String s = prefs.getString(BiometricManager.BIOMETRIC_DOMAIN_KEY, "");
            String tmp = "";
            if (StringUtils.isEmpty(s)) {
                tmp = domain;
            } else {
                tmp = s + "," + domain;
            }

            prefs.putString2(BiometricManager.BIOMETRIC_DOMAIN_KEY, tmp);
        }
    }
}
