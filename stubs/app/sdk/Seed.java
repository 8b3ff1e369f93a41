// Stand-in for the binder engine and its server: loads the demo data shipped with it.
package app.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads seed.json (beside this class): {"orgs":[{"id","name","domain", other org properties such as
 * "status" or "group_tags" (an object, kept as its JSON text)}], "users":[{"id","org_id",
 * "email","phone_number","password","first_name","last_name"}]}. Without the file the store starts
 * empty and users sign up.
 */
final class Seed {

    private Seed() {
    }

    static void load(Store store, InputStream in) {
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            JSONArray orgs = root.optJSONArray("orgs");
            for (int i = 0; orgs != null && i < orgs.length(); i++) {
                JSONObject o = orgs.getJSONObject(i);
                String orgId = Accounts.createOrg(store, o.optString("id"), o.optString("name"),
                        o.optString("domain", null));
                for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!"id".equals(key) && !"name".equals(key) && !"domain".equals(key)) {
                        store.set(orgId, Store.SELF, key, String.valueOf(o.get(key)));
                    }
                }
            }
            JSONArray users = root.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                Accounts.createUser(store, u.optString("org_id", null), u.optString("id"), u.optString("email", null),
                        u.optString("phone_number", null), u.optString("password"), u.optString("first_name"),
                        u.optString("last_name", null));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }
}
