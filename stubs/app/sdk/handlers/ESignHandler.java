// Stand-in for the binder engine and its server: e-sign files (signature requests), their signees
// and signature fields, and the user's saved signature and initials.
package app.sdk.handlers;

import java.util.ArrayList;
import java.util.Collection;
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
 * Items of a board (object = board id):
 * <ul>
 * <li>list "signatures" (kind "signature"): "name", "description", "due_date", "status" (10
 * preparing, 20 in progress, 30 finished, 40 declined), "sign_by_order", "is_template",
 * "creator" (member id), "original_file", "original_file_name"; its pages are items of list
 * "pages" whose "file" is the signature id (copies of the original file's pages);</li>
 * <li>list "signee" (kind "signee"): "signature", "user_id", "actor" (member id),
 * "order_number", "current_signature", "is_submitted", "submitted_elements_count",
 * "elements_count", "msg" (the decline reason), "view_time";</li>
 * <li>list "elements" (kind "signature_element"): "page", "signature", "svg_tag", "type",
 * "element_signature_signee" (signee id), "is_signed".</li>
 * </ul>
 * RETRIEVE_LIST signatures answers the board's e-sign files at once; signee answers the signees of the signature given as item id; elements the
 * fields of the page or of the signee given as item id. "my_signee" of a signature is the signed-in
 * user's signee.
 * Requests: CREATE_BOARD_SIGNATURE (original_file, new_file_name) -> {signature_id},
 * COPY_BOARD_SIGNATURE (signature_id, to_board_id, is_template) -> {signature_id}: a new e-sign file of
 * the board to_board_id (preparing) with copies of the pages, signees (with their roles) and fields,
 * INCREASE_CONTENT_LIBRARY_USED_COUNT (type, sequence): one more use ("used_count") of the library item,
 * UPDATE_BOARD_SIGNATURE, START_SIGNATURE, CREATE_PAGE_SIGNATURE_ELEMENT -> {element_id},
 * UPDATE/DELETE/ASSIGN/UNASSIGN_PAGE_SIGNATURE_ELEMENT, UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE,
 * BATCH_UPDATE_SIGNATURE_SIGNEES (ADD/UPDATE/DELETE), REORDER_SIGNATURE_SIGNEE,
 * UPDATE_SIGNATURE_SIGNEE, DELETE_SIGNATURE_SIGNEE, SUBMIT_SIGNEE_VIEW_TIME,
 * BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE, SUBMIT_SIGNED_SIGNATURE_ELEMENTS,
 * DECLINE_SIGNATURE_ELEMENTS, REOPEN_BOARD_SIGNATURE, RESET_SIGNATURE_STATUS,
 * DELETE_BOARD_SIGNATURE, UPDATE_ME_UPDATE_SIGNATURE / _INITIALS, UPDATE_ME_CLEAR_SIGNATURE /
 * _INITIALS. Subscribers of the board's "signatures" list hear each change of a signature; sending,
 * signing and declining also post a feed of type 1200 ("feed_signature_file", "feed_signature_signee": copies
 * of the signature and the signee as they are at that event).
 */
public class ESignHandler implements AreaHandler {

    public static final String SIGNATURES = "signatures";
    public static final String SIGNEES = "signee";
    public static final String ELEMENTS = "elements";

    public static final long PREPARING = 10;
    public static final long IN_PROGRESS = 20;
    public static final long FINISHED = 30;
    public static final long DECLINED = 40;

    public static final long FEED_ESIGN = 1200;

    @Override
    public void register(Dispatcher d) {
        d.onList(SIGNATURES, this::listSignatures);
        d.onList(SIGNEES, this::listSignees);
        d.onList(ELEMENTS, this::listElements);
        d.on("CREATE_BOARD_SIGNATURE", this::createSignature);
        d.on("COPY_BOARD_SIGNATURE", this::copySignature);
        d.on("INCREASE_CONTENT_LIBRARY_USED_COUNT", this::countUse);
        d.on("UPDATE_BOARD_SIGNATURE", this::updateSignature);
        d.on("START_SIGNATURE", this::start);
        d.on("CREATE_PAGE_SIGNATURE_ELEMENT", this::createElement);
        d.on("UPDATE_PAGE_SIGNATURE_ELEMENT", this::updateElement);
        d.on("DELETE_PAGE_SIGNATURE_ELEMENT", this::deleteElement);
        d.on("ASSIGN_PAGE_SIGNATURE_ELEMENT", c -> assignElement(c, c.param("signee_id")));
        d.on("UNASSIGN_PAGE_SIGNATURE_ELEMENT", c -> assignElement(c, null));
        d.on("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE", this::uploadElementResource);
        d.on("BATCH_UPDATE_SIGNATURE_SIGNEES", this::batchSignees);
        d.on("REORDER_SIGNATURE_SIGNEE", this::reorderSignees);
        d.on("UPDATE_SIGNATURE_SIGNEE", this::updateSignees);
        d.on("DELETE_SIGNATURE_SIGNEE", this::deleteSignee);
        d.on("SUBMIT_SIGNEE_VIEW_TIME", this::viewTime);
        d.on("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE", this::uploadSigneeSignature);
        d.on("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", this::submit);
        d.on("DECLINE_SIGNATURE_ELEMENTS", this::decline);
        d.on("REOPEN_BOARD_SIGNATURE", c -> reset(c, true));
        d.on("RESET_SIGNATURE_STATUS", c -> reset(c, false));
        d.on("DELETE_BOARD_SIGNATURE", this::deleteSignature);
        d.on("UPDATE_ME_UPDATE_SIGNATURE", c -> updateMe(c, "signature", false));
        d.on("UPDATE_ME_UPDATE_INITIALS", c -> updateMe(c, "initials", false));
        d.on("UPDATE_ME_CLEAR_SIGNATURE", c -> updateMe(c, "signature", true));
        d.on("UPDATE_ME_CLEAR_INITIALS", c -> updateMe(c, "initials", true));
        // A signee's e-sign file, for signees stored with "signature" only (the seed's).
        d.property("current_signature", (sdk, objectId, id) -> "signee".equals(sdk.store().get(objectId, id, "kind"))
                && sdk.store().get(objectId, id, "current_signature") == null
                ? sdk.store().get(objectId, id, "signature") : Dispatcher.NOT_HANDLED);
        // The signed-in user's signee of a signature.
        d.property("my_signee", (sdk, objectId, id) -> {
            if (!"signature".equals(sdk.store().get(objectId, id, "kind"))) {
                return Dispatcher.NOT_HANDLED;
            }
            String me = sdk.getUserId();
            for (String s : signees(sdk.store(), objectId, id)) {
                if (me != null && me.equals(sdk.store().get(objectId, s, "user_id"))) {
                    return s;
                }
            }
            return "";
        });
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

    /** The signature named by the request's item id (or "signature_id"), or null after a 404. */
    private static String signature(Call c, String boardId) {
        String id = c.itemId();
        if (id == null || id.isEmpty()) {
            id = c.param("signature_id");
        }
        if (id == null || !"signature".equals(c.store().get(boardId, id, "kind"))) {
            c.fail(404, "No such e-sign file");
            return null;
        }
        return id;
    }

    private static boolean isKind(Store store, String boardId, String id, String kind) {
        return id != null && kind.equals(store.get(boardId, id, "kind"));
    }

    // ---------------------------------------------------------------- lists

    /** The signees of a signature (or of a feed's copy of one), in signing order. */
    static List<String> signees(Store store, String boardId, String signatureId) {
        List<String> out = new ArrayList<>();
        for (String id : store.itemIds(boardId, "signee")) {
            if (signatureId.equals(store.get(boardId, id, "signature"))) {
                out.add(id);
            }
        }
        out.sort((a, b) -> Double.compare(order(store, boardId, a), order(store, boardId, b)));
        return out;
    }

    /** A signee's order number ("order_number" is text, as the client reads it). */
    private static double order(Store store, String boardId, String signeeId) {
        try {
            return Double.parseDouble(String.valueOf(store.get(boardId, signeeId, "order_number")));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The fields of a page, of a signee or of a signature. */
    static List<String> elements(Store store, String boardId, String ownerId) {
        List<String> out = new ArrayList<>();
        for (String id : Lists.ids(store, boardId, ELEMENTS)) {
            if (ownerId.equals(store.get(boardId, id, "page"))
                    || ownerId.equals(store.get(boardId, id, "element_signature_signee"))
                    || ownerId.equals(store.get(boardId, id, "signature"))) {
                out.add(id);
            }
        }
        return out;
    }

    private void answerList(Call c, String list, List<String> ids) {
        String boardId = c.objectId();
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, list));
        }
        List<ResponseData> records = new ArrayList<>();
        for (String id : ids) {
            records.add(c.data(boardId, id));
        }
        // At once: SignatureFile.getSignees and the element getters read the list right after sending.
        c.replyNow(new ResponseData().put(list, records).put("data", ids));
    }

    /** The board's e-sign files, answered before the request call returns: the files screen's folder
     *  manager reads its caches right after (as FilesHandler answers files and folders). */
    private void listSignatures(Call c) {
        String boardId = c.objectId();
        List<String> ids = Lists.ids(c.store(), boardId, SIGNATURES);
        List<ResponseData> records = new ArrayList<>();
        for (String id : ids) {
            records.add(c.data(boardId, id));
        }
        if (c.request().isSubscribe()) {
            c.subscribe(Lists.topic(boardId, SIGNATURES));
        }
        c.replyNow(new ResponseData().put(SIGNATURES, records).put("data", ids));
    }

    private void listSignees(Call c) {
        String item = c.itemId();
        answerList(c, SIGNEES, item == null || item.isEmpty()
                ? Lists.ids(c.store(), c.objectId(), SIGNEES) : signees(c.store(), c.objectId(), item));
    }

    private void listElements(Call c) {
        String item = c.itemId();
        answerList(c, ELEMENTS, item == null || item.isEmpty()
                ? Lists.ids(c.store(), c.objectId(), ELEMENTS) : elements(c.store(), c.objectId(), item));
    }

    // ---------------------------------------------------------------- the e-sign file

    private void createSignature(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        String original = c.param("original_file");
        if (!isKind(store, boardId, original, "file")) {
            c.fail(404, "No such file");
            return;
        }
        String name = c.param("new_file_name");
        String originalName = store.getString(boardId, original, "name");
        String id = store.newId("signature");
        Map<String, Object> s = Lists.add(c.sdk(), boardId, SIGNATURES, id, "signature");
        s.put("name", name == null || name.isEmpty() ? (originalName == null ? "" : originalName) : name);
        s.put("original_file", original);
        s.put("original_file_name", originalName == null ? "" : originalName);
        s.put("status", PREPARING);
        s.put("sign_by_order", Boolean.FALSE);
        s.put("creator", ChatHandler.findMember(store, boardId, c.userId()));
        // The e-sign file gets its own copies of the original file's pages.
        String first = null;
        for (String pageId : Lists.ids(store, boardId, FilesHandler.PAGES)) {
            if (!original.equals(store.get(boardId, pageId, "file"))) {
                continue;
            }
            String copy = store.newId("page");
            Map<String, Object> p = Lists.add(c.sdk(), boardId, FilesHandler.PAGES, copy, "page");
            for (Map.Entry<String, Object> e : store.snapshot(boardId, pageId).entrySet()) {
                if (!p.containsKey(e.getKey())) {
                    p.put(e.getKey(), e.getValue());
                }
            }
            p.put("file", id);
            if (first == null) {
                first = copy;
            }
        }
        if (first != null) {
            s.put("first_page", first);
        }
        Lists.publish(c.sdk(), boardId, id, "ADD");
        c.reply(new ResponseData().put("signature_id", id));
    }

    /** Copies an e-sign file (a content library template) into a conversation: pages, signees (each
     *  signee's role record goes along as its actor) and fields; the copy is preparing, not a template. */
    private void copySignature(Call c) {
        String from = c.objectId();
        String to = c.param("to_board_id");
        if (!checkMember(c, to)) {
            return;
        }
        Store store = c.store();
        String source = c.param("signature_id");
        if (!isKind(store, from, source, "signature")) {
            c.fail(404, "No such e-sign file");
            return;
        }
        String id = store.newId("signature");
        Map<String, Object> s = Lists.add(c.sdk(), to, SIGNATURES, id, "signature");
        for (String key : new String[]{"name", "description", "due_date", "sign_by_order", "original_file_name"}) {
            if (store.get(from, source, key) != null) {
                s.put(key, store.get(from, source, key));
            }
        }
        s.put("status", PREPARING);
        s.put("is_template", Boolean.FALSE);
        s.put("creator", ChatHandler.findMember(store, to, c.userId()));
        Map<String, String> copies = new java.util.HashMap<>();
        for (String pageId : Lists.ids(store, from, FilesHandler.PAGES)) {
            if (source.equals(store.get(from, pageId, "file"))) {
                String copy = copyItem(c, from, pageId, to, FilesHandler.PAGES, "page", copies);
                store.set(to, copy, "file", id);
                if (!s.containsKey("first_page")) {
                    s.put("first_page", copy);
                }
            }
        }
        for (String signee : signees(store, from, source)) {
            String copy = copyItem(c, from, signee, to, SIGNEES, "signee", copies);
            store.set(to, copy, "signature", id);
            String actor = store.getString(from, signee, "actor");
            if (actor != null && store.get(from, actor, "user_id") == null && store.exists(from, actor)) {
                // A role (no user yet): the copy gets its own role record.
                String role = store.newId("role");
                Map<String, Object> r = store.create(to, role, "board_user");
                r.put("list", "roles");
                r.put("first_name", store.get(from, actor, "first_name"));
                store.set(to, copy, "actor", role);
            } else if (store.get(from, signee, "user_id") != null) {
                store.set(to, copy, "actor", ChatHandler.findMember(store, to, store.getString(from, signee, "user_id")));
            }
        }
        for (String element : elements(store, from, source)) {
            String copy = copyItem(c, from, element, to, ELEMENTS, "signature_element", copies);
            store.set(to, copy, "signature", id);
            store.set(to, copy, "page", copies.get(store.getString(from, element, "page")));
            store.set(to, copy, "element_signature_signee", copies.get(store.getString(from, element, "element_signature_signee")));
            store.set(to, copy, "is_signed", Boolean.FALSE);
        }
        Lists.publish(c.sdk(), to, id, "ADD");
        c.reply(new ResponseData().put("signature_id", id));
    }

    /** One more use of a content library item (of the kind "type", found by its sequence). */
    private void countUse(Call c) {
        String boardId = c.objectId();
        Store store = c.store();
        for (String id : store.itemIds(boardId, c.param("type"))) {
            if (store.getLong(boardId, id, "sequence") == c.number("sequence")) {
                store.set(boardId, id, "used_count", store.getLong(boardId, id, "used_count") + 1);
                c.reply();
                return;
            }
        }
        c.fail(404, "No such library item");
    }

    /** A new item of list {@code list} in board {@code to} with the properties of item {@code id} of board
     *  {@code from} (new id, sequence and times); {@code copies} maps the old id to the new one. */
    private static String copyItem(Call c, String from, String id, String to, String list, String kind,
                                   Map<String, String> copies) {
        String copy = c.store().newId(kind);
        Map<String, Object> item = Lists.add(c.sdk(), to, list, copy, kind);
        for (Map.Entry<String, Object> e : c.store().snapshot(from, id).entrySet()) {
            if (!item.containsKey(e.getKey())) {
                item.put(e.getKey(), e.getValue());
            }
        }
        copies.put(id, copy);
        return copy;
    }

    private void updateSignature(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        for (String key : new String[]{"name", "description", "order_number"}) {
            if (c.raw(key) != null) {
                c.store().set(boardId, id, key, c.param(key));
            }
        }
        if (c.raw("due_date") != null) {
            c.store().set(boardId, id, "due_date", c.number("due_date"));
        }
        for (String key : new String[]{"is_template", "sign_by_order"}) {
            if (c.raw(key) != null) {
                c.store().set(boardId, id, key, c.bool(key));
            }
        }
        changed(c, boardId, id);
        c.reply();
    }

    private void start(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        Store store = c.store();
        if (store.getLong(boardId, id, "status") != PREPARING) {
            c.fail(400, "The e-sign file was already sent");
            return;
        }
        if (signees(store, boardId, id).isEmpty()) {
            c.fail(400, "The e-sign file has no signers");
            return;
        }
        store.set(boardId, id, "status", IN_PROGRESS);
        changed(c, boardId, id);
        feed(c, boardId, id, null);
        c.reply();
    }

    private void deleteSignature(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        Store store = c.store();
        for (String e : elements(store, boardId, id)) {
            Lists.remove(c.sdk(), boardId, e);
        }
        for (String s : signees(store, boardId, id)) {
            Lists.remove(c.sdk(), boardId, s);
        }
        for (String p : Lists.ids(store, boardId, FilesHandler.PAGES)) {
            if (id.equals(store.get(boardId, p, "file"))) {
                Lists.remove(c.sdk(), boardId, p);
            }
        }
        Lists.remove(c.sdk(), boardId, id);
        c.reply();
    }

    /** Reopen: back to preparing with the signees kept; reset: the signees start over. */
    private void reset(Call c, boolean reopen) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        Store store = c.store();
        store.set(boardId, id, "status", reopen ? PREPARING : IN_PROGRESS);
        for (String s : signees(store, boardId, id)) {
            store.set(boardId, s, "is_submitted", Boolean.FALSE);
            store.set(boardId, s, "submitted_elements_count", 0L);
            store.set(boardId, s, "msg", null);
            Lists.publish(c.sdk(), boardId, s, "UPDATE");
        }
        for (String e : elements(store, boardId, id)) {
            store.set(boardId, e, "is_signed", Boolean.FALSE);
        }
        changed(c, boardId, id);
        c.reply();
    }

    /** Posts the conversation's e-sign feed (type 1200) for the signature, acted by the signed-in user. As a
     *  server's feed, it holds the signature and its signees as they are at this event (copies outside the
     *  lists, kind "feed_signature"; the copied signees' "signature" is the copy), so each feed keeps its words. */
    private static void feed(Call c, String boardId, String signatureId, String signeeId) {
        Store store = c.store();
        String feedId = ChatHandler.addFeed(c.sdk(), boardId, FEED_ESIGN,
                ChatHandler.findMember(store, boardId, c.userId()), null);
        String copy = snapshot(store, boardId, signatureId, "feed_signature", null);
        for (String s : signees(store, boardId, signatureId)) {
            String signee = snapshot(store, boardId, s, "signee", copy);
            if (s.equals(signeeId)) {
                store.set(boardId, feedId, "feed_signature_signee", signee);
            }
        }
        store.set(boardId, feedId, "feed_signature_file", copy);
    }

    /** A copy of the record, in no list, of the given kind; a signee's copy belongs to the signature copy. */
    private static String snapshot(Store store, String boardId, String id, String kind, String signatureCopy) {
        String copy = store.newId(kind);
        Map<String, Object> r = store.create(boardId, copy, kind);
        for (Map.Entry<String, Object> e : store.snapshot(boardId, id).entrySet()) {
            if (!java.util.Arrays.asList("id", "kind", "sequence", "list").contains(e.getKey())) {
                r.put(e.getKey(), e.getValue());
            }
        }
        if (signatureCopy != null) {
            r.put("signature", signatureCopy);
            r.put("current_signature", signatureCopy);
        }
        return copy;
    }

    private static void changed(Call c, String boardId, String signatureId) {
        c.store().set(boardId, signatureId, "updated_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, signatureId, "UPDATE");
    }

    // ---------------------------------------------------------------- fields

    private void createElement(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        String pageId = c.itemId();
        if (!isKind(store, boardId, pageId, "page")) {
            c.fail(404, "No such page");
            return;
        }
        String id = store.newId("element");
        Map<String, Object> e = Lists.add(c.sdk(), boardId, ELEMENTS, id, "signature_element");
        e.put("page", pageId);
        String file = store.getString(boardId, pageId, "file");
        if (file != null) {
            e.put("signature", file);
        }
        e.put("svg_tag", c.param("svg_tag") == null ? "" : c.param("svg_tag"));
        e.put("type", c.number("type"));
        e.put("is_signed", Boolean.FALSE);
        Lists.publish(c.sdk(), boardId, id, "ADD");
        c.reply(new ResponseData().put("element_id", id));
    }

    /** The field named by the request's item id, or null after a 404. */
    private static String element(Call c, String boardId) {
        String id = c.itemId();
        if (!isKind(c.store(), boardId, id, "signature_element")) {
            c.fail(404, "No such field");
            return null;
        }
        return id;
    }

    private void updateElement(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = element(c, boardId);
        if (id == null) {
            return;
        }
        Store store = c.store();
        if (c.raw("svg_tag") != null) {
            store.set(boardId, id, "svg_tag", c.param("svg_tag"));
        }
        if (c.raw("is_signed") != null) {
            store.set(boardId, id, "is_signed", c.bool("is_signed"));
        }
        if (c.raw("resource_names") != null) {
            store.set(boardId, id, "resource_names", c.list("resource_names"));
            store.set(boardId, id, "resource_paths", c.list("resource_paths"));
        }
        Lists.publish(c.sdk(), boardId, id, "UPDATE");
        c.reply();
    }

    private void deleteElement(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = element(c, boardId);
        if (id == null) {
            return;
        }
        String signee = c.store().getString(boardId, id, "element_signature_signee");
        Lists.remove(c.sdk(), boardId, id);
        countElements(c, boardId, signee);
        c.reply();
    }

    private void assignElement(Call c, String signeeId) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = element(c, boardId);
        if (id == null) {
            return;
        }
        Store store = c.store();
        if (signeeId != null && !isKind(store, boardId, signeeId, "signee")) {
            c.fail(404, "No such signer");
            return;
        }
        String before = store.getString(boardId, id, "element_signature_signee");
        store.set(boardId, id, "element_signature_signee", signeeId);
        Lists.publish(c.sdk(), boardId, id, "UPDATE");
        countElements(c, boardId, before);
        countElements(c, boardId, signeeId);
        c.reply();
    }

    private static void countElements(Call c, String boardId, String signeeId) {
        if (signeeId == null || !isKind(c.store(), boardId, signeeId, "signee")) {
            return;
        }
        c.store().set(boardId, signeeId, "elements_count", (long) elements(c.store(), boardId, signeeId).size());
        Lists.publish(c.sdk(), boardId, signeeId, "UPDATE");
    }

    /** Keeps the image of a field (resource_name, resource_path) on the page. */
    private void uploadElementResource(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String pageId = c.itemId();
        if (!isKind(c.store(), boardId, pageId, "page")) {
            c.fail(404, "No such page");
            return;
        }
        String id = c.store().newId("resource");
        Map<String, Object> r = Lists.add(c.sdk(), boardId, FilesHandler.RESOURCES, id, "resource");
        r.put("name", c.param("resource_name") == null ? "" : c.param("resource_name"));
        r.put("content_path", c.param("resource_path") == null ? "" : c.param("resource_path"));
        r.put("page", pageId);
        c.reply(new ResponseData().put("resource_id", id));
    }

    // ---------------------------------------------------------------- signees

    private static JSONArray jsonArray(Object v) throws JSONException {
        if (v == null) {
            return new JSONArray();
        }
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        if (v instanceof Collection) {
            return new JSONArray((Collection<?>) v);
        }
        return new JSONArray(String.valueOf(v));
    }

    private static List<String> strings(Object v) throws JSONException {
        List<String> out = new ArrayList<>();
        if (v == null || JSONObject.NULL.equals(v)) {
            return out;
        }
        JSONArray a = jsonArray(v);
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private String addSignee(Call c, String boardId, String signatureId, String userId, String order) {
        Store store = c.store();
        String id = store.newId("signee");
        Map<String, Object> s = Lists.add(c.sdk(), boardId, SIGNEES, id, "signee");
        s.put("signature", signatureId);
        s.put("current_signature", signatureId);
        s.put("user_id", userId);
        // A signer who is not yet in the conversation is added to it.
        String member = ChatHandler.findMember(store, boardId, userId);
        if (member == null) {
            member = ChatHandler.addMember(c.sdk(), boardId, userId, 200);
        }
        s.put("actor", member);
        s.put("order_number", order == null || order.isEmpty()
                ? String.valueOf(signees(store, boardId, signatureId).size()) : order);
        s.put("is_submitted", Boolean.FALSE);
        s.put("submitted_elements_count", 0L);
        s.put("elements_count", 0L);
        return id;
    }

    private void setSigneeElements(Call c, String boardId, String signeeId, List<String> elementIds) {
        Store store = c.store();
        for (String e : elements(store, boardId, signeeId)) {
            if (!elementIds.contains(e)) {
                store.set(boardId, e, "element_signature_signee", null);
            }
        }
        for (String e : elementIds) {
            if (isKind(store, boardId, e, "signature_element")) {
                store.set(boardId, e, "element_signature_signee", signeeId);
            }
        }
        store.set(boardId, signeeId, "elements_count", (long) elements(store, boardId, signeeId).size());
    }

    private void batchSignees(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        Store store = c.store();
        List<String> added = new ArrayList<>();
        try {
            JSONArray add = jsonArray(c.raw("ADD"));
            for (int i = 0; i < add.length(); i++) {
                JSONObject o = add.getJSONObject(i);
                String userId = o.optString("user_id", "");
                if (userId.isEmpty()) {
                    c.fail(400, "A signer needs a user");
                    return;
                }
            }
            for (int i = 0; i < add.length(); i++) {
                JSONObject o = add.getJSONObject(i);
                String signee = addSignee(c, boardId, id, o.getString("user_id"), o.optString("order_number", ""));
                setSigneeElements(c, boardId, signee, strings(o.opt("elements")));
                added.add(signee);
                Lists.publish(c.sdk(), boardId, signee, "ADD");
            }
            JSONArray update = jsonArray(c.raw("UPDATE"));
            for (int i = 0; i < update.length(); i++) {
                JSONObject o = update.getJSONObject(i);
                String signee = o.optString("signee_id", "");
                if (!isKind(store, boardId, signee, "signee")) {
                    continue;
                }
                if (o.has("user_id")) {
                    store.set(boardId, signee, "user_id", o.getString("user_id"));
                }
                if (o.has("order_number")) {
                    store.set(boardId, signee, "order_number", o.getString("order_number"));
                }
                if (o.has("elements")) {
                    setSigneeElements(c, boardId, signee, strings(o.get("elements")));
                }
                Lists.publish(c.sdk(), boardId, signee, "UPDATE");
            }
            JSONArray delete = jsonArray(c.raw("DELETE"));
            for (int i = 0; i < delete.length(); i++) {
                String signee = delete.getJSONObject(i).optString("signee_id", "");
                if (isKind(store, boardId, signee, "signee")) {
                    setSigneeElements(c, boardId, signee, new ArrayList<>());
                    Lists.remove(c.sdk(), boardId, signee);
                }
            }
        } catch (JSONException e) {
            c.fail(400, "Bad signer list: " + e.getMessage());
            return;
        }
        changed(c, boardId, id);
        c.reply(new ResponseData().put("signees", added));
    }

    private void reorderSignees(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        List<String> order = c.list("signees");
        for (int i = 0; i < order.size(); i++) {
            if (id.equals(c.store().get(boardId, order.get(i), "signature"))) {
                c.store().set(boardId, order.get(i), "order_number", String.valueOf(i + 1));
                Lists.publish(c.sdk(), boardId, order.get(i), "UPDATE");
            }
        }
        changed(c, boardId, id);
        c.reply();
    }

    /** signees[i] is given to user_ids[i]. */
    private void updateSignees(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        List<String> signees = c.list("signees");
        List<String> users = c.list("user_ids");
        for (int i = 0; i < signees.size() && i < users.size(); i++) {
            if (id.equals(c.store().get(boardId, signees.get(i), "signature"))) {
                c.store().set(boardId, signees.get(i), "user_id", users.get(i));
                // The signer now acts the signee (in place of its role) when a member of the conversation.
                String member = ChatHandler.findMember(c.store(), boardId, users.get(i));
                if (member != null) {
                    c.store().set(boardId, signees.get(i), "actor", member);
                }
                Lists.publish(c.sdk(), boardId, signees.get(i), "UPDATE");
            }
        }
        changed(c, boardId, id);
        c.reply();
    }

    private void deleteSignee(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        List<String> ids = c.list("signees");
        if (ids.isEmpty() && c.param("signee_id") != null) {
            ids.add(c.param("signee_id"));
        }
        for (String s : ids) {
            if (isKind(c.store(), boardId, s, "signee")) {
                setSigneeElements(c, boardId, s, new ArrayList<>());
                Lists.remove(c.sdk(), boardId, s);
            }
        }
        c.reply();
    }

    private void viewTime(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String signee = c.itemId();
        if (!isKind(c.store(), boardId, signee, "signee")) {
            c.fail(404, "No such signer");
            return;
        }
        c.store().set(boardId, signee, "view_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, signee, "UPDATE");
        c.reply();
    }

    /** The signer's signature image (and initials) applied to all of the signer's fields. */
    private void uploadSigneeSignature(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        Store store = c.store();
        String signee = c.itemId();
        if (!isKind(store, boardId, signee, "signee")) {
            c.fail(404, "No such signer");
            return;
        }
        if (!c.userId().equals(store.get(boardId, signee, "user_id"))) {
            c.fail(403, "Not this signer");
            return;
        }
        store.set(boardId, signee, "signature_path", c.param("resource_path"));
        store.set(boardId, signee, "signature_name", c.param("resource_name"));
        store.set(boardId, signee, "initials_text", c.param("initials_text"));
        store.set(boardId, signee, "signature_style", c.number("signature_style"));
        for (String e : elements(store, boardId, signee)) {
            store.set(boardId, e, "is_signed", Boolean.TRUE);
            Lists.publish(c.sdk(), boardId, e, "UPDATE");
        }
        Lists.publish(c.sdk(), boardId, signee, "UPDATE");
        c.reply();
    }

    /** The signed-in user's signee that may act now, or null after an error answer. */
    private static String actingSignee(Call c, String boardId, String signatureId) {
        Store store = c.store();
        if (store.getLong(boardId, signatureId, "status") != IN_PROGRESS) {
            c.fail(400, "The e-sign file is not open for signing");
            return null;
        }
        String mine = null;
        String next = null;
        for (String s : signees(store, boardId, signatureId)) {
            boolean submitted = store.getBoolean(boardId, s, "is_submitted");
            if (next == null && !submitted) {
                next = s;
            }
            if (c.userId().equals(store.get(boardId, s, "user_id")) && !submitted && mine == null) {
                mine = s;
            }
        }
        if (mine == null) {
            c.fail(403, "Nothing to sign for this user");
            return null;
        }
        if (store.getBoolean(boardId, signatureId, "sign_by_order") && !mine.equals(next)) {
            c.fail(403, "Another signer signs first");
            return null;
        }
        return mine;
    }

    private void submit(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        String signee = actingSignee(c, boardId, id);
        if (signee == null) {
            return;
        }
        Store store = c.store();
        long signed = 0;
        for (String e : elements(store, boardId, signee)) {
            if (store.getBoolean(boardId, e, "is_signed")) {
                signed++;
            }
        }
        if (elements(store, boardId, signee).isEmpty()) {
            c.fail(400, "This signer has no fields");
            return;
        }
        if (signed < elements(store, boardId, signee).size()) {
            c.fail(400, "Not all fields are signed");
            return;
        }
        store.set(boardId, signee, "is_submitted", Boolean.TRUE);
        store.set(boardId, signee, "submitted_elements_count", signed);
        store.set(boardId, signee, "updated_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, signee, "UPDATE");
        boolean all = true;
        for (String s : signees(store, boardId, id)) {
            all &= store.getBoolean(boardId, s, "is_submitted");
        }
        if (all) {
            store.set(boardId, id, "status", FINISHED);
        }
        changed(c, boardId, id);
        feed(c, boardId, id, signee);
        c.reply();
    }

    private void decline(Call c) {
        String boardId = c.objectId();
        if (!checkMember(c, boardId)) {
            return;
        }
        String id = signature(c, boardId);
        if (id == null) {
            return;
        }
        String signee = actingSignee(c, boardId, id);
        if (signee == null) {
            return;
        }
        Store store = c.store();
        store.set(boardId, signee, "is_submitted", Boolean.TRUE);
        store.set(boardId, signee, "submitted_elements_count", 0L);
        store.set(boardId, signee, "msg", c.param("message") == null ? "" : c.param("message"));
        store.set(boardId, signee, "updated_time", System.currentTimeMillis());
        Lists.publish(c.sdk(), boardId, signee, "UPDATE");
        store.set(boardId, id, "status", DECLINED);
        changed(c, boardId, id);
        feed(c, boardId, id, signee);
        c.reply();
    }

    // ---------------------------------------------------------------- the user's own signature

    /**
     * signature: "signature" (image path), "signature_style"; initials: "initials" (image path)
     * and/or "initials_text". Clearing removes them.
     */
    private void updateMe(Call c, String property, boolean clear) {
        String userId = c.userId();
        if (userId == null) {
            c.fail(401, "Not signed in");
            return;
        }
        Store store = c.store();
        String path = clear ? null : c.param(property);
        if (!clear && (path == null || path.isEmpty()) && ("signature".equals(property) || c.param("initials_text") == null)) {
            c.fail(400, property + " is required");
            return;
        }
        if (clear || path != null) {
            store.set(userId, Store.SELF, property, path);
        }
        if ("signature".equals(property)) {
            store.set(userId, Store.SELF, "signature_style", clear ? 0L : c.number("signature_style"));
            store.set(userId, Store.SELF, "has_signature", !clear);
        } else {
            if (clear || c.param("initials_text") != null) {
                store.set(userId, Store.SELF, "initials_text", clear ? null : c.param("initials_text"));
            }
            store.set(userId, Store.SELF, "has_initials", !clear);
        }
        c.changed(userId, "USER_LOCAL_UPDATED");
        c.reply();
    }
}
