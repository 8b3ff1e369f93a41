/*
 * A RecyclerView adapter that shows one mixed list of folders (Binder2), files, signature files
 * and transactions, split by two sentinel header entries, with an optional extra row at the top.
 * The adapter owns the items list. sortItems orders it with the comparator. getItemViewType maps
 * each position to one of three layout codes, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the row and sends clicks to the Listener. File rows load thumbnails
 * through Glide, guarded by a view tag so that a recycled row is not filled with another file's
 * image. showHeader, removeItems and sortItems change state without notifying the RecyclerView
 * themselves.
 */
package contentlibrary

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.mepsdk.R
import core.AppContext
import app.board.helpers.FileNameUtils
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.util.BinderUtil2
import app.util.EntityFileUtil
import app.util.PageHelper
import java.util.Collections

class ContentLibraryAdapter(context: Context?, listener: Listener?) : RecyclerView.Adapter<ContentLibraryAdapter.ItemViewHolder>() {
    /**
     * When true, position 0 is the extra top row and every entry in items shifts down by one
     * position.
     */
    private var showHeader = false
    /**
     * The sentinel entries are recognised by equality in sorting, view typing and binding, so they
     * only take effect once a caller has put them into items.
     */
    val foldersHeader = BinderFolder()
    val contentHeader = BinderFile()
    /**
     * The list object is fixed, but callers can read it and change its contents directly.
     */
    var items: MutableList<EntityBase> = ArrayList()
        private set

    private var context : Context? = null
    private var listener : Listener? = null

    init {
        this.context = context
        this.listener = listener
    }

    /**
     * Sorts in this order: foldersHeader first, then Binder2 folders by newest updated time, then
     * contentHeader, then everything else by sortTime, newest first. Two folders with equal
     * updated times fall through to sortTime, which gives 0 for both, so they compare as equal.
     */
    private val comparator: Comparator<EntityBase> = object : Comparator<EntityBase> {
        override fun compare(u1: EntityBase, u2: EntityBase): Int {
            if (u1 == foldersHeader && u2 != foldersHeader) {
                return -1
            } else if (u1 != foldersHeader && u2 == foldersHeader) {
                return 1
            } else if (u1 is Binder2 && u2 !is Binder2) {
                return -1
            } else if (u1 !is Binder2 && u2 is Binder2) {
                return 1
            } else if (u1 is Binder2 && u2 is Binder2) {
                val time1 = u1.getUpdatedTime()
                val time2 = u2.getUpdatedTime()
                if (time1 < time2) {
                    return 1
                } else if (time1 > time2) {
                    return -1
                }
            }

            if (u1 == contentHeader && u2 != contentHeader) {
                return -1
            } else if (u1 != contentHeader && u2 == contentHeader) {
                return 1
            }

            // The arguments are swapped to get descending order. For example, a file with
            // lastModified 0 and created 500 sorts ahead of a transaction with updated 300.
            return sortTime(u2).compareTo(sortTime(u1))
        }
    }

    /**
     * Returns 113 for the top row, 111 for either sentinel and 112 for real entries. With
     * showHeader set, position 3 reads items[2].
     */
    override fun getItemViewType(position: Int): Int {
        return if (showHeader && position == 0) {
            113
        } else {
            var pos = position
            if (showHeader) pos--
            when (items[pos]) {
                foldersHeader, contentHeader -> {
                    111
                }

                else -> {
                    112
                }
            }
        }
    }

    interface Listener {
        fun onHeaderBound(ivView: ImageView?, view: TextView?)
        fun onHeaderClicked()
        fun onFolderClicked(folder: Binder2)
        fun onContentClicked(file: BinderFile)
        fun onTransactionClicked(transaction: BinderTransaction)
    }

