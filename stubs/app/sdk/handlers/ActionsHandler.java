// Stand-in for the binder engine and its server: to-dos and transactions (approvals,
// acknowledgements, file requests, forms) of a board, their comments, references and assignees.
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.BinderSdkImpl;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * A to-do is an item of the board in list "todos" (kind "todo"): "name", "note", "creator" and
 * "assignee" (member ids), "assignee_user_id", "is_completed", "is_marked", "due_date",
 * "reminder_time", "editable_editor_type", "completable_editor_type", "todo_type"; its "binder_id" is the board.
 * Its comments are items of list "todo_activities" (kind "todo_comment", "todo_id", "text",
 * "actor"; as activity feeds "type" 605 and "todo_comment" = the item itself), its attachments items of list "todo_references" ("todo_id", "file_id").
 * A transaction is an item of list "transactions" (kind "transaction"): "type", "title",
 * "sub_title", "expiration_date", "status" (10 open, 30 finished: the app reads 30 and above as finished), "is_template", "creator";
 * its steps are items of list "transaction_steps" ("transaction_id", "order_number",
 * "assignee_user_id", "assignee", "status" 0 pending / 20 done, "action_style").
 * <ul>
 * <li>CREATE_TODO (name, note, mentioned_user_ids, editable/completable_editor_type) -> {todo_id};
 * 400 without a name.</li>
 * <li>UPDATE_TODO (item = to-do; name, note, due_time/due_date, is_complete, is_favorite, editor
 * types), TODO_SET_REMINDER (reminder_time), ASSIGN_TODO (assignee_user_id), DELETE_TODO
 * (todo_id); subscribers of SUBSCRIBE_BOARD_TODO hear TODO_UPDATED / TODO_DELETED /
 * TODO_REMINDER_UPDATED.</li>
 * <li>BOARD_COPY_TODO (todo_id, to_board_id, due_time, reminder_time, assignee_user_id) ->
 * {todo_id} of the copy in the other board.</li>
 * <li>CREATE_TODO_COMMENT / UPLOAD_TODO_COMMENT (text) -> {item_id}; UPDATE_TODO_COMMENT,
 * DELETE_TODO_COMMENT (comment_id).</li>
 * <li>TODO_CREATE_REFERENCE (files, pages), TODO_DELETE_REFERENCE.</li>
 * <li>TRANSFER_ACTIONS (from_user, to_user, todos): reassigns those to-dos.</li>
 * <li>CREATE_TRANSACTION (type, title, sub_title, expiration_date, status, steps, is_template) ->
 * {transaction_id}; COPY_TRANSACTION (transaction_id, to_board_id, steps) -> {transaction_id}.</li>
 * <li>RETRIEVE_LIST property=steps (item = transaction) -> {steps: [step records]};
 * SUBMIT_TRANSCATION_STEP (item = transaction; step_id, btn_id, status 20 done / 30 declined, default 20): the
 * assignee's step takes that status and click_btn_id; when every step is done or declined the transaction is finished (status 30); 403 for someone else's step,
 * 409 for a done step. REOPEN_TRANSACTION: status 10 and all steps pending again. UPDATE_TRANSACTION (title,
 * sub_title, expiration_date, status).</li>
 * <li>ACD_SR_CREATE_REQUEST (name, description, routing_channel, is_acd, is_sr): a service request is a board of
 * the signed-in user ("is_sr", "is_acd", "description", "routing_channel", "acd_sr_status" 10; the flags are copied to the user board) -> {id: the user's
 * user board id, board_id}; ACD_SR_UPDATE_REQUEST (board_id, name, description, status).</li>
 * <li>RETRIEVE_LIST property=sr_boards (object = the user): the user's service requests (user boards with "is_sr");
 * subscribers hear {sr_boards: [user board + operation ADD]} when the user creates one.</li>
 * </ul>
 */
public class ActionsHandler implements AreaHandler {

