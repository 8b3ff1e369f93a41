/*
 * Signature file model that wraps a SignatureFile and works out all its answers in the
 * constructor: the signee list, the next pending signee, the owner, the state, and the reason and
 * time taken from the first signee entry whose status is 3. Per-user queries find the matching
 * signee entry by unique id and org id and throw if there is none. As a Parcelable it writes only
 * the file's id and objectId; reading them builds a new SignatureFile with just those two fields
 * and runs the same constructor on it.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.sdk.chat.model.SignFile;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class SignFileImpl extends FileImpl implements SignFile {
    /**
     * Must be assigned before the helpers below run, because each of them reads this field.
     */
    private final SignatureFile signatureFile;

    private final List<User> allSignees;
    private final User currentSignee;
    private final User owner;
    private final SignFileState state;
    private final String declineReason;
    private final long declineTime;

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    public SignFileImpl(SignatureFile file) {
        super(file);
        signatureFile = file;

        allSignees = buildAllSignees();
        // Null when the file has no next pending signee, since toUser maps null to null.
        currentSignee = toUser(file.getNextPendingSignee());
        owner = new UserImpl(file.getCreator());
        state = SignFileState.valueOf(file.getStatus());
        declineReason = loadDeclineReason();
        declineTime = loadDeclineTime();
    }

    private List<User> buildAllSignees() {
        List<User> ret = new ArrayList<>();

        for (SignatureRequest sr : signatureFile.getSignees()) {
            ret.add(toUser(sr));
        }

        return ret;
    }

    /**
     * The unique id must match, and then the org ids must agree: both empty matches, and so does
     * the same non-empty value. User org "" with entry org null matches; user "A" with entry "B",
     * or user "" with entry "A", is skipped and the search goes on.
     */
    private SignatureRequest findSigneeEntry(User user) {
        List<SignatureRequest> signees = signatureFile.getSignees();
        String orgId = user.getOrgId();

        for (SignatureRequest request : signees) {
            UserBase userBase = request.getActor();
            String entityOrgId = userBase.getOrgId();

            // Calls equals on the entry's id, so an entry without a unique id throws here.
            if (!userBase.getUniqueId().equals(user.getUniqueId())) { continue; }

            // Check orgId
            if (StringUtils.isEmpty(orgId) && StringUtils.isEmpty(entityOrgId)) {
                return request; // return if both are no orgId
            } else if (!StringUtils.isEmpty(orgId) && orgId.equals(entityOrgId)) {
                return request; // return if both are specified orgId
            }
        }

        return null;
    }

    private String loadDeclineReason() {
        SignatureRequest request = findDeclinedEntry();

        // An empty string, not null, when no entry has status 3.
        return request != null ? request.getDeclineReason() : "";
    }

    private SignatureRequest findDeclinedEntry() {
        List<SignatureRequest> signees = signatureFile.getSignees();
        for (SignatureRequest someone : signees) {
            // Only the first entry with this status is used, for both reason and time.
            if (someone.getSignatureStatus() == 3) {
                return someone; // found the decline entry
            }
        }

        return null; // no decline entry
    }

    private long loadDeclineTime() {
        SignatureRequest request = findDeclinedEntry();

        // -1 marks that no entry with status 3 was found.
        return request != null ? request.getUpdatedTime() : -1l;
    }

    private User toUser(SignatureRequest request) {
        return (request == null) ? null : new UserImpl(request.getActor());
    }

    @Override
    public List<User> getAllSignees() {
        return allSignees;
    }

    @Override
    public User getCurrentSignee() {
        return currentSignee;
    }

    @Override
    public FileSigneeState getStateForSignee(User user) {
        SignatureRequest request = findSigneeEntry(user);

        if (request == null) {
            // Callers must check membership first; an unknown user is an error, not a default
            // state.
            throw new IllegalArgumentException("User[UniqueId=" + user.getUniqueId() + ", OrgId=" + user.getOrgId() + "] is not signee!");
        }

        // The stored status number is mapped straight to the enum.
        FileSigneeState ret = FileSigneeState.valueOf(request.getSignatureStatus());

        return ret;
    }

    @Override
    public long getUpdatedTimeForSignee(User user) {
        SignatureRequest request = findSigneeEntry(user);

        if (request == null) {
            throw new IllegalArgumentException("User[UniqueId=" + user.getUniqueId() + ", OrgId=" + user.getOrgId() + "] is not signee!");
        }

        return request.getUpdatedTime();
    }

    @Override
    public User getOwner() {
        return owner;
    }

    @Override
    public SignFileState getState() {
        return state;
    }

    @Override
    public String getDeclineReason() {
        return declineReason;
    }

    @Override
    public long getDeclineTime() {
        return declineTime;
    }

    // Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the reads in createFromParcel: id first, then objectId.
        dest.writeString(signatureFile.getId());
        dest.writeString(signatureFile.getObjectId());
    }

    public static final Parcelable.Creator<SignFileImpl> CREATOR = new Parcelable.Creator<SignFileImpl>() {
        @Override
        public SignFileImpl createFromParcel(Parcel in) {
            String id = in.readString();
            String objectId = in.readString();

            // Only id and objectId are set, so every derived field is worked out again from this
            // sparse file.
            SignatureFile file = new SignatureFile();
            file.setId(id);
            file.setObjectId(objectId);

            return new SignFileImpl(file);
        }

        @Override
        public SignFileImpl[] newArray(int size) {
            return new SignFileImpl[size];
        }
    };
}
