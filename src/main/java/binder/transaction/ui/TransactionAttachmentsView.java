/*
 * Callbacks the attachments presenter uses to push the attachment list and to report each reviewed
 * attachment.
 */
package binder.transaction.ui;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface TransactionAttachmentsView extends BaseView {
    void setAttachments(List<BinderTransaction.MandatoryReadAttachment> attachments);

    void onAttachmentReviewed(MandatoryReadAttachmentVO attachment);
}
