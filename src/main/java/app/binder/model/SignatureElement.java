/*
 * Extends a binder element with signing state. It holds a cached SignatureRequest for the signee,
 * the server's is_signed flag, and a local signed flag kept only in this object. isSigned combines
 * the local and remote flags.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.SignatureRequest;

import util.StringUtils;

public class SignatureElement extends BinderElement {
    private SignatureRequest signee;
    /**
     * Starts false and changes only through setSigned; nothing here resets it when the server flag
     * changes.
     */
    private boolean          signed;

    public SignatureElement() {}

    public SignatureRequest getSignee() {
        // Returns null for an empty signee id, and keeps the same request object while the stored
        // id matches.
        String signeeId = super.getString2("element_signature_signee");
        if (!StringUtils.isEmpty(signeeId)) {
            if (this.signee == null || !StringUtils.isEqual(this.signee.getId(), signeeId)) {
                this.signee = new SignatureRequest();
                this.signee.setId(signeeId);
                this.signee.setObjectId(this.objectId);
            }
        } else {
            this.signee = null;
        }

        return this.signee;
    }

    public boolean isSignedLocally() {
        return this.signed;
    }

    public boolean isSignedRemotely() {
        return super.getBoolean("is_signed");
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /** Signed here (not yet sent) or on the server. */
    public boolean isSigned() {
        return this.signed || isSignedRemotely();
    }

    public boolean isOptional() {
        return super.getBoolean("is_optional");
    }

    /** The page the element is placed on. */
    public String getPageId() {
        return getString2("page");
    }

    /** The element's field type. */
    public int getType() {
        return getInt("type");
    }

    /** The SVG of the signature placed in the element. */
    public String getContent() {
        return getString2("content");
    }
}
