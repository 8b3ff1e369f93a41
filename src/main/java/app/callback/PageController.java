/*
 * Drives one board page by sending request objects through a shared request client. It subscribes
 * to page events, loads the element list and the position-comment list (both of which keep
 * streaming changes), and sends one-shot requests to create, change or remove comments, elements
 * and signature elements. bindListener supplies the page and listener that nearly every other
 * method reads, so it has to run first. The list handlers reuse cached objects from elementMap and
 * positionCommentMap, so the same id maps to the same instance across the first reply and later
 * updates. One-shot requests report onCompleted or the server's error code and message through a
 * Callback, and cleanup cancels the list loads and ends the page subscription.
 */
package app.callback;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.binder.model.SignatureElement;
import app.board.helpers.FileNameUtils;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureRequest;
import meeting.sdk.BinderSdk;
import util.StringUtils;

/**
 * Implements the BinderRequests contract for one bound page at a time; bindListener only swaps
 * fields, so caches and request ids from an earlier page stay as they were.
 */
public class PageController implements BinderRequests {
    private static final String TAG = "h2";

    /**
     * Page set by bindListener; its id and object id go into almost every request, and most
     * methods dereference it without a null check, so it must be bound before they are called.
     */
    private PageEntity page;
    private BinderRequests.RosterListener listener;
    /**
     * Client taken from LoggerProvider at construction. Every request in this class goes through
     * it, and fetchBinder, setTransferListener and removeDeviceToken are the calls this class uses
     * to register, send and cancel the long-lived list loads.
     */
    private BinderSdk requestClient = LoggerProvider.getInstance();

    /**
     * Ids of the open element load, page subscription, position-comment load and page request;
     * each is null or empty when nothing is open, and the matching cancel method clears it after
     * passing it to removeDeviceToken.
     */
    private String elementsRequestId;
    private String subscribeRequestId;
    private String positionCommentsRequestId;
    private String pageRequestId;

    /**
     * Cache of elements keyed by element id. It is filled by the element list reply and by ADD
     * updates, loses single ids on DELETE updates, and is fully emptied by loadMembers. Create and
     * update replies read it but never add to it, so objects they build for unknown ids are not
     * cached.
     */
    private Map<String, BinderElement> elementMap = new HashMap<>();
    private Map<String, BinderMessage> commentMap = new HashMap<>();
    /**
     * Position comments keyed by comment id, filled by loadPages replies and ADD updates and
     * trimmed by DELETE updates; unlike elementMap it is not cleared when the list is loaded
     * again, so earlier instances are reused.
     */
    private Map<String, CommentPosition> positionCommentMap = new HashMap<>();
    private Map<String, BinderFeed> annotationMap = new HashMap<>();

