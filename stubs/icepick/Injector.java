// Stand-in for the Icepick library (frankiesardo/icepick), which no reachable registry serves.
// Only the members the app's generated "$$Icepick" classes call.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

public class Injector {

    /** Saves and restores the fields of one class; the generated injectors extend it. */
    public static class Object<T> extends Injector {
        public void restore(T target, Bundle state) {
        }

        public void save(T target, Bundle state) {
        }
    }

    /** Reads and writes bundle values under keys prefixed with the injector's name. */
    public static class Helper {
        private final String baseKey;

        public Helper(String baseKey) {
            this.baseKey = baseKey;
        }

        public int getInt(Bundle state, String key) {
            return state.getInt(baseKey + key);
        }

        public void putInt(Bundle state, String key, int value) {
            state.putInt(baseKey + key, value);
        }

        public String getString(Bundle state, String key) {
            return state.getString(baseKey + key);
        }

        public void putString(Bundle state, String key, String value) {
            state.putString(baseKey + key, value);
        }

        @SuppressWarnings("unchecked")
        public <T extends Parcelable> T getParcelable(Bundle state, String key) {
            return (T) state.getParcelable(baseKey + key);
        }

        public void putParcelable(Bundle state, String key, Parcelable value) {
            state.putParcelable(baseKey + key, value);
        }

        @SuppressWarnings("unchecked")
        public <T extends Serializable> T getSerializable(Bundle state, String key) {
            return (T) state.getSerializable(baseKey + key);
        }

        public void putSerializable(Bundle state, String key, Serializable value) {
            state.putSerializable(baseKey + key, value);
        }
    }
}
