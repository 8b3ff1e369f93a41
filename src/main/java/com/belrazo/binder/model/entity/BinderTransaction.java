/*
 * Wraps a server-side transaction record, identified by an object id and an id, and reads its
 * fields through the EntityBase getters, turning several JSON-string properties into typed
 * objects. The list view, filter and step groups all come from custom_data, which parseCustomData
 * reads once on first access; reading it also loads the steps. Steps are fetched with a
 * RETRIEVE_LIST request whose callback refills a TreeSet ordered by order number and then
 * sequence, and isMyTurn, the step groups and getSteps work on copies of that set. Nested classes
 * model display status, mandatory-read attachments, step actions, action logs, steps and step
 * groups. Only the id and object id travel through a Parcel.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;
import app.board.helpers.CollectionUtils;
import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderTransaction extends EntityBase implements Parcelable {

    private static final String TAG = BinderTransaction.class.getSimpleName();

    private String title;
    private String subTitle;
    private String card;
    private String customTitle;
    private BoardUser creator;
    private ArrayMap<String, String> filter;
    private String listView;
    private WorkflowStep workflowStep;

    /**
     * Sorts steps by ascending order number and breaks ties by ascending sequence. A null on
     * either side compares as equal. Because the TreeSet below uses this comparator, two steps
     * with the same order number and the same sequence count as one entry, and only the first one
     * added is kept.
     */
    private final Comparator<Step> stepComparator = new Comparator<Step>() {
        @Override
        public int compare(Step step, Step step2) {
            if (step == null || step2 == null) {
                return 0;
            }
            int left = step.getOrderNumber();
            int right = step2.getOrderNumber();
            if (left < right) {
                return -1;
            } else if (left > right) {
                return 1;
            }
            return Long.compare(step.getSequence(), step2.getSequence());
        }
    };
    /**
     * Sorts references by ascending sequence. It is used to sort both the live and the deleted
     * reference lists.
     */
    private final Comparator<TodoEntity> referenceComparator = new Comparator<TodoEntity>() {
        @Override
        public int compare(TodoEntity reference, TodoEntity reference2) {
            return Long.compare(reference.getSequence(), reference2.getSequence());
        }
    };
    /**
     * Holds the steps from the most recent successful loadSteps response, already in comparator
     * order. Callers get copies of it and never the set itself.
     */
    private final TreeSet<Step> steps = new TreeSet<>(stepComparator);
    private String callbackUrl;
    private String content;
    private ArrayList<StepGroup> stepGroups = new ArrayList<>();

    /**
     * Is set at the start of parseCustomData, so custom_data is parsed at most once per instance,
     * even when the parse fails.
     */
    private boolean customDataParsed;

    private long unusedCounter = 0L;
    private long stepTimeout = 0L;
    private long createdTime = 0L;

    public BinderTransaction() {
    }

    public BinderTransaction(String objectId, String id) {
        super(objectId, id);
    }

    public static BinderTransaction create(@NonNull String objectId, @NonNull String id) {
        return new BinderTransaction(objectId, id);
    }

    public final BoardUser getCreator() {
        // The user is cached only once the creator id is non-empty, so an empty id is read again
        // on each call and the method returns null.
        if (creator == null) {
            String stepId = super.getString("creator");
            if (!TextUtils.isEmpty(stepId)) {
                creator = new BoardUser(objectId, stepId);
            }
        }

        return creator;
    }

    /**
     * Runs on the first call to getListView, getFilter or getStepGroups. If an exception happens
     * partway through, the fields set before it keep their values: for example, the filter may be
     * filled while stepGroups keeps its earlier list.
     */
    private void parseCustomData() {
        customDataParsed = true;
        String custom_data = getString("custom_data");
        if (TextUtils.isEmpty(custom_data)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(custom_data);

            listView = jsonObject.optString("listview");

            // Keys that come back empty are skipped, and every value is read with optString, so a
            // non-string value is stored as its string form.
            JSONObject filterObj = jsonObject.optJSONObject("filter");
            if (filterObj != null) {
                JSONArray names = filterObj.names();
                // names() is null for an empty object
                int count = names == null ? 0 : names.length();
                filter = new ArrayMap<>(count);
                for (int i = 0; i < count; i++) {
                    String key = names.optString(i);
                    if (!TextUtils.isEmpty(key)) {
                        filter.put(key, filterObj.optString(key));
                    }
                }
            }

            JSONArray stepGroupsJson = jsonObject.optJSONArray("steps_groups");
            if (stepGroupsJson != null) {
                int count = stepGroupsJson.length();
                stepGroups = new ArrayList<>(count);

                // Loads the steps here so StepGroup.fromJson can count the steps in each group
                // when the group JSON has no req_assignees.
                List<Step> steps = loadSteps();

                for(int i = 0; i < count; ++i) {
                    JSONObject jsonItem = stepGroupsJson.getJSONObject(i);
                    StepGroup group = StepGroup.fromJson(jsonItem, steps);
                    stepGroups.add(group);
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Malformed custom_data={}", custom_data);
        }
    }

    public String getDisplayTitle() {
        // Falls back to the object id when no custom title has been set, or when it was set to an
        // empty string.
        if (TextUtils.isEmpty(customTitle)) {
            return objectId;
        }
        return customTitle;
    }

    public final long getExpirationDate() {
        return getLong("expiration_date");
    }

    public String getCallbackUrl() {
        // This lazy read caches only non-empty values, so an empty callback_url is read again on
        // every call. getCard and getContent follow the same pattern.
        if (TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = getString("callback_url");
        }
        return callbackUrl;
    }

    public final String getCard() {
        if (TextUtils.isEmpty(card)) {
            card = getString("card");
        }
        return card;
    }

    public String getListView() {
        if (!customDataParsed) {
            parseCustomData();
        }
        return listView;
    }

    public final String getContent() {
        if (TextUtils.isEmpty(content)) {
            content = getString("content");
        }
        return content;
    }

    @NonNull
    public final List<TodoEntity> getDeletedTransactionReferences() {
        List<TodoEntity> deleteds = new ArrayList<>();
        ArrayList<String> deletedTransactionReferences = super.getStringList("deleted_transaction_references");
        if (deletedTransactionReferences != null) {
            for (String stepId : deletedTransactionReferences) {
                TodoEntity step = new TodoEntity(objectId, stepId);
                deleteds.add(step);
            }
        }
        Collections.sort(deleteds, referenceComparator);
        return deleteds;
    }

    /**
     * Parses the display_status JSON string. It returns null when the string is empty or
     * malformed; a malformed string is only logged.
     */
    public final DisplayStatus getDisplayStatus() {
        String statusJson = super.getString("display_status");
        if (!TextUtils.isEmpty(statusJson)) {
            try {
                return DisplayStatus.fromJson(new JSONObject(statusJson));
            } catch (JSONException e) {
                Log.w(TAG, "Malformed display_status={}", statusJson);
            }
        }
        return null;
    }

    public Map<String, String> getFilter() {
        if (!customDataParsed) {
            parseCustomData();
        }
        return filter;
    }

    @NonNull
    public final List<MandatoryReadAttachment> getMandatoryReadAttachments(
        @NonNull Step step,
        @NonNull StepAction stepAction
    ) {
        // Starts as the immutable empty list and is swapped for an ArrayList before anything is
        // added, so every early return hands back an empty list.
        List<MandatoryReadAttachment> result = Collections.emptyList();

        // An action that explicitly sets primary to false gets no attachments. An action that
        // never specified primary is treated like a primary one.
        if (stepAction.hasPrimary && !stepAction.isPrimary) {
            return result;
        }
        final List<TodoEntity> references = getTransactionReferences();
        if (CollectionUtils.isEmpty(references)) {
            return result;
        }

        final String customDataString = getString("custom_data");
        if (TextUtils.isEmpty(customDataString)) {
            return result;
        }

        try {
            final JSONObject customDataJSON = new JSONObject(customDataString);
            final JSONArray mandatoryAttachments = customDataJSON.optJSONArray("mandatory_read_attachments");
            if (mandatoryAttachments == null) {
                return result;
            }
            final int count = mandatoryAttachments.length();
            result = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final JSONObject attachment = mandatoryAttachments.optJSONObject(i);
                if (attachment == null) {
                    continue;
                }
                final TodoEntity reference;
                // Each attachment names its reference by sequence. For example, id 42 matches the
                // reference whose getSequence() is 42; attachments with no matching reference are
                // skipped.
                final long id = attachment.optLong("id");
                TodoEntity tmp = null;
                for (TodoEntity r : references) {
                    if (r.getSequence() == id) {
                        tmp = r;
                        break;
                    }
                }
                reference = tmp;
                if (reference == null) {
                    continue;
                }
                final MandatoryReadAttachment mraResult = MandatoryReadAttachment.fromJson(reference, attachment);

                // A null steps array means the attachment applies to every step. Otherwise the
                // current step's sequence must appear in it: for example, steps [5, 7] with step
                // sequence 7 is included, while sequence 6 is not.
                boolean hasStep = false;
                if (mraResult.steps != null) {
                    for (long s : mraResult.steps) {
                        if (s == step.getSequence()) {
                            hasStep = true;
                            break;
                        }
                    }
                } else {
                    hasStep = true;
                }
                if (hasStep) {
                    result.add(mraResult);
                }

            }
        } catch (Exception e) {
            // On a parse failure, the attachments already collected are still returned.
            Log.w(
                TAG,
                "Unable to get mandatory read attachments: " +
                    "malformed custom_data={}", customDataString);
        }

        return result;
    }

    @NonNull
    public final List<TodoEntity> getTransactionReferences() {
        // Only references of type 0 are kept. When this transaction's own type is not 0, each of
        // them is accepted. When it is 0, a reference must also have a non-deleted original file
        // and a non-empty references list.
        List<TodoEntity> referencesList = new ArrayList<>();
        ArrayList<String> transactionReferences = super.getStringList("transaction_references");
        if (transactionReferences != null) {
            for (String stepId : transactionReferences) {
                TodoEntity step = new TodoEntity(objectId, stepId);
                if (!(step.getType() == 0)) {
                    continue;
                }

                if (this.getType() != 0) {
                    referencesList.add(step);
                } else {
                    List<EntityBase> references =  step.getReferences();
                    if (!step.isOriginalFileDeleted() && references != null && !references.isEmpty()) {
                        referencesList.add(step);
                    }
                }
            }
        }
        Collections.sort(referencesList, referenceComparator);
        return referencesList;
    }

    /** The attachments of the transaction (its references), as getTransactionReferences. */
    @NonNull
    public final List<TodoEntity> getReferences() {
        return getTransactionReferences();
    }

    public final boolean isMyTurn() {
        // Returns false at once for any status other than 10. Otherwise the steps are walked in
        // comparator order.
        if (this.getStatus() != 10) {
            return false;
        }
        Integer prev = null;
        List<Step> steps = loadSteps();
        for (Step s : steps) {
            // When the attachment limit works out to 100, steps that already have action logs are
            // passed over just like finished steps. getAttachmentLimit is called on each
            // iteration.
            if (getAttachmentLimit() == 100 && s.hasActionLogs()) {
                continue;
            }

            if (s.isFinishedStep()) {
                continue;
            }

            // prev is fixed by the first step that is neither finished nor skipped. Reaching a
            // later step with a higher order number ends the search with false, so only the lowest
            // pending order number can match. For example, with pending orders 1, 1, 2 and the
            // current user assigned only at order 2, the result is false.
            int next = s.getOrderNumber();
            if (prev == null) {
                prev = next;
            } else if (next > prev) {
                return false;
            }
            UserBase assignee = s.getAssignee();
            if (assignee != null && assignee.isMyself()) {
                return true;
            }
        }
        return false;
    }

    public List<StepGroup> getStepGroups() {
        if (!customDataParsed) {
            parseCustomData();
        }
        return new ArrayList<>(stepGroups);
    }

    public long getStepTimeout() {
        // The value is read and clamped only while the cached value is 0. A stored 0 becomes
        // 30000, 5000 becomes 10000, 200000 becomes 180000, and 60000 stays 60000.
        if (stepTimeout == 0L) {
            stepTimeout = this.getInt("step_timeout");
            if (stepTimeout == 0L) {
                stepTimeout = 30 * 1000L;
            } else if (stepTimeout < 10 * 1000L) {
                stepTimeout = 10 * 1000L;
            } else if (stepTimeout > 180 * 1000L) {
                stepTimeout = 180 * 1000L;
            }
        }
        return stepTimeout;
    }

    public final List<Step> loadSteps() {
        // Sends a RETRIEVE_LIST request for the steps property and returns a copy of the set as it
        // stands when send returns. The callback changes the set only when the response succeeds
        // and carries a non-empty steps list; on failure, null data or an empty list, the earlier
        // steps are kept.
        final String requestId = UUID.randomUUID().toString();
        final ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setId(this.id);
        request.setObjectId(this.objectId);
        request.addParameter("property", "steps");
        client.send(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                if (!apiResponse.isSuccess()) {
                    Log.d(TAG, "retrieve steps failed, errorCode={}, errorMsg={}", apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                } else {
                    ResponseData data = apiResponse.getData();
                    if (data == null) {
                        Log.w(TAG, "retrieve steps, empty data, resp={}", apiResponse);
                    } else {
                        List<ResponseData> steps = data.getList("steps");
                        if (CollectionUtils.isEmpty(steps)) {
                            Log.w(TAG, "retrieve steps, empty steps, resp={}", apiResponse);
                        } else {
                            // The set is cleared and rebuilt from the response ids, and the
                            // comparator re-sorts them, so response order does not matter.
                            BinderTransaction.this.steps.clear();
                            for (ResponseData step : steps) {
                                String stepId = step.getString("id");
                                Step item = new Step(objectId, stepId);
                                BinderTransaction.this.steps.add(item);
                            }
                        }
                    }
                }
            }
        });
        return new ArrayList<>(steps);
    }

    /**
     * Returns 300 when a list view is set, 200 when a card is set or the type is not 0, and 100
     * otherwise. Calling getListView may trigger the one-time custom_data parse, which in turn
     * loads steps.
     */
    public int getAttachmentLimit() {
        int limit;
        if (!TextUtils.isEmpty(getListView())) {
            limit = 300;
        } else if (!TextUtils.isEmpty(getCard()) || this.getType() != 0) {
            limit = 200;
        } else {
            limit = 100;
        }
        return limit;
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getSubType() {
        return getInt("sub_type");
    }

    public boolean isFinished() {
        return getStatus() >= 30;
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads id and then object id, so this write order must stay in
        // step with it.
        dest.writeString(this.getId());
        dest.writeString(this.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BinderTransaction> CREATOR = new Creator<BinderTransaction>() {
        @Override
        public BinderTransaction createFromParcel(Parcel in) {
            return new BinderTransaction(in);
        }

        @Override
        public BinderTransaction[] newArray(int size) {
            return new BinderTransaction[size];
        }
    };

    protected BinderTransaction(Parcel in) {
        this.setId(in.readString());
        this.setObjectId(in.readString());
    }

    public WorkflowStep getWorkflowStep() {
        // Builds a result only when the callback has added a step by the time send returns. An
        // empty list returns null without caching anything, so the next call sends the request
        // again. Otherwise the first step is cached for later calls.
        if (workflowStep == null) {

            List<WorkflowStep> steps = new ArrayList<>();
            final String requestId = UUID.randomUUID().toString();
            final ApiRequest request = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(requestId);
            request.setObjectId(objectId);
            request.addParameter("base_object_id", id);

            client.send(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse, String s) {
                    ApiResponse.ResponseStatus status = apiResponse.getStatus();
                    // A step is added only on SUCCESS status, non-null data and a non-empty
                    // step_id.
                    if (status == ApiResponse.ResponseStatus.SUCCESS) {
                        ResponseData data = apiResponse.getData();
                        if (null != data) {
                            data.getString("workflow_id");
                            String stepId = data.getString("step_id");
                            if (!TextUtils.isEmpty(stepId)) {
                                WorkflowStep step = new WorkflowStep(objectId, stepId);
                                steps.add(step);
                            }
                        }
                    }
                }
            });

            if (steps.isEmpty()) {
                return null;
            }

            workflowStep = steps.get(0);
        }

        return workflowStep;
    }

    public int getStatus() {
        return this.getInt("status");
    }

    public final long getSequence() {
        return super.getLong("sequence");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public String getPin() {
        return this.getString("pin");
    }

    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    public final String getTitle() {
        // Unlike the lazy getters, the title and subtitle are read again on every call, and the
        // fields only keep the latest value.
        title = this.getString("title");
        return title;
    }

    public final String getSubTitle() {
        subTitle = this.getString("sub_title");
        return subTitle;
    }

    public final String getTemplateName() {
        return this.getString("template_name");
    }

    public final String getTemplateDescription() {
        return this.getString("template_description");
    }

    public long getCreatedTime() {
        // Cached once non-zero, so a zero created_time is read again on each call.
        if (createdTime == 0L) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    public static class CustomizedStyle {
        public final String textColor;
        public final String backgroundColor;

        CustomizedStyle(String textColor, String backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        /**
         * Missing keys become empty strings through optString.
         */
        static CustomizedStyle fromJson(@NonNull JSONObject value) {
            return new CustomizedStyle(
                value.optString("text_color"),
                value.optString("background_color")
            );
        }
    }

    public static class DisplayStatus {
        public final String text;
        public final String style;
        public final CustomizedStyle customizedStyle;

        private DisplayStatus(String text, String style, CustomizedStyle customizedStyle) {
            this.text = text;
            this.style = style;
            this.customizedStyle = customizedStyle;
        }

        static DisplayStatus fromJson(@NonNull JSONObject value) {
            // customizedStyle stays null when customized_style is missing or is not an object.
            JSONObject cs = value.optJSONObject("customized_style");
            CustomizedStyle customizedStyle = null;
            if (cs != null) {
                customizedStyle = CustomizedStyle.fromJson(cs);
            }
            return new DisplayStatus(
                value.optString("text"),
                value.optString("style"),
                customizedStyle
            );
        }
    }

    /**
     * One entry of custom_data's mandatory_read_attachments, paired with the transaction reference
     * it points to.
     */
    public static class MandatoryReadAttachment {
        @NonNull
        public final TodoEntity reference;
        @NonNull
        public final String readButtonLabel;
        @NonNull
        public final String readDisclaimer;
        @NonNull
        public final boolean readUntilLastPage;
        /**
         * Lists the step sequences the attachment applies to; null means all steps.
         */
        @Nullable
        private final long[] steps;

        private MandatoryReadAttachment(
            @NonNull TodoEntity reference,
            @Nullable long[] steps,
            @NonNull String readButtonLabel,
            @NonNull String readDisclaimer,
            boolean readUntilLastPage) {
            this.reference = reference;
            this.steps = steps;
            this.readButtonLabel = readButtonLabel;
            this.readDisclaimer = readDisclaimer;
            this.readUntilLastPage = readUntilLastPage;
        }

        static MandatoryReadAttachment fromJson(@NonNull TodoEntity reference, @NonNull JSONObject value) {
            JSONArray jsonSteps = value.optJSONArray("steps");
            long[] steps = null;
            if (jsonSteps != null) {
                steps = new long[jsonSteps.length()];
                for (int i = 0; i < jsonSteps.length(); i++) {
                    // Entries that cannot be read as a number are stored as -1.
                    long stepId = jsonSteps.optLong(i, -1L);
                    steps[i] = stepId;
                }
            }
            return new MandatoryReadAttachment(
                reference,
                steps,
                value.optString("read_button_label"),
                value.optString("read_disclaimer"),
                value.optBoolean("read_until_last_page"));
        }
    }

    public static class StepAction {
        public final boolean isPrimary;
        /**
         * Records whether the JSON had a primary key at all, so toJson writes primary back only
         * when it was present and getMandatoryReadAttachments can tell "not primary" apart from
         * "unspecified".
         */
        private final boolean hasPrimary;

        public final String id;
        public final String style;
        public final String text;
        public final String payload;
        public final String feedMsg;

        public boolean forceRead;
        public final String type;

        public StepAction(String id, String style, String text, String payload, String feedMsg, boolean hasPrimary, boolean isPrimary, boolean forceRead, String type) {
            this.id = id;
            this.style = style;
            this.text = text;
            this.payload = payload;
            this.feedMsg = feedMsg;
            this.hasPrimary = hasPrimary;
            this.isPrimary = isPrimary;
            this.forceRead = forceRead;
            this.type = type;
        }

        static StepAction fromJson(@NonNull JSONObject value) {
            return new StepAction(
                value.optString("id"),
                value.optString("style"),
                value.optString("text"),
                value.optString("payload"),
                value.optString("feed_msg"),
                value.has("primary"), // whether 'primary' has been specified
                value.optBoolean("primary", false),
                value.optBoolean("force_read", false),
                value.optString("type", null)
            );
        }

        public boolean isForceRead() {
            return forceRead;
        }

        public void setForceRead(boolean forceRead) {
            this.forceRead = forceRead;
        }

        public JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("id", id);
                value.put("style", style);
                value.put("text", text);
                value.put("payload", payload);
                value.put("feed_msg", feedMsg);
                if (hasPrimary)
                    value.put("primary", isPrimary);
                value.put("force_read", forceRead);
                if (!TextUtils.isEmpty(type))
                    value.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }

        /**
         * Maps the six known ACTION_TYPE_ values to lowercase words. A null or unknown type yields
         * an empty string.
         */
        public  String getActionType() {
            String result = "";
            if (type == null) {
                return result;
            }
            switch (type) {
                case "ACTION_TYPE_ACKNOWLEDGE":
                    result = "acknowledge";
                    break;
                case "ACTION_TYPE_APPROVE":
                    result = "approve";
                    break;
                case "ACTION_TYPE_CONFIRM":
                    result = "confirm";
                    break;
                case "ACTION_TYPE_DECLINE":
                    result = "decline";
                    break;
                case "ACTION_TYPE_UPLOAD":
                    result = "upload";
                    break;
                case "ACTION_TYPE_REOPEN":
                    result = "reopen";
                    break;
            }
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "StepAction{" +
                    "mId='" + id + '\'' +
                    ", mText='" + text + '\'' +
                    ", mPayload='" + payload + '\'' +
                    ", mFeedMsg='" + feedMsg + '\'' +
                    ", mIsPrimary=" + isPrimary +
                    ", mForceRead=" + forceRead +
                    ", mType=" + type +
                    '}';
        }
    }

    public static class ActionLog extends EntityBase {

        ActionLog(String objectId, String entityId) {
            super(objectId, entityId);
        }

        public String getClickButtonId() {
            return this.getString("click_btn_id");
        }
    }

    /** A step as a feed reports it: a step assigned to someone. */
    public static class TransactionAssignee extends Step {
        public TransactionAssignee(String objectId, String entityId) {
            super(objectId, entityId);
        }
    }

    /** A step completion as a feed reports it: an action log entry. */
    public static class TransactionCompletion extends ActionLog {
        public TransactionCompletion(String objectId, String entityId) {
            super(objectId, entityId);
        }
    }

    public static class Step extends EntityBase {
        private long sequence = -1L;
        private int orderNumber = -1;
        private String actionStyle;
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);

        public Step(String objectId, String entityId) {
            super(objectId, entityId);
        }

        public BoardUser getAssignee() {
            // Always builds a BoardUser, even when the assignee id is empty, so this never returns
            // null.
            String assignee = getString("assignee");
            return new BoardUser(objectId, assignee);
        }

        public int getOrderNumber() {
            // -1 marks "not yet read", so an order_number of exactly -1 is parsed again on each
            // call. A value that is missing or not numeric is cached as 0.
            if (orderNumber == -1) {
                try {
                    orderNumber = Integer.parseInt(this.getString("order_number"));
                } catch (NumberFormatException ne) {
                    orderNumber = 0;
                }
            }
            return orderNumber;
        }

        public long getSequence() {
            // Cached with -1 as the "not yet read" mark; getSequenceFromServer skips the cache.
            if (sequence == -1L) {
                sequence = this.getLong("sequence");
            }
            return sequence;
        }

        public final long getSequenceFromServer() {
            return super.getLong("sequence");
        }

        public int getStatus() {
            return this.getInt("status");
        }

        private static boolean isClosedStatus(int status) {
            // Statuses 20, 30 and 40 count as closed, and any other value is open.
            return status == 20 ||
                status == 30 ||
                status == 40;
        }

        public boolean hasActionLogs() {
            if (!actionLogs.isEmpty()) {
                return true;
            }
            // Fills actionLogs as a side effect when it is empty.
            getActionLogs();
            return !actionLogs.isEmpty();
        }

        public String getActionsJson() {
            return this.getString("actions");
        }

        @NonNull
        public List<ActionLog> getActionLogs() {
            // Fills the cache only while it is empty, so a step with no action_logs reads the
            // property again on each call. Callers get a copy.
            if (actionLogs.isEmpty()) {
                List<String> logs = this.getStringList("action_logs");
                if (logs != null && !logs.isEmpty()) {
                    for (String log : logs) {
                        actionLogs.add(new ActionLog(objectId, log));
                    }
                }
            }
            return new ArrayList<>(actionLogs);
        }

        public String getActionStyle() {
            if (TextUtils.isEmpty(actionStyle)) {
                actionStyle = getString("action_style");
            }
            return actionStyle;
        }

        @NonNull
        public List<StepAction> getActions() {
            // Parses the actions JSON array once into the cache. If an element is malformed, the
            // actions parsed before it are kept and the rest are dropped; since the cache is then
            // non-empty, no re-parse happens.
            if (actions.isEmpty()) {
                String aj = getActionsJson();
                if (!TextUtils.isEmpty(aj)) {
                    try {
                        JSONArray ja = new JSONArray(aj);
                        int count = ja.length();
                        for (int i = 0; i < count; i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            actions.add(StepAction.fromJson(jo));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Malformed actions={}", aj);
                    }
                }
            }
            return new ArrayList<>(actions);
        }

        public boolean isFinishedStep() {
            return isClosedStatus(getStatus());
        }
    }

    public static class StepGroup {
        private final String groupName;
        private final int orderNumber;
        private final int requiredAssignees;

        private StepGroup(int orderNumber, int requiredAssignees, String groupName) {
            this.orderNumber = orderNumber;
            this.requiredAssignees = requiredAssignees;
            this.groupName = groupName;
        }

        /**
         * An explicit req_assignees wins. Otherwise the count is the number of loaded steps with
         * the same order number: for example, order 2 against steps with orders 1, 2, 2 gives 2.
         * An empty steps list gives 0.
         */
        static StepGroup fromJson(@NonNull JSONObject jsonObject, List<Step> steps) {
            int order = jsonObject.optInt("order_number");
            if (jsonObject.has("req_assignees"))
                return new StepGroup(order, jsonObject.optInt("req_assignees"), jsonObject.optString("group_name"));

            int realReqAssignee = 0;
            for (Step step : steps) {
                if (step.getOrderNumber() == order) {
                    ++realReqAssignee;
                }
            }
            return new StepGroup(order, realReqAssignee, jsonObject.optString("group_name"));
        }

        public String getGroupName() {
            return groupName;
        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public int getRequiredAssignees() {
            return requiredAssignees;
        }
    }

    public List<Step> getSteps() {
        return loadSteps();
    }

    public long getDueTime() {
        return getLong("due_date");
    }

    /**
     * Like find below, this creates a fresh instance with the given ids and does no lookup.
     */
    public static BinderTransaction newInstance(String objectId, String id) {
        return create(objectId, id);
    }

    public void setItemId(String itemId) {
        setId(itemId);
    }

    public static BinderTransaction find(String objectId, String id) {
        return create(objectId, id);
    }

    public String getSubtitle() {
        return getSubTitle();
    }

    /** The due date: the expiration date. */
    public long getDueDate() {
        return getExpirationDate();
    }

    public String getDescription() {
        return getSubTitle();
    }

    /** The flow step the transaction belongs to, or null. */
    public WorkflowStep getFlowStep() {
        return getWorkflowStep();
    }

    public boolean isCompleted() {
        return isFinished();
    }
}
