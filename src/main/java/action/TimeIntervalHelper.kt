package action

import android.content.Context
import app.util.DateTimeUtils
import com.belrazo.mepsdk.R

/**
 * Due dates of workflow steps and templates are relative: a number of days after the step starts,
 * in milliseconds. These are the choices offered, plus "no due date" and "custom".
 */
object TimeIntervalHelper {
    const val millisPerDay: Long = 24L * 60 * 60 * 1000

    private val dayChoices = longArrayOf(1, 2, 3, 5, 7, 14, 30)

    @JvmStatic
    fun noDueDateValue(): Long = 0L

    @JvmStatic
    fun customValue(): Long = -1L

    /**
     * No due date, the preset day counts, then custom.
     */
    @JvmStatic
    fun getIntervals(origin: Long): List<Long> {
        val values = mutableListOf(noDueDateValue())
        dayChoices.forEach { values.add(it * millisPerDay) }
        values.add(customValue())
        return values
    }

    @JvmStatic
    fun getIntervalLabels(context: Context, values: List<Long>): Array<CharSequence> {
        return values.map { value ->
            when (value) {
                noDueDateValue() -> context.getString(R.string.no_due_date)
                customValue() -> context.getString(R.string.Custom_due_date)
                else -> context.getString(R.string.custom_due_in, DateTimeUtils.formatDuration(context, value))
            }
        }.toTypedArray()
    }
}
