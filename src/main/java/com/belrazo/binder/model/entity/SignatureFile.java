package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SignatureFile is file entity for esign.
 */
public class SignatureFile extends BinderFile implements Parcelable {
    private static final String TAG = SignatureFile.class.getSimpleName();

    private WorkflowStep workflowStep;
    private BoardUser cachedCreator;

    /**
     * Only the id and objectId cross the parcel, read in the order writeToParcel writes them.
     * Cached creator and workflow step are not carried and are rebuilt on demand.
     */
    public static final Parcelable.Creator<SignatureFile> CREATOR =
            new Parcelable.Creator<SignatureFile>() {
                public SignatureFile createFromParcel(Parcel source) {
                    String id = source.readString();
                    String objectId = source.readString();

                    SignatureFile entity = new SignatureFile();
                    entity.setId(id);
                    entity.setObjectId(objectId);
                    return entity;
                }

                public SignatureFile[] newArray(int size) {
                    return new SignatureFile[size];
                }
            };

    public long getFileSize() {
        return super.getLong("file_size");
    }

    @Override
    public String getName() {
        return super.getString2("name");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    @Override
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    @Override
    public BinderPage getFirstPage() {
        // Each call sends a full page list request through getPages. Returns null when no pages
        // came back.
        List<BinderPage> pages = getPages();
        return (pages.size() > 0) ? pages.get(0) : null;
    }

    @Override
    public List<BinderPage> getPages() {
        // The callback fills this same list, which is then returned. The result holds whatever the
        // callback added by the time sendRequest returns. A non-success status leaves it empty.
        List<BinderPage> pages = new ArrayList<>();
        String reqId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(reqId);
        request.setItemId(id);
        request.setObjectId(objectId);
        request.addParam("property", "pages");

        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String code) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> list = data.getList("pages");
                    for (ResponseData item : list) {
                        // Null entries in the response list are skipped rather than turned into
                        // pages.
                        if (item == null) {
                            continue;
                        }

                        String pageId = item.getString("id");
                        EntityBase page = new BinderPage();
                        page.setId(pageId);
                        page.setObjectId(objectId);

                        pages.add((BinderPage)page);
                    }
                }
            }
        });

        return pages;
    }

    @Override
    public int getPageCount() {
        // Counting pages costs a full list request, not a stored value.
        return getPages().size();
    }

    @Override
    public BoardUser getCreator() {
        // Returns null when the creator id is empty.
        BoardUser cc = null;
        String creatorId = super.getString2("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // The cached user is reused only while the stored creator id still matches. A changed
            // id replaces it, and an empty id clears it.
            if (cachedCreator == null || !StringUtils.isEqual(cachedCreator.getId(), creatorId)) {
                cc = new BoardUser();
                cc.setId(creatorId);
                cc.setObjectId(objectId);
                cachedCreator = cc;
            } else {
                cc = cachedCreator;
            }
        } else {
            cachedCreator = null;
        }

        return cc;
    }

    public List<SignatureRequest> getSigneesWithSignatures() {
        // Keeps only signees with at least one element. This costs one signee list request.
        List<SignatureRequest> reqs = new ArrayList<>();
        List<SignatureRequest> signees = getSignees();
        for (SignatureRequest req : signees) {
            if (req.getElementsCount()> 0) {
                reqs.add(req);
            }
        }

        return reqs;
    }

    /**
     * Get the ResourceEntity of the converted PDF file of this signature file, if it is not converted, return null.
     *
     * @return ResourceEntity
     */
    public ResourceEntity getConvertedPdf() {
        String resrcId = getString2("converted_pdf_resource");
        // A null or empty resource id means no converted PDF, so null is returned.
        if (resrcId == null || resrcId.equals("")) {
            return null;
        }

        ResourceEntity resource = new ResourceEntity();
        resource.setId(resrcId);
        resource.setObjectId(objectId);
        return resource;
    }

    /**
     * Get the ResourceEntity of the conversion PDF with certificate of completion in this signature file, if it is not converted, return null.
     * @return ResourceEntity
     */
    public ResourceEntity getConvertedPdfWithCoc() {
        String resrcId = getString2("converted_pdf_with_coc_resource");
        // Same null or empty rule as getConvertedPdf.
        if (resrcId == null || resrcId.equals("")) {
            return null;
        }

        ResourceEntity resource = new ResourceEntity();
        resource.setId(resrcId);
        resource.setObjectId(objectId);
        return resource;
    }

    /**
     * Get all the signee of this signature file.
     *
     * @return List<SignatureRequest>
     */
    public List<SignatureRequest> getSignees() {
        // Filled by the callback in the same way as getPages. A non-success status gives an empty
        // list, and null entries are skipped.
        List<SignatureRequest> signees = new ArrayList<>();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(id);
        request.setObjectId(objectId);
        request.addParam("property", "signee");

        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String code) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    List<ResponseData> list = data.getList("signee");
                    for (ResponseData item : list) {
                        if (item == null) {
                            continue;
                        }

                        String signeeId = item.getString("id");
                        EntityBase signee = new SignatureRequest();
                        signee.setId(signeeId);
                        signee.setObjectId(objectId);

                        signees.add((SignatureRequest)signee);
                    }
                }
            }
        });

        return signees;
    }

    /**
     * Get current status of this signature file
     * @return int
     */
    public int getStatus() {
        return super.getInt("status");
    }

    /**
     * Check if current signature file is in progress or completed.
     * @return boolean
     */
    public boolean isFinished() {
        // True for either status 30 or status 40. Every other status returns false.
        return isInProgress() || isCompleted();
    }

    /**
     * Check if current signature file is completed.
     *
     * @return boolean
     */
    public boolean isCompleted() {
        int currStatus = getStatus();
        return currStatus == 40;
    }

    /**
     * Check if current signature file is in progress.
     *
     * @return boolean
     */
    public boolean isInProgress() {
        int currStatus = getStatus();
        return currStatus == 30;
    }

    /**
     * Check if current signature file is signed by order.
     *
     * @return boolean
     */
    public boolean isSignedByOrder() {
        return super.getBoolean("sign_by_order");
    }

    /**
     * Get the next signee which is required for signing this signature file.
     *
     * @return SignatureRequest
     */
    public SignatureRequest getNextPendingSignee() {
        // Without ordered signing, the current user's own unsubmitted request takes precedence
        // over earlier signees.
        if (!isSignedByOrder()) {
            SignatureRequest mySignee = this.getMySignee();
            if (mySignee != null && !mySignee.isSubmitted()) {
                return mySignee;
            }
        }

        // Otherwise returns the first unsubmitted signee in list order. Returns null when all have
        // submitted or the list is empty.
        List<SignatureRequest> signees = this.getSignees();
        for (SignatureRequest signee : signees) {
            if (!signee.isSubmitted())
                return signee;
        }
        return null;
    }

    /**
     * Get the name of current signature template.
     *
     * @return String
     */
    public String getTemplateName() {
        return super.getString2("template_name");
    }

    /**
     * Get the description of current signature template.
     *
     * @return String
     */
    public String getTemplateDescription() {
        return super.getString2("template_description");
    }

    /**
     * Get due date of current signature file
     *
     * @return long
     */
    public long getDueDate() {
        return super.getLong("due_date");
    }

    /**
     * Get the description of current signature file.
     *
     * @return String
     */
    public String getDescription() {
        return super.getString2("description");
    }

    /**
     * Get order number information
     *
     * @return String
     */
    public String getOrderNumber() {
        return super.getString2("order_number");
    }

    @Override
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");

    }

    /**
     * Get the original file name of this signature file, or its name if there is none.
     *
     * @return String
     */
    public String getDisplayName2() {
        String originalName = super.getString2("original_file_name");
        // Falls back to getName when the original file name is null or empty.
        return TextUtils.isEmpty(originalName) ? getName() : originalName;
    }

    /**
     * Get the workflow step information of this signature.
     *
     * @return WorkflowStep
     */
    public WorkflowStep getWorkflowStep() {
        // A found step is cached for later calls. If none was found, the request is sent again on
        // the next call.
        if (workflowStep == null) {
            // A list serves as the result holder because the anonymous callback may only capture
            // effectively final locals.
            List<WorkflowStep> steps = new ArrayList<>();
            String reqId = UUID.randomUUID().toString();
            ApiRequest request = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(reqId);
            request.setObjectId(objectId);
            request.addParam("base_object_id", id);
            client.sendRequest(request, new BinderSdk.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String code) {
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        ResponseData data = response.getData();
                        if (data != null) {
                            data.getString("workflow_id");
                            String stepId = data.getString("step_id");
                            // An empty step id adds nothing, so the method returns null.
                            if (!TextUtils.isEmpty(stepId)) {
                                WorkflowStep step = new WorkflowStep(objectId, stepId);
                                steps.add(step);
                            }
                        }
                    }
                }
            });

            if (!steps.isEmpty()) {
                workflowStep = steps.get(0);
            }
        }
        return workflowStep;

    }

    /**
     * Get the SignatureRequest object of current user. If current user does not belong to any single request, then return null.
     *
     * @return SignatureRequest
     */
    public SignatureRequest getMySignee() {
        // A new request object is built on every call and none is cached. Returns null when the
        // my_signee id is empty.
        SignatureRequest req = null;

        String id = super.getString2("my_signee");
        if (!StringUtils.isEmpty(id)) {
            req = new SignatureRequest();
            req.setId(id);
            req.setObjectId(objectId);
        }

        return req;
    }

    /**
     * Check if current signature file belongs to a template.
     *
     * @return boolean
     */
    public boolean isTemplate() {
        return super.getBoolean("is_template");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: id first, then objectId.
        dest.writeString(getId());
        dest.writeString(getObjectId());
    }

    public int getSignStatus() {
        return getInt("sign_status");
    }

    /** The signees in signing order (the list is kept in that order). */
    public List<SignatureRequest> getOrderedSigneesToSign() {
        return getSignees();
    }

    public List<SignatureRequest> getSignatureRequests() {
        return getSignees();
    }

    public String getBinderId() {
        return objectId;
    }

    public boolean isLocked() {
        return getBoolean("is_locked");
    }

    public long getSize() {
        return getLong("size");
    }

    public boolean isSequential() {
        return getBoolean("is_sequential");
    }

    public String getOriginalName() {
        return getDisplayName2();
    }

    /** The id of the signature file. */
    public String getFileId() {
        return getId();
    }

    /** The file this signature file was made from ("parent_file"); null when none. */
    public BinderFile getParentObject() {
        String id = super.getString2("parent_file");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        BinderFile parent = new BinderFile();
        parent.setId(id);
        parent.setObjectId(objectId);
        return parent;
    }

    /** A mock signature file's reference: the sequence of the real signature file it stands for. */
    public long getSignatureReference() {
        return getLong("signature_reference_sequence");
    }
}
