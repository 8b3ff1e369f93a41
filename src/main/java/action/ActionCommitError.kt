package action

/**
 *
 * Details of an error which occurred while committing an action
 *
 * @property errorCode Error code
 * @property message Error message
 */
data class ActionCommitError(
    val errorCode: Int,
    val message: String?
)
