// Stand-in for the binder engine and its server: conversations (boards), their members, feeds and
// chat comments.
package app.sdk.handlers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * A board is the object (board id); its record (board, "") has kind "board", "name",
 * "description", "owner", "is_conversation", ... Its items:
 * <ul>
 * <li>list "users": members (kind "board_user"): "user_id", "first_name", "last_name", "email",
 * "access_type" (100 owner, else as invited), "user_type" (120 a client), "status" (100 pending: a user who has not joined yet, else 20);</li>
 * <li>list "feeds": feeds (kind "feed"): "type" (100 chat created, 102 comment), "actor" (member
 * id), "has_actor", "is_server_feed", "timestamp", "board_comment" (comment id);</li>
 * <li>list "comments": comments (kind "comment"): "text", "rich_text", "actor", "url_preview",
 * "mentioned_user_ids", "is_modified", "is_deleted".</li>
 * </ul>
 * Each member's timeline entry is kept with {@link HomeHandler#addUserBoard}; it answers its board's "is_relation".
 * <ul>
 * <li>CREATE_BOARD (name, is_restricted), CREATE_CONVERSATION (user_ids, emails): a new board with
 * the signed-in user as owner (+ the invitees) -> {"id": the creator's user board id}.</li>
 * <li>GET_CONVERSATION (user_ids): the signed-in user's conversations with exactly those users
 * -> {"boards": [user boards]}.</li>
 * <li>BOARD_INVITE (user_ids, emails, access_type): adds members.</li>
 * <li>SUBSCRIBE_BOARD: {"state": "BOARD_STATE_UPTODATE"}; later board events reach the
 * subscriber.</li>
 * <li>RETRIEVE_BOARD_FEEDS_V1: {"data": [feed ids]}; subscribed, later {"feeds": [record +
 * operation]}.</li>
 * <li>GET_FEEDS_BY_PAGINATION (start_feed = a feed sequence, prev_count, next_count): {"feeds":
 * [JSON text of each feed record]} in sequence order.</li>
 * <li>CREATE_COMMENT (text, rich_text, mentioned_user_ids, url_preview) -> {"feed_id",
 * "comment_id"}; UPDATE_COMMENT (comment_id, text, url_preview ...); DELETE_COMMENT
 * (comment_id).</li>
 * <li>CREATE_INSTANT_COMMENT (to_board_id, text / rich_text, url_preview): as CREATE_COMMENT, in board to_board_id (a forward).</li>
 * <li>UPLOAD_COMMENT (path, duration, text, upload_id): a voice comment ("has_media", "media_duration", "media_path" = the
 * engine's copy of the recording) and its feed, whose id is upload_id (the pending feed the app already holds).</li>
 * <li>BOARD_SEND_TYPING_INDICATION: event BOARD_USER_IS_TYPING to the board's subscribers.</li>
 * <li>FEED_GET_READ_STATUS (item = feed) -> {"members": [{"boarduser_id", "timestamp"}]}; CREATE_PIN / DELETE_PIN (base_object,
 * base_object_type; list "pins" of the board, with the "feed" showing the object); GET_MENTIONMES_BY_PAGINATION (start, count) ->
 * {"mentionmes": [{"id": board}], "next_page_start"} with computed board property "last_feed"; USER_REMOVE_MENTIONMES (before_time).</li>
 * <li>BOARD_EXPEL_USER (user_id / user_ids: member or user ids), BOARD_SET_OWNER (boarduser_id), RESEND_INVITATION_EMAIL_SMS (user_id),
 * UPDATE_NOTIFICATION_LEVEL (push_notification_level), UPDATE_BOARD (name, description, ...), DELETE_BOARD (object_id; owner only),
 * DUPLICATE_BOARD (id, name).</li>
 * <li>USER_QUERY_USERBOARD_BY_BOARD_ID (id = a board id) -> {"id": the signed-in user's user board id}; 404 when not a member.</li>
 * <li>QUERY_OBJECT_BY_SEQUENCE (type = an item's kind: todo, signature, transaction, ...; sequence) -> {"item_id"}: the board's
 * item of that kind and sequence (a notification names its object so); no item_id when there is none.</li>
 * <li>{@link #addFileFeed}: the feed (type 200) of a file added to the board.</li>
 * <li>RETRIEVE_LIST of "pins": answered before the request call returns. A board read as an entity answers "owner" with the
 * owner's member id; a feed answers "board_created_time" with its board's created_time.</li>
 * </ul>
 */
public class ChatHandler implements AreaHandler {

    public static final String USERS = "users";
    public static final String FEEDS = "feeds";
    public static final String COMMENTS = "comments";
    public static final String PINS = "pins";
    public static final String MENTIONS = "mentionmes";

    public static final long FEED_CHAT_CREATED = 100;
    public static final long FEED_COMMENT = 102;
    public static final long FEED_FILES_ADDED = 200;

    @Override
    public void register(Dispatcher d) {
        d.on("CREATE_BOARD", this::createBoard);
        d.on("CREATE_CONVERSATION", this::createConversation);
        d.on("GET_CONVERSATION", this::getConversation);
        d.on("BOARD_INVITE", this::invite);
        d.on("SUBSCRIBE_BOARD", this::subscribeBoard);
        d.on("RETRIEVE_BOARD_FEEDS_V1", this::retrieveFeeds);
        d.on("GET_FEEDS_BY_PAGINATION", this::feedsByPagination);
        d.on("CREATE_COMMENT", this::createComment);
        d.on("CREATE_INSTANT_COMMENT", c -> createComment(c, c.param("to_board_id")));
        d.on("UPLOAD_COMMENT", this::uploadComment);
        d.on("UPDATE_COMMENT", this::updateComment);
        d.on("DELETE_COMMENT", this::deleteComment);
        d.on("BOARD_SEND_TYPING_INDICATION", this::typing);
        d.on("FEED_GET_READ_STATUS", this::readStatus);
        d.on("CREATE_PIN", this::createPin);
        d.on("DELETE_PIN", this::deletePin);
        d.on("GET_MENTIONMES_BY_PAGINATION", this::mentions);
        d.on("USER_REMOVE_MENTIONMES", this::removeMentions);
        d.on("BOARD_EXPEL_USER", this::expel);
        d.on("BOARD_SET_OWNER", this::setOwner);
        d.on("RESEND_INVITATION_EMAIL_SMS", this::resendInvitation);
        d.on("UPDATE_NOTIFICATION_LEVEL", this::notificationLevel);
        d.on("UPDATE_BOARD", this::updateBoard);
        d.on("DELETE_BOARD", this::deleteBoard);
        d.on("CREATE_TEMP_BOARD", this::createTempBoard);
        d.on("DELETE_TEMP_BOARD", this::deleteTempBoards);
        d.on("CREATE_VIEW_TOKEN", this::createViewToken);
        d.on("READ_BOARD_BY_ACCESS_TOKEN", this::readBoardByViewToken);
        d.on("DUPLICATE_BOARD", this::duplicateBoard);
        d.on("USER_QUERY_USERBOARD_BY_BOARD_ID", this::userBoardOf);
        d.on("QUERY_OBJECT_BY_SEQUENCE", this::objectBySequence);
        d.onList(PINS, this::pins);
        // The feed of a board that last mentioned the signed-in user (GET_MENTIONMES_BY_PAGINATION).
        d.property("last_feed", (sdk, objectId, id) -> {
            if (!Store.SELF.equals(id) || !isBoard(sdk.store(), objectId) || sdk.getUserId() == null) {
                return Dispatcher.NOT_HANDLED;
            }
            String last = null;
            long time = -1;
            for (String m : Lists.ids(sdk.store(), sdk.getUserId(), MENTIONS)) {
                if (objectId.equals(sdk.store().get(sdk.getUserId(), m, "board_id"))
                        && sdk.store().getLong(sdk.getUserId(), m, "created_time") >= time) {
                    time = sdk.store().getLong(sdk.getUserId(), m, "created_time");
                    last = sdk.store().getString(sdk.getUserId(), m, "feed_id");
                }
            }
            return last == null ? Dispatcher.NOT_HANDLED : last;
        });
        // A user board is a relation conversation when its board is one.
        d.property("is_relation", (sdk, objectId, id) -> "user_board".equals(sdk.store().get(objectId, id, "kind"))
                ? (Object) sdk.store().getBoolean(sdk.store().getString(objectId, id, "board_id"), Store.SELF, "is_relation")
                : Dispatcher.NOT_HANDLED);
        // A board read as an entity tells whether it is a conversation under "isconversation".
        d.property("isconversation", (sdk, objectId, id) -> Store.SELF.equals(id) && isBoard(sdk.store(), objectId)
                ? (Object) sdk.store().getBoolean(objectId, Store.SELF, "is_conversation") : Dispatcher.NOT_HANDLED);
        // A board read as an entity names its owner by member id (Binder.getOwner); the engine keeps the owner's user id.
        d.property("owner", (sdk, objectId, id) -> {
            Object owner = Store.SELF.equals(id) && isBoard(sdk.store(), objectId) ? sdk.store().get(objectId, Store.SELF, "owner") : null;
            String memberId = owner == null ? null : findMember(sdk.store(), objectId, owner.toString());
            return memberId == null ? Dispatcher.NOT_HANDLED : memberId;
        });
        // A board read as an entity names the signed-in user's own member record (Binder.getSelfBoardUser).
        d.property("self_board_user", (sdk, objectId, id) -> {
            String memberId = Store.SELF.equals(id) && isBoard(sdk.store(), objectId) && sdk.getUserId() != null
                    ? findMember(sdk.store(), objectId, sdk.getUserId()) : null;
            return memberId == null ? Dispatcher.NOT_HANDLED : memberId;
        });
        // A board read as an entity is editable (Binder.isEditable) for its owner (access 100) and editors (200),
        // not for viewers (300).
        d.property("is_editable", (sdk, objectId, id) -> {
            String memberId = Store.SELF.equals(id) && isBoard(sdk.store(), objectId) && sdk.getUserId() != null
                    ? findMember(sdk.store(), objectId, sdk.getUserId()) : null;
            long access = memberId == null ? 0 : sdk.store().getLong(objectId, memberId, "access_type");
            return memberId == null ? Dispatcher.NOT_HANDLED : (Object) (access == 100L || access == 200L);
        });
        // A feed tells when its board was made (the "initiated by" row of a conversation's first feed).
        d.property("board_created_time", (sdk, objectId, id) -> isBoard(sdk.store(), objectId)
                && "feed".equals(sdk.store().get(objectId, id, "kind"))
                ? sdk.store().get(objectId, Store.SELF, "created_time") : Dispatcher.NOT_HANDLED);
        // The signed-in user is "myself": the user object itself, or a member record of that user.
        d.property("is_myself", (sdk, objectId, id) -> {
            if (Store.SELF.equals(id)) {
                return objectId != null && objectId.equals(sdk.getUserId());
            }
            Object userId = sdk.store().get(objectId, id, "user_id");
            return userId == null ? Dispatcher.NOT_HANDLED : (Object) userId.equals(sdk.getUserId());
        });
    }

    // ---------------------------------------------------------------- boards and members

    private static boolean isBoard(Store store, String boardId) {
        return boardId != null && "board".equals(store.get(boardId, Store.SELF, "kind"));
    }

    /** The member id of a user in a board, or null. */
    public static String findMember(Store store, String boardId, String userId) {
        for (String id : Lists.ids(store, boardId, USERS)) {
            if (userId.equals(store.get(boardId, id, "user_id"))) {
                return id;
            }
        }
        return null;
    }

    /** Answers 401/404/403 and returns false unless the signed-in user is a member of the board. */
    private static boolean checkMember(Call c, String boardId) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return false;
        }
        if (!isBoard(c.store(), boardId)) {
            c.fail(404, "No such conversation");
            return false;
        }
        if (findMember(c.store(), boardId, c.userId()) == null) {
            c.fail(403, "Not a member of this conversation");
            return false;
        }
        return true;
    }

    /** Adds a user to a board (once) and the board to the user's timeline; returns the member id. */
    public static String addMember(BinderSdkImpl sdk, String boardId, String userId, long accessType) {
        Store store = sdk.store();
        String existing = findMember(store, boardId, userId);
        if (existing != null) {
            return existing;
        }
        String memberId = store.newId("bu");
        Map<String, Object> m = Lists.add(sdk, boardId, USERS, memberId, "board_user");
        m.put("user_id", userId);
        for (String field : new String[]{"first_name", "last_name", "email", "phone_number", "org_id"}) {
            Object v = store.get(userId, Store.SELF, field);
            if (v != null) {
                m.put(field, v);
            }
        }
        if (store.getLong(userId, Store.SELF, "user_type") == 100L) {
            m.put("user_type", PeopleHandler.CLIENT_PEER);
        }
        m.put("access_type", accessType);
        m.put("invited_time", m.get("created_time"));
        // 100: pending, a user who has not joined yet (BoardUser.isPending)
        boolean joined = PeopleHandler.joined(store, userId);
        m.put("status", joined ? 20L : 100L);
        Lists.publish(sdk, boardId, memberId, "ADD");
        for (String id : Lists.ids(store, boardId, USERS)) {
            String other = store.getString(boardId, id, "user_id");
            if (joined != PeopleHandler.joined(store, other)) {
                PeopleHandler.pendingConversation(sdk, joined ? userId : other, joined ? other : userId);
            }
        }
        HomeHandler.addUserBoard(sdk, userId, boardId, store.getString(boardId, Store.SELF, "name"));
        return memberId;
    }

    private static String newBoard(Call c, String name, boolean conversation) {
        Store store = c.store();
        String boardId = store.newId("board");
        Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", name == null ? "" : name);
        b.put("owner", c.userId());
        b.put("is_conversation", conversation);
        b.put("is_restricted", c.bool("is_restricted"));
        b.put("is_temp", c.bool("is_temp"));
        addMember(c.sdk(), boardId, c.userId(), 100);
        addFeed(c.sdk(), boardId, FEED_CHAT_CREATED, findMember(store, boardId, c.userId()), null);
        return boardId;
    }

    private static void answerUserBoard(Call c, String boardId) {
        c.reply(new ResponseData().put("id", HomeHandler.findUserBoard(c.store(), c.userId(), boardId))
                .put("board_id", boardId));
    }

    /** The users named by user_ids, and by emails of known users; an unknown id answers 404. */
    private static List<String> invitees(Call c) {
        List<String> users = new ArrayList<>();
        for (String userId : c.list("user_ids")) {
            if (!"user".equals(c.store().get(userId, Store.SELF, "kind"))) {
                c.fail(404, "No such user " + userId);
                return null;
            }
            users.add(userId);
        }
        for (String email : c.list("emails")) {
            String userId = c.store().findObject("user", "email", email);
            if (userId == null) {
                c.fail(404, "No such user " + email);
                return null;
            }
            users.add(userId);
        }
        return users;
    }

    private void createBoard(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String boardId = newBoard(c, c.param("name"), false);
        answerUserBoard(c, boardId);
    }

    private void createConversation(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        List<String> users = invitees(c);
        if (users == null) {
            return;
        }
        String boardId = newBoard(c, c.param("name"), true);
        for (String userId : users) {
            addMember(c.sdk(), boardId, userId, 200);
        }
        answerUserBoard(c, boardId);
    }

    private void getConversation(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        List<String> wanted = invitees(c);
        if (wanted == null) {
            return;
        }
        Store store = c.store();
        List<ResponseData> boards = new ArrayList<>();
        for (String userBoardId : Lists.ids(store, c.userId(), HomeHandler.BOARDS)) {
            String boardId = store.getString(c.userId(), userBoardId, "board_id");
            if (!store.getBoolean(boardId, Store.SELF, "is_conversation")) {
                continue;
            }
            List<String> others = new ArrayList<>();
            for (String memberId : Lists.ids(store, boardId, USERS)) {
                String userId = store.getString(boardId, memberId, "user_id");
                if (!c.userId().equals(userId)) {
                    others.add(userId);
                }
            }
            if (others.size() == wanted.size() && others.containsAll(wanted)) {
                boards.add(c.data(c.userId(), userBoardId));
            }
        }
        c.reply(new ResponseData().put(HomeHandler.BOARDS, boards));
    }

    private void invite(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        List<String> users = invitees(c);
        if (users == null) {
            return;
        }
        long access = c.raw("access_type") == null ? 200 : c.number("access_type");
        for (String userId : users) {
            addMember(c.sdk(), boardId, userId, access);
        }
        c.changed(boardId, "BOARD_UPDATED");
        c.reply();
    }

    private void subscribeBoard(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        if (c.request().isSubscribe()) {
            c.subscribe(BinderSdkImpl.objectTopic(boardId));
        }
        Store store = c.store();
        // A meet board whose session runs answers as a meet, which live sessions wait for.
        boolean liveMeet = store.getBoolean(boardId, Store.SELF, "is_meet")
                && store.getBoolean(boardId, Store.SELF, "is_meet_started")
                && !store.getBoolean(boardId, Store.SELF, "is_meet_ended");
        c.reply(new ResponseData().put("state", liveMeet ? "MEET_STATE_UPTODATE" : "BOARD_STATE_UPTODATE"));
    }

    // ---------------------------------------------------------------- feeds and comments

    /** Adds a feed to a board, tells the feed subscribers and moves the board up each timeline. */
    public static String addFeed(BinderSdkImpl sdk, String boardId, long type, String actorMemberId, String commentId) {
        return addFeed(sdk, boardId, sdk.store().newId("feed"), type, actorMemberId, commentId);
    }

    private static String addFeed(BinderSdkImpl sdk, String boardId, String feedId, long type, String actorMemberId, String commentId) {
        Store store = sdk.store();
        Map<String, Object> f = Lists.add(sdk, boardId, FEEDS, feedId, "feed");
        f.put("type", type);
        f.put("is_server_feed", Boolean.TRUE);
        f.put("has_actor", actorMemberId != null);
        if (actorMemberId != null) {
            f.put("actor", actorMemberId);
        }
        if (commentId != null) {
            f.put("board_comment", commentId);
        }
        f.put("timestamp", f.get("created_time"));
        f.put("feed_sequence", f.get("sequence"));
        Lists.publish(sdk, boardId, feedId, "ADD");

        String actorUser = actorMemberId == null ? null : store.getString(boardId, actorMemberId, "user_id");
        for (String memberId : Lists.ids(store, boardId, USERS)) {
            String userId = store.getString(boardId, memberId, "user_id");
            String userBoardId = userId == null ? null : HomeHandler.findUserBoard(store, userId, boardId);
            if (userBoardId == null) {
                continue;
            }
            store.set(userId, userBoardId, "last_feed_timestamp", f.get("timestamp"));
            if (type == FEED_COMMENT && !userId.equals(actorUser)) {
                store.set(userId, userBoardId, "feed_unread_count", store.getLong(userId, userBoardId, "feed_unread_count") + 1);
            }
            Lists.publish(sdk, userId, userBoardId, "UPDATE");
        }
        return feedId;
    }

    /** The chat feed of a member adding a file to the board (CREATE_FILE unless supress_feed): "files", "file", "first_page". */
    public static String addFileFeed(BinderSdkImpl sdk, String boardId, String userId, String fileId) {
        Store store = sdk.store();
        String feedId = addFeed(sdk, boardId, FEED_FILES_ADDED, findMember(store, boardId, userId), null);
        List<String> files = new ArrayList<>();
        files.add(fileId);
        store.set(boardId, feedId, "files", files);
        store.set(boardId, feedId, "files_count", 1L);
        store.set(boardId, feedId, "file", fileId);
        store.set(boardId, feedId, "first_page", store.get(boardId, fileId, "first_page"));
        return feedId;
    }

    private void retrieveFeeds(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, FEEDS));
        }
        c.reply(new ResponseData().put("data", Lists.ids(c.store(), boardId, FEEDS)));
    }

    private static List<String> feedsBySequence(Store store, String boardId) {
        List<String> ids = Lists.ids(store, boardId, FEEDS);
        ids.sort((a, b) -> Long.compare(store.getLong(boardId, a, "sequence"), store.getLong(boardId, b, "sequence")));
        return ids;
    }

    private void feedsByPagination(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        List<String> ids = feedsBySequence(store, boardId);
        // Sequences start at 1: start_feed 0 is no start (callers pass 0 with prev_count to read all feeds).
        boolean hasStart = c.raw("start_feed") != null && c.number("start_feed") > 0;
        long start = c.number("start_feed");
        int prev = c.raw("prev_count") == null ? 0 : (int) c.number("prev_count");
        int next = c.raw("next_count") == null ? 0 : (int) c.number("next_count");
        List<String> page = new ArrayList<>();
        if (!hasStart) {
            // Without a start the newest feeds are answered.
            int count = prev > 0 ? prev : (next > 0 ? next : ids.size());
            page.addAll(ids.subList(Math.max(0, ids.size() - count), ids.size()));
        } else {
            List<String> before = new ArrayList<>();
            List<String> after = new ArrayList<>();
            String at = null;
            for (String id : ids) {
                long seq = store.getLong(boardId, id, "sequence");
                if (seq < start) {
                    before.add(id);
                } else if (seq > start) {
                    after.add(id);
                } else {
                    at = id;
                }
            }
            page.addAll(before.subList(Math.max(0, before.size() - prev), before.size()));
            // The start feed itself belongs to a page around it (both counts given).
            if (at != null && prev > 0 && next > 0) {
                page.add(at);
            }
            page.addAll(after.subList(0, Math.min(next, after.size())));
        }
        List<String> out = new ArrayList<>();
        for (String id : page) {
            out.add(new JSONObject(store.snapshot(boardId, id)).toString());
        }
        c.reply(new ResponseData().put(FEEDS, out));
    }

    private void createComment(Call c) {
        createComment(c, c.objectId());
    }

    private void createComment(Call c, String boardId) {
        if (!checkMember(c, boardId)) {
            return;
        }
        String text = c.param("text");
        String richText = c.param("rich_text");
        if ((text == null || text.trim().isEmpty()) && (richText == null || richText.trim().isEmpty())) {
            c.fail(400, "text is required");
            return;
        }
        Store store = c.store();
        String memberId = findMember(store, boardId, c.userId());
        String commentId = store.newId("comment");
        Map<String, Object> m = Lists.add(c.sdk(), boardId, COMMENTS, commentId, "comment");
        if (text != null) {
            m.put("text", text);
        }
        if (richText != null) {
            m.put("rich_text", richText);
        }
        if (c.param("url_preview") != null) {
            m.put("url_preview", c.param("url_preview"));
        }
        if (!c.list("mentioned_user_ids").isEmpty()) {
            m.put("mentioned_user_ids", c.list("mentioned_user_ids"));
        }
        m.put("actor", memberId);
        m.put("is_modified", Boolean.FALSE);
        Lists.publish(c.sdk(), boardId, commentId, "ADD");
        String feedId = addFeed(c.sdk(), boardId, FEED_COMMENT, memberId, commentId);
        store.set(boardId, commentId, "feed", feedId);
        for (String userId : c.list("mentioned_user_ids")) {
            if (findMember(store, boardId, userId) != null && !userId.equals(c.userId())) {
                Map<String, Object> mention = Lists.add(c.sdk(), userId, MENTIONS, store.newId("mention"), "mentionme");
                mention.put("board_id", boardId);
                mention.put("feed_id", feedId);
                Lists.publish(c.sdk(), userId, String.valueOf(mention.get("id")), "ADD");
            }
        }
        c.reply(new ResponseData().put("feed_id", feedId).put("comment_id", commentId));
    }

    private void uploadComment(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String path = c.param("path");
        if (path == null || !new File(path).isFile()) {
            c.fail(400, "Cannot read " + path);
            return;
        }
        Store store = c.store();
        String commentId = store.newId("comment");
        File dir = new File(c.sdk().getContext() != null ? c.sdk().getContext().getFilesDir()
                : new File(System.getProperty("java.io.tmpdir")), "engine-files/" + boardId);
        File kept = new File(dir, commentId + "_" + new File(path).getName());
        try {
            dir.mkdirs();
            Files.copy(new File(path).toPath(), kept.toPath());
        } catch (IOException e) {
            c.fail(400, "Cannot read " + path + ": " + e.getMessage());
            return;
        }
        String memberId = findMember(store, boardId, c.userId());
        Map<String, Object> m = Lists.add(c.sdk(), boardId, COMMENTS, commentId, "comment");
        if (c.param("text") != null) {
            m.put("text", c.param("text"));
        }
        m.put("has_media", Boolean.TRUE);
        m.put("media_duration", c.number("duration"));
        m.put("media_path", kept.getAbsolutePath());
        m.put("actor", memberId);
        m.put("is_modified", Boolean.FALSE);
        Lists.publish(c.sdk(), boardId, commentId, "ADD");
        String feedId = c.param("upload_id");
        if (feedId == null || feedId.isEmpty() || store.exists(boardId, feedId)) {
            feedId = store.newId("feed");
        }
        addFeed(c.sdk(), boardId, feedId, FEED_COMMENT, memberId, commentId);
        store.set(boardId, commentId, "feed", feedId);
        c.reply(new ResponseData().put("feed_id", feedId).put("comment_id", commentId));
    }

    /** The comment the request names, answering 404 when there is none. Only its author may change it. */
    private static String ownComment(Call c, String boardId) {
        String commentId = c.param("comment_id");
        Store store = c.store();
        if (commentId == null || !"comment".equals(store.get(boardId, commentId, "kind"))) {
            c.fail(404, "No such comment");
            return null;
        }
        if (!String.valueOf(store.get(boardId, commentId, "actor")).equals(findMember(store, boardId, c.userId()))) {
            c.fail(403, "Only the author may change this comment");
            return null;
        }
        return commentId;
    }

    private void publishCommentFeed(Call c, String boardId, String commentId) {
        Lists.publish(c.sdk(), boardId, commentId, "UPDATE");
        String feedId = c.store().getString(boardId, commentId, "feed");
        if (feedId != null) {
            c.store().set(boardId, feedId, "updated_time", System.currentTimeMillis());
            Lists.publish(c.sdk(), boardId, feedId, "UPDATE");
        }
    }

    private void updateComment(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String commentId = ownComment(c, boardId);
        if (commentId == null) {
            return;
        }
        Store store = c.store();
        if (c.raw("text") != null) {
            store.set(boardId, commentId, "text", c.param("text"));
            store.set(boardId, commentId, "is_modified", Boolean.TRUE);
        }
        if (c.raw("rich_text") != null) {
            store.set(boardId, commentId, "rich_text", c.param("rich_text"));
        }
        if (c.bool("is_delete_url_preview")) {
            store.set(boardId, commentId, "url_preview", null);
        } else if (c.raw("url_preview") != null) {
            store.set(boardId, commentId, "url_preview", c.param("url_preview"));
        }
        if (c.raw("is_modified") != null) {
            store.set(boardId, commentId, "is_modified", c.bool("is_modified"));
        }
        if (c.raw("mentioned_user_ids") != null) {
            store.set(boardId, commentId, "mentioned_user_ids", c.list("mentioned_user_ids"));
        }
        store.set(boardId, commentId, "updated_time", System.currentTimeMillis());
        publishCommentFeed(c, boardId, commentId);
        c.reply();
    }

    private void deleteComment(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String commentId = ownComment(c, boardId);
        if (commentId == null) {
            return;
        }
        Store store = c.store();
        String feedId = store.getString(boardId, commentId, "feed");
        Lists.remove(c.sdk(), boardId, commentId);
        if (feedId != null) {
            Lists.remove(c.sdk(), boardId, feedId);
        }
        c.reply();
    }

    private void typing(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        List<ResponseData> events = new ArrayList<>();
        events.add(new ResponseData().put("name", "BOARD_USER_IS_TYPING")
                .put("boarduser_id", findMember(c.store(), boardId, c.userId()))
                .put("timestamp", System.currentTimeMillis()));
        c.publish(BinderSdkImpl.objectTopic(boardId), new ResponseData().put("event", events));
        c.reply();
    }

    // ---------------------------------------------------------------- read status, pins, mentions

    /**
     * The members who have read a feed: its author, and each member whose conversation has no
     * unread feeds left (with the time that conversation was last updated).
     */
    private void readStatus(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        String feedId = c.itemId();
        if (feedId == null || !"feed".equals(store.get(boardId, feedId, "kind"))) {
            c.fail(404, "No such feed");
            return;
        }
        String actor = store.getString(boardId, feedId, "actor");
        List<ResponseData> members = new ArrayList<>();
        for (String memberId : Lists.ids(store, boardId, USERS)) {
            if (memberId.equals(actor)) {
                continue;
            }
            String userId = store.getString(boardId, memberId, "user_id");
            String userBoardId = HomeHandler.findUserBoard(store, userId, boardId);
            if (userBoardId != null && store.getLong(userId, userBoardId, "feed_unread_count") == 0
                    && store.getLong(userId, userBoardId, "updated_time") >= store.getLong(boardId, feedId, "timestamp")) {
                members.add(new ResponseData().put("boarduser_id", memberId)
                        .put("timestamp", String.valueOf(store.getLong(userId, userBoardId, "updated_time"))));
            }
        }
        c.reply(new ResponseData().put("members", members));
    }

    private static String findPin(Store store, String boardId, String baseObject) {
        for (String id : Lists.ids(store, boardId, PINS)) {
            if (baseObject.equals(store.get(boardId, id, "base_object"))) {
                return id;
            }
        }
        return null;
    }

    private void createPin(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String baseObject = c.param("base_object");
        if (baseObject == null) {
            c.fail(400, "base_object is required");
            return;
        }
        if (findPin(c.store(), boardId, baseObject) != null) {
            c.fail(409, "Already pinned");
            return;
        }
        String pinId = c.store().newId("pin");
        Map<String, Object> pin = Lists.add(c.sdk(), boardId, PINS, pinId, "pin");
        pin.put("base_object", baseObject);
        pin.put("base_object_type", c.param("base_object_type"));
        pin.put("creator", findMember(c.store(), boardId, c.userId()));
        // The feed that shows the pinned object (a comment's feed, or the object itself when it is a feed).
        Object feed = "feed".equals(c.store().get(boardId, baseObject, "kind")) ? baseObject : c.store().get(boardId, baseObject, "feed");
        if (feed != null) {
            pin.put("feed", feed);
        }
        Lists.publish(c.sdk(), boardId, pinId, "ADD");
        c.reply(new ResponseData().put("id", pinId));
    }

    /** RETRIEVE_LIST of "pins": answered before the request call returns (PinList.retrieve reads its answer right after). */
    private void pins(Call c) {
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(c.objectId(), PINS));
        }
        c.replyNow(new ResponseData().put(PINS, Lists.records(c.store(), c.objectId(), PINS))
                .put("data", Lists.ids(c.store(), c.objectId(), PINS)));
    }

    private void deletePin(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String pinId = c.param("base_object") == null ? null : findPin(c.store(), boardId, c.param("base_object"));
        if (pinId == null) {
            c.fail(404, "Not pinned");
            return;
        }
        Lists.remove(c.sdk(), boardId, pinId);
        c.reply();
    }

    /** The signed-in user's mentions, newest first, one entry a conversation. */
    private static List<String> mentionedBoards(Store store, String userId) {
        List<String> ids = Lists.ids(store, userId, MENTIONS);
        ids.sort((a, b) -> Long.compare(store.getLong(userId, b, "created_time"), store.getLong(userId, a, "created_time")));
        List<String> boards = new ArrayList<>();
        for (String id : ids) {
            String boardId = store.getString(userId, id, "board_id");
            if (!boards.contains(boardId) && isBoard(store, boardId)) {
                boards.add(boardId);
            }
        }
        return boards;
    }

    private void mentions(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        List<String> boards = mentionedBoards(c.store(), c.userId());
        int start = c.raw("start") == null ? 0 : (int) c.number("start");
        int count = c.raw("count") == null ? boards.size() : (int) c.number("count");
        int end = Math.min(boards.size(), start + count);
        List<ResponseData> page = new ArrayList<>();
        for (int i = start; i < end; i++) {
            page.add(new ResponseData().put("id", boards.get(i)));
        }
        c.reply(new ResponseData().put(MENTIONS, page).put("next_page_start", end < boards.size() ? (long) end : -1L));
    }

    private void removeMentions(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        Store store = c.store();
        long before = c.raw("before_time") == null ? Long.MAX_VALUE : c.number("before_time");
        List<ResponseData> removed = new ArrayList<>();
        for (String id : Lists.ids(store, c.userId(), MENTIONS)) {
            if (store.getLong(c.userId(), id, "created_time") <= before) {
                removed.add(new ResponseData().put("id", store.getString(c.userId(), id, "board_id")));
                Lists.remove(c.sdk(), c.userId(), id);
            }
        }
        c.reply(new ResponseData().put(MENTIONS, removed));
    }

    // ---------------------------------------------------------------- conversation settings

    private static boolean isOwner(Store store, String boardId, String userId) {
        String memberId = findMember(store, boardId, userId);
        return memberId != null && store.getLong(boardId, memberId, "access_type") == 100;
    }

    /** A member named by its member id, or by its user id. */
    private static String memberOf(Store store, String boardId, String id) {
        if (id != null && "board_user".equals(store.get(boardId, id, "kind"))) {
            return id;
        }
        return id == null ? null : findMember(store, boardId, id);
    }

    /** Takes a member out of a board and the board out of the member's timeline. */
    private static void removeMember(BinderSdkImpl sdk, String boardId, String memberId) {
        Store store = sdk.store();
        String userId = store.getString(boardId, memberId, "user_id");
        Lists.remove(sdk, boardId, memberId);
        String userBoardId = userId == null ? null : HomeHandler.findUserBoard(store, userId, boardId);
        if (userBoardId != null) {
            Lists.remove(sdk, userId, userBoardId);
        }
    }

    private void expel(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        List<String> ids = new ArrayList<>(c.list("user_ids"));
        if (c.param("user_id") != null) {
            ids.add(c.param("user_id"));
        }
        if (ids.isEmpty()) {
            c.fail(400, "user_id is required");
            return;
        }
        List<String> members = new ArrayList<>();
        for (String id : ids) {
            String memberId = memberOf(store, boardId, id);
            if (memberId == null) {
                c.fail(404, "Not a member: " + id);
                return;
            }
            members.add(memberId);
        }
        // Others are removed by the owner only; anyone may remove themself.
        for (String memberId : members) {
            if (!c.userId().equals(store.get(boardId, memberId, "user_id")) && !isOwner(store, boardId, c.userId())) {
                c.fail(403, "Only the owner may remove members");
                return;
            }
        }
        for (String memberId : members) {
            removeMember(c.sdk(), boardId, memberId);
        }
        c.changed(boardId, "BOARD_UPDATED");
        c.reply();
    }

    private void setOwner(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        if (!isOwner(store, boardId, c.userId())) {
            c.fail(403, "Only the owner may transfer ownership");
            return;
        }
        String memberId = memberOf(store, boardId, c.param("boarduser_id"));
        if (memberId == null) {
            c.fail(404, "Not a member");
            return;
        }
        String me = findMember(store, boardId, c.userId());
        store.set(boardId, me, "access_type", 200L);
        store.set(boardId, memberId, "access_type", 100L);
        store.set(boardId, Store.SELF, "owner", store.get(boardId, memberId, "user_id"));
        Lists.publish(c.sdk(), boardId, me, "UPDATE");
        Lists.publish(c.sdk(), boardId, memberId, "UPDATE");
        // the timeline records' "is_owner" follows
        for (String member : new String[]{me, memberId}) {
            String userId = store.getString(boardId, member, "user_id");
            String userBoardId = HomeHandler.findUserBoard(store, userId, boardId);
            if (userBoardId != null) {
                store.set(userId, userBoardId, "is_owner", member.equals(memberId));
                Lists.publish(c.sdk(), userId, userBoardId, "UPDATE");
            }
        }
        c.changed(boardId, "BOARD_UPDATED");
        c.reply();
    }

    private void resendInvitation(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String memberId = memberOf(c.store(), boardId, c.param("user_id"));
        if (memberId == null) {
            c.fail(404, "Not a member");
            return;
        }
        c.store().set(boardId, memberId, "invited_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, memberId, "UPDATE");
        c.reply();
    }

    private void notificationLevel(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        // The conversation is named as the item, or (setBinderId after setTarget) as the object.
        String userBoardId = c.itemId() != null ? c.itemId() : c.request().getObjectId();
        if (userBoardId == null || !c.store().exists(userId, userBoardId)) {
            c.fail(404, "No such conversation");
            return;
        }
        c.store().set(userId, userBoardId, "push_notification_level", c.number("push_notification_level"));
        Lists.publish(c.sdk(), userId, userBoardId, "UPDATE");
        c.reply();
    }

    private static final String[] BOARD_FIELDS = {"name", "description", "is_restricted", "tags"};

    private void updateBoard(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        boolean renamed = false;
        for (String field : BOARD_FIELDS) {
            if (c.raw(field) != null) {
                store.set(boardId, Store.SELF, field, c.raw(field));
                renamed |= "name".equals(field);
            }
        }
        if (renamed) {
            for (String memberId : Lists.ids(store, boardId, USERS)) {
                String userId = store.getString(boardId, memberId, "user_id");
                String userBoardId = HomeHandler.findUserBoard(store, userId, boardId);
                if (userBoardId != null) {
                    store.set(userId, userBoardId, "name", c.param("name"));
                    Lists.publish(c.sdk(), userId, userBoardId, "UPDATE");
                }
            }
        }
        c.changed(boardId, renamed ? "BOARD_NAME_UPDATED" : "BOARD_UPDATED");
        c.reply();
    }

    private void deleteBoard(Call c) {
        String boardId = c.param("object_id") != null ? c.param("object_id") : c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        if (!isOwner(store, boardId, c.userId())) {
            c.fail(403, "Only the owner may delete the conversation");
            return;
        }
        for (String memberId : Lists.ids(store, boardId, USERS)) {
            removeMember(c.sdk(), boardId, memberId);
        }
        c.changed(boardId, "BOARD_DELETED");
        store.set(boardId, Store.SELF, "kind", "deleted_board");
        c.reply();
    }

    /** CREATE_TEMP_BOARD: a temporary board of the caller (holds a draft and its uploads) -> {id, board_id}. */
    private void createTempBoard(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String boardId = newBoard(c, c.param("name"), false);
        c.store().set(boardId, Store.SELF, "is_temp", true);
        c.reply(new ResponseData().put("id", boardId).put("board_id", boardId));
    }

    /** CREATE_VIEW_TOKEN (board id): a token that lets a step read the board -> {view_token}. */
    private void createViewToken(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String token = c.store().newId("viewtoken");
        c.store().create(token, Store.SELF, "view_token").put("board_id", boardId);
        c.reply(new ResponseData().put("view_token", token));
    }

    /** READ_BOARD_BY_ACCESS_TOKEN (access_token = a view token) -> {access_board_id}; other tokens: 404. */
    private void readBoardByViewToken(Call c) {
        String token = c.param("access_token");
        if (token == null || !"view_token".equals(c.store().get(token, Store.SELF, "kind"))) {
            c.fail(404, "No such view token");
            return;
        }
        c.reply(new ResponseData().put("access_board_id", c.store().getString(token, Store.SELF, "board_id")));
    }

    /** DELETE_TEMP_BOARD: deletes the caller's temporary boards. */
    private void deleteTempBoards(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        Store store = c.store();
        for (String userBoardId : new ArrayList<>(Lists.ids(store, c.userId(), HomeHandler.BOARDS))) {
            String boardId = store.getString(c.userId(), userBoardId, "board_id");
            if (boardId == null || !store.getBoolean(boardId, Store.SELF, "is_temp")
                    || !isOwner(store, boardId, c.userId())) {
                continue;
            }
            for (String memberId : Lists.ids(store, boardId, USERS)) {
                removeMember(c.sdk(), boardId, memberId);
            }
            c.changed(boardId, "BOARD_DELETED");
            store.set(boardId, Store.SELF, "kind", "deleted_board");
        }
        c.reply();
    }

    /** A new conversation with the source's name (or the given one) and settings, owned by the caller. */
    private void duplicateBoard(Call c) {
        String sourceId = c.param("id");
        if (!checkMember(c, sourceId)) {
            return;
        }
        String name = c.param("name");
        if (name == null || name.trim().isEmpty()) {
            c.fail(400, "name is required");
            return;
        }
        boolean conversation = c.store().getBoolean(sourceId, Store.SELF, "is_conversation");
        String boardId = newBoard(c, name.trim(), conversation);
        c.store().set(boardId, Store.SELF, "description", c.store().get(sourceId, Store.SELF, "description"));
        answerUserBoard(c, boardId);
    }

    private void objectBySequence(Call c) {
        Store store = c.store();
        String boardId = c.objectId();
        String type = c.param("type");
        long sequence = c.number("sequence");
        ResponseData data = new ResponseData();
        for (String id : store.itemIds(boardId, type == null ? "" : type)) {
            if (store.getLong(boardId, id, "sequence") == sequence) {
                data.put("item_id", id);
                break;
            }
        }
        c.reply(data);
    }

    private void userBoardOf(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String boardId = c.param("id");
        String userBoardId = boardId == null ? null : HomeHandler.findUserBoard(c.store(), c.userId(), boardId);
        if (userBoardId == null) {
            c.fail(404, "No such conversation");
            return;
        }
        c.reply(new ResponseData().put("id", userBoardId));
    }
}
