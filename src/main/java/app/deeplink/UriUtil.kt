/*
 * Copies content that URIs point to into scratch files and returns FileProvider URIs for the
 * copies. persistToScratchSpace opens the source through the content resolver, but only for
 * android.resource, content or file schemes. It then creates the target file with its parent
 * directories, builds a URI under ScratchFileProvider's authority and streams the bytes through
 * copyToUri. A failure at any step yields null, and persistAllToScratchSpace leaves those out.
 * Both public methods block on I/O and are marked for worker threads.
 */
package app.deeplink

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.WorkerThread
import androidx.core.content.FileProvider
import app.board.helpers.UriFileUtils
import com.belrazo.mepsdk.util.ScratchFileProvider
import com.belrazo.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import core.AppContext

private const val TAG = "UriUtil"

object UriUtil {
    /**
     * Returns saved even when openOutputStream gives null and nothing gets written; only an
     * exception while opening or copying yields null.
     */
    private fun copyToUri(context: Context, source: InputStream, saved: Uri): Uri? {
        var out: OutputStream? = null
        return try {
            out = context.contentResolver.openOutputStream(saved)
            if (out != null) {
                copyStream(source, out)
            }
            saved
        } catch (e: Exception) {
            Log.e(TAG, "Error while copying content ", e)
            null
        } finally {
            out?.flush()
            out?.close()
        }
    }

    private fun copyStream(input: InputStream, output: OutputStream): Long {
        var count: Long = 0
        var n: Int
        val buffer = ByteArray(4096)
        // Reads up to 4096 bytes per pass until read returns -1, adding each chunk's size to the
        // total that is returned.
        while (input.read(buffer).also { n = it } != -1) {
            output.write(buffer, 0, n)
            count += n.toLong()
        }
        return count
    }

    private fun createFileWithParents(file: File?) : Boolean {
        try {
            val parentDir = file?.parentFile
            if (file != null && parentDir != null) {
                // The non-short-circuit or still runs mkdirs when the directory exists, where it
                // returns false, so exists carries the result; the file check below works the same
                // way.
                val success = parentDir.exists() or parentDir.mkdirs()
                if (success) {
                    return file.exists() or file.createNewFile()
                }
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        return false
    }

    private fun isCopyableUri(uri: Uri): Boolean {
        val scheme = uri.scheme
        return TextUtils.equals(scheme, ContentResolver.SCHEME_ANDROID_RESOURCE) ||
                TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT) ||
                TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)
    }

    @JvmStatic
    @WorkerThread
    fun persistToScratchSpace(sourceUri: Uri?): Uri? {
        Log.d(TAG, "persistContentToScratchSpace() sourceUri=$sourceUri")
        sourceUri ?: return null

        val ctx = AppContext.getContext()
        val name = UriFileUtils.getDisplayName(ctx, sourceUri)
        val source = try {
            if (isCopyableUri(sourceUri)) ctx.contentResolver.openInputStream(sourceUri) else null
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
            null
        }

        val extension = UriFileUtils.getFileExtension(ctx, sourceUri)
        val outFile = ScratchFileProvider.createFile(name, extension)
        Log.d(TAG, "persistContentToScratchSpace() file=$outFile, extension=$extension")
        // When the source could not be opened, the target file has still been created, but outUri
        // ends up null.
        val outUri = if (outFile != null && createFileWithParents(outFile)) {
            source?.let {
                val authority = ScratchFileProvider.getAuthority()
                val u = FileProvider.getUriForFile(ctx, authority, outFile, name)
                copyToUri(ctx, it, u)
            }
        }else {
            null
        }
        source?.close()
        Log.i(TAG, "persistContentToScratchSpace(), return $outUri")
        return outUri
    }

    @JvmStatic
    @WorkerThread
    fun persistAllToScratchSpace(sourceUriList: List<Uri>): List<Uri> {
        val resultList = arrayListOf<Uri>()
        for (uri in sourceUriList) {
            // URIs that fail are skipped, so the result can be shorter than the input and
            // positions need not line up.
            val result = persistToScratchSpace(uri) ?: continue
            resultList.add(result)
        }
        return resultList
    }
}
