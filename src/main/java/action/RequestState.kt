/*
 * Lists the states a request can have: an initial state, success and failure.
 */
package action

enum class RequestState {
    INIT, SUCCESS, FAILURE
}