    /**
     * findViewById returns null when the inflated layout lacks an id, so every field is nullable
     * and binding uses safe calls.
     */
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var folderIcon: ImageView? = itemView.findViewById(R.id.iv_folder_icon)
            private set
        var fileIcon: ImageView? = itemView.findViewById(R.id.iv_file_icon)
            private set
        var typeIcon: ImageView? = itemView.findViewById(R.id.overview_file_item_type)
            private set
        var arrowIcon : ImageView? = itemView.findViewById(R.id.iv_arrow)
            private set
        var titleView: TextView? = itemView.findViewById(R.id.tv_title)
            private set
    }

    /**
     * Files use their last-modified time and transactions their updated time, each falling back to
     * the created time when that value is 0. Any other type returns 0, so it sorts after
     * everything dated.
     */
    fun sortTime(entityBase: EntityBase): Long {
        var time: Long
        if (entityBase is BinderFile) {
            time = entityBase.getLastModifiedTime()
            if (time == 0L) {
                time = entityBase.getCreatedTime()
            }
        } else if (entityBase is BinderTransaction) {
            time = entityBase.getUpdatedTime()
            if (time == 0L) {
                time = entityBase.getCreatedTime()
            }
        } else {
            return 0
        }

        return time
    }

    override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
        // The top row's content is left entirely to the listener, which receives the folder icon
        // and title views.
        if (showHeader && position == 0) {
            listener?.onHeaderBound(viewHolder.folderIcon, viewHolder.titleView)
            viewHolder.itemView.setOnClickListener {
                listener?.onHeaderClicked()
            }
            return
        }

        var pos = position
        if (showHeader) pos--
        val entityBase = items[pos]
        // Sentinel rows only get a title string, because their header layout is bound separately
        // from the regular one.
        if (entityBase == foldersHeader) {
            viewHolder.titleView?.text = context?.getString(R.string.Folders)
        } else if (entityBase == contentHeader) {
            viewHolder.titleView?.text = context?.getString(R.string.Content)
        } else {
            // Rows are recycled, so each entry branch sets the visibility of every icon it
            // touches. Otherwise a view left over from an earlier binding would stay shown.
            if (entityBase is Binder2) {
                viewHolder.folderIcon?.visibility = View.VISIBLE
                viewHolder.folderIcon?.setImageResource(R.drawable.folder_content_library)
                viewHolder.fileIcon?.visibility = View.GONE
                viewHolder.typeIcon?.visibility = View.GONE
                viewHolder.titleView?.text = BinderUtil2.getDisplayName(entityBase)
                viewHolder.arrowIcon?.visibility = View.VISIBLE

                viewHolder.itemView.setOnClickListener {
                    listener?.onFolderClicked(entityBase)
                }
            } else if (entityBase is BinderFile) {
                // SignatureFile is a BinderFile, so it has to be handled inside this branch. It
                // shows a fixed icon and prefers the template name, falling back to the file name
                // when that is null or empty.
                if(entityBase is SignatureFile) {
                    viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_esign)
                    viewHolder.folderIcon?.visibility = View.VISIBLE
                    viewHolder.fileIcon?.visibility = View.GONE
                    viewHolder.typeIcon?.visibility = View.GONE

                    val templateName = entityBase.templateName
                    if (templateName.isNullOrEmpty()) {
                        viewHolder.titleView?.text = entityBase.name
                    } else {
                        viewHolder.titleView?.text = templateName
                    }
                } else {
                    viewHolder.folderIcon?.visibility = View.GONE
                    viewHolder.fileIcon?.visibility = View.VISIBLE
                    viewHolder.typeIcon?.visibility = View.VISIBLE
                    viewHolder.titleView?.text = entityBase.getName()
                    bindThumbnail(viewHolder, entityBase)
                }
                
                viewHolder.arrowIcon?.visibility = View.GONE

                viewHolder.itemView.setOnClickListener {
                    listener?.onContentClicked(entityBase)
                }
            } else if (entityBase is BinderTransaction) {
                // Type codes 10, 20 and 30 each select their own drawable; any other value gets
                // the generic transaction icon.
                when (entityBase.type) {
                    10 -> viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_approval)
                    20 -> viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_acknowledgement)
                    30 -> viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_file_request)
                    else -> viewHolder.folderIcon?.setImageResource(R.drawable.ic_cl_transaction)
                }

                viewHolder.folderIcon?.visibility = View.VISIBLE
                viewHolder.fileIcon?.visibility = View.GONE
                viewHolder.typeIcon?.visibility = View.GONE

                // The template name is used as the title when present; otherwise the transaction's
                // own title is used.
                var title: String? = entityBase.templateName
                if (TextUtils.isEmpty(title)) {
                    title = entityBase.title
                }

                viewHolder.titleView?.text = title

                viewHolder.arrowIcon?.visibility = View.GONE
                viewHolder.itemView.setOnClickListener {
                    listener?.onTransactionClicked(entityBase)
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
        var view: View
        // Code 111 inflates the section-header layout, 113 the top-row layout, and any other code
        // the regular row layout.
        if (viewType == 111) {
            view = LayoutInflater.from(viewGroup.context).inflate(R.layout.content_library_item_layout_header, viewGroup, false)
        } else if (viewType == 113) {
            view = LayoutInflater.from(viewGroup.context).inflate(R.layout.content_library_item_layout_new, viewGroup, false)
        } else {
            view = LayoutInflater.from(viewGroup.context).inflate(R.layout.content_library_item_layout, viewGroup, false)
        }
        
        return ItemViewHolder(view)
    }

    fun showHeader(show: Boolean) {
        showHeader = show
    }

    fun removeItems(list: List<EntityBase>) {
        // removeAll matches by equality and drops every occurrence of each listed entry.
        items.removeAll(list)
    }

    fun sortItems() {
        // Collections.sort is stable, so entries the comparator treats as equal keep their current
        // relative order.
        Collections.sort(items, comparator)
    }

    override fun getItemCount(): Int {
        // Counts the extra top row when it is enabled, matching the index shift used in
        // getItemViewType and onBindViewHolder.
        return items.size + (if (showHeader) 1 else 0)
    }

    private fun bindThumbnail(holder: ItemViewHolder, file: BinderFile) {
        // the tag tells whether the holder still shows this file when the thumbnail arrives
        holder.fileIcon?.tag = file.id
        // There are three cases. With no first page, the fallback icon is loaded. With a page but
        // no thumbnail path, the path is requested first. With a known path, it is loaded
        // directly.
        val page : BinderPage? = file.firstPage
        if (page == null) {
            if(file.id == holder.fileIcon?.tag) {
                holder.fileIcon?.let {
                    loadThumbnail(it, null, file)
                }
            }
        } else if (page.thumbnailPath.isNullOrEmpty()) {
            // The thumbnail path is requested through a callback. By the time it answers, the
            // holder may have been rebound to another file, so the tag is checked again before
            // loading.
            file.firstPage.initThumbnailPath(object : BinderObject.CompletionCallback {
                override fun onProgress(requestId: String, progress: Long, total: Long) {
                }

                override fun onSuccess(requestId: String, result: String) {
                    if(file.id == holder.fileIcon?.tag) {
                        holder.fileIcon?.let {
                            loadThumbnail(it, page.thumbnailPath, file)
                        }
                    }
                }

                // Errors still call loadThumbnail. If the path is still empty, loadThumbnail falls
                // back to a generated page drawable or a file-type icon.
                override fun onError(requestId: String, errorCode: Int, errorMessage: String) {
                    if(file.id == holder.fileIcon?.tag) {
                        holder.fileIcon?.let {
                            loadThumbnail(it, page.thumbnailPath, file)
                        }
                    }
                }
            })
        } else {
            if(file.id == holder.fileIcon?.tag) {
                holder.fileIcon?.let {
                    loadThumbnail(it, page.thumbnailPath, file)
                }
            }
        }

        // set icon
        holder.typeIcon?.let {
            // The small type badge is loaded on every file bind, whichever thumbnail case ran
            // above.
            Glide.with(AppContext.getContext())
                .load(FileNameUtils.getThumbnailModel(file))
                .transform(RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_2)))
                .into(it)
        }
    }

    /**
     * Both cases use a center crop with rounded corners. Page type 0 allows force-dark and falls
     * back to a drawable built from the page. Other page types, or a file with no first page,
     * disable force-dark and fall back to an icon chosen by file extension.
     */
    private fun loadThumbnail(view: ImageView, thumbnailPath: String?, file: BinderFile) {
        val options = RequestOptions()
        options.transform(CenterCrop(), RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_6)))
        val settingPage: BinderPage? = file.firstPage

        settingPage?.let {
            if (settingPage.pageType == 0) {
                // setForceDarkAllowed exists only from API 29 (Q), hence the version check before
                // each call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    view.setForceDarkAllowed(true)
                }
                Glide.with(AppContext.getContext())
                        .load(if (thumbnailPath.isNullOrEmpty()) PageHelper.createPageDrawable(
                                file.firstPage) else thumbnailPath)
                        .apply(options)
                        .into(view)
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    view.setForceDarkAllowed(false)
                }
                Glide.with(AppContext.getContext())
                        .load(if (thumbnailPath.isNullOrEmpty()) EntityFileUtil.getFileIcon(
                                FileNameUtils.getFileExtension(file)) else thumbnailPath)
                        .apply(options)
                        .into(view)
            }
        }?: run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.setForceDarkAllowed(false)
            }
            Glide.with(AppContext.getContext())
                .load(if (thumbnailPath.isNullOrEmpty()) EntityFileUtil.getFileIcon(
                    FileNameUtils.getFileExtension(file)) else thumbnailPath)
                .apply(options)
                .into(view)
        }
    }

    companion object
}
