/*
 * Sealed base type that pairs an integer code with a message.
 */
package action

sealed class CodedError(val code: Int, val message: String)
