package action

/**
 *
 * Represents an error that occurred while committing an action
 */
class ActionCommitFailure(errorCode: Int, message: String) : CodedError(errorCode, message)
