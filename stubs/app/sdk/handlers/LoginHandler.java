// Stand-in for the binder engine and its server: sign-in, sign-up and sign-out.
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.ResponseData;
import app.sdk.Accounts;
import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Store;

/**
 * LOGIN (type local_user with email or phone_number and password; type token with an access token
 * from REGISTER or GET_ACCESS_TOKEN), REGISTER, LOGOUT, READ_SSO_OPTIONS, GET_PASSWORD_RULE;
 * REGISTER_LOCAL_USER_WITH_QR_TOKEN and RESET_PASSWORD with a code sent by AccountHandler.
 * Access tokens are objects of kind "access_token" holding the user id. A LOGIN signs the user's
 * account in on this device (AccountHandler). A user of an org with "two_factor" signs in with a
 * code sent to the email or phone number (AccountHandler) as well.
 */
public class LoginHandler implements AreaHandler {

    /** Password rule of the stand-in server: at least this many characters. */
    static final int MIN_PASSWORD_LENGTH = 8;

    @Override
    public void register(Dispatcher d) {
        d.on("LOGIN", this::login);
        d.on("REGISTER", this::register);
        d.on("LOGOUT", this::logout);
        d.on("LOGOUT_WITH_NOFITICATION", this::logout);
        d.on("READ_SSO_OPTIONS", this::readSsoOptions);
        d.on("GET_PASSWORD_RULE", this::passwordRule);
        d.on("GET_ACCESS_TOKEN", this::accessToken);
        d.on("REGISTER_LOCAL_USER_WITH_QR_TOKEN", this::registerWithCode);
        d.on("RESET_PASSWORD", this::resetPassword);
    }

    private void login(Call c) {
        String type = c.param("type");
        Store store = c.store();
        String userId;
        if ("token".equals(type)) {
            String token = c.param("token");
            userId = token == null ? null : store.getString("token:" + token, Store.SELF, "user_id");
            if (userId == null) {
                c.fail(401, "Invalid access token");
                return;
            }
        } else if ("local_user".equals(type) || type == null) {
            userId = Accounts.findUser(store, c.param("email"), c.param("phone_number"));
            if (userId == null || !Accounts.checkPassword(store, userId, c.param("password"))) {
                c.fail(401, "Incorrect email, phone number or password");
                return;
            }
            if (store.getBoolean(userId, Store.SELF, "is_disabled")) {
                c.fail(403, "Account is disabled");
                return;
            }
            String orgId = store.getString(userId, Store.SELF, "org_id");
            if (orgId != null && store.getBoolean(orgId, Store.SELF, "two_factor") && !codeChecked(c, userId)) {
                return;
            }
        } else {
            c.fail(400, "Unsupported login type " + type);
            return;
        }
        store.set(userId, Store.SELF, "last_login_time", System.currentTimeMillis());
        String domain = c.param("domain");
        AccountHandler.signedIn(store, userId, domain != null ? domain : serverDomain(c));
        c.sdk().signIn(userId);
        c.reply(new ResponseData().put("user_id", userId)
                .put("org_id", store.getString(userId, Store.SELF, "org_id"))
                .put("access_token", newToken(store, userId)));
    }

    /**
     * Sign-in of a user with two-factor verification: without a code it fails with 2087 and the
     * user's identities the code can be sent to (sent by RESEND_LOCAL_VERIFICATION_CODE_EMAIL/_SMS
     * with action login); with the code sent it goes on, and the code is used up. A sign-in with the
     * code and remember_device trusts the device (device_id) for the user: its next sign-ins need no code.
     */
    private static boolean codeChecked(Call c, String userId) {
        Store store = c.store();
        String code = c.param("verification_code");
        String device = c.param("device_id");
        if (device != null && !device.isEmpty() && store.getBoolean(userId, Store.SELF, "trusted_device:" + device)) {
            return true;
        }
        if (code == null || code.isEmpty()) {
            c.fail(2087, "Verification code is required", new ResponseData().put("user_id", userId)
                    .put("email", store.getString(userId, Store.SELF, "email"))
                    .put("phone_number", store.getString(userId, Store.SELF, "phone_number")));
            return false;
        }
        if (!AccountHandler.checkCode(store, userId, code)) {
            c.fail(400, "Verification code is invalid");
            return false;
        }
        store.set(userId, Store.SELF, "verification_code", null);
        if (device != null && !device.isEmpty() && c.bool("remember_device")) {
            store.set(userId, Store.SELF, "trusted_device:" + device, true);
        }
        return true;
    }

