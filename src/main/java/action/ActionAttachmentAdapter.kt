/*
 * Shows the view model's pending files in a RecyclerView and picks one of two row layouts for each
 * file, based on whether the view model has a failure recorded for its id. The count, the view
 * types and the bindings all recompute the same filtered list from pendingFiles and failedFiles,
 * so they agree only while that data does not change between calls. Binding and removal are handed
 * to FileViewHolder along with the shared listener.
 */
package action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

/**
 * Adapter listing the attachments of an action
 */
class ActionAttachmentAdapter(
    private val context: Context,
    val viewModel: ActionViewModel,
    private val showRemove: Boolean = true,
    private val listener: AttachmentListener? = null,
    private val showFailedFiles: Boolean = true
) : RecyclerView.Adapter<FileViewHolder>() {

    init {
        Log.d("NewActionFragment", "showFailedFiles = $showFailedFiles")
    }

    /**
     * Attachments to show; failed uploads are left out unless [showFailedFiles] is set
     */
    private val visibleAttachments get() = viewModel.pendingFiles.filter { fileInfo -> showFailedFiles || viewModel.failedFiles[fileInfo.id] == null }

    override fun getItemViewType(position: Int): Int {
        val fileInfo = visibleAttachments[position]
        // The failed layout is used only when failures are shown; otherwise visibleAttachments has
        // already dropped failed files, so every remaining row is normal.
        return if (showFailedFiles && viewModel.failedFiles[fileInfo.id] != null) {
            TYPE_FAILED
        } else {
            TYPE_NORMAL
        }
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) = holder.bind(visibleAttachments[position], showRemove)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView: View? = when (viewType) {
            TYPE_NORMAL -> LayoutInflater.from(context).inflate(R.layout.list_item_action_attachment, parent, false)
            TYPE_FAILED -> LayoutInflater.from(context).inflate(R.layout.list_item_action_attachment_upload_error, parent, false)
            else -> null
        }
        // getItemViewType returns only TYPE_NORMAL or TYPE_FAILED, so one of the two layouts is
        // inflated here.
        return FileViewHolder(context, viewModel, itemView!!, listener)
    }

    /**
     * Refilters on each call rather than caching the list.
     */
    override fun getItemCount(): Int = visibleAttachments.size

    companion object {
        /** View type for normal attachment items */
        private const val TYPE_NORMAL = 10

        /** View type for failed file upload items */
        private const val TYPE_FAILED = 20
    }

}
