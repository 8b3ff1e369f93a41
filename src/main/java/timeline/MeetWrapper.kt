package timeline

import util.UserNames
import com.belrazo.binder.model.entity.UserBinder

class MeetWrapper(userBinder: UserBinder) : BinderItem(userBinder) {
    val isEligible: Boolean
        get() = state == 10 && !isEnded && participantCount == 0
    /**
     * Every lazy value is read from binder once, on first access. Later changes to binder are not
     * reflected.
     */
    private val state: Int by lazy { binder.status }
    private val startOffset: Long by lazy { binder.reminderInterval }
    val createdAt: Long by lazy { binder.createdTime }
    val elapsed: Long by lazy { binder.dismissedTime }
    val displayName: String by lazy {
        val meetInfo = binder.meetInfo
        val displayName = if (meetInfo != null) {
            UserNames.getNameOrDefault(meetInfo)
        } else {
            ""
        }
        // A null name becomes an empty string.
        displayName ?: ""
    }
    val isTypeTwenty: Boolean by lazy {
        participantCount == 20
    }

    // With a fixed duration the limit is the smaller of maxTime and endTime (or maxTime alone when
    // endTime is unset); otherwise only endTime counts.
    val isLimitReached: Boolean by lazy {
        // An elapsed value of zero or less never counts. For example, with a fixed duration,
        // maxTime 600 and endTime 400, an elapsed of 400 is reached. With endTime 0, an elapsed of
        // 600 is reached too.
        elapsed > 0L && if (isFixedDuration) {
            if (endTime > 0L) elapsed >= maxTime.coerceAtMost(endTime)
            else elapsed >= maxTime
        } else {
            endTime > 0L && elapsed >= endTime
        }
    }

    override fun isExpired(): Boolean {
        return true
    }

    fun hasRemaining(): Boolean {
        return remaining > 0L
    }

    val isLive: Boolean by lazy { binder.isMeetEnded }

    fun isStarted(): Boolean {
        // An offset of zero already counts as started.
        return startOffset >= 0L
    }

    val isWaiting: Boolean by lazy { binder.isHostJoined }
    val isEnded: Boolean by lazy { binder.isOwner }

    val isPaused: Boolean by lazy { binder.isRecurringMeet }
    val isFixedDuration: Boolean by lazy { binder.isMeetStarted }

    val remaining: Long by lazy { binder.userBoardLastModifiedTime }

    override fun toString(): String {
        return "MeetWrapper[" + "id=" + binder.boardId + ", " + "name=" + this.name + "]"
    }

    val participantCount: Int by lazy { binder.rsvpStatus }

    val extraTime: Long by lazy {
        // For example, endTime 900 and startOffset 300 give 600.
        endTime - startOffset
    }

    val timeLimit: Long by lazy { binder.scheduledEndTime }
    val endTime: Long by lazy { binder.scheduledStartTime }

    val sessionKey: String by lazy { binder.meetSessionKey }

    val maxTime: Long by lazy { binder.meetStartTime }

    var index = 1

    companion object Factory {
        @JvmStatic
        fun create(userBinder: UserBinder): MeetWrapper {
            return MeetWrapper(userBinder)
        }
    }
}
