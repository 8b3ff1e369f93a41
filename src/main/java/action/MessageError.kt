/*
 * Concrete CodedError that carries only the given code and message.
 */
package action

class MessageError(code: Int, message: String) : CodedError(code, message)
