/*
 * Reads and writes string settings through one lazily created shared instance that holds an
 * Android Context. Values persist only after setContext is called. getString and putString each
 * reopen the same private preferences file by name.
 */
package proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.util.Log;

/**
 * Singleton over the private "belrazo_meet_cfg" preferences. Until setContext is called, reads
 * return the default and writes are dropped with an error log.
 */
public class PrefsStore {

    private static final String TAG = "d";

    /**
     * Created on the first getInstance call and held in a static field from then on.
     */
    private static PrefsStore instance;

    private Context context;

    public static PrefsStore getInstance() {
        if (instance == null) {
            instance = new PrefsStore();
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        String string = defValue;
        if (context == null) {
            Log.e(TAG, "read key failed for context is null");
            return defValue;
        }
        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing key yields defValue; a non-string value stored under the key makes
            // getString throw ClassCastException.
            string = prefs.getString(key, defValue);
        }
        return string;
    }

    public void putString(String key, String value) {
        if (context == null) {
            Log.e(TAG, "write key failed for context is null");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("belrazo_meet_cfg", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // apply updates memory at once and writes the file in the background, so a failed
            // write is not reported to the caller.
            editor.apply();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
