/*
 * Marks a commit as running, done or failed.
 */
package app.flow

enum class CommitState {
    COMMITTING, COMMITTED, FAILED
}