    public static final String TODOS = "todos";
    public static final String TODO_ACTIVITIES = "todo_activities";
    public static final String TODO_REFERENCES = "todo_references";
    public static final String TRANSACTIONS = "transactions";
    public static final String STEPS = "transaction_steps";
    public static final String SR_BOARDS = "sr_boards";

    @Override
    public void register(Dispatcher d) {
        d.on("CREATE_TODO", this::createTodo);
        d.on("UPDATE_TODO", this::updateTodo);
        d.on("TODO_SET_REMINDER", this::setReminder);
        d.on("ASSIGN_TODO", this::assignTodo);
        d.on("DELETE_TODO", this::deleteTodo);
        d.on("BOARD_COPY_TODO", this::copyTodo);
        d.on("SUBSCRIBE_BOARD_TODO", this::subscribeTodo);
        d.on("CREATE_TODO_COMMENT", this::createComment);
        d.on("UPLOAD_TODO_COMMENT", this::createComment);
        d.on("UPDATE_TODO_COMMENT", this::updateComment);
        d.on("DELETE_TODO_COMMENT", this::deleteComment);
        d.on("TODO_CREATE_REFERENCE", this::createReference);
        d.on("TODO_DELETE_REFERENCE", this::deleteReference);
        d.on("TRANSFER_ACTIONS", this::transferActions);
        d.on("CREATE_TRANSACTION", this::createTransaction);
        d.on("COPY_TRANSACTION", this::copyTransaction);
        d.on("SUBMIT_TRANSCATION_STEP", this::submitStep);
        d.on("REOPEN_TRANSACTION", this::reopenTransaction);
        d.on("RESET_TRANSACTION_STATUS", this::reopenTransaction);
        d.on("UPDATE_TRANSACTION", this::updateTransaction);
        d.onList("steps", this::transactionSteps);
        d.on("ACD_SR_CREATE_REQUEST", this::createServiceRequest);
        d.on("ACD_SR_UPDATE_REQUEST", this::updateServiceRequest);
        d.onList(SR_BOARDS, this::serviceRequests);
        d.onList("sr_channels", this::serviceRequestTypes);
        d.onList(TODO_ACTIVITIES, c -> todoItems(c, TODO_ACTIVITIES));
        d.onList(TODO_REFERENCES, c -> todoItems(c, TODO_REFERENCES));
        // A to-do tells the board it belongs to.
        d.property("binder_id", (sdk, objectId, id) ->
                "todo".equals(sdk.store().get(objectId, id, "kind")) ? objectId : Dispatcher.NOT_HANDLED);
    }

