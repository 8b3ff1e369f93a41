package com.belrazo.binder.model.vo;

import com.belrazo.binder.model.entity.BinderTransaction;

import java.io.Serializable;

/**
 * An attachment the user must read (and maybe approve) before acting on a transaction, as handed
 * to the page viewer: the reference id, the label of the read button (title), the disclaimer
 * (instruction) and whether every page must be read.
 */
public class MandatoryReadAttachmentVO implements Serializable {
    public String id;
    public String title;
    public String location;
    public String instruction;
    public boolean approvalRequired;
    public boolean readAllRequired;

    public void setAttachment(BinderTransaction.MandatoryReadAttachment attachment) {
        this.id = attachment.reference.getId();
        this.location = this.id;
        this.title = attachment.readButtonLabel;
        this.instruction = attachment.readDisclaimer;
        this.readAllRequired = attachment.readUntilLastPage;
    }
}
