/*
 * Declares a single-method callback that receives an updated int count.
 */
package app.inbox;

public interface InviteCountListener {
    void onCountChanged(int count);
}
