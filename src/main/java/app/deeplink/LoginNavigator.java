/*
 * Builds login-screen intents for the activity class BinderNavigator gives for 23, and starts
 * them. Each entry point passes a different set of optional values into buildLoginIntent.
 * startSsoLogin then adds its SSO extras on top. createLoginIntent returns the intent without
 * starting it.
 */
package app.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.ui.common.BinderNavigator;

/**
 * Utility class for starting the login screen with optional parameters
 */
public class LoginNavigator {

    /**
     * String values are added only when non-empty, and the intent and bundles only when non-null.
     * The receiver therefore sees a missing extra rather than an empty one. The two booleans are
     * always written, so reading them never depends on a default value.
     */
    public static Intent buildLoginIntent(Context context, String domain, String email, String phone,
                                          Intent nextTaskIntent, Bundle appLink, Bundle linkBundle,
                                          boolean popUpBiometricPrompt, boolean showInputDomainPage) {
        Intent intent = new Intent(context, BinderNavigator.getActivityClass(23));

        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        if (nextTaskIntent != null) {
            intent.putExtra("next_task_intent", nextTaskIntent);
        }
        if (appLink != null) {
            intent.putExtra("app_link", appLink);
        }
        if (linkBundle != null) {
            intent.putExtra("meeting_link_bundle", linkBundle);
        }
        intent.putExtra("pop_up_biometric_prompt", popUpBiometricPrompt);
        intent.putExtra("show_input_domain_page", showInputDomainPage);

        return intent;
    }

    /**
     * Opens a login screen with no optional extras. Both flags are false.
     */
    public static void startLogin(Context context) {
        Intent intent = buildLoginIntent(context, null, null, null, null, null, null, false, false);
        context.startActivity(intent);
    }

    public static void startLoginWithUri(Context context, Uri uri) {
        Intent intent = buildLoginIntent(context, null, null, null, null, null, null, false, false);
        // Data is set only for a non-null uri. A null uri gives the same intent as startLogin.
        if (uri != null) {
            intent.setData(uri);
        }
        context.startActivity(intent);
    }

    /**
     * Passes only the domain, the intent to run next and the biometric flag.
     */
    public static void startLoginWithNextTask(Context context, String domain, Intent nextTaskIntent, boolean popUpBiometricPrompt) {
        Intent intent = buildLoginIntent(context, domain, null, null, nextTaskIntent, null, null, popUpBiometricPrompt, false);
        context.startActivity(intent);
    }

    /**
     * The link bundle goes under "meeting_link_bundle". The SSO option and org id are added
     * afterwards, each only when present.
     */
    public static void startSsoLogin(Context context, String domain, Bundle linkBundle, SsoOption ssoOption, String orgId) {
        Intent intent = buildLoginIntent(context, domain, null, null, null, null, linkBundle, false, false);
        if (ssoOption != null) {
            intent.putExtra("sso_option", ssoOption);
        }
        if (!TextUtils.isEmpty(orgId)) {
            intent.putExtra("org_id", orgId);
        }
        context.startActivity(intent);
    }

    public static void startLoginWithContact(Context context, String domain, String email, String phone, Bundle appLink, boolean popUpBiometricPrompt) {
        Intent intent = buildLoginIntent(context, domain, email, phone, null, appLink, null, popUpBiometricPrompt, false);
        context.startActivity(intent);
    }

    public static void startLoginWithOptions(Context context, String domain, String email, String phone,
                                             Bundle appLink, boolean popUpBiometricPrompt, boolean showInputDomainPage) {
        // The only starter that passes showInputDomainPage through. All others write false.
        Intent intent = buildLoginIntent(context, domain, email, phone, null, appLink, null, popUpBiometricPrompt, showInputDomainPage);
        context.startActivity(intent);
    }

    public static void startLoginWithDomain(Context context, String domain, boolean popUpBiometricPrompt) {
        Intent intent = buildLoginIntent(context, domain, null, null, null, null, null, popUpBiometricPrompt, false);
        context.startActivity(intent);
    }

    /**
     * Returns the plain intent without starting it, so the caller can add flags or launch it
     * itself.
     */
    public static Intent createLoginIntent(Context context) {
        return buildLoginIntent(context, null, null, null, null, null, null, false, false);
    }
}
