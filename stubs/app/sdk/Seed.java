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
 * "email","phone_number","password","first_name","last_name", optional "role" (an object, kept as its JSON text)}]}. Without the file the store starts
 * empty and users sign up. "boards":[{"id","name","owner" (user id),"members" (user ids)}]: conversations,
 * each with its members (the owner first), its chat-created feed and its place on each member's timeline.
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
                if (u.has("role")) {
                    store.set(u.optString("id"), Store.SELF, "role", String.valueOf(u.get("role")));
                }
            }
            JSONArray boards = root.optJSONArray("boards");
            for (int i = 0; boards != null && i < boards.length(); i++) {
                board(store, boards.getJSONObject(i));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    private static void board(Store store, JSONObject o) throws org.json.JSONException {
        String boardId = o.getString("id");
        java.util.Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", o.optString("name"));
        b.put("owner", o.getString("owner"));
        b.put("is_conversation", Boolean.TRUE);
        JSONArray members = o.optJSONArray("members");
        String ownerMember = null;
        for (int i = 0; members != null && i < members.length(); i++) {
            String userId = members.getString(i);
            String memberId = store.newId("bu");
            java.util.Map<String, Object> m = store.create(boardId, memberId, "board_user");
            m.put("list", "users");
            m.put("user_id", userId);
            for (String field : new String[]{"first_name", "last_name", "email", "phone_number", "org_id"}) {
                Object v = store.get(userId, Store.SELF, field);
                if (v != null) {
                    m.put(field, v);
                }
            }
            m.put("access_type", userId.equals(o.getString("owner")) ? 100L : 200L);
            m.put("status", 20L);
            if (userId.equals(o.getString("owner"))) {
                ownerMember = memberId;
            }
            java.util.Map<String, Object> r = store.create(userId, store.newId("ub"), "user_board");
            r.put("list", "boards");
            r.put("board_id", boardId);
            r.put("real_board_id", boardId);
            r.put("inner_board_id", boardId);
            r.put("name", o.optString("name"));
            r.put("is_meet", Boolean.FALSE);
            r.put("feed_unread_count", 0L);
            r.put("last_feed_timestamp", r.get("created_time"));
        }
        java.util.Map<String, Object> f = store.create(boardId, store.newId("feed"), "feed");
        f.put("list", "feeds");
        f.put("type", 100L);
        f.put("is_server_feed", Boolean.TRUE);
        f.put("has_actor", ownerMember != null);
        if (ownerMember != null) {
            f.put("actor", ownerMember);
        }
        f.put("timestamp", f.get("created_time"));
        f.put("feed_sequence", f.get("sequence"));
    }
}