    /** RETRIEVE_LIST of a to-do's comments or references (item = the to-do). */
    private static void todoItems(Call c, String list) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        List<ResponseData> items = new ArrayList<>();
        for (String id : Lists.ids(c.store(), boardId, list)) {
            if (c.itemId() == null || c.itemId().isEmpty() || c.itemId().equals(c.store().get(boardId, id, "todo_id"))) {
                items.add(c.data(boardId, id));
            }
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, list));
        }
        c.reply(new ResponseData().put(list, items));
    }

    // ---------------------------------------------------------------- checks

    /** Answers 401/404/403 and returns false unless the signed-in user is a member of the board. */
    private static boolean checkMember(Call c, String boardId) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return false;
        }
        if (boardId == null || !"board".equals(c.store().get(boardId, Store.SELF, "kind"))) {
            c.fail(404, "No such conversation");
            return false;
        }
        if (ChatHandler.findMember(c.store(), boardId, c.userId()) == null) {
            c.fail(403, "Not a member of this conversation");
            return false;
        }
        return true;
    }

    /** The to-do addressed by the item id (or todo_id), or null after answering 404. */
    private static String checkTodo(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return null;
        }
        String todoId = c.itemId() != null && !c.itemId().isEmpty() ? c.itemId() : c.param("todo_id");
        if (todoId == null || !"todo".equals(c.store().get(boardId, todoId, "kind"))) {
            c.fail(404, "No such to-do");
            return null;
        }
        return todoId;
    }

    private static void todoEvent(Call c, String boardId, String todoId, String event) {
        c.publish(todoTopic(boardId, todoId), new ResponseData().put("event", eventList(event)));
    }

    private static List<ResponseData> eventList(String name) {
        List<ResponseData> events = new ArrayList<>();
        events.add(new ResponseData().put("name", name));
        return events;
    }

    private static String todoTopic(String boardId, String todoId) {
        return "todo:" + boardId + ":" + todoId;
    }

    // ---------------------------------------------------------------- to-dos

    /** Creates a to-do in a board; returns its id. */
    public static String addTodo(BinderSdkImpl sdk, String boardId, String creatorUserId, String name, String note) {
        Store store = sdk.store();
        String todoId = store.newId("todo");
        Map<String, Object> t = Lists.add(sdk, boardId, TODOS, todoId, "todo");
        t.put("name", name);
        if (note != null) {
            t.put("note", note);
        }
        t.put("creator", ChatHandler.findMember(store, boardId, creatorUserId));
        t.put("creator_user_id", creatorUserId);
        t.put("is_completed", Boolean.FALSE);
        t.put("is_marked", Boolean.FALSE);
        t.put("todo_type", "todo");
        Lists.publish(sdk, boardId, todoId, "ADD");
        return todoId;
    }

    private void createTodo(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String name = c.param("name");
        if (name == null || name.trim().isEmpty()) {
            c.fail(400, "name is required");
            return;
        }
        String todoId = addTodo(c.sdk(), boardId, c.userId(), name, c.param("note"));
        Store store = c.store();
        if (c.raw("editable_editor_type") != null) {
            store.set(boardId, todoId, "editable_editor_type", c.number("editable_editor_type"));
        }
        if (c.raw("completable_editor_type") != null) {
            store.set(boardId, todoId, "completable_editor_type", c.number("completable_editor_type"));
        }
        if (!c.list("mentioned_user_ids").isEmpty()) {
            store.set(boardId, todoId, "mentioned_user_ids", c.list("mentioned_user_ids"));
        }
        c.reply(new ResponseData().put("todo_id", todoId));
    }

    private void updateTodo(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        String boardId = c.objectId();
        Store store = c.store();
        if (c.raw("name") != null) {
            String name = c.param("name");
            if (name.trim().isEmpty()) {
                c.fail(400, "name is required");
                return;
            }
            store.set(boardId, todoId, "name", name);
        }
        if (c.raw("note") != null) {
            store.set(boardId, todoId, "note", c.param("note"));
        }
        if (c.raw("due_time") != null) {
            store.set(boardId, todoId, "due_date", c.number("due_time"));
        }
        if (c.raw("due_date") != null) {
            store.set(boardId, todoId, "due_date", c.number("due_date"));
        }
        if (c.raw("is_complete") != null) {
            store.set(boardId, todoId, "is_completed", c.bool("is_complete"));
        }
        if (c.raw("is_favorite") != null) {
            store.set(boardId, todoId, "is_marked", c.bool("is_favorite"));
        }
        for (String key : new String[]{"editable_editor_type", "completable_editor_type"}) {
            if (c.raw(key) != null) {
                store.set(boardId, todoId, key, c.number(key));
            }
        }
        store.set(boardId, todoId, "updated_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, todoId, "UPDATE");
        FlowHandler.baseObjectChanged(c, boardId, todoId);
        todoEvent(c, boardId, todoId, "TODO_UPDATED");
        c.reply();
    }

    private void setReminder(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        c.store().set(c.objectId(), todoId, "reminder_time", c.number("reminder_time"));
        c.store().set(c.objectId(), todoId, "my_reminder_time", c.number("reminder_time"));
        Lists.publish(c.sdk(), c.objectId(), todoId, "UPDATE");
        todoEvent(c, c.objectId(), todoId, "TODO_REMINDER_UPDATED");
        c.reply();
    }

    private void assignTodo(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        String userId = c.param("assignee_user_id");
        String memberId = userId == null ? null : ChatHandler.findMember(c.store(), c.objectId(), userId);
        if (userId != null && !userId.isEmpty() && memberId == null) {
            c.fail(404, "Assignee is not a member of this conversation");
            return;
        }
        c.store().set(c.objectId(), todoId, "assignee_user_id", userId);
        c.store().set(c.objectId(), todoId, "assignee", memberId);
        if (memberId != null && !userId.equals(c.userId())) {
            HomeHandler.assignedNotification(c.sdk(), c.userId(), userId, c.objectId(), todoId);
        }
        Lists.publish(c.sdk(), c.objectId(), todoId, "UPDATE");
        todoEvent(c, c.objectId(), todoId, "TODO_UPDATED");
        c.reply();
    }

    private void deleteTodo(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        todoEvent(c, c.objectId(), todoId, "TODO_DELETED");
        Lists.remove(c.sdk(), c.objectId(), todoId);
        c.reply();
    }

    private void copyTodo(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        String from = c.objectId();
        String to = c.param("to_board_id");
        if (!"board".equals(c.store().get(to, Store.SELF, "kind"))) {
            c.fail(404, "No such conversation");
            return;
        }
        if (ChatHandler.findMember(c.store(), to, c.userId()) == null) {
            c.fail(403, "Not a member of this conversation");
            return;
        }
        Store store = c.store();
        String copyId = addTodo(c.sdk(), to, c.userId(), store.getString(from, todoId, "name"), store.getString(from, todoId, "note"));
        for (String key : new String[]{"editable_editor_type", "completable_editor_type", "due_date"}) {
            Object v = store.get(from, todoId, key);
            if (v != null) {
                store.set(to, copyId, key, v);
            }
        }
        if (c.raw("due_time") != null) {
            store.set(to, copyId, "due_date", c.number("due_time"));
        }
        if (c.raw("reminder_time") != null) {
            store.set(to, copyId, "reminder_time", c.number("reminder_time"));
        }
        String assignee = c.param("assignee_user_id");
        if (assignee != null && ChatHandler.findMember(store, to, assignee) != null) {
            store.set(to, copyId, "assignee_user_id", assignee);
            store.set(to, copyId, "assignee", ChatHandler.findMember(store, to, assignee));
        }
        Lists.publish(c.sdk(), to, copyId, "UPDATE");
        c.reply(new ResponseData().put("todo_id", copyId));
    }

    private void subscribeTodo(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        if (c.request().isSubscribe()) {
            c.subscribe(todoTopic(c.objectId(), todoId));
        }
        c.reply(c.data(c.objectId(), todoId));
    }

    private void createComment(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        String text = c.param("text");
        if ((text == null || text.trim().isEmpty()) && c.param("path") == null) {
            c.fail(400, "text is required");
            return;
        }
        Store store = c.store();
        String commentId = store.newId("todocomment");
        Map<String, Object> m = Lists.add(c.sdk(), c.objectId(), TODO_ACTIVITIES, commentId, "todo_comment");
        m.put("todo_id", todoId);
        // the to-do's activity feed of a comment (type 605) refers to the comment: here the same record
        m.put("type", 605L);
        m.put("todo_comment", commentId);
        // as every feed, stamped with the time it was made (BinderFeed.getTimestamp)
        m.put("timestamp", m.get("created_time"));
        if (text != null) {
            m.put("text", text);
        }
        if (c.param("path") != null) {
            m.put("path", c.param("path"));
        }
        m.put("actor", ChatHandler.findMember(store, c.objectId(), c.userId()));
        m.put("is_modified", Boolean.FALSE);
        Lists.publish(c.sdk(), c.objectId(), commentId, "ADD");
        todoEvent(c, c.objectId(), todoId, "TODO_UPDATED");
        c.reply(new ResponseData().put("item_id", commentId));
    }

    private void updateComment(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String commentId = c.itemId();
        if (commentId == null || !"todo_comment".equals(c.store().get(boardId, commentId, "kind"))) {
            c.fail(404, "No such comment");
            return;
        }
        c.store().set(boardId, commentId, "text", c.param("text"));
        c.store().set(boardId, commentId, "is_modified", Boolean.TRUE);
        Lists.publish(c.sdk(), boardId, commentId, "UPDATE");
        c.reply();
    }

    private void deleteComment(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        String commentId = c.param("comment_id");
        if (commentId == null || !"todo_comment".equals(c.store().get(c.objectId(), commentId, "kind"))) {
            c.fail(404, "No such comment");
            return;
        }
        Lists.remove(c.sdk(), c.objectId(), commentId);
        todoEvent(c, c.objectId(), todoId, "TODO_UPDATED");
        c.reply();
    }

    private void createReference(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        List<String> created = new ArrayList<>();
        for (String key : new String[]{"files", "pages"}) {
            for (String id : c.list(key)) {
                String refId = c.store().newId("todoref");
                Map<String, Object> r = Lists.add(c.sdk(), c.objectId(), TODO_REFERENCES, refId, "todo_reference");
                r.put("todo_id", todoId);
                r.put(key.equals("files") ? "file_id" : "page_id", id);
                Lists.publish(c.sdk(), c.objectId(), refId, "ADD");
                created.add(refId);
            }
        }
        todoEvent(c, c.objectId(), todoId, "TODO_UPDATED");
        c.reply(new ResponseData().put(TODO_REFERENCES, created));
    }

    private void deleteReference(Call c) {
        String todoId = checkTodo(c);
        if (todoId == null) {
            return;
        }
        for (String key : new String[]{"files", "pages", "references"}) {
            for (String id : c.list(key)) {
                for (String refId : Lists.ids(c.store(), c.objectId(), TODO_REFERENCES)) {
                    if (refId.equals(id) || id.equals(c.store().get(c.objectId(), refId, "file_id"))
                            || id.equals(c.store().get(c.objectId(), refId, "page_id"))) {
                        Lists.remove(c.sdk(), c.objectId(), refId);
                    }
                }
            }
        }
        todoEvent(c, c.objectId(), todoId, "TODO_UPDATED");
        c.reply();
    }

    private void transferActions(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String from = c.param("from_user");
        String to = c.param("to_user");
        String toMember = to == null ? null : ChatHandler.findMember(c.store(), boardId, to);
        if (toMember == null) {
            c.fail(404, "No such member");
            return;
        }
        for (String todoId : c.list("todos")) {
            if ("todo".equals(c.store().get(boardId, todoId, "kind"))
                    && (from == null || from.equals(c.store().get(boardId, todoId, "assignee_user_id")))) {
                c.store().set(boardId, todoId, "assignee_user_id", to);
                c.store().set(boardId, todoId, "assignee", toMember);
                Lists.publish(c.sdk(), boardId, todoId, "UPDATE");
            }
        }
        c.reply();
    }

    // ---------------------------------------------------------------- transactions

    private void createTransaction(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String title = c.param("title");
        if (title == null || title.trim().isEmpty()) {
            c.fail(400, "title is required");
            return;
        }
        Store store = c.store();
        String id = store.newId("transaction");
        Map<String, Object> t = Lists.add(c.sdk(), boardId, TRANSACTIONS, id, "transaction");
        t.put("type", c.number("type"));
        t.put("title", title);
        t.put("sub_title", c.param("sub_title") == null ? "" : c.param("sub_title"));
        t.put("expiration_date", c.number("expiration_date"));
        t.put("status", c.raw("status") == null ? 10L : c.number("status"));
        t.put("is_template", c.bool("is_template"));
        t.put("creator", ChatHandler.findMember(store, boardId, c.userId()));
        addSteps(c, boardId, id, c.raw("steps"));
        Lists.publish(c.sdk(), boardId, id, "ADD");
        c.reply(new ResponseData().put("transaction_id", id));
    }

    /** Steps from the draft's step list (objects with public assignee / type / orderNumber fields). */
    private static void addSteps(Call c, String boardId, String transactionId, Object steps) {
        if (!(steps instanceof Iterable)) {
            return;
        }
        int order = 0;
        for (Object step : (Iterable<?>) steps) {
            order++;
            String userId = null;
            long type = 0;
            long orderNumber = order;
            String actions = null;
            try {
                Object list = step.getClass().getField("actions").get(step);
                if (list instanceof Iterable) {
                    org.json.JSONArray array = new org.json.JSONArray();
                    for (Object action : (Iterable<?>) list) {
                        array.put(action.getClass().getMethod("toJson").invoke(action));
                    }
                    actions = array.toString();
                }
                Object assignee = step.getClass().getField("assignee").get(step);
                if (assignee != null) {
                    userId = (String) assignee.getClass().getMethod("getUserId").invoke(assignee);
                }
                type = ((Number) step.getClass().getField("type").get(step)).longValue();
                long n = ((Number) step.getClass().getField("orderNumber").get(step)).longValue();
                if (n > 0) {
                    orderNumber = n;
                }
            } catch (ReflectiveOperationException | ClassCastException e) {
                // a step without those fields keeps its defaults
            }
            String stepId = addStep(c, boardId, transactionId, userId, type, orderNumber);
            if (actions != null) {
                c.store().set(boardId, stepId, "actions", actions);
            }
        }
    }

    static String addStep(Call c, String boardId, String transactionId, String userId, long type, long orderNumber) {
        Store store = c.store();
        String stepId = store.newId("step");
        Map<String, Object> s = Lists.add(c.sdk(), boardId, STEPS, stepId, "transaction_step");
        s.put("transaction_id", transactionId);
        s.put("order_number", orderNumber);
        s.put("action_style", type == 10 ? "checkbox" : "button");
        s.put("status", 0L);
        if (userId != null) {
            s.put("assignee_user_id", userId);
            String member = ChatHandler.findMember(store, boardId, userId);
            if (member != null) {
                s.put("assignee", member);
            }
        }
        store.addToList(boardId, transactionId, "steps", stepId);
        return stepId;
    }

    private void copyTransaction(Call c) {
        String from = c.objectId();
        if (!checkMember(c, from)) {
            return;
        }
        String transactionId = c.param("transaction_id");
        Store store = c.store();
        if (transactionId == null || !"transaction".equals(store.get(from, transactionId, "kind"))) {
            c.fail(404, "No such transaction");
            return;
        }
        String to = c.param("to_board_id");
        if (to == null || !"board".equals(store.get(to, Store.SELF, "kind"))) {
            c.fail(404, "No such conversation");
            return;
        }
        if (ChatHandler.findMember(store, to, c.userId()) == null) {
            c.fail(403, "Not a member of this conversation");
            return;
        }
        String copyId = store.newId("transaction");
        Map<String, Object> t = Lists.add(c.sdk(), to, TRANSACTIONS, copyId, "transaction");
        for (String key : new String[]{"type", "title", "sub_title", "expiration_date", "status"}) {
            Object v = store.get(from, transactionId, key);
            if (v != null) {
                t.put(key, v);
            }
        }
        t.put("creator", ChatHandler.findMember(store, to, c.userId()));
        // the steps' assignees given by step id, else the original step's assignee
        Map<String, String> assigneeByStep = new java.util.HashMap<>();
        Object steps = c.raw("steps");
        if (steps != null) {
            try {
                org.json.JSONArray array = steps instanceof org.json.JSONArray ? (org.json.JSONArray) steps
                        : new org.json.JSONArray(String.valueOf(steps));
                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject o = array.getJSONObject(i);
                    assigneeByStep.put(o.optString("step_id"), o.optString("assignee_user_id"));
                }
            } catch (org.json.JSONException e) {
                c.fail(400, "bad steps");
                return;
            }
        }
        for (String stepId : store.getList(from, transactionId, "steps")) {
            String userId = assigneeByStep.containsKey(stepId) ? assigneeByStep.get(stepId)
                    : store.getString(from, stepId, "assignee_user_id");
            long type = "checkbox".equals(store.get(from, stepId, "action_style")) ? 10 : 0;
            String newStep = addStep(c, to, copyId, userId, type, store.getLong(from, stepId, "order_number"));
            if (store.get(from, stepId, "actions") != null) {
                store.set(to, newStep, "actions", store.get(from, stepId, "actions"));
            }
        }
        Lists.publish(c.sdk(), to, copyId, "ADD");
        c.reply(new ResponseData().put("transaction_id", copyId));
    }

    /** The transaction addressed by the item id, or null after answering 404. */
    private static String checkTransaction(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return null;
        }
        String id = c.itemId();
        if (id == null || !"transaction".equals(c.store().get(boardId, id, "kind"))) {
            c.fail(404, "No such transaction");
            return null;
        }
        return id;
    }

    private void transactionSteps(Call c) {
        if (c.param("workflow_id") != null) {
            FlowHandler.workflowSteps(c); // property "steps" of a workflow
            return;
        }
        String id = checkTransaction(c);
        if (id == null) {
            return;
        }
        List<ResponseData> steps = new ArrayList<>();
        List<String> stepIds = c.store().getList(c.objectId(), id, "steps");
        for (String stepId : stepIds == null ? new ArrayList<String>() : stepIds) {
            ResponseData step = c.data(c.objectId(), stepId);
            if (step != null) {
                steps.add(step);
            }
        }
        // BinderTransaction.loadSteps reads the steps right after sending
        c.replyNow(new ResponseData().put("steps", steps));
    }

    private void submitStep(Call c) {
        String id = checkTransaction(c);
        if (id == null) {
            return;
        }
        String boardId = c.objectId();
        Store store = c.store();
        String stepId = c.param("step_id");
        if (stepId == null || !store.getList(boardId, id, "steps").contains(stepId)) {
            c.fail(404, "No such step");
            return;
        }
        String assignee = store.getString(boardId, stepId, "assignee_user_id");
        if (assignee != null && !assignee.equals(c.userId())) {
            c.fail(403, "Not your step");
            return;
        }
        if (store.getLong(boardId, stepId, "status") >= 20 || store.getLong(boardId, id, "status") != 10) {
            c.fail(409, "Step already done");
            return;
        }
        store.set(boardId, stepId, "status", c.raw("status") == null ? 20L : c.number("status"));
        store.set(boardId, stepId, "click_btn_id", c.param("btn_id"));
        Lists.publish(c.sdk(), boardId, stepId, "UPDATE");
        boolean allDone = true;
        for (String s : store.getList(boardId, id, "steps")) {
            allDone &= store.getLong(boardId, s, "status") >= 20;
        }
        if (allDone) {
            store.set(boardId, id, "status", 30L);
        }
        store.set(boardId, id, "updated_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, id, "UPDATE");
        c.reply();
    }

    private void reopenTransaction(Call c) {
        String id = checkTransaction(c);
        if (id == null) {
            return;
        }
        String boardId = c.objectId();
        Store store = c.store();
        for (String stepId : store.getList(boardId, id, "steps")) {
            store.set(boardId, stepId, "status", 0L);
            store.set(boardId, stepId, "click_btn_id", null);
            Lists.publish(c.sdk(), boardId, stepId, "UPDATE");
        }
        store.set(boardId, id, "status", 10L);
        Lists.publish(c.sdk(), boardId, id, "UPDATE");
        c.reply();
    }

    private void updateTransaction(Call c) {
        String id = checkTransaction(c);
        if (id == null) {
            return;
        }
        String boardId = c.objectId();
        Store store = c.store();
        if (c.raw("title") != null) {
            if (c.param("title").trim().isEmpty()) {
                c.fail(400, "title is required");
                return;
            }
            store.set(boardId, id, "title", c.param("title"));
        }
        if (c.raw("sub_title") != null) {
            store.set(boardId, id, "sub_title", c.param("sub_title"));
        }
        if (c.raw("expiration_date") != null) {
            store.set(boardId, id, "expiration_date", c.number("expiration_date"));
        }
        if (c.raw("status") != null) {
            store.set(boardId, id, "status", c.number("status"));
        }
        Lists.publish(c.sdk(), boardId, id, "UPDATE");
        FlowHandler.baseObjectChanged(c, boardId, id);
        c.reply(new ResponseData().put("transaction_id", id));
    }

    // ---------------------------------------------------------------- service requests

    private void createServiceRequest(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        String name = c.param("name");
        if (name == null || name.trim().isEmpty()) {
            c.fail(400, "name is required");
            return;
        }
        Store store = c.store();
        String boardId = store.newId("board");
        Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", name);
        b.put("description", c.param("description") == null ? "" : c.param("description"));
        b.put("owner", c.userId());
        b.put("is_conversation", Boolean.FALSE);
        b.put("is_sr", c.bool("is_sr"));
        b.put("is_acd", c.bool("is_acd"));
        b.put("routing_channel", c.number("routing_channel"));
        b.put("acd_sr_status", 10L);
        ChatHandler.addMember(c.sdk(), boardId, c.userId(), 100);
        String userBoardId = HomeHandler.findUserBoard(store, c.userId(), boardId);
        for (String key : new String[]{"is_sr", "is_acd", "acd_sr_status", "routing_channel"}) {
            store.set(c.userId(), userBoardId, key, b.get(key));
        }
        ChatHandler.addFeed(c.sdk(), boardId, ChatHandler.FEED_CHAT_CREATED, ChatHandler.findMember(store, boardId, c.userId()), null);
        c.publish(Lists.topic(c.userId(), SR_BOARDS), new ResponseData().put(SR_BOARDS,
                java.util.Collections.singletonList(c.data(c.userId(), userBoardId).put("operation", "ADD"))));
        c.reply(new ResponseData().put("id", userBoardId).put("board_id", boardId));
    }

    /** RETRIEVE_LIST sr_boards: the user boards of the signed-in user's service requests. */
    private void serviceRequests(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return;
        }
        List<ResponseData> items = new ArrayList<>();
        for (String id : c.store().itemIds(c.userId())) {
            if ("user_board".equals(c.store().get(c.userId(), id, "kind")) && c.store().getBoolean(c.userId(), id, "is_sr")) {
                items.add(c.data(c.userId(), id));
            }
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(c.userId(), SR_BOARDS));
        }
        c.reply(new ResponseData().put(SR_BOARDS, items));
    }

    /**
     * RETRIEVE_LIST sr_channels (object = the org): the org's request types, answered before the request call
     * returns (SrListAdapter.setBinders sorts and reads them right after asking).
     */
    private void serviceRequestTypes(Call c) {
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(c.objectId(), "sr_channels"));
        }
        c.replyNow(new ResponseData().put("sr_channels", Lists.records(c.store(), c.objectId(), "sr_channels"))
                .put("data", Lists.ids(c.store(), c.objectId(), "sr_channels")));
    }

    private void updateServiceRequest(Call c) {
        String boardId = c.param("board_id");
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        if (!store.getBoolean(boardId, Store.SELF, "is_sr") && !store.getBoolean(boardId, Store.SELF, "is_acd")) {
            c.fail(404, "No such service request");
            return;
        }
        if (c.raw("name") != null) {
            String name = c.param("name");
            if (name.trim().isEmpty()) {
                c.fail(400, "name is required");
                return;
            }
            store.set(boardId, Store.SELF, "name", name);
        }
        if (c.raw("description") != null) {
            store.set(boardId, Store.SELF, "description", c.param("description"));
        }
        if (c.raw("status") != null) {
            store.set(boardId, Store.SELF, "acd_sr_status", c.number("status"));
            for (String memberId : Lists.ids(store, boardId, ChatHandler.USERS)) {
                String userId = store.getString(boardId, memberId, "user_id");
                String userBoardId = userId == null ? null : HomeHandler.findUserBoard(store, userId, boardId);
                if (userBoardId != null) {
                    store.set(userId, userBoardId, "acd_sr_status", c.number("status"));
                }
            }
        }
        c.changed(boardId, "BOARD_UPDATED");
        c.reply();
    }
}
