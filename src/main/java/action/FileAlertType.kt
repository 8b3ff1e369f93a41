package action

/**
 * Alerts the new-action screen shows about picked files.
 */
enum class FileAlertType {
    CONTENT_LENGTH_NOT_ALLOWED,
    CONTENT_TYPE_NOT_ALLOWED,
    LARGE_FILE_ALERT,
    DISMISS_LARGE_FILE_ALERT
}
