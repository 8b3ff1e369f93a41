/*
 * Binds one attachment row in a RecyclerView for a file that has finished uploading, is pending,
 * has failed, or is a link. bind first looks the row's FileInfo up in the view model's
 * uploadedFiles map and then in failedFiles. An uploaded file sets the title, subtitle and
 * thumbnail, while a failure only changes the subtitle text. The companion helpers build a display
 * name, subtitle and thumbnail from a BinderFile, and can open it read-only. Click handlers read
 * the FileInfo back from view tags that bind sets, so a row must be bound before its clicks do
 * anything useful.
 */
package action

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import core.AppContext
import com.bumptech.glide.Glide
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.ResourceEntity
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.files.FilesAdapter
import com.belrazo.binder.ui.util.FileSizeFormatter
import com.belrazo.binder.ui.widget.ProgressBar
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import app.board.helpers.FileNameUtils
import app.board.helpers.UriFileUtils
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.signing.FileInfo
import util.ImageOptionsBase
import app.util.PageHelper
import app.util.UserCapUtil
import com.bumptech.glide.request.RequestOptions

/**
 * The row's views are bound to a shared ActionViewModel; listener may be null, in which case a tap
 * on the row itself does nothing.
 */
class FileViewHolder(
    private val context: Context,
    private val viewModel: ActionViewModel,
    itemView: View,
    private val listener: AttachmentListener?
) : RecyclerView.ViewHolder(itemView) {
    private val titleView: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val thumbnailView: ImageView = itemView.findViewById(R.id.iv_thumbnail)
    private val fileTypeView: ImageView = itemView.findViewById(R.id.iv_file_type)
    /**
     * The optional views are looked up in init and stay null when the inflated layout lacks them,
     * so every later use goes through a safe call.
     */
    private var progressBar: ProgressBar? = null
    private var removeIconView: ImageView? = null
    private var removeButton: Button? = null
    private var retryButton: Button? = null

    init {
        fileTypeView.visibility = View.GONE
        progressBar = itemView.findViewById(R.id.progressBar)
        removeIconView = itemView.findViewById(R.id.iv_remove)
        // Both remove controls cast their tag to FileInfo, relying on bind having stored it there
        // before any click.
        removeIconView?.setOnClickListener {
            val fileInfo = it.tag as FileInfo
            viewModel.removeAttachment(fileInfo)
        }
        removeButton = itemView.findViewById(R.id.btn_remove)
        removeButton?.setOnClickListener {
            val fileInfo = it.tag as FileInfo
            viewModel.removeAttachment(fileInfo)
        }
        retryButton = itemView.findViewById(R.id.btn_retry)
        // The row tap checks the tag's type instead of casting, so an unbound row or one carrying
        // another tag is ignored.
        itemView.setOnClickListener {
            val tag = it.tag
            if (tag is FileInfo) {
                listener?.onAttachmentRemove(tag)
            }
        }
    }

    fun bind(fileInfo: FileInfo, selectable: Boolean) {
        // Tags are reset on every bind because a recycled holder still carries the previous row's
        // FileInfo.
        itemView.tag = fileInfo
        removeIconView?.tag = fileInfo
        removeButton?.tag = fileInfo
        retryButton?.tag = fileInfo
        titleView.text = fileInfo.name
        subtitleView.visibility = View.VISIBLE
        // An entry in uploadedFiles wins; failedFiles is consulted only when no uploaded file
        // exists for this id.
        val uploadedFile: BinderFile? = viewModel.uploadedFiles[fileInfo.id]
        if (uploadedFile != null) {
            progressBar?.visibility = View.GONE
            removeIconView?.visibility = if (selectable) View.VISIBLE else View.GONE
            removeIconView?.isEnabled = viewModel.isFileLimitReached()
            // Opacity follows the same check as isEnabled: fully opaque (0xff = 255) when it is
            // true, otherwise half (255 / 2 = 127 by integer division).
            if (viewModel.isFileLimitReached()) {
                removeIconView?.imageAlpha = 0xff
            } else {
                removeIconView?.imageAlpha = (0xff / 2)
            }
            // After upload the title set above from fileInfo.name is replaced by the display name
            // derived from the BinderFile.
            titleView.text = getDisplayName(context, uploadedFile)
            val subtitle: CharSequence = getSubtitle(context, uploadedFile)
            // An empty subtitle uses INVISIBLE rather than GONE, so the text view keeps its space
            // in the layout.
            if (subtitle.isNotEmpty()) {
                subtitleView.text = subtitle
                subtitleView.visibility = View.VISIBLE
            } else {
                subtitleView.visibility = View.INVISIBLE
            }
            bindThumbnail(uploadedFile, thumbnailView)
        } else {
            // Pending rows choose their subtitle in this order: a failure message, then the link's
            // URI, then the local file size.
            val failedFile: CodedError? = viewModel.failedFiles[fileInfo.id]
            if (failedFile != null) {
                // Map the upload error code to a message
                when (failedFile.code) {
                    160 -> {
                        // Code 160 formats the maximum size from UserCapUtil into the message; any
                        // code not listed falls back to the generic upload-failed text.
                        subtitleView.text = context.getString(
                            R.string.file_size_limit_reached,
                            FileSizeFormatter.formatFileSize(UserCapUtil.getMaxFileSize())
                        )
                    }
                    2040 -> {
                        subtitleView.setText(R.string.malware_detected_in_file)
                    }
                    2050 -> {
                        subtitleView.setText(R.string.file_type_unsupported)
                    }
                    else -> {
                        subtitleView.setText(R.string.upload_failed)
                    }
                }
            } else if (fileInfo.isLink) {
                subtitleView.text = fileInfo.uri.toString()
            } else {
                // A size of 0 is treated as unknown and hides the subtitle rather than showing a
                // zero size.
                if (fileInfo.size != 0L) {
                    subtitleView.text = FileSizeFormatter.formatFileSize(fileInfo.size)
                } else {
                    subtitleView.visibility = View.INVISIBLE
                }
            }
            // This branch covers every file not yet in uploadedFiles, failed ones included, so the
            // progress bar shows for all of them and removal is only offered after upload.
            progressBar?.visibility = View.VISIBLE
            removeIconView?.visibility = View.GONE
            if (fileInfo.isLink) {
                Glide.with(AppContext.getContext())
                .load(R.drawable.ic_web_link).into(thumbnailView)
            } else {
                // Without a uri the generic file icon is loaded; otherwise the icon is chosen from
                // the uri's extension, and both get corners rounded by the dimen_6 radius.
                Glide.with(AppContext.getContext())
                .load(
                    if (fileInfo.uri != null)
                        ImageOptionsBase.getFileIcon(UriFileUtils.getFileExtension(context, fileInfo.uri))
                    else
                        R.drawable.ic_file_generic
                ).transform(RoundedCorners(AppContext.getDimensionPixelSize(R.dimen.dimen_6)))
                 .into(thumbnailView)
            }
        }
    }

    companion object {
        /**
         * A null file does nothing; otherwise the file is opened alone, view-only and without an
         * options menu, inside a new Binder2 that carries only the file's board id.
         */
        fun openAttachment(context: Context, file: BinderFile?) {
            if (file != null) {
                Log.d(
                    "NewActionFragment",
                    "onAttachmentClick: "
                )
                val binder: Binder2 = Binder2()
                binder.setObjectId(file.getBoardId())
                val argBundle: Bundle = Bundle()
                argBundle.putBoolean("extra_just_show_this_file", true)
                argBundle.putBoolean("extra_is_view_only", true)
                argBundle.putBoolean("show_options_menu", false)
                BinderNavigator.openFile(
                    context,
                    binder,
                    file,
                    FilesAdapter.SortField.DATE,
                    FilesAdapter.SortOrder.ASC,
                    true,
                    argBundle
                )
            }
        }

        /**
         * Signature files take their size from the file itself, and others from the original
         * resource's content length. A missing resource or a non-positive size yields an empty
         * string, which bind turns into a hidden subtitle.
         */
        private fun getFileSizeText(file: BinderFile): String {
            var text = ""
            if (file is SignatureFile) {
                if (file.getFileSize() > 0L) {
                    text = FileSizeFormatter.formatFileSize(file.getFileSize())
                }
            } else {
                val resource: ResourceEntity? = file.getOriginalResource()
                if (resource == null || resource.getContentLength() <= 0L) {
                    return ""
                }
                return FileSizeFormatter.formatFileSize(resource.getContentLength())
            }
            return text
        }

        /**
         * Signature files use their original name. A type 60 page with an empty file name and a
         * non-null URL shows that URL's host, or an empty string when the URL has no host. Every
         * other case returns getName().
         */
        fun getDisplayName(context: Context, file: BinderFile): String {
            if (file is SignatureFile) {
                return file.originalName
            }
            val page: BinderPage? = file.getFirstPage()
            if (page != null) {
                // Page type 60 is a web link
                if (page.getPageType() == 60) {
                    if (TextUtils.isEmpty(file.getName()) && page.getUrl() != null) {
                        val uri: Uri = Uri.parse(page.getUrl())
                        return uri.host ?: ""
                    }
                    return file.getName()
                }
                return file.getName()
            }
            return file.getName()
        }

        /**
         * Page types 20, 90 and 0 give fixed labels and type 60 gives the page URL; any other type
         * falls back to the size text, e.g. type 20 returns the Note string.
         */
        fun getSubtitle(context: Context, file: BinderFile): String {
            val page: BinderPage? = file.getFirstPage()
            if (page != null) {
                when (page.getPageType()) {
                    20 -> return context.getString(R.string.Note)
                    60 -> return page.getUrl()
                    90 -> return context.getString(R.string.Location)
                    0 -> return context.getString(R.string.Whiteboard)
                    else -> return getFileSizeText(file)
                }
            }
            // This line is reached only when the first page is null, so it always returns the size
            // text.
            return if (file.getFirstPage() == null) getFileSizeText(file) else ""
        }

        /**
         * Builds one RequestOptions with center crop and rounded corners. Its error drawable is
         * the link icon for type 60 pages and the file-type icon otherwise, so a null or failing
         * thumbnail path still shows an icon.
         */
        private fun loadThumbnailImage(
            imageView: ImageView,
            thumbnail: String?,
            file: BinderFile
        ) {
            val requestOptions: RequestOptions = RequestOptions()
            requestOptions.transform(
                CenterCrop(),
                RoundedCorners(
                    AppContext.getDimensionPixelSize(R.dimen.dimen_6)
                )
            )
            var showDefaultThumbnail: Boolean = false
            val firstPage: BinderPage? = file.getFirstPage()
            if (firstPage != null && firstPage.getPageType() == 60) {
                requestOptions.error(R.drawable.ic_web_link)
            } else {
                requestOptions.error(
                    ImageOptionsBase.getFileIcon(FileNameUtils.getFileType(file))
                )
            }
            // Only type 0 pages, which getSubtitle labels Whiteboard, take the default-thumbnail
            // path.
            if (firstPage != null && firstPage.getPageType() == 0) {
                showDefaultThumbnail = true
            }
            // setForceDarkAllowed exists from API 29; force dark is allowed only for the type 0
            // default thumbnails and is turned off for all other images.
            if (Build.VERSION.SDK_INT >= 29) {
                imageView.setForceDarkAllowed(showDefaultThumbnail)
            }
            if (!showDefaultThumbnail) {
                Glide.with(AppContext.getContext())
                    .load(thumbnail)
                    .apply(requestOptions)
                    .into(imageView)
                return
            }
            // For type 0 pages with an empty thumbnail path, a drawable generated from the first
            // page is loaded instead.
            Glide.with(AppContext.getContext()).load(
                if (TextUtils.isEmpty(thumbnail)) {
                    PageHelper.createPageDrawable(file.getFirstPage())
                } else {
                    thumbnail
                }
            )
            .apply(requestOptions)
            .into(imageView)
        }

        /**
         * Loads the file's thumbnail into thumbnailView, fetching it first when the first page has
         * no thumbnail path. The view's tag is set to the file id so that later callbacks can tell
         * whether the view still shows this file.
         */
        fun bindThumbnail(
            file: BinderFile,
            thumbnailView: ImageView
        ) {
            thumbnailView.tag = file.getId()
            val firstPage = file.getFirstPage()
            if (firstPage == null) {
                if (file.getId() == thumbnailView.tag) {
                    loadThumbnailImage(thumbnailView, null as String?, file)
                }
            } else if (TextUtils.isEmpty(firstPage.getThumbnailPath())) {
                // The thumbnail is not available yet; load it once the request finishes
                file.getFirstPage().fetchThumbnail(object : EntityBase.PropertyListener {
                    // The tag check drops the result if the recycled view was rebound to another
                    // file while the fetch was running.
                    override fun onCompleted(requestId: String, result: String?) {
                        if (file.getId() == thumbnailView.tag) {
                            loadThumbnailImage(thumbnailView, firstPage.getThumbnailPath(), file)
                        }
                    }

                    override fun onProgress(requestId: String, loaded: Long, total: Long) {
                    }

                    // On error the load still runs with whatever path the page now has, so an
                    // empty path falls back to the icon set as the error drawable rather than
                    // leaving the view blank.
                    override fun onError(requestId: String, errorCode: Int, errorMessage: String) {
                        if (file.getId() == thumbnailView.tag) {
                            loadThumbnailImage(thumbnailView, firstPage.getThumbnailPath(), file)
                        }
                    }
                })
            } else if (file.getId() == thumbnailView.tag) {
                loadThumbnailImage(thumbnailView, firstPage.getThumbnailPath(), file)
            }
        }
    }
}
