/*
 * Makes an activity draw edge-to-edge: decor-view insets are routed through InsetsUtil to the
 * optional listener, and the status and navigation bars are made transparent so content shows
 * beneath them.
 */
@file:JvmName("EdgeToEdgeKt")

package app.deeplink

import android.annotation.TargetApi
import android.app.Activity
import android.graphics.Color
import android.os.Build

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
fun enableEdgeToEdge(activity: Activity, listener: InsetsListener?) {
    val window = activity.window
    val decorView = window.decorView
    InsetsUtil.setInsetsListener(decorView, listener)

    // Make the navigation and status bars transparent
    window.navigationBarColor = Color.TRANSPARENT
    window.statusBarColor = Color.TRANSPARENT
}
