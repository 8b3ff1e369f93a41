/*
 * Signee model for a signature. Server-backed getters read named properties through EntityBase,
 * while status, color, signer, element count and the local submission, flag and decline fields
 * live only on this object and change only through setters. getSignatureStatus combines this
 * signee's properties with the current SignatureFile to pick a status number. getActor resolves
 * the actor id to a binder member, falling back to removed users and then to a plain UserBase.
 * getElements asks the client for the elements list and builds a SignatureElement for each id in
 * the reply.
 */
package com.belrazo.binder.model.entity;

import androidx.annotation.NonNull;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import util.TextHelper;
import app.binder.model.BoardUser;
import app.binder.model.SignatureElement;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SignatureRequest extends EntityBase {

    private UserBase actorCache;
    private BoardUser resolvedActor;

    private int status;
    private int elementCount;
    private int color;

    private boolean locallySubmitted;
    private boolean flagged;
    private String localDeclineReason;

    private UserBase signer;

    /**
     * The list is final so the anonymous callback can add to it. The same list object is returned,
     * holding one SignatureElement per "id" in a successful reply; an unsuccessful reply adds
     * nothing.
     */
    public List<SignatureElement> getElements() {
        final List<SignatureElement> elements = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setId(id);
        request.setObjectId(objectId);
        request.addParam("property", "elements");
        client.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse apiResponse, String s) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = apiResponse.getData();
                    List<ResponseData> resultList = data.getList("elements");
                    if (resultList != null) {
                        for (ResponseData match : resultList) {
                            String entityId = match.getString("id");
                            SignatureElement element = new SignatureElement();
                            element.setId(entityId);
                            element.setObjectId(objectId);
                            elements.add(element);
                        }
                    }
                }
            }
        });

        return elements;
    }

    public SignatureFile getCurrentSignature() {
        String fileId = super.getString2("current_signature");
        if (!TextHelper.isEmpty(fileId)) {
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(fileId);
            signatureFile.setObjectId(objectId);
            return signatureFile;
        }
        return null;
    }

    // Derives a status code from this signee's state within the current signature file.
    public int getSignatureStatus() {
        // Checks run in this order: not in getSigneesWithSignatures gives 0; submitted gives 3
        // with zero submitted elements or 4 otherwise; then file status 10 gives 1 and 40 gives 5;
        // unordered signing gives 2; in ordered signing only the next pending signee gets 2 and
        // every other signee gets 1. For example, a listed, unsubmitted signee whose file has
        // status 10 gets 1. Membership and the next-signee test use EntityBase.equals, so id,
        // objectId and class must all match.
        SignatureFile signatureFile = getCurrentSignature();
        if (!signatureFile.getSigneesWithSignatures().contains(this)) {
            return 0;
        } else if (isSubmitted()) {
            if (getSubmittedElementsCount() == 0) {
                return 3;
            } else {
                return 4;
            }
        } else if (signatureFile.getStatus() == 10) {
            return 1;
        } else if (signatureFile.getStatus() == 40) {
            return 5;
        } else if (!signatureFile.isSignedByOrder()) {
            return 2;
        } else {
            return signatureFile.getNextPendingSignee().equals(this)
                    ? 2
                    : 1;
        }
    }

    /**
     * A new lookup runs only when the actor id differs from the cached one. The resolved BoardUser
     * is preferred, and the UserBase is returned when no member matched. An empty actor id leaves
     * both fields as they were.
     */
    public UserBase getActor() {
        String actorId = super.getString2("actor");
        if (!StringUtils.isEmpty(actorId)) {
            if (actorCache == null || !StringUtils.isEqual(actorCache.getId(), actorId)) {
                actorCache = new UserBase(objectId, actorId);
                resolvedActor = findMemberById(actorCache.getUserId());
            }
        }
        return resolvedActor == null ? actorCache : resolvedActor;
    }

    public String getOrderNumber() {
        return super.getString2("order_number");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    /**
     * Returns the value set through setStatus, not a server property; it is 0 until set.
     */
    public int getStatus() {
        return status;
    }

    public int getSubmittedElementsCount() {
        return super.getInt("submitted_elements_count");
    }

    public UserBase getSigner() {
        return signer;
    }

    /**
     * Searches a Binder2 built from this objectId alone, current members before removed users, and
     * the first user id match wins. An empty id returns null without building the Binder2.
     */
    private BoardUser findMemberById(@NonNull String memberId) {
        if (TextHelper.isEmpty(memberId)) {
            return null;
        }
        Binder2 binder = new Binder2();
        binder.setObjectId(objectId);

        for (BoardUser boardMember : binder.getMembers()) {
            if (boardMember.getUserId().equals(memberId)) {
                return boardMember;
            }
        }

        for (BoardUser removedUser : binder.getRemovedUsersWithCover()) {
            if (removedUser.getUserId().equals(memberId)) {
                return removedUser;
            }
        }
        return null;
    }

    public boolean isAnonymous() {
        return super.getBoolean("is_anonymous");
    }

    public boolean isLocallySubmitted() {
        return locallySubmitted;
    }

    public boolean isSubmitted() {
        return super.getBoolean("is_submitted");
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setLocallySubmitted(boolean locallySubmitted) {
        this.locallySubmitted = locallySubmitted;
    }

    public void setLocalDeclineReason(String localDeclineReason) {
        this.localDeclineReason = localDeclineReason;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    /** The color this signer's fields are drawn in (chosen locally per signer). */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setSigner(UserBase signer) {
        this.signer = signer;
    }

    /**
     * Reads the "msg" property; localDeclineReason is a separate local field and is not read here.
     */
    public String getDeclineReason() {
        return super.getString2("msg");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /**
     * Same as isSubmitted; isLocallySubmitted is not consulted.
     */
    public boolean isCompleted() {
        return isSubmitted();
    }

    public int getElementsCount() {
        return super.getInt("elements_count");
    }

    public int getHintCount() {
        return getInt("hint_count");
    }
}
