/*
 * Describes a presenter that submits an acknowledgement with attachments and a time and reports
 * back to an AttachmentListView.
 */
package app.binder.todo

import app.signing.FileInfo
import com.belrazo.binder.ui.base.Presenter

interface AcknowledgeView : Presenter<AttachmentListView?, Void?> {
    fun submitAcknowledgement(
        binderId: String?,
        iReqId: String?,
        title: String?,
        content: String?,
        attachments: List<FileInfo?>,
        time: Long
    )
}
