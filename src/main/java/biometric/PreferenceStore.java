/*
 * Wraps one private SharedPreferences file opened in the constructor; getString returns the
 * default when a key is absent, and putString2 writes synchronously with commit and returns
 * whether the write succeeded.
 */
package biometric;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    private Context context;
    private String fileName;
    private SharedPreferences preferences;

    public PreferenceStore(Context ctx, String file) {
        this.context = ctx;
        this.fileName = file;
        preferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defVal) {
        return preferences.getString(key, defVal);
    }

    public boolean putString2(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }
}
