package action

/**
 * Status of a commit attempt. FLOW_STEP_INVALID_STATUS is reported separately from the general
 * FAILED.
 */
enum class CommitStatus {
    /**
     * Commit operation in progress
     */
    COMMITTING,
    /**
     * Commit operation succeeded
     */
    COMMITTED,
    /**
     * Commit operation failed
     */
    FAILED,
    /**
     * Commit operation failed because of an invalid flow step status
     */
    FLOW_STEP_INVALID_STATUS
}
