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
 * "status" or "group_tags" (an object, kept as its JSON text), "idps" [{"idp_id","idp_name","idp_roles"}] (its identity providers)}], "users":[{"id","org_id",
 * "email","phone_number","password","first_name","last_name", optional "client_of" (org id: a client the org
 * serves, not one of its members), "user_type" (100: a client),
 * "qr_token" (the token of a business card the user has shown), "relations" (user ids: the user's relations with them), "role" (an object, kept as its JSON text: GET_USER_ROLE
 * answers it) and "properties" {name: value} (account settings such as "is_editable_by_enabled")}]}. Without the file the store starts
 * empty and users sign up. "boards":[{"id","name","owner" (user id),"members" (user ids), optional
 * "board_type" (100: a group conversation), "conversation" (false: a workspace, not a chat), "tags" {key: value}, "readers" / "subscribers" (user ids: viewers
 * of a library / a channel), "properties" {name: value}, "files" [{"name","creator", optional "content" (base64) or "text": its bytes,
 * or "page_image" (as for "signatures": a rendered document's page),
 * "position_comments" [{"actor","text","x","y"}] on its page}],
 * "comments" [{"actor","text", optional "rich_text" (object)}]}]: conversations,
 * each with its members (the owner first), its chat-created feed and its place on each member's timeline.
 * "signatures":[{"id","board","name","creator" (user id),"signees" (user ids, in signing order), optional
 * "page_image" (a PNG beside seed.json: the document's page as the server renders it)}]: e-sign
 * requests already sent, as ESignHandler keeps them.
 * "webapps":[{"id", other properties ("org_id", "client_id", "name", "is_universal")}]: the orgs' web apps
 * (READ_APP_CONFIG).
 * "workflow_templates":[{"id","name","owner" (org id),"creator" (user id),"welcome_msg","steps":[{"name","type"}]}]:
 * flow templates as FlowHandler keeps them: a template board (member: its creator, on no timeline) with one
 * workflow and its steps, and an entry in the owner's list "workflow_templates".
 * "signature_templates":[{"id","board","board_name","name","creator" (user id),"roles" (role names, in signing
 * order), optional "page_image" as for "signatures"}]: e-sign templates of the content library: in a seeded board where the creator is a member (a content
 * library), else a template board of their own (member: its creator, on no timeline), a template e-sign file (preparing) with one page and per role a role record (kind "board_user", list
 * "roles", "first_name" = the role), a signee acted by it (no user yet) and one signature field assigned to it.
 * "transaction_templates":[{"id","board","title","sub_title","type","creator" (user id),"steps" (count)}]: form
 * templates of a content library (a seeded board): a transaction (is_template, open) in its list "transactions"
 * with that many steps, none assigned yet (ActionsHandler's records).
 * "sr_channels":[{"org","name","sequence"}]: service request types (routing channels) of an org, items of its
 * list "sr_channels" (kind "sr_channel") with id "00000000-0000-0000-0000-" + sequence in 12 digits; a request
 * names one by its sequence.
 * "meets":[...]: scheduled meetings (MeetHandler.seed).
 * "routing_channels":[{"org","name","sequence"}]: live-chat (ACD) channels of an org, items of its list
 * "routing_channels" (kind "routing_channel", id "routing-channel-" + sequence); a live chat names one by its sequence.
 */
final class Seed {

    private Seed() {
    }

    static void load(Store store, InputStream in, BinderSdkImpl sdk) {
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
                    if (!"id".equals(key) && !"name".equals(key) && !"domain".equals(key) && !"idps".equals(key)) {
                        store.set(orgId, Store.SELF, key, String.valueOf(o.get(key)));
                    }
                }
                JSONArray idps = o.optJSONArray("idps");
                for (int k = 0; idps != null && k < idps.length(); k++) {
                    // the org's identity providers, as READ_SSO_OPTIONS answers them
                    JSONObject p = idps.getJSONObject(k);
                    java.util.Map<String, Object> r = store.create(orgId, p.getString("idp_id"), "idp");
                    r.put("idp_id", p.getString("idp_id"));
                    r.put("idp_name", p.getString("idp_name"));
                    java.util.List<String> roles = new java.util.ArrayList<>();
                    for (int j = 0; j < p.getJSONArray("idp_roles").length(); j++) {
                        roles.add(p.getJSONArray("idp_roles").getString(j));
                    }
                    r.put("idp_roles", roles);
                }
            }
            JSONArray users = root.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                String userId = Accounts.createUser(store, u.optString("org_id", null), u.optString("id"),
                        u.optString("email", null), u.optString("phone_number", null), u.optString("password"),
                        u.optString("first_name"), u.optString("last_name", null));
                if (u.has("client_of")) {
                    // A client of the org: served by it, not one of its members (directory).
                    store.set(userId, Store.SELF, "org_id", u.getString("client_of"));
                    store.set(userId, Store.SELF, "user_group_id", u.getString("client_of"));
                }
                if (u.has("user_type")) {
                    store.set(userId, Store.SELF, "user_type", u.getLong("user_type"));
                }
                if (u.has("role")) {
                    store.set(userId, Store.SELF, "role", u.getJSONObject("role").toString());
                }
                if (u.has("qr_token")) {
                    // A business card already shown: its QR token, as PeopleHandler's CREATE_QR_TOKEN keeps it.
                    java.util.Map<String, Object> t = store.create(u.getString("qr_token"), Store.SELF, "qr_token");
                    t.put("user_id", userId);
                    t.put("org_id", store.getString(userId, Store.SELF, "org_id"));
                    store.set(userId, Store.SELF, "qr_token", u.getString("qr_token"));
                }
                JSONObject props = u.optJSONObject("properties");
                for (java.util.Iterator<String> it = props == null ? null : props.keys(); it != null && it.hasNext(); ) {
                    String key = it.next();
                    store.set(userId, Store.SELF, key, props.get(key));
                }
            }
            for (int i = 0; users != null && i < users.length(); i++) {
                // Optional "relations" (user ids): the user's relations with them, as PeopleHandler keeps them.
                JSONArray relations = users.getJSONObject(i).optJSONArray("relations");
                for (int k = 0; relations != null && k < relations.length(); k++) {
                    app.sdk.handlers.PeopleHandler.relation(sdk, users.getJSONObject(i).getString("id"), relations.getString(k), false);
                }
            }
            JSONArray boards = root.optJSONArray("boards");
            for (int i = 0; boards != null && i < boards.length(); i++) {
                board(store, boards.getJSONObject(i));
            }
            JSONArray webapps = root.optJSONArray("webapps");
            for (int i = 0; webapps != null && i < webapps.length(); i++) {
                JSONObject w = webapps.getJSONObject(i);
                java.util.Map<String, Object> r = store.create(w.getString("id"), Store.SELF, "webapp");
                for (java.util.Iterator<String> it = w.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!"id".equals(key)) {
                        r.put(key, w.get(key));
                    }
                }
            }
            JSONArray signatures = root.optJSONArray("signatures");
            for (int i = 0; signatures != null && i < signatures.length(); i++) {
                signature(store, signatures.getJSONObject(i));
            }
            JSONArray templates = root.optJSONArray("workflow_templates");
            for (int i = 0; templates != null && i < templates.length(); i++) {
                workflowTemplate(store, templates.getJSONObject(i));
            }
            JSONArray signatureTemplates = root.optJSONArray("signature_templates");
            for (int i = 0; signatureTemplates != null && i < signatureTemplates.length(); i++) {
                signatureTemplate(store, signatureTemplates.getJSONObject(i));
            }
            JSONArray transactionTemplates = root.optJSONArray("transaction_templates");
            for (int i = 0; transactionTemplates != null && i < transactionTemplates.length(); i++) {
                transactionTemplate(store, transactionTemplates.getJSONObject(i));
            }
            JSONArray channels = root.optJSONArray("sr_channels");
            for (int i = 0; channels != null && i < channels.length(); i++) {
                JSONObject ch = channels.getJSONObject(i);
                long seq = ch.getLong("sequence");
                java.util.Map<String, Object> r = store.create(ch.getString("org"),
                        String.format("00000000-0000-0000-0000-%012d", seq), "sr_channel");
                r.put("list", "sr_channels");
                r.put("sequence", seq);
                r.put("name", ch.getString("name"));
            }
            JSONArray routing = root.optJSONArray("routing_channels");
            for (int i = 0; routing != null && i < routing.length(); i++) {
                JSONObject ch = routing.getJSONObject(i);
                java.util.Map<String, Object> r = store.create(ch.getString("org"),
                        "routing-channel-" + ch.getLong("sequence"), "routing_channel");
                r.put("list", "routing_channels");
                r.put("sequence", ch.getLong("sequence"));
                r.put("name", ch.getString("name"));
            }
            JSONArray meets = root.optJSONArray("meets");
            if (meets != null) {
                app.sdk.handlers.MeetHandler.seed(sdk, meets);
            }
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
    }

    private static void board(Store store, JSONObject o) throws org.json.JSONException, IOException {
        String boardId = o.getString("id");
        java.util.Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", o.optString("name"));
        b.put("owner", o.getString("owner"));
        b.put("is_conversation", o.optBoolean("conversation", true));
        JSONArray members = o.optJSONArray("members");
        String ownerMember = null;
        java.util.Map<String, String> memberOf = new java.util.HashMap<>();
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
            if (store.getLong(userId, Store.SELF, "user_type") == 100L) {
                m.put("user_type", app.sdk.handlers.PeopleHandler.CLIENT_PEER);
            }
            m.put("access_type", userId.equals(o.getString("owner")) ? 100L : 200L);
            m.put("status", 20L);
            memberOf.put(userId, memberId);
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
            // the user's access as the timeline gives it (the app: 300 owner, 200 editor, 100 viewer)
            r.put("access_type", userId.equals(o.getString("owner")) ? 300L : 200L);
            r.put("is_owner", userId.equals(o.getString("owner")));
            if (o.has("board_type")) {
                r.put("board_type", o.getLong("board_type"));
            }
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
        // Messages already in the conversation: {"actor": user id, "text": ...}, oldest first.
        JSONArray comments = o.optJSONArray("comments");
        for (int i = 0; comments != null && i < comments.length(); i++) {
            JSONObject cm = comments.getJSONObject(i);
            String commentId = store.newId("comment");
            java.util.Map<String, Object> m = store.create(boardId, commentId, "comment");
            m.put("list", "comments");
            m.put("text", cm.getString("text"));
            m.put("actor", memberOf.get(cm.getString("actor")));
            m.put("is_modified", Boolean.FALSE);
            if (cm.has("rich_text")) {
                // Optional "rich_text": an object (kept as its JSON text), e.g. a channel's {"card": ...} post.
                m.put("rich_text", cm.get("rich_text").toString());
            }
            java.util.Map<String, Object> cf = store.create(boardId, store.newId("feed"), "feed");
            cf.put("list", "feeds");
            cf.put("type", 102L);
            cf.put("is_server_feed", Boolean.TRUE);
            cf.put("has_actor", Boolean.TRUE);
            cf.put("actor", m.get("actor"));
            cf.put("board_comment", commentId);
            cf.put("timestamp", cf.get("created_time"));
            cf.put("feed_sequence", cf.get("sequence"));
            m.put("feed", cf.get("id"));
        }
        // Open to-dos already in the conversation: optional "todos" [{"name", "creator", "assignee"} (user ids)].
        JSONArray todos = o.optJSONArray("todos");
        for (int i = 0; todos != null && i < todos.length(); i++) {
            JSONObject td = todos.getJSONObject(i);
            java.util.Map<String, Object> t = store.create(boardId, store.newId("todo"), "todo");
            t.put("list", "todos");
            t.put("name", td.getString("name"));
            t.put("creator", memberOf.get(td.getString("creator")));
            t.put("creator_user_id", td.getString("creator"));
            t.put("assignee_user_id", td.optString("assignee"));
            t.put("assignee", memberOf.get(td.optString("assignee")));
            t.put("is_completed", Boolean.FALSE);
            t.put("is_marked", Boolean.FALSE);
            t.put("todo_type", "todo");
        }
        // Open transactions already in the conversation: optional "transactions" [{"title", "type", "creator",
        // "assignees"} (user ids; one pending step each, in order)], as ActionsHandler keeps them.
        JSONArray transactions = o.optJSONArray("transactions");
        for (int i = 0; transactions != null && i < transactions.length(); i++) {
            JSONObject tr = transactions.getJSONObject(i);
            String transactionId = store.newId("transaction");
            java.util.Map<String, Object> t = store.create(boardId, transactionId, "transaction");
            t.put("list", "transactions");
            t.put("type", tr.optLong("type", 10));
            t.put("title", tr.getString("title"));
            t.put("sub_title", tr.optString("sub_title"));
            t.put("expiration_date", 0L);
            t.put("status", 10L);
            t.put("is_template", Boolean.FALSE);
            t.put("creator", memberOf.get(tr.getString("creator")));
            JSONArray assignees = tr.optJSONArray("assignees");
            for (int k = 0; assignees != null && k < assignees.length(); k++) {
                String stepId = store.newId("step");
                java.util.Map<String, Object> s = store.create(boardId, stepId, "transaction_step");
                s.put("list", "transaction_steps");
                s.put("transaction_id", transactionId);
                s.put("order_number", (long) k + 1);
                s.put("action_style", "button");
                s.put("status", 0L);
                s.put("assignee_user_id", assignees.getString(k));
                s.put("assignee", memberOf.get(assignees.getString(k)));
                store.addToList(boardId, transactionId, "steps", stepId);
            }
        }
        // Optional "tags" {key: value}: the board's tags (e.g. "API_Is_Generic_Channel": "1", a channel).
        JSONObject tags = o.optJSONObject("tags");
        for (java.util.Iterator<String> it = tags == null ? null : tags.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            java.util.Map<String, Object> tg = store.create(boardId, store.newId("tag"), "tag");
            tg.put("list", "tags");
            tg.put("key", key);
            tg.put("value", tags.getString(key));
        }
        // Optional "readers" / "subscribers" (user ids): users who read the board as viewers (access 300)
        // without it on their timeline (a content library, a channel); a subscriber also holds the
        // channel in the list "subscription_boards".
        java.util.List<String> readers = new java.util.ArrayList<>();
        java.util.List<String> subscribers = new java.util.ArrayList<>();
        for (int i = 0; o.optJSONArray("readers") != null && i < o.getJSONArray("readers").length(); i++) {
            readers.add(o.getJSONArray("readers").getString(i));
        }
        for (int i = 0; o.optJSONArray("subscribers") != null && i < o.getJSONArray("subscribers").length(); i++) {
            subscribers.add(o.getJSONArray("subscribers").getString(i));
        }
        readers.addAll(subscribers);
        for (String userId : readers) {
            java.util.Map<String, Object> m = store.create(boardId, store.newId("bu"), "board_user");
            m.put("list", "users");
            m.put("user_id", userId);
            m.put("access_type", 300L);
            m.put("status", 20L);
            memberOf.put(userId, (String) m.get("id"));
            if (subscribers.contains(userId)) {
                java.util.Map<String, Object> r = store.create(userId, store.newId("ub"), "user_board");
                r.put("list", "subscription_boards");
                r.put("board_id", boardId);
                r.put("real_board_id", boardId);
                r.put("inner_board_id", boardId);
                r.put("name", o.optString("name"));
                r.put("is_owner", Boolean.FALSE);
            }
        }
        // Optional "properties" {name: value}: other board properties (e.g. "is_content_library": true).
        JSONObject props = o.optJSONObject("properties");
        for (java.util.Iterator<String> it = props == null ? null : props.keys(); it != null && it.hasNext(); ) {
            String key = it.next();
            b.put(key, props.get(key));
        }
        // Optional "files" [{"name", "creator" (user id)}]: files at the board's root.
        JSONArray files = o.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            JSONObject fo = files.getJSONObject(i);
            java.util.Map<String, Object> fl = store.create(boardId, store.newId("file"), "file");
            fl.put("list", "files");
            fl.put("name", fo.getString("name"));
            fl.put("creator", memberOf.get(fo.optString("creator")));
            fl.put("page_count", 0L);
            fl.put("is_upload_completed", Boolean.TRUE);
            fl.put("last_modified_time", fl.get("created_time"));
            if (fo.has("content") || fo.has("text")) {
                // with its bytes ("content" base64, or "text"): kept by the engine, with a page showing them
                app.sdk.handlers.FilesHandler.seedBytes(store, boardId, fl, fo.has("text")
                        ? fo.getString("text").getBytes(StandardCharsets.UTF_8) : java.util.Base64.getDecoder().decode(fo.getString("content")));
            } else if (fo.has("page_image")) {
                // a document the server has rendered: one page showing "page_image" (as for "signatures")
                String pageId = store.newId("page");
                java.util.Map<String, Object> p = store.create(boardId, pageId, "page");
                p.put("list", "pages");
                p.put("file", fl.get("id"));
                p.put("name", fo.getString("name"));
                pageImage(store, boardId, p, fo.getString("page_image"));
                fl.put("first_page", pageId);
                fl.put("page_count", 1L);
            }
            // optional "position_comments" [{"actor", "text", "x", "y"}] on its page
            for (int k = 0; fo.optJSONArray("position_comments") != null && k < fo.getJSONArray("position_comments").length(); k++) {
                JSONObject pc = fo.getJSONArray("position_comments").getJSONObject(k);
                app.sdk.handlers.PagesHandler.seedComment(store, boardId, (String) fl.get("first_page"),
                        memberOf.get(pc.getString("actor")), pc.getString("text"), pc.getLong("x"), pc.getLong("y"));
            }
        }
    }

    private static void workflowTemplate(Store store, JSONObject o) throws org.json.JSONException {
        String boardId = o.getString("id");
        java.util.Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", o.optString("name"));
        b.put("owner", o.getString("creator"));
        b.put("is_workflow_template", Boolean.TRUE);
        b.put("board_type", 200L);
        java.util.Map<String, Object> m = store.create(boardId, store.newId("bu"), "board_user");
        m.put("list", "users");
        m.put("user_id", o.getString("creator"));
        m.put("access_type", 100L);
        m.put("status", 20L);
        String flowId = store.newId("workflow");
        java.util.Map<String, Object> f = store.create(boardId, flowId, "workflow");
        f.put("list", "workflows");
        f.put("name", o.optString("name"));
        f.put("welcome_msg", o.optString("welcome_msg"));
        f.put("status", 10L);
        f.put("creator", m.get("id"));
        java.util.List<String> stepIds = new java.util.ArrayList<>();
        JSONArray steps = o.optJSONArray("steps");
        for (int i = 0; steps != null && i < steps.length(); i++) {
            String stepId = store.newId("wfstep");
            java.util.Map<String, Object> s = store.create(boardId, stepId, "workflow_step");
            s.put("list", "workflow_steps");
            s.put("workflow", flowId);
            s.put("name", steps.getJSONObject(i).optString("name"));
            s.put("type", steps.getJSONObject(i).optLong("type"));
            s.put("order_number", String.valueOf(i + 1));
            s.put("status", 0L);
            stepIds.add(stepId);
        }
        f.put("steps", stepIds);
        f.put("total_steps", (long) stepIds.size());
        java.util.Map<String, Object> e = store.create(o.getString("owner"), store.newId("tpl"), "user_board");
        e.put("list", "workflow_templates");
        e.put("board_id", boardId);
        e.put("inner_board_id", boardId);
        e.put("name", o.optString("name"));
        e.put("board_type", 200L);
        e.put("workflow", flowId);
    }

    /** An e-sign request already sent (in progress, as ESignHandler's START_SIGNATURE leaves it): one page,
     *  and per signee (user id, in signing order) a signee record and one signature field assigned to it. */
    private static void signature(Store store, JSONObject o) throws org.json.JSONException {
        String boardId = o.getString("board");
        String id = o.getString("id");
        java.util.Map<String, Object> s = store.create(boardId, id, "signature");
        s.put("list", "signatures");
        s.put("name", o.optString("name"));
        s.put("original_file_name", o.optString("name"));
        s.put("status", 20L);
        s.put("sign_by_order", Boolean.FALSE);
        s.put("creator", member(store, boardId, o.getString("creator")));
        String pageId = store.newId("page");
        java.util.Map<String, Object> p = store.create(boardId, pageId, "page");
        p.put("list", "pages");
        p.put("file", id);
        p.put("name", o.optString("name"));
        if (o.has("page_image")) {
            pageImage(store, boardId, p, o.getString("page_image"));
        }
        s.put("first_page", pageId);
        JSONArray signees = o.optJSONArray("signees");
        for (int i = 0; signees != null && i < signees.length(); i++) {
            String userId = signees.getString(i);
            String signeeId = store.newId("signee");
            java.util.Map<String, Object> r = store.create(boardId, signeeId, "signee");
            r.put("list", "signee");
            r.put("signature", id);
            r.put("user_id", userId);
            r.put("actor", member(store, boardId, userId));
            r.put("order_number", String.valueOf(i + 1));
            r.put("is_submitted", Boolean.FALSE);
            r.put("submitted_elements_count", 0L);
            r.put("elements_count", 1L);
            java.util.Map<String, Object> e = store.create(boardId, store.newId("element"), "signature_element");
            e.put("list", "elements");
            e.put("page", pageId);
            e.put("signature", id);
            e.put("svg_tag", "");
            e.put("type", 30L);
            e.put("element_signature_signee", signeeId);
            e.put("is_signed", Boolean.FALSE);
        }
    }

    /** Shows the page as the server renders a document's page: the image (a file beside seed.json) is kept in the
     *  engine's storage as a resource of the board, and the page (type 50, a PDF page) draws it as its background,
     *  as FilesHandler keeps an uploaded picture. */
    private static void pageImage(Store store, String boardId, java.util.Map<String, Object> p, String name) {
        try (InputStream in = open(name)) {
            java.io.File dir = new java.io.File(System.getProperty("java.io.tmpdir"), "engine-files");
            if (in == null || !dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            String resourceId = store.newId("resource");
            java.io.File target = java.io.File.createTempFile(resourceId + "_", "_" + name, dir);
            target.deleteOnExit();
            java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            java.util.Map<String, Object> r = store.create(boardId, resourceId, "resource");
            r.put("list", "resources");
            r.put("name", name);
            r.put("content_path", target.getAbsolutePath());
            r.put("content_length", target.length());
            r.put("file_size", target.length());
            r.put("content_type", "image/png");
            android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(target.getAbsolutePath(), o);
            p.put("page_type", 50L);
            p.put("width", (long) Math.max(o.outWidth, 0));
            p.put("height", (long) Math.max(o.outHeight, 0));
            p.put("background_path", target.getAbsolutePath());
            p.put("thumbnail_path", target.getAbsolutePath());
        } catch (IOException e) {
            android.util.Log.w("Seed", "no page image " + name, e);
        }
    }

    /** A data file beside this class (on the class path, else in the source tree, as seed.json is read). */
    private static InputStream open(String name) throws IOException {
        InputStream in = Seed.class.getResourceAsStream(name);
        java.io.File file = new java.io.File("stubs/app/sdk/" + name);
        return in != null || !file.isFile() ? in : new java.io.FileInputStream(file);
    }

    /** An e-sign template of the content library (see the class comment). */
    /** A form template in a content library: the transaction and its unassigned steps. */
    private static void transactionTemplate(Store store, JSONObject o) throws org.json.JSONException {
        String boardId = o.getString("board");
        String id = o.getString("id");
        java.util.Map<String, Object> t = store.create(boardId, id, "transaction");
        t.put("list", "transactions");
        t.put("type", o.optLong("type", 10));
        t.put("title", o.optString("title"));
        t.put("sub_title", o.optString("sub_title"));
        t.put("template_name", "");
        t.put("template_description", "");
        t.put("expiration_date", 0L);
        t.put("status", 10L);
        t.put("is_template", Boolean.TRUE);
        t.put("creator", app.sdk.handlers.ChatHandler.findMember(store, boardId, o.getString("creator")));
        for (int i = 1; i <= o.optInt("steps", 1); i++) {
            String stepId = store.newId("step");
            java.util.Map<String, Object> s = store.create(boardId, stepId, "transaction_step");
            s.put("list", "transaction_steps");
            s.put("transaction_id", id);
            s.put("order_number", (long) i);
            s.put("action_style", "button");
            s.put("status", 0L);
            store.addToList(boardId, id, "steps", stepId);
        }
    }

    private static void signatureTemplate(Store store, JSONObject o) throws org.json.JSONException {
        String boardId = o.getString("board");
        // a board of the seed (a content library) keeps its own name, owner and members
        String creator = member(store, boardId, o.getString("creator"));
        if (creator == null) {
            java.util.Map<String, Object> b = store.create(boardId, Store.SELF, "board");
            b.put("name", o.optString("board_name"));
            b.put("owner", o.getString("creator"));
            java.util.Map<String, Object> m = store.create(boardId, store.newId("bu"), "board_user");
            m.put("list", "users");
            m.put("user_id", o.getString("creator"));
            m.put("access_type", 100L);
            m.put("status", 20L);
            creator = (String) m.get("id");
        }
        String id = o.getString("id");
        java.util.Map<String, Object> s = store.create(boardId, id, "signature");
        s.put("list", "signatures");
        s.put("name", o.optString("name"));
        s.put("original_file_name", o.optString("name"));
        s.put("description", "");
        s.put("template_name", "");
        s.put("template_description", "");
        s.put("status", 10L);
        s.put("is_template", Boolean.TRUE);
        s.put("sign_by_order", Boolean.FALSE);
        s.put("creator", creator);
        String pageId = store.newId("page");
        java.util.Map<String, Object> p = store.create(boardId, pageId, "page");
        p.put("list", "pages");
        p.put("file", id);
        p.put("name", o.optString("name"));
        if (o.has("page_image")) {
            pageImage(store, boardId, p, o.getString("page_image"));
        }
        s.put("first_page", pageId);
        JSONArray roles = o.optJSONArray("roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            java.util.Map<String, Object> role = store.create(boardId, store.newId("role"), "board_user");
            role.put("list", "roles");
            role.put("first_name", roles.getString(i));
            String signeeId = store.newId("signee");
            java.util.Map<String, Object> r = store.create(boardId, signeeId, "signee");
            r.put("list", "signee");
            r.put("signature", id);
            r.put("actor", role.get("id"));
            r.put("order_number", String.valueOf(i + 1));
            r.put("is_submitted", Boolean.FALSE);
            r.put("submitted_elements_count", 0L);
            r.put("elements_count", 1L);
            java.util.Map<String, Object> e = store.create(boardId, store.newId("element"), "signature_element");
            e.put("list", "elements");
            e.put("page", pageId);
            e.put("signature", id);
            e.put("svg_tag", "");
            e.put("type", 30L);
            e.put("element_signature_signee", signeeId);
            e.put("is_signed", Boolean.FALSE);
        }
    }

    private static String member(Store store, String boardId, String userId) {
        for (String id : store.itemIds(boardId)) {
            if ("board_user".equals(store.get(boardId, id, "kind")) && userId.equals(store.get(boardId, id, "user_id"))) {
                return id;
            }
        }
        return null;
    }
}
