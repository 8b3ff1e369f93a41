/*
 * Four synchronization states, with no codes or behaviour attached.
 */
package app.binder.client;

public enum SyncState {
    NONE,
    READY,
    UPTODATE,
    MEET_UPTODATE
}
