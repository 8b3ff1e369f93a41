package app.contactus;

import android.content.Context;

import com.belrazo.mepwl.R;

/**
 * Where the sign-in screen's "contact us" leads, as configured for the app build: "true" opens the
 * in-app contact form, any other value is a web page URL, and an empty value hides contact us.
 */
public final class ContactUsConfig {
    private ContactUsConfig() {
    }

    public static String getContactUsUrl(Context context) {
        return context.getString(R.string.contact_us_url);
    }
}
