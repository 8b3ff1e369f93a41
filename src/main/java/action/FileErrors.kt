package action

/**
 * An image that could not be added (160: invalid image), with the upload error otherwise.
 */
class ImageFileError(code: Int, message: String) : CodedError(code, message)

/**
 * A video that could not be added (160: invalid video), with the upload error otherwise.
 */
class VideoFileError(code: Int, message: String) : CodedError(code, message)

/**
 * A file whose upload failed.
 */
class FileUploadFailure(code: Int, message: String) : CodedError(code, message)