    private void register(Call c) {
        Store store = c.store();
        String email = c.param("email");
        String phone = c.param("phone_number");
        String password = c.param("passcode");
        if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            c.fail(400, "Email or phone number is required");
            return;
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            c.fail(400, "Password must have at least " + MIN_PASSWORD_LENGTH + " characters");
            return;
        }
        if (Accounts.findUser(store, email, phone) != null) {
            c.fail(409, "An account with this email or phone number exists already");
            return;
        }
        String orgId = Accounts.findOrg(store, c.param("domain"));
        // A client sign-up (is_internal_user false) makes a client the org serves, as Seed keeps them: not a member.
        boolean client = "false".equals(c.param("is_internal_user"));
        String userId = Accounts.createUser(store, client ? null : orgId, null, email, phone, password, c.param("first_name"),
                c.param("last_name"));
        if (client) {
            store.set(userId, Store.SELF, "org_id", orgId);
            store.set(userId, Store.SELF, "user_group_id", orgId);
            store.set(userId, Store.SELF, "user_type", 100L);
        }
        if (c.param("title") != null) {
            store.set(userId, Store.SELF, "title", c.param("title"));
        }
        if (c.param("timezone") != null) {
            store.set(userId, Store.SELF, "timezone", c.param("timezone"));
        }
        if (orgId != null) {
            c.changed(orgId, "GROUP_UPDATED");
        }
        c.reply(new ResponseData().put("user_id", userId).put("access_token", newToken(store, userId)));
    }

    /**
     * Sign-up with the code sent to the new email or phone number; the code is used up once the user
     * exists. An org whose caps hold ignore_email_verification takes a sign-up without a code.
     */
    private void registerWithCode(Call c) {
        String holder = AccountHandler.newcomer(c);
        String code = c.param("verification_code");
        String orgId = Accounts.findOrg(c.store(), c.param("domain"));
        String caps = orgId == null ? null : c.store().getString(orgId, Store.SELF, "group_caps");
        boolean noCode = false;
        try {
            noCode = (code == null || code.isEmpty()) && caps != null && !caps.isEmpty()
                    && new org.json.JSONObject(caps).optBoolean("ignore_email_verification");
        } catch (org.json.JSONException e) {
            c.fail(500, "Malformed org settings");
            return;
        }
        if (!noCode && (holder == null || !AccountHandler.checkCode(c.store(), holder, code))) {
            c.fail(403, "Verification code is invalid");
            return;
        }
        register(c);
        if (Accounts.findUser(c.store(), c.param("email"), c.param("phone_number")) != null) {
            c.store().remove(holder, Store.SELF);
        }
    }

    /** A new password for the user of the email or phone number, with the code sent to it. */
    private void resetPassword(Call c) {
        Store store = c.store();
        String userId = Accounts.findUser(store, c.param("email"), c.param("phone_number"));
        if (userId == null || !AccountHandler.checkCode(store, userId, c.param("verification_code"))) {
            c.fail(403, "Verification code is invalid");
            return;
        }
        String password = c.param("password");
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            c.fail(400, "Password must have at least " + MIN_PASSWORD_LENGTH + " characters");
            return;
        }
        Accounts.setPassword(store, userId, password);
        store.set(userId, Store.SELF, "verification_code", null);
        c.reply();
    }

    private void accessToken(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        c.reply(new ResponseData().put("access_token", newToken(c.store(), userId)));
    }

    private void logout(Call c) {
        String accountId = c.userId() == null ? null : c.store().findObject("account", "user_id", c.userId());
        if (accountId != null) {
            c.store().set(accountId, Store.SELF, "status", "LOGGED_OUT");
        }
        c.sdk().signOut();
        c.reply();
    }

    /** The org's identity providers: "idps" records of the org object ({idp_name, idp_id, idp_roles}). */
    private void readSsoOptions(Call c) {
        String orgId = Accounts.findOrg(c.store(), c.param("domain"));
        List<ResponseData> idps = new ArrayList<>();
        if (orgId != null) {
            for (String id : c.store().itemIds(orgId, "idp")) {
                idps.add(c.data(orgId, id));
            }
        }
        c.reply(new ResponseData().put("idps", idps));
    }

    /**
     * The single sign-on round trip of the server and the org's identity provider (played here: there
     * is none to reach). The app opens the server's start page (.../sp/startSSO?idpid=..&orgid=..
     * &target=..); the page hands over to the org's IdP (an "idp" record of the org), where a user of
     * the org signs in with email and password; the server then sends the browser on to the target
     * with a new access token (&token=..), which the app signs in with (LOGIN type token).
     * Returns that URL, or null when the IdP is not the org's or the sign-in fails.
     */
    public static String ssoRedirect(Store store, String startUrl, String email, String password) {
        android.net.Uri start = android.net.Uri.parse(startUrl);
        String orgId = start.getQueryParameter("orgid");
        String idpId = start.getQueryParameter("idpid");
        String target = start.getQueryParameter("target");
        boolean orgsIdp = false;
        for (String id : orgId == null ? new ArrayList<String>() : store.itemIds(orgId, "idp")) {
            orgsIdp |= idpId != null && idpId.equals(store.getString(orgId, id, "idp_id"));
        }
        if (!orgsIdp || target == null) {
            return null;
        }
        String userId = Accounts.findUser(store, email, null);
        if (userId == null || !orgId.equals(store.getString(userId, Store.SELF, "org_id"))
                || !Accounts.checkPassword(store, userId, password)) {
            return null;
        }
        return target + (target.contains("?") ? "&" : "?") + "token=" + newToken(store, userId);
    }

    private void passwordRule(Call c) {
        c.reply(new ResponseData().put("rule", new ResponseData().put("character", MIN_PASSWORD_LENGTH)));
    }

    /** The server the engine is set up for, else the build's base domain: the domain its accounts are kept under. */
    private static String serverDomain(Call c) {
        if (c.sdk().getSetupDomain() != null) {
            return c.sdk().getSetupDomain();
        }
        android.content.Context context = c.sdk().getContext();
        if (context == null) {
            try {
                // the engine runs in the app's process
                context = (android.content.Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        int id = context == null ? 0 : context.getResources().getIdentifier("moxo_base_domain", "string",
                context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    private static String newToken(Store store, String userId) {
        String token = UUID.randomUUID().toString();
        Map<String, Object> r = store.create("token:" + token, Store.SELF, "access_token");
        r.put("user_id", userId);
        // the user's current session token (CurrentUser.getToken)
        store.set(userId, Store.SELF, "token", token);
        return token;
    }
}
