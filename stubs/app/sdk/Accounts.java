// Stand-in for the binder engine and its server: user accounts and orgs in the store.
package app.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Orgs are objects of kind "org"; users are objects of kind "user" whose object id is the user id
 * and whose properties are the profile (user_id, email, phone_number, first_name, last_name, name,
 * org_id, ...). Passwords are kept as salted hashes ("password_salt", "password_hash").
 */
public final class Accounts {

    private Accounts() {
    }

    public static String createOrg(Store store, String orgId, String name, String domain) {
        if (orgId == null || orgId.isEmpty()) {
            orgId = store.newId("org");
        }
        Map<String, Object> org = store.create(orgId, Store.SELF, "org");
        org.put("name", name);
        org.put("org_id", orgId);
        if (domain != null) {
            org.put("domain", domain);
        }
        return orgId;
    }

    /** The org serving the domain, or the first org when there is no domain or no match. */
    public static String findOrg(Store store, String domain) {
        String orgId = domain == null ? null : store.findObject("org", "domain", domain);
        if (orgId == null && !store.objectIds("org").isEmpty()) {
            orgId = store.objectIds("org").get(0);
        }
        return orgId;
    }

    public static String createUser(Store store, String orgId, String userId, String email, String phone,
                                    String password, String firstName, String lastName) {
        if (userId == null || userId.isEmpty()) {
            userId = store.newId("user");
        }
        Map<String, Object> u = store.create(userId, Store.SELF, "user");
        u.put("user_id", userId);
        u.put("org_id", orgId);
        u.put("user_group_id", orgId);
        u.put("email", email);
        u.put("display_email", email);
        u.put("phone_number", phone);
        u.put("display_phone_number", phone);
        u.put("first_name", firstName);
        u.put("last_name", lastName);
        u.put("name", ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim());
        u.put("unique_id", email != null ? email : phone);
        if (orgId != null) {
            store.set(orgId, Store.SELF, "member_count", store.getLong(orgId, Store.SELF, "member_count") + 1);
            store.addToList(orgId, Store.SELF, "members", userId);
        }
        setPassword(store, userId, password);
        return userId;
    }

    public static void setPassword(Store store, String userId, String password) {
        String salt = store.newId("s");
        store.set(userId, Store.SELF, "password_salt", salt);
        store.set(userId, Store.SELF, "password_hash", hash(salt, password == null ? "" : password));
    }

    public static boolean checkPassword(Store store, String userId, String password) {
        String salt = store.getString(userId, Store.SELF, "password_salt");
        String stored = store.getString(userId, Store.SELF, "password_hash");
        return salt != null && stored != null && password != null && stored.equals(hash(salt, password));
    }

    /** The user with this email (case-insensitive) or phone number, or null. */
    public static String findUser(Store store, String email, String phone) {
        if (email != null && !email.isEmpty()) {
            return store.findObject("user", "email", email.trim());
        }
        if (phone != null && !phone.isEmpty()) {
            String wanted = digits(phone);
            for (String id : store.objectIds("user")) {
                String p = store.getString(id, Store.SELF, "phone_number");
                if (p != null && !wanted.isEmpty() && digits(p).equals(wanted)) {
                    return id;
                }
            }
        }
        return null;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] out = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
