/*
 * Builds the main-thread dispatcher from an asynchronous Handler on the main Looper. createHandler
 * picks the public async factory, a hidden constructor or a plain Handler, depending on the API
 * level.
 */
package app.util.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.annotation.VisibleForTesting

@Volatile
private var choreographer: Choreographer? = null

@JvmField
val mainDispatcher: MainDispatcher? = runCatching {
    HandlerContext(Looper.getMainLooper().createHandler(true))
}.getOrNull()

@VisibleForTesting
fun Looper.createHandler(async: Boolean): Handler {
    return if (async) {
        // From API 28, Handler.createAsync is called by reflection; failures on this path are not
        // caught locally.
        if (Build.VERSION.SDK_INT >= 28) {
            Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, this) as Handler
        } else {
            try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java, Handler.Callback::class.java, Boolean::class.java
                ).newInstance(this, null, true)
            } catch (e: NoSuchMethodException) {
                // Hidden constructor absent, fall back to a plain Handler
                Handler(this)
            }
        }
    } else {
        Handler(this)
    }
}
