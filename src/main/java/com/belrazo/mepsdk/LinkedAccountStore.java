package com.belrazo.mepsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the account last linked with email or phone number, and the domains it was linked on,
 * so a later link with other credentials can unlink it first.
 */
class LinkedAccountStore {
    private static final String PREFS = "mep_linked_account";
    private static final String KEY_BASE_DOMAIN = "base_domain";
    private static final String KEY_HTTPS_DOMAIN = "https_domain";
    private static final String KEY_WSS_DOMAIN = "wss_domain";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone_number";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveDomains(Context context, String baseDomain, String httpsDomain, String wssDomain) {
        prefs(context).edit()
                .putString(KEY_BASE_DOMAIN, baseDomain)
                .putString(KEY_HTTPS_DOMAIN, httpsDomain)
                .putString(KEY_WSS_DOMAIN, wssDomain)
                .apply();
    }

    static void saveEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_EMAIL, email).apply();
    }

    static void savePhone(Context context, String phoneNumber) {
        prefs(context).edit().putString(KEY_PHONE, phoneNumber).apply();
    }

    static String getSavedEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, null);
    }

    static String getSavedPhone(Context context) {
        return prefs(context).getString(KEY_PHONE, null);
    }

    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
