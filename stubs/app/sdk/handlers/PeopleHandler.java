// Stand-in for the binder engine and its server: people (contacts, org directory, relations, invitations,
// QR business cards, presence) and the signed-in user's own account settings (password, email, phone, picture).
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ResponseData;
import app.sdk.Accounts;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * Data kept in the store:
 * <ul>
 * <li>contacts: items of list "contacts" of the user object (id = the contact's user id), with the contact's
 * profile fields; ADD_CONTACT adds one (RETRIEVE_LIST property=contacts is the generic list answer).</li>
 * <li>org directory: items (org, user id) of list "group_users" of the org, kept in step with the org's "members"
 * (GroupMember reads them); SEARCH_ORG_MEMBER (keyword / user_ids / exact email or phone_number, start, limit)
 * -> {group_users}; an exact look-up (email / phone_number / user_ids) of a client of the org (its org_id, not a
 * member) answers its entry, an item of list "client_users" of the org (is_client).</li>
 * <li>relations: items of list "relations" of each user (RelationCache); CREATE_RELATION (by email / phone, makes
 * the client user when unknown), CREATE_RELATION_VIA_QR_TOKEN, CONFIRM_RELATION (opens the direct chat: board_id; with
 * resend_email only sends the invitation again),
 * CREATE_SOCIAL_CONNECTION, REACTIVATE_SOCIAL_CONNECTION.</li>
 * <li>invitations: INVITE_INTERNAL_USER (a new internal user of the org, 409 when the email / phone is taken),
 * CREATE_UPDATE_INVITATION_TOKEN (org's invitation_token), CREATE_QR_TOKEN / QUERY_QR_TOKEN (records of kind
 * "qr_token" keyed by the token); the computed user property is_internal_invite_allowed.</li>
 * <li>presence: user fields presence_status, presence_message, ooo_start_time, ooo_end_time, ooo_message,
 * ooo_backup_user, is_customized (a status the user set); UPDATE_USER_PRESENCE, QUERY_USER_PRESENCE,
 * QUERY_ALL_CONTACTS_PRESENCE, SUBSCRIBE_USER_PRESENCE; the user's own record reads the ooo_* fields as
 * out_of_office_start_time, _end_time, _message and _backup_user_id.</li>
 * <li>my account: CHANGE_PASSWORD (401 wrong old password, 400 too short), VERIFY_PASSWORD (401),
 * UPDATE_ME_EMAIL / UPDATE_ME_PHONE_NUMBER (409 when another user has it), UPDATE_ME_UPDATE_THUMBNAIL.</li>
 * <li>shared conversations: RETRIEVE_SHARED_BOARDS (user_id) -> {boards: [{id}]}: the signed-in user's user boards
 * whose board has that user as a member (a contact's page); teams are not kept here (501).</li>
 * </ul>
 */
public class PeopleHandler implements AreaHandler {

    static final String CONTACTS = "contacts";
    static final String GROUP_USERS = "group_users";
    static final String CLIENT_USERS = "client_users";
    static final String RELATIONS = "relations";
    static final String PRESENCE_TOPIC = "user_presence";
    /** The "user_type" of a client (a user of user_type 100) as another user holds it: a relation, a conversation's member. */
    public static final long CLIENT_PEER = 120;
    static final String[] USER_FIELDS = {"user_id", "first_name", "last_name", "name", "email", "display_email",
            "phone_number", "display_phone_number", "title", "picture", "picture2x", "picture4x", "has_picture",
            "picture_sequence", "unique_id", "display_id", "user_type", "org_id", "user_group_id"};
    static final String[] PRESENCE_FIELDS = {"presence_status", "presence_message", "ooo_start_time",
            "ooo_end_time", "ooo_message", "ooo_backup_user", "is_customized"};

    @Override
    public void register(Dispatcher d) {
        d.on("ADD_CONTACT", this::addContact);
        d.on("SEARCH_ORG_MEMBER", this::searchOrgMember);
        d.on("CREATE_RELATION", this::createRelation);
        d.on("CREATE_RELATION_VIA_QR_TOKEN", this::createRelationViaQrToken);
        d.on("CONFIRM_RELATION", this::confirmRelation);
        d.on("CREATE_SOCIAL_CONNECTION", this::createSocialConnection);
        d.on("REACTIVATE_SOCIAL_CONNECTION", this::reactivateSocialConnection);
        d.on("INVITE_INTERNAL_USER", this::inviteInternalUser);
        d.on("CREATE_UPDATE_INVITATION_TOKEN", this::invitationToken);
        d.on("CREATE_QR_TOKEN", this::createQrToken);
        d.on("QUERY_QR_TOKEN", this::queryQrToken);
        d.on("UPDATE_USER_PRESENCE", this::updatePresence);
        d.on("QUERY_USER_PRESENCE", this::queryPresence);
        d.on("QUERY_ALL_CONTACTS_PRESENCE", this::queryAllContactsPresence);
        d.on("SUBSCRIBE_USER_PRESENCE", this::subscribePresence);
        d.on("CHANGE_PASSWORD", this::changePassword);
        d.on("VERIFY_PASSWORD", this::verifyPassword);
        d.on("UPDATE_ME_EMAIL", this::updateEmail);
        d.on("UPDATE_ME_PHONE_NUMBER", this::updatePhoneNumber);
        d.on("UPDATE_ME_UPDATE_THUMBNAIL", this::updateThumbnail);
        d.on("RETRIEVE_SHARED_BOARDS", this::sharedBoards);
        // An org's own (internal) users may invite colleagues; clients (user_type 2) may not.
        d.property("is_internal_invite_allowed", (sdk, objectId, id) -> Store.SELF.equals(id) && isUser(sdk.store(), objectId)
                ? (Object) (orgOf(sdk.store(), objectId) != null && sdk.store().getLong(objectId, Store.SELF, "user_type") != 100L)
                : Dispatcher.NOT_HANDLED);
        // A user's own record holds the out-of-office range, message and backup user the presence update set.
        for (String[] f : new String[][]{{"out_of_office_start_time", "ooo_start_time"}, {"out_of_office_end_time", "ooo_end_time"},
                {"out_of_office_message", "ooo_message"}, {"out_of_office_backup_user_id", "ooo_backup_user"}}) {
            d.property(f[0], (sdk, objectId, id) -> Store.SELF.equals(id) && isUser(sdk.store(), objectId)
                    ? sdk.store().get(objectId, Store.SELF, f[1]) : Dispatcher.NOT_HANDLED);
        }
    }

    private static boolean signedIn(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return false;
        }
        return true;
    }

    private static boolean isUser(Store store, String userId) {
        return userId != null && "user".equals(store.get(userId, Store.SELF, "kind"));
    }

    private static void copyUser(Store store, String userId, Map<String, Object> into) {
        for (String f : USER_FIELDS) {
            Object v = store.get(userId, Store.SELF, f);
            if (v != null) {
                into.put(f, v);
            }
        }
        into.put("user_id", userId);
    }

    private static String orgOf(Call c) {
        return orgOf(c.store(), c.userId());
    }

    private static String orgOf(Store store, String userId) {
        return store.getString(userId, Store.SELF, "org_id");
    }

    // ---- contacts and directory

    private void addContact(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String contactId = c.param("contact_user_id");
        if (!isUser(c.store(), contactId)) {
            c.fail(404, "No such user " + contactId);
            return;
        }
        addContact(c.sdk(), c.userId(), contactId);
        c.reply(new ResponseData().put("id", contactId));
    }

    static void addContact(BinderSdkImpl sdk, String ownerId, String contactId) {
        Store store = sdk.store();
        boolean added = !store.exists(ownerId, contactId);
        Map<String, Object> r = added ? Lists.add(sdk, ownerId, CONTACTS, contactId, "contact")
                : store.record(ownerId, contactId);
        copyUser(store, contactId, r);
        Lists.publish(sdk, ownerId, contactId, added ? "ADD" : "UPDATE");
    }

    /** Brings the org's directory items in step with its members (profile fields copied from each user). */
    static void syncDirectory(BinderSdkImpl sdk, String orgId) {
        Store store = sdk.store();
        for (String userId : store.getList(orgId, Store.SELF, "members")) {
            if (!isUser(store, userId)) {
                continue;
            }
            boolean added = !store.exists(orgId, userId);
            Map<String, Object> r = added ? Lists.add(sdk, orgId, GROUP_USERS, userId, "group_user")
                    : store.record(orgId, userId);
            copyUser(store, userId, r);
            if (!r.containsKey("status")) {
                r.put("status", store.getBoolean(userId, Store.SELF, "is_invited") ? 10L : 20L);
            }
        }
    }

    private void searchOrgMember(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String orgId = c.objectId();
        if (orgId == null || !c.store().exists(orgId, Store.SELF)) {
            orgId = orgOf(c);
        }
        syncDirectory(c.sdk(), orgId);
        Store store = c.store();
        String keyword = c.param("keyword");
        List<String> wanted = c.list("user_ids");
        String email = c.param("email");
        String phone = c.param("phone_number");
        if ((email != null && !email.isEmpty()) || (phone != null && !phone.isEmpty())) {
            // An exact look-up by login (is this email / phone already a member?).
            String found = findUser(store, email, phone);
            wanted = new ArrayList<>();
            wanted.add(found == null ? "" : found);
        }
        List<String> ids = Lists.ids(store, orgId, GROUP_USERS);
        for (String id : wanted) {
            if (!store.exists(orgId, id) && orgId.equals(orgOf(store, id))) {
                // A client of the org: its directory entry, apart from the members, is found by an exact look-up
                // (login or user id).
                Map<String, Object> r = Lists.add(c.sdk(), orgId, CLIENT_USERS, id, "group_user");
                copyUser(store, id, r);
                r.put("is_client", true);
                r.put("status", store.getBoolean(id, Store.SELF, "is_invited") ? 10L : 20L);
            }
            if (CLIENT_USERS.equals(store.get(orgId, id, "list"))) {
                ids.add(id);
            }
        }
        long start = c.number("start");
        long limit = c.number("limit");
        List<ResponseData> found = new ArrayList<>();
        for (String id : ids) {
            if (!wanted.isEmpty() && !wanted.contains(id)) {
                continue;
            }
            if (keyword != null && !keyword.isEmpty() && !matches(store, orgId, id, keyword)) {
                continue;
            }
            if (store.getLong(orgId, id, "sequence") <= start) {
                continue;
            }
            found.add(c.data(orgId, id));
            if (limit > 0 && found.size() >= limit) {
                break;
            }
        }
        c.reply(new ResponseData().put(GROUP_USERS, found));
    }

    private static boolean matches(Store store, String objectId, String id, String keyword) {
        String k = keyword.toLowerCase();
        for (String f : new String[]{"first_name", "last_name", "name", "email", "phone_number", "title"}) {
            String v = store.getString(objectId, id, f);
            if (v != null && v.toLowerCase().contains(k)) {
                return true;
            }
        }
        return false;
    }

    // ---- relations

    /**
     * The relation of owner with other (item of owner's "relations"), made when missing; returns its id. Its
     * "relation_status" as the app reads it: 0 invited (pending, no conversation yet), 100 a conversation the other
     * has not joined yet, 200 joined.
     */
    public static String relation(BinderSdkImpl sdk, String ownerId, String otherId, boolean pending) {
        Store store = sdk.store();
        for (String id : Lists.ids(store, ownerId, RELATIONS)) {
            if (otherId.equals(store.getString(ownerId, id, "user_id"))) {
                return id;
            }
        }
        String id = store.newId("rel");
        Map<String, Object> r = Lists.add(sdk, ownerId, RELATIONS, id, "relation");
        copyUser(store, otherId, r);
        if (store.getLong(otherId, Store.SELF, "user_type") == 100L) {
            r.put("user_type", CLIENT_PEER);
        }
        r.put("is_pending_relation", pending);
        r.put("relation_status", pending ? 0L : joined(store, otherId) ? 200L : 100L);
        Lists.publish(sdk, ownerId, id, "ADD");
        return id;
    }

    /** Whether the user has joined: not one who was invited and has not signed up yet. */
    static boolean joined(Store store, String userId) {
        return !store.getBoolean(userId, Store.SELF, "is_invited");
    }

    /** A conversation of owner with other, who has not joined yet: owner's invited relation with other becomes pending. */
    static void pendingConversation(BinderSdkImpl sdk, String ownerId, String otherId) {
        Store store = sdk.store();
        for (String id : Lists.ids(store, ownerId, RELATIONS)) {
            if (otherId.equals(store.getString(ownerId, id, "user_id")) && store.getLong(ownerId, id, "relation_status") == 0L) {
                store.set(ownerId, id, "relation_status", 100L);
                Lists.publish(sdk, ownerId, id, "UPDATE");
            }
        }
    }

    private static String findUser(Store store, String email, String phone) {
        String id = Accounts.findUser(store, email, null);
        return id != null ? id : Accounts.findUser(store, null, phone);
    }

    private void createRelation(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String email = c.param("email");
        String phone = c.param("phone_number");
        if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            c.fail(400, "email or phone_number is required");
            return;
        }
        Store store = c.store();
        String other = findUser(store, email, phone);
        if (other == null) {
            // A client the user invites: known to the server, a client of the user's org (not a member), signs up later.
            other = Accounts.createUser(store, null, null, email, phone, null, c.param("first_name"), c.param("last_name"));
            store.set(other, Store.SELF, "is_invited", true);
            store.set(other, Store.SELF, "user_type", 100L);
            store.set(other, Store.SELF, "org_id", orgOf(c));
            store.set(other, Store.SELF, "user_group_id", orgOf(c));
            if (c.param("display_id") != null) {
                store.set(other, Store.SELF, "display_id", c.param("display_id"));
            }
        }
        if (other.equals(c.userId())) {
            c.fail(400, "Cannot relate to yourself");
            return;
        }
        String relationId = relation(c.sdk(), c.userId(), other, true);
        relation(c.sdk(), other, c.userId(), true);
        String message = c.param("welcome_message");
        if (message != null) {
            store.set(c.userId(), relationId, "welcome_message", message);
        }
        c.reply(new ResponseData().put("relation_id", relationId).put("user_id", other));
    }

    private void createRelationViaQrToken(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String owner = c.store().getString(c.param("qr_token"), Store.SELF, "user_id");
        if (owner == null) {
            c.fail(404, "Unknown QR token");
            return;
        }
        if (owner.equals(c.userId())) {
            c.fail(400, "Cannot relate to yourself");
            return;
        }
        String relationId = relation(c.sdk(), c.userId(), owner, false);
        relation(c.sdk(), owner, c.userId(), false);
        ResponseData answer = new ResponseData().put("relation_id", relationId);
        if (!c.bool("no_relation_board")) {
            answer.put("board_id", directBoard(c, owner));
        }
        c.reply(answer);
    }

    /** The direct chat of the signed-in user with other: the existing one, else a new conversation of the two. */
    private static String directBoard(Call c, String other) {
        Store store = c.store();
        for (String boardId : store.objectIds("board")) {
            if (store.getBoolean(boardId, Store.SELF, "is_relation")
                    && ChatHandler.findMember(store, boardId, c.userId()) != null
                    && ChatHandler.findMember(store, boardId, other) != null) {
                return boardId;
            }
        }
        // The org's own (internal) user of the two owns their relation conversation.
        String owner = store.getLong(c.userId(), Store.SELF, "user_type") == 100L ? other : c.userId();
        String boardId = store.newId("board");
        Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", "");
        b.put("owner", owner);
        b.put("is_conversation", true);
        b.put("is_relation", true);
        ChatHandler.addMember(c.sdk(), boardId, owner, 100);
        ChatHandler.addMember(c.sdk(), boardId, owner.equals(other) ? c.userId() : other, 200);
        ChatHandler.addFeed(c.sdk(), boardId, ChatHandler.FEED_CHAT_CREATED,
                ChatHandler.findMember(store, boardId, c.userId()), null);
        return boardId;
    }

    private void confirmRelation(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String relationId = c.param("relation_id");
        String other = c.store().getString(c.userId(), relationId, "user_id");
        if (other == null) {
            c.fail(404, "No such relation " + relationId);
            return;
        }
        if (c.bool("resend_email")) {
            // The invitation sent again: the relation and the conversations with the other stay as they are.
            c.reply();
            return;
        }
        c.store().set(c.userId(), relationId, "is_pending_relation", false);
        c.store().set(c.userId(), relationId, "relation_status", joined(c.store(), other) ? 200L : 100L);
        Lists.publish(c.sdk(), c.userId(), relationId, "UPDATE");
        c.reply(new ResponseData().put("board_id", directBoard(c, other)));
    }

    private void createSocialConnection(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        String other = c.param("user_id");
        if (!isUser(store, other)) {
            other = findUser(store, c.param("email"), c.param("phone_num"));
        }
        if (other == null && (c.param("email") != null || c.param("phone_num") != null)) {
            // A new client reached through the messenger: known to the server, not an org member, signs up later.
            other = Accounts.createUser(store, null, null, c.param("email"), c.param("phone_num"), null, c.param("first_name"), c.param("last_name"));
            store.set(other, Store.SELF, "is_invited", true);
            store.set(other, Store.SELF, "user_type", 100L);
        }
        if (other == null) {
            c.fail(404, "No such user");
            return;
        }
        relation(c.sdk(), c.userId(), other, false);
        String boardId = directBoard(c, other);
        store.set(boardId, Store.SELF, "social_type", c.number("type"));
        c.reply(new ResponseData().put("board_id", boardId));
    }

    private void reactivateSocialConnection(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String boardId = c.param("board_id");
        if (boardId == null || !c.store().exists(boardId, Store.SELF)) {
            c.fail(404, "No such board " + boardId);
            return;
        }
        c.store().set(boardId, Store.SELF, "social_type", c.number("type"));
        c.store().set(boardId, Store.SELF, "is_inactive", false);
        c.reply();
    }

    // ---- invitations and QR business cards

    private void inviteInternalUser(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        String email = c.param("email");
        String phone = c.param("phone_number");
        if ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())) {
            c.fail(400, "email or phone_number is required");
            return;
        }
        if (findUser(store, email, phone) != null) {
            c.fail(409, "User already exists");
            return;
        }
        String orgId = c.objectId();
        if (orgId == null || !c.store().exists(orgId, Store.SELF)) {
            orgId = orgOf(c);
        }
        String userId = Accounts.createUser(store, orgId, null, email, phone, null, c.param("first_name"), c.param("last_name"));
        store.set(userId, Store.SELF, "is_invited", true);
        store.set(userId, Store.SELF, "user_type", 0L);
        if (c.param("display_id") != null) {
            store.set(userId, Store.SELF, "display_id", c.param("display_id"));
        }
        syncDirectory(c.sdk(), orgId);
        Lists.publish(c.sdk(), orgId, userId, "ADD");
        c.reply(new ResponseData().put("user_id", userId));
    }

    private void invitationToken(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String orgId = c.objectId();
        if (orgId == null || !c.store().exists(orgId, Store.SELF)) {
            orgId = orgOf(c);
        }
        String token = c.store().getString(orgId, Store.SELF, "invitation_token");
        if (token == null) {
            token = c.store().newId("inv");
            c.store().set(orgId, Store.SELF, "invitation_token", token);
        }
        c.reply(new ResponseData().put("invitation_token", token));
    }

    private void createQrToken(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        String token = store.getString(c.userId(), Store.SELF, "qr_token");
        if (token == null) {
            token = store.newId("qr");
            Map<String, Object> r = store.create(token, Store.SELF, "qr_token");
            r.put("user_id", c.userId());
            r.put("org_id", orgOf(c));
            store.set(c.userId(), Store.SELF, "qr_token", token);
        }
        c.reply(new ResponseData().put("qr_token", token));
    }

    private void queryQrToken(Call c) {
        Store store = c.store();
        String token = c.param("token");
        String userId = token == null ? null : store.getString(token, Store.SELF, "user_id");
        if (userId == null || !"qr_token".equals(store.get(token, Store.SELF, "kind"))) {
            c.fail(404, "Unknown QR token");
            return;
        }
        String orgId = store.getString(token, Store.SELF, "org_id");
        syncDirectory(c.sdk(), orgId);
        c.reply(new ResponseData().put("group_id", orgId).put("group_user_id", userId));
    }

    // ---- presence

    private static ResponseData presence(Store store, String userId) {
        ResponseData p = new ResponseData().put("user_id", userId);
        for (String f : PRESENCE_FIELDS) {
            Object v = store.get(userId, Store.SELF, f);
            if (v != null) {
                p.put(f, v);
            }
        }
        if (store.get(userId, Store.SELF, "presence_status") == null) {
            // A user who never set a status shows as available while signed in to the server.
            p.put("presence_status", 100L);
        }
        p.put("updated_time", store.getLong(userId, Store.SELF, "updated_time"));
        return p;
    }

    private void updatePresence(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        String userId = c.userId();
        for (String f : new String[]{"presence_status", "presence_message", "ooo_start_time", "ooo_end_time", "ooo_message"}) {
            if (c.request().hasParam(f)) {
                store.set(userId, Store.SELF, f, c.raw(f));
            }
        }
        if (c.request().hasParam("presence_status")) {
            // A status the user picked (not one the server sets, such as busy while in a meeting).
            store.set(userId, Store.SELF, "is_customized", true);
        }
        if (c.request().hasParam("ooo_backup_user_id")) {
            store.set(userId, Store.SELF, "ooo_backup_user", c.param("ooo_backup_user_id"));
            // An out-of-office range set from the editor means status out of office.
            store.set(userId, Store.SELF, "presence_status", 400L);
        }
        List<ResponseData> list = new ArrayList<>();
        list.add(presence(store, userId));
        c.publish(PRESENCE_TOPIC, new ResponseData().put("contacts", list));
        c.changed(userId, "USER_LOCAL_UPDATED");
        c.reply();
    }

    private void queryPresence(Call c) {
        List<ResponseData> list = new ArrayList<>();
        for (String userId : c.list("user_ids")) {
            if (isUser(c.store(), userId)) {
                list.add(presence(c.store(), userId));
            }
        }
        c.reply(new ResponseData().put("contacts", list));
    }

    private void queryAllContactsPresence(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        List<String> users = new ArrayList<>(Lists.ids(store, c.userId(), CONTACTS));
        for (String relationId : Lists.ids(store, c.userId(), RELATIONS)) {
            String u = store.getString(c.userId(), relationId, "user_id");
            if (u != null && !users.contains(u)) {
                users.add(u);
            }
        }
        String orgId = orgOf(c);
        if (orgId != null) {
            for (String u : store.getList(orgId, Store.SELF, "members")) {
                if (!users.contains(u) && !u.equals(c.userId())) {
                    users.add(u);
                }
            }
        }
        List<ResponseData> list = new ArrayList<>();
        for (String u : users) {
            if (isUser(store, u)) {
                list.add(presence(store, u));
            }
        }
        c.reply(new ResponseData().put("contacts", list));
    }

    private void subscribePresence(Call c) {
        c.subscribe(PRESENCE_TOPIC);
        c.reply(new ResponseData().put("contacts", new ArrayList<ResponseData>()));
    }

    // ---- my account

    private void changePassword(Call c) {
        if (!signedIn(c)) {
            return;
        }
        if (!Accounts.checkPassword(c.store(), c.userId(), c.param("old_password"))) {
            c.fail(401, "Wrong password");
            return;
        }
        String password = c.param("new_password");
        if (password == null || password.length() < LoginHandler.MIN_PASSWORD_LENGTH) {
            c.fail(400, "Password must have at least " + LoginHandler.MIN_PASSWORD_LENGTH + " characters");
            return;
        }
        Accounts.setPassword(c.store(), c.userId(), password);
        c.reply();
    }

    private void verifyPassword(Call c) {
        if (!signedIn(c)) {
            return;
        }
        if (!Accounts.checkPassword(c.store(), c.userId(), c.param("password"))) {
            c.fail(401, "Wrong password");
            return;
        }
        c.reply();
    }

    /** A code the server sent to the user (RESEND_LOCAL_VERIFICATION_CODE_*) must match when one is pending. */
    private static boolean codeAccepted(Call c) {
        String expected = c.store().getString(c.userId(), Store.SELF, "verification_code");
        String given = c.param("verification_code");
        return expected == null || expected.equals(given);
    }

    private void updateEmail(Call c) {
        updateLogin(c, "email", "display_email", c.param("email"));
    }

    private void updatePhoneNumber(Call c) {
        updateLogin(c, "phone_number", "display_phone_number", c.param("phone_number"));
    }

    private void updateLogin(Call c, String field, String displayField, String value) {
        if (!signedIn(c)) {
            return;
        }
        if (value == null || value.trim().isEmpty()) {
            c.fail(400, field + " is required");
            return;
        }
        if (!codeAccepted(c)) {
            c.fail(403, "Wrong verification code");
            return;
        }
        Store store = c.store();
        String owner = "email".equals(field) ? Accounts.findUser(store, value, null) : Accounts.findUser(store, null, value);
        if (owner != null && !owner.equals(c.userId())) {
            c.fail(409, field + " is already in use");
            return;
        }
        store.set(c.userId(), Store.SELF, field, value.trim());
        store.set(c.userId(), Store.SELF, displayField, value.trim());
        store.record(c.userId(), Store.SELF).remove("verification_code");
        c.changed(c.userId(), "USER_LOCAL_UPDATED");
        c.reply();
    }

    private void updateThumbnail(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        String userId = c.userId();
        String path = c.param("thumbnail_path");
        if (path == null) {
            c.fail(400, "thumbnail_path is required");
            return;
        }
        store.set(userId, Store.SELF, "picture", path);
        store.set(userId, Store.SELF, "picture2x", c.param("thumbnail2x_path") != null ? c.param("thumbnail2x_path") : path);
        store.set(userId, Store.SELF, "picture4x", c.param("thumbnail4x_path") != null ? c.param("thumbnail4x_path") : path);
        store.set(userId, Store.SELF, "has_picture", true);
        store.set(userId, Store.SELF, "picture_sequence", store.getLong(userId, Store.SELF, "picture_sequence") + 1);
        c.changed(userId, "USER_LOCAL_UPDATED");
        c.reply();
    }

    void sharedBoards(Call c) {
        if (c.userId() == null) {
            c.fail(401, "not signed in");
            return;
        }
        String other = c.param("user_id");
        if (other == null) {
            c.fail(501, "teams are not kept by this stand-in");
            return;
        }
        Store store = c.store();
        List<ResponseData> boards = new ArrayList<>();
        for (String userBoardId : Lists.ids(store, c.userId(), HomeHandler.BOARDS)) {
            String boardId = store.getString(c.userId(), userBoardId, "board_id");
            if (boardId != null && !other.equals(c.userId()) && ChatHandler.findMember(store, boardId, other) != null) {
                boards.add(new ResponseData().put("id", userBoardId));
            }
        }
        c.reply(new ResponseData().put("boards", boards));
    }
}
