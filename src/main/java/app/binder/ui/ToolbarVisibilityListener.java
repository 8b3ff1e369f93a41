/*
 * Callback told whether a toolbar should be shown or hidden.
 */
package app.binder.ui;

public interface ToolbarVisibilityListener {
    void setToolbarVisible(boolean visible);
}
