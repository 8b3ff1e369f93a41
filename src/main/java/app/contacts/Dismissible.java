/*
 * Something a host can dismiss and whose action view it can collapse.
 */
package app.contacts;

public interface Dismissible {
    void dismiss();

    void collapseActionView();
}
