/*
 * Static read and write helpers for one private SharedPreferences file named "belrazo_cfg". Most
 * methods reach it through AppContext; the two Context variants use the caller's Context instead.
 * Each call looks the file up again, and the class keeps no state of its own. Writers apply one
 * change per call with commit(), which writes to disk before returning.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import core.AppContext;

/**
 * Static accessors for the private "belrazo_cfg" preferences file, looked up again on every call.
 */
public class ConfigPrefs {

    /**
     * When AppContext gives no preferences object, the caller's default is ignored: getString("k",
     * "x") then returns null, not "x".
     */
    public static String getString(String sName, String sDefault) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            return prefSave.getString(sName, sDefault);
        } else {
            return null;
        }
    }

    /**
     * Returns false, not bDefault, when no preferences object is available.
     */
    public static boolean getBoolean(String sName, boolean bDefault) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            return prefSave.getBoolean(sName, bDefault);
        } else {
            return false;
        }
    }

    /**
     * Returns 0, not nDefault, when no preferences object is available.
     */
    public static int getInt(String sName, int nDefault) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            return prefSave.getInt(sName, nDefault);
        } else {
            return 0;
        }
    }

    /**
     * If no preferences object is available the write is dropped without any signal to the caller.
     */
    public static void putString(String sName, String sValue) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            SharedPreferences.Editor editor = prefSave.edit();
            editor.putString(sName, sValue);
            editor.commit();
        }
    }

    public static void putBoolean(String sName, boolean bValue) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            SharedPreferences.Editor editor = prefSave.edit();
            editor.putBoolean(sName, bValue);
            editor.commit();
        }
    }

    public static void putInt(String sName, int nValue) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            SharedPreferences.Editor editor = prefSave.edit();
            editor.putInt(sName, nValue);
            editor.commit();
        }
    }

    /**
     * Editor.remove drops the key whatever type its value was stored as, so this also clears
     * boolean and int entries.
     */
    public static void removeString(String sName) {
        SharedPreferences prefSave = AppContext.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            SharedPreferences.Editor editor = prefSave.edit();
            editor.remove(sName);
            editor.commit();
        }
    }

    /**
     * c must be non-null, because getSharedPreferences is called on it directly.
     */
    public static void putStringToContext(Context c, String sName, String sValue) {
        // Uses the same "belrazo_cfg" file, reached through the supplied context instead of
        // AppContext.
        SharedPreferences prefSave = c.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            SharedPreferences.Editor editor = prefSave.edit();
            editor.putString(sName, sValue);
            editor.commit();
        }
    }

    /**
     * Keeps the same rule as getString: null instead of sDefault when the lookup gives no
     * preferences object.
     */
    public static String getStringFromContext(Context c, String sName, String sDefault) {
        SharedPreferences prefSave = c.getSharedPreferences("belrazo_cfg", Context.MODE_PRIVATE);
        if (prefSave != null) {
            return prefSave.getString(sName, sDefault);
        } else {
            return null;
        }
    }

}
