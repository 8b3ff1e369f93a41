package api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A request to the binder engine: its type (for example "LOGIN"), the object it addresses (a board,
 * an org or the user's own object), the item inside that object, named parameters and flags. The
 * answer comes back as an {@link ApiResponse} with the same request id.
 */
public class ApiRequest {

    private final String type;
    private String requestId;
    private String objectId;
    private String itemId;
    private String targetId;
    private String parentId;
    private String action;
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Set<String> flags = new LinkedHashSet<>();

    public ApiRequest(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    // ---- the object addressed ----

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setBoardId(String boardId) {
        this.objectId = boardId;
    }

    public String getBinderId() {
        return objectId;
    }

    public void setBinderId(String binderId) {
        this.objectId = binderId;
    }

    public void setClientId(String clientId) {
        this.objectId = clientId;
    }

    public void setTarget(String target) {
        this.objectId = target;
    }

    public void setOrgId(String orgId) {
        this.objectId = orgId;
    }

    public void setOwnerId(String ownerId) {
        this.objectId = ownerId;
    }

    public void setServerUrl(String serverUrl) {
        this.objectId = serverUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.objectId = baseUrl;
    }

    // ---- the item inside the object ----

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setId(String id) {
        this.itemId = id;
    }

    public void setEntityId(String entityId) {
        this.itemId = entityId;
    }

    /** The object a request works on or into (a folder, a live session's binder). */
    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    // ---- parameters ----

    public Map<String, Object> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    public boolean hasParam(String key) {
        return params.containsKey(key);
    }

    /** The parameters as response-data node, for reading with typed getters. */
    public ResponseData getParamData() {
        return new ResponseData(params);
    }

    public ApiRequest addParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public ApiRequest put(String key, Object value) {
        return addParam(key, value);
    }

    /** The workflow (flow) a step request works in: parameter "workflow_id". */
    public void setWorkflowId(String workflowId) {
        params.put("workflow_id", workflowId);
    }

    /** The workflow step a request works on: parameter "workflow_step_id". */
    public String getWorkflowStepId() {
        Object id = params.get("workflow_step_id");
        return id == null ? null : id.toString();
    }

    public void setWorkflowStepId(String workflowStepId) {
        params.put("workflow_step_id", workflowStepId);
    }

    /** Kotlin's req[key] = value. */
    public void set(String key, Object value) {
        addParam(key, value);
    }

    public ApiRequest putParam(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putArg(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addDataItem(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putData(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putBoolean(String key, boolean value) {
        return addParam(key, value);
    }

    public ApiRequest addParameter(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addArgument(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addArg(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addExtraParam(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addProperty(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addOption(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest addOptionalParam(String key, Object value) {
        if (value != null) {
            addParam(key, value);
        }
        return this;
    }

    public ApiRequest putExtra(String key, Object value) {
        return addParam(key, value);
    }

    public ApiRequest putFlag(String key, boolean value) {
        return addParam(key, value);
    }

    public void setBody(Object body) {
        addParam("body", body);
    }

    // ---- flags ----

    public boolean hasFlag(String flag) {
        return flags.contains(flag);
    }

    public ApiRequest addFlag(String flag) {
        flags.add(flag);
        return this;
    }

    private void setFlag(String flag, boolean on) {
        if (on) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    /** Subscribed requests keep answering with updates until unsubscribed. */
    public boolean isSubscribe() {
        return flags.contains("subscribe");
    }

    public void setSubscribe(boolean subscribe) {
        setFlag("subscribe", subscribe);
    }

    public void setSubscription(boolean subscribe) {
        setSubscribe(subscribe);
    }

    public void setSubscriptionEnabled(boolean subscribe) {
        setSubscribe(subscribe);
    }

    public void setRequireAccount(boolean on) {
        setFlag("require_account", on);
    }

    public void setAccountRequired(boolean on) {
        setRequireAccount(on);
    }

    public void setHasAccount(boolean on) {
        setRequireAccount(on);
    }

    public void setRequireAuth(boolean on) {
        setRequireAccount(on);
    }

    public void setAdminRequest(boolean on) {
        setFlag("admin", on);
    }

    public void setAsAdmin(boolean on) {
        setAdminRequest(on);
    }

    public void setAsync(boolean on) {
        setFlag("async", on);
    }

    public void setPersistent(boolean on) {
        setFlag("persistent", on);
    }

    public void setDownload(boolean on) {
        setFlag("download", on);
    }

    public void setIncludeShared(boolean on) {
        setFlag("include_shared", on);
    }

    public void setIncludeProperties(boolean on) {
        setFlag("include_properties", on);
    }

    public void setForce(boolean on) {
        setFlag("force", on);
    }

    public void setExpectResponse(boolean on) {
        setFlag("expect_response", on);
    }

    public void setWithCallback(boolean on) {
        setFlag("with_callback", on);
    }

    @Override
    public String toString() {
        return "ApiRequest{type='" + type + "', requestId='" + requestId + "', objectId='" + objectId
                + "', itemId='" + itemId + "', params=" + params + ", flags=" + flags + '}';
    }
}
