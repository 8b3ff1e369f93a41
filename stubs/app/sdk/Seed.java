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
 * empty and users sign up. "boards":[{"id","name","owner","members":[user ids]}] are conversations
 * already held: each member gets a "board_user" in the board's "users" and a "user_board" in "boards".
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
            JSONArray boards = root.optJSONArray("boards");
            for (int i = 0; boards != null && i < boards.length(); i++) {
                JSONObject b = boards.getJSONObject(i);
                String boardId = b.optString("id");
                String owner = b.optString("owner", null);
                java.util.Map<String, Object> board = store.create(boardId, Store.SELF, "board");
                board.put("name", b.optString("name"));
                board.put("owner", owner);
                board.put("is_conversation", Boolean.TRUE);
                JSONArray members = b.optJSONArray("members");
                for (int j = 0; members != null && j < members.length(); j++) {
                    String userId = members.getString(j);
                    java.util.Map<String, Object> m = store.create(boardId, store.newId("bu"), "board_user");
                    m.put("list", "users");
                    m.put("user_id", userId);
                    for (String field : new String[]{"first_name", "last_name", "email", "phone_number", "org_id"}) {
                        Object v = store.get(userId, Store.SELF, field);
                        if (v != null) {
                            m.put(field, v);
                        }
                    }
                    m.put("access_type", userId.equals(owner) ? 100L : 200L);
                    m.put("status", 20L);
                    java.util.Map<String, Object> ub = store.create(userId, store.newId("ub"), "user_board");
                    ub.put("list", "boards");
                    ub.put("board_id", boardId);
                    ub.put("real_board_id", boardId);
                    ub.put("inner_board_id", boardId);
                    ub.put("name", b.optString("name"));
                    ub.put("is_meet", Boolean.FALSE);
                    ub.put("feed_unread_count", 0L);
                    ub.put("last_feed_timestamp", ub.get("created_time"));
                }
            }
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }
}
