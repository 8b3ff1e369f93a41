/*
 * Builds paths for scratch files in a scratchspace folder under the app cache directory. Also
 * gives this FileProvider's authority, made from the package name.
 */
package com.belrazo.mepsdk.util

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import java.util.Random
import kotlin.math.abs
import core.AppContext

class ScratchFileProvider : FileProvider() {

    companion object {
        val random = Random()

        fun createFile(namePart: String?, extension: String?): File {
            val context = AppContext.getContext()
            // A null or empty namePart gets a random number plus the extension. A given namePart
            // is used as is, without the extension. Only a path is built; nothing is created on
            // disk.
            val name = if (namePart.isNullOrEmpty()) {
                abs(random.nextLong()).toString() + "." + extension
            } else {
                namePart
            }
            return File(getScratchDir(context), name)
        }

        fun getAuthority(): String {
            return AppContext.getPackageName() + ".ScratchFileProvider"
        }

        fun getScratchDir(context: Context): File {
            return File(context.cacheDir, "scratchspace")
        }
    }
}
