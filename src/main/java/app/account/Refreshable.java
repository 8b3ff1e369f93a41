/*
 * Declares a single no-argument refresh hook for implementing classes.
 */
package app.account;

public interface Refreshable {
    void refresh();
}
