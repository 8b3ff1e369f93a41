// Stand-in for the binder engine and its server: global search over what the signed-in user can see.
package app.sdk.handlers;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * <ul>
 * <li>GLOBAL_SEARCH: keyword search (body: keyword, category, start_index, page_size) or aggregated
 * search by category (params aggregate_filter_category, start_index, page_size, aggregate_filter_created_by_me
 * (true: created by the user, false: by others), aggregate_filter_assigned_to (ASSIGNED_TO_ME / ASSIGNED_TO_OTHERS, see assignees)).
 * Searched: the items of the user's conversations (HomeHandler "boards") of kind comment (text),
 * file, folder, signature, todo, transaction (name): a keyword matches when the text or name
 * contains it (case-insensitive); a category (a comma-separated list, see inCategories) keeps only those.
 * Category "meeting": the user's meetings (MeetHandler "meets") whose topic holds the keyword, item_type "session",
 * item_object_id the user, userboard_id the meeting's user board.
 * Answer {sequence, count (items in this page: callers add it to their offset and stop at 0), total,
 * result: [{board_id, userboard_id, item_object_id, item_id, feed_sequence, item_type}]}.</li>
 * <li>GLOBAL_SEARCH_CLEAR_CACHE: nothing is cached here.</li>
 * </ul>
 */
public class SearchHandler implements AreaHandler {

    static final List<String> KINDS = Arrays.asList("comment", "file", "folder", "signature", "todo", "transaction");

    @Override
    public void register(Dispatcher d) {
        d.on("GLOBAL_SEARCH", this::search);
        d.on("GLOBAL_SEARCH_CLEAR_CACHE", c -> c.reply());
    }

