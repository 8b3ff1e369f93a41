/*
 * Lists attachment names in a RecyclerView. Each row can remove its file from the list when
 * deletable is true, and any add, delete or toggle redraws the whole list.
 */
package app.binder.todo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.signing.FileInfo
import com.belrazo.mepsdk.R

internal class AttachmentAdapter : RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.attachment_name)
        val deleteView: ImageView = itemView.findViewById(R.id.iv_delete)

    }

    private val files: MutableList<FileInfo> = ArrayList()
    /**
     * Changing the flag rebinds every row, so existing delete buttons pick up the new behaviour.
     */
    var deletable = true
        set(deletable) {
            field = deletable
            this.notifyDataSetChanged()
        }

    fun addFile(file: FileInfo) {
        files.add(file)
        this.notifyDataSetChanged()
    }

    fun addFiles(list: List<FileInfo>?) {
        // A null list throws here.
        files.addAll(list!!)
        this.notifyDataSetChanged()
    }

    /**
     * Returns the backing list itself, so deletions made later through the rows show up in what
     * callers hold.
     */
    fun getFiles(): List<FileInfo> {
        return files
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val file = files[i]
        holder.nameView.text = file.name
        if (deletable) {
            // Removes the first entry equal to the bound file, found by value rather than by
            // position.
            holder.deleteView.setOnClickListener { v: View? ->
                files.remove(file)
                this.notifyDataSetChanged()
            }
        } else {
            // Rows are recycled, so an empty listener must overwrite any delete action left from
            // an earlier bind.
            holder.deleteView.setOnClickListener { }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.leave_message_item_attachment, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return files.size
    }
}
