// Stand-in for the binder engine and its server: the home screens' lists (timeline of the user's
// conversations, unread badges, conversations shared with other users, the notification center).
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * The user's conversations are the items of list "boards" of the user object: records of kind
 * "user_board" (id = user board id) carrying "board_id" / "real_board_id" (the board's id), "name",
 * "is_meet", "last_feed_timestamp", "feed_unread_count", "is_owner" (the user owns the board), ... The
 * conversation areas create and update them ({@link #addUserBoard}, then Lists.publish(sdk, userId, userBoardId, ADD|UPDATE)).
 * Notifications are the items of list "user_notifications" of the user object (kind
 * "notification"); other areas add them with {@link #addNotification} (a to-do given by another user:
 * {@link #assignedNotification}); RETRIEVE_LIST reads them.
 * <ul>
 * <li>RETRIEVE_TIMELINE_V1: {"boards": [user boards]}, leaving out meets with flag except_meet;
 * subscribed, later changes arrive as {"boards": [record + operation]}.</li>
 * <li>USER_CLEAR_USERBOARD_UNREAD_BADGE (userboard_id): the unread count goes to 0.</li>
 * <li>GET_RELATION_BINDER (user_ids): per user, the signed-in user's conversations that user is a
 * member of: {"users": [{"user_id", "boards": [{"real_board_id"}]}]}.</li>
 * <li>USER_REMOVE_NOTIFICATIONS (notifications: ids, or before_time).</li>
 * <li>USER_QUERY_USERBOARD_BY_BOARD_ID (id: board id) -> the user's record of that conversation.</li>
 * </ul>
 */
public class HomeHandler implements AreaHandler {

    public static final String BOARDS = "boards";
    public static final String NOTIFICATIONS = "user_notifications";

    @Override
    public void register(Dispatcher d) {
        d.on("RETRIEVE_TIMELINE_V1", this::retrieveTimeline);
        d.on("USER_CLEAR_USERBOARD_UNREAD_BADGE", this::clearUnreadBadge);
        d.on("GET_RELATION_BINDER", this::relationBinders);
        d.on("USER_REMOVE_NOTIFICATIONS", this::removeNotifications);
        d.on("USER_QUERY_USERBOARD_BY_BOARD_ID", this::userBoardOfBoard);
        registerChannels(d);
    }

    /** The signed-in user's timeline record of a conversation (param id: the board id). */
    private void userBoardOfBoard(Call c) {
        String userId = c.userId();
        String userBoardId = userId == null ? null : findUserBoard(c.store(), userId, c.param("id"));
        if (userBoardId == null) {
            c.fail(404, "No such conversation");
            return;
        }
        c.reply(c.data(userId, userBoardId));
    }

    /** Adds a conversation to a user's timeline (no-op when already there); returns its record. */
    public static Map<String, Object> addUserBoard(BinderSdkImpl sdk, String userId, String boardId, String name) {
        Store store = sdk.store();
        String existing = findUserBoard(store, userId, boardId);
        if (existing != null) {
            return store.record(userId, existing);
        }
        String userBoardId = store.newId("ub");
        Map<String, Object> r = Lists.add(sdk, userId, BOARDS, userBoardId, "user_board");
        r.put("board_id", boardId);
        r.put("real_board_id", boardId);
        r.put("inner_board_id", boardId);
        r.put("name", name == null ? "" : name);
        r.put("is_meet", store.getBoolean(boardId, Store.SELF, "is_meet"));
        r.put("feed_unread_count", 0L);
        r.put("last_feed_timestamp", r.get("created_time"));
        // as Seed: the user's access in the timeline's form (300 owner, 200 editor, 100 viewer) from the member's (100 owner)
        r.put("access_type", 400L - ((Number) store.get(boardId, ChatHandler.findMember(store, boardId, userId), "access_type")).longValue());
        r.put("is_owner", r.get("access_type").equals(300L));
        Lists.publish(sdk, userId, userBoardId, "ADD");
        return r;
    }

    /** The id of the user's user board for a board, or null. */
    public static String findUserBoard(Store store, String userId, String boardId) {
        for (String id : Lists.ids(store, userId, BOARDS)) {
            if (boardId.equals(store.get(userId, id, "board_id"))) {
                return id;
            }
        }
        return null;
    }

    /** Adds a notification to the user's notification center and tells its subscribers. */
    public static Map<String, Object> addNotification(BinderSdkImpl sdk, String userId, String type, String boardId) {
        return addNotification(sdk, userId, type, boardId, new JSONArray(), new JSONObject());
    }

    /**
     * As above, as a push carries it: "aps" {"alert": {"loc_key": type, "loc_args": args}} and
     * "request" {"object": object} (object.board.id is set to boardId), both as JSON text.
     */
    public static Map<String, Object> addNotification(BinderSdkImpl sdk, String userId, String type, String boardId,
                                                      JSONArray args, JSONObject object) {
        String id = sdk.store().newId("ntf");
        Map<String, Object> r = Lists.add(sdk, userId, NOTIFICATIONS, id, "notification");
        r.put("type", type);
        try {
            if (boardId != null) {
                r.put("board_id", boardId);
                JSONObject board = object.optJSONObject("board");
                object.put("board", (board == null ? new JSONObject() : board).put("id", boardId));
            }
            r.put("aps", new JSONObject().put("alert", new JSONObject().put("loc_key", type).put("loc_args", args)).toString());
            r.put("request", new JSONObject().put("object", object).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Lists.publish(sdk, userId, id, "ADD");
        return r;
    }

    /** "TASM": the assigner gave the user a to-do; loc args are the assigner's name and the to-do's name. */
    public static void assignedNotification(BinderSdkImpl sdk, String assignerId, String userId, String boardId, String todoId) {
        Store store = sdk.store();
        String assigner = (store.getString(assignerId, Store.SELF, "first_name") + " "
                + store.getString(assignerId, Store.SELF, "last_name")).replace(" null", "").trim();
        JSONArray args = new JSONArray().put(assigner).put(store.getString(boardId, todoId, "name"));
        try {
            JSONObject todo = new JSONObject().put("sequence", store.getLong(boardId, todoId, "sequence"));
            JSONObject board = new JSONObject().put("todos", new JSONArray().put(todo));
            addNotification(sdk, userId, "TASM", boardId, args, new JSONObject().put("board", board));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void retrieveTimeline(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String userId = c.objectId();
        boolean exceptMeet = c.request().hasFlag("except_meet") || c.bool("except_meet");
        List<ResponseData> boards = new ArrayList<>();
        for (ResponseData board : Lists.records(c.store(), userId, BOARDS)) {
            if (exceptMeet && Boolean.TRUE.equals(board.get("is_meet"))) {
                continue;
            }
            boards.add(board);
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(userId, BOARDS));
        }
        c.reply(new ResponseData().put(BOARDS, boards));
    }

    private void clearUnreadBadge(Call c) {
        String userId = c.objectId();
        String userBoardId = c.param("userboard_id");
        if (userBoardId == null || !c.store().exists(userId, userBoardId)) {
            c.fail(404, "No such conversation");
            return;
        }
        c.store().set(userId, userBoardId, "feed_unread_count", 0L);
        if (!c.bool("keep_unread_feed_timestamp")) {
            c.store().set(userId, userBoardId, "first_unread_feed_timestamp", 0L);
        }
        Lists.publish(c.sdk(), userId, userBoardId, "UPDATE");
        c.reply();
    }

    private void relationBinders(Call c) {
        Store store = c.store();
        String me = c.objectId();
        List<ResponseData> users = new ArrayList<>();
        for (String userId : c.list("user_ids")) {
            List<ResponseData> boards = new ArrayList<>();
            for (String myBoard : Lists.ids(store, me, BOARDS)) {
                Object boardId = store.get(me, myBoard, "board_id");
                if (boardId != null && findUserBoard(store, userId, String.valueOf(boardId)) != null) {
                    boards.add(new ResponseData().put("real_board_id", boardId));
                }
            }
            users.add(new ResponseData().put("user_id", userId).put(BOARDS, boards));
        }
        c.reply(new ResponseData().put("users", users));
    }

    private void removeNotifications(Call c) {
        String userId = c.objectId();
        Store store = c.store();
        List<String> ids = c.list("notifications");
        long before = c.number("before_time");
        List<String> removed = new ArrayList<>();
        for (String id : Lists.ids(store, userId, NOTIFICATIONS)) {
            Object created = store.get(userId, id, "created_time");
            boolean old = before > 0 && created instanceof Long && (Long) created <= before;
            if (ids.contains(id) || old) {
                removed.add(id);
            }
        }
        if (removed.isEmpty() && !ids.isEmpty()) {
            c.fail(404, "No such notification");
            return;
        }
        for (String id : removed) {
            Lists.remove(c.sdk(), userId, id);
        }
        c.reply();
    }

    // ---------------------------------------------------------------- channels (subscriptions)

    /**
     * A channel is a board tagged API_Is_Generic_Channel = 1; a subscribed user holds it in the list
     * "subscription_boards" of the user object (read by RETRIEVE_LIST). Its posts are comments whose
     * rich_text is {"card": {"type": "general", "data": [...]}}. A feed's computed property board_name
     * is the name of the board it is in (the feed list shows it). Content libraries: see
     * {@link #contentLibraryBoards}. Tags and a one-off read of the
     * subscriptions are answered before the request call returns: their callers read the result right
     * after sending.
     */
    private void registerChannels(Dispatcher d) {
        d.onList("tags", c -> listAtOnce(c, "tags"));
        d.onList("subscription_boards", c -> listAtOnce(c, "subscription_boards"));
        d.property("board_name", (sdk, objectId, id) -> "feed".equals(sdk.store().get(objectId, id, "kind"))
                ? sdk.store().getString(objectId, Store.SELF, "name") : Dispatcher.NOT_HANDLED);
        d.on("READ_CONTENT_LIBRARY_BOARDS", this::contentLibraryBoards);
        d.property("has_content_library", (sdk, objectId, id) -> Store.SELF.equals(id)
                && "user".equals(sdk.store().get(objectId, Store.SELF, "kind"))
                ? (Object) !contentLibraries(sdk.store(), objectId).isEmpty() : Dispatcher.NOT_HANDLED);
    }

    /**
     * READ_CONTENT_LIBRARY_BOARDS: the content libraries (boards with is_content_library) the signed-in
     * user can read: {"result": [{"board_id", "inner_board_id", "name"}]}; a user's computed property
     * has_content_library tells whether there is one.
     */
    private void contentLibraryBoards(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "not signed in");
            return;
        }
        List<ResponseData> result = new ArrayList<>();
        for (String boardId : contentLibraries(c.store(), userId)) {
            result.add(new ResponseData().put("board_id", boardId).put("inner_board_id", boardId)
                    .put("name", c.store().getString(boardId, Store.SELF, "name")));
        }
        c.reply(new ResponseData().put("result", result));
    }

    /** The content libraries the user reads (is a member of); a user's computed has_content_library. */
    private static List<String> contentLibraries(Store store, String userId) {
        List<String> out = new ArrayList<>();
        for (String boardId : store.objectIds("board")) {
            if (!store.getBoolean(boardId, Store.SELF, "is_content_library")) {
                continue;
            }
            for (String id : Lists.ids(store, boardId, "users")) {
                if (userId.equals(store.get(boardId, id, "user_id"))) {
                    out.add(boardId);
                    break;
                }
            }
        }
        return out;
    }

    /** RETRIEVE_LIST as CommonHandler answers it, but a one-off read is answered before the call returns. */
    private static void listAtOnce(Call c, String list) {
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(c.objectId(), list));
            c.reply(listOf(c, list));
        } else {
            c.replyNow(listOf(c, list));
        }
    }

    private static ResponseData listOf(Call c, String list) {
        return new ResponseData().put(list, Lists.records(c.store(), c.objectId(), list))
                .put("data", Lists.ids(c.store(), c.objectId(), list));
    }
}
