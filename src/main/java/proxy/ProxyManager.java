package proxy;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.KeyGenerator;

/**
 * Lazily created singleton that holds the system HTTP proxy for url. Credentials are persisted
 * separately for each proxy host and port.
 */
public class ProxyManager {

	private static final String TAG = "c";

	private static ProxyManager instance;
	private String url;
	private NetworkProxy networkProxy;

	private byte[] randomBytes() {
		SecureRandom random = new SecureRandom();
		byte key[] = new byte[16];
		random.nextBytes(key);

		return key;
	}

	/**
	 * The AES key of the saved passwords, kept in the device's key store under "proxy_pass_key"
	 * and never in the preferences. It is created on first use. Before Android 6 there is none, so
	 * passwords are then used for the session only.
	 */
	private static Key passwordKey() throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			throw new Exception("No key store before Android 6");
		}
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (!keyStore.isKeyEntry("proxy_pass_key")) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			keyGenerator.init(new KeyGenParameterSpec.Builder("proxy_pass_key",
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.build());
			return keyGenerator.generateKey();
		}
		return keyStore.getKey("proxy_pass_key", null);
	}

	public static ProxyManager getInstance() {
		if (instance == null) {
			instance = new ProxyManager();
		}
		return instance;
	}

	/**
	 * Does nothing while url is empty. Only the first HTTP proxy with a socket address is used.
	 * HTTPS and SOCKS5 stay off, and authorization stays false until credentials are found.
	 */
	private void loadSystemProxy() {
		try {
			if (TextUtils.isEmpty(url)) {
				return;
			}
			ProxySelector ps = ProxySelector.getDefault();
			List<Proxy> proxies = ps.select(new URI(url));
			for (int i = 0; proxies != null && i < proxies.size(); i++) {
				Proxy proxy = proxies.get(i);
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					networkProxy = new NetworkProxy();
					InetSocketAddress isa = (InetSocketAddress) proxy.address();
					networkProxy.proxy = isa.getHostName();
					networkProxy.port = isa.getPort();
					networkProxy.authorization = false;
					networkProxy.httpEnabled = true;
					networkProxy.httpsEnabled = false;
					networkProxy.socket5Enabled = false;
					break;
				}
			}
		} catch (URISyntaxException e) {
			Log.i(TAG, "read from proxy error", e);
		}
	}

	/**
	 * Credentials are stored under "host:port", so they follow the proxy address. An empty
	 * password is kept as stored. Any other password is decrypted with the IV saved next to it and
	 * the key store's key, or with the key saved next to it by earlier versions. If that fails, all
	 * credentials are cleared and the proxy is used without authorization.
	 */
	private void restoreCredentials() {
		if (networkProxy == null) {
			return;
		}
		String key = networkProxy.proxy + ":" + networkProxy.port;
		String name = PrefsStore.getInstance().getString(userKey(key), null);
		String pass = PrefsStore.getInstance().getString(passKey(key), null);
		if (name != null && pass != null) {
			networkProxy.name = name;
			networkProxy.authorization = true;
			if (pass.isEmpty()) {
				networkProxy.pass = pass;
			} else {
				String ivString = PrefsStore.getInstance().getString(ivKey(key), "");
				String secStr = PrefsStore.getInstance().getString(keyKey(key), "");
				try {
					AesCipher aesCipher = secStr.isEmpty() ? new AesCipher(passwordKey())
							: new AesCipher(Base64.decode(secStr, Base64.DEFAULT));
					networkProxy.pass = aesCipher.decrypt(pass, ivString);
				} catch (Exception e) {
					Log.i(TAG, "read error", e);
					networkProxy.name = null;
					networkProxy.pass = null;
					networkProxy.authorization = false;
				}
			}
		}
	}

	/**
	 * Does nothing until a proxy is loaded. The fields are set before saving, so a failed write
	 * still leaves the credentials in use for this session. Every non-empty password is encrypted
	 * with the key store's key; the IV and the ciphertext are saved, and a key saved by earlier
	 * versions is removed.
	 */
	private void storeCredentials(String name, String pass) {
		if (name == null || pass == null || networkProxy == null) {
			return;
		}
		String key = networkProxy.proxy + ":" + networkProxy.port;
		PrefsStore.getInstance().putString(userKey(key), name);
		networkProxy.name = name;
		networkProxy.pass = pass;
		networkProxy.authorization = true;

		try {
			if (pass.isEmpty()) {
				PrefsStore.getInstance().putString(passKey(key), pass);
			} else {
				AesCipher aesCipher = new AesCipher(passwordKey());
				StringBuilder iv = new StringBuilder();
				String encrypted = aesCipher.encrypt(networkProxy.pass, iv);
				PrefsStore.getInstance().putString(passKey(key), encrypted);
				PrefsStore.getInstance().putString(ivKey(key), iv.toString());
				PrefsStore.getInstance().putString(keyKey(key), null);
			}
		} catch (Exception e) {
			Log.i(TAG, "write error", e);
		}
	}

	/**
	 * Load must run before restore, because credentials are looked up by the proxy just found.
	 * Clearing the proxy first means none is reported when no proxy is found.
	 */
	public void refresh() {
		networkProxy = null;
		loadSystemProxy();
		restoreCredentials();
	}

	private ProxyManager() {
	}

	/**
	 * Preference key suffixes, for example "host:8080_iv:".
	 */
	private static String ivKey(@NonNull String key) {
		return key + "_iv:";
	}

	private static String keyKey(@NonNull String key) {
		return key + "_key:";
	}

	private static String passKey(@NonNull String key) {
		return key + "_pass:";
	}

	private static String userKey(@NonNull String key) {
		return key + "_user:";
	}

	public NetworkProxy getProxy() {
		return networkProxy;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCredentials(String name, String pass) {
		if (name != null && pass != null) {
			storeCredentials(name, pass);
		}
	}
}
