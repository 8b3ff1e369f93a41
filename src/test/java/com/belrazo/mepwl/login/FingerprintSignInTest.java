package com.belrazo.mepwl.login;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.startup.InitializationProvider;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.AppRunner;
import com.belrazo.mepwl.Contacts;
import com.belrazo.mepwl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import app.sdk.BinderSdkImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in with a fingerprint. The device has a fingerprint reader with a finger enrolled, a
 * screen lock and a key store; the first password sign-in offers fingerprint sign-in, the next one
 * uses it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FingerprintSignInTest.Reader.class)
public class FingerprintSignInTest {
    @Test
    public void fingerprintSignsInAfterPasswordSignIn() {
        Robolectric.setupContentProvider(InitializationProvider.class);
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeys());
        android.app.Application context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = Shadow.extract(context.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setHasEnrolledFingerprints(true);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        AppRunner app = new AppRunner();
        Activity signIn = openPortal(app.openSignIn());
        AppRunner.signIn(signIn, "demo@example.com", "Demo1234");
        AppRunner.run(2000);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRunner.run(300);
        Reader.touch();
        Activity home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);

        Activity account = Contacts.openAccount(app, home);
        Contacts.tap(account.findViewById(R.id.profile_logout));
        AppRunner.run(300);
        Contacts.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Activity welcome = app.follow(2, 5000);
        Contacts.tap(welcome.findViewById(R.id.btn_login));
        signIn = openPortal(app.follow(1, 3000));
        Contacts.tap(signIn.findViewById(R.id.login_fingerprint));
        AppRunner.run(300);
        Reader.touch();
        home = app.follow(3, 10000);
        assertTrue("home screen, got " + home, home instanceof DashboardActivity);
        assertEquals("user-demo", new BinderSdkImpl().getUserId());
    }

    /** Types the portal on the sign-in screen's first page and goes on to the password page. */
    private static Activity openPortal(Activity signIn) {
        ((EditText) signIn.findViewById(R.id.login_site_name)).setText("demo.localhost");
        Contacts.tap(signIn.findViewById(R.id.login_continue));
        AppRunner.run(1500);
        return signIn;
    }

    /** The device's fingerprint reader: the system prompt answers with the key it was asked to unlock. */
    @Implements(BiometricPrompt.class)
    public static class Reader {
        private static BiometricPrompt.CryptoObject crypto;
        private static Executor executor;
        private static BiometricPrompt.AuthenticationCallback callback;

        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal cancel, Executor e,
                                    BiometricPrompt.AuthenticationCallback cb) {
            crypto = c;
            executor = e;
            callback = cb;
        }

        /** An enrolled finger on the reader. */
        static void touch() {
            BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
                    BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, 2));
            BiometricPrompt.AuthenticationCallback cb = callback;
            callback = null;
            executor.execute(() -> cb.onAuthenticationSucceeded(result));
            AppRunner.run(500);
        }
    }

    /** The device's key store ("AndroidKeyStore"): AES keys kept by alias. */
    static final class DeviceKeys extends Provider {
        DeviceKeys() {
            super("AndroidKeyStore", "1.0", "key store of the test device");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static class Store extends KeyStoreSpi {
        static final Map<String, Key> KEYS = new HashMap<>();

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            Store.KEYS.put(alias, key);
            return key;
        }
    }
}
