package action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.binder.files.BinderItemViewHolder
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.mepsdk.R

/**
 * Only the first reference is shown; a null or empty list passes null, so no row is added.
 */
fun bindAttachments(
    entity: TodoEntity,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: BinderItemViewHolder.ItemActionListener
) {
    val references = entity.references
    bindAttachmentView(
        if (references == null || references.isEmpty()
        ) null else references[0],
        mContext,
        mAttachmentListLayout,
        mActionListener
    )
}

/**
 * Each call appends one row and leaves existing children in place, so callers that rebind the same
 * layout must clear it first or rows pile up. An attachment that is not a BinderFile gets an empty
 * name, a hidden subtitle and no thumbnail, but its row still forwards clicks.
 */
fun bindAttachmentView(
    attachment: EntityBase?,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: BinderItemViewHolder.ItemActionListener
) {
    val resId = R.layout.mx_item_action_attachments
    if (attachment != null) {
        val layoutInflater = LayoutInflater.from(mContext)
        val view = layoutInflater.inflate(resId, null)
        mAttachmentListLayout.addView(view)
        val tvName = view.findViewById<TextView>(R.id.tv_name)
        val tvDes = view.findViewById<TextView>(R.id.tv_des)
        val ivThumbnail = view.findViewById<ImageView>(R.id.iv_thumbnail)
        val isBinderFile = attachment is BinderFile
        // INVISIBLE rather than GONE keeps the subtitle's space reserved when there is no text to
        // show.
        tvDes.visibility = View.VISIBLE
        if (isBinderFile) {
            val des = FileViewHolder.getSubtitle(mContext, attachment as BinderFile)
            if (des.isNotEmpty()) {
                tvDes.text = des
            } else {
                tvDes.visibility = View.INVISIBLE
            }
        } else {
            tvDes.visibility = View.INVISIBLE
        }
        if (isBinderFile) {
            val name = FileViewHolder.getDisplayName(mContext, attachment as BinderFile)
            tvName.text = name
        } else {
            tvName.text = ""
        }
        if (isBinderFile) {
            FileViewHolder.bindThumbnail(attachment as BinderFile, ivThumbnail)
        }
        view.setOnClickListener { v: View? -> mActionListener.onItemAction(attachment) }
    }
}
