// Stand-in for the binder engine and its server: workflow templates, workflow conversations and
// their steps.
package app.sdk.handlers;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ResponseData;
import app.sdk.AreaHandler;
import app.sdk.Call;
import app.sdk.Dispatcher;
import app.sdk.Lists;
import app.sdk.Store;

/**
 * A workflow template is a board with "is_workflow_template" true, listed in list
 * "workflow_templates" of its owner (an org for org templates, a user for the user's own).
 * A board's workflows are items of list "workflows" (kind "workflow": "name", "status" 10 running /
 * 20 completed / 30 canceled); their steps items of list "workflow_steps" (kind "workflow_step":
 * "workflow" (workflow id), "name", "type", "status", "order_number", "base_object",
 * "assignees", "is_deleted").
 * <ul>
 * <li>LIST_WORKFLOW_TEMPLATES (owner = org) -> {workflow_templates: [template records]}; user
 * templates are answered by RETRIEVE_LIST property=workflow_templates (CommonHandler).</li>
 * <li>USE_WORKFLOW_TEMPLATE (template_board_id, name, welcome_msg, roles [{role_name, role_user}],
 * viewers) -> a new conversation with the template's workflows and steps -> {board_id}; 404 for an
 * unknown template.</li>
 * <li>UPDATE_WORKFLOW_STATUS (workflow_id, workflow_status), CANCEL_WORKFLOW (workflow_id),
 * ADD_WORKFLOW_STEP (workflow_id, type, name, order_number, base_object, tmp_board_id,
 * tmp_board_view_token; a to-do step's "todo" {name, note, assignee_user_id} makes that to-do in the board as its base
 * object) -> {step_id} (listed in the workflow's "steps",
 * "total_steps" counted), DELETE_WORKFLOW_STEP (step_id), BATCH_UPDATE_WORKFLOW_STEP (steps [{step_id, order_number}]); subscribers of the board
 * hear FLOW_UPDATED.</li>
 * <li>RETRIEVE_LIST property=steps (workflow_id) -> {steps}; subscribers hear added / deleted steps.</li>
 * <li>SUBSCRIBE_BOARD_FLOW (item = workflow or flow), GET_WORKFLOW_STEP_BY_BASE_OBJECT (base_object_id).</li>
 * <li>GET_FLOW_FROM_ITEMOBJECT (item_id) -> {flow_id}: the board's flow (feed item) on that object, an item of list
 * "flows" (kind "flow": "base_object", "base_object_type" 80 transaction / 50 signature / 40 to-do / 70 file /
 * 30 position comment (made with the comment, PagesHandler), "board_id"), made on first ask; 404 for an unknown object.</li>
 * </ul>
 */
public class FlowHandler implements AreaHandler {

    public static final String TEMPLATES = "workflow_templates";
    public static final String WORKFLOWS = "workflows";
    public static final String STEPS = "workflow_steps";

    @Override
    public void register(Dispatcher d) {
        d.on("LIST_WORKFLOW_TEMPLATES", this::listTemplates);
        d.on("USE_WORKFLOW_TEMPLATE", this::useTemplate);
        d.on("UPDATE_WORKFLOW_STATUS", this::updateStatus);
        d.on("CANCEL_WORKFLOW", this::cancel);
        d.on("ADD_WORKFLOW_STEP", this::addStep);
        d.on("DELETE_WORKFLOW_STEP", this::deleteStep);
        d.on("BATCH_UPDATE_WORKFLOW_STEP", this::batchUpdateSteps);
        d.on("SUBSCRIBE_BOARD_FLOW", this::subscribeFlow);
        d.on("GET_WORKFLOW_STEP_BY_BASE_OBJECT", this::stepByBaseObject);
        d.on("GET_FLOW_FROM_ITEMOBJECT", this::flowOfObject);
    }

    public static final String FLOWS = "flows";

