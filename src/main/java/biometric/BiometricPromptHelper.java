/*
 * Runs the biometric login flow on top of BiometricManager. Enrollment asks the user in a dialog,
 * then encrypts userId, password and loginType joined by commas behind a fingerprint check and
 * saves the result with the domain and a user entry; login decrypts a domain's saved value and
 * splits it back into its three parts for the listener. On the enrollment path the listener, when
 * given, gets onDismiss3 on every outcome except a non-matching finger, which only logs.
 * removeDomainUsers is static and edits the same preferences file directly.
 */
package biometric;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import core.AppContext;
import app.config2.ConfigManager;
import app.deeplink.ConnectionState;
import config.AppConfig;

public class BiometricPromptHelper {
    private static final String TAG = "BiometricPromptHelper";
    private Activity activity;
    private BiometricManager manager;

    /**
     * onSuccess carries decrypted credentials after login; onDismiss3 marks the end of enrollment,
     * whether saved, skipped or aborted.
     */
    public interface BiometricListener {
        void onSuccess(String userEmail, String password, int loginType);
        void onDismiss3();
    }

    public BiometricPromptHelper(final Activity activity) {
        this.activity = activity;
        manager = new BiometricManager(activity);
    }

    /**
     * True only when the enable_biometric_login config flag is on and the manager reports
     * hardware, enrolled fingerprints and a secure lock screen.
     */
    public boolean isBiometricLoginEnabled() {
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_biometric_login)) {
            if (manager != null && manager.isAvailable()) {
                return true;
            }
        }
        return false;
    }

    public void cancelAuthentication() {
        if (manager != null) {
            manager.cancel();
        }
    }

    /**
     * When the flag is off or biometrics are unavailable, this falls through to onDismiss3 so the
     * caller still hears back.
     */
    public void startEnrollment(String domain, final String userId, final String password, final int loginType,
                                final BiometricListener listener) {
        if (ConfigManager.getInstance().isEnabled(R.bool.enable_biometric_login)) {
            if (manager.isAvailable()) {
              showEnrollmentDialog(domain, userId, password, loginType, listener);
              return;
            }
        }

        if (listener != null) {
            listener.onDismiss3();
        }
    }

    /**
     * Return if biometric settings are enabled for the domain.
     */
    public boolean isDomainEnabled(String domain) {
        // A domain counts only after a successful enrollment, since saveDomain runs only in the
        // encrypt success callback.
        return isBiometricLoginEnabled() && manager.hasDomain(domain);
    }

    /**
     * Perform authentication from the landing page.
     */
    public void performFingerprint2(Context ctx, String domain, final BiometricListener listener) {
        Log.d(TAG, "performFingerprint(), domain={}", domain);

        // If not enabled, show dialog and quit
        if (manager == null || !isDomainEnabled(domain)) {
            // One message covers both a disabled feature and a domain that never enrolled.
            showNotEnabledDialog(ctx);
            return;
        }
        // Check fingerprint first
        if (manager.isHardwareAvailable() && manager.hasEnrolledFingerprints()) {
            authenticateFingerprint(domain, listener);
        }
    }

    public void showNotEnabledDialog(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(R.string.Fingerprint_log_in_not_enbaled)
                .setMessage(R.string.You_need_to_sign_in_be_able_to_use_your_fingerprint_to_log_in)
                .setPositiveButton(R.string.Dismiss, null);
        builder.show();
    }

    private void showEnrollmentDialog(final String domain, final String userId, final String password, final int loginType,
                                      final BiometricListener listener) {
        // Marked not cancelable below, so only Enable or Skip closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.Log_in_with_fingerprint)
                .setMessage(R.string.Would_you_like_to_use_your_fingerprint)
                .setPositiveButton(R.string.Enable, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkAndSavePassword(domain, userId, password, loginType, listener);
                    }
                })
                .setNegativeButton(R.string.Skip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onDismiss3();
                        }
                    }
                })
                .setCancelable(false);
        builder.show();
    }

    private void checkAndSavePassword(final String domain, String userId, String password, final int loginType, final BiometricListener listener) {
        Log.i(TAG, "checkP: biometric setting enabled");

        // Hardware and enrolled fingerprints are checked again when Enable is tapped; if either
        // fails, enrollment ends with onDismiss3 and nothing is saved.
        if (manager.isHardwareAvailable()) {
            Log.d(TAG, "checkP: hardware enabled");

            if (manager.hasEnrolledFingerprints()) {
                Log.d(TAG, "checkP: fingerprint enrolled");

                savePassword(domain, userId, password, loginType, listener);
                return;
            }
        }

        if (listener != null) {
            listener.onDismiss3();
        }
    }

    private void savePassword(final String domain, final String userId, String password, final int loginType,
                              final BiometricListener listener) {
        // Returns after telling the listener onDismiss3.
        if (TextUtils.isEmpty(password)) {
            if (listener != null) {
                listener.onDismiss3();
            }
            return;
        }

        // Also covers the secure lock screen, which checkAndSavePassword did not check.
        if (!manager.isAvailable()) {
            if (listener != null) {
                listener.onDismiss3();
            }
            return;
        }

        Log.d(TAG, "setP: authenticate");


        // Example: userId u1, password p,w and loginType 2 give u1,p,w,2. Login splits at the
        // first and last comma, so userId must contain no comma while the password may.
        String input = userId + "," + password + "," + loginType;
        // Encrypt mode: onSucceeded receives the backend's output, which is stored as the domain's
        // value and later passed back for decryption.
        manager.authenticate(domain, BiometricManager.CYPHER_MODE_ENCRYPT, input, new BiometricManager.AuthCallback() {
            @Override
            public void onSucceeded(String pass) {
                Log.i(TAG, "onSucceeded: ");
                // The value is saved before the domain is listed, and hasDomain gates login, so
                // once a domain is listed its value is already in place.
                manager.savePassword(domain, pass);
                manager.saveDomain(domain);
                manager.saveUser(domain,userId);
                if (listener != null) {
                    listener.onDismiss3();
                }
            }

            @Override
            public void onFailed() {
                // The listener is not notified of a non-matching finger; it hears back only on
                // success, cancel or error.
                Log.w(TAG, "onFailed: ");
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "onCancel: listener={}", listener);
                if (listener != null) {
                    listener.onDismiss3();
                }
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Log.w(TAG, "onError: code={}, reason={}", errCode, errMessage);
                if (listener != null) {
                    listener.onDismiss3();
                }
            }
        });
    }

    /**
     * When custom domains are disabled the passed domain is ignored and the base domain string
     * resource is used instead.
     */
    public static void removeDomainUsers(Context ctx,String domain){
        if (!AppConfig.isCustomDomainEnabled()) {
            domain = AppContext.getString(R.string.moxo_base_domain);
        }
        if(TextUtils.isEmpty(domain)){
            return;
        }
        PreferenceStore prefs = new PreferenceStore(ctx, BiometricManager.BIOMETRIC_USER_NAME);
        String saved = prefs.getString(BiometricManager.BIOMETRIC_USER_KEY, "");
        if(!TextUtils.isEmpty(saved)) {
            String[] userids = saved.split(",");
            StringBuilder tmp = new StringBuilder();
            for (String id : userids) {
                // Only entries equal to domain plus one of the two SSO user-id suffixes are
                // dropped; matching one also removes domain from the domain list, so hasDomain
                // stops accepting it. Other nonempty entries are kept.
                if(id.equals(domain+ "pure_sso_login_user_id")||id.equals(domain+"hybrid_sso_login_user_id")){
                    String domains = prefs.getString(BiometricManager.BIOMETRIC_DOMAIN_KEY, "");
                    if (!TextUtils.isEmpty(domains)) {
                        String[] domainarr = domains.split(",");
                        StringBuilder tmpdomain = new StringBuilder();

                        for (String dm : domainarr) {
                            // The rebuilt list starts with a comma, e.g. a.com,b.com minus a.com
                            // gives ,b.com; empty elements from earlier runs are skipped by this
                            // isEmpty check.
                            if (!TextUtils.isEmpty(dm)&&!dm.equals(domain)) {
                                tmpdomain.append("," + dm);
                            }
                        }
                        prefs.putString2(BiometricManager.BIOMETRIC_DOMAIN_KEY, tmpdomain.toString());
                    }
                }else {
                    if (!TextUtils.isEmpty(id)) {
                        tmp.append("," + id);
                    }
                }
            }
            // Written back even when nothing matched, which drops empty entries and leaves a
            // leading comma.
            prefs.putString2(BiometricManager.BIOMETRIC_USER_KEY, tmp.toString());
        }
    }
    private void authenticateFingerprint(String domain, final BiometricListener listener) {
        Log.d(TAG, "checkFingerprintLanding: authenticate");
        // Decrypt mode on the value saved at enrollment; this is reached only through
        // performFingerprint2, which has already checked isDomainEnabled.
        manager.authenticate(domain, BiometricManager.CYPHER_MODE_DECRYPT, manager.getPassword(domain), new BiometricManager.AuthCallback() {
            @Override
            public void onSucceeded(String userCredentials) {
                Log.i(TAG, "onSucceeded: ");
                // The password may contain commas: the user id ends at the first comma, the login type follows the last one
                int userEnd = userCredentials.indexOf(',');
                int typeStart = userCredentials.lastIndexOf(',');

                // State 2 is set before the listener runs; cancel sets 5, while a failed match and
                // errors leave the state unchanged.
                ConnectionState.getInstance().setState(2);
                if (listener != null) {
                    // Example: u1,p,w,2 gives userEnd 2 and typeStart 6, so user u1, password p,w
                    // and login type 2.
                    listener.onSuccess(userCredentials.substring(0, userEnd),
                            userCredentials.substring(userEnd + 1, typeStart),
                            Integer.parseInt(userCredentials.substring(typeStart + 1)));
                }
            }

            @Override
            public void onFailed() {
                Log.w(TAG, "onFailed: ");
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "onCancel: ");
                ConnectionState.getInstance().setState(5);
            }

            @Override
            public void onError(int errCode, String errMessage) {
                Log.w(TAG, "onError: code={}, reason={}", errCode, errMessage);
            }
        });
        // Set after authenticate returns, so any state a callback set during that call is replaced
        // by 1.
        ConnectionState.getInstance().setState(1);
    }

    public void reset() {
    }
}
