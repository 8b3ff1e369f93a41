/*
 * Loads workflow templates through the library interactor, keeps one entry per board id, sorts
 * them and publishes a copy to observers. Each successful load clears and refills the shared
 * templates list, posts it to templatesLiveData, then signals the caller with a null result. The
 * comparators are chained so each one decides only when the one it wraps returns 0: last-used time
 * first, then modified-or-created time, then created time, all newest first.
 */
package app.flow

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.callback.Callback
import app.callback.WorkflowLibraryInteractorImpl
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.util.Log
import kotlin.comparisons.compareValues

class FlowTemplateViewModel : ViewModel() {

    private val repository = WorkflowLibraryInteractorImpl()

    val templates = mutableListOf<UserBinder>()
    val templatesLiveData = MutableLiveData<List<UserBinder>>()

    fun retrieveTemplates(cb: Callback<Void>?) {
        repository.retrieveTemplates(object : Callback<List<UserBinder>> {
            override fun onCompleted(items: List<UserBinder>?) {
                Log.d(TAG, "retrieveTemplates: ")
                templates.clear()
                // Only the first item seen for a board id is kept and later duplicates are
                // dropped, so n items cost up to n² comparisons.
                items?.forEach { binder ->
                    val item = templates.firstOrNull { TextUtils.equals(it.boardId, binder.boardId) }
                    if (item == null) {
                        templates.add(binder)
                    }
                }
                templates.sortWith(
                    CreatedTimeComparator(
                        TieBreakComparator(
                            DescendingComparator()
                        )
                    )
                )
                // A copy is posted so that later clears of templates don't change what observers
                // hold; setting value requires the main thread.
                templatesLiveData.value = templates.toList()
                cb?.onCompleted(null)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "retrieveTemplates: errorCode=$errorCode, message=$message")
                cb?.onError(errorCode, message)
            }
        })
    }

    class DescendingComparator : Comparator<UserBinder?> {
        override fun compare(lhs: UserBinder?, rhs: UserBinder?): Int {
            // Arguments are swapped so newer sorts first, and a null timestamp sorts after any
            // value: last used 9 comes before 5.
            return compareValues(rhs?.workflow?.lastUsedTimestamp, lhs?.workflow?.lastUsedTimestamp)
        }
    }

    class TieBreakComparator(private val comparator: Comparator<UserBinder?>) :
        Comparator<UserBinder?> {
        override fun compare(b1: UserBinder?, b2: UserBinder?): Int {
            val result = comparator.compare(b1, b2)
            return if (result == 0) {
                // A lastModifiedTime of 0 falls back to createdTime, and b2 supplies the left side
                // so the order is descending. E.g. b1 modified 0 and created 3, b2 modified 2:
                // compareValues(2, 3) is negative, so b1 goes first.
                val lhs = if (b2?.workflow?.lastModifiedTime == 0L) {
                    b2.workflow?.createdTime
                } else {
                    b2?.workflow?.lastModifiedTime
                }
                val rhs = if (b1?.workflow?.lastModifiedTime == 0L) {
                    b1.workflow?.createdTime
                } else {
                    b1?.workflow?.lastModifiedTime
                }
                compareValues(lhs, rhs)
            } else {
                result
            }
        }
    }

    class CreatedTimeComparator(private val comparator: Comparator<UserBinder?>) :
        Comparator<UserBinder?> {
        override fun compare(b1: UserBinder?, b2: UserBinder?): Int {
            val result = comparator.compare(b1, b2)
            return if (result == 0) {
                compareValues(b2?.workflow?.createdTime, b1?.workflow?.createdTime)
            } else {
                result
            }
        }
    }

    companion object {
        private const val TAG = "FlowTemplateViewModel"
    }
}