    /** RETRIEVE_LIST property=steps (workflow_id): the workflow's steps; subscribers hear {steps: [step + operation]}. */
    static void workflowSteps(Call c) {
        String flowId = checkFlow(c);
        if (flowId == null) {
            return;
        }
        List<ResponseData> steps = new java.util.ArrayList<>();
        List<String> ids = c.store().getList(c.objectId(), flowId, "steps");
        for (String stepId : ids == null ? new java.util.ArrayList<String>() : ids) {
            if (c.data(c.objectId(), stepId) != null) {
                steps.add(c.data(c.objectId(), stepId));
            }
        }
        if (c.request().isSubscribe()) {
            c.subscribe(stepsTopic(c.objectId(), flowId));
        }
        c.reply(new ResponseData().put("steps", steps));
    }

    private static String stepsTopic(String boardId, String flowId) {
        return "workflow_steps:" + boardId + ":" + flowId;
    }

    private static void stepChanged(Call c, String boardId, String flowId, String stepId, String operation) {
        ResponseData step = c.data(boardId, stepId);
        c.publish(stepsTopic(boardId, flowId), new ResponseData().put("steps", java.util.Collections.singletonList(
                (step == null ? new ResponseData().put("id", stepId) : step).put("operation", operation))));
    }

    /** The steps whose base object this is hear that it changed (an edited step's new title shows in the flow). */
    static void baseObjectChanged(Call c, String boardId, String objectId) {
        for (String stepId : Lists.ids(c.store(), boardId, STEPS)) {
            String flowId = c.store().getString(boardId, stepId, "workflow");
            if (objectId.equals(c.store().get(boardId, stepId, "base_object")) && flowId != null) {
                Lists.publish(c.sdk(), boardId, stepId, "UPDATE");
                stepChanged(c, boardId, flowId, stepId, "UPDATE");
            }
        }
    }

    /** GET_FLOW_FROM_ITEMOBJECT (item_id) -> {flow_id} of the flow on that object (made on first ask). */
    private void flowOfObject(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        String itemId = c.param("item_id");
        Object kind = itemId == null ? null : store.get(boardId, itemId, "kind");
        long type = "transaction".equals(kind) ? 80 : "signature".equals(kind) ? 50 : "todo".equals(kind) ? 40
                : "file".equals(kind) ? 70 : "position_comment".equals(kind) ? 30 : 0;
        if (type == 0) {
            c.fail(404, "No such object");
            return;
        }
        for (String flowId : Lists.ids(store, boardId, FLOWS)) {
            if (itemId.equals(store.get(boardId, flowId, "base_object"))) {
                c.reply(new ResponseData().put("flow_id", flowId));
                return;
            }
        }
        String flowId = store.newId("flow");
        Map<String, Object> f = Lists.add(c.sdk(), boardId, FLOWS, flowId, "flow");
        f.put("base_object", itemId);
        f.put("base_object_type", type);
        f.put("board_id", boardId);
        c.reply(new ResponseData().put("flow_id", flowId));
    }

    /** SUBSCRIBE_BOARD_FLOW (item = workflow or flow): its record; later FLOW_UPDATED events of the board. */
    private void subscribeFlow(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String flowId = c.itemId();
        Object kind = flowId == null ? null : c.store().get(boardId, flowId, "kind");
        if (!"workflow".equals(kind) && !"flow".equals(kind)) {
            c.fail(404, "No such workflow");
            return;
        }
        if (c.request().isSubscribe()) {
            c.subscribe(app.sdk.BinderSdkImpl.objectTopic(boardId));
        }
        c.reply(c.data(boardId, flowId));
    }

    /** GET_WORKFLOW_STEP_BY_BASE_OBJECT (base_object_id) -> {workflow_id, step_id} of the step built on it, or {}. */
    private void stepByBaseObject(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String baseId = c.param("base_object_id");
        ResponseData answer = new ResponseData();
        for (String stepId : Lists.ids(c.store(), boardId, STEPS)) {
            if (baseId != null && baseId.equals(c.store().get(boardId, stepId, "base_object"))) {
                answer.put("workflow_id", c.store().getString(boardId, stepId, "workflow")).put("step_id", stepId);
                break;
            }
        }
        // BinderTransaction.getWorkflowStep reads the answer right after sending
        c.replyNow(answer);
    }

