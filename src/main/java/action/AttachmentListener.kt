package action

import app.signing.FileInfo

/**
 * Listener for attachment removal
 */
interface AttachmentListener {
    /**
     * Called when an attachment is removed
     *
     * @param file File which was removed
     */
    fun onAttachmentRemove(file: FileInfo)
}
