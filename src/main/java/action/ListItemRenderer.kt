package action

import android.widget.ImageView
import android.widget.TextView
import com.belrazo.mepsdk.widget.MXCoverView
import app.binder.model.BoardUser

/**
 * Supplies the preview type and state for one member row, and fills its views for a user.
 */
interface ListItemRenderer {
    val previewTypeCode: Int
    val isSelectable: Boolean
    fun isCanceled(): Boolean
    fun bindItem(user: BoardUser, photo: MXCoverView, nameText: TextView, extraText: TextView, checkMarkImage: ImageView)
    fun isSkipped(): Boolean
}
