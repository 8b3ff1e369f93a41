/*
 * Pairs a failure code with its optional message for observers.
 */
package app.flow

data class APIError(val code: Int, val message: String?)