    void search(Call c) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "not signed in");
            return;
        }
        Object body = c.raw("body");
        String keyword = null;
        String category;
        String sequence;
        long start;
        long pageSize;
        if (body instanceof JSONObject) {
            JSONObject json = (JSONObject) body;
            keyword = json.optString("keyword", null);
            category = json.optString("category", null);
            sequence = json.optString("sequence", null);
            start = json.optLong("start_index", 0);
            pageSize = json.optLong("page_size", 20);
        } else {
            category = c.param("aggregate_filter_category");
            sequence = c.param("sequence");
            start = c.number("start_index");
            pageSize = c.raw("page_size") == null ? 20 : c.number("page_size");
        }
        // absent = no creator filter; true = created by the user, false = created by others
        Boolean createdByMe = c.raw("aggregate_filter_created_by_me") == null ? null : c.bool("aggregate_filter_created_by_me");
        // ASSIGNED_TO_ME / ASSIGNED_TO_OTHERS; absent = no assignee filter
        String assignedTo = c.param("aggregate_filter_assigned_to");
        // A category is one kind or a comma-separated list; none or "all" = every kind.
        List<String> categories = null;
        if (category != null && !category.isEmpty() && !"all".equals(category)) {
            categories = new ArrayList<>();
            for (String k : category.split(",")) {
                categories.add(k.trim());
            }
        }
        String needle = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);

        Store store = c.store();
        List<ResponseData> hits = new ArrayList<>();
        for (String userBoardId : Lists.ids(store, userId, HomeHandler.BOARDS)) {
            String boardId = store.getString(userId, userBoardId, "board_id");
            if (boardId == null) {
                continue;
            }
            for (String id : store.itemIds(boardId)) {
                String kind = store.getString(boardId, id, "kind");
                if (kind == null || !KINDS.contains(kind)) {
                    continue;
                }
                if (categories != null && !inCategories(store, boardId, id, kind, categories)) {
                    continue;
                }
                if (createdByMe != null) {
                    // "creator" / "actor" name the board member; a member record carries its user_id.
                    String creator = store.getString(boardId, id, "comment".equals(kind) ? "actor" : "creator");
                    if (createdByMe != (creator != null && (userId.equals(creator) || userId.equals(store.getString(boardId, creator, "user_id"))))) {
                        continue;
                    }
                }
                if (assignedTo != null) {
                    // to you: one of the item's assignees is the user; to others: it has assignees, none of them the user
                    List<String> assignees = assignees(store, boardId, id, kind);
                    if ("ASSIGNED_TO_ME".equals(assignedTo) ? !assignees.contains(userId) : assignees.isEmpty() || assignees.contains(userId)) {
                        continue;
                    }
                }
                String text = store.getString(boardId, id, "comment".equals(kind) ? "text" : "transaction".equals(kind) ? "title" : "name");
                if (!needle.isEmpty() && (text == null || !text.toLowerCase(Locale.ROOT).contains(needle))) {
                    continue;
                }
                ResponseData item = new ResponseData()
                        .put("board_id", boardId)
                        .put("userboard_id", userBoardId)
                        .put("item_object_id", boardId)
                        .put("item_id", id)
                        .put("item_type", kind);
                Object feedSequence = store.get(boardId, id, "feed_sequence");
                if (feedSequence == null && store.getString(boardId, id, "feed") != null) {
                    // a message points at its feed: the chat scrolls to that feed's sequence
                    feedSequence = store.get(boardId, store.getString(boardId, id, "feed"), "sequence");
                }
                if (feedSequence != null) {
                    item.put("feed_sequence", feedSequence);
                }
                hits.add(item);
            }
        }
        if (categories != null && categories.contains("meeting")) {
            // the user's meetings whose topic holds the keyword (a meeting is a user board of list "meets")
            for (String ub : Lists.ids(store, userId, MeetHandler.MEETS)) {
                String topic = store.getString(userId, ub, "meet_topic");
                if (!needle.isEmpty() && (topic == null || !topic.toLowerCase(Locale.ROOT).contains(needle))) {
                    continue;
                }
                hits.add(new ResponseData().put("board_id", store.getString(userId, ub, "board_id"))
                        .put("userboard_id", ub).put("item_object_id", userId).put("item_type", "session"));
            }
        }
        List<ResponseData> page = new ArrayList<>();
        for (int i = (int) Math.max(0, start); i < hits.size() && page.size() < pageSize; i++) {
            page.add(hits.get(i));
        }
        c.reply(new ResponseData()
                .put("sequence", sequence == null ? "" : sequence)
                .put("count", (long) page.size())
                .put("total", (long) hits.size())
                .put("result", page));
    }

    /** The user ids an item is assigned to: a to-do's assignee, a transaction's step assignees, an e-sign's signees. */
    static List<String> assignees(Store store, String boardId, String id, String kind) {
        List<String> out = new ArrayList<>();
        String assignee = store.getString(boardId, id, "assignee_user_id");
        if ("todo".equals(kind) && assignee != null && !assignee.isEmpty()) {
            out.add(assignee);
        } else if ("transaction".equals(kind) && store.getList(boardId, id, "steps") != null) {
            for (String step : store.getList(boardId, id, "steps")) {
                if (store.getString(boardId, step, "assignee_user_id") != null) {
                    out.add(store.getString(boardId, step, "assignee_user_id"));
                }
            }
        } else if ("signature".equals(kind)) {
            for (String signee : store.itemIds(boardId, "signee")) {
                if (id.equals(store.getString(boardId, signee, "signature")) && store.getString(boardId, signee, "user_id") != null) {
                    out.add(store.getString(boardId, signee, "user_id"));
                }
            }
        }
        return out;
    }

    /**
     * Whether an item belongs to one of the categories: "message" = comment, "esign" = signature,
     * "approval" / "acknowledge" / "file_request" = transactions of type 10 / 20 / 30, other names = the kind
     * itself; "<category>_pending" / "<category>_completed" also ask for the action's state (a to-do by
     * is_completed, a transaction by status 30 and above, an e-sign by finished or declined).
     */
    static boolean inCategories(Store store, String boardId, String id, String kind, List<String> categories) {
        for (String category : categories) {
            String base = category;
            Boolean completed = null;
            if (category.endsWith("_pending") || category.endsWith("_completed")) {
                completed = category.endsWith("_completed");
                base = category.substring(0, category.lastIndexOf('_'));
            }
            long type = "approval".equals(base) ? 10 : "acknowledge".equals(base) ? 20 : "file_request".equals(base) ? 30 : 0;
            String baseKind = "message".equals(base) ? "comment" : "esign".equals(base) ? "signature"
                    : type != 0 ? "transaction" : base;
            if (!baseKind.equals(kind) || (type != 0 && store.getLong(boardId, id, "type") != type)) {
                continue;
            }
            if (completed == null) {
                return true;
            }
            boolean done;
            if ("todo".equals(kind)) {
                done = store.getBoolean(boardId, id, "is_completed");
            } else if ("transaction".equals(kind)) {
                done = store.getLong(boardId, id, "status") >= 30;
            } else if ("signature".equals(kind)) {
                long status = store.getLong(boardId, id, "status");
                done = status == ESignHandler.FINISHED || status == ESignHandler.DECLINED;
            } else {
                continue;
            }
            if (done == completed) {
                return true;
            }
        }
        return false;
    }
}
