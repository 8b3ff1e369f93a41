/*
 * Callback that receives the current number of listed contacts.
 */
package app.invites;

public interface CountListener {
    void onCountChanged2(int count);
}
