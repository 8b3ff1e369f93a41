// Stand-in for the binder engine and its server: what is on a page of a file (annotation elements,
// position comments) and who may edit it.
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
 * Pages are board items of kind "page" (see {@link FilesHandler}); the request's item id names the
 * page. Board items of a page:
 * <ul>
 * <li>list "elements" (kind "element"): "page", "svg_tag", "svg_tag_type" (= the request's type),
 * "creator" (member id), "resource_path" (first of resource_paths);</li>
 * <li>list "page_position_comments" (kind "position_comment"): "page", "text", "x", "y",
 * "position_comment_index", "creator" / "actor", "mentioned_user_ids", "path" (voice), "is_modified",
 * "flow" (the comment's thread);</li>
 * <li>list "flows" (kind "flow"): the thread of a position comment: "base_object" (comment id),
 * "base_object_type" 30, "board_id"; SUBSCRIBE_BOARD_FLOW (FlowHandler) answers it;</li>
 * <li>list "page_comment_replies" (kind "page_comment"): a reply ("original_comment" given to
 * CREATE_PAGE_COMMENT): "page", "text", "actor", "original_comment", "mentioned_user_ids";</li>
 * <li>list "activities" (kind "feed"): what happened in a thread: "flow", "type" 260 (page comment),
 * "page_comment" (reply id), "actor"; RETRIEVE_LIST activities answers those of the flow given as
 * item id.</li>
 * </ul>
 * The page record keeps "editor" (member id holding the editor lock), "editor_type" (who may edit),
 * "elements_count", "position_comments_count", "name", "rotate".
 * RETRIEVE_LIST elements / page_position_comments answer the items of the page given as item id.
 * SUBSCRIBE_BOARD_PAGE: later page events (PAGE_UPDATED, PAGE_VECTOR_UPDATED, PAGE_DELETED) reach
 * the subscriber. CREATE_PAGE_ELEMENT / UPDATE_PAGE_ELEMENT -> {"item_id"}, DELETE_PAGE_ELEMENT
 * (elements), UPDATE_PAGE_VECTOR (svg_tag / vector), CREATE_PAGE_COMMENT / UPLOAD_PAGE_COMMENT ->
 * {"comment_id", "item_id"}, UPDATE_PAGE_COMMENT, DELETE_PAGE_COMMENT (comment_id),
 * REQUEST_PAGE_EDITOR_LOCK (409 when another member holds it), REMOVE_PAGE_EDITOR_LOCK,
 * UPDATE_PAGE_EDITOR_TYPE (editor_type), UPDATE_PAGE (new_name, rotate).
 */
public class PagesHandler implements AreaHandler {

    public static final String ELEMENTS = "elements";
    public static final String COMMENTS = "page_position_comments";
    public static final String FLOWS = "flows";
    public static final String REPLIES = "page_comment_replies";
    public static final String ACTIVITIES = "activities";

    @Override
    public void register(Dispatcher d) {
        d.onList(ELEMENTS, c -> retrieveOfPage(c, ELEMENTS));
        d.onList(COMMENTS, c -> retrieveOfPage(c, COMMENTS));
        d.onList(ACTIVITIES, this::retrieveActivities);
        d.on("SUBSCRIBE_BOARD_PAGE", this::subscribePage);
        d.on("CREATE_PAGE_ELEMENT", this::createElement);
        d.on("UPDATE_PAGE_ELEMENT", this::updateElement);
        d.on("DELETE_PAGE_ELEMENT", this::deleteElements);
        d.on("UPDATE_PAGE_VECTOR", this::updateVector);
        d.on("CREATE_PAGE_COMMENT", this::createComment);
        d.on("UPLOAD_PAGE_COMMENT", this::createComment);
        d.on("UPDATE_PAGE_COMMENT", this::updateComment);
        d.on("DELETE_PAGE_COMMENT", this::deleteComment);
        d.on("REQUEST_PAGE_EDITOR_LOCK", this::requestEditorLock);
        d.on("REMOVE_PAGE_EDITOR_LOCK", this::removeEditorLock);
        d.on("UPDATE_PAGE_EDITOR_TYPE", this::updateEditorType);
        d.on("UPDATE_PAGE", this::updatePage);
    }

    static String pageTopic(String boardId, String pageId) {
        return "page:" + boardId + ":" + pageId;
    }

    /** Answers 401 / 404 / 403 and returns null unless the page exists and the signed-in user is a member; else the member id. */
    private static String checkPage(Call c, String boardId, String pageId) {
        if (c.userId() == null) {
            c.fail(401, "Not signed in");
            return null;
        }
        if (pageId == null || !"page".equals(c.store().get(boardId, pageId, "kind"))) {
            c.fail(404, "No such page");
            return null;
        }
        String member = ChatHandler.findMember(c.store(), boardId, c.userId());
        if (member == null) {
            c.fail(403, "Not a member of the conversation");
        }
        return member;
    }

    /** Tells the page's subscribers and the lists' subscribers that the page changed. */
    private static void pageChanged(BinderSdkImpl sdk, String boardId, String pageId, String event) {
        sdk.publish(pageTopic(boardId, pageId), BinderSdkImpl.event(event));
        Lists.publish(sdk, boardId, pageId, "UPDATE");
    }

    private static List<String> ofPage(Store store, String boardId, String list, String pageId) {
        List<String> out = new ArrayList<>();
        for (String id : Lists.ids(store, boardId, list)) {
            if (pageId.equals(store.get(boardId, id, "page"))) {
                out.add(id);
            }
        }
        return out;
    }

    private void retrieveOfPage(Call c, String list) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        if (checkPage(c, boardId, pageId) == null) {
            return;
        }
        List<String> ids = ofPage(c.store(), boardId, list, pageId);
        List<ResponseData> records = new ArrayList<>();
        for (String id : ids) {
            records.add(c.data(boardId, id));
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, list));
        }
        c.reply(new ResponseData().put(list, records).put("data", ids));
    }

    private void subscribePage(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        if (checkPage(c, boardId, pageId) == null) {
            return;
        }
        c.subscribe(pageTopic(boardId, pageId));
        c.reply(c.data(boardId, pageId));
    }

    // ---------------------------------------------------------------- elements

    private void createElement(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        String member = checkPage(c, boardId, pageId);
        if (member == null) {
            return;
        }
        String svg = c.param("svg_tag");
        if (svg == null || svg.isEmpty()) {
            c.fail(400, "svg_tag is required");
            return;
        }
        if (!mayEdit(c, boardId, pageId, member)) {
            return;
        }
        String id = c.store().newId("element");
        Map<String, Object> e = Lists.add(c.sdk(), boardId, ELEMENTS, id, "element");
        e.put("page", pageId);
        e.put("svg_tag", svg);
        e.put("svg_tag_type", c.number("type"));
        e.put("creator", member);
        List<String> paths = c.list("resource_paths");
        if (!paths.isEmpty()) {
            e.put("resource_path", paths.get(0));
        }
        Lists.publish(c.sdk(), boardId, id, "ADD");
        c.store().set(boardId, pageId, "elements_count", (long) ofPage(c.store(), boardId, ELEMENTS, pageId).size());
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply(new ResponseData().put("item_id", id));
    }

    private void updateElement(Call c) {
        String boardId = c.objectId();
        String elementId = c.request().getTargetId();
        if (elementId == null || !"element".equals(c.store().get(boardId, elementId, "kind"))) {
            c.fail(404, "No such element");
            return;
        }
        String pageId = c.store().getString(boardId, elementId, "page");
        String member = checkPage(c, boardId, pageId);
        if (member == null || !mayEdit(c, boardId, pageId, member)) {
            return;
        }
        String svg = c.param("svg_tag");
        if (svg != null && !svg.isEmpty()) {
            c.store().set(boardId, elementId, "svg_tag", svg);
        }
        Lists.publish(c.sdk(), boardId, elementId, "UPDATE");
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply(new ResponseData().put("item_id", elementId));
    }

    private void deleteElements(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        String member = checkPage(c, boardId, pageId);
        if (member == null || !mayEdit(c, boardId, pageId, member)) {
            return;
        }
        List<String> ids = c.list("elements");
        for (String id : ids) {
            if (!"element".equals(c.store().get(boardId, id, "kind"))) {
                c.fail(404, "No such element: " + id);
                return;
            }
        }
        for (String id : ids) {
            Lists.remove(c.sdk(), boardId, id);
        }
        c.store().set(boardId, pageId, "elements_count", (long) ofPage(c.store(), boardId, ELEMENTS, pageId).size());
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply();
    }

    private void updateVector(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        String member = checkPage(c, boardId, pageId);
        if (member == null || !mayEdit(c, boardId, pageId, member)) {
            return;
        }
        for (String key : new String[]{"vector", "svg_tag", "vector_path"}) {
            if (c.raw(key) != null) {
                c.store().set(boardId, pageId, key.equals("svg_tag") ? "vector" : key, c.param(key));
            }
        }
        pageChanged(c.sdk(), boardId, pageId, "PAGE_VECTOR_UPDATED");
        c.reply();
    }

    // ---------------------------------------------------------------- comments

    private void createComment(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        String member = checkPage(c, boardId, pageId);
        if (member == null) {
            return;
        }
        String text = c.param("text");
        String path = c.param("path");
        if ((text == null || text.trim().isEmpty()) && (path == null || path.isEmpty())) {
            c.fail(400, "The comment is empty");
            return;
        }
        if (c.param("original_comment") != null) {
            createReply(c, boardId, pageId, member, c.param("original_comment"));
            return;
        }
        String id = c.store().newId("pcomment");
        Map<String, Object> r = Lists.add(c.sdk(), boardId, COMMENTS, id, "position_comment");
        r.put("page", pageId);
        r.put("creator", member);
        r.put("actor", member);
        String flowId = c.store().newId("flow");
        Map<String, Object> flow = Lists.add(c.sdk(), boardId, FLOWS, flowId, "flow");
        flow.put("base_object", id);
        flow.put("base_object_type", 30L);
        flow.put("board_id", boardId);
        r.put("flow", flowId);
        if (text != null) {
            r.put("text", text);
        }
        if (path != null) {
            r.put("path", path);
            r.put("duration", c.number("duration"));
        }
        r.put("x", c.number("index_x"));
        r.put("y", c.number("index_y"));
        r.put("mentioned_user_ids", c.list("mentioned_user_ids"));
        long count = ofPage(c.store(), boardId, COMMENTS, pageId).size();
        r.put("position_comment_index", count);
        Lists.publish(c.sdk(), boardId, id, "ADD");
        c.store().set(boardId, pageId, "position_comments_count", count);
        c.store().set(boardId, pageId, "comments_count", count);
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply(new ResponseData().put("comment_id", id).put("item_id", id));
    }

    /** A position comment of seed.json (Seed: a file's "position_comments"), kept as CREATE_PAGE_COMMENT keeps one. */
    public static void seedComment(Store store, String boardId, String pageId, String member, String text, long x, long y) {
        String id = store.newId("pcomment");
        Map<String, Object> r = store.create(boardId, id, "position_comment");
        r.put("list", COMMENTS);
        r.put("page", pageId);
        r.put("creator", member);
        r.put("actor", member);
        String flowId = store.newId("flow");
        Map<String, Object> flow = store.create(boardId, flowId, "flow");
        flow.put("list", FLOWS);
        flow.put("base_object", id);
        flow.put("base_object_type", 30L);
        flow.put("board_id", boardId);
        r.put("flow", flowId);
        r.put("text", text);
        r.put("x", x);
        r.put("y", y);
        r.put("mentioned_user_ids", new ArrayList<String>());
        long count = ofPage(store, boardId, COMMENTS, pageId).size();
        r.put("position_comment_index", count);
        store.set(boardId, pageId, "position_comments_count", count);
        store.set(boardId, pageId, "comments_count", count);
    }

    /** A reply to a position comment: kept in the comment's thread (flow) as an activity. */
    private void createReply(Call c, String boardId, String pageId, String member, String originalId) {
        String flowId = c.store().getString(boardId, originalId, "flow");
        if (flowId == null) {
            c.fail(404, "No such comment");
            return;
        }
        String id = c.store().newId("pcomment");
        Map<String, Object> r = Lists.add(c.sdk(), boardId, REPLIES, id, "page_comment");
        r.put("page", pageId);
        r.put("actor", member);
        r.put("original_comment", originalId);
        if (c.param("text") != null) {
            r.put("text", c.param("text"));
        }
        if (c.param("path") != null) {
            r.put("path", c.param("path"));
            r.put("duration", c.number("duration"));
        }
        r.put("mentioned_user_ids", c.list("mentioned_user_ids"));
        String feedId = c.store().newId("feed");
        Map<String, Object> f = Lists.add(c.sdk(), boardId, ACTIVITIES, feedId, "feed");
        f.put("flow", flowId);
        f.put("type", 260L);
        f.put("page_comment", id);
        f.put("actor", member);
        f.put("has_actor", Boolean.TRUE);
        f.put("timestamp", f.get("created_time"));
        Lists.publish(c.sdk(), boardId, feedId, "ADD");
        c.reply(new ResponseData().put("comment_id", id).put("item_id", id));
    }

    /** RETRIEVE_LIST activities (item = a flow): the activities of that thread. */
    private void retrieveActivities(Call c) {
        String boardId = c.objectId();
        String flowId = c.itemId();
        if (flowId == null || !"flow".equals(c.store().get(boardId, flowId, "kind"))) {
            c.fail(404, "No such flow");
            return;
        }
        if (ChatHandler.findMember(c.store(), boardId, c.userId()) == null) {
            c.fail(403, "Not a member of the conversation");
            return;
        }
        List<ResponseData> records = new ArrayList<>();
        for (String id : Lists.ids(c.store(), boardId, ACTIVITIES)) {
            if (flowId.equals(c.store().get(boardId, id, "flow"))) {
                records.add(c.data(boardId, id));
            }
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, ACTIVITIES));
        }
        c.reply(new ResponseData().put(ACTIVITIES, records));
    }

    private void updateComment(Call c) {
        String boardId = c.objectId();
        String id = c.param("comment_id");
        if (id == null) {
            id = c.request().getTargetId();
        }
        if (id == null || !"position_comment".equals(c.store().get(boardId, id, "kind"))) {
            c.fail(404, "No such comment");
            return;
        }
        if (checkPage(c, boardId, c.store().getString(boardId, id, "page")) == null) {
            return;
        }
        if (c.raw("text") != null) {
            c.store().set(boardId, id, "text", c.param("text"));
        }
        if (c.raw("index_x") != null) {
            c.store().set(boardId, id, "x", c.number("index_x"));
        }
        if (c.raw("index_y") != null) {
            c.store().set(boardId, id, "y", c.number("index_y"));
        }
        if (c.raw("mentioned_user_ids") != null) {
            c.store().set(boardId, id, "mentioned_user_ids", c.list("mentioned_user_ids"));
        }
        c.store().set(boardId, id, "is_modified", c.bool("is_modified"));
        Lists.publish(c.sdk(), boardId, id, "UPDATE");
        c.reply();
    }

    private void deleteComment(Call c) {
        String boardId = c.objectId();
        String id = c.param("comment_id");
        if (id == null || !"position_comment".equals(c.store().get(boardId, id, "kind"))) {
            c.fail(404, "No such comment");
            return;
        }
        String pageId = c.store().getString(boardId, id, "page");
        if (checkPage(c, boardId, pageId) == null) {
            return;
        }
        Lists.remove(c.sdk(), boardId, id);
        long count = ofPage(c.store(), boardId, COMMENTS, pageId).size();
        c.store().set(boardId, pageId, "position_comments_count", count);
        c.store().set(boardId, pageId, "comments_count", count);
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply();
    }

    // ---------------------------------------------------------------- editing rights

    /** 403 and false when the page's editor lock is held by another member. */
    private static boolean mayEdit(Call c, String boardId, String pageId, String member) {
        String editor = c.store().getString(boardId, pageId, "editor");
        if (editor != null && !editor.isEmpty() && !editor.equals(member)) {
            c.fail(403, "Another member is editing the page");
            return false;
        }
        return true;
    }

    private void requestEditorLock(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        String member = checkPage(c, boardId, pageId);
        if (member == null) {
            return;
        }
        String editor = c.store().getString(boardId, pageId, "editor");
        if (editor != null && !editor.isEmpty() && !editor.equals(member)) {
            c.fail(409, "Another member is editing the page");
            return;
        }
        c.store().set(boardId, pageId, "editor", member);
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply();
    }

    private void removeEditorLock(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        String member = checkPage(c, boardId, pageId);
        if (member == null) {
            return;
        }
        if (member.equals(c.store().getString(boardId, pageId, "editor"))) {
            c.store().record(boardId, pageId).remove("editor");
            pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        }
        c.reply();
    }

    private void updateEditorType(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        if (checkPage(c, boardId, pageId) == null) {
            return;
        }
        if (c.raw("editor_type") == null) {
            c.fail(400, "editor_type is required");
            return;
        }
        c.store().set(boardId, pageId, "editor_type", c.number("editor_type"));
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply();
    }

    private void updatePage(Call c) {
        String boardId = c.objectId();
        String pageId = c.itemId();
        if (checkPage(c, boardId, pageId) == null) {
            return;
        }
        if (c.raw("new_name") != null) {
            c.store().set(boardId, pageId, "name", c.param("new_name"));
        }
        if (c.raw("rotate") != null) {
            c.store().set(boardId, pageId, "rotate", c.number("rotate"));
        }
        pageChanged(c.sdk(), boardId, pageId, "PAGE_UPDATED");
        c.reply();
    }
}