    private static boolean signedIn(Call c) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return false;
        }
        return true;
    }

    private static boolean checkMember(Call c, String boardId) {
        if (!signedIn(c)) {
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

    private void listTemplates(Call c) {
        if (!signedIn(c)) {
            return;
        }
        String owner = c.objectId();
        c.reply(new ResponseData().put(TEMPLATES, Lists.records(c.store(), owner, TEMPLATES)));
    }

    /** The board id a template entry stands for (its "board_id", else the entry id itself). */
    private static String templateBoard(Store store, String owner, String entryId) {
        String boardId = store.getString(owner, entryId, "board_id");
        return boardId != null ? boardId : entryId;
    }

    private void useTemplate(Call c) {
        if (!signedIn(c)) {
            return;
        }
        Store store = c.store();
        String templateId = c.param("template_board_id");
        String template = null;
        if (templateId != null) {
            String orgId = store.getString(c.userId(), Store.SELF, "org_id");
            for (String owner : new String[]{c.userId(), orgId}) {
                if (owner != null && TEMPLATES.equals(store.get(owner, templateId, "list"))) {
                    template = templateBoard(store, owner, templateId);
                }
            }
            if (template == null && store.getBoolean(templateId, Store.SELF, "is_workflow_template")) {
                template = templateId;
            }
            if (template == null) {
                c.fail(404, "No such template");
                return;
            }
        }
        String name = c.param("name");
        if (name == null && template != null) {
            name = store.getString(template, Store.SELF, "name");
        }
        String boardId = store.newId("board");
        Map<String, Object> b = store.create(boardId, Store.SELF, "board");
        b.put("name", name == null ? "" : name);
        b.put("owner", c.userId());
        b.put("is_conversation", Boolean.FALSE);
        b.put("is_workflow", Boolean.TRUE);
        if (template != null) {
            b.put("template_board_id", template);
        }
        ChatHandler.addMember(c.sdk(), boardId, c.userId(), 100);
        // the client reads "owner" as the owner's member record (Binder.getOwner)
        b.put("owner", ChatHandler.findMember(store, boardId, c.userId()));
        ChatHandler.addFeed(c.sdk(), boardId, ChatHandler.FEED_CHAT_CREATED, ChatHandler.findMember(store, boardId, c.userId()), null);
        Object roles = c.raw("roles");
        if (roles != null) {
            try {
                JSONArray array = roles instanceof JSONArray ? (JSONArray) roles : new JSONArray(String.valueOf(roles));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject role = array.getJSONObject(i);
                    String user = role.optString("role_user");
                    if (!"user".equals(store.get(user, Store.SELF, "kind"))) {
                        c.fail(404, "No such user " + user);
                        return;
                    }
                    ChatHandler.addMember(c.sdk(), boardId, user, 200);
                    store.set(boardId, ChatHandler.findMember(store, boardId, user), "role_name", role.optString("role_name"));
                }
            } catch (JSONException e) {
                c.fail(400, "bad roles");
                return;
            }
        }
        for (String viewer : c.list("viewers")) {
            if ("user".equals(store.get(viewer, Store.SELF, "kind"))) {
                ChatHandler.addMember(c.sdk(), boardId, viewer, 300);
            }
        }
        String welcome = c.param("welcome_msg");
        if (welcome != null && !welcome.isEmpty()) {
            store.set(boardId, Store.SELF, "welcome_msg", welcome);
        }
        if (template != null) {
            copyWorkflows(c, template, boardId);
        }
        c.reply(new ResponseData().put("board_id", boardId));
    }

    private static void copyWorkflows(Call c, String from, String to) {
        Store store = c.store();
        for (String flowId : Lists.ids(store, from, WORKFLOWS)) {
            String newFlow = store.newId("workflow");
            Map<String, Object> f = Lists.add(c.sdk(), to, WORKFLOWS, newFlow, "workflow");
            f.put("name", store.getString(from, flowId, "name"));
            f.put("status", 10L);
            f.put("welcome_msg", store.getString(from, flowId, "welcome_msg"));
            List<String> stepIds = new java.util.ArrayList<>();
            f.put("steps", stepIds);
            for (String stepId : Lists.ids(store, from, STEPS)) {
                if (!flowId.equals(store.get(from, stepId, "workflow"))) {
                    continue;
                }
                String newStep = store.newId("wfstep");
                Map<String, Object> s = Lists.add(c.sdk(), to, STEPS, newStep, "workflow_step");
                for (String key : new String[]{"name", "type", "order_number", "assignees"}) {
                    Object v = store.get(from, stepId, key);
                    if (v != null) {
                        s.put(key, v);
                    }
                }
                s.put("workflow", newFlow);
                s.put("status", 0L);
                stepIds.add(newStep);
            }
            f.put("total_steps", (long) stepIds.size());
        }
    }

    private static String checkFlow(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return null;
        }
        String flowId = c.param("workflow_id");
        if (flowId == null || !"workflow".equals(c.store().get(boardId, flowId, "kind"))) {
            c.fail(404, "No such workflow");
            return null;
        }
        return flowId;
    }

    private static void flowChanged(Call c, String boardId, String flowId) {
        Lists.publish(c.sdk(), boardId, flowId, "UPDATE");
        c.changed(boardId, "FLOW_UPDATED");
    }

    private void updateStatus(Call c) {
        String flowId = checkFlow(c);
        if (flowId == null) {
            return;
        }
        c.store().set(c.objectId(), flowId, "status", c.number("workflow_status"));
        flowChanged(c, c.objectId(), flowId);
        c.reply();
    }

    private void cancel(Call c) {
        String flowId = checkFlow(c);
        if (flowId == null) {
            return;
        }
        c.store().set(c.objectId(), flowId, "status", 30L);
        flowChanged(c, c.objectId(), flowId);
        c.reply();
    }

    private void addStep(Call c) {
        String flowId = checkFlow(c);
        if (flowId == null) {
            return;
        }
        Store store = c.store();
        String stepId = store.newId("wfstep");
        Map<String, Object> s = Lists.add(c.sdk(), c.objectId(), STEPS, stepId, "workflow_step");
        s.put("workflow", flowId);
        s.put("type", c.number("type"));
        s.put("status", 0L);
        if (c.param("name") != null) {
            s.put("name", c.param("name"));
        }
        if (c.raw("order_number") != null) {
            s.put("order_number", c.param("order_number"));
        }
        if (c.param("base_object") != null) {
            s.put("base_object", c.param("base_object"));
        }
        if (c.param("todo") != null && c.param("base_object") == null) {
            // a to-do step: the to-do drafted in the temporary board is made in the flow's board
            try {
                JSONObject todo = new JSONObject(c.param("todo"));
                String todoId = ActionsHandler.addTodo(c.sdk(), c.objectId(), c.userId(), todo.optString("name"),
                        todo.has("note") ? todo.optString("note") : null);
                String assignee = todo.optString("assignee_user_id");
                if (!assignee.isEmpty() && ChatHandler.findMember(store, c.objectId(), assignee) != null) {
                    store.set(c.objectId(), todoId, "assignee_user_id", assignee);
                    store.set(c.objectId(), todoId, "assignee", ChatHandler.findMember(store, c.objectId(), assignee));
                }
                s.put("base_object", todoId);
            } catch (JSONException e) {
                c.fail(400, "bad todo");
                return;
            }
        }
        if (c.param("transaction") != null && s.get("base_object") == null) {
            // an approval, acknowledgement or file request step: the transaction drafted in the temporary board is made in the flow's board
            try {
                JSONObject txn = new JSONObject(c.param("transaction"));
                String txnId = store.newId("transaction");
                Map<String, Object> t = Lists.add(c.sdk(), c.objectId(), ActionsHandler.TRANSACTIONS, txnId, "transaction");
                long stepType = c.number("type");
                t.put("type", stepType == 40 ? 10L : stepType == 41 ? 20L : 30L);
                t.put("title", txn.optString("title", c.param("name") == null ? "" : c.param("name")));
                t.put("sub_title", txn.optString("sub_title"));
                t.put("expiration_date", txn.optLong("expiration_date"));
                t.put("status", 10L);
                t.put("creator", ChatHandler.findMember(store, c.objectId(), c.userId()));
                org.json.JSONArray steps = txn.optJSONArray("steps");
                for (int i = 0; steps != null && i < steps.length(); i++) {
                    JSONObject o = steps.getJSONObject(i);
                    String assignee = o.optString("assignee_user_id");
                    String txnStep = ActionsHandler.addStep(c, c.objectId(), txnId, assignee.isEmpty() ? null : assignee, 0, i + 1);
                    if (o.opt("actions") != null) {
                        store.set(c.objectId(), txnStep, "actions", String.valueOf(o.get("actions")));
                    }
                }
                Lists.publish(c.sdk(), c.objectId(), txnId, "ADD");
                s.put("base_object", txnId);
            } catch (JSONException e) {
                c.fail(400, "bad transaction");
                return;
            }
        }
        for (String key : new String[]{"tmp_board_id", "tmp_board_view_token"}) {
            if (c.param(key) != null) {
                s.put(key, c.param(key));
            }
        }
        if (!c.list("assignees").isEmpty()) {
            s.put("assignees", c.list("assignees"));
        }
        store.addToList(c.objectId(), flowId, "steps", stepId);
        store.set(c.objectId(), flowId, "total_steps", (long) store.getList(c.objectId(), flowId, "steps").size());
        Lists.publish(c.sdk(), c.objectId(), stepId, "ADD");
        stepChanged(c, c.objectId(), flowId, stepId, "ADD");
        flowChanged(c, c.objectId(), flowId);
        c.reply(new ResponseData().put("step_id", stepId));
    }

    private void deleteStep(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String stepId = c.param("step_id") != null ? c.param("step_id") : c.itemId();
        if (stepId == null || !"workflow_step".equals(c.store().get(boardId, stepId, "kind"))) {
            c.fail(404, "No such step");
            return;
        }
        String flowId = c.store().getString(boardId, stepId, "workflow");
        if (flowId != null) {
            stepChanged(c, boardId, flowId, stepId, "DELETE");
        }
        Lists.remove(c.sdk(), boardId, stepId);
        if (flowId != null) {
            c.store().removeFromList(boardId, flowId, "steps", stepId);
            c.store().set(boardId, flowId, "total_steps", (long) c.store().getList(boardId, flowId, "steps").size());
        }
        c.changed(boardId, "FLOW_UPDATED");
        if (flowId != null) {
            Lists.publish(c.sdk(), boardId, flowId, "UPDATE");
        }
        c.reply();
    }

    private void batchUpdateSteps(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Object steps = c.raw("steps");
        try {
            JSONArray array = steps instanceof JSONArray ? (JSONArray) steps : new JSONArray(String.valueOf(steps));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String stepId = o.optString("step_id");
                if (!"workflow_step".equals(c.store().get(boardId, stepId, "kind"))) {
                    c.fail(404, "No such step " + stepId);
                    return;
                }
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String stepId = o.optString("step_id");
                c.store().set(boardId, stepId, "order_number", o.optString("order_number"));
                Lists.publish(c.sdk(), boardId, stepId, "UPDATE");
            }
        } catch (JSONException e) {
            c.fail(400, "bad steps");
            return;
        }
        c.changed(boardId, "FLOW_UPDATED");
        c.reply();
    }
}
