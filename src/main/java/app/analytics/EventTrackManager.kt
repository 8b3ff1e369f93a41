/*
 * Keeps in-memory counts of analytics events as nested JSON, mapping each prefixed category to
 * counts keyed by action and label, and uploads them from time to time. start() schedules a task
 * that repeats every 300 seconds and registers a listener for the app going to the background.
 * Both paths call postEvents, which sends a snapshot copy of the counts. When the upload
 * completes, removeSentEvents subtracts the snapshot from the live counts, so events added during
 * the upload are kept. addEvent records nothing while the session config has event tracking turned
 * off.
 */
package app.analytics

import app.callback.AppInteractor
import app.callback.AppInteractorImpl
import app.callback.Callback
import com.belrazo.binder.ui.common.Foreground
import com.belrazo.util.Log
import com.blankj.utilcode.util.ThreadUtils
import org.json.JSONObject
import app.board.SessionManager
import java.util.concurrent.TimeUnit

class EventTrackManager private constructor() {

    val jsonObject = JSONObject()
    private var eventPoster: AppInteractor? = AppInteractorImpl()

    private fun postEvents() {
        Log.v(TAG, "postEvents()")
        if (jsonObject.length() > 0) {
            // The deep copy keeps calls to addEvent made during the upload out of the payload, and
            // it records exactly which counts were sent.
            val sent = JSONObject(jsonObject.toString())
            eventPoster?.updateAppStatistics(sent.toString(), object : Callback<Boolean> {
                override fun onCompleted(response: Boolean?) {
                    Log.v(TAG, "postEvents() onCompleted")
                    // Sent counts are removed only after a completed post. On error they stay for the
                    // next post.
                    removeSentEvents(sent)
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "postEvents() onError, errorCode=$errorCode, message=$message")
                }
            })
        } else {
            Log.v(TAG, "No event data")
        }
    }

    private fun removeSentEvents(sent: JSONObject) {
        sent.keys().forEach { category ->
            val sentCounts = sent.optJSONObject(category) ?: return@forEach
            val current = jsonObject.optJSONObject(category) ?: return@forEach
            sentCounts.keys().forEach { label ->
                val remaining = current.optInt(label) - sentCounts.optInt(label)
                if (remaining > 0) current.put(label, remaining) else current.remove(label)
            }
            // Dropping emptied categories lets postEvents see length 0 and skip sending an empty
            // object.
            if (current.length() == 0) jsonObject.remove(category)
        }
    }

    fun clearEvents() {
        // Keys are collected first and removed afterwards, instead of removing them while
        // iterating keys().
        val keysToRemove = mutableListOf<String>()
        jsonObject.keys().forEach {
            keysToRemove.add(it)
        }
        keysToRemove.forEach {
            jsonObject.remove(it)
        }
    }

    private val postTask = object : ThreadUtils.Task<Boolean>() {
        // There is no background work here; it returns true only so that onSuccess runs postEvents
        // on each period.
        override fun doInBackground(): Boolean {
            return true
        }

        override fun onSuccess(result: Boolean?) {
            postEvents()
        }

        override fun onCancel() {

        }

        override fun onFail(e: Throwable?) {

        }

    }

    fun start() {
        // The first run comes 300 seconds after start, and the task repeats every 300 seconds
        // after that.
        ThreadUtils.executeByCpuAtFixRate(postTask, 300, 300, TimeUnit.SECONDS)
        Foreground.getInstance().addListener(foregroundListener)
    }

    fun addClickEvent(
        category: String,
        label: String
    ) {
        addEvent(category, "click", label)
    }

    fun addEvent(
        category: String,
        action: String,
        label: String
    ) {
        if (!SessionManager.getInstance().getSessionInfo().getConfig().isEventTrackEnabled()) {
            return
        }
        Log.v(TAG, "addEvent(), category=$category action=$action label=$label")
        // For example, addClickEvent("home", "share") stores {"android_home":{"click_share":1}},
        // and a second call raises the count to 2.
        val prefixedCategory = "android_$category"
        val newLabel = "${action}_$label"
        val event = jsonObject.optJSONObject(prefixedCategory)
        if (event == null) {
            jsonObject.put(prefixedCategory, JSONObject().apply {
                put(newLabel, 1)
            })
        } else {
            val count = event.optInt(newLabel)
            event.put(newLabel, count + 1)
        }
    }

    private val foregroundListener = object : Foreground.ForegroundListener {
        override fun onBecameForeground() {
        }

        override fun onBecameBackground() {
            postEvents()
        }
    }

    companion object {
        private const val TAG = "EventTrackManager"

        private val SINGLETON: Lazy<EventTrackManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            EventTrackManager()
        }

        @JvmStatic
        val instance: EventTrackManager by SINGLETON
    }
}