    /**
     * Handles the first reply of the element list load. On success each record in the elements
     * list becomes the cached BinderElement for its id, created and cached with the page's object
     * id when absent, and the callback gets them in reply order. Missing data or a missing list
     * gives an empty list, not null. On failure it forwards the error code and message.
     */
    private void handleElementsResponse2(ApiResponse response, Callback<List<BinderElement>> callback) {
        // A null response only logs; the callback gets neither result nor error, so a caller
        // waiting on it keeps waiting.
        if (response == null) {
            Log.w(TAG, "handleElementsResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderElement> elements = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> elementList = data.getList("elements");
                if (elementList != null) {
                    for (ResponseData record : elementList) {
                        String elementId = record.getString("id");
                        // Reusing the cached instance keeps identity stable: an element later
                        // named in an UPDATE or DELETE is the same object the caller received
                        // here. Example: two records with id e1 put the same object twice into the
                        // returned list.
                        BinderElement element = elementMap.get(elementId);
                        if (element == null) {
                            element = new BinderElement();
                            element.setId(elementId);
                            element.setObjectId(page.getObjectId());
                            elementMap.put(elementId, element);
                        }
                        elements.add(element);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(elements);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies a streamed change batch to elementMap and reports it. Each record is sorted by its
     * operation into added, updated or removed lists. The listener then gets at most one call per
     * non-empty list, in the order added, updated, removed. A failed status or null data changes
     * nothing and calls nothing.
     */
    private void handleElementsUpdate2(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleElementsUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderElement> updatedElements = new ArrayList<>();
            List<BinderElement> addedElements = new ArrayList<>();
            List<BinderElement> removedElements = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> elementList = data.getList("elements");
                if (elementList != null) {
                    for (ResponseData record : elementList) {
                        String elementId = record.getString("id");
                        // Operations other than ADD, UPDATE and DELETE, including a missing one,
                        // are skipped. Example: records a/ADD (new), b/UPDATE (not cached) and
                        // c/DELETE (cached) give onElementsAdded([a]) and onElementsRemoved([c]);
                        // b is dropped because only cached elements can be reported as updated.
                        String operation = record.getString("operation");
                        if ("ADD".equals(operation)) {
                            // An ADD for an id that is already cached reports the existing object
                            // instead of creating a second one.
                            BinderElement element = elementMap.get(elementId);
                            if (element == null) {
                                element = new BinderElement();
                                element.setId(elementId);
                                element.setObjectId(page.getObjectId());
                                elementMap.put(elementId, element);
                            }
                            addedElements.add(element);
                        } else if ("UPDATE".equals(operation)) {
                            BinderElement element = elementMap.get(elementId);
                            if (element != null) {
                                updatedElements.add(element);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // remove returns the cached object, so a DELETE for an id never seen
                            // is skipped, and a repeated DELETE reports nothing the second time.
                            BinderElement element = elementMap.remove(elementId);
                            if (element != null) {
                                removedElements.add(element);
                            }
                        }
                    }
                }
            }
            if (listener != null) {
                if (!addedElements.isEmpty()) {
                    listener.onElementsAdded(addedElements);
                }
                if (!updatedElements.isEmpty()) {
                    listener.onElementsUpdated(updatedElements);
                }
                if (!removedElements.isEmpty()) {
                    listener.onElementsRemoved(removedElements);
                }
            }
        }
    }

    /**
     * Handles events pushed on the page subscription opened by reset. Each entry of the event list
     * is matched by name: PAGE_VECTOR_UPDATED calls onStopped, PAGE_UPDATED calls onStarted and
     * PAGE_DELETED calls onClosed, one call per matching entry in list order. Other names, a
     * failed status, null data or a null listener produce no call.
     */
    private void handlePageUpdated(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePageUpdated(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> eventList = data.getList("event");
                if (eventList != null) {
                    for (ResponseData event : eventList) {
                        String eventName = event.getString("name");
                        if ("PAGE_VECTOR_UPDATED".equals(eventName)) {
                            if (listener != null) {
                                listener.onStopped();
                            }
                        } else if ("PAGE_UPDATED".equals(eventName)) {
                            if (listener != null) {
                                listener.onStarted();
                            }
                        } else if ("PAGE_DELETED".equals(eventName)) {
                            if (listener != null) {
                                listener.onClosed();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Position-comment counterpart of handleElementsResponse2. Records in page_position_comments
     * become cached CommentPosition objects, created on first sight with the page's object id. The
     * callback gets them in reply order, or gets the error code and message. A null response only
     * logs and leaves the callback uncalled.
     */
    private void handlePositionCommentsResponse2(ApiResponse response, Callback<List<CommentPosition>> callback) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsResponse(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<CommentPosition> commentPositions = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> commentList = data.getList("page_position_comments");
                if (commentList != null) {
                    for (ResponseData record : commentList) {
                        String commentId = record.getString("id");
                        CommentPosition position = positionCommentMap.get(commentId);
                        if (position == null) {
                            position = new CommentPosition();
                            position.setId(commentId);
                            position.setObjectId(page.getObjectId());
                            positionCommentMap.put(commentId, position);
                        }
                        commentPositions.add(position);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(commentPositions);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies a streamed batch of position-comment changes to positionCommentMap with the same
     * rules as the element updates. ADD reuses or creates and caches an entry, UPDATE reports only
     * cached entries, DELETE removes and reports only entries that were cached, and other
     * operations are skipped.
     */
    private void handlePositionCommentsUpdate2(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handlePositionCommentsUpdate(), no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<CommentPosition> updatedComments = new ArrayList<>();
            List<CommentPosition> addedComments = new ArrayList<>();
            List<CommentPosition> removedComments = new ArrayList<>();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> commentList = data.getList("page_position_comments");
                if (commentList != null) {
                    for (ResponseData record : commentList) {
                        String commentId = record.getString("id");
                        String operation = record.getString("operation");
                        if ("ADD".equals(operation)) {
                            CommentPosition position = positionCommentMap.get(commentId);
                            if (position == null) {
                                position = new CommentPosition();
                                position.setId(commentId);
                                position.setObjectId(page.getObjectId());
                                positionCommentMap.put(commentId, position);
                            }
                            addedComments.add(position);
                        } else if ("UPDATE".equals(operation)) {
                            CommentPosition position = positionCommentMap.get(commentId);
                            if (position != null) {
                                updatedComments.add(position);
                            }
                        } else if ("DELETE".equals(operation)) {
                            CommentPosition position = positionCommentMap.remove(commentId);
                            if (position != null) {
                                removedComments.add(position);
                            }
                        }
                    }
                }
            }
            // Each non-empty list results in exactly one listener call and empty lists in none, so
            // a batch of only updates fires a single callback.
            if (listener != null) {
                if (!addedComments.isEmpty()) {
                    listener.onPagesUpdated(addedComments);
                }
                if (!updatedComments.isEmpty()) {
                    listener.onPagesAdded(updatedComments);
                }
                if (!removedComments.isEmpty()) {
                    listener.onPagesRemoved(removedComments);
                }
            }
        }
    }

    /**
     * Ends the page subscription started by reset. It sends UNSUBSCRIBE_BOARD_PAGE with a fresh
     * request id, then cancels the registration held under subscribeRequestId. With no bound page
     * it returns at once and leaves subscribeRequestId as it was.
     */
    private void unsubscribePage() {
        if (page == null) {
            Log.w(TAG, "unsubscribe(), no page object!");
            return;
        }

        ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "unsubscribe(), req={}", req);
        // The null callback means the unsubscribe reply is not observed by this class.
        requestClient.createBinder(req, null);

        // Clearing the id lets a later reset register a new update callback instead of reusing the
        // cancelled one.
        if (StringUtils.isNotEmpty(subscribeRequestId)) {
            requestClient.removeDeviceToken(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    /**
     * The three cancel methods share one pattern: they pass the stored id to removeDeviceToken
     * only when it is non-empty and then null it, so a second call, or a call before any load,
     * does nothing.
     */
    private void cancelPageRequest() {
        if (StringUtils.isNotEmpty(pageRequestId)) {
            requestClient.removeDeviceToken(pageRequestId);
            pageRequestId = null;
        }
    }

    private void cancelElementsRequest() {
        if (StringUtils.isNotEmpty(elementsRequestId)) {
            requestClient.removeDeviceToken(elementsRequestId);
            elementsRequestId = null;
        }
    }

    private void cancelPositionCommentsRequest() {
        if (StringUtils.isNotEmpty(positionCommentsRequestId)) {
            requestClient.removeDeviceToken(positionCommentsRequestId);
            positionCommentsRequestId = null;
        }
    }


    /**
     * Sends UPDATE_PAGE_SIGNATURE_ELEMENT for one element with the SVG tag and the signed flag,
     * and maps the reply to onCompleted(null) or onError. updateTodo uses it directly, and
     * setTodoStatus uses it after a successful upload. A null element or svgTag only logs, and the
     * callback is not called.
     */
    private void sendSignatureElementUpdate(@NonNull BinderElement element, @NonNull String svgTag, boolean isSigned, Callback<Void> callback) {
        Log.i(TAG, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("svg_tag", svgTag);
        req.put("is_signed", isSigned);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }

            }
        });
    }

    /**
     * Local update
     */
    private void updateSignatureElementOffline2(@NonNull BinderElement element, String svgTag, boolean isLocalSigned, Callback<Void> callback) {
        // Local counterpart of sendSignatureElementUpdate. The request type is
        // LOCAL_UPDATE_SIGNATURE_ELEMENT, svg_tag is sent only when non-empty, and a missing
        // element or unbound page returns after logging without calling the callback.
        Log.i(TAG, "updateSignatureElementOffline() called with: element = {}, svgTag = {}, isSigned = {}, callback = {}", element, svgTag, isLocalSigned, callback);
        if (element == null) {
            Log.w(TAG, "updateSignatureElementOffline: no page element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(element.getId());
        req.setObjectId(page.getObjectId());
        // Example: completeTodo with a null tag arrives here with isLocalSigned false and no
        // svg_tag key. An empty but non-null tag also omits the key, but keeps the element's own
        // flag.
        if (!StringUtils.isEmpty(svgTag)) {
            req.put("svg_tag", svgTag);
        }
        req.put("is_signed", isLocalSigned);
        Log.i(TAG, "updateSignatureElementOffline: req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_COMMENT for an existing comment, adding only the fields the caller
     * supplies, and reports the reply through the callback. renameBinder reaches it with -1 for
     * both positions. A null comment throws IllegalArgumentException before any request is built.
     */
    @Override
    public void addMembers(@NonNull BinderMessage comment, int posX, int posY, String commentText, List<String> mentionedIds, Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        ApiRequest req = new ApiRequest("UPDATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.setId(comment.getId());
        // Text is trimmed before sending; an empty string is not sent at all.
        if (!StringUtils.isEmpty(commentText)) {
            commentText = commentText.trim();
            req.put("text", commentText);
        }
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.put("mentioned_user_ids", mentionedIds);
        }
        // Any negative coordinate, not only -1, keeps index_x or index_y out of the request.
        if (posX != -1 && posX >= 0) {
            req.put("index_x", posX);
        }
        if (posY != -1 && posY >= 0) {
            req.put("index_y", posY);
        }
        // is_modified follows whether text was passed, not whether it was sent. Example: text ""
        // sends no text key but is_modified true; text null sends is_modified false; " hi " sends
        // text "hi" and true.
        req.put("is_modified", commentText != null);

        Log.i(TAG, "updateComment(), req={}", req);
        requestClient.openBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE with new_name set to the given name; an empty or null name logs and
     * returns without calling the callback. The reply is mapped to onCompleted(null) or to onError
     * with the server's code and message.
     */
    @Override
    public void removeBinder(String name, Callback<Void> callback) {
        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "<name> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("new_name", name);
        Log.i(TAG, "rename(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE keyed by the signee's id under the page's object
     * id. It carries the image path and name, the initials text and the integer style value. A
     * null signee returns with no callback call.
     */
    @Override
    public void createTodo(SignatureRequest signee, String imagePath, String imageName, String initials, int trailingDotColor, Callback<Void> callback) {
        if (signee == null) {
            return;
        }

        // An unbound page is reported as error code 404 with an empty message; unlike the
        // null-signee case, this path reports through the callback.
        if (page == null) {
            Log.w(TAG, "updateSigneeSignature: <mPage> cannot be null!");
            callback.onError(404, "");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(signee.getId());
        req.setObjectId(page.getObjectId());
        req.put("resource_path", imagePath);
        req.put("resource_name", imageName);
        req.put("initials_text", initials);
        // imagePath is sent as given; it is not resolved through FileNameUtils to an absolute path
        // as the element methods do.
        req.put("signature_style", trailingDotColor);

        Log.i(TAG, "updateSigneeSignature: req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends CREATE_PAGE_ELEMENT with the SVG tag, element type, optional resource names and
     * resolved resource paths, and reports the created element. createElementWithPaths and
     * fetchBinder both end up here. An empty or null svgTag logs and returns without calling the
     * callback.
     */
    @Override
    public void fetchBinderMembers(String svgTag, int type, List<String> names, List<String> filePaths, Callback<BinderElement> callback, boolean suppressFeed) {
        if (StringUtils.isEmpty(svgTag)) {
            Log.w(TAG, "createElement(), <svgTag> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        // When the client reports an account for the page's binder id, the request is marked as an
        // admin request; the same check appears in the other create methods.
        if (requestClient.hasAccount(page.getBinderId())) {
            req.setAdminRequest(true);
        }
        req.put("svg_tag", svgTag);
        req.put("type", type);
        if (names != null) {
            req.put("resource_names", names);
        }
        // Each non-empty path is resolved against the current user id and sent as an absolute
        // path, and empty entries are skipped. resource_paths is always sent, as an empty list
        // when filePaths is null or holds only empty strings.
        List<String> absPaths = new ArrayList<>();
        if (filePaths != null) {
            for (String filePath : filePaths) {
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }
                File file = FileNameUtils.resolveFile(filePath, LoggerProvider.getInstance().getUserId());
                absPaths.add(file.getAbsolutePath());
            }
        }
        req.put("resource_paths", absPaths);
        req.putFlag("supress_feed", suppressFeed);
        Log.i(TAG, "createElement(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    BinderElement element = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        // The new element's id comes from item_id. An already cached element is
                        // returned as is; otherwise a fresh one is built but not added to
                        // elementMap. A reply without data completes with null.
                        String elementId = data.getString("item_id");
                        element = elementMap.get(elementId);
                        if (element == null) {
                            element = new BinderElement();
                            element.setId(elementId);
                            element.setObjectId(page.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(element);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Wraps single values into one-element lists for fetchBinderMembers. Example: name "a.png"
     * with filePath null gives resource_names ["a.png"] and an empty resource_paths list, while a
     * null name leaves resource_names out entirely.
     */
    public void createElementWithPaths(String svgTag, int type, String name, String filePath, Callback<BinderElement> callback, boolean suppressFeed) {
        fetchBinderMembers(svgTag, type, name != null ? Arrays.asList(name) : null, filePath != null ? Arrays.asList(filePath) : null, callback, suppressFeed);
    }

    /**
     * Sends one DELETE_PAGE_ELEMENT request listing the ids of all given elements in order; a null
     * or empty list logs and returns without calling the callback. elementMap is not touched here,
     * and entries leave it only when the update stream reports DELETE.
     */
    public void deleteElements2(List<BinderElement> elements, Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteElements(), <elements> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("DELETE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        List<String> elementIds = new ArrayList<>();
        for (BinderElement element : elements) {
            elementIds.add(element.getId());
        }
        req.put("elements", elementIds);
        Log.i(TAG, "deleteElements(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Opens the page subscription. The update callback is registered only while subscribeRequestId
     * is empty, so a second reset reuses the same id and registration and only sends
     * SUBSCRIBE_BOARD_PAGE again. Updates go to handlePageUpdated, and the first reply is ignored.
     */
    @Override
    public void reset() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD_PAGE");
        if (StringUtils.isEmpty(subscribeRequestId)) {
            subscribeRequestId = UUID.randomUUID().toString();
            requestClient.fetchBinder(subscribeRequestId, new BinderSdk.BinderResponseCallback() {
                @Override
                public void onUpdate(ApiResponse response, String id) {
                    PageController.this.handlePageUpdated(response);
                }

                @Override
                public void onResponse(ApiResponse response, String id) {

                }
            });
        }
        // The request carries the same id the update callback was registered under, which links
        // the two.
        req.setRequestId(subscribeRequestId);
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "subscribe(), req={}", req);
        requestClient.setTransferListener(req);
    }

    /**
     * Sends DELETE_PAGE_COMMENT naming the comment by comment_id under the page; a null comment
     * throws IllegalArgumentException. Result and error are forwarded to the callback as received.
     */
    @Override
    public void updateBinder(BinderMessage comment, Callback<Void> callback) {
        if (comment == null) {
            throw new IllegalArgumentException("updateComment(), <comment> cannot be null!");
        }

        ApiRequest req = new ApiRequest("DELETE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("comment_id", comment.getId());
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Tears down everything this controller opened: the element load, the page request, the
     * position-comment load and finally the page subscription. A second run only resends the
     * unsubscribe request, since the ids were cleared the first time.
     */
    @Override
    public void cleanup() {
        cancelElementsRequest();
        cancelPageRequest();
        cancelPositionCommentsRequest();
        unsubscribePage();
    }

    /**
     * Signs the element; when both name and image path are given, the resource is uploaded first.
     */
    @Override
    public void updateTodo(@NonNull SignatureElement todo, String svgTag, String name, String imagePath, Callback<Void> callback) {
        Log.i(TAG, "signElement() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", todo, svgTag, name, imagePath, callback);
        // A null element logs and returns; the callback is not called.
        if (todo == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }
        // Both name and imagePath must be non-empty to take the upload path. If either is missing,
        // the element is updated directly with its own isSignedLocally flag; a null svgTag then
        // ends at sendSignatureElementUpdate's early return with no callback.
        if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(imagePath)) {
            setTodoStatus(todo, svgTag, name, imagePath, false, callback);
        } else {
            sendSignatureElementUpdate(todo, svgTag, todo.isSignedLocally(), callback);
        }
    }

    /**
     * Uploads the signature resource, then updates the element online or locally.
     */
    @Override
    public void setTodoStatus(SignatureElement element, String svgTag, String resourceName, String resourcePath, boolean isOffline, Callback<Void> callback) {
        // Sends UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE for the page, with the resource name and
        // path when they are non-empty. Only after a successful reply does it run the element
        // update, picked by isOffline: local through updateSignatureElementOffline2, or online
        // through sendSignatureElementUpdate. The caller's callback fires once, from that second
        // step or from an upload error.
        Log.i(TAG, "uploadSignatureElementResource() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, isOffline = {}, callback = {}", element, svgTag, resourceName, resourcePath, isOffline, callback);
        if (page == null) {
            Log.w(TAG, "uploadSignatureElementResource: <mPage> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        if (!StringUtils.isEmpty(resourceName)) {
            req.put("resource_name", resourceName);
        }
        if (!StringUtils.isEmpty(resourcePath)) {
            req.put("resource_path", resourcePath);
        }
        Log.i(TAG, "uploadSignatureElementResource(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // The signed flag is read from the element when the upload reply arrives, not
                    // when the upload was started.
                    if (isOffline) {
                        updateSignatureElementOffline2(element, svgTag, element.isSignedLocally(), callback);
                    } else {
                        sendSignatureElementUpdate(element, svgTag, element.isSignedLocally(), callback);
                    }

                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends ASSIGN_PAGE_SIGNATURE_ELEMENT linking the element to the signee's id. A null element,
     * a null signee or an unbound page each log and return without calling the callback; otherwise
     * the reply goes to onCompleted(null) or onError.
     */
    @Override
    public void assignMember(@NonNull BinderElement element, SignatureRequest signee, Callback<Void> callback) {
        if (element == null) {
            Log.w(TAG, "assignSignatureElementTo: no element!");
            return;
        }

        if (signee == null) {
            Log.w(TAG, "assignSignatureElementTo: no signee!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "assignSignatureElementTo: <mPage> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("signee_id", signee.getId());
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * If filePath is not empty, the comment is uploaded with the file; if commentReplied != null,
     * the comment replies to it.
     */
    @Override
    public void createBinderFromTemplate(String comment, List<String> mentionedIds, String filePath, long duration, BinderMessage commentReplied, Callback<BinderMessage> callback) {
        // The request type depends only on filePath. With a file it is UPLOAD_PAGE_COMMENT and
        // carries the resolved absolute path and duration; otherwise it is CREATE_PAGE_COMMENT,
        // which needs text. Example: filePath null and comment null throws
        // IllegalArgumentException before anything is sent, while filePath set and comment null
        // sends an upload with no text.
        ApiRequest req = new ApiRequest(StringUtils.isEmpty(filePath) ? "CREATE_PAGE_COMMENT" : "UPLOAD_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        if (StringUtils.isNotEmpty(filePath)) {
            File file = FileNameUtils.resolveFile(filePath, LoggerProvider.getInstance().getUserId());
            req.put("path", file.getAbsolutePath());
            req.put("duration", duration);
        } else if (StringUtils.isEmpty(comment)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (StringUtils.isNotEmpty(comment)) {
            comment = comment.trim();
            req.put("text", comment);
        }
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.put("mentioned_user_ids", mentionedIds);
        }
        // A reply links the new comment to the replied one through its id under original_comment.
        if (commentReplied != null) {
            req.put("original_comment", commentReplied.getId());
        }
        if (requestClient.hasAccount(page.getBinderId())) {
            req.setAdminRequest(true);
        }
        Log.i(TAG, "createComment(), req={}", req);
        requestClient.openBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String id) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // The returned message holds only the item_id from the reply and the page's
                    // object id; it is built fresh each time and no cache keeps it.
                    BinderMessage comment = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String commentId = data.getString("item_id");
                        comment = new BinderMessage();
                        comment.setId(commentId);
                        comment.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(comment);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE with a rotate value taken as given; no range is checked here.
     */
    @Override
    public void deleteBinder(long rotation, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("rotate", rotation);
        Log.i(TAG, "rotate(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Local Update
     */
    @Override
    public void completeTodo(@NonNull SignatureElement todo, String svgTag, String name, String imagePath, Callback<Void> callback) {
        // Offline counterpart of updateTodo: with both name and imagePath it uploads and then
        // updates locally, otherwise it goes straight to the local update.
        Log.i(TAG, "signElementOffline() called with: element = {}, svgTag = {}, resourceName = {}, resourcePath = {}, callback = {}", todo, svgTag, name, imagePath, callback);
        if (todo == null) {
            Log.w(TAG, "signElementOffline: no signature element");
            return;
        }
        if (!StringUtils.isEmpty(name) && !StringUtils.isEmpty(imagePath)) {
            setTodoStatus(todo, svgTag, name, imagePath, true, callback);
        } else {
            // Without an SVG tag the local update sends is_signed false whatever the element's own
            // flag; with a tag it sends the element's flag.
            boolean isSigQuiteLocal = svgTag != null ? todo.isSignedLocally() : false;
            updateSignatureElementOffline2(todo, svgTag, isSigQuiteLocal, callback);
        }
    }

    /**
     * Sends REMOVE_PAGE_EDITOR_LOCK for the bound page and maps the reply to the callback;
     * loadUserInfo sends the matching REQUEST_PAGE_EDITOR_LOCK.
     */
    @Override
    public void loadBinders(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("REMOVE_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_SIGNATURE_ELEMENT with the tag plus resource names and resolved paths,
     * where sendSignatureElementUpdate sends the signed flag instead. A null element or svgTag
     * logs and returns without calling the callback.
     */
    @Override
    public void updateMemberRoles(@NonNull BinderElement element, @NonNull String svgTag, List<String> names, List<String> filePaths, Callback<Void> callback) {
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateSignatureElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("svg_tag", svgTag);
        // names is put even when null. Paths are resolved as in fetchBinderMembers, skipping empty
        // entries and always sending a list.
        req.put("resource_names", names);
        List<String> absPaths = new ArrayList<>();
        if (filePaths != null) {
            for (String filePath : filePaths) {
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }
                File file = FileNameUtils.resolveFile(filePath, LoggerProvider.getInstance().getUserId());
                absPaths.add(file.getAbsolutePath());
            }
        }
        req.put("resource_paths", absPaths);
        Log.i(TAG, "updateSignatureElement(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Signature-element form of deleteElements2: one DELETE_PAGE_SIGNATURE_ELEMENT request lists
     * every given element id in order. A null or empty list logs and returns without a callback.
     */
    @Override
    public void removeMembers(@NonNull List<BinderElement> elements, Callback<Void> callback) {
        if (elements == null || elements.isEmpty()) {
            Log.w(TAG, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        List<String> elementIds = new ArrayList<>();
        for (BinderElement element : elements) {
            elementIds.add(element.getId());
        }
        req.put("elements", elementIds);
        Log.i(TAG, "deleteSignatureElements(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Starts the element list load, which also keeps delivering changes. The cache is emptied and
     * any earlier load cancelled first, then the handlers are registered under a new id, and only
     * then is the request carrying that id sent. Emptying the cache first means a reload builds
     * new objects for every element.
     */
    @Override
    public void loadMembers(Callback<List<BinderElement>> callback) {
        elementMap.clear();
        cancelElementsRequest();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        elementsRequestId = UUID.randomUUID().toString();
        requestClient.fetchBinder(elementsRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String id) {
                PageController.this.handleElementsResponse2(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String id) {
                // Later batches go to handleElementsUpdate2, which edits the cache this load
                // filled.
                PageController.this.handleElementsUpdate2(response);
            }
        });
        req.setRequestId(elementsRequestId);
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("property", "elements");
        req.setIncludeProperties(true);
        req.setSubscribe(true);
        requestClient.setTransferListener(req);
    }

    /**
     * Stores the page and listener used by the other methods. Nothing is cleared or cancelled
     * here, so loads and the subscription opened for an earlier page stay open until cleanup runs.
     */
    @Override
    public void bindListener(PageEntity page, BinderRequests.RosterListener listener) {
        this.page = page;
        this.listener = listener;
    }

    /**
     * Sends CREATE_PAGE_COMMENT with a position. A non-empty filePath adds the resolved absolute
     * path and duration; without one, the message must be non-empty or IllegalArgumentException is
     * thrown. The message is sent untrimmed, and index_x and index_y are always sent, negative
     * values included.
     */
    @Override
    public void fetchPages(int posX, int posY, String message, String filePath, long duration, List<String> mentionedIds, Callback<CommentPosition> callback) {
        Log.i(TAG, "createPositionComment() called with: x = {}, y = {}, text = {}, mediaPath = {}, mediaLength = {}, callback = {}", posX, posY, message, filePath, duration, callback);
        ApiRequest req = new ApiRequest("CREATE_PAGE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        if (StringUtils.isNotEmpty(filePath)) {
            File file = FileNameUtils.resolveFile(filePath, LoggerProvider.getInstance().getUserId());
            req.put("path", file.getAbsolutePath());
            req.put("duration", duration);
        } else if (StringUtils.isEmpty(message)) {
            throw new IllegalArgumentException("createComment(), <text> must not be empty!");
        }
        if (StringUtils.isNotEmpty(message)) {
            req.put("text", message);
        }
        req.put("index_x", posX);
        req.put("index_y", posY);
        if (mentionedIds != null && !mentionedIds.isEmpty()) {
            req.put("mentioned_user_ids", mentionedIds);
        }
        if (requestClient.hasAccount(page.getBinderId())) {
            req.setAdminRequest(true);
        }
        Log.i(TAG, "createPositionComment(), req={}", req);
        requestClient.openBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    CommentPosition position = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        // The new position comment's id is read from comment_id, and the object is
                        // not added to positionCommentMap; an ADD update for that id would cache a
                        // separate instance.
                        String commentId = data.getString("comment_id");
                        position = new CommentPosition();
                        position.setId(commentId);
                        position.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(position);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UNASSIGN_PAGE_SIGNATURE_ELEMENT for the element; a null element or unbound page logs
     * and returns without calling the callback.
     */
    @Override
    public void removeMember(@NonNull BinderElement signElement, Callback<Void> callback) {
        if (signElement == null) {
            Log.w(TAG, "unassignSignatureElement: no element!");
            return;
        }

        if (page == null) {
            Log.w(TAG, "unassignSignatureElement: <mPage> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("UNASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(signElement.getId());
        req.setObjectId(page.getObjectId());
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends SUBMIT_SIGNEE_VIEW_TIME keyed by the signee's id under the page's object id; a null
     * signee returns with no log and no callback call.
     */
    @Override
    public void deleteTodo(SignatureRequest signee, Callback<Void> callback) {
        if (signee == null) {
            return;
        }
        ApiRequest req = new ApiRequest("SUBMIT_SIGNEE_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(signee.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "submitSigneeViewTime: req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends CREATE_PAGE_SIGNATURE_ELEMENT with the tag and the integer type, marked as admin when
     * the client has an account for the binder. A null svgTag logs and returns without a callback,
     * while an empty one is still sent.
     */
    @Override
    public void fetchMember(String svgTag, int isTodo, Callback<BinderElement> callback) {
        if (svgTag == null) {
            Log.w(TAG, "createSignatureElement: no svg tag!");
            return;
        }

        ApiRequest req = new ApiRequest("CREATE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        if (requestClient.hasAccount(page.getBinderId())) {
            req.setAdminRequest(true);
        }
        req.put("svg_tag", svgTag);
        req.put("type", isTodo);
        Log.i(TAG, "createSignatureElement(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    BinderElement element = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        // The id comes from element_id here, not item_id, and the result is a new
                        // SignatureElement that is not cached in elementMap.
                        String elementId = data.getString("element_id");
                        element = new SignatureElement();
                        element.setId(elementId);
                        element.setObjectId(page.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(element);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Position-comment counterpart of loadMembers: it cancels the earlier load, registers handlers
     * under a new id, then sends RETRIEVE_LIST for page_position_comments. Unlike loadMembers it
     * keeps positionCommentMap, so comments seen before come back as the same objects.
     */
    @Override
    public void loadPages(Callback<List<CommentPosition>> callback) {
        cancelPositionCommentsRequest();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        positionCommentsRequestId = UUID.randomUUID().toString();
        requestClient.fetchBinder(positionCommentsRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String id) {
                PageController.this.handlePositionCommentsResponse2(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String id) {
                PageController.this.handlePositionCommentsUpdate2(response);
            }
        });
        req.setRequestId(positionCommentsRequestId);
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("property", "page_position_comments");
        req.setIncludeProperties(true);
        req.setSubscribe(true);
        requestClient.setTransferListener(req);
    }

    /**
     * Sends REQUEST_PAGE_EDITOR_LOCK for the bound page; loadBinders sends the matching release
     * request.
     */
    @Override
    public void loadUserInfo(Callback<Void> callback) {
        ApiRequest req = new ApiRequest("REQUEST_PAGE_EDITOR_LOCK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        Log.i(TAG, "requestPageEditor(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_EDITOR_TYPE with the integer editor type as given and reports the reply.
     */
    @Override
    public void deletePage(int type, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_PAGE_EDITOR_TYPE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("editor_type", type);
        Log.i(TAG, "updateEditorType: req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_ELEMENT with the tag, names and resolved paths for an existing element. It
     * then returns the element named by item_id in the reply, taken from elementMap when cached
     * and otherwise built fresh without caching. A null element or svgTag logs and returns with no
     * callback call.
     */
    @Override
    public void inviteMember(BinderElement element, String svgTag, List<String> names, List<String> filePaths, Callback<BinderElement> callback) {
        if (element == null || svgTag == null) {
            Log.w(TAG, "updateElement(), <element> or <svgTag> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_PAGE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(element.getId());
        req.setObjectId(page.getObjectId());
        req.put("svg_tag", svgTag);
        req.put("resource_names", names);
        List<String> absPaths = new ArrayList<>();
        if (filePaths != null) {
            for (String filePath : filePaths) {
                if (StringUtils.isEmpty(filePath)) {
                    continue;
                }
                File file = FileNameUtils.resolveFile(filePath, LoggerProvider.getInstance().getUserId());
                absPaths.add(file.getAbsolutePath());
            }
        }
        req.put("resource_paths", absPaths);
        Log.i(TAG, "updateElement(), req={}", req);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    BinderElement element = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String elementId = data.getString("item_id");
                        element = elementMap.get(elementId);
                        if (element == null) {
                            element = new BinderElement();
                            element.setId(elementId);
                            element.setObjectId(page.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(element);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_PAGE_VECTOR with the resolved absolute file path and the generate_feed flag. An
     * empty or null path logs and returns without calling cb, and the path is resolved against the
     * user id from requestClient.
     */
    @Override
    public void setMuted(String filePath, boolean generateFeed, Callback<Void> cb) {
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateVector(), <filePath> cannot be empty!");
            return;
        }

        File file = FileNameUtils.resolveFile(filePath, requestClient.getUserId());
        ApiRequest req = new ApiRequest("UPDATE_PAGE_VECTOR");
        req.setRequestId(UUID.randomUUID().toString());
        req.setId(page.getId());
        req.setObjectId(page.getObjectId());
        req.put("file_path", file.getAbsolutePath());
        req.put("generate_feed", generateFeed);
        requestClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String reqId) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (cb != null) {
                        cb.onCompleted(null);
                    }
                } else {
                    if (cb != null) {
                        cb.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Creates an element from a tag alone, so no names are sent and resource_paths is an empty
     * list.
     */
    @Override
    public void fetchBinder(String svgTag, int isTodo, Callback<BinderElement> callback, boolean supressFeed) {
        createElementWithPaths(svgTag, isTodo, null, null, callback, supressFeed);
    }

    /**
     * Edits only the text and mentions of a comment; the -1 coordinates keep index_x and index_y
     * out of the request.
     */
    @Override
    public void renameBinder(BinderMessage comment, String text, List<String> mentionedIds, Callback<Void> callback) {
        addMembers(comment, -1, -1, text, mentionedIds, callback);
    }

    /**
     * Creates a top-level comment by passing null as the replied-to message.
     */
    @Override
    public void createBinder(String comment, List<String> mentionedIds, String filePath, long duration, Callback<BinderMessage> callback) {
        createBinderFromTemplate(comment, mentionedIds, filePath, duration, null, callback);
    }

    /**
     * Deletes a single element by wrapping it in a one-item list for deleteElements2.
     */
    @Override
    public void updateMember(@NonNull BinderElement element, Callback<Void> cb) {
        deleteElements2(Arrays.asList(element), cb);
    }
}
