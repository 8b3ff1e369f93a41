// Stand-in for the binder engine and its server: the accounts signed in on this device
// (several accounts), and deleting one's own account after a code sent by email or SMS.
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import api.ResponseData;
import app.sdk.Accounts;
import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Store;

/**
 * ADD_ACCOUNT (email or phone_number + password, or access_token), LIST_ACCOUNT, LOGOUT_ACCOUNT,
 * DELETE_ACCOUNT, QUERY_ACCOUNT_STATUS and READ_ORG_BY_ACCOUNT (account_id), RESEND_LOCAL_VERIFICATION_CODE_EMAIL/_SMS and
 * DELETE_MY_ACCOUNT (verification_code). An account is an object of kind "account" with domain,
 * user_id, org_id, email, phone_number, user_type and status (LOGGED_IN / LOGGED_OUT), the
 * properties AccountEntity reads. A code sent is kept on the user as "verification_code"; a code for
 * signing up (action register) or resetting a password (action reset_password) with an email or
 * phone number no user has yet is kept on an object
 * "code:<email or phone number>". VERIFY_LOCAL_EMAIL_CODE / _SMS_CODE check it. ADD_ACCOUNT signs the
 * account in apart from the current session (BinderSdkImpl.useDomain makes it current).
 * RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS keeps a code for the email or phone number itself
 * ("code:<email or phone number>"); LOOKUP_ORG_BY_EMAIL_SMS with that code answers the portal
 * domains of the orgs where it is a user's ("data"), each kept as an object of that id (org_domain, name).
 */
public class AccountHandler implements AreaHandler {
    private final Random random = new Random();

    @Override
    public void register(Dispatcher d) {
        d.on("ADD_ACCOUNT", this::addAccount);
        d.on("LIST_ACCOUNT", this::listAccounts);
        d.on("LOGOUT_ACCOUNT", this::logoutAccount);
        d.on("DELETE_ACCOUNT", this::deleteAccount);
        d.on("QUERY_ACCOUNT_STATUS", this::queryStatus);
        d.on("READ_ORG_BY_ACCOUNT", this::readOrg);
        d.on("RESEND_LOCAL_VERIFICATION_CODE_EMAIL", this::sendCode);
        d.on("RESEND_LOCAL_VERIFICATION_CODE_SMS", this::sendCode);
        d.on("DELETE_MY_ACCOUNT", this::deleteMyAccount);
        d.on("VERIFY_LOCAL_EMAIL_CODE", this::verifyCode);
        d.on("VERIFY_LOCAL_SMS_CODE", this::verifyCode);
        d.on("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS", this::sendGlobalCode);
        d.on("LOOKUP_ORG_BY_EMAIL_SMS", this::lookUpOrgs);
    }

    private void addAccount(Call c) {
        Store store = c.store();
        String userId;
        String token = c.param("access_token");
        if (token != null && !token.isEmpty()) {
            userId = store.getString("token:" + token, Store.SELF, "user_id");
        } else {
            userId = Accounts.findUser(store, c.param("email"), c.param("phone_number"));
            if (userId != null && !Accounts.checkPassword(store, userId, c.param("password"))) {
                userId = null;
            }
        }
        if (userId == null) {
            c.fail(401, "Incorrect email, phone number or password");
            return;
        }
        // the account's session is kept apart; it becomes current when the app sets the engine up
        // for the account's domain (switching to it)
        String accountId = signedIn(store, userId, c.param("domain"));
        c.reply(new ResponseData().put("account_id", accountId));
    }

    /**
     * Keeps the account of a user signed in on this device (LOGGED_IN) for the domain, by default
     * the domain of the user's org; returns its id.
     */
    static String signedIn(Store store, String userId, String domain) {
        String accountId = store.findObject("account", "user_id", userId);
        if (accountId == null) {
            accountId = store.newId("account");
            store.create(accountId, Store.SELF, "account");
        }
        String orgId = store.getString(userId, Store.SELF, "org_id");
        if ((domain == null || domain.isEmpty()) && orgId != null) {
            domain = store.getString(orgId, Store.SELF, "domain");
        }
        store.set(accountId, Store.SELF, "domain", domain);
        store.set(accountId, Store.SELF, "user_id", userId);
        store.set(accountId, Store.SELF, "org_id", orgId);
        store.set(accountId, Store.SELF, "email", store.getString(userId, Store.SELF, "email"));
        store.set(accountId, Store.SELF, "phone_number", store.getString(userId, Store.SELF, "phone_number"));
        store.set(accountId, Store.SELF, "status", "LOGGED_IN");
        store.set(accountId, Store.SELF, "login_time", System.nanoTime());
        return accountId;
    }

    private void listAccounts(Call c) {
        List<ResponseData> accounts = new ArrayList<>();
        for (String accountId : c.store().objectIds("account")) {
            accounts.add(c.data(accountId, Store.SELF));
        }
        c.reply(new ResponseData().put("accounts", accounts));
    }

    private void logoutAccount(Call c) {
        String accountId = account(c);
        if (accountId == null) {
            return;
        }
        c.store().set(accountId, Store.SELF, "status", "LOGGED_OUT");
        if (c.store().getString(accountId, Store.SELF, "user_id").equals(c.userId())) {
            c.sdk().signOut();
        }
        c.reply();
    }

    private void deleteAccount(Call c) {
        String accountId = account(c);
        if (accountId == null) {
            return;
        }
        String userId = c.store().getString(accountId, Store.SELF, "user_id");
        // made invalid: logged out and off the device's list, while the app may still read it
        c.store().set(accountId, Store.SELF, "status", "LOGGED_OUT");
        c.store().set(accountId, Store.SELF, "kind", "removed_account");
        // the account's session on this device ends with it
        if (userId != null && userId.equals(c.userId())) {
            c.sdk().signOut();
        }
        c.reply();
    }

