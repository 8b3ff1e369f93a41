package action

/**
 * Posted when the file limit is reached: how many picked files were not attached.
 */
class FileLimitState(private val unattachedCount: Int) {
    fun getUnattachedCount(): Int = unattachedCount
}