    private void queryStatus(Call c) {
        String accountId = account(c);
        if (accountId != null) {
            c.reply(c.data(accountId, Store.SELF));
        }
    }

    /** The org of the account's user. */
    private void readOrg(Call c) {
        String accountId = account(c);
        if (accountId == null) {
            return;
        }
        String orgId = c.store().getString(accountId, Store.SELF, "org_id");
        if (orgId == null) {
            c.fail(404, "Account has no org");
            return;
        }
        c.reply(c.data(orgId, Store.SELF));
    }

    /** Sends (here: keeps) a new six-digit code for the signed-in user, or the user of the email. */
    private void sendCode(Call c) {
        String userId = c.userId();
        if (userId == null) {
            userId = Accounts.findUser(c.store(), c.param("email"), c.param("phone_number"));
        }
        if (userId == null && ("register".equals(c.param("action")) || "reset_password".equals(c.param("action")))) {
            userId = newcomer(c);
        }
        if (userId == null) {
            c.fail(404, "User not found");
            return;
        }
        c.store().set(userId, Store.SELF, "verification_code", String.format("%06d", random.nextInt(1000000)));
        c.reply();
    }

    /** The member of the user the code was sent to (group_id, group_user_id), or nothing for a newcomer. */
    private void verifyCode(Call c) {
        Store store = c.store();
        String userId = c.param("user_id");
        if (userId == null) {
            userId = Accounts.findUser(store, c.param("email"), c.param("phone_number"));
        }
        // A signed-in user's code (sendCode keeps it on that user, e.g. for a new phone number) is checked there.
        String holder = c.userId() != null ? c.userId() : userId != null ? userId : newcomer(c);
        if (holder == null || !checkCode(store, holder, c.param("verification_code"))) {
            c.fail(400, "Verification code is invalid");
            return;
        }
        ResponseData member = new ResponseData();
        if (userId != null) {
            member.put("group_id", store.getString(userId, Store.SELF, "org_id")).put("group_user_id", userId);
        }
        c.reply(member);
    }

    /** Where the code for an email or phone number that has no user yet is kept, or null without either. */
    static String newcomer(Call c) {
        String email = c.param("email");
        String key = email != null && !email.isEmpty() ? email.trim() : c.param("phone_number");
        return key == null || key.isEmpty() ? null : "code:" + key;
    }

    static boolean checkCode(Store store, String holder, String code) {
        String expected = store.getString(holder, Store.SELF, "verification_code");
        return code != null && expected != null && expected.equals(code);
    }

    private void deleteMyAccount(Call c) {
        Store store = c.store();
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String code = c.param("verification_code");
        String expected = store.getString(userId, Store.SELF, "verification_code");
        if (code == null || expected == null || !expected.equals(code)) {
            c.fail(403, "Verification code is invalid");
            return;
        }
        store.set(userId, Store.SELF, "is_disabled", true);
        store.set(userId, Store.SELF, "verification_code", null);
        String accountId = store.findObject("account", "user_id", userId);
        if (accountId != null) {
            store.remove(accountId, Store.SELF);
        }
        c.sdk().signOut();
        c.reply();
    }

    /** The code of the server-wide (global) portal look-up: kept for the email or phone number, user or not. */
    private void sendGlobalCode(Call c) {
        String holder = newcomer(c);
        if (holder == null) {
            c.fail(400, "Email or phone number is required");
            return;
        }
        c.store().set(holder, Store.SELF, "verification_code", String.format("%06d", random.nextInt(1000000)));
        c.reply();
    }

    /**
     * The portal domains of the orgs where the email or phone number is a user's. An org's domain
     * without a dot is a name under the server's own domain (the request's domain less its first label).
     */
    private void lookUpOrgs(Call c) {
        Store store = c.store();
        String holder = newcomer(c);
        if (holder == null || !checkCode(store, holder, c.param("verification_code"))) {
            c.fail(400, "Verification code is invalid");
            return;
        }
        String server = c.param("domain");
        String suffix = server != null && server.indexOf('.') >= 0 ? server.substring(server.indexOf('.')) : "";
        String email = c.param("email");
        String phone = c.param("phone_number");
        List<String> domains = new ArrayList<>();
        for (String userId : store.objectIds("user")) {
            String orgId = store.getString(userId, Store.SELF, "org_id");
            String domain = orgId == null ? null : store.getString(orgId, Store.SELF, "domain");
            boolean same = email != null && !email.isEmpty()
                    ? email.trim().equalsIgnoreCase(store.getString(userId, Store.SELF, "email"))
                    : userId.equals(Accounts.findUser(store, null, phone));
            if (same && domain != null) {
                domain = domain.indexOf('.') >= 0 ? domain : domain + suffix;
                if (!domains.contains(domain)) {
                    domains.add(domain);
                    // the engine keeps each portal found under its domain (what the app reads back as a Group2)
                    store.set(domain, Store.SELF, "org_domain", domain);
                    store.set(domain, Store.SELF, "name", store.getString(orgId, Store.SELF, "name"));
                }
            }
        }
        store.set(holder, Store.SELF, "verification_code", null);
        c.reply(new ResponseData().put("data", domains));
    }

    private static String account(Call c) {
        String accountId = c.param("account_id");
        if (accountId == null || !c.store().exists(accountId, Store.SELF)) {
            c.fail(404, "Account not found");
            return null;
        }
        return accountId;
    }
}
